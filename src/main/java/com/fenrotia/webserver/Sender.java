/*
 * Builds window and dialog descriptions and sends them through RequestDispatcher as tab-separated
 * request lines ending in a tab and CRLF. sendWindowData renders a window with a
 * WebRequestHandler, and it sends the output only when the resolved parent is in sheet mode.
 * sendDialog gives linked clients a rendered copy of the window, then sends a control-by-control
 * dialog description built by buildDialogMessage. Both read and advance the session's count to
 * number the window mode, and both must assign window.sessionId before building a message, because
 * the PRT fields embed it.
 */
package com.fenrotia.webserver;

public final class Sender {
    /**
     * Does nothing unless the window has a worker; that worker renders unless a sheet-mode parent
     * supplies a new handler.
     */
    static void sendWindowData(CtrlWin window, String scriptName) {
        if (window.worker != null) {
            CtrlWin parent = window;
            WebRequestHandler handler = window.worker;
            // The parent is window.parent when that parent has a windowName or the window has a
            // sheet, otherwise window.owner, which may be null.
            if (parent.parent != null && (parent.parent.windowName != null || parent.sheet != null))
                parent = parent.parent;
            else
                parent = parent.owner;
            // In sheet mode the window mode takes the next session counter value (count 3 gives
            // mode 4); otherwise the counter and the mode both reset to 0.
            if (parent != null && parent.sheetMode) {
                // A parent named "SHEETS" is skipped in favour of its own parent, if it has one.
                if (parent.windowName != null && parent.windowName.equals("SHEETS") && parent.parent != null)
                    parent = parent.parent;
                handler = new WebRequestHandler(parent.session);
                window.mode = ++parent.session.count;
            } else {
                window.session.count = 0;
                window.mode = 0;
            }
            // Names containing ".htm" are copied as file contents instead of being rendered from
            // the window.
            if (window.windowName.indexOf(".htm") != -1)
                handler.writeFileContents(window.windowName);
            else
                handler.writeWindowHtml(window, window.mode);
            // Only sheet-mode parents send the rendered output from here.
            if (parent != null && parent.sheetMode) {
                // A fresh sequence number is assigned before buildDialogMessage, which embeds it
                // as the PRT value.
                window.sessionId = RequestDispatcher.nextSequence();
                WebClient client = parent.session;
                if (client.linkedClients != null) {
                    String message = buildDialogMessage(window, scriptName);
                    for (int i = 0; i < client.linkedClients.size(); i++) {
                        WebClient linkedClient = (WebClient) client.linkedClients.elementAt(i);
                        // Only linked clients that have a session get the dialog description as
                        // their pendingId.
                        if (linkedClient.session != null)
                            linkedClient.pendingId = message;
                    }
                }
                String path = "/MPR=" + parent.session.mprNumber + ":PRT=" + window.sessionId + ":/" + window.script.name;
                RequestDispatcher.sendRequest(parent, scriptName + "\t" + path + "\t" + handler.buffer + "\t\r\n", parent.session, null, false);
                // Released only after its buffer has been copied into the request string.
                handler.release();
            }
        }
    }

    static void sendDialog(CtrlWin window, String scriptName) {
        Dialog dialog = window.page;
        window.sessionId = RequestDispatcher.nextSequence();
        WebClient client = window.session;
        // The rendered copy is built only when linked clients exist, and it consumes the next
        // session counter value for its mode.
        if (client.linkedClients != null) {
            WebRequestHandler handler = new WebRequestHandler(client);
            window.mode = ++client.count;
            handler.writeWindowHtml(window, window.mode);
            String path = "/MPR=" + client.mprNumber + ":PRT=" + window.sessionId + ":/" + window.script.name;
            String cloneMessage = scriptName + "\t" + path + "\t" + handler.buffer + "\t\r\n";
            handler.release();
            for (int i = 0; i < client.linkedClients.size(); i++) {
                WebClient linkedClient = (WebClient) client.linkedClients.elementAt(i);
                // Linked clients with an agentLink receive the rendered HTML line rather than the
                // dialog description.
                if (linkedClient.agentLink != null)
                    linkedClient.pendingId = cloneMessage;
            }
        }
        String message = buildDialogMessage(window, scriptName);
        // Any nonzero return is treated as failure.
        if (RequestDispatcher.sendRequest(window.parent, message, window.session, null, false) != 0) {
            if (ServerConfig.debugEnabled)
                ServerLog.log(null, dialog.title + ":Java server did not give the child port (Actualy just code 1");
            // LOG_OUT is dispatched only while the client's openState is nonzero, and the state is
            // then cleared so that it is not repeated.
            if (client.openState != 0) {
                Action.dispatchAction("-", "-", "-", "-", window.session, "LOG_OUT", 0, window.session.mprNumber, 0, 0, 0, 0, 0, 0, window);
                if (window.session != null)
                    window.session.openState = 0;
            }
        }
    }

    /**
     * Header fields carry a one-letter prefix: n is the control count, x, y, w and h are the
     * geometry, t is the title. A fixed style block follows, then one CONTROL# record per control
     * and an MPR/PRT/SCR trailer.
     */
    private static String buildDialogMessage(CtrlWin window, String line) {
        Dialog dialog = window.page;
        String portField = ":PRT=" + window.sessionId + ":";
        StringBuilder message = new StringBuilder(line + "\t" + portField + "\tmsomemodulename\tn" + dialog.controls.size() + "\tx" + dialog.x + "\ty" + dialog.y + "\tw" + dialog.width + "\th" + dialog.height + "\tt" + dialog.title + "\t");
        message.append("s8\tg0\tb256\tfMS Sans Serif\tf7\tf13\tf0\tcg\t");
        // The running length starts at the header size, so the 15000-character limit covers the
        // whole message, not just the controls.
        int length = message.length();
        for (int i = 0; i < dialog.controls.size(); i++) {
            ControlItem control = (ControlItem) dialog.controls.elementAt(i);
            int style = control.style;
            String text = control.text;
            if (text == null || text.equals(""))
                text = "";
            // type 11 is sent as 5, an enabled type 9 as 6
            int type = control.type;
            // Types 5 and 10 pass through, 11 is sent as 5, and 9 becomes 6 only when enabled.
            if (control.type == 5 || control.type == 10 || control.type == 11) {
                if (control.type == 11)
                    type = 5;
            } else if (control.type == 9 && control.enabled)
                type = 6;
            String controlText = "CONTROL#" + i + "\tc" + type + "\ti" + control.id + "\tx" + control.x + "\ty" + control.y + "\tw" + control.width + "\th" + control.height + "\tt" + text + "\tb" + style + "\t";
            length += controlText.length();
            // The control that crosses the limit and all later ones are dropped, while the
            // header's n field still reports the full control count.
            if (length > 15000) {
                ServerLog.log(null, "Error:Dialog=" + dialog.title + " is too big!");
                break;
            }
            message.append(controlText);
        }
        // Newlines in titles or control text become backticks, so only the trailer's CRLF ends the
        // line.
        message = new StringBuilder(message.toString().replace('\n', '`'));
        portField = "\tMPR=" + window.session.mprNumber + ":PRT=" + window.sessionId + ":SCR=" + window.script.name + ":\t\r\n";
        return message + portField;
    }
}
