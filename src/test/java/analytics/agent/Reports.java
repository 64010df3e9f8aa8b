package analytics.agent;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import o3.Endpoints;
import o3.Worker;
import stubs.ReportServer;

/**
 * Test helper: runs the stand-in report server in-process and reads the reports it receives.
 */
final class Reports {
    /**
     * Holds all server output for the JVM; received() returns only the part past read.
     */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private static HttpServer server;
    /**
     * Offset into printed of the text that received() has already returned.
     */
    private static int read;

    private Reports() {
    }

    /** Starts the stand-in server on the port of report.url, once per JVM. */
    static void startServer() throws IOException {
        // The server is never stopped, and binding 8089 a second time in this JVM would fail. So
        // it starts only once.
        if (server == null) {
            server = ReportServer.start(8089, new PrintStream(printed, true));
        }
    }

    /** Waits until the worker has run every task queued so far. */
    static void awaitWorker() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // This waits for all earlier tasks only if the worker runs tasks in the order they were
        // queued.
        Worker.queue(done::countDown);
        // Fails the test after 10 s instead of hanging.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** The reports the server received since the last call. */
    static List<JSONObject> received() throws JSONException {
        // Takes one snapshot so that read ends where parsing ended. Output printed after this is
        // left for the next call.
        String all = printed.toString();
        List<JSONObject> reports = new ArrayList<>();
        // Each body must be one line of JSON, since the server prints each body with println.
        for (String line : all.substring(read).split("\n")) {
            // With nothing new, substring gives "" and split gives [""]. This check skips that
            // entry.
            if (!line.trim().isEmpty()) {
                reports.add(new JSONObject(line));
            }
        }
        read = all.length();
        return reports;
    }

    /** Sends the pending frames once the worker is done and returns the reports the server received. */
    static List<JSONObject> send() throws Exception {
        awaitWorker();
        Endpoints.get().send();
        return received();
    }

    /** Sends the pending frames once the worker is done and returns the frames the server received. */
    static List<JSONObject> flush() throws Exception {
        return frames(send());
    }

    /** The frames of all these reports. */
    static List<JSONObject> frames(List<JSONObject> reports) throws JSONException {
        List<JSONObject> frames = new ArrayList<>();
        for (JSONObject report : reports) {
            JSONArray array = report.getJSONArray("frames");
            for (int index = 0; index < array.length(); index++) {
                frames.add(array.getJSONObject(index));
            }
        }
        return frames;
    }

    /** The values under {@code key} of the frames of one type, as strings. */
    static List<String> values(List<JSONObject> frames, String type, String key) throws JSONException {
        List<String> found = new ArrayList<>();
        for (JSONObject frame : frames) {
            if (frame.getString("type").equals(type)) {
                // isNull is true both for a missing key and for JSON null. Either one gives null
                // here. Numbers and arrays come out as text, such as "30" or "[7]".
                found.add(frame.isNull(key) ? null : frame.get(key).toString());
            }
        }
        return found;
    }
}
