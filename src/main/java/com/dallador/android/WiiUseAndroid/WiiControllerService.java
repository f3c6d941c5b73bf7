/*
 * Android service that finds, connects and polls Wii remotes through native WiiCAndroid calls, and
 * forwards log lines and button events to remote callbacks registered over a binder. A bound
 * client calls findWiimote first, which runs init and find on a background thread and sets found.
 * connectToWiimote acts only while found is nonzero: it connects on another thread, sets LEDs,
 * then starts the working thread. That thread polls, compares each remote's key bits with
 * WiiCAndroid.keys, and reports presses and releases until unloadPlease is set; it then
 * disconnects and stops the service. The fields found, connected and unloadPlease and the
 * callbacks list are shared across these threads.
 */
package com.dallador.android.WiiUseAndroid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.dallador.android.WiiCAndroid;

import java.util.ArrayList;

public class WiiControllerService extends Service{
	/**
	 * Each static lock guards one thread slot, so two quick client calls cannot both start a
	 * thread of the same kind; being static, the locks are shared by every instance.
	 */
	private static final Object workingLock = new Object();
	private static final Object searchingLock = new Object();
	private static final Object connectingLock = new Object();
	private Thread workingThread = null;
	private Thread searchingThread = null;
	private Thread connectingThread = null;
	/**
	 * Ends the polling loop when true. It is set by onDestroy, by disconnectFromWiimote and by the
	 * loop itself on a negative poll result, and cleared only when a new working thread starts.
	 */
	private boolean unloadPlease = false;
	/**
	 * Count returned by WiiCAndroid.find, clamped to 0 on error codes; it must be nonzero for
	 * connectToWiimote to act, and it is reset to 0 once connected and after a disconnect.
	 */
	private int found = 0;
	/**
	 * Count returned by connectAll; findWiimote searches only while it is 0 or less, and
	 * disconnectFromWiimote acts only when it is nonzero.
	 */
	private int connected = 0;
	
	/**
	 * Array list of callbacks.
	 */
	ArrayList<IWiiControllerServiceCallback> callbacks = new ArrayList<IWiiControllerServiceCallback>();
	
	/**
	 * Core logger function.
	 * Logs to the LogCat
	 * Outputs to callbacks
	 *  
	 * @param log What to log
	 */
	private void addLog(String log)
	{
		Log.e("WiiController Service", log);
		// Every callback loop in this class removes a callback whose remote call throws
		// RemoteException and steps i back by one, so the entry shifted into slot i is not
		// skipped. With three callbacks and index 1 failing, i drops to 0, and the next pass at 1
		// reaches the former index 2.
		synchronized (this.callbacks) {
			for(int i=0;i<this.callbacks.size();i++)
			{
				try 
				{
					this.callbacks.get(i).wiimoteLog(log);
				} 
				catch (RemoteException e1) 
				{
					this.callbacks.remove(i);
					i--;
				}
			}
		}
	}
	
	/**
	 * When the service is created
	 */
	public void onCreate()
	{
		super.onCreate();
		addLog("Service started.");
	}
	/**
	 * When the service is destroyed.
	 */
	public void onDestroy()
	{
		// Asks the working thread to stop, then waits for it so disconnectAll runs before the
		// service finishes; a NullPointerException from join means no working thread was ever
		// started and is ignored.
		this.unloadPlease = true;
		try
		{
			this.workingThread.join();
			
		}
		catch (InterruptedException e)
		{
			
		} 
		catch (NullPointerException e)
		{
		}
		this.workingThread = null;
		addLog("Service destroyed.");
		super.onDestroy();
	}
	
	/**
	 * When the service gets binded to.
	 */
	public IBinder onBind(Intent intent) 
	{
		addLog("Service got a new bond.");
		// Every client receives the same binder instance.
		return this.myBinder;
	}
	
