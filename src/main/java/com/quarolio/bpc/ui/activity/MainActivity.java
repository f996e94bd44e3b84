/*
 * Shows the stored Bluetooth LE plugs in a list and talks to BleService through Messengers to
 * connect them, switch their power and start or stop wattage monitoring. A device reported ready
 * by a "BLE_MANAGER_BC" broadcast is appended to the static mainDevLst, and the whole list is
 * rewritten to SharedPreferences files named data_0, data_1 and so on. On each resume the activity
 * binds to the service. Once the bind completes it registers mMessenger for replies and reloads
 * the list from those files. Each row's status comes from BleService.stateLst keyed by MAC
 * address, and drawing a connected row may itself send a command. Every command needs mService
 * bound and the btDev field pointing at the target device.
 */
package com.quarolio.bpc.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quarolio.bpc.DevItem;
import com.quarolio.bpc.R;
import com.quarolio.bpc.ble.BleManager;
import com.quarolio.bpc.ble.BleService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class    MainActivity extends Activity {

	public  static final String TAG =                 "MainActivity";

	/**
	 * Prefix for both the SharedPreferences file name and the key inside it, so entry 0 is key
	 * "data_0" in file "data_0".
	 */
	private static final String data                 = "data_";

	static final int            stUnknown            = 0;       /* We don't know the status yet */

	/**
	 * Each status code is the previous one plus one, so stIdle is 1 and stDisconnecting is 6.
	 * incomingHandler compares these against msg.arg1.
	 */
	static final int            stIdle               = stUnknown+1;

	static final int            stScanning           = stIdle+1;

	static final int            stBluetoothOff       = stScanning+1;

	static final int            stConnecting         = stBluetoothOff+1;

	static final int            stConnected          = stConnecting+1;

	static final int            stDisconnecting      = stConnected+1;

	public  BluetoothAdapter    btAdapter            = BleService.getBluetoothAdapter();

	/**
	 * Target of sendPwrCtrlCmd and sendMonitoringCmd. It is overwritten by every mReceiver
	 * broadcast, by each bind of a connected row and by a circle tap, so commands go to whichever
	 * of these set it last.
	 */
	private BluetoothDevice     btDev;

	/**
	 * Built once in onCreate and passed to bindService on every resume.
	 */
	private Intent              mServiceIntent;

	private Context             mContext;

	private Button              btn_addBac           = null;

	/**
	 * Gates the add image: false once the list holds MAX_PAIRED_DEV_LIST entries or while
	 * Bluetooth is off.
	 */
	private boolean             addMenuItemTog       = true;

	/**
	 * Created once in onCreate. launchRingDialog shows it, and it is dismissed on a ready
	 * broadcast, on MSG_DEV_STATE_CHANGED or by its Cancel button.
	 */
	private ProgressDialog      ringProgressDialog   = null;

	public  static BleManager   mBleManager          = new BleManager();

	/**
	 * Static list that backs the adapter. Index i is written to file data_i on save, and a row's
	 * view id is its index here.
	 */
	public  static List<DevItem> mainDevLst          = new ArrayList<DevItem>();

	/**
	 * Replaced on each onCreate. The static handler and both receivers redraw through this
	 * reference.
	 */
	public  static mainDevArrayAdapter   mMainDevArrayAdapter;

	public  static SimpleAdapter mMainSimpleAdapter;

	/**
	 * Latest wattage text. One value is shown in every row, and while it is empty rows keep the
	 * layout's own text.
	 */
	private String              mWatt                = "";
	
	private SharedPreferences   sp_mDeivceItems;

	/**
	 * Reassigned to each file opened by the read, save and clear loops, so it holds the last one
	 * touched.
	 */
	private SharedPreferences   sp_pairedDevListItems;

	/**
	 * Messenger to BleService. It is null before onServiceConnected and after a disconnect or a
	 * failed send, and every sender checks it before sending.
	 */
	private Messenger           mService             = null;	

	/**
	 * Set right after bindService, not when the connection completes. It is cleared by onPause or
	 * by a failed send, so onPause skips unbinding when a failed send already did it.
	 */
	private boolean             mBound               = false;

	/** Connected devices that were asked to start monitoring since the last pause. */
	private final Set<String>   monitoringMacLst     = new HashSet<String>();

	private BroadcastReceiver   mBroadcastReceiver   = null;

	/**
	 * False from onStart, true from onStop.
	 */
	private boolean             noLongerVisible      = false;

	private ImageView           mAddImageView;
	
	private ImageView           mBillImageView;

	private BluetoothAdapter    mMainBluetooth       = null;

	private final int[]         MODES = new int[] {0, 1, 1, 32768};

	public enum State {
		UNKNOWN,
		IDLE,
		SCANNING,
		BLUETOOTH_OFF,
		CONNECTING,
		CONNECTED,
		DISCONNECTING
	}

	/**
	 * Handles "BLE_MANAGER_BC" broadcasts. Their "BLE_MANAGER_BC" string extra names the message
	 * and KEY_BT_DEVICE carries the device.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String   strIntent = intent.getStringExtra("BLE_MANAGER_BC");
			Bundle      b      = intent.getExtras();
			// Runs for every broadcast, including wattage reports, so the command target follows
			// the device of the latest broadcast.
			MainActivity.this.btDev = (BluetoothDevice)b.getParcelable("KEY_BT_DEVICE");

			Log.i(TAG, "BroadcastReceiver mReceiver " + strIntent);

			// A ready device is added only when no row has the same strMacAddr. On a match the
			// list is just redrawn and the dialog closed, so pairing the same plug twice keeps one
			// row.
			if (strIntent.equals("BLE_MANAGER_MSG_SYS_READY")) {
				DevItem devItemTemp;
				DevItem devItemNewAdd = new DevItem(MainActivity.this.btDev);

				for (int i = 0; i < mainDevLst.size(); i++) {
					devItemTemp = mainDevLst.get(i);
					if (devItemTemp.strMacAddr.equals(devItemNewAdd.strMacAddr)){
						Log.i(TAG, "this device is already exist in list.");
						mMainDevArrayAdapter.notifyDataSetChanged();
						closeRingDialog();
						return;
					}
				}

				// Appends in memory first. SAVE then clears all stored files and rewrites one per
				// list entry, so storage matches the list.
				savePairedDev(MainActivity.this.btDev);

				pairedDevRecordOperation(OPERATION_PAIRED_DEV_RECORD_SAVE);

				closeRingDialog();
			}

			// BleManager.monitoringVal is static. A value of 42 becomes "42 " plus the watts
			// string, and the redraw puts that text on every row.
			if (strIntent.equals("BLE_MANAGER_MSG_ACK_MONITORING_VAL_REPORT")) {
				mWatt = String.valueOf(BleManager.monitoringVal) + " " + mContext.getString(R.string.watts);
				mMainDevArrayAdapter.notifyDataSetChanged();
				Log.e(TAG, "" + String.valueOf(BleManager.monitoringVal));
			}
		}
	};

	/**
	 * When the adapter is switched on or off, recomputes whether the list, "No Device" or the
	 * Bluetooth-off message shows.
	 */
	private final BroadcastReceiver mReceiverBt = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				checkNoDeviceTvShowOrNot();
			}
		}
	};

	/**
	 * Receives BleService replies through mMessenger. It holds the activity only through a
	 * WeakReference, so the messenger the service keeps does not keep the activity reachable.
	 */
	private static class incomingHandler extends Handler {
		private final WeakReference<MainActivity> mActivity;

		public incomingHandler(MainActivity activity) {
			mActivity = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "handleMessage");

			ListView    listDev = (ListView) mActivity.get().findViewById(R.id.idLstViewPairedDev);
			TextView     tvStat = (TextView) mActivity.get().findViewById(R.id.id_tvStatus);

			// MSG_GET_ADAPTER only refreshes the labels. MSG_DEV_STATE_CHANGED closes the dialog,
			// redraws and falls into the arg1 check, and any other what value goes straight to
			// that check. For example, what MSG_DEV_STATE_CHANGED with arg1 3 closes the dialog,
			// redraws and shows the Bluetooth-off toast.
			switch (msg.what) {
				case BleService.MSG_GET_ADAPTER:
					Log.i(TAG, "MSG_GET_ADAPTER");
					mActivity.get().checkNoDeviceTvShowOrNot();
					break;

				case BleService.MSG_DEV_STATE_CHANGED:
					Log.i(TAG, "MSG_DEV_STATE_CHANGED");
					mActivity.get().closeRingDialog();
					mMainDevArrayAdapter.notifyDataSetChanged();
					// fall through to the state check below

				default:
					// Only stIdle (1) and stBluetoothOff (3) act here; arg1 values 0, 2, 4, 5 and
					// 6 do nothing more.
					switch (msg.arg1) {
						case stIdle:
							Log.i(TAG, "stIdle");
							mMainDevArrayAdapter.notifyDataSetChanged();
							break;

						case stBluetoothOff:
						  Toast.makeText(mActivity.get(), "Bluetooth is off!", Toast.LENGTH_LONG).show();
						  break;
					}
					break;
			}
		}
	}

	/**
	 * Codes for pairedDevRecordOperation. SAVE and UPDATE run the same steps.
	 */
	final  int    OPERATION_PAIRED_DEV_RECORD_READ      = 0;

	final  int    OPERATION_PAIRED_DEV_RECORD_SAVE      = 1;

	final  int    OPERATION_PAIRED_DEV_RECORD_CLEAR_ALL = 2;
	
	final  int    OPERATION_PAIRED_DEV_RECORD_UPDATE    = 3;

	/**
	 * Caps the list for the add toggle and sets how many data_i files clearAllPairedDevRecord
	 * empties.
	 */
	final  int    MAX_PAIRED_DEV_LIST                   = 50;

	/**
	 * Created with the activity. onServiceConnected passes it as replyTo in MSG_REGISTER, so the
	 * service's replies reach incomingHandler.
	 */
	final private Messenger mMessenger = new Messenger(new incomingHandler(this));

	public MainActivity() {

		Log.i(TAG, "mMessenger:"+mMessenger);
	}

	public void disListViewsetOnItemClickListener(ListView lv) {
		Log.i(TAG, "disListViewsetOnItemClickListener");

		lv.setOnItemClickListener(null);
	}

	/**
	 * The view is not recreated here, so the labels are recomputed directly for the new
	 * configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ignorecheckNoDeviceTvShowOrNot = true;
		checkNoDeviceTvShowOrNot();
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
		}else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
		}
	}

	/**
	 * Appends the eight header bytes to al, so callers pass an empty list to get the header at
	 * indexes 0 to 7. The command is split big-endian: cmd 0x0102 adds 0x01 then 0x02. Index 2
	 * holds the length placeholder that each sender overwrites.
	 */
	public void handlerSendBuf(int cmd, ArrayList<Byte> al) {
		al.add(sendBufHdr_preamble );
		al.add(sendBufHdr_preamble2);
		al.add(sendBufHdr_len      );
		al.add(sendBufHdr_seg      );
		al.add(sendBufHdr_src      );
		al.add(sendBufHdr_des      );
		al.add((byte)((cmd&0xFF00)>>8));
		al.add((byte )(cmd&0x00FF));
	}

	/**
	 * Frame is 8 header bytes, pwrOnOff, 0, end tag and a checksum slot, so 12 bytes, and index 2
	 * becomes 12. btDev must be set; nothing is sent while mService is null.
	 */
	public void sendPwrCtrlCmd(byte pwrOnOff) {
		Message msg;

		ArrayList sendBuf;

		// Nothing is built or sent unless a Message was obtained and the service is bound.
		if ((msg=Message.obtain(null, BleService.MSG_GATT_SEND_BYTES)) != null && mService != null) {
			sendBuf = new ArrayList<Byte>();
			handlerSendBuf(BleManager.APP_CPP_CMD_SWITCH_CTRL, sendBuf);
			sendBuf.add(pwrOnOff);
			sendBuf.add((byte)0);
			sendBuf.add(sendBufHdr_endTag);

			sendBuf.add((byte)0);

			// The length byte counts the whole frame, including itself and the checksum slot.
			sendBuf.set(2,(byte)sendBuf.size());
			// The checksum goes in the last slot, and checkSumCalc2 is given the list while that
			// slot still holds 0.
			sendBuf.set(sendBuf.size() - 1,BleManager.checkSumCalc2(sendBuf));	

			Bundle b = new Bundle();
			// The frame is addressed to the btDev field's MAC only, so btDev must be set first.
			b.putString("KEY_MAC_ADDRESSES", btDev.getAddress());
			b.putParcelableArrayList("KEY_SEND_BYTES_BUF",sendBuf);
			msg.obj=b;

			// After a RemoteException the binding is released and mService cleared, so later sends
			// are skipped until the next resume binds again.
			try { mService.send(msg); }
			catch (RemoteException e) { Log.w(TAG,"Lost connection to service",e); unbindService(mConnection); mBound = false; mService = null;}
        }			
	}

	/**
	 * Frame is 8 header bytes, startStop, end tag and a checksum slot: 11 bytes, so index 2
	 * becomes 11. It needs btDev, and mService to send, just as sendPwrCtrlCmd does.
	 */
	public void sendMonitoringCmd(byte startStop) {
		Message msg;

		ArrayList sendBuf;

		// Same framing as sendPwrCtrlCmd, but with one payload byte and no extra zero.
		if ((msg=Message.obtain(null, BleService.MSG_GATT_SEND_BYTES)) != null && mService != null) {
			sendBuf = new ArrayList<Byte>();
			handlerSendBuf(BleManager.APP_CPP_CMD_MONITORING_MODE, sendBuf);
			sendBuf.add(startStop);      // Start or stop monitoring
			sendBuf.add(sendBufHdr_endTag);
			sendBuf.add((byte)0);

			sendBuf.set(2,(byte)sendBuf.size());
			sendBuf.set(sendBuf.size() - 1,BleManager.checkSumCalc2(sendBuf));	

			Bundle b = new Bundle();
			b.putString("KEY_MAC_ADDRESSES", btDev.getAddress());
			b.putParcelableArrayList("KEY_SEND_BYTES_BUF",sendBuf);
			msg.obj=b;

			try { mService.send(msg); }
			catch (RemoteException e) { Log.w(TAG,"Lost connection to service",e); unbindService(mConnection); mBound = false; mService = null;}
        }			
	}

	/**
	 * Builds the list UI and registers both receivers. Binding waits for onResume, so the list
	 * stays empty until the service connects or a broadcast adds a plug.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(TAG, "onCreate");
		

		setContentView(R.layout.activity_main);
		mContext = this;
		ringProgressDialog = new ProgressDialog(this);

		// Sets the process default locale to US and updates the application resources to it, so
		// later resource strings resolve for US.
		Locale l= Locale.US;
		Locale.setDefault(l);
		Configuration config = new Configuration();
		config.locale = l;
		getApplicationContext().getResources().updateConfiguration( config, null );

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),
                       PackageManager.GET_ACTIVITIES);
            int verCode = pInfo.versionCode;
            String s = "ver: "+ pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

		ListView     listDev = (ListView)findViewById(R.id.idLstViewPairedDev);

		// Add mainDevArrayAdapter
		mMainDevArrayAdapter
		= new mainDevArrayAdapter(this,
			R.layout.custom_schedule_listview_layout,
			mainDevLst);

		listDev.setAdapter(mMainDevArrayAdapter);

		mServiceIntent = new Intent(this, BleService.class);

		// Registered once for the activity's life, and unregistered in onDestroy: a plug that
		// becomes ready while the scan screen is in front is added here.
		registerReceiver(mReceiver, new IntentFilter("BLE_MANAGER_BC"));

		// Set up IntentFilter and register mReceiverBt for BroadcastReceiver 
		//      of monitoring native bluetooth adapter on or off
		final IntentFilter intentBt = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mReceiverBt, intentBt);

		// Only logs the action and any BLE_SERV_BC extra.
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String   strAction = intent.getAction();
				Log.i(TAG, "action: " + strAction);

				Bundle b  = intent.getExtras();

				if(b != null) {
					String strIntent = b.getString("BLE_SERV_BC");

					Log.i(TAG, "strIntent : " + strIntent);
				}
			}
		};
	
		// Add ImageView
		mAddImageView = (ImageView)findViewById(R.id.addImageView);
		// Opens the scan screen only while addMenuItemTog is true, that is, with Bluetooth on and
		// fewer than 50 plugs.
		mAddImageView.setOnClickListener(new View.OnClickListener() {
            
			@Override
            public void onClick(View v) {
		        if (addMenuItemTog) {
	                Log.i(TAG, "Add Bac button is pressed");
					Intent bleActIntent = new Intent(MainActivity.this, BleActivity.class);
					startActivity(bleActIntent);
		        }
				else
					Log.i(TAG, "addMenuItemTog is false");

            }
        });
	
		// Bill ImageView
		mBillImageView = (ImageView)findViewById(R.id.billImageView);
		// Opens the bill settings screen with no check.
		mBillImageView.setOnClickListener(new View.OnClickListener() {
            
			@Override
            public void onClick(View v) {
                Intent bleActIntent = new Intent(MainActivity.this, BillSettingActivity.class);
				startActivity(bleActIntent);
            }
        });
	}

	/**
	 * Same list-or-"No Device" toggle as checkNoDeviceTvShowOrNot, but without reading the
	 * Bluetooth state or updating addMenuItemTog.
	 */
	void checkNoDeviceTvShowOrNot2() {
		TextView tvNoDevice = (TextView) findViewById(R.id.id_tvNoDevice);
		ListView listDev = (ListView) findViewById(R.id.idLstViewPairedDev);

			if (mainDevLst.size() == 0) {
				tvNoDevice.setVisibility(View.VISIBLE);
				tvNoDevice.setText("No Device");
				listDev.setVisibility(View.GONE);
			} else {
				tvNoDevice.setVisibility(tvNoDevice.GONE);
				listDev.setVisibility(View.VISIBLE);
			}
	}

	boolean ignorecheckNoDeviceTvShowOrNot = true;

	/**
	 * Called on adapter messages, Bluetooth state changes, configuration changes and deletions. It
	 * fetches the adapter again on each call, so it reflects the current on or off state.
	 */
	void checkNoDeviceTvShowOrNot() {
		TextView tvNoDevice = (TextView)findViewById(R.id.id_tvNoDevice);
		ListView listDev = (ListView)findViewById(R.id.idLstViewPairedDev);

		btAdapter = BleService.getBluetoothAdapter();

		if ((btAdapter != null) && (btAdapter.isEnabled())) {
				// With Bluetooth on, the add toggle depends only on the list size.
				updateAddMenuItem();

				if (mainDevLst.size() == 0) {
						tvNoDevice.setVisibility(View.VISIBLE);
						tvNoDevice.setText("No Device");
						listDev.setVisibility(View.GONE);
				} else {
						tvNoDevice.setVisibility(tvNoDevice.GONE);
						listDev.setVisibility(View.VISIBLE);
				}
		}
		else {
			tvNoDevice.setVisibility(View.VISIBLE);
			tvNoDevice.setText("Bluetooth is OFF !\nPlease turn it ON.");
			// Disables adding while Bluetooth is off. The Bluetooth-on branch above sets it again
			// through updateAddMenuItem.
			addMenuItemTog = false;
			// Asks the framework to rebuild the options menu with the new toggle.
			invalidateOptionsMenu();
			listDev.setVisibility(tvNoDevice.GONE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
		noLongerVisible = false;
	}

	@Override
	public  void onBackPressed() {
		super.onBackPressed();
		Log.i(TAG, "onBackPressed");

	}

	@Override
	protected void onResume(){
		super.onResume();
		Log.i(TAG, "onResume");


		// Uses the list as it stands before the service connects and reloads it from storage.
		checkNoDeviceTvShowOrNot2();

		// Bound on every resume. Once the bind completes, onServiceConnected registers
		// mMessenger and reloads the stored list.
		bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
		mBound = true;
	}

	@Override
	protected void onPause(){
		super.onPause();

		// The stop command (0) goes only to the device in btDev. It must run before the unbind
		// below, while mService can still send.
		if (btDev != null)
			sendMonitoringCmd((byte)0);
		// Rows shown after the next resume ask again.
		monitoringMacLst.clear();

		Log.i(TAG, "onPause");

		// Released whether or not the service connected; a failed send has released it already.
		if (mBound) {
			mBound = false;
	 		unbindService(mConnection);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Marks the activity as hidden until onStart clears noLongerVisible.
		ignorecheckNoDeviceTvShowOrNot = true;
		noLongerVisible = true;
		// The activity is no longer visible (it is now "stopped")
		Log.i(TAG, "onStop");
		
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The activity is about to be restarted.
		Log.i(TAG, "onRestart");
	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the two registrations in onCreate.
		unregisterReceiver(mReceiver);
		unregisterReceiver(mReceiverBt);
		Log.i(TAG, "onDestroy");
	}

	/**
	 * Opens the scan screen without checking addMenuItemTog.
	 */
	public void AddOnClick(MenuItem item) {
		Log.i(TAG, "Add Bac button is pressed");
		Intent bleActIntent = new Intent(this, BleActivity.class);
		startActivity(bleActIntent);
	}

	/**
	 * With 49 stored plugs the toggle is true; at 50 or more it is false.
	 */
	public void updateAddMenuItem() {
		if (mainDevLst.size() >= MAX_PAIRED_DEV_LIST)
			addMenuItemTog = false;
		else
			addMenuItemTog = true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The list is reloaded only after mService is set, so connected rows drawn by that reload can
	 * send their start-monitoring command.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		//inner class to control bluetooth ble service
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = new Messenger(service);

			try {
				Message msg = Message.obtain(null, BleService.MSG_REGISTER);
				if (msg != null) { 
					msg.replyTo = mMessenger;
					mService.send(msg);
					// Read paired device from memory
					pairedDevRecordOperation(OPERATION_PAIRED_DEV_RECORD_READ);
					// The adapter redraws after readPairedDevRecord has replaced the static list's
					// contents.
					mMainDevArrayAdapter.notifyDataSetChanged();
				} else
					mService = null;

			} catch (Exception e) {
				// Any failure leaves mService null, so nothing is sent until the next connect.
				Log.w(TAG, "Error connecting to BleService", e);
				mService = null;
			}
		}

		// mBound stays true, so onPause still unbinds.
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	/**
	 * Asks the service to connect by MAC address string.
	 */
	private void devConn(String macAddress) {
		Message msg = Message.obtain(null, BleService.MSG_DEVICE_CONNECT);

		if (msg != null && mService != null) {
			msg.obj = macAddress;
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				Log.w(TAG, "Lost connection to service", e);
				unbindService(mConnection);
				mBound = false;
				mService = null;
			}
		}
	}
    
	/**
	 * SAVE and UPDATE clear every stored file before writing, so stale entries past the list's end
	 * are removed. Unrecognised codes do nothing.
	 */
	public  void pairedDevRecordOperation(int operation) {
		if (operation == OPERATION_PAIRED_DEV_RECORD_READ) 
			readPairedDevRecord();
		else if (operation == OPERATION_PAIRED_DEV_RECORD_SAVE) {
			clearAllPairedDevRecord();
			savePairedDevRecord();
		}
		else if (operation == OPERATION_PAIRED_DEV_RECORD_CLEAR_ALL)
			clearAllPairedDevRecord();
		else if (operation == OPERATION_PAIRED_DEV_RECORD_UPDATE) {
			clearAllPairedDevRecord();
			savePairedDevRecord();
		}
	}

	/**
	 * Reads file and key data_0, then data_1 and so on, stopping at the first empty entry. For
	 * example, data_0 and data_1 filled and data_2 empty gives two rows. Each device is rebuilt
	 * from the stored JSON's "mAddress" field, and its name comes from KEY_DEV_NAME in the same
	 * file.
	 */
	public  void readPairedDevRecord() {
		Gson gson;
		String btDevName;
		// This local shadows the field, so reading leaves the command target unchanged.
		BluetoothDevice btDev;

		int  i = 0;

		// Clearing first makes a reload replace the list instead of adding duplicates.
		mainDevLst.clear();

		while (true) {
			// Read device addresses
			sp_pairedDevListItems = getSharedPreferences(data + String.valueOf(i), 0);
			gson     = new Gson();
			String json = sp_pairedDevListItems.getString(data + String.valueOf(i), "");
			// The device comes back from its stored address; the rest of the JSON is not rebuilt.
			btDev   = json.isEmpty() ? null : BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
					gson.fromJson(json, JsonObject.class).get("mAddress").getAsString());

			btDevName = sp_pairedDevListItems.getString("KEY_DEV_NAME", "");

			i++;

			if (btDev != null) {
				Log.i(TAG, "readPairedDevRecord addr: " + btDev.getAddress());
				Log.i(TAG, "readPairedDevRecord name: " + btDev.getName());

				mainDevLst.add(new DevItem(btDev, btDevName));
			}
			else
				break;
		}

		Log.i(TAG, mainDevLst.size() + " dev in list");
	}

	/**
	 * Writes entry i to file data_i under key data_i, with the device serialised by Gson;
	 * readPairedDevRecord takes the address from that JSON's mAddress field. commit writes
	 * synchronously.
	 */
	public void savePairedDevRecord() {
		for (int i=0; i<mainDevLst.size(); i++) {
			Gson       gson;

			sp_pairedDevListItems = getSharedPreferences(data + String.valueOf(i), 0);
			SharedPreferences.Editor mEditor = sp_pairedDevListItems.edit();

			gson     = new Gson();
			BluetoothDevice btDev     = mainDevLst.get(i).btDev;
			String        btDevName = mainDevLst.get(i).strDevName;

			String json = gson.toJson(btDev);
			String keyStr = data + String.valueOf(i);					

			mEditor.putString(keyStr, json);
			mEditor.putString("KEY_DEV_NAME", btDevName);
			mEditor.commit();
		}
	}

	/**
	 * Empties all 50 files whatever the list size. After deleting one of four plugs, data_3 is
	 * emptied and the next read stops at three.
	 */
	public  void clearAllPairedDevRecord() {
		for (int i=0; i<MAX_PAIRED_DEV_LIST; i++) {
			sp_pairedDevListItems = getSharedPreferences(data + String.valueOf(i), 0);
			sp_pairedDevListItems.edit().clear().commit();
		}
	}

	/**
	 * Adds to memory only; the caller persists the list.
	 */
	public void savePairedDev(BluetoothDevice btDev) {
		Log.i(TAG, "savePairedDev");
		mainDevLst.add(new DevItem(btDev));
		mMainDevArrayAdapter.notifyDataSetChanged();
	} 

	public void readPairedDevData() {
	}

	public  void savePairedDevData() {
	}

	/**
	 * Connects by passing the BluetoothDevice itself with MSG_DEVICE_CONNECT2. The circle tap uses
	 * this overload.
	 */
	private void devConn(BluetoothDevice btDev) {
		Message msg = Message.obtain(null, BleService.MSG_DEVICE_CONNECT2);

		if (msg != null && mService != null) {

			msg.obj    = btDev;

			try { mService.send(msg); }
			catch (RemoteException e) { Log.w(TAG,"Lost connection to service",e); unbindService(mConnection); mBound = false; mService = null;}
		}
	}

	/**
	 * Sent when the dialog's Cancel is pressed, to stop a pending connection.
	 */
	private void cancelConn() {
		Message msg = Message.obtain(null, BleService.MSG_GATT_CONNECTION_TIMEOUT);

		if (msg != null && mService != null) {

			try { mService.send(msg); }
			catch (RemoteException e) { Log.w(TAG,"Lost connection to service",e); unbindService(mConnection); mBound = false; mService = null;}
		}
	}


	/**
	 * Not cancelable by back or outside touch, so Cancel is the only user exit. That button
	 * dismisses the dialog and calls cancelConn.
	 */
	public void launchRingDialog() {
		ringProgressDialog.setTitle("Please wait");
		ringProgressDialog.setMessage("Connecting ...");
		ringProgressDialog.setCancelable(false);
		ringProgressDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialogInterface, final int i) {
				dialogInterface.dismiss();
				
				cancelConn();
			}
		});

		ringProgressDialog.show();
	}

	public void closeRingDialog() {
		ringProgressDialog.dismiss();
	}
	
	/**
	 * Draws one row per plug. Each row's view id is its list index, which the row's click handlers
	 * read back through getParent.
	 */
	private class mainDevArrayAdapter extends ArrayAdapter<DevItem> {

		public List<DevItem> obj;

		public mainDevArrayAdapter(Context context,int textViewResourceId, List<DevItem> objects) {
			super(context, textViewResourceId, objects);
			Log.i(TAG, "schArrayAdapter");
			obj = objects;
		}

		@Override
		public int getCount() {
			Log.i(TAG, "Get count size: " + obj.size());
			return obj.size();
		}

		@SuppressLint({ "ViewHolder", "InflateParams" })
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled row is rebound in full below, including its id and tag.
			View v = convertView;

			if (v == null) {
				LayoutInflater vi  = LayoutInflater.from(getContext());
				v                  = vi.inflate(R.layout.custom_main_listview_layout, null);
			}

			final DevItem p = getItem(position);

			if(p != null) {
				// The id is reset on every bind, because a recycled view may have shown another
				// index. Buttons must stay direct children of the row root for getParent().getId()
				// to find it.
				v.setId(position);
				
				TextView  tvMainPairedDevName = (TextView)v.findViewById(R.id.id_devName);
				tvMainPairedDevName.setText(p.strDevName);
				Log.i(TAG, "****** p.strDevName " + p.strDevName);

				TextView  tvMainPairedMacAddr = (TextView)v.findViewById(R.id.id_macAddr);
				tvMainPairedMacAddr.setText(p.strMacAddr);
				Log.i(TAG, "@@@@@@ p.strMacAddr " + p.strMacAddr);

                v.setTag(p.strMacAddr);
                
				TextView  tvMainStatus        = (TextView) v.findViewById(R.id.id_tvStatus);
				final ImageView circleImageView = (ImageView) v.findViewById(R.id.id_circle);
				ImageView deleteImageView     = (ImageView) v.findViewById(R.id.id_delete);
				ImageView informationImageView = (ImageView) v.findViewById(R.id.id_information);
				
				TextView  watt                = (TextView) v.findViewById(R.id.id_watt);

				// The same wattage text appears on every row.
				if (mWatt.length() > 0) {
					watt.setText(mWatt);
				}
				
				Button btnMainDelete  = (Button)v.findViewById(R.id.id_btnDevDel);
				// After confirmation, removes the plug's service and manager state and its list
				// entry, then rewrites storage and refreshes the labels. The state maps are
				// cleared using p before the entry is removed from the list.
				btnMainDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.i(TAG, "Main device delete button is pressed");
						AlertDialog.Builder delAlertDialog = new AlertDialog.Builder(MainActivity.this);
						delAlertDialog.setTitle("Delete");
						delAlertDialog.setMessage("Are you confirm to delete?");
						View vv = (View)v.getParent();
						final int     pos = vv.getId();
						DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
									case DialogInterface.BUTTON_POSITIVE:
										Log.i(TAG, "Delete YES");
										DevItem p = mainDevLst.get(pos);
									    BleService.stateLst.remove(p.strMacAddr); 
									    BleManager.clearSockStatusLst(p.strMacAddr); 
									    BleManager.clearSleepTimerStatusLst(p.strMacAddr); 
										mainDevLst.remove(pos);

										mMainDevArrayAdapter.notifyDataSetChanged();

										// Rewrites all files so the next read matches the
										// shortened list.
										pairedDevRecordOperation(OPERATION_PAIRED_DEV_RECORD_UPDATE);

										checkNoDeviceTvShowOrNot();
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										Log.i(TAG, "Delete NO");
										break;
								}
							}
						};
						delAlertDialog.setPositiveButton("YES",OkClick);
						delAlertDialog.setNegativeButton("NO", OkClick);

						delAlertDialog.show();
					}
				});
				
				Button btnMainDetails = (Button)v.findViewById(R.id.id_btnDevDetails);
				// Opens DevDetailsActivity with the device of the row index read from the parent
				// view's id.
				btnMainDetails.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.i(TAG, "Main device details button is pressed");
						Intent detailsIntent = new Intent();
						Bundle b = new Bundle();
						View vv = (View)v.getParent();
						b.putParcelable("KEY_BT_DEVICE", mainDevLst.get(vv.getId()).btDev);
						detailsIntent.putExtras(b);
						detailsIntent.setClass(MainActivity.this, DevDetailsActivity.class);
						startActivity(detailsIntent);
					}
				});

				informationImageView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v)
					{
						Log.i(TAG, "Main device details button is pressed");
						Intent infoIntent = new Intent();
						Bundle b = new Bundle();
						View vv = (View) v.getParent();
						b.putParcelable("KEY_BT_DEVICE", mainDevLst.get(vv.getId()).btDev);
						// The name comes from the item captured when this row was bound.
						b.putString("Device_name", p.getStrDevName());
						infoIntent.putExtras(b);
						infoIntent.setClass(MainActivity.this, DeviceDetailsActivity.class);
						startActivity(infoIntent);
					}
				});

				// A MAC with no entry in stateLst is drawn as idle.
				BleService.State mState;

				if (BleService.stateLst.containsKey(p.strMacAddr)) {
					mState = BleService.stateLst.get(p.strMacAddr);
				}
				else {
					mState = BleService.State.IDLE;
				}

				// Removing the MAC from monitoringMacLst lets the next connection send
				// start-monitoring again. A state other than those handled here leaves these views
				// as they were.
				if ((mState == BleService.State.IDLE)  ||
					(mState == BleService.State.UNKNOWN)) {
					tvMainStatus.setTextColor(Color.BLACK);
					tvMainStatus.setText("Status: Idle");
					btnMainDelete.setEnabled(true);
					monitoringMacLst.remove(p.strMacAddr);

					circleImageView.setImageResource(R.drawable.white_circle);
				}
				else if ((mState == BleService.State.CONNECTED)){
					tvMainStatus.setTextColor(Color.GREEN);
					tvMainStatus.setText("Status: Connected");

					btnMainDelete.setEnabled(false);
					circleImageView.setImageResource(R.drawable.blue_circle);

					// Every bind of a connected row makes it the current btDev. Start-monitoring (1)
					// goes once per connection, not again on each report's redraw.
					btDev = mainDevLst.get(v.getId()).btDev;
					if (monitoringMacLst.add(p.strMacAddr))
						sendMonitoringCmd((byte)1);  /* Start wattage monitoring */
				}

				// Uses the position captured at bind time.
				circleImageView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						btDev = mainDevLst.get(position).btDev;

						// Any stateLst entry, whatever its state, counts as connected here, so
						// tapping a connecting plug toggles power instead of connecting again.
						if (!BleService.stateLst.containsKey(btDev.getAddress())) {
							launchRingDialog();
							devConn(mainDevLst.get(position).btDev);
						}
						else { // device is already connected to BLE controller
							Toast toast = Toast.makeText(MainActivity.this,"This device is already connected!", Toast.LENGTH_LONG);
							toast.show();       
							boolean[]  bol_checked = BleManager.sockStatusLst.get(btDev.getAddress());
							// sockStatusLst must already hold an entry for a MAC in stateLst. True
							// at [0] sends 0 with the blue icon, false sends 1 with blue-green.
							// The frame goes to the activity's btDev field, set above to the
							// tapped row's device.
							if(bol_checked[0]) {
								sendPwrCtrlCmd((byte)0);
								circleImageView.setImageResource(R.drawable.blue_circle);
							}
							else {
								sendPwrCtrlCmd((byte)1);
								circleImageView.setImageResource(R.drawable.blue_green_circle);
							}
						}
					}
				});
				
				// Same confirm-and-delete flow as the delete button.
				deleteImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.i(TAG, "Main device delete button is pressed");
						AlertDialog.Builder delAlertDialog = new AlertDialog.Builder(MainActivity.this);
						delAlertDialog.setTitle("Delete");
						delAlertDialog.setMessage("Are you confirm to delete?");
						View vv = (View)v.getParent();
						final int     pos = vv.getId();
						DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
									case DialogInterface.BUTTON_POSITIVE:
										Log.i(TAG, "Delete YES");
										DevItem p = mainDevLst.get(pos);
									    BleService.stateLst.remove(p.strMacAddr); 
									    BleManager.clearSockStatusLst(p.strMacAddr); 
									    BleManager.clearSleepTimerStatusLst(p.strMacAddr); 
										mainDevLst.remove(pos);

										mMainDevArrayAdapter.notifyDataSetChanged();

										pairedDevRecordOperation(OPERATION_PAIRED_DEV_RECORD_UPDATE);

										checkNoDeviceTvShowOrNot();
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										Log.i(TAG, "Delete NO");
										break;
								}
							}
						};
						delAlertDialog.setPositiveButton("YES",OkClick);
						delAlertDialog.setNegativeButton("NO", OkClick);

						delAlertDialog.show();
					}
				});
			}

			return v;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}
	}

	/**
	 * Header bytes in the order handlerSendBuf appends them. sendBufHdr_len is only the value
	 * placed at index 2 before each sender overwrites it with the frame length.
	 */
	private final byte  sendBufHdr_preamble  = (byte) 0xFF;
	private final byte  sendBufHdr_preamble2 = (byte) 0xA5;
	private final byte  sendBufHdr_len       = (byte) 0xFF;
	private final byte  sendBufHdr_seg       = 1;
	private final byte  sendBufHdr_src       = 0;
	private final byte  sendBufHdr_des       = (byte) 0xFF;
	/**
	 * Follows the payload and comes before the checksum slot in every frame.
	 */
	private final byte  sendBufHdr_endTag    = (byte) 0x5A;

	public int workingStateIdx = -1;

}
