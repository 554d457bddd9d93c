package com.fenrotia.webserver;

/**
 * Hands out the unique numbers of clients (MPR), windows (PRT) and sheet groups, and carries the
 * messages a window sends to its browser: each goes into the client's push channel as one line,
 * "<window id>\t<message>", and a request can wait for the browser's answer.
 */
final class RequestDispatcher {
    private static int sequence = 0;

    /**
     * Synchronized so two threads never get the same number. Numbers start at 1, so 0 never names
     * a client, window or group. After 2147483647 calls the int wraps to negative.
     */
    static synchronized int nextSequence() {
        return ++sequence;
    }

    static void queueMessage(CtrlWin win, String message) {
        // Without a window or a session there is no client to push to, and the message is dropped.
        if (win != null && win.session != null) {
            ClientProfile.of(win.session).queue(win, message);
        }
    }

    /**
     * Sends the message to the client; with wait and reply set it blocks for the answer. 0 when
     * sent (and answered), 1 otherwise.
     */
    static int sendRequest(CtrlWin win, String message, WebClient client, String[] reply, boolean wait) {
        return sendRequestWithTimeout(win, message, client, reply, wait, 300, 100, true);
    }

    static int sendRequestWithTimeout(CtrlWin win, String message, WebClient client, String[] reply, boolean wait,
            int timeoutSeconds, int pollMs, boolean cancelable) {
        // An explicit client wins over the window's session.
        if (client == null && win != null) {
            client = win.session;
        }
        if (client == null) {
            return 1;
        }
        ClientProfile profile = ClientProfile.of(client);
        // Without wait or a reply array nobody can read an answer, so the message is only queued
        // and counts as sent.
        if (!wait || reply == null) {
            profile.queue(win, message);
            return 0;
        }
        // The seconds become milliseconds in long: 300 gives 300000 ms, and a large value cannot
        // overflow int.
        return profile.ask(win, message, reply, timeoutSeconds * 1000L) ? 0 : 1;
    }
}
