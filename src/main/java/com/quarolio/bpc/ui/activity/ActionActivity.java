/*
 * Shows one BLE device's power state as a switch and sends switch-control frames for it to
 * BleService through a Messenger. onResume registers a broadcast receiver and binds the service;
 * once connected the activity registers its own messenger, and onPause unregisters and unbinds.
 * Toggling the switch builds a frame with handlerSendBuf and sendPwrCtrlCmd, while
 * "BLE_MANAGER_MSG_SYS_REPORT" broadcasts for the same address update the switch from
 * BleManager.sockStatusLst. The flag bol_skipOnChangeEvent keeps such programmatic updates from
 * sending a command back.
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
import android.widget.CompoundButton;
import android.widget.Switch;

import com.quarolio.bpc.R;
import com.quarolio.bpc.ble.BleManager;
import com.quarolio.bpc.ble.BleService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ActionActivity extends Activity {
    public static final String TAG = "ActionActivity";
    /**
     * Null until onServiceConnected sets it, and again after a failed send or a disconnect;
     * sendPwrCtrlCmd and onPause send nothing while it is null.
     */
    private Messenger mService = null;
    /**
     * Tracks whether the binding from onResume is still held, so unbindService runs at most once
     * per bind.
     */
    private boolean mBound = false;
    private BluetoothDevice btDev;
    private Intent mServiceIntent;
    private Switch swPwrOnOff;
    /**
     * Sent as replyTo in both the register and unregister messages; built in the constructor
     * because the field is final.
     */
    private final Messenger mMessenger;
    /**
     * Set just before a programmatic setChecked so the listener ignores the resulting event
     * instead of sending a command.
     */
    private boolean bol_skipOnChangeEvent = false;
    /**
     * Header bytes that handlerSendBuf writes in this order: two preamble bytes, a length
     * placeholder, segment, source and destination; sendBufHdr_endTag follows the payload.
     */
    private final byte sendBufHdr_preamble = (byte) 0xFF;
    private final byte sendBufHdr_preamble2 = (byte) 0xA5;
    private final byte sendBufHdr_len = (byte) 0xFF;
    private final byte sendBufHdr_seg = (byte) 0x01;
    private final byte sendBufHdr_src = (byte) 0x0;
    private final byte sendBufHdr_des = (byte) 0xFF;
    private final byte sendBufHdr_endTag = (byte) 0x5A;

    public ActionActivity() {
        mMessenger = new Messenger(new IncomingHandler(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action);
        mServiceIntent = new Intent(this, BleService.class);
        // The device arrives as the "KEY_BT_DEVICE" parcelable extra; its address keys both the
        // status lookup and every frame sent.
        Bundle b = getIntent().getExtras();
        if(b!=null) {
            btDev = b.getParcelable("KEY_BT_DEVICE");
            String strTitle = "Action (" + btDev.getName() + ")";
            this.setTitle(strTitle);
        }
        swPwrOnOff = (Switch) findViewById(R.id.id_switch1);
        boolean[] bol_checked = BleManager.sockStatusLst.get(btDev.getAddress());
        // Index 0 of the device's status array becomes the switch state; this runs before the
        // listener is attached, so it sends nothing.
        swPwrOnOff.setChecked(bol_checked[0]);

        swPwrOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(bol_skipOnChangeEvent){
                    bol_skipOnChangeEvent = false;
                }else{
                    if (isChecked) {
                        sendPwrCtrlCmd((byte) 1);
                    } else {
                        sendPwrCtrlCmd((byte) 0);
                    }
                }
            }
        });

    }

    /**
     * Appends the 8-byte header, then the command high byte before the low byte, e.g. cmd 0x0102
     * adds 0x01 then 0x02. The list must start empty, because the caller overwrites index 2 with
     * the length and the last index with the checksum.
     */
    public void handlerSendBuf(int cmd, ArrayList<Byte> al){

        al.add(sendBufHdr_preamble);
        al.add(sendBufHdr_preamble2);
        al.add(sendBufHdr_len);
        al.add(sendBufHdr_seg);
        al.add(sendBufHdr_src);
        al.add(sendBufHdr_des);
        al.add((byte)((cmd&0xFF00)>>8));
        al.add((byte)(cmd&0xFF));
    }

    public void sendPwrCtrlCmd(byte pwrOnOff){

        // Builds a 12-byte frame: 8 header bytes, the power byte, a sequence byte left 0, the end
        // tag and the checksum; with no service connection nothing is sent.
        Message msg = Message.obtain(null, BleService.MSG_GATT_SEND_BYTES);

        if(msg!=null && mService!=null){
            ArrayList sendBuf = new ArrayList<Byte>();
            handlerSendBuf(BleManager.APP_CPP_CMD_SWITCH_CTRL, sendBuf);
            sendBuf.add(pwrOnOff);
            sendBuf.add((byte)0);   //auto sn
            sendBuf.add(sendBufHdr_endTag);
            sendBuf.add((byte)0);   //sum checksum
            // The length is written after all bytes are added, giving 12, and before the checksum
            // so the checksum covers the final length; the checksum slot is still 0 when
            // checkSumCalc2 reads the list.
            sendBuf.set(2, (byte)sendBuf.size());
            sendBuf.set(sendBuf.size() - 1, BleManager.checkSumCalc2(sendBuf));

            Bundle b = new Bundle();
            // The service receives the target address and the frame bytes under these two keys in
            // a Bundle carried as msg.obj.
            b.putString("KEY_MAC_ADDRESSES", btDev.getAddress());
            b.putParcelableArrayList("KEY_SEND_BYTES_BUF", sendBuf);
            msg.obj = b;

            try {
                mService.send(msg);
            } catch (RemoteException e) {
                Log.w(TAG, "Lost connection to service", e);
                // The binding is released here and mBound cleared so onPause does not unbind a
                // second time.
                unbindService(mConnection);
                mBound = false;
                mService = null;
            }

        }
    }

    private class IncomingHandler extends Handler {
        /**
         * A weak reference keeps a pending handler from holding the activity in memory after it is
         * destroyed.
         */
        private final WeakReference<ActionActivity> mActivity;

        public IncomingHandler(ActionActivity activity) {
            mActivity = new WeakReference<ActionActivity>(activity);
        }

    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Wraps the binder and at once sends MSG_REGISTER with this activity's messenger as
            // replyTo; if no message can be obtained the service reference is dropped.
            mService = new Messenger(service);
            try {
                // register this activity's messenger with the service
                Message msg = Message.obtain(null, BleService.MSG_REGISTER);
                if (msg != null) {
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                    Log.w(TAG, "test ");
                }
                else{
                    mService = null;
                }
            } catch (Exception e) {
                // Service has crashed before we could even do anything with it
                mService = null;
                Log.w(TAG, "Error connecting to BleService", e);
            }
        }
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // Broadcasts are received only while resumed, since onPause unregisters the receiver.
        IntentFilter filter = new IntentFilter("BLE_MANAGER_BC");
        registerReceiver(mReceiver, filter);
        bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
        mBound = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister the recevier
        unregisterReceiver(mReceiver);
        Log.i(TAG, "onPause");
        // The binding from onResume is released whether or not the service connected; a failed
        // send has released it already. Unregistering needs a connection.
        if (mBound) {
            mBound = false;
            try {
                // unregister this activity's messenger from the service
                Message msg = Message.obtain(null, BleService.MSG_UNREGISTER);
                if (msg != null && mService != null) {
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                }
            } catch (Exception e) {
                // Something went wrong, the service might have crashed
                Log.w(TAG, "Error unregistering with BleService", e);
                mService = null;
            } finally {
                // finally makes the unbind happen even when sending MSG_UNREGISTER throws.
                unbindService(mConnection);
            }
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String str = intent.getStringExtra("BLE_MANAGER_BC");
            // Reads the message kind from the extra named like the action, and the reporting
            // device from "KEY_BT_DEVICE".
            BluetoothDevice btDevTemp = (BluetoothDevice) intent.getExtras().getParcelable("KEY_BT_DEVICE");
            Log.i(TAG, "BroadcastReceiver mReceiver " + str);

            if(str.equals("BLE_MANAGER_MSG_SYS_REPORT")){
                // Reports for other devices are ignored, so only this activity's device updates
                // the switch.
                if(btDevTemp.getAddress().equals(btDev.getAddress())) {
                    bol_skipOnChangeEvent = true;   //work around here otherwise setChecked will trigger OnChange
                    // event and then send a power command back to the device
                    // use this flag for workaround this issue
                    swPwrOnOff = (Switch) findViewById(R.id.id_switch1);
                    boolean[] bol_checked = BleManager.sockStatusLst.get(btDevTemp.getAddress());
                    swPwrOnOff.setChecked(bol_checked[0]);
                    // An unchanged state fires no event, so the flag is cleared here.
                    bol_skipOnChangeEvent = false;
                }
            }

        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_action, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed without any action, while the home button closes the
        // activity.
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
