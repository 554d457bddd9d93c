/*
 * Runs on its own thread until ServerConfig.ready is set. It waits in WebEvent.waitForNotify while
 * the queue is empty and hands each removed event to a new EventWorker thread.
 */
package com.fenrotia.webserver;

final class EventDispatcher implements Runnable {
	@Override
	public final void run() {
		// The ready flag is checked again after waking, so a shutdown that wakes the dispatcher
		// ends the loop before another event is taken.
		while (!ServerConfig.ready) {
			if (WebEvent.queue.size() == 0)
				WebEvent.waitForNotify();
			if (ServerConfig.ready)
				break;
			if (WebEvent.queue.size() > 0) {
				WebEvent webEvent = (WebEvent) WebEvent.queue.removeAt(0);
				// Run this event async
				Thread thread = new Thread(new EventWorker(this, webEvent));
				thread.start();
			}
		}
	}
}
