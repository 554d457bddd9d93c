package com.fenrotia.webserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A local command line for a script's cliOperation: the command runs through the shell, each
 * further command is written to its input, and the output lines that follow go to the script's
 * result list. The event carries the command (userName), the window to wake (payload), the list
 * (extra), the handle (flags) and the outcome (status, 0 on failure).
 */
final class CliThread extends Thread {
    private static final long QUIET_MS = 300;
    private static final long LONGEST_MS = 5000;

    final WebEvent event;
    private Process process;
    private OutputStream input;
    private final Vector lines = new Vector(20, 20);
    private boolean ended;
    private boolean work;
    private boolean closing;

    CliThread(WebEvent event) {
        this.event = event;
        event.listData = this;
        setDaemon(true);
        start();
    }

    @Override
    public final void run() {
        try {
            process = new ProcessBuilder("sh", "-c", event.userName).redirectErrorStream(true).start();
            input = process.getOutputStream();
            new Thread(new Runnable() {
                public void run() {
                    read();
                }
            }).start();
            event.flags = ServerConfig.addSlot(event);
            event.status = 1;
        } catch (IOException e) {
            event.flags = 0;
            event.status = 0;
            answer();
            return;
        }
        answer();
        while (true) {
            synchronized (this) {
                while (!work && !closing) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        closing = true;
                    }
                }
                work = false;
            }
            if (closing) {
                break;
            }
            try {
                input.write((event.userName + "\n").getBytes());
                input.flush();
                event.status = 1;
            } catch (IOException e) {
                event.status = 0;
            }
            answer();
        }
        process.destroy();
        ServerConfig.clearValueSlot(event.flags);
        event.status = 1;
        answer();
    }

    private void read() {
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = out.readLine()) != null) {
                synchronized (lines) {
                    lines.add(line);
                    lines.notifyAll();
                }
            }
        } catch (IOException e) {
        }
        synchronized (lines) {
            ended = true;
            lines.notifyAll();
        }
    }

    /**
     * The lines the command printed until it went quiet go to the script's list; then the
     * window goes on.
     */
    private void answer() {
        Vector got = new Vector(20, 20);
        long end = System.currentTimeMillis() + LONGEST_MS;
        synchronized (lines) {
            long quiet = System.currentTimeMillis() + QUIET_MS;
            while (!(ended && lines.isEmpty()) && System.currentTimeMillis() < Math.min(end, quiet)) {
                if (!lines.isEmpty()) {
                    got.addAll(lines);
                    lines.removeAllElements();
                    quiet = System.currentTimeMillis() + QUIET_MS;
                    continue;
                }
                try {
                    lines.wait(Math.max(1, Math.min(end, quiet) - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        VariableList result = (VariableList) event.extra;
        if (result != null) {
            result.removeAllElements();
            for (int i = 0; i < got.size(); i++) {
                result.ensureVar(i).value.setStringAs((String) got.elementAt(i), (short) 4);
            }
        }
        ((CtrlWin) event.payload).wakeUp();
    }

    final synchronized void wake() {
        work = true;
        notifyAll();
    }

    final synchronized void close(int handle) {
        closing = true;
        notifyAll();
    }
}
