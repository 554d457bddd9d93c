package com.fenrotia.webserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * The uplink to a master server: the request channel (socket, reader, writer) and the GUI channel
 * (agentSocket, agentIn, agentOut) that GuiReader reads.
 */
final class ServerConnection {
    Socket socket;
    BufferedReader reader;
    PrintWriter writer;
    Socket agentSocket;
    BufferedReader agentIn;
    PrintStream agentOut;
    boolean connected;
    boolean alive;
    boolean agentReady;
    boolean closing;
    int mprId;
    CtrlWin ctrlWin;
    String label;

    final void onError(IOException e) {
        throw new UnsupportedOperationException();
    }

    final void sendRequest(String command) {
        throw new UnsupportedOperationException();
    }

    final void close(boolean notify) {
        throw new UnsupportedOperationException();
    }

    final void close() {
        throw new UnsupportedOperationException();
    }
}
