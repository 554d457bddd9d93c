package com.fenrotia.webserver;

/**
 * Sends one line to a clone browser of a client.
 */
final class CloneForwarder implements Runnable {
    WebClient clone;
    String line;

    CloneForwarder(WebClient clone, String line) {
        this.clone = clone;
        this.line = line;
    }

    @Override
    public final void run() {
        clone.send(line, 1);
    }
}
