/*
 * Runs a single WebEvent through WebEvent.handleEvent on the thread that EventDispatcher starts
 * for it.
 */
package com.fenrotia.webserver;

final class EventWorker implements Runnable {
	final EventDispatcher dispatcher;

	final private WebEvent webEvent;

	EventWorker(EventDispatcher dispatcher, WebEvent webEvent) {
		this.dispatcher = dispatcher;
		this.webEvent = webEvent;
	}

	@Override
	public final void run() {
		WebEvent.handleEvent(webEvent);
	}
}
