package com.fenrotia.webserver;

public final class Sender {
    static void sendWindowData(CtrlWin window, String scriptName) {
        if (window.worker != null) {
            CtrlWin parent = window;
            WebRequestHandler handler = window.worker;
            // The window's parent is used when it has a window name or the window has a sheet.
            // Otherwise the owner is used.
            if (parent.parent != null && (parent.parent.windowName != null || parent.sheet != null))
                parent = parent.parent;
            else
                parent = parent.owner;
            if (parent != null && parent.sheetMode) {
                if (parent.windowName != null && parent.windowName.equals("SHEETS") && parent.parent != null)
                    parent = parent.parent;
                // Sheet-mode output goes to a fresh handler on the parent's session, and the
                // counter bumped here becomes the window's mode.
                handler = new WebRequestHandler(parent.session);
                window.mode = ++parent.session.count;
            } else {
                window.session.count = 0;
                window.mode = 0;
            }
            // A name containing ".htm" is served as a file instead of rendered from the window.
            if (window.windowName.indexOf(".htm") != -1)
                handler.writeFileContents(window.windowName);
            else
                handler.writeWindowHtml(window, window.mode);
            if (parent != null && parent.sheetMode) {
                // A new sequence is taken before the message and the request header are built, so
                // both carry the same PRT value.
                window.sessionId = RequestDispatcher.nextSequence();
                WebClient client = parent.session;
                if (client.linkedClients != null) {
                    StringBuilder fetchedContent = new StringBuilder(buildDialogMessage(window, scriptName));
                    for (int i = 0; i < client.linkedClients.size(); i++) {
                        WebClient linkedClient = (WebClient) client.linkedClients.elementAt(i);
                        if (linkedClient.session != null)
                            linkedClient.pendingId = fetchedContent.toString();
                    }
                }
                StringBuilder articleTitle = new StringBuilder().append("/MPR=").append(parent.session.mprNumber).append(":PRT=").append(window.sessionId).append(":/").append(window.script.name);
                RequestDispatcher.sendRequest(parent, new StringBuilder().append(scriptName).append("\t").append(articleTitle).append("\t").append(handler.buffer).append("\t\r\n").toString(), parent.session, null, false);
                handler.release();
            }
        }
    }

    static void sendDialog(CtrlWin window, String scriptName) {
        Dialog table = window.page;
        window.sessionId = RequestDispatcher.nextSequence();
        WebClient targetSession = window.session;
        if (targetSession.linkedClients != null) {
            WebRequestHandler handler = new WebRequestHandler(targetSession);
            window.mode = ++targetSession.count;
            handler.writeWindowHtml(window, window.mode);
            StringBuilder articleTitle = new StringBuilder().append("/MPR=").append(targetSession.mprNumber).append(":PRT=").append(window.sessionId).append(":/").append(window.script.name);
            StringBuilder fetchedContent = new StringBuilder(new StringBuilder().append(scriptName).append("\t").append(articleTitle).append("\t").append(handler.buffer).append("\t\r\n").toString());
            handler.release();
            for (int i = 0; i < targetSession.linkedClients.size(); i++) {
                WebClient linkedClient = (WebClient) targetSession.linkedClients.elementAt(i);
                if (linkedClient.agentLink != null)
                    linkedClient.pendingId = fetchedContent.toString();
            }
        }
        String message = buildDialogMessage(window, scriptName);
        // A nonzero result counts as failure. A session that is still open is then logged out and
        // marked closed.
        if (RequestDispatcher.sendRequest(window.parent, message, window.session, null, false) != 0) {
            if (ServerConfig.debugEnabled)
                ServerLog.log(null, new StringBuilder().append(table.title).append(":Java server did not give the child port (Actualy just code 1").toString());
            if (targetSession.openState != 0) {
                Action.dispatchAction("-", "-", "-", "-", window.session, "LOG_OUT", 0, window.session.mprNumber, 0, 0, 0, 0, 0, 0, window);
                if (window.session != null)
                    window.session.openState = 0;
            }
        }
    }

    private static String buildDialogMessage(CtrlWin window, String line) {
        Dialog table = window.page;
        String articleTitle = new StringBuilder().append(":PRT=").append(window.sessionId).append(":").toString();
        // The fields are tab-separated, and each is introduced by a one-letter code.
        StringBuilder localTitle = new StringBuilder(new StringBuilder().append(line).append("\t").append(articleTitle).append("\tm").append("somemodulename").append("\tn").append(table.controls.size()).append("\tx").append(table.x).append("\ty").append(table.y).append("\tw").append(table.width).append("\th").append(table.height).append("\tt").append(table.title).append("\t").toString());
        localTitle.append(new StringBuilder().append("s8\tg0\tb256\tf").append("MS Sans Serif").append("\tf7\tf13\tf0\tc").append("g").append("\t").toString());
        int length = localTitle.length();
        for (int i = 0; i < table.controls.size(); i++) {
            ControlItem control = (ControlItem) table.controls.elementAt(i);
            int keyCode = (control.style);
            String text = (control.text);
            if (text == null || text.equals(""))
                text = "";
            // type 11 is sent as 5, an enabled type 9 as 6
            int controlLeft = control.left;
            // Types 5 and 10 pass through unchanged. Type 11 is sent as 5.
            if (control.left == 5 || control.left == 10 || control.left == 11) {
                if (control.left == 11)
                    controlLeft = 5;
            } else if (control.left == 9 && control.enabled)
                controlLeft = 6;
            StringBuilder controlStruct = new StringBuilder(new StringBuilder().append("CONTROL#").append(i).append("\tc").append(controlLeft).append("\ti").append(control.top).append("\tx").append(control.right).append("\ty").append(control.bottom).append("\tw").append(control.cellWidth).append("\th").append(control.cellHeight).append("\tt").append(text).append("\tb").append(keyCode).append("\t").toString());
            length += controlStruct.length();
            // When the running size passes 15000 characters, the remaining controls are dropped
            // and the dialog is sent truncated.
            if (length > 15000) {
                ServerLog.log(null, new StringBuilder().append("Error:Dialog=").append(table.title).append(" is too big!").toString());
                break;
            }
            localTitle.append(controlStruct);
        }
        // Newlines become backticks so the message keeps to a single line ended by the final CRLF.
        localTitle = new StringBuilder(localTitle.toString().replace('\n', '`'));
        articleTitle = new StringBuilder().append("\tMPR=").append(window.session.mprNumber).append(":PRT=").append(window.sessionId).append(":SCR=").append(window.script.name).append(":\t\r\n").toString();
        return new StringBuilder().append(localTitle.toString()).append(articleTitle).toString();
    }
}