	/**
	 * Starts the working thread
	 */
	private void startWorkingThread()
	{
		synchronized (workingLock) {
			// A new thread is created only if none exists or the previous one has ended.
			if(this.workingThread == null || !this.workingThread.isAlive())
			{
				// Cleared before the start so a stop request left over from an earlier session
				// does not end the new loop at once.
				this.unloadPlease = false;
				this.workingThread = new Thread(new Runnable() {
					// Holds, per button id, the uptime at the press or -1 while released. The run
					// loop uses only ids 0 to 10, and one slot serves that button on all four
					// remotes.
					long [] pressed = new long[37];
					
					private void doAction(boolean press, int id)
					{
						if(press)
						{
							// Reported only on the change from released to pressed, so a second
							// press of the same id sends no second event.
							if(pressed[id] < 0)
							{
								this.pressed[id] = SystemClock.uptimeMillis();
								synchronized (WiiControllerService.this.callbacks) {
									for(int i=0;i<WiiControllerService.this.callbacks.size();i++)
									{
										try 
										{
											WiiControllerService.this.callbacks.get(i).wiimoteButtonPressed(id);
										} 
										catch (RemoteException e) 
										{
											WiiControllerService.this.callbacks.remove(i);
											i--;
										}
									}
								}
							}
						}
						else
						{
							// A release is reported only if a press time was recorded.
							if(pressed[id] > 0)
							{
								this.pressed[id] = -1;
								synchronized (WiiControllerService.this.callbacks) {
									for(int i=0;i<WiiControllerService.this.callbacks.size();i++)
									{
										try 
										{
											WiiControllerService.this.callbacks.get(i).wiimoteButtonReleased(id);
										} 
										catch (RemoteException e) 
										{
											WiiControllerService.this.callbacks.remove(i);
											i--;
										}
									}
								}
							}
						}
					}
					
					public void run() 
					{
					
						// Every slot starts at -1, meaning released.
						for(int i=0;i<this.pressed.length;i++)
						{
							this.pressed[i] = -1;
						}
						while(!WiiControllerService.this.unloadPlease)
						{
							// A positive result means new events, a negative one ends the loop,
							// and zero sleeps 1 ms before polling again.
							int pollReturn = WiiCAndroid.poll();
							if(pollReturn>0)
							{
								int allKeys;
								int lastKeys;
								// Checks four remote indexes on every poll, the same four that
								// receive LEDs when connecting.
								for(int i=0;i<4;i++)
								{
									// Each masked bit is compared with its stored value, and a
									// differing bit counts as a press when it is now set. If the
									// last state had 0x8 and the current one is 0, the bits
									// differ, (0&0x8)>0 is false, and doAction(false,0) reports
									// the release of id 0.
									allKeys = WiiCAndroid.getAllKeys(i);
									lastKeys = WiiCAndroid.keys[i];
									// Compare each button bit with the previous state and report changes
									if((allKeys&0x8) != (lastKeys&0x8)) 
									{
										doAction((allKeys&0x8) > 0,0);
									}
									if((allKeys&0x4) != (lastKeys&0x4)) 
									{
										doAction((allKeys&0x4) > 0,1);
									}
									if((allKeys&0x800) != (lastKeys&0x800)) 
									{
										doAction((allKeys&0x800) > 0,2);
									}
									if((allKeys&0x400) != (lastKeys&0x400)) 
									{
										doAction((allKeys&0x400) > 0,3);
									}
									if((allKeys&0x100) != (lastKeys&0x100)) 
									{
										doAction((allKeys&0x100) > 0,4);
									}
									if((allKeys&0x200) != (lastKeys&0x200)) 
									{
										doAction((allKeys&0x200) > 0,5);
									}
									if((allKeys&0x1000) != (lastKeys&0x1000)) 
									{
										doAction((allKeys&0x1000) > 0,6);
									}
									if((allKeys&0x10) != (lastKeys&0x10)) 
									{
										doAction((allKeys&0x10) > 0,7);
									}
									if((allKeys&0x2) != (lastKeys&0x2)) 
									{
										doAction((allKeys&0x2) > 0,8);
									}
									if((allKeys&0x1) != (lastKeys&0x1)) 
									{
										doAction((allKeys&0x1) > 0,9);
									}
									if((allKeys&0x80) != (lastKeys&0x80)) 
									{
										doAction((allKeys&0x80) > 0,10);
									}
									
									// Stores the new state so the next poll compares against it.
									WiiCAndroid.keys[i]=allKeys;
								}
							}
							else if(pollReturn<0)
							{
								// Only -1 logs the native error text; other negative values stop
								// without a log line.
								if(pollReturn==-1)
								{
									addLog("Stopped pooling. Reason: " + new String(WiiCAndroid.getLastError()));
								}
								WiiControllerService.this.unloadPlease = true;
								// The loop condition is now true, so continue leads straight to
								// cleanup.
								continue;
							}
							else
							{
								try {Thread.sleep(1);} catch (InterruptedException e) {}
							}
						}
						addLog("Disconnecting and cleaning up...");
						WiiCAndroid.disconnectAll();
						// Resetting both counts lets findWiimote search again.
						WiiControllerService.this.connected = 0;
						WiiControllerService.this.found = 0;
						addLog("Disconnected.");

						synchronized (WiiControllerService.this.callbacks) {
							for(int i=0;i<WiiControllerService.this.callbacks.size();i++)
							{
								try 
								{
									// Every path that reaches this point passes false.
									WiiControllerService.this.callbacks.get(i).wiimoteDisconnected(false);
								} 
								catch (RemoteException e) 
								{
									WiiControllerService.this.callbacks.remove(i);
									i--;
								}
							}
						}
						// The empty block only acquires and releases workingLock, so this point
						// waits until no caller is inside startWorkingThread.
						synchronized (WiiControllerService.workingLock) {
							
						}
						// The service stops itself after each session, whether a client or a poll
						// error ended it.
						WiiControllerService.this.stopSelf();
					}
				});
				this.workingThread.setPriority(Thread.MAX_PRIORITY);
				this.workingThread.start();
			}
		}
	}
	
