/*
 * Lets the user switch a Bluetooth device's sleep timer on or off, with a duration chosen from
 * five radio buttons, by sending a byte frame through BleService. onResume binds to the service
 * and registers a broadcast receiver. onServiceConnected sends a register message whose reply
 * target is mMessenger, and onPause unregisters and unbinds. Each button click builds the frame
 * with handlerSendBuf and sendSleepTimerCmd, records the requested state in
 * BleManager.sleepTimerStatusLst under the device address, and sets a pending flag. The receiver
 * clears that flag when a set-done broadcast arrives, and onCreate reads the initial status text
 * from the same map.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quarolio.bpc.R;
import com.quarolio.bpc.ble.BleManager;
import com.quarolio.bpc.ble.BleService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SleepTimerActivity extends Activity {
    public static final String TAG = "SleepTimerActivity";
    Button btn_off;
    Button btn_on;
    RadioGroup radioGroup;
    RadioButton m15minRb;
    RadioButton m30minRb;
    RadioButton m45minRb;
    RadioButton m1hrRb;
    RadioButton m2hrRb;
    /**
     * Set only in onServiceConnected and cleared on disconnect, on a failed register or on a
     * failed send; sendSleepTimerCmd and onPause send only while it is non-null.
     */
    private Messenger mService = null;
    /**
     * True from bindService in onResume until onPause or a failed send unbinds, so each bind is
     * released at most once.
     */
    private boolean mBound = false;
    private BluetoothDevice btDev;
    private Intent mServiceIntent;
    /**
     * Duration in minutes, sent in the last two payload bytes. The radio group updates it, and it
     * is kept between clicks. It starts at the 15-minute choice that the layout shows checked.
     */
    private int radioTimeDur = 15;
    /**
     * Pending flags: a click sets one, and the next set-done broadcast clears it and shows the
     * matching status text.
     */
    private boolean sleepTimerSetOn = false;
    private boolean sleepTimerSetOff = false;
    TextView tvSleepTimerStatus;
    public SleepTimerActivity() {
        // mMessenger is final and built once here, so the register and unregister messages carry
        // the same reply target.
        mMessenger = new Messenger(new IncomingHandler(this));
    }
    // Reply target handed to the service; no incoming messages are handled.
    private class IncomingHandler extends Handler {
        private final WeakReference<SleepTimerActivity> mActivity;

        public IncomingHandler(SleepTimerActivity activity) {
            mActivity = new WeakReference<SleepTimerActivity>(activity);
        }
    }
    private final Messenger mMessenger;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String strIntent = intent.getStringExtra("BLE_MANAGER_BC");
            final BluetoothDevice device = intent.getExtras().getParcelable("KEY_BT_DEVICE");
            Log.i(TAG, "BroadcastReceiver mReceiver " + strIntent);
            // If both flags are pending, for example after an ON click and then an OFF click
            // before any broadcast, both are cleared and the OFF text, set last, is what shows.
            if (strIntent.equals("BLE_MANAGER_MSG_SLEEP_TIMER_SET_DONE")) {
                if (sleepTimerSetOn) {
                    sleepTimerSetOn = false;
                    tvSleepTimerStatus.setText("Sleep timer currently is ON");
                }
                if (sleepTimerSetOff) {
                    sleepTimerSetOff = false;
                    tvSleepTimerStatus.setText("Sleep timer currently is OFF");
                }
            }
        }
    };
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            try {
                // Any failure here, including a null message, leaves mService null, so later
                // commands are skipped until the next connection.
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
     * Frame header bytes, which handlerSendBuf writes in this order; the length byte is a
     * placeholder that sendSleepTimerCmd overwrites with the real size.
     */
    private final byte sendBufHdr_preamble = (byte) 0xFF;
    private final byte sendBufHdr_preamble2 = (byte) 0xA5;
    private final byte sendBufHdr_len = (byte) 0xFF;
    private final byte sendBufHdr_seg = (byte) 0x01;
    private final byte sendBufHdr_src = (byte) 0x00;
    private final byte sendBufHdr_des = (byte) 0xFF;
    private final byte sendBufHdr_endTag = (byte) 0x5A;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sleep_timer);
        mServiceIntent = new Intent(this, BleService.class);

        // Getting the intent information
        final Bundle extras = getIntent().getExtras();
        if(extras != null) {
            btDev = extras.getParcelable("KEY_BT_DEVICE");
            String strTitle = "Sleep timer (" + btDev.getName() + ")";
            setTitle(strTitle);
        }
        // Turns the sleep timer on with the selected duration
        btn_on = (Button) findViewById(R.id.id_btnOn);
        btn_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pending flag is set before the send and stays set if mService is null and
                // nothing goes out.
                sleepTimerSetOn = true;
                sendSleepTimerCmd((byte) 0x01, radioTimeDur);
            }
        });
        btn_off = (Button) findViewById(R.id.id_btnOff);
        btn_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sleepTimerSetOff = true;
                // The off command still carries the current radio duration in its last two data
                // bytes.
                sendSleepTimerCmd((byte) 0x00, radioTimeDur);
            }
        });
        radioGroup = (RadioGroup) findViewById(R.id.id_RadioButtonGp);
        m15minRb = (RadioButton) findViewById(R.id.id_15minRadioButton);
        m30minRb = (RadioButton) findViewById(R.id.id_30minRadioButton);
        m45minRb = (RadioButton) findViewById(R.id.id_45minRadioButton);
        m1hrRb = (RadioButton) findViewById(R.id.id_1hrRadioButton);
        m2hrRb = (RadioButton) findViewById(R.id.id_2hrRadioButton);

       // Only these five ids change radioTimeDur; any other id keeps the last value.
       radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
           @Override
           public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
               if(checkedId == m15minRb.getId()) {
                   radioTimeDur = 15;
               } else if (checkedId == m30minRb.getId()) {
                   radioTimeDur = 30;
               } else if (checkedId == m45minRb.getId()) {
                   radioTimeDur = 45;
               } else if (checkedId == m1hrRb.getId()) {
                   radioTimeDur = 60;
               } else if (checkedId == m2hrRb.getId()) {
                   radioTimeDur = 120;
               }
           }
       });
        tvSleepTimerStatus = (TextView) findViewById(R.id.id_sleeptimerTv);
        // Reads index 0 of the boolean array stored for this device address, which
        // sendSleepTimerCmd writes with the last requested on/off state.
        if (BleManager.sleepTimerStatusLst.get(btDev.getAddress())[0])
            tvSleepTimerStatus.setText("Sleep timer currently is ON");
        else
            tvSleepTimerStatus.setText("Sleep timer currently is OFF");

    }

    // send by bytes
    public void handlerSendBuf(int cmd, ArrayList<Byte> al) {
        // Appends eight header bytes: six constants, then cmd big-endian as high and low byte. A
        // cmd of 0x0123 gives 0x01 then 0x23, and bits above the low 16 are dropped.
        al.add(sendBufHdr_preamble); al.add(sendBufHdr_preamble2);
        al.add(sendBufHdr_len); al.add(sendBufHdr_seg);
        al.add(sendBufHdr_src); al.add(sendBufHdr_des);
        al.add((byte)((cmd & 0xFF00) >> 8));
        al.add((byte)(cmd & 0x00FF));

    }
    public void sendSleepTimerCmd(final byte sleepTimerOnOff, final int timeDur)
    {
        // Nothing is built or sent unless a message was obtained and the service is connected, so
        // clicks before onServiceConnected are dropped without notice.
        Message msg = Message.obtain(null, BleService.MSG_GATT_SEND_BYTES);
        if(msg != null && mService != null) {
            ArrayList sendBuf = new ArrayList<>();
            handlerSendBuf(BleManager.APP_CPP_CMD_SLEEP_TIMER, sendBuf);
            // The payload after the header is a zero byte, the on/off flag, then the duration
            // big-endian: 120 minutes gives 0x00 0x78 and 15 gives 0x00 0x0F. The end tag and a
            // zero checksum slot follow.
            sendBuf.add((byte)0x00); sendBuf.add(sleepTimerOnOff); sendBuf.add((byte) ((timeDur & 0xFF00) >> 8));
            sendBuf.add((byte)(timeDur & 0x00FF)); sendBuf.add(sendBufHdr_endTag); sendBuf.add((byte) 0x00);
            // The length slot at index 2 gets the full frame size: 8 header bytes plus 6 payload
            // bytes makes 14.
            sendBuf.set(2, (byte) sendBuf.size());
            // checkSumCalc2 runs while the last byte is still zero, and its result replaces that
            // slot.
            sendBuf.set(sendBuf.size() - 1, BleManager.checkSumCalc2(sendBuf));
            final Bundle bundle = new Bundle();
            bundle.putString("KEY_MAC_ADDRESSES", btDev.getAddress());
            bundle.putParcelableArrayList("KEY_SEND_BYTES_BUF", sendBuf);
            // Only index 0 is set. The map entry for this address is replaced before the send, so
            // it holds the requested state, not a confirmed one.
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
                // Unbinding here and clearing mBound keeps onPause from unbinding a second time.
                unbindService(mConnection);
                mBound = false;
                mService = null;
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // The filter action is the same string as the extra key that the receiver reads to get the
        // event name.
        final IntentFilter filter = new IntentFilter("BLE_MANAGER_BC");
        registerReceiver(mReceiver, filter);
        bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
        mBound = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // This pairs with registerReceiver in onResume, so each resume and pause cycle registers
        // and unregisters once.
        unregisterReceiver(mReceiver);
        Log.i(TAG, "onPause");
        // The what 2 message goes only while a connection is held. If onServiceConnected
        // cleared mService, nothing is sent, but the binding from onResume is still released.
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sleep_timer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is reported as handled but does nothing; home closes the screen,
            // and other items go to the base class.
            consumed = true;
        } else {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    consumed = true;
                    break;
                default:
                    consumed = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return consumed;
    }
}
