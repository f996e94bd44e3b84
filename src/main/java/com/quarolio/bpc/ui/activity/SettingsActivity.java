/*
 * Settings screen that sends fixed-format maintenance commands to a BLE device through a bound
 * BleService and shows the answers that come back as broadcasts. onResume registers a receiver for
 * the "BLE_MANAGER_BC" action and binds the service; onServiceConnected wraps the binder in a
 * Messenger and registers mMessenger; onPause undoes both. Each button builds a 10-byte frame with
 * handlerSendBuf, fills in its length and checksum, and sends it with the device address in a
 * MSG_GATT_SEND_BYTES message. Results are read from static fields on BleManager when the matching
 * action string arrives.
 */
package com.quarolio.bpc.ui.activity;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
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
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quarolio.bpc.R;
import com.quarolio.bpc.ble.BleManager;
import com.quarolio.bpc.ble.BleService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SettingsActivity extends Activity {

	public static final String TAG = "SettingsActivity";

	/**
	 * Set only when the starting intent has extras; every send method reads its address, so the
	 * sends rely on the screen being opened with KEY_BT_DEVICE.
	 */
	private BluetoothDevice btDev;
	private Intent mServiceIntent;
	/**
	 * Null until onServiceConnected runs and cleared again on disconnect or a failed send; every
	 * send method checks it and silently does nothing while it is null.
	 */
	private Messenger mService = null;
	/**
	 * Set in onResume right after bindService and cleared by onPause or a failed send, so
	 * unbindService is called at most once per bind.
	 */
	private boolean mBound = false;

	/**
	 * Header bytes in the order handlerSendBuf appends them; the 0xff length byte is only a
	 * placeholder that each send method overwrites with the real frame size.
	 */
	private final byte sendBufHdr_preamble = (byte) 0xff;
	private final byte sendBufHdr_preamble2 = (byte) 0xa5;
	private final byte sendBufHdr_len = (byte) 0xff;
	private final byte sendBufHdr_seg = (byte) 0x01;
	private final byte sendBufHdr_src = (byte) 0x00;
	private final byte sendBufHdr_des = (byte) 0xff;
	private final byte sendBufHdr_endTag = (byte) 0x5A;

	private final Messenger mMessenger = new Messenger(new IncomingHandler(this));
	private Button btnGotoCalMode;
	private Button btnGetCalVal;
	private Button btnClrCalVal;
	private Button btnFactRst;
	private Button btnGotoDfuMode;
	private Button btnGetClk;
	private Button btnGetHwInfo;

	// broadcast receiver
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action name travels as a string extra under the same key as the filter action,
			// so one filter receives every BleManager result.
			String action = intent.getStringExtra("BLE_MANAGER_BC");
			Bundle b;

			b = intent.getExtras();
			BluetoothDevice mBtDevice = b.getParcelable("KEY_BT_DEVICE");
			Log.i(TAG, "BroadcastReceiver mReceiver " + action);

			// ADD_DONE and EDIT_DONE close the screen; DEL_DONE and the on/off, sync, delete-all
			// and update results are accepted and ignored here.
			if (action.equals("BLE_MANAGER_MSG_PROG_SETTING_DEL_DONE")) {
			} else if (action.equals("BLE_MANAGER_MSG_PROG_SETTING_ADD_DONE")) {
				finish();
			} else if (action.equals("BLE_MANAGER_MSG_PROG_SETTING_EDIT_DONE")) {
				finish();
			} else if (action.equals("BLE_MANAGER_MSG_PROG_SETTING_OFF_DONE")
					|| action.equals("BLE_MANAGER_MSG_PROG_SETTING_ON_DONE")
					|| action.equals("BLE_MANAGER_MSG_PROG_SETTING_SYNC_ALL_DONE")
					|| action.equals("BLE_MANAGER_MSG_PROG_SETTING_DEL_ALL_DONE")
					|| action.equals("BLE_MANAGER_MSG_PROG_SETTING_UPDATE_DONE")) {
			} else if (action.equals("BLE_MANAGER_MSG_GET_CALIB_VAL_DONE")) {
				// The calibration factors are not in the intent; the broadcast only signals that
				// BleManager's static fields now hold them.
				TextView tvCalVal = (TextView) SettingsActivity.this.findViewById(R.id.id_tvCalVal);
				tvCalVal.setText("V: " + Float.toString(BleManager.flo_vFactor) + " I: "
						+ Float.toString(BleManager.flo_iFactor));
			} else if (action.equals("BLE_MANAGER_MSG_GET_CLOCK_DONE")) {
				TextView tvDateTime = (TextView) SettingsActivity.this.findViewById(R.id.id_tvDateTime);
				// Fields are joined without zero padding as year:dayOfYear (dayOfWeek)
				// hour:min:sec, so hour 9, minute 5 and second 7 end in "9:5:7".
				tvDateTime.setText(Integer.toString(BleManager.getClkYear) + ":"
						+ Integer.toString(BleManager.getClkDayOfYear) + " ("
						+ Integer.toString(BleManager.getClkDayOfWeek) + ") " + Integer.toString(BleManager.getClkHour)
						+ ":" + Integer.toString(BleManager.getClkMin) + ":" + Integer.toString(BleManager.getClkSec));
			} else if (action.equals("BLE_MANAGER_MSG_GET_HW_INFO_DONE")) {
				TextView tvHwInfo = (TextView) SettingsActivity.this.findViewById(R.id.id_tvChipInfo);
				// Values 2, 64 and 512 would show as "Rev. 2 Ram: 64K Flash: 512K"; the K suffix
				// is appended as is, with no unit conversion.
				tvHwInfo.setText("Rev. " + Integer.toString(BleManager.getHwInfoICVer) + " Ram: "
						+ Integer.toString(BleManager.getHwRamSize) + "K" + " Flash: "
						+ Integer.toString(BleManager.getHwFlashSize) + "K");
			} else if (action.equals("BLE_MANAGER_MSG_CLR_CALIB_VAL_DONE")) {
				Toast.makeText(SettingsActivity.this, "Clear calibration value is done!", Toast.LENGTH_LONG).show();
			} else if (action.equals("BLE_MANAGER_MSG_FACTORY_RESET_DONE")) {
				Toast.makeText(SettingsActivity.this, "Factory reset is done!", Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		// service
		mServiceIntent = new Intent(this, BleService.class);

		// get btDevice
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			btDev = (BluetoothDevice) bundle.getParcelable("KEY_BT_DEVICE");

			// Without extras the title stays at the layout default and btDev stays null.
			String strTitle = "Settings ";
			strTitle += "(" + btDev.getName() + ")";
			setTitle(strTitle);
		}

		btnGotoCalMode = (Button) findViewById(R.id.id_btnGoToCalibMode);
		btnGotoCalMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendCalModeCmd();
			}
		});

		btnGetCalVal = (Button) findViewById(R.id.id_btnGetCalVal);
		btnGetCalVal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendGetCalCmd();
			}
		});

		btnClrCalVal = (Button) findViewById(R.id.id_btnClrCalVal);
		btnClrCalVal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendClrCalValCmd();
			}
		});

		btnFactRst = (Button) findViewById(R.id.id_btnFactRst);
		btnFactRst.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendFactRstCmd();
			}
		});

		btnGotoDfuMode = (Button) findViewById(R.id.id_btnGoToDfuMode);
		btnGotoDfuMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendDfuCmd();
			}
		});

		btnGetClk = (Button) findViewById(R.id.id_btnGetClock);
		btnGetClk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendGetClkCmd();
			}
		});

		btnGetHwInfo = (Button) findViewById(R.id.id_btnGetHwInfo);
		btnGetHwInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendGetHwInfoCmd();
			}
		});

		// The firmware version is copied once at creation from BleManager's static string and is
		// not refreshed when later broadcasts arrive.
		TextView tvFwVer = (TextView) findViewById(R.id.id_tvFwVer);
		tvFwVer.setText(BleManager.StrFwVer);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The settings item is consumed but does nothing, the home arrow closes the screen, and
		// anything else goes to the default handling.
		boolean retVal = true;
		switch (item.getItemId()) {
		case R.id.action_settings:
			break;
		case android.R.id.home:
			this.finish();
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}

	/**
	 * Undoes onResume in reverse order of need: the receiver is unregistered first, then the
	 * service is told to drop mMessenger before the binding is released.
	 */
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);

		Log.i(TAG, "onPause");
		// Unregistering happens only while mService is set. Unbinding happens whenever onResume
		// bound, unless a failed send has unbound already.
		if (mBound) {
			// Cleared before the send, so even if the unregister message throws, a later onPause
			// will not unbind a second time.
			mBound = false;
			try {
				Message msg = Message.obtain(null, BleService.MSG_UNREGISTER);
				if (msg != null && mService != null) {
					msg.replyTo = mMessenger;
					mService.send(msg);
				}
			} catch (Exception e) {
				Log.w(TAG, "Error unregistering with BleService", e);
				mService = null;
			} finally {
				// Runs in finally so the binding made in onResume is released whether or not the
				// unregister message got through.
				unbindService(mConnection);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		// The receiver is live only between onResume and onPause, so results that arrive while the
		// screen is paused are not shown.
		IntentFilter filter = new IntentFilter("BLE_MANAGER_BC");
		registerReceiver(mReceiver, filter);

		// bind service
		bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
		// Set without checking bindService's result, because onPause only needs to know that a
		// bind was requested.
		mBound = true;
	}

	/**
	 * Holds the activity weakly so the Messenger given to the service does not keep a finished
	 * screen alive; it does not override handleMessage, so messages sent to mMessenger reach
	 * Handler's empty default.
	 */
	private class IncomingHandler extends Handler {
		private final WeakReference<SettingsActivity> mActivity;

		public IncomingHandler(SettingsActivity activity) {
			mActivity = new WeakReference<SettingsActivity>(activity);
		}
	}

	/**
	 * Appends the 8-byte header to buf; the caller must pass an empty list, since each send method
	 * later patches index 2 as the length. The command is split big-endian, so 0x1234 adds 0x12
	 * then 0x34 and any bits above 16 are dropped.
	 */
	public void handlerSendBuf(int cmd, ArrayList<Byte> buf) {
		buf.add(sendBufHdr_preamble);
		buf.add(sendBufHdr_preamble2);
		buf.add(sendBufHdr_len);
		buf.add(sendBufHdr_seg);
		buf.add(sendBufHdr_src);
		buf.add(sendBufHdr_des);
		buf.add((byte) ((cmd & 0xFF00) >> 8));
		buf.add((byte) (cmd & 0xFF));
	}

	// cmd
	public void sendCalModeCmd() {
		Bundle b;

		Message msg = Message.obtain(null, BleService.MSG_GATT_SEND_BYTES);
		// Taps made before the service connects, or after a failed send, fall through here and
		// send nothing.
		if (msg != null && mService != null) {
			// send command 0x000f
			ArrayList sendBuf = new ArrayList<Byte>();
			handlerSendBuf(BleManager.APP_CPP_CMD_CAL_MODE, sendBuf);
			// The end tag and a 0x00 checksum slot complete the frame before its size is measured.
			sendBuf.add(sendBufHdr_endTag);
			sendBuf.add((byte) 0x00);

			// len
			sendBuf.set(2, (byte) sendBuf.size());
			// checksum
			// For a 10-byte frame the index is 9, the last slot.
			sendBuf.set(sendBuf.size() - 1, BleManager.checkSumCalc2(sendBuf));

			b = new Bundle();
			// The service receives both the target address and the byte list, so each frame is
			// tied to the device this screen was opened for.
			b.putString("KEY_MAC_ADDRESSES", btDev.getAddress());
			b.putParcelableArrayList("KEY_SEND_BYTES_BUF", sendBuf);
			msg.obj = b;

			try {
				mService.send(msg);
			} catch (RemoteException e) {
				Log.w(TAG, "Lost connection to service", e);
				// On a lost connection the binding is dropped and both flags are cleared, so
				// onPause skips unbinding and later taps do nothing until the next onResume binds
				// again.
				unbindService(mConnection);
				mBound = false;
				mService = null;
			}
		}
	}

	// cmd
	public void sendGetCalCmd() {
		Bundle b;

		Message msg = Message.obtain(null, BleService.MSG_GATT_SEND_BYTES);
		if (msg != null && mService != null) {
			// send command 0x0010
			ArrayList sendBuf = new ArrayList<Byte>();
			// Same frame as the calibration-mode command with a different command code; the values
			// arrive later through GET_CALIB_VAL_DONE.
			handlerSendBuf(BleManager.APP_CPP_CMD_GET_CALIB_VAL, sendBuf);
			sendBuf.add(sendBufHdr_endTag);
			sendBuf.add((byte) 0x00);

			// len
			sendBuf.set(2, (byte) sendBuf.size());
			// checksum
			sendBuf.set(sendBuf.size() - 1, BleManager.checkSumCalc2(sendBuf));

			b = new Bundle();
			b.putString("KEY_MAC_ADDRESSES", btDev.getAddress());
			b.putParcelableArrayList("KEY_SEND_BYTES_BUF", sendBuf);
			msg.obj = b;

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

	// cmd
	public void sendClrCalValCmd() {
		Bundle b;

		Message msg = Message.obtain(null, BleService.MSG_GATT_SEND_BYTES);
		if (msg != null && mService != null) {
			// send command 0x0011
			ArrayList sendBuf = new ArrayList<Byte>();
			// The receiver answers CLR_CALIB_VAL_DONE with a toast; the frame is built exactly as
			// in sendCalModeCmd.
			handlerSendBuf(BleManager.APP_CPP_CMD_CLR_CALIB_VAL, sendBuf);
			sendBuf.add(sendBufHdr_endTag);
			sendBuf.add((byte) 0x00);

			// len
			sendBuf.set(2, (byte) sendBuf.size());
			// checksum
			sendBuf.set(sendBuf.size() - 1, BleManager.checkSumCalc2(sendBuf));

			b = new Bundle();
			b.putString("KEY_MAC_ADDRESSES", btDev.getAddress());
			b.putParcelableArrayList("KEY_SEND_BYTES_BUF", sendBuf);
			msg.obj = b;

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

	// cmd
	public void sendFactRstCmd() {
		Bundle b;

		Message msg = Message.obtain(null, BleService.MSG_GATT_SEND_BYTES);
		if (msg != null && mService != null) {
			// send command 0x0012
			ArrayList sendBuf = new ArrayList<Byte>();
			// Its completion is reported through FACTORY_RESET_DONE, which shows a toast rather
			// than closing the screen.
			handlerSendBuf(BleManager.APP_CPP_CMD_FACTORY_RESET, sendBuf);
			sendBuf.add(sendBufHdr_endTag);
			sendBuf.add((byte) 0x00);

			// len
			sendBuf.set(2, (byte) sendBuf.size());
			// checksum
			sendBuf.set(sendBuf.size() - 1, BleManager.checkSumCalc2(sendBuf));

			b = new Bundle();
			b.putString("KEY_MAC_ADDRESSES", btDev.getAddress());
			b.putParcelableArrayList("KEY_SEND_BYTES_BUF", sendBuf);
			msg.obj = b;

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

	// cmd
	public void sendDfuCmd() {
		Bundle b;

		Message msg = Message.obtain(null, BleService.MSG_GATT_SEND_BYTES);
		if (msg != null && mService != null) {
			// send command 0x0013
			ArrayList sendBuf = new ArrayList<Byte>();
			// No broadcast action for this command is handled by the receiver, so the screen shows
			// nothing when it completes.
			handlerSendBuf(BleManager.APP_CPP_CMD_DFU_MODE, sendBuf);
			sendBuf.add(sendBufHdr_endTag);
			sendBuf.add((byte) 0x00);

			// len
			sendBuf.set(2, (byte) sendBuf.size());
			// checksum
			sendBuf.set(sendBuf.size() - 1, BleManager.checkSumCalc2(sendBuf));

			b = new Bundle();
			b.putString("KEY_MAC_ADDRESSES", btDev.getAddress());
			b.putParcelableArrayList("KEY_SEND_BYTES_BUF", sendBuf);
			msg.obj = b;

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

	// cmd
	public void sendGetClkCmd() {
		Bundle b;

		Message msg = Message.obtain(null, BleService.MSG_GATT_SEND_BYTES);
		if (msg != null && mService != null) {
			// send command 0x0014
			ArrayList sendBuf = new ArrayList<Byte>();
			// The reply fills BleManager's clock fields, which the receiver formats once
			// GET_CLOCK_DONE arrives.
			handlerSendBuf(BleManager.APP_CPP_CMD_GET_CLOCK, sendBuf);
			sendBuf.add(sendBufHdr_endTag);
			sendBuf.add((byte) 0x00);

			// len
			sendBuf.set(2, (byte) sendBuf.size());
			// checksum
			sendBuf.set(sendBuf.size() - 1, BleManager.checkSumCalc2(sendBuf));

			b = new Bundle();
			b.putString("KEY_MAC_ADDRESSES", btDev.getAddress());
			b.putParcelableArrayList("KEY_SEND_BYTES_BUF", sendBuf);
			msg.obj = b;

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

	// cmd
	public void sendGetHwInfoCmd() {
		Bundle b;

		Message msg = Message.obtain(null, BleService.MSG_GATT_SEND_BYTES);
		if (msg != null && mService != null) {
			// send command 0x0015
			ArrayList sendBuf = new ArrayList<Byte>();
			// The reply fills the revision, RAM and flash sizes that the receiver shows on
			// GET_HW_INFO_DONE.
			handlerSendBuf(BleManager.APP_CPP_CMD_GET_HW_INFO, sendBuf);
			sendBuf.add(sendBufHdr_endTag);
			sendBuf.add((byte) 0x00);

			// len
			sendBuf.set(2, (byte) sendBuf.size());
			// checksum
			sendBuf.set(sendBuf.size() - 1, BleManager.checkSumCalc2(sendBuf));

			b = new Bundle();
			b.putString("KEY_MAC_ADDRESSES", btDev.getAddress());
			b.putParcelableArrayList("KEY_SEND_BYTES_BUF", sendBuf);
			msg.obj = b;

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

	// service connection
	private ServiceConnection mConnection = new ServiceConnection() {
		// Registers mMessenger with the service on every bind. If the message cannot be sent,
		// mService is cleared, so onPause will not try to unregister.
		public void onServiceConnected(ComponentName className, IBinder service) {
			// A new Messenger is made on each bind, since the binder from an earlier binding is
			// not reused.
			mService = new Messenger(service);
			try {
				Message msg = Message.obtain(null, BleService.MSG_REGISTER);
				if (msg != null) {
					msg.replyTo = mMessenger;
					mService.send(msg);
				} else {
					// Without a register message mService is cleared, so send methods stay
					// inactive and onPause skips unregistering.
					mService = null;
				}
			} catch (Exception e) {
				Log.w(TAG, "Error connecting to BleService", e);
				mService = null;
			}
		}

		// Clearing mService makes onPause skip unregistering.
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};
}
