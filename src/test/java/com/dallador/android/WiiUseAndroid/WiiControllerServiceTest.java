/*
 * Drives WiiControllerService through its binder interface, with ShadowWiiCAndroid answering the
 * native calls. Each test resets the shadow, creates and binds the service, and registers an
 * Events callback. It then sets the shadow's Bluetooth, range and button state and waits on the
 * callback's queue for the expected event text. The helpers read the service's private thread
 * fields by reflection so that a test can join a search or a connection before its next step.
 */
package com.dallador.android.WiiUseAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dallador.android.ShadowWiiCAndroid;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WiiControllerServiceTest {
	/**
	 * Every search opens with these two log lines, before its result line and "found".
	 */
	private static final String SEARCH = "log: Initializing...\nlog: Searching...\n";
	/**
	 * A disconnect ends with these events and reports the flag as false.
	 */
	private static final String DISCONNECT = "log: Disconnecting and cleaning up...\nlog: Disconnected.\ndisconnected false\n";
	private final ServiceController<WiiControllerService> host = Robolectric.buildService(WiiControllerService.class);
	private final Events events = new Events(false);
	private IWiiControllerService service;

	@Before
	public void bind() throws Exception {
		// The shadow's state is static, so without this a test would start with the previous
		// test's remotes and buttons.
		ShadowWiiCAndroid.reset();
		this.service = IWiiControllerService.Stub.asInterface(this.host.create().get().onBind(null));
		this.service.registerToCallback(this.events);
	}

	@After
	public void destroy() {
		this.host.destroy();
	}

	/** The service's own thread of the given name, as it stands now. */
	private Thread thread(String name) throws Exception {
		// This gives null while the service has not yet started a thread in that field, which the
		// connect test relies on.
		Field field = WiiControllerService.class.getDeclaredField(name);
		field.setAccessible(true);
		return (Thread) field.get(this.host.get());
	}

	/** Asks for a search once the last one has ended, so that it is not refused for that. */
	private void search() throws Exception {
		Thread last = thread("searchingThread");
		if (last != null) {
			last.join();
		}
		this.service.findWiimote();
	}

	/** Searches with Bluetooth on and the given number of remotes in range, then connects. */
	private String connect(int remotes) throws Exception {
		ShadowWiiCAndroid.setBluetooth(true);
		for (int i = 0; i < remotes; i++) {
			ShadowWiiCAndroid.setInRange(i, true);
		}
		search();
		// The connect waits for "found" because a connect with no found remote starts no thread.
		this.events.await("found");
		this.service.connectToWiimote();
		String seen = this.events.await("connected");
		// Joining here means the connection has settled before the test moves on.
		thread("connectingThread").join();
		return seen;
	}

	@Test
	public void serviceLogsItsLifeAndDestroyEndsPolling() throws Exception {
		connect(1);
		this.host.destroy();
		// The destroy runs the whole disconnect sequence before it logs its own end.
		assertTrue(this.events.await("log: Service destroyed.").endsWith(DISCONNECT + "log: Service destroyed.\n"));
		assertEquals("Service started.", ShadowLog.getLogsForTag("WiiController Service").get(0).msg);
		assertEquals("Service got a new bond.", ShadowLog.getLogsForTag("WiiController Service").get(1).msg);
	}

	@Test
	public void callbackRegisteredTwiceGetsEachEventOnceUntilUnregistered() throws Exception {
		Events other = new Events(false);
		this.service.registerToCallback(this.events);
		this.service.registerToCallback(other);
		ShadowWiiCAndroid.setBluetooth(true);
		search();
		// The callback is registered twice, yet a single "found" arrives on it, so a duplicate
		// registration is ignored.
		assertEquals(SEARCH + "log: Found 0 wiimote(s).\nfound\n", this.events.await("found"));
		assertEquals(SEARCH + "log: Found 0 wiimote(s).\nfound\n", other.await("found"));
		this.service.unregisterFromCallback(this.events);
		search();
		// Waiting on the other callback proves the second search has ended before this queue is
		// checked.
		other.await("found");
		assertTrue(this.events.queue.isEmpty());
	}

	@Test
	public void searchInitializesThenCountsTheRemotesInRange() throws Exception {
		ShadowWiiCAndroid.setBluetooth(true);
		ShadowWiiCAndroid.setInRange(2, true);
		search();
		// Only remote 2 is in range, so find() counts 1.
		assertEquals(SEARCH + "log: Found 1 wiimote(s).\nfound\n", this.events.await("found"));
	}

	@Test
	public void connectNeedsAFoundRemoteAndRefusesASearchWhileConnected() throws Exception {
		ShadowWiiCAndroid.setInRange(0, true);
		this.service.connectToWiimote();
		assertNull(thread("connectingThread"));
		search();
		// With Bluetooth off, find() returns -1 and the shadow's error text is logged, yet "found"
		// is still sent.
		assertEquals(SEARCH + "log: No bluetooth found. Have you turned bluetooth on? Error no -1 (Bluetooth is off.)\nfound\n",
				this.events.await("found"));
		this.service.connectToWiimote();
		assertNull(thread("connectingThread"));
		connect(1);
		Thread last = thread("searchingThread");
		search();
		// The same thread object shows the search was refused while connected.
		assertSame(last, thread("searchingThread"));
	}

	@Test
	public void connectLightsEachRemoteInTurn() throws Exception {
		assertTrue(connect(4).contains("log: Connected to 4 wiimotes.\n"));
		for (int i = 0; i < 4; i++) {
			// Remote i shows LED bits 1 << i, so the four remotes show 1, 2, 4 and 8.
			assertEquals(1 << i, ShadowWiiCAndroid.getLeds(i));
		}
	}

	@Test
	public void eachButtonIsReportedUnderItsId() throws Exception {
		// The WiiC bit at index id is reported under that id; for example, 0x8 gives "pressed 0".
		int[] bits = {0x8, 0x4, 0x800, 0x400, 0x100, 0x200, 0x1000, 0x10, 0x2, 0x1, 0x80};
		connect(1);
		for (int id = 0; id < bits.length; id++) {
			ShadowWiiCAndroid.setButtons(0, bits[id]);
			assertEquals("pressed " + id + "\n", this.events.await("pressed " + id));
			ShadowWiiCAndroid.setButtons(0, 0);
			assertEquals("released " + id + "\n", this.events.await("released " + id));
		}
	}

	@Test
	public void buttonHeldAcrossPollsAndOnTwoRemotesIsPressedOnce() throws Exception {
		connect(2);
		ShadowWiiCAndroid.setButtons(0, 0x8);
		assertEquals("pressed 0\n", this.events.await("pressed 0"));
		// A stays held on the first remote while the second presses A and MINUS.
		ShadowWiiCAndroid.setButtons(1, 0x8 | 0x10);
		// 0x8 is already held on remote 0, so it raises no second "pressed 0". The new bit 0x10
		// gives id 7, and it is the only event seen.
		assertEquals("pressed 7\n", this.events.await("pressed 7"));
	}

	@Test
	public void disconnectEndsPollingAndAllowsANewSearch() throws Exception {
		connect(2);
		this.service.disconnectFromWiimote();
		assertEquals(DISCONNECT, this.events.await("disconnected false"));
		// A disconnect also makes the service stop itself.
		assertTrue(shadowOf(this.host.get()).isStoppedBySelf());
		assertEquals(0, ShadowWiiCAndroid.getLeds(0));
		search();
		assertTrue(this.events.await("found").endsWith("log: Found 2 wiimote(s).\nfound\n"));
	}

	@Test
	public void disconnectAskedBeforePollingBeginsIsKept() throws Exception {
		// The request races the start of the polling thread, so it is made in a few rounds.
		for (int round = 0; round < 5; round++) {
			Thread last = thread("workingThread");
			Thread client = new Thread(() -> {
				try {
					// The thread spins until the field stops holding the last round's thread,
					// meaning a new polling thread has just begun.
					while (thread("workingThread") == last) {
					}
					this.service.disconnectFromWiimote();
				} catch (Exception e) {
				}
			});
			client.start();
			connect(1);
			assertEquals(DISCONNECT, this.events.await("disconnected false"));
			client.join();
		}
	}

	@Test
	public void remoteLeavingRangeStopsPollingWithItsError() throws Exception {
		connect(2);
		ShadowWiiCAndroid.setInRange(1, false);
		// Remote 1 left range, so poll() returns -1 and the shadow's error is logged before the
		// disconnect sequence.
		assertEquals("log: Stopped pooling. Reason: Wiimote 1 left range.\n" + DISCONNECT, this.events.await("disconnected false"));
		search();
		assertTrue(this.events.await("found").endsWith("log: Found 1 wiimote(s).\nfound\n"));
	}
}
