package com.fenrotia.webserver;

import java.util.Properties;
import java.util.Vector;

/**
 * One browser or agent seen by the server, known by its MPR number: its login, its windows and
 * the state of its pages.
 */
final class WebClient {
    /**
     * The loops here hold the list's lock while they walk it.
     */
    static LockedVector clients = new LockedVector(12, 10);
    // Why a client was logged out, by MPR number, shown with the next login form.
    static Properties closeReasons = new Properties();
    /**
     * The constructor adds one and finalize subtracts one, so the count drops only after garbage
     * collection.
     */
    static int instanceCount = 0;

    String hostName;
    String clientAddress;
    int mprNumber;
    String channelName = null;
    String name = "";
    String messageBuffer = "";
    String agentName = null;
    String agentKey = null;
    String agentAddress = null;
    String reference = null;
    String statusMessage = null;
    String bannerPath = "sysv.gif";
    String sessionUser = null;
    String serverName = null;
    String pendingId = null;
    Object appletInfo = null;
    int openState = 0;
    int displayMode = 255;
    int accessMask = 0;
    int timeoutSeconds = 0;
    int mainWindowId = 0;
    int sessionState = 0;
    int counter = 0;
    int defaultTimeout;
    int status = 0;
    int loginMode = 0;
    int pendingIndex = 0;
    int selectedRow = 0;
    int clickLine = 0;
    int clickWidth = 0;
    int clickHeight = 0;
    int clickScroll = 0;
    int javaFallback = 0;
    int count = 0;
    byte scriptMode = 0;
    long createdTime;
    long lastRequestTime;
    boolean reserved = false;
    boolean webOnly = true;
    boolean enabled = true;
    boolean guiMode = false;
    boolean closing = false;
    boolean suspended = false;
    UserAccount agentEntry = null;
    UserAccount passwordRecord = null;
    Variant sessionData = new Variant("");
    Variant inputBuffer = new Variant("");
    Variant outputBuffer = new Variant("");
    Variant receivedCounter = new Variant(0L);
    ClientConnection session = null;
    ClientProfile cometProfile = null;
    Vector linkedClients = null;
    WebSession rwSession = null;
    LockedVector windows = new LockedVector(5, 5);
    LockedVector subscriptions = null;
    CtrlWin activeWindow = null;
    CtrlWin mainWindow = null;
    CtrlWin scriptWindow = null;
    DeviceMap route = null;
    BrowserInfo browserInfo = null;
    MapDevice agentLink = null;
    Properties properties = new Properties();

    WebClient(String host, String secureSuffix, int mpr) {
        hostName = host;
        clientAddress = secureSuffix;
        mprNumber = mpr;
        defaultTimeout = WebServer.port;
        // Times are in seconds, the unit of timeoutSeconds.
        createdTime = lastRequestTime = System.currentTimeMillis() / 1000L;
        instanceCount++;
    }

