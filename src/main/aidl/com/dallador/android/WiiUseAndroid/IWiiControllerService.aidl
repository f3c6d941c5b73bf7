package com.dallador.android.WiiUseAndroid;

import com.dallador.android.WiiUseAndroid.IWiiControllerServiceCallback;

/**
 * Binder interface that WiiControllerService hands to bound clients.
 */
interface IWiiControllerService {
	void findWiimote();
	void connectToWiimote();
	void disconnectFromWiimote();
	void registerToCallback(IWiiControllerServiceCallback me);
	void unregisterFromCallback(IWiiControllerServiceCallback me);
}
