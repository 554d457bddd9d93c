package com.fenrotia.webserver;

import com.fenrotia.android.FenroTiaBridge;

/**
 * Hands log lines and client events to the main looper, where EventTask runs them.
 */
final class NetTools {
    /**
     * The log sink: the line reaches ServerLog.log through EventTask 3.
     */
    static void postMessage(String entity, String text, int level) {
        // Posted rather than logged here, so the log is always written on the main looper,
        // whichever thread calls this.
        FenroTiaBridge.postTask(new EventTask(3, entity, text, null, level));
    }

    /**
     * Closes a client that a newer login replaces: EventTask 4 unregisters and closes it.
     */
    static void postEvent(WebClient client) {
        FenroTiaBridge.postTask(new EventTask(4, client, null, null, 0));
    }

    /**
     * An agent logged in: the device list windows reload (click 104), as agents are devices.
     */
    static void refreshAgentList() {
        // Agents are listed among the devices, so all device list windows reload rather than one
        // entry.
        CtrlWin.sendClick("@devices/devlist.scr", 104, null);
    }

    /**
     * The agent said it closes: its client is logged out and removed.
     */
    static void agentClosed(WebClient client) {
        // The log line names the agent before the client is closed by the event posted next.
        postMessage(client.agentName, "Agent [" + client.agentName + "] closed", 2);
        postEvent(client);
        refreshAgentList();
    }

    /**
     * The device's state changed: the device list windows reload (click 104).
     */
    static void showDevice(MapDevice device) {
        CtrlWin.sendClick("@devices/devlist.scr", 104, null);
    }
}
