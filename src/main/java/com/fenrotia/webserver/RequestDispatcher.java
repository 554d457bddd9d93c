package com.fenrotia.webserver;

/**
 * Hands out the unique numbers of clients (MPR), windows (PRT) and sheet groups, and carries the
 * messages a window sends to its browser.
 */
final class RequestDispatcher {
    private static int sequence = 0;

    static synchronized int nextSequence() {
        return ++sequence;
    }

    static void queueMessage(CtrlWin win, String message) {
        throw new UnsupportedOperationException();
    }

    static int sendRequest(CtrlWin win, String message, WebClient client, String[] reply, boolean wait) {
        throw new UnsupportedOperationException();
    }

    static int sendRequestWithTimeout(CtrlWin win, String message, WebClient client, String[] reply, boolean wait,
            int timeoutSeconds, int pollMs, boolean cancelable) {
        throw new UnsupportedOperationException();
    }
}
