package com.fenrotia.webserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

/**
 * The server's event log: the newest maxAlarms lines, kept in @data/alarms.log so that a restart
 * loads them again.
 */
public final class AlarmLog {
    public static int maxAlarms = 500;
    static final String FILE = "@data/alarms.log";
    static final Vector alarms = new Vector(50, 50);

    public static synchronized void loadAlarms() {
        alarms.removeAllElements();
        BufferedReader reader = FileUtil.openReader(FILE);
        if (reader == null) {
            return;
        }
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                alarms.add(line);
            }
        } catch (IOException e) {
            ServerConfig.printLine("alarm log not read: " + e.getMessage());
        }
        FileUtil.closeReader(reader);
        trim();
    }

    static synchronized void logAlarm(String line, Object unused, MapDevice agent, VariableList varList,
            Placeholder display, int level) {
        ServerConfig.printLine(line);
        alarms.add(line);
        if (alarms.size() > maxAlarms) {
            trim();
            save(0, "w");
        } else {
            save(alarms.size() - 1, "a");
        }
    }

    public static synchronized void clearAlarms() {
        alarms.removeAllElements();
        save(0, "w");
    }

    private static void trim() {
        while (alarms.size() > maxAlarms) {
            alarms.removeElementAt(0);
        }
    }

    /**
     * Writes the lines from the given index on; mode "w" rewrites the file, "a" appends to it.
     */
    private static void save(int from, String mode) {
        Writer w = FileUtil.openWriter(FILE, mode);
        if (w == null) {
            return;
        }
        try {
            for (int i = from; i < alarms.size(); i++) {
                w.write(alarms.elementAt(i) + "\n");
            }
        } catch (IOException e) {
            ServerConfig.printLine("alarm log not saved: " + e.getMessage());
        }
        FileUtil.closeWriter(w);
    }
}
