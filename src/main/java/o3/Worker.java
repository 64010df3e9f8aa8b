package o3;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The agent's worker: one thread that runs queued tasks in order. Tasks queued before
 * {@link #start()} wait and run once it starts the thread.
 */
public final class Worker {
    /**
     * Touched only in synchronized methods, under the class lock, like worker.
     */
    private static final List<Runnable> waiting = new ArrayList<>();
    private static ExecutorService worker;

    private Worker() {
    }

    /** Starts the worker thread and hands it the tasks queued so far. */
    public static synchronized void start() {
        // Later calls do nothing, so only one thread is ever made.
        if (worker != null) {
            return;
        }
        worker = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "AnalyticsAgentWorker");
            // The worker must not keep the app's process alive.
            thread.setDaemon(true);
            return thread;
        });
        // Handed over under the class lock, so a queue() during start can't run ahead of the
        // waiting tasks.
        for (Runnable task : waiting) {
            worker.execute(task);
        }
        waiting.clear();
    }

    /** Queues a task. */
    public static synchronized void queue(Runnable task) {
        if (worker == null) {
            waiting.add(task);
        } else {
            // The single thread runs tasks in the order they are queued.
            worker.execute(task);
        }
    }
}
