package com.dallador.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native WiiC library and the Wii Remotes that it reaches over Bluetooth: a
 * Robolectric shadow of WiiCAndroid. It keeps whether Bluetooth is on and, for up to four
 * remotes, whether each is in range, found, connected, the buttons it holds (WiiC's bits) and
 * the LEDs it shows, and computes every answer from that state.
 */
@Implements(WiiCAndroid.class)
public class ShadowWiiCAndroid {
	private static boolean bluetoothOn;
	private static boolean initialized;
	private static boolean[] inRange = new boolean[4];
	private static boolean[] found = new boolean[4];
	private static boolean[] connected = new boolean[4];
	private static int[] buttons = new int[4];
	private static int[] polledButtons = new int[4];
	private static int[] leds = new int[4];
	private static String lastError = "";

	@Implementation
	protected static synchronized void init() {
		initialized = true;
	}

	@Implementation
	protected static synchronized int find() {
		if (!initialized) {
			lastError = "Not initialized.";
			return -2;
		}
		if (!bluetoothOn) {
			lastError = "Bluetooth is off.";
			return -1;
		}
		int count = 0;
		for (int i = 0; i < 4; i++) {
			found[i] = inRange[i];
			count += found[i] ? 1 : 0;
		}
		return count;
	}

	@Implementation
	protected static synchronized int connectAll() {
		int count = 0;
		for (int i = 0; i < 4; i++) {
			connected[i] = found[i] && inRange[i];
			polledButtons[i] = 0;
			count += connected[i] ? 1 : 0;
		}
		return count;
	}

	@Implementation
	protected static synchronized void setLeds(int wiimote, int leds) {
		if (connected[wiimote]) {
			ShadowWiiCAndroid.leds[wiimote] = leds;
		}
	}

	@Implementation
	protected static synchronized int poll() {
		int changed = 0;
		for (int i = 0; i < 4; i++) {
			if (connected[i] && !inRange[i]) {
				lastError = "Wiimote " + i + " left range.";
				return -1;
			}
			if (connected[i] && buttons[i] != polledButtons[i]) {
				polledButtons[i] = buttons[i];
				changed++;
			}
		}
		return changed;
	}

	@Implementation
	protected static synchronized int getAllKeys(int wiimote) {
		return connected[wiimote] ? polledButtons[wiimote] : 0;
	}

	@Implementation
	protected static synchronized byte[] getLastError() {
		return lastError.getBytes();
	}

	@Implementation
	protected static synchronized void disconnectAll() {
		connected = new boolean[4];
		leds = new int[4];
	}

	public static synchronized void setBluetooth(boolean on) {
		bluetoothOn = on;
	}

	public static synchronized void setInRange(int wiimote, boolean in) {
		inRange[wiimote] = in;
	}

	/** Holds down exactly the given button bits on a remote. */
	public static synchronized void setButtons(int wiimote, int bits) {
		buttons[wiimote] = bits;
	}

	public static synchronized int getLeds(int wiimote) {
		return leds[wiimote];
	}

	/** Robolectric runs the resetters of its own shadows only, so the tests call this first. */
	@Resetter
	public static synchronized void reset() {
		bluetoothOn = initialized = false;
		inRange = new boolean[4];
		found = new boolean[4];
		connected = new boolean[4];
		buttons = new int[4];
		polledButtons = new int[4];
		leds = new int[4];
		lastError = "";
		WiiCAndroid.keys = new int[4];
	}
}
