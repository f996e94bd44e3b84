/*
 * Sends sleep timer on and off commands for one Bluetooth device through BleService, with the
 * duration picked from a six-entry NumberPicker. It uses the same frame layout and service binding
 * as the radio-button sleep timer screen. onResume binds and registers the broadcast receiver, and
 * onPause unregisters and unbinds. The register message carries mMessenger as its reply target,
 * and each command also stores the requested on/off state in BleManager.sleepTimerStatusLst under
 * the device address. The play and stop images change the play icon after each click, while the
 * receiver only clears pending flags and changes no view.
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
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.quarolio.bpc.R;
import com.quarolio.bpc.ble.BleManager;
import com.quarolio.bpc.ble.BleService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SleepTimerActivity2 extends Activity {
    public static final String TAG = SleepTimerActivity2.class.getSimpleName();
    ImageView mStopImageView, mPlayImageView;
    NumberPicker mCountdownNumberPicker;
    /**
     * Set in onServiceConnected and cleared on disconnect, on a failed register or on a failed
     * send; commands go out only while it is non-null.
     */
    private Messenger mService = null;
    /**
     * True from bindService in onResume until onPause or a failed send unbinds, so each bind is
     * released at most once.
     */
    private boolean mBound = false;
    private BluetoothDevice btDev;
    private Intent mServiceIntent;
    private boolean sleepTimerSetOn = false;
    /**
     * Minute values shown by the picker; the picker's index 0 to 5 selects one, and the chosen
     * string is parsed to an int before sending.
     */
    private String[] mTimeDur;
    private boolean sleepTimerSetOff = false;
    public SleepTimerActivity2() {
        mMessenger = new Messenger(new IncomingHandler(this));
    }
    // Reply target handed to the service; no incoming messages are handled.
    private class IncomingHandler extends Handler {
        private final WeakReference<SleepTimerActivity2> mActivity;

        public IncomingHandler(SleepTimerActivity2 activity) {
            mActivity = new WeakReference<SleepTimerActivity2>(activity);
        }
    }
    private final Messenger mMessenger;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String strIntent = intent.getStringExtra("BLE_MANAGER_BC");
            final BluetoothDevice device = intent.getExtras().getParcelable("KEY_BT_DEVICE");
            Log.i(TAG, "BroadcastReceiver mReceiver " + strIntent);
            // A set-done broadcast clears whichever pending flags are set.
            if (strIntent.equals("BLE_MANAGER_MSG_SLEEP_TIMER_SET_DONE")) {
                if (sleepTimerSetOn) {
                    sleepTimerSetOn = false;
                }
                if (sleepTimerSetOff) {
                    sleepTimerSetOff = false;
                }
            }
        }
    };
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            try {
                // Any failure here, including a null message, leaves mService null, so sends are
                // skipped until the next connection.
                Message msg = Message.obtain(null, BleService.MSG_REGISTER);
                if (msg != null) {
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } else
                    mService = null;
            } catch (Exception e) {
                Log.w(TAG, "Error connecting to BleService", e);
                mService = null;
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };
    /**
     * Frame header bytes in write order; the length byte is a placeholder that sendSleepTimerCmd
     * overwrites with the real frame size.
     */
    private final byte sendBufHdr_preamble = (byte) 0xFF;
    private final byte sendBufHdr_preamble2 = (byte) 0xA5;
    private final byte sendBufHdr_len = (byte) 0xFF;
    private final byte sendBufHdr_seg = (byte) 0x01;
    private final byte sendBufHdr_src = (byte) 0x00;
    private final byte sendBufHdr_des = (byte) 0xFF;
    private final byte sendBufHdr_endTag = (byte) 0x5A;

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        final IntentFilter filter = new IntentFilter("BLE_MANAGER_BC");
        registerReceiver(mReceiver, filter);
        bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
        mBound = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(mReceiver);
        Log.i(TAG, "onPause");
        // The what 2 message goes only while a connection is held; the unbind follows every bind.
        if (mBound) {
            mBound = false;
            try {
                final Message msg = Message.obtain(null, BleService.MSG_UNREGISTER);
                if (msg != null && mService != null) {
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                }
            } catch (Exception e) {
                Log.w(TAG, "Error unregistering with BleService", e);
                mService = null;
            } finally {
                unbindService(mConnection);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_timer2);
        mServiceIntent = new Intent(this, BleService.class);

        // Getting the intent information
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            btDev = extras.getParcelable("KEY_BT_DEVICE");
            String strTitle = "Sleep timer (" + btDev.getName() + ")";
            setTitle(strTitle);
        }
        mTimeDur = new String[]{"15", "30", "45", "60", "90", "120"};
        mCountdownNumberPicker = (NumberPicker) findViewById(R.id.countdownNumberPicker);
        mCountdownNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // A min of 0 and a max of 5 match the six entries of mTimeDur, so getValue() always
        // indexes within the array.
        mCountdownNumberPicker.setMinValue(0);
        mCountdownNumberPicker.setMaxValue(5);
        mCountdownNumberPicker.setDisplayedValues(mTimeDur);
        mCountdownNumberPicker.setWrapSelectorWheel(true);
        mPlayImageView = (ImageView) findViewById(R.id.playImageView);
        // Start the sleep timer with the picked duration
        mPlayImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Index 4 shows "90", which parses to 90 and goes out as 0x00 0x5A in the duration
                // bytes.
                sendSleepTimerCmd((byte) 0x01, Integer.parseInt(mTimeDur[mCountdownNumberPicker.getValue()]));
                // The icon changes even when mService is null and nothing was sent.
                mPlayImageView.setImageResource(R.drawable.play_button);
            }
        });
        mStopImageView = (ImageView) findViewById(R.id.stopImageView);
        mStopImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stop sends flag 0x00 along with the currently picked duration.
                sendSleepTimerCmd((byte) 0x00, Integer.parseInt(mTimeDur[mCountdownNumberPicker.getValue()]));
                mPlayImageView.setImageResource(R.drawable.play_white_button);
            }
        });
    }

    // send by bytes
    public void handlerSendBuf(int cmd, ArrayList<Byte> al) {
        // Appends eight header bytes: six constants, then cmd big-endian. A cmd of 0x0123 gives
        // 0x01 then 0x23, and bits above the low 16 are dropped.
        al.add(sendBufHdr_preamble);
        al.add(sendBufHdr_preamble2);
        al.add(sendBufHdr_len);
        al.add(sendBufHdr_seg);
        al.add(sendBufHdr_src);
        al.add(sendBufHdr_des);
        al.add((byte) ((cmd & 0xFF00) >> 8));
        al.add((byte) (cmd & 0x00FF));

    }

    public void sendSleepTimerCmd(final byte sleepTimerOnOff, final int timeDur) {
        Message msg = Message.obtain(null, BleService.MSG_GATT_SEND_BYTES);
        // Nothing is built or sent unless a message was obtained and the service is connected.
        if (msg != null && mService != null) {
            ArrayList sendBuf = new ArrayList<>();
            handlerSendBuf(BleManager.APP_CPP_CMD_SLEEP_TIMER, sendBuf);
            // A zero byte, the on/off flag, the duration high and low bytes, the end tag and a
            // zero checksum slot follow the header.
            sendBuf.add((byte) 0x00);
            sendBuf.add(sleepTimerOnOff);
            sendBuf.add((byte) ((timeDur & 0xFF00) >> 8));
            sendBuf.add((byte) (timeDur & 0x00FF));
            sendBuf.add(sendBufHdr_endTag);
            sendBuf.add((byte) 0x00);
            // The length slot at index 2 becomes the full frame size: 8 header bytes plus 6
            // payload bytes makes 14.
            sendBuf.set(2, (byte) sendBuf.size());
            // checkSumCalc2 runs while the last byte is still zero, and its result replaces that
            // slot.
            sendBuf.set(sendBuf.size() - 1, BleManager.checkSumCalc2(sendBuf));
            final Bundle bundle = new Bundle();
            bundle.putString("KEY_MAC_ADDRESSES", btDev.getAddress());
            bundle.putParcelableArrayList("KEY_SEND_BYTES_BUF", sendBuf);
            // Only index 0 is set. The entry is replaced before the send, so it records the
            // request whether or not the send succeeds.
            boolean[] status = new boolean[4];
            if (sleepTimerOnOff == (byte) 0x01)
                status[0] = true;
            else
                status[0] = false;

            BleManager.sleepTimerStatusLst.put(btDev.getAddress(), status);
            msg.obj = bundle;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                Log.w(TAG, "Lost connection to service", e);
                // Unbinding here and clearing mBound keeps onPause from unbinding again.
                unbindService(mConnection);
                mBound = false;
                mService = null;
            }
        }
    }


}