    /**
     * The client with this MPR number from this host, or null.
     */
    static WebClient getOrCreate(String host, int mpr, String secureSuffix) {
        // Only looks up. A match needs both the number and the host, and create adds new clients.
        synchronized (clients) {
            for (int i = 0; i < clients.size(); i++) {
                WebClient c = (WebClient) clients.get(i);
                if (c.mprNumber == mpr && c.hostName.equals(host)) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * Makes no check for an existing client with this number, so a lookup must come first or two
     * clients share it.
     */
    static WebClient create(String host, String secureSuffix, int mpr) {
        WebClient c = new WebClient(host, secureSuffix, mpr);
        clients.add(c);
        return c;
    }

    /**
     * Returns the first client with this number, from any host.
     */
    static WebClient findByMpr(int mpr) {
        synchronized (clients) {
            for (int i = 0; i < clients.size(); i++) {
                WebClient c = (WebClient) clients.get(i);
                if (c.mprNumber == mpr) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * A fresh login of this account: its browser clients take the account's inactivity time, which
     * is also their page refresh time.
     */
    static void initAgent(UserAccount account) {
        synchronized (clients) {
            for (int i = 0; i < clients.size(); i++) {
                WebClient c = (WebClient) clients.get(i);
                // Compared by identity: only clients holding this very account object change.
                // Reserved clients keep their time.
                if (c.agentEntry == account && !c.reserved) {
                    c.timeoutSeconds = account.timeoutSeconds;
                }
            }
        }
    }

    /**
     * Logs out the browser clients that made no request for their timeout; the next login form
     * tells them why.
     */
    static void expireIdleClients() {
        long now = System.currentTimeMillis() / 1000L;
        Vector expired = new Vector();
        // Clients are collected under the lock and closed after it, so closeSession and its window
        // closes run without the list held.
        synchronized (clients) {
            for (int i = 0; i < clients.size(); i++) {
                WebClient c = (WebClient) clients.get(i);
                // openState 0 means logged out, and timeout 0 never expires. Example: created
                // 1000, last request 1100, timeout 60: expiry once now passes 1160.
                if (c.openState != 0 && !c.reserved && c.timeoutSeconds > 0
                        && now - Math.max(c.createdTime, c.lastRequestTime) > c.timeoutSeconds) {
                    expired.add(c);
                }
            }
        }
        for (int i = 0; i < expired.size(); i++) {
            WebClient c = (WebClient) expired.elementAt(i);
            // The user is read before the close, which clears agentEntry.
            String user = c.agentEntry != null ? c.agentEntry.userName : "";
            closeReasons.setProperty("" + c.mprNumber, "Session expired after " + c.timeoutSeconds + " seconds of inactivity");
            NetTools.postMessage("server", "*** WEB Client session of " + user + " on " + c.hostName + " expired ***", 2);
            // With keep true the client stays listed with its connection, so its next login form
            // can show the reason.
            c.closeSession(true, true);
        }
    }

    static void tickWindowTimers() {
        Vector all = CtrlWin.allWindows();
        for (int w = 0; w < all.size(); w++) {
            ((CtrlWin) all.elementAt(w)).tickTimer();
        }
    }

    /**
     * Removes the client from the list; false when it was not there.
     */
    static boolean unregister(WebClient client) {
        // false when the client was already gone, so remove runs closeSession only once per
        // client.
        return clients.remove(client);
    }

    static void remove(WebClient client, boolean closeWindows) {
        if (unregister(client)) {
            client.closeSession(false, closeWindows);
        }
    }

    /**
     * Ends the client's login; with closeWindows its windows close too. A kept client can log in
     * again under the same number.
     */
    final void closeSession(boolean keep, boolean closeWindows) {
        closing = true;
        if (closeWindows) {
            // Each window is removed before its close, so the loop ends even when closeWindow
            // leaves the list alone.
            while (windows.size() > 0) {
                CtrlWin win = (CtrlWin) windows.get(windows.size() - 1);
                windows.remove(win);
                win.closeWindow(win);
            }
        }
        // A kept client keeps its connection, so it can log in again under the same number.
        if (session != null && !keep) {
            session.dispose();
            session = null;
        }
        openState = 0;
        agentEntry = null;
        mainWindow = null;
        activeWindow = null;
        closing = false;
    }

    /**
     * Queues an alert for the next page this client gets.
     */
    final void writeOutput(String text) {
        String old = outputBuffer.getString();
        // Alerts pile up joined by a space: "A" then "B" gives "A B".
        outputBuffer.setStringAs(old.equals("") ? text : old + " " + text, (short) 4);
    }

    final String getProperty(String key) {
        return properties.getProperty(key);
    }

    final void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    final void removeProperty(String key) {
        properties.remove(key);
    }

    /**
     * Pushes a line to this client: over an agent's connection, else through its page's channel.
     */
    final void send(String message, int kind) {
        // A write of 0 or less sent nothing, so the line falls back to the page channel.
        if (session != null && session.write(message) > 0) {
            return;
        }
        ClientProfile.of(this).queue(null, message);
    }

    /**
     * Makes text safe for a tab-separated line; binary (sheet) clients get the newlines as
     * backticks, others as spaces.
     */
    static String sanitize(String text, boolean binary) {
        if (text == null) {
            return "";
        }
        // "a\tb\r\nc" gives "a b  c", or "a b `c" for a binary client.
        return text.replace('\t', ' ').replace('\r', ' ').replace('\n', binary ? '`' : ' ');
    }

    @Override
    protected final void finalize() throws Throwable {
        instanceCount--;
        super.finalize();
    }
}
