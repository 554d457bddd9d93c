/*
 * Watchdog thread that starts itself on construction and waits five seconds. It then marks
 * timedOut and closes the given streams and socket, then the session's reader, writer and socket;
 * the first exception stops the remaining closes.
 */
package com.fenrotia.webserver;

import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.Socket;

final class TimeoutCloser extends Thread {
	Socket socket;
	ServerConnection session;
	boolean timedOut = false;
	DataInputStream input = null;
	PrintStream output = null;
	int timeoutMillis = 5000;

	public TimeoutCloser(Socket socket, DataInputStream input, PrintStream output, ServerConnection session) {
		this.socket = socket;
		this.input = input;
		this.output = output;
		this.session = session;
		start();
	}

	@Override
	public final void run() {
		// An interrupt during the sleep skips all closing and leaves timedOut false.
		try {
			sleep(this.timeoutMillis);
			this.timedOut = true;
			try {
				this.input.close();
				this.output.close();
				this.socket.close();
				session.reader.close();
				this.session.writer.close();
				this.session.socket.close();
			} catch (Exception e) {
			}
		} catch (InterruptedException e) {
		}
	}
}
