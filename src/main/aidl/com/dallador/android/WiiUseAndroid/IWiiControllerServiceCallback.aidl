package com.dallador.android.WiiUseAndroid;

/**
 * Callback through which WiiControllerService reports to a registered client.
 */
interface IWiiControllerServiceCallback {
	void wiimoteLog(String log);
	void wiimoteFound();
	void wiimoteConnected();
	void wiimoteDisconnected(boolean flag);
	void wiimoteButtonPressed(int id);
	void wiimoteButtonReleased(int id);
}
