package com.fenrotia.webserver;

/**
 * Carries what a browser did (a click, a menu choice, a log out, closing a window) to the
 * client's script windows.
 */
final class Action {
    static void dispatchAction(String dev, String typ, String dsc, String dlg, WebClient client, String command,
            int controlId, int port, int line, int x, int y, int width, int height, int scroll, CtrlWin win) {
        if (command.equals("LOG_OUT")) {
            String user = client.agentEntry != null ? client.agentEntry.userName : "";
            NetTools.postMessage("server", "*** WEB Client session closed on " + client.hostName + " by " + user + " ***", 2);
            client.closeSession(true, true);
            return;
        }
        throw new UnsupportedOperationException();
    }

    static void closeWindow(String dev, String typ, String dsc, String dlg, WebClient client, int port, CtrlWin win) {
        throw new UnsupportedOperationException();
    }

    static void openWindow(String script, String dialog, WebClient client, CtrlWin parent, String[] params) {
        throw new UnsupportedOperationException();
    }
}
