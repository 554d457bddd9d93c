package com.fenrotia.webserver;

/**
 * A local command line run for a script's cliOperation.
 */
final class CliThread extends Thread {
    CliThread(WebEvent event) {
        throw new UnsupportedOperationException();
    }

    final void close(int handle) {
        throw new UnsupportedOperationException();
    }

    final void wake() {
        throw new UnsupportedOperationException();
    }
}
