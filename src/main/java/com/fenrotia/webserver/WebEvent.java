/*
 * Defines the event record that producers queue, a shared static queue whose monitor is used for
 * waiting, and the handler that acts on each event by its numeric type. Producers call enqueue,
 * which notifies only when notifyPending shows the dispatcher is waiting. The dispatcher blocks in
 * waitForNotify and then passes each event to handleEvent on a worker thread. Types 15, 19, 20 and
 * 24 are handled, and any other type is ignored.
 */
package com.fenrotia.webserver;

import java.util.Vector;

final class WebEvent {
	int type;
	int intArg;
	int flags;
	int status;
	String userName;
	String message;
	String target;
	Object payload;
	Object extra;
	Object listData;
	Object objectData;

	public WebEvent(int type, int intArg, String userName,
			 String message, String target, Object payload, Object extra) {
		this.type = type;
		this.intArg = intArg;
		this.flags = 0;
		this.status = 0;
		this.userName = userName;
		this.message = message;
		this.target = target;
		this.payload = payload;
		this.extra = extra;
		this.listData = null;
		this.objectData = null;
	}

	public static LockedVector queue = new LockedVector(10, 12);
	/**
	 * Set to 1 while the dispatcher waits. enqueue clears it after notifying, and waitForNotify
	 * reads that clearing as a wake-up.
	 */
	public static int notifyPending = 0;

	public static void startDispatcher() {
		// Run the dispatcher in a separate thread
		Thread thread = new Thread(new EventDispatcher());
		thread.start();
	}

	public static void enqueue(WebEvent webEvent) {
		// Place the event in the work queue
		queue.add(webEvent);
		// Wake the dispatcher if it is waiting
		if (notifyPending != 0) {
			// Clearing the flag under the lock is what marks this wake-up as a notify rather than
			// a timeout.
			synchronized (queue) {
				queue.notify();
				notifyPending = 0;
			}
		}
	}



	// Returns 1 if woken by a notify, 0 if the wait timed out
	public static int waitForNotify() {
		int reconnectRequested = 1;

		// A flag left over from an earlier call triggers a notify and is cleared first, so it
		// cannot be mistaken for a wake-up of this call.
		if (notifyPending != 0) {
			synchronized (queue) {
				queue.notify();
				notifyPending = 0;
			}
		}
		// Set before taking the lock, so an enqueue that arrives from here on will notify.
		notifyPending = 1;
		synchronized (queue) {
			try {
				// an event queued since the caller looked is taken at once
				if (queue.size() == 0)
					queue.wait(99999999L);
			} catch (InterruptedException ignore) {
			}
		}

		// A flag still set means no enqueue cleared it, so the wait ended by timeout or interrupt
		// and 0 is returned.
		if (notifyPending != 0)
			reconnectRequested = 0;
		notifyPending = 0;
		return reconnectRequested;
	}

	public static void handleEvent(WebEvent webEvent) {
		// The casts assume each producer filled the fields its type needs: payload is a WebClient
		// for 15 and a WebSession for 20 and 24.
		switch (webEvent.type) {
		case 15:
			BleDevice.update(webEvent.intArg, webEvent.userName,
					webEvent.message, (WebClient)webEvent.payload,
					webEvent.target);
			break;
		case 19:
			AlarmLog.clearAlarms();
			String message = "'Clear Events' issued by user ["
					+ webEvent.userName + "]";
			NetTools.postMessage(webEvent.userName, message, 2);
			break;
		case 20:
			WebSession wsess = (WebSession) webEvent.payload;
			WebClient theClient = null;
			int i = 0;
			// Linear search for a client bound to this same session object, compared by reference;
			// theClient is reset on each miss, so it is null if nothing matched.
			while (i < WebClient.clients.size()) {
				theClient = (WebClient) WebClient.clients.get(i);
				if (theClient.rwSession == wsess)
					break;
				theClient = null;
				i++;
			}
			if (theClient == null) {
				// No client bound to this session yet: create one
				theClient = new WebClient("notimportant", "", 0);
				theClient.rwSession = wsess;
				theClient.sessionState = 1;
				theClient.passwordRecord = PasswordManager
						.findUser(wsess.address);
				WebClient.clients.add(theClient);
			}

			String menuStr = webEvent.message;
			// A message of "-" means no menu and is passed on as null.
			if (menuStr.equals("-"))
				menuStr = null;
			Vector varList = null;
			// extra, when present, becomes a one-entry variable list.
			if (webEvent.extra != null)
				varList = VariableList
						.appendVar(null, null, new Variant((String) webEvent.extra));
			WebRequestHandler presentList = null;
			if (webEvent.listData != null)
				presentList = (WebRequestHandler) webEvent.listData;
			ServerConnection pageSource = null;
			if (webEvent.objectData != null)
				pageSource = (ServerConnection) webEvent.objectData;

			WebSession.activeWindow = null;
			// An intArg of 0 keeps the client's current counter.
			if (webEvent.intArg != 0)
				theClient.counter = webEvent.intArg;
			CtrlWin.openScriptWindow(webEvent.userName, menuStr,
					theClient.passwordRecord, theClient, null, varList, null,
					false, 0, presentList, pageSource, null);
			break;
		case 24:
			wsess = (WebSession) webEvent.payload;
			// Only a connected agent server receives the request. With its output ready, a line
			// such as "/COM=u1:MPR=7" is written directly; otherwise sendRequest takes it. When
			// there is no agent server or it is disconnected, the event does nothing.
			if (wsess.agentServer != null) {
				if (wsess.agentServer.connected) {
					if ((wsess.agentServer.agentOut != null)
							&& wsess.agentServer.agentReady) {
						int mpId = wsess.agentServer.mprId;
						String arg = "/COM=" + webEvent.userName + ":MPR="
								+ mpId + "\r\n";
						wsess.agentServer.agentOut.println(arg);
						wsess.agentServer.agentOut.flush();
					} else {
						// Agent output not ready: hand the request to the agent server
						wsess.agentServer.sendRequest(webEvent.userName);
					}
				}
			}
			break;
		default:
			break;

		}
	}
}
