package com.fenrotia.webserver;

import java.util.Vector;

/**
 * Carries what a browser did (a click, a menu choice, a log out, closing a window) to the
 * client's script windows.
 */
final class Action {
    /**
     * LOG_OUT ends the client's login and closes its windows; any other command becomes a
     * ControlEvent for the window (or the client's active one), with the control id as posX.
     */
    static void dispatchAction(String dev, String typ, String dsc, String dlg, WebClient client, String command,
            int controlId, int port, int line, int x, int y, int width, int height, int scroll, CtrlWin win) {
        if (command.equals("LOG_OUT")) {
            String user = client.agentEntry != null ? client.agentEntry.userName : "";
            NetTools.postMessage("server", "*** WEB Client session closed on " + client.hostName + " by " + user + " ***", 2);
            client.closeSession(true, true);
            return;
        }
        if (win == null) {
            win = client.activeWindow;
        }
        if (win != null) {
            // an edited cell's text (TBLED) is the parameter of the window's when block
            win.postEvent(new ControlEvent(dev, typ, dsc, dlg, controlId, line, width, height, scroll, x, command,
                    command.equals("TBLED") ? VariableList.appendVar(null, null, new Variant(dlg)) : null));
        }
    }

    /**
     * CLOSESHEET closes the sheet group with that number; otherwise the window gets a CLOSE
     * event, and closes after its CLOSE block, if any, has run.
     */
    static void closeWindow(String dev, String typ, String dsc, String dlg, WebClient client, int port, CtrlWin win) {
        if (dsc.equals("CLOSESHEET")) {
            TabSet sheet = WebRequestHandler.findSessionWindow(port, client);
            if (sheet != null) {
                sheet.close();
            }
            return;
        }
        win.postEvent(new ControlEvent(dev, typ, dsc, dlg, port, -1, -1, -1, -1, -1, "CLOSE", null));
    }

    /**
     * Opens a script for the client with the parts of a ?callscript request as its parameters.
     */
    static void openWindow(String script, String dialog, WebClient client, CtrlWin parent, String[] params) {
        Vector list = new Vector(params.length, 1);
        for (int i = 0; i < params.length; i++) {
            VariableList par = new VariableList("par" + i);
            par.ensureVar(0).value.setStringAs(params[i], (short) 4);
            list.add(par);
        }
        CtrlWin.openWindow(script, dialog, client.agentEntry, client, null, list, parent, false, 0, null);
    }
}
