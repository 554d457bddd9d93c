package com.fenrotia.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenrotia.webserver.WebServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the host's part for the tests, as the launcher does: opens the control screen, clicks
 * Start, runs the service, and talks HTTP to the server it started.
 */
public final class AppHost {
    public FenroTiaActivity activity;
    public ServiceController<FenroTiaService> service;
    public int port;
    boolean secure;

    public static AppHost start(boolean secure) throws Exception {
        // A fresh process in each test: the statics the app keeps start out as on a device.
        FenroTiaActivity.instance = null;
        FenroTiaActivity.handler = null;
        FenroTiaActivity.tickArmed = false;
        AppHost host = new AppHost();
        host.secure = secure;
        host.activity = Robolectric.buildActivity(FenroTiaActivity.class).setup().get();
        // Port 0 picks a free port. The socket closes at once so the server can bind the port.
        try (ServerSocket free = new ServerSocket(0)) {
            host.port = free.getLocalPort();
        }
        host.service = Launcher.start(host.activity, "" + host.port, secure);
        // The listener starts on another thread. 100 tries of 50 ms give it about 5 seconds.
        waitWhile(100, 50, () -> WebServer.serverSocket == null);
        // A last idle runs the tasks the start posted.
        idle(50);
        return host;
    }

    /**
     * Clicks Stop and destroys the service the click stopped; waits for the listener to end.
     */
    public void stop() {
        // Only a running server gets the click. Otherwise just the waits below run.
        if (WebServer.serverSocket != null) {
            activity.findViewById(R.id.SETBUTTON).performClick();
            // Destroyed only when the click really stopped the service.
            if (shadowOf(activity).getNextStoppedService() != null) {
                service.destroy();
            }
        }
        waitWhile(100, 50, () -> WebServer.serverSocket != null);
        idle(50);
    }

    /**
     * Lets real time pass while the main looper runs what falls due.
     */
    public static void idle(long ms) {
        try {
            // The sleep lets server threads work in real time. idleFor then runs looper tasks due
            // within the same span.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Idles up to the given number of times while the condition holds.
     */
    public static void waitWhile(int times, long ms, BooleanSupplier condition) {
        // The condition is checked before each idle, so one already false costs nothing. A wait
        // that runs out does not fail.
        for (int i = 0; i < times && condition.getAsBoolean(); i++) {
            idle(ms);
        }
    }

    /**
     * What follows the headers of an answer.
     */
    public static String body(String response) {
        int i = response.indexOf("\r\n\r\n");
        // Without a header end the body is empty.
        return i == -1 ? "" : response.substring(i + 4);
    }

    public String get(String path) throws Exception {
        // With HTTP/1.0 the server closes after answering, which ends the read loop in request.
        return request("GET " + path + " HTTP/1.0\r\n\r\n", "127.0.0.1");
    }

    public String post(String path, String body) throws Exception {
        // Content-Length counts chars, which equals the bytes sent because request writes one
        // ISO-8859-1 byte per char.
        return request("POST " + path + " HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: "
                + body.length() + "\r\n\r\n" + body, "127.0.0.1");
    }

    /**
     * Sends a raw request from the given local address and reads the answer to its end.
     */
    public String request(String raw, String from) throws Exception {
        try (Socket plain = new Socket()) {
            plain.bind(new InetSocketAddress(InetAddress.getByName(from), 0));
            plain.connect(new InetSocketAddress("127.0.0.1", port), 5000);
            // A 10 second read limit makes a server that never closes throw instead of hanging the
            // test.
            plain.setSoTimeout(10000);
            Socket s = plain;
            if (secure) {
                // the shipped certificate is self-signed: the test trusts it as a browser told to
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(null, new TrustManager[] { new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] c, String a) { }
                    public void checkServerTrusted(X509Certificate[] c, String a) { }
                    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                } }, null);
                s = tls.getSocketFactory().createSocket(plain, "127.0.0.1", port, true);
            }
            OutputStream out = s.getOutputStream();
            out.write(raw.getBytes("ISO-8859-1"));
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Reads until the server closes the connection.
            while ((n = in.read(buf)) > 0) {
                got.write(buf, 0, n);
            }
            // Gives the looper time to run what the request posted before the caller checks.
            idle(20);
            return got.toString("ISO-8859-1");
        }
    }
}
