package com.fenrotia.webserver;

import java.io.BufferedOutputStream;
import java.net.Socket;

/**
 * An agent's connection on the web port, after its MPR login line.
 */
final class ClientConnection {
    int sessionId;
    boolean ownsWindows;
    int pendingCount;

    ClientConnection(WebClient client, int sessionId, Socket socket, HttpRequestReader reader,
            BufferedOutputStream output, int wsId, boolean applet) {
        throw new UnsupportedOperationException();
    }

    static void processInput(ClientConnection connection) {
        throw new UnsupportedOperationException();
    }

    final void awaitReply() {
        throw new UnsupportedOperationException();
    }

    final int write(String text) {
        throw new UnsupportedOperationException();
    }

    final void dispose() {
        throw new UnsupportedOperationException();
    }
}
