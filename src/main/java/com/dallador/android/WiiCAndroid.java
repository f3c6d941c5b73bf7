package com.dallador.android;

/**
 * JNI bridge to the native WiiC library, which reaches the Wii Remotes over Bluetooth.
 */
public class WiiCAndroid {
	static {
		System.loadLibrary("WiiCAndroid");
	}
	
	/**
	 * The button bits last reported for each of the four controllers.
	 */
	public static int[] keys = new int[4];
	
	public static native void init();
	public static native int find();
	public static native int connectAll();
	public static native void setLeds(int wiimote, int leds);
	public static native int poll();
	public static native int getAllKeys(int wiimote);
	public static native byte[] getLastError();
	public static native void disconnectAll();
}
