// Stand-in for the report server, which can't be had here: a small local HTTP server that
// prints the body of each report it is sent on a line of its output and answers 200.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in report server: {@code POST /report} prints each body on a line and answers 200.
 */
public final class ReportServer {
    private ReportServer() {
    }

    /**
     * Starts the server on localhost.
     *
     * @param port the port to listen on
     * @param out  where each report's body is printed
     * @return the running server
     */
    public static HttpServer start(int port, PrintStream out) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/report", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, read);
                }
            }
            boolean post = "POST".equals(exchange.getRequestMethod());
            if (post) {
                synchronized (out) {
                    out.println(new String(body.toByteArray(), StandardCharsets.UTF_8));
                    out.flush();
                }
            }
            exchange.sendResponseHeaders(post ? 200 : 405, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Runs the server alone; the port is the first argument (8089 by default). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port, System.out);
        System.out.println("Report server listening on http://localhost:" + port + "/report");
    }
}
