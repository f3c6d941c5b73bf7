package com.dallador.android.WiiUseAndroid;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A client's callback for the start and the tests: keeps every event that the service reports,
 * in order, as text ("log: ...", "found", "connected", "disconnected false", "pressed 3",
 * "released 3"), and prints it when asked to.
 */
public class Events extends IWiiControllerServiceCallback.Stub {
	final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
	private final boolean print;

	public Events(boolean print) {
		this.print = print;
	}

	private void add(String event) {
		if (this.print) {
			System.out.println(event);
		}
		this.queue.add(event);
	}

	public void wiimoteLog(String log) { add("log: " + log); }
	public void wiimoteFound() { add("found"); }
	public void wiimoteConnected() { add("connected"); }
	public void wiimoteDisconnected(boolean flag) { add("disconnected " + flag); }
	public void wiimoteButtonPressed(int id) { add("pressed " + id); }
	public void wiimoteButtonReleased(int id) { add("released " + id); }

	/**
	 * Waits up to five seconds for the given event and returns all the events up to it.
	 */
	public String await(String event) throws InterruptedException {
		StringBuilder seen = new StringBuilder();
		while (true) {
			String next = this.queue.poll(5, TimeUnit.SECONDS);
			if (next == null) {
				throw new AssertionError("No \"" + event + "\" after:\n" + seen);
			}
			seen.append(next).append('\n');
			if (next.equals(event)) {
				return seen.toString();
			}
		}
	}
}