	/**
	 * Binder interface exposed to bound clients.
	 */
	private final IWiiControllerService.Stub myBinder = new IWiiControllerService.Stub() 
	{
		
		public void connectToWiimote() throws RemoteException 
		{
			synchronized (connectingLock) {
				// Connects only after a search has found at least one remote.
				if(WiiControllerService.this.found != 0)
				{
					if(WiiControllerService.this.connectingThread == null || !WiiControllerService.this.connectingThread.isAlive())
					{
						WiiControllerService.this.connectingThread = new Thread(new Runnable() 
						{
							public void run() 
							{
								WiiControllerService.this.addLog("Connecting...");
								WiiControllerService.this.connected = WiiCAndroid.connectAll(); 
								WiiControllerService.this.addLog("Connected to " + WiiControllerService.this.connected + " wiimotes.");
								if(WiiControllerService.this.connected!=0)
								{
									WiiControllerService.this.addLog("Setting LEDs...\n");
									// Each remote index gets a distinct single-bit value: 1, 2, 4
									// and 8.
									WiiCAndroid.setLeds(0, 1);
									WiiCAndroid.setLeds(1, 2);
									WiiCAndroid.setLeds(2, 4);
									WiiCAndroid.setLeds(3, 8);
									WiiControllerService.this.addLog("Done...\nPooling button data...");
									synchronized (WiiControllerService.this.callbacks) {
										for(int i=0;i<WiiControllerService.this.callbacks.size();i++)
										{
											try 
											{
												WiiControllerService.this.callbacks.get(i).wiimoteConnected();
											} 
											catch (RemoteException e) 
											{
												WiiControllerService.this.callbacks.remove(i);
												i--;
											}
										}
									}
									// With found cleared, another connectToWiimote call does
									// nothing until a new search runs.
									WiiControllerService.this.found = 0;
									// Called from the connecting thread; startWorkingThread takes
									// workingLock itself.
									startWorkingThread();
									
									// Waits until no caller holds connectingLock.
									synchronized (connectingLock) {
										
									}
								}
							}
						});
						WiiControllerService.this.connectingThread.start();
					}
				}
			}
		}

		public void disconnectFromWiimote() throws RemoteException 
		{
			// Sets the stop flag and joins the working thread, so the client's call blocks until
			// disconnect and cleanup finish.
			if(WiiControllerService.this.connected!=0)
			{
				WiiControllerService.this.unloadPlease = true;
				try
				{
					WiiControllerService.this.workingThread.join();
					
				}
				catch (InterruptedException e)
				{
					
				} 
				catch (NullPointerException e)
				{
				}
			}
		}

		public void findWiimote() throws RemoteException 
		{
		 	synchronized (searchingLock) {
		 		// Searches only while nothing is connected.
		 		if(WiiControllerService.this.connected<=0)
				{
		 			if(WiiControllerService.this.searchingThread == null || !WiiControllerService.this.searchingThread.isAlive())
		 			{
						WiiControllerService.this.searchingThread = new Thread(new Runnable() {
							
							public void run() 
							{
								WiiControllerService.this.addLog("Initializing...");
								WiiCAndroid.init();
								WiiControllerService.this.addLog("Searching...");
								// find returns the count of remotes, or -1, -2 or -3, which are
								// handled below.
								WiiControllerService.this.found = WiiCAndroid.find();
								switch (WiiControllerService.this.found) 
								{
									case -1:
										WiiControllerService.this.addLog("No bluetooth found. Have you turned bluetooth on? Error no -1 ("+new String(WiiCAndroid.getLastError())+")");
										break;
									case -2:
										WiiControllerService.this.addLog("Cannot connect to bluetooth. Try rebooting. Error no -2 ("+new String(WiiCAndroid.getLastError())+")");
										break;
									case -3:
										WiiControllerService.this.addLog("Cannot search for devices. Try rebooting. Error no -3 ("+new String(WiiCAndroid.getLastError())+")");
										WiiControllerService.this.addLog("If this app worked before, try waiting for a while or disable and reenable bluetooth.");
										break;
										default:
											WiiControllerService.this.addLog("Found " + WiiControllerService.this.found + " wiimote(s).");									
								}
								// Error codes become 0, so connectToWiimote treats a failed search
								// as one that found nothing.
								if (WiiControllerService.this.found<0)
								{
									WiiControllerService.this.found=0;
								}
								synchronized (WiiControllerService.this.callbacks) {
									for(int i=0;i<WiiControllerService.this.callbacks.size();i++)
									{
										try 
										{
											// Sent after every search, including failed or empty
											// ones.
											WiiControllerService.this.callbacks.get(i).wiimoteFound();
										} 
										catch (RemoteException e) 
										{
											WiiControllerService.this.callbacks.remove(i);
											i--;
										}
									}
								}
								synchronized (WiiControllerService.searchingLock) {
									
								}
							}
						});
						WiiControllerService.this.searchingThread.start();
		 			}
				}
			}
		}

		public void registerToCallback(IWiiControllerServiceCallback me) throws RemoteException 
		{
			synchronized (WiiControllerService.this.callbacks) {
				// Skipping duplicates means each callback receives each event once.
				if(!WiiControllerService.this.callbacks.contains(me))
				{
					WiiControllerService.this.callbacks.add(me);
				}
			}
		}

		public void unregisterFromCallback(IWiiControllerServiceCallback me) throws RemoteException 
		{
			synchronized (WiiControllerService.this.callbacks) {
				// Removing a callback that was never registered leaves the list unchanged.
				WiiControllerService.this.callbacks.remove(me);
			}
		}
	};
}
