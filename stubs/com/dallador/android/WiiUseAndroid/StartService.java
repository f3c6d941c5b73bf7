package com.dallador.android.WiiUseAndroid;

import com.dallador.android.ShadowWiiCAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: under Robolectric, which plays the host (Android), creates and binds
 * WiiControllerService and drives it as a client app would, with two stand-in Wii Remotes
 * (ShadowWiiCAndroid) in range, printing every callback.
 * Run it with: mvn -q test -Dtest=StartService
 */
@RunWith(RobolectricTestRunner.class)
public class StartService {
	@Test
	public void start() throws Exception {
		ShadowWiiCAndroid.setBluetooth(true);
		ShadowWiiCAndroid.setInRange(0, true);
		ShadowWiiCAndroid.setInRange(1, true);
		Events events = new Events(true);
		ServiceController<WiiControllerService> host = Robolectric.buildService(WiiControllerService.class);
		IWiiControllerService service = IWiiControllerService.Stub.asInterface(host.create().get().onBind(null));
		service.registerToCallback(events);
		service.findWiimote();
		events.await("found");
		service.connectToWiimote();
		events.await("connected");
		// A on the first remote, then UP on the second, then both let go.
		ShadowWiiCAndroid.setButtons(0, 0x8);
		events.await("pressed 0");
		ShadowWiiCAndroid.setButtons(1, 0x800);
		events.await("pressed 2");
		ShadowWiiCAndroid.setButtons(0, 0);
		events.await("released 0");
		ShadowWiiCAndroid.setButtons(1, 0);
		events.await("released 2");
		service.disconnectFromWiimote();
		events.await("disconnected false");
		host.destroy();
	}
}
