/*
 * Lists BLE devices found by BleService and connects to the one the user picks, talking to the
 * service only through Messenger messages. onStart binds the service; once connected the activity
 * registers mMessenger as the reply target and starts a scan, and onStop unregisters and unbinds.
 * IncomingHandler handles replies: each found device is added to scanDevList above a trailing
 * "Loading ..." row, and state messages drive the connection: CONNECTING arms a 30-second timeout,
 * CONNECTED makes stateChanged request bonding, and a bond result leads to a service-discovery
 * request. The activity finishes when mReceiver2 gets the "BLE_MANAGER_MSG_SYS_READY" broadcast,
 * which it can only receive between onResume and onPause.
 */
package com.quarolio.bpc.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.quarolio.bpc.R;
import com.quarolio.bpc.ble.BleService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BleActivity extends Activity {
	public static final String TAG = "BleActivity";
		
	private Button btn_startLeScan = null;
	private Button btn_stopLeScan = null;
	
	private Intent mServiceIntent;
	private final int ENABLE_BT = 1;
	/**
	 * Static list and adapter, rebuilt in each onCreate; the handler edits the list and notifies
	 * the adapter.
	 */
	public static ArrayList<HashMap<String, String>> scanDevList;
	public static SimpleAdapter mBleActSimpleAdapter;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ble);
		// One ProgressDialog is created here and reused by launchRingDialog and closeRingDialog.
		ringProgressDialog = new ProgressDialog(this);
		// Prepare to start Service
		mServiceIntent = new Intent(this, BleService.class);
		
		// List devices
		ListView list = (ListView) findViewById(R.id.idLstViewScanDev);
		scanDevList = new ArrayList<HashMap<String,String>>();
		// Runs once, seeding the list with the single placeholder row.
		for (int i = 0; i < 1; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("ItemTitle", "Loading ...");
			map.put("ItemText", "");
			scanDevList.add(map);
		}

        // Show scanned devices in the listitem_scandev layout
        mBleActSimpleAdapter = new SimpleAdapter(this, scanDevList,
                            R.layout.listitem_scandev,
                    new String[] {"ItemTitle", "ItemText"},
                    new int[] {R.id.idLstItemTitle,R.id.idLstItemText}
        );
        list.setAdapter(mBleActSimpleAdapter);
        list.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// used to keep the last space of list for scanning devices
                    if (position < scanDevList.size()-1) {
                        // Scanning is stopped before the connect request for the chosen address is
                        // sent.
                        stopScan();
                        // The row's address is sent to connect to. The progress dialog stays up
                        // until SYS_READY arrives, a disconnect is reported, or the 30 s
                        // connecting timeout fires.
                        devConn(scanDevList.get(position).get("ItemText"));
                        launchRingDialog();
                    }
                }
            }
		);	
		
        mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String strAction = intent.getAction();
				Bundle b;
				String strIntent;
				Log.i(TAG, "action: " + strAction);				
				b = intent.getExtras();
				if (b != null) {
					strIntent = b.getString("BLE_MANAGER_BC");
						Log.i(TAG, "strIntent : " + strIntent);						
				}			
			}
		 };
   }
	
	/**
	 * The register message must reach the service before the scan starts so that scan results have
	 * a replyTo to go to.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
			try {
				// Register this client with the service
				Message msgRegister = Message.obtain(null, BleService.MSG_REGISTER);
				if (msgRegister != null) {
					msgRegister.replyTo = mMessenger;
					mService.send(msgRegister);
					
					startScan();
				} else {
					// Clearing mService turns every later send into a no-op, since each sender
					// checks it for null.
					mService = null;
				}
			} catch (Exception e) {
				Log.w(TAG, "Error connecting to BleService", e);
				mService = null;
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
		        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		        final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
		       
		        if (state == BluetoothDevice.BOND_BONDING) {
		            Log.i(TAG, "Bond bonding");
		        } else if (state == BluetoothDevice.BOND_BONDED) {
		        	Log.i(TAG, "Bond bonded");
		        	
		        	final String macAddr = device.getAddress();
		        	// A finished bond leads straight to a service-discovery request for the same
		        	// address.
		        	devDiscoverServices(macAddr);
		        } else if (state == BluetoothDevice.BOND_NONE) {
		            Log.i(TAG, "Bond none");
		        }
		        
		        Log.i(TAG, "ACTION_BOND_STATE_CHANGED");
		    }
		}
	};
	
	private final BroadcastReceiver mReceiver2 = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String strIntent = intent.getStringExtra("BLE_MANAGER_BC");
			BluetoothDevice bond = ((BluetoothDevice) intent.getExtras().getParcelable("KEY_BT_DEVICE"));
			Log.i(TAG, "BroadcastReceiver mReceiver2 " + strIntent);
			
			// System ready ends the flow: closeRingDialog also cancels the connecting timeout
			// before the activity finishes.
			if (strIntent.equals("BLE_MANAGER_MSG_SYS_READY")) {
				closeRingDialog();	            
		        finish();
	        }
		}
	};
	
	private BroadcastReceiver mBroadcastReceiver = null;
	private BleService.State mState = BleService.State.UNKNOWN;
	
	private ProgressDialog ringProgressDialog = null;
	/**
	 * Back cannot dismiss the dialog; its Cancel button only dismisses it and sends nothing to the
	 * service.
	 */
	public void launchRingDialog() {
		ringProgressDialog.setTitle("Please wait");
		ringProgressDialog.setMessage("Connecting ...");
		ringProgressDialog.setCancelable(false);
		ringProgressDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		ringProgressDialog.show();
	}
	
	/**
	 * Cancelling the timer first stops a pending 30-second timeout from firing after the
	 * connection has already settled.
	 */
	public void closeRingDialog() {
		if (connectingtimer != null) {
			connectingtimer.cancel();
		}
		ringProgressDialog.dismiss();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
		// Stop listening for bond state and manager broadcasts
		unregisterReceiver(mReceiver);
		unregisterReceiver(mReceiver2);
	}

	@Override
	protected void onStop() {
		// Unregister receiver for this service with service.
		if (mBound) {
			mBound = false;
			// Unregister with code 2 before unbinding so the service stops replying to mMessenger.
			// The finally block unbinds even if the send fails or the service never connected.
			try {
				Message msgUnregister = Message.obtain(null, BleService.MSG_UNREGISTER);
				if (msgUnregister != null && mService != null) {
					msgUnregister.replyTo = mMessenger;
					mService.send(msgUnregister);
				}
			} catch (Exception e) {
				Log.w(TAG, "Error unregistering with BleService", e);
				mService = null;
			}
			finally {
				unbindService(mConnection);
			}
		}

		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// BIND_AUTO_CREATE creates the service if needed; registration and scanning start only in
		// onServiceConnected.
		bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
		mBound = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	
		IntentFilter intent = new IntentFilter();
		intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		registerReceiver(mReceiver, intent);
		
		IntentFilter intent2 = new IntentFilter("BLE_MANAGER_BC");
		registerReceiver(mReceiver2, intent2);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_ble, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}
		switch (item.getItemId())
		{
		// The home button stops the scan before closing the screen.
		case android.R.id.home:
			stopScan();				 
			this.finish();			
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Like the other senders below, a RemoteException unbinds and clears mService, so later sends
	 * are skipped until onStart binds again.
	 */
	private void startScan() {
		Message msgScan = Message.obtain(null, BleService.MSG_START_SCAN);
		if (msgScan != null && mService != null) {
			try	{
				mService.send(msgScan);
			} catch (RemoteException e) {
				Log.w(TAG, "Lost connection to service", e);
				unbindService(mConnection);
				mBound = false;
				mService = null;
			}
		}
	}
	private void stopScan() {
		Message msgStopScan = Message.obtain(null, BleService.MSG_STOP_SCAN);
		if (msgStopScan != null && mService != null) {
			try	{
				mService.send(msgStopScan);
			} catch (RemoteException e) {
				Log.w(TAG, "Lost connection to service", e);
				unbindService(mConnection);
				mBound = false;
				mService = null;
			}
		}
	}
	
	private void devConn(String macAddress) {
		Message msgConn = Message.obtain(null, BleService.MSG_DEVICE_CONNECT);
		if (msgConn != null && mService != null) {
			// The target address travels in obj; devBond and devDiscoverServices pass it the same
			// way.
			msgConn.obj = macAddress;
			try	{
				mService.send(msgConn);
			} catch (RemoteException e) {
				Log.w(TAG, "Lost connection to service", e);
				unbindService(mConnection);
				mBound = false;
				mService = null;
			}
		}
	}
	
	private void devBond(String macAddress) {
		Message msgDevBond = Message.obtain(null, BleService.MSG_DEVICE_BOND);
		if (msgDevBond != null && mService != null) {
			msgDevBond.obj = macAddress;
			try	{
				mService.send(msgDevBond);
			} catch (RemoteException e) {
				Log.w(TAG, "Lost connection to service", e);
				unbindService(mConnection);
				mBound = false;
				mService = null;
			}
		}
	}
	
	private void devDiscoverServices(String macAddress) {
		Message msgDevDiscoverServices = Message.obtain(null, BleService.MSG_DEVICE_DISCOVER_SERVICES);
		if (msgDevDiscoverServices != null && mService != null) {
			msgDevDiscoverServices.obj = macAddress;
			try	{
				mService.send(msgDevDiscoverServices);
			} catch (RemoteException e) {
				Log.w(TAG, "Lost connection to service", e);
				unbindService(mConnection);
				mBound = false;
				mService = null;
			}
		}
	}
		
	private Messenger mService = null;
	private boolean mBound = false;
	/**
	 * Passed as replyTo in the register and unregister messages, so service replies reach
	 * IncomingHandler.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingHandler(this));
	private class IncomingHandler extends Handler {
		/**
		 * Held weakly; messages that arrive after get() returns null skip the switch.
		 */
		private final WeakReference<BleActivity> mActivity;
		
		public IncomingHandler(BleActivity activity) {
			mActivity = new WeakReference<BleActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BleActivity mActivity = this.mActivity.get();
			Bundle	bundle = new Bundle();
			if (mActivity != null) {
				switch (msg.what) {
					case BleService.MSG_STATE_CHANGED: {
						Log.i(TAG, "MSG_STATE_CHANGED");

						// arg1 is taken as an ordinal of BleService.State, so both sides must
						// agree on the enum order.
						BleService.State state = BleService.State.values()[msg.arg1];
						BluetoothDevice btDev = null;
						
						if (state == BleService.State.CONNECTED) {
							Log.i(TAG, "state connected");
							bundle = msg.getData();
							if (bundle != null) {
								btDev = (BluetoothDevice) bundle.getParcelable("KEY_BT_DEVICE");
							}
						} else if (state == BleService.State.CONNECTING) {
							Log.i(TAG, "state connecting");
							
							// A new Timer is made on each CONNECTING report; after 30000 ms it
							// closes the dialog on the timer's thread and sends
							// MSG_GATT_CONNECTION_TIMEOUT.
							connectingtimer = new Timer();
							connectingtimer.schedule(new TimerTask() {                
							    @Override
							    public void run() {
							    	Log.i(TAG, "connecting timeout");
							    	closeRingDialog();
							    	
							    	Message msgDevDisconn = Message.obtain(null, BleService.MSG_GATT_CONNECTION_TIMEOUT);
									if (msgDevDisconn != null && mService != null) {
										try	{
											mService.send(msgDevDisconn);
										} catch (RemoteException e) {
											Log.w(TAG, "Lost connection to service", e);
											unbindService(mConnection);
											mBound = false;
											mService = null;
										}
									}
							    }
							}, 30000);
						}						

						mActivity.stateChanged(BleService.State.values()[msg.arg1], btDev);
						break;
					}
					case BleService.MSG_DEVICE_FOUND: {
						Log.i(TAG, "MSG_DEVICE_FOUND");
						
						bundle = msg.getData();		
				        // Only the first entry of each array is used, so one message adds one
				        // device.
				        String macAddress = bundle.getStringArray("KEY_MAC_ADDRESSES")[0];
				        String devName = bundle.getStringArray("KEY_DEV_NAME")[0];
				        
				        int index;
				        /* Remove the "Loading ..." placeholder */
				        for(index = 0; index < scanDevList.size(); index++) {
				        	if (scanDevList.get(index).get("ItemTitle").contains("Loading")) {
					        	scanDevList.remove(index);
					        }
				        }
						
					    HashMap<String, String> map = new HashMap<String, String>();
					    map.put("ItemTitle", devName);
					    map.put("ItemText", macAddress);
					    /* Add scanned item */
					    scanDevList.add(map);
					    
					    // Adding a fresh placeholder keeps the last row the one that onItemClick
					    // ignores.
					    map = new HashMap<String, String>();
					    map.put("ItemTitle", "Loading ...");
						map.put("ItemText", "");
					    scanDevList.add(map);
					    // Without this notification the ListView would not show the changed rows.
					    mBleActSimpleAdapter.notifyDataSetChanged();
					    break;
					}
					case BleService.MSG_DEVICE_DATA: {
						Log.i(TAG, "MSG_DEVICE_DATA");
						break;
					}
					case BleService.MSG_DEV_STATE_CHANGED: {
						Log.i(TAG, "MSG_DEV_STATE_CHANGED");
						// -1 means the device is disconnected
						if (msg.arg1 == BleService.MSG_DEV_DISCONNECTED) {
							// Closing here also cancels the connecting timer.
							closeRingDialog();
							Toast.makeText(BleActivity.this, "Bluetooth is disconnected!", Toast.LENGTH_LONG).show();
						}
						break;
					}
					case BleService.MSG_DEVICE_BOND_FAIL: {
						Log.i(TAG, "MSG_DEVICE_BOND_FAIL");
						String macAddress;
						bundle = msg.getData();		
						// A failed bond still goes on to service discovery for that address, as a
						// successful bond does.
						macAddress = bundle.getStringArray("KEY_MAC_ADDRESSES")[0];
						devDiscoverServices(macAddress);
				        break;
				    }
				}

			}
			super.handleMessage(msg);
		}
	}
	
	private Timer connectingtimer = null;
	/**
	 * Records the new state; only CONNECTED acts, asking the service to bond with the address of
	 * btDev, which handleMessage read from the KEY_BT_DEVICE entry of the message bundle.
	 */
	private void stateChanged(BleService.State newState, BluetoothDevice btDev) {
		if (mState == BleService.State.CONNECTED) {
			
		}
		mState = newState;

		switch (mState) {
			case SCANNING: {
				Log.i(TAG, "MSG_DEVICE_DATA");
				break;
			}

			case BLUETOOTH_OFF: {
				Log.i(TAG, "BLUETOOTH_OFF");
				break;
			}

			case IDLE: {
				Log.i(TAG, "IDLE");
				break;
			}

			case CONNECTED: {
				Log.i(TAG, "CONNECTED");
				
				final String macAddr = btDev.getAddress();	        	
	        	devBond(macAddr);				
				break;
			}
		}
	}
}
