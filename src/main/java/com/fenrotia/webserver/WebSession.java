package com.fenrotia.webserver;

/**
 * A remote user's session that reaches this server through the uplink.
 */
final class WebSession {
    /**
     * Static: one active window shared by all uplink sessions.
     */
    static CtrlWin activeWindow = null;
    static int sessionCount = 0;

    String address;
    ServerConnection agentServer;
}
