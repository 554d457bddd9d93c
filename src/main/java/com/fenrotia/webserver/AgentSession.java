package com.fenrotia.webserver;

import java.util.Vector;

/**
 * This server's registration as an agent of a master server, started by startAgent: it logs in
 * to the master as the device name with the key, and keeps the link (agentServer).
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
        this.port = port;
        this.address = address;
        this.login = key;
        this.secure = secure;
        this.name = name;
        this.host = host;
        agentServer = new ServerConnection();
        if (!agentServer.open(address, port, secure, name, key, name)) {
            NetTools.postMessage("server", "cannot connect to Master-NMS " + address + ":" + port, 1);
        }
    }

    /**
     * The session of these parts with a live link, else the first of them, or null.
     */
    static AgentSession findAgent(String name, boolean secure, int port, String host) {
        AgentSession found = null;
        for (int i = 0; agents != null && i < agents.size(); i++) {
            AgentSession a = (AgentSession) agents.elementAt(i);
            if (a.name.equals(name) && a.secure == secure && a.port == port && a.host.equals(host)) {
                if (a.agentServer != null && a.agentServer.connected) {
                    return a;
                }
                found = found == null ? a : found;
            }
        }
        return found;
    }

    final void close() {
        if (agentServer != null) {
            agentServer.close(true);
        }
        if (window != null) {
            CtrlWin.closeWindow(window);
        }
    }
}
