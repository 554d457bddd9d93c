package com.fenrotia.webserver;

import java.util.Vector;

/**
 * This server's registration as an agent of a master server, started by startAgent.
 */
final class AgentSession {
    static Vector agents = null;

    String name;
    String address;
    String login;
    String host;
    boolean secure;
    int port;
    CtrlWin window;
    ServerConnection agentServer;

    AgentSession(int port, String address, String key, boolean secure, String name, String host) {
        throw new UnsupportedOperationException();
    }

    static AgentSession findAgent(String name, boolean secure, int port, String host) {
        throw new UnsupportedOperationException();
    }

    final void close() {
        throw new UnsupportedOperationException();
    }
}
