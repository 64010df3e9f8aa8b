package o3;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * The endpoints that stamp and collect frames, and the report that carries the pending frames to
 * the report server named in {@code analytics/agent/agent.properties}.
 */
public final class Endpoints {
    private static final String TAG = "AnalyticsAgentImpl";
    private static final Endpoints INSTANCE = new Endpoints();

    /** Session frames. */
    public final Endpoint session = new Endpoint("session");
    /** Revenue frames. */
    public final Endpoint revenue = new Endpoint("revenue");
    /** Crash frames. */
    public final Endpoint crash = new Endpoint("crash");
    /** Session property frames. */
    public final Endpoint sessionProperties = new Endpoint("sessionProperties");
    /** App frames. */
    public final Endpoint app = new Endpoint("app");
    /** Session origin frames. */
    public final Endpoint sessionOrigin = new Endpoint("sessionOrigin");
    /** Location frames. */
    public final Endpoint location = new Endpoint("location");
    /** User frames. */
    public final Endpoint user = new Endpoint("user");
    /** Event frames. */
    public final Endpoint event = new Endpoint("event");
    /** User property frames. */
    public final Endpoint userProperties = new Endpoint("userProperties");
    /** Origin frames. */
    public final Endpoint origin = new Endpoint("origin");
    /** Privacy frames. */
    public final Endpoint privacy = new Endpoint("privacy");
    /** Error frames. */
    public final Endpoint error = new Endpoint("error");
    /** Breadcrumb frames. */
    public final Endpoint breadcrumb = new Endpoint("breadcrumb");
    /** Module frames. */
    public final Endpoint module = new Endpoint("module");

    private final List<Map<String, Object>> pending = new ArrayList<>();
    private final Properties settings = new Properties();

    private Endpoints() {
        // Read once, when INSTANCE is built on class load; report.url and ssl.pin come only from
        // here.
        try (InputStream in = Endpoints.class.getResourceAsStream("/analytics/agent/agent.properties")) {
            settings.load(in);
        } catch (IOException e) {
            // The settings then stay empty, so every send has no report.url, fails as an
            // IOException and keeps its frames.
            Logger.error(TAG, "Settings analytics/agent/agent.properties could not be read: " + e);
        }
    }

    /** @return the one instance. */
    public static Endpoints get() {
        return INSTANCE;
    }

    /**
     * Stamps frames of one type and appends them to the pending frames.
     */
    public final class Endpoint {
        private final String type;

        Endpoint(String type) {
            this.type = type;
        }

        /** Appends a frame, unless analytics is off. */
        public void add(Map<String, Object> frame) {
            if (!Agent.analyticsEnabled) {
                return;
            }
            // A copy, so the caller's map is left as it was and keeps its insertion order in the
            // report.
            Map<String, Object> stamped = new LinkedHashMap<>(frame);
            // The endpoint's type always replaces a type key given by the caller.
            stamped.put("type", type);
            // A time given by the caller is kept; the clock is read only when none is set.
            if (!stamped.containsKey("time")) {
                stamped.put("time", System.currentTimeMillis());
            }
            // pending has its own lock, apart from send's lock on this, so add and clear never
            // wait for a post.
            synchronized (pending) {
                pending.add(stamped);
            }
        }
    }

    /** Drops the pending frames. */
    public void clear() {
        synchronized (pending) {
            pending.clear();
        }
    }

    /**
     * Posts the pending frames as one report. They are removed on a 2xx answer and kept for the
     * next send otherwise. Synchronized, so that a crash and a session end never post the same frames
     * twice.
     */
    public synchronized void send() {
        List<Map<String, Object>> frames;
        synchronized (pending) {
            if (pending.isEmpty()) {
                return;
            }
            // A snapshot: frames added while the post runs go into the next report.
            frames = new ArrayList<>(pending);
        }
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("apiKey", Identity.get().apiKey);
        report.put("installId", Identity.get().installId);
        report.put("agentVersion", Agent.agentVersion());
        report.put("frames", frames);
        byte[] body = new JSONObject(report).toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(settings.getProperty("report.url")).openConnection();
            // Checked before any body is written, so a failed pin sends nothing and the frames
            // stay pending.
            if (Agent.get().sslPinningEnabled && !pinned(connection)) {
                Logger.warn(TAG, "Report kept: SSL pinning is on and the server is not the pinned one");
                return;
            }
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            // Any 2xx, e.g. 200 or 204, takes the frames; a -1 from a non-HTTP answer gives 0 and
            // keeps them.
            if (code / 100 == 2) {
                // Removed by identity: a clear() during the post may have dropped some already.
                Set<Object> sent = Collections.newSetFromMap(new IdentityHashMap<>());
                sent.addAll(frames);
                synchronized (pending) {
                    // Frames added during the post may equal a sent one by content but are other
                    // objects, so they stay for the next report.
                    pending.removeIf(sent::contains);
                }
                Logger.debug(TAG, "Report sent with " + frames.size() + " frames");
            } else {
                Logger.warn(TAG, "Report kept: the server answered " + code);
            }
        } catch (IOException e) {
            Logger.warn(TAG, "Report kept: " + e);
        } finally {
            if (connection != null) {
                // Also runs on the early return after a failed pin check.
                connection.disconnect();
            }
        }
    }

    /** Whether the connection is https to a server whose public key has the pinned hash. */
    private boolean pinned(HttpURLConnection connection) throws IOException {
        // Plain http can't be pinned, so it always fails while pinning is on.
        if (!(connection instanceof HttpsURLConnection)) {
            return false;
        }
        // The handshake must be done before getServerCertificates can return the chain.
        connection.connect();
        // With no ssl.pin set, no certificate matches and pinning refuses every send.
        String pin = settings.getProperty("ssl.pin", "");
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            // Every certificate of the chain is tried, so a pin on the leaf or on any CA key
            // passes.
            for (Certificate certificate : ((HttpsURLConnection) connection).getServerCertificates()) {
                // digest() also resets the digest, so one instance serves each certificate in
                // turn.
                byte[] hash = sha256.digest(certificate.getPublicKey().getEncoded());
                // The pin is the Base64 of the SHA-256 of the encoded public key: 32 bytes give 44
                // characters.
                if (!pin.isEmpty() && pin.equals(Base64.getEncoder().encodeToString(hash))) {
                    return true;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            Logger.error(TAG, "SHA-256 is missing: " + e);
        }
        return false;
    }
}
