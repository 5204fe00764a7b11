/*
 * Stand-in for Orbot (another app; Tor itself is not rebuilt). install() puts the package
 * org.torproject.android on Robolectric's package manager; on Orbot's START broadcast it answers
 * with a STATUS broadcast (status ON and its HTTP proxy port) to the asking package. At that port an
 * HTTP CONNECT proxy on loopback tunnels to the target, as Orbot's HTTP proxy does (without Tor).
 */
package orbot;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Orbot implements AutoCloseable {
    public static final String PACKAGE = "org.torproject.android";
    private static final String ACTION = "org.torproject.android.intent.action.";
    private static final String EXTRA = "org.torproject.android.intent.extra.";

    private final ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    /** The packages that asked Orbot to start, in order. */
    public final List<String> startedBy = new CopyOnWriteArrayList<>();
    /** The host:port of every tunnel opened through the proxy, in order. */
    public final List<String> tunnels = new CopyOnWriteArrayList<>();

    private Orbot() throws IOException {
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client)).start();
                }
            } catch (IOException closed) {
                // the proxy is closed
            }
        }, "orbot-proxy");
        accept.setDaemon(true);
        accept.start();
    }

    /** Installs Orbot beside the app. */
    public static Orbot install(Context context) throws IOException {
        Orbot orbot = new Orbot();
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        shadowOf(context.getPackageManager()).installPackage(info);
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent start) {
                String asker = start.getStringExtra(EXTRA + "PACKAGE_NAME");
                orbot.startedBy.add(String.valueOf(asker));
                c.sendBroadcast(new Intent(ACTION + "STATUS").setPackage(asker)
                    .putExtra(EXTRA + "STATUS", "ON").putExtra(EXTRA + "HTTP_PROXY_PORT", orbot.port()));
            }
        }, new IntentFilter(ACTION + "START"), Context.RECEIVER_EXPORTED);
        return orbot;
    }

    public int port() {
        return proxy.getLocalPort();
    }

    @Override public void close() throws IOException {
        proxy.close();
    }

    private void tunnel(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            String head = readHead(in);
            String[] request = head.split(" ");
            if (request.length < 2 || !"CONNECT".equals(request[0])) {
                c.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            String target = request[1];
            int colon = target.lastIndexOf(':');
            try (Socket upstream = new Socket(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)))) {
                tunnels.add(target);
                c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                Thread up = new Thread(() -> pipe(in, upstream));
                up.start();
                pipe(upstream.getInputStream(), c);
                up.join();
            }
        } catch (Exception e) {
            // a closed tunnel
        }
    }

    /** The request up to its blank line. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) throw new IOException("closed");
            head.write(b);
        }
        return head.toString(StandardCharsets.US_ASCII);
    }

    private static void pipe(InputStream from, Socket to) {
        try {
            OutputStream out = to.getOutputStream();
            from.transferTo(out);
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side is gone
        }
    }
}
