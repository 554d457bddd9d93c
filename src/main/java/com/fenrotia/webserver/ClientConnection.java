package com.fenrotia.webserver;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * An agent's connection on the web port, after its MPR login line: it becomes the client's
 * session, lines written to it go to the agent, and what the agent sends back are /COM= commands
 * or answers.
 */
final class ClientConnection {
    int sessionId;
    boolean ownsWindows;
    int pendingCount;
    WebClient client;
    Socket socket;
    HttpRequestReader reader;
    BufferedOutputStream output;
    boolean applet;

    /**
     * A session id of 0 asks for a new one.
     */
    ClientConnection(WebClient client, int sessionId, Socket socket, HttpRequestReader reader,
            BufferedOutputStream output, int wsId, boolean applet) {
        this.client = client;
        this.sessionId = sessionId != 0 ? sessionId : RequestDispatcher.nextSequence();
        this.socket = socket;
        this.reader = reader;
        this.output = output;
        this.applet = applet;
        if (!applet) {
            client.session = this;
        }
    }

    /**
     * Serves the agent's lines until it closes: /COM= commands are handled as over HTTP and
     * their answer goes back on the same connection.
     */
    static void processInput(ClientConnection connection) {
        connection.awaitReply();
    }

    final void awaitReply() {
        boolean gone = false;
        try {
            String line;
            while ((line = reader.readLine()) != null && !socket.isClosed()) {
                if (line.length() == 0) {
                    // readLine gives "" at the end of the stream too
                    int c = reader.read();
                    if (c == -1) {
                        gone = true;
                        break;
                    }
                    line = (char) c + reader.readLine();
                }
                pendingCount = 0;
                int com = line.indexOf("/COM=");
                if (com == -1) {
                    continue;
                }
                WebRequestHandler[] handlers = new WebRequestHandler[1];
                if (WebRequestHandler.handleCommand(line.substring(com), client, handlers, null) && handlers[0] != null) {
                    String[] chunk = new String[1];
                    while (handlers[0].readChunk(chunk) != 0) {
                        write(chunk[0]);
                    }
                }
                if (handlers[0] != null) {
                    handlers[0].release();
                }
            }
        } catch (IOException e) {
            gone = !socket.isClosed();
        }
        // an agent gone without AGENTCLOSE: its session closes as after AGENTCLOSE
        if (gone && !applet && client.agentName != null) {
            NetTools.agentClosed(client);
        }
    }

    /**
     * Bytes written, or -1 when the agent is gone.
     */
    final synchronized int write(String text) {
        try {
            byte[] bytes = text.getBytes();
            output.write(bytes);
            output.flush();
            return bytes.length;
        } catch (IOException e) {
            return -1;
        }
    }

    final void dispose() {
        try {
            socket.close();
        } catch (IOException e) {
        }
        if (client.session == this) {
            client.session = null;
        }
    }
}
