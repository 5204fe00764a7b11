/*
 * Stand-in for a Nostr relay (a server that can't be had here), on loopback over wss. It keeps the
 * events published to it, answers ["REQ", id, filter] with the stored events that match the filter's
 * kinds, #p, since and limit, then ["EOSE", id], and forwards events published later to the open
 * subscriptions that they match. The WebSocket and TLS layers are OkHttp's mockwebserver and
 * okhttp-tls; its certificate, made here for localhost, is trusted through javax.net.ssl.trustStore.
 */
package relay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Relay implements AutoCloseable {
    private static final HeldCertificate CERTIFICATE = trusted(
        new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build());

    private MockWebServer server;
    private final List<JSONObject> events = new CopyOnWriteArrayList<>();
    /** Open subscriptions: socket → subscription id → filter. */
    private final Map<WebSocket, Map<String, JSONObject>> subscriptions = new ConcurrentHashMap<>();
    /** Every REQ filter received, in order. */
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();

    public Relay() throws IOException {
        // A port given to mockwebserver (not 0) gets SO_REUSEADDR, so that a restart can take it again.
        int port;
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        listen(port);
    }

    private void listen(int port) throws IOException {
        server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(new Client());
            }
        });
        server.start(InetAddress.getByName("localhost"), port);
    }

    public String url() {
        return "wss://localhost:" + server.getPort();
    }

    /** Stores the event and forwards it to the open subscriptions that it matches. */
    public synchronized void publish(JSONObject event) {
        events.add(event);
        subscriptions.forEach((socket, subs) -> subs.forEach((id, filter) -> {
            if (matches(filter, event)) send(socket, id, event);
        }));
    }

    /** Restarts on the same port, dropping every open connection; the stored events stay. */
    public void restart() throws IOException {
        int port = server.getPort();
        close();
        listen(port);
    }

    @Override public void close() throws IOException {
        server.shutdown();
        subscriptions.clear();
    }

    private final class Client extends WebSocketListener {
        @Override public void onOpen(WebSocket socket, Response response) {
            subscriptions.put(socket, new ConcurrentHashMap<>());
        }

        @Override public void onMessage(WebSocket socket, String text) {
            JSONArray message;
            try { message = new JSONArray(text); } catch (JSONException e) { return; }
            String id = message.optString(1);
            JSONObject filter = message.optJSONObject(2);
            if (!"REQ".equals(message.optString(0)) || filter == null) return;
            synchronized (Relay.this) { subscribe(socket, id, filter); }
            requests.add(filter);
        }

        private void subscribe(WebSocket socket, String id, JSONObject filter) {
            List<JSONObject> stored = new ArrayList<>();
            for (JSONObject event : events) if (matches(filter, event)) stored.add(event);
            stored.sort((a, b) -> Long.compare(b.optLong("created_at"), a.optLong("created_at")));
            int limit = filter.optInt("limit", stored.size());
            for (JSONObject event : stored.subList(0, Math.min(limit, stored.size()))) send(socket, id, event);
            socket.send(new JSONArray().put("EOSE").put(id).toString());
            Map<String, JSONObject> subs = subscriptions.get(socket);
            if (subs != null) subs.put(id, filter);
        }

        @Override public void onClosing(WebSocket socket, int code, String reason) {
            subscriptions.remove(socket);
            socket.close(1000, null);
        }

        @Override public void onFailure(WebSocket socket, Throwable t, Response response) {
            subscriptions.remove(socket);
        }
    }

    private static void send(WebSocket socket, String id, JSONObject event) {
        socket.send(new JSONArray().put("EVENT").put(id).put(event).toString());
    }

    static boolean matches(JSONObject filter, JSONObject event) {
        JSONArray kinds = filter.optJSONArray("kinds");
        if (kinds != null && !contains(kinds, String.valueOf(event.optInt("kind")))) return false;
        if (filter.has("since") && event.optLong("created_at") < filter.optLong("since")) return false;
        JSONArray p = filter.optJSONArray("#p");
        if (p == null) return true;
        JSONArray tags = event.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            JSONArray tag = tags.optJSONArray(i);
            if (tag != null && "p".equals(tag.optString(0)) && contains(p, tag.optString(1))) return true;
        }
        return false;
    }

    private static boolean contains(JSONArray values, String value) {
        for (int i = 0; i < values.length(); i++) if (value.equals(values.optString(i))) return true;
        return false;
    }

    /** Writes the certificate into a trust store file and makes it the JVM's trust store. */
    private static HeldCertificate trusted(HeldCertificate certificate) {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("relay", certificate.certificate());
            File file = File.createTempFile("relay-trust", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) { store.store(out, "relay".toCharArray()); }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "relay");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            return certificate;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
