/*
 * Opens the listening socket (TLS when WebServer.secure), publishes it in WebServer.serverSocket
 * and running, then accepts connections forever, handing each to a new WebThread. Only an
 * exception ends the loop, after which the shared state is cleared and the stop message reported.
 */
package com.fenrotia.webserver;

import com.fenrotia.android.FenroTiaBridge;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on WebServer.port, plain or over TLS, and serves each connection in a WebThread. It
 * starts itself; WebServer.serverSocket is set while it listens.
 */
final class ListenerThread extends Thread {
    ListenerThread() {
        start();
    }

    @Override
    public final void run() {
        String message = "Web Server stopped";
        ServerSocket listener = null;
        try {
            if (WebServer.secure) {
                listener = new SecureServerSocketProvider().createServerSocket();
            } else {
                listener = new ServerSocket(WebServer.port);
            }
            WebServer.serverSocket = listener;
            WebServer.running = true;
            NetTools.postMessage("server", "Web Server listening on port " + WebServer.port, 2);
            FenroTiaBridge.updateStatus(null, true);
            while (true) {
                Socket s = listener.accept();
                new WebThread(s).start();
            }
        } catch (Exception e) {
            // Closing the listener also ends accept() with an exception; that case keeps the plain
            // stopped message.
            if (listener == null || !listener.isClosed()) {
                message = "Web Server error: " + e;
                NetTools.postMessage("server", message, 1);
            }
        }
        // Leaves the shared state alone when a newer listener has replaced this one.
        if (WebServer.serverSocket == listener) {
            WebServer.serverSocket = null;
            WebServer.running = false;
        }
        FenroTiaBridge.updateStatus(message, true);
    }
}
