/*
 * Shows a live monitoring value for one Bluetooth device passed in the KEY_BT_DEVICE extra. Each
 * onResume registers a broadcast receiver and binds to BleService. Once connected, the activity
 * registers mMessenger and sends a monitoring-on frame, and onPause sends a monitoring-off frame
 * before it unregisters and unbinds. handlerSendBuf and sendMonitoringCmd build these frames as
 * byte lists and send them to the service together with the device address. Report broadcasts
 * trigger a refresh of the shown number, which is read from BleManager.monitoringVal.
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
import android.widget.TextView;

import com.quarolio.bpc.R;
import com.quarolio.bpc.ble.BleManager;
import com.quarolio.bpc.ble.BleService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MonitoringActivity extends Activity {
    public static final String TAG = "SleepTimerActivity";

    // ----- member variables --------------------

    private Messenger mService = null;
    /**
     * Set in onResume before the connection completes. onPause clears it, and so does
     * sendMonitoringCmd after a send failure, by which point it has already unbound.
     */
    private boolean mBound = false;

    private BluetoothDevice btDev;

    private Intent mServiceIntent;

    // updates the shown value on monitoring reports
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getStringExtra("BLE_MANAGER_BC");
            BluetoothDevice bleDevice = intent.getExtras().getParcelable("KEY_BT_DEVICE");

            Log.i(TAG, "BroadcastReceiver mReceiver " + strAction);
            if(strAction.equals("BLE_MANAGER_MSG_ACK_MONITORING_MODE"))
            {

            }
            // The broadcast only signals a new report. The number shown is whatever
            // BleManager.monitoringVal holds when the broadcast is received.
            if(strAction.equals("BLE_MANAGER_MSG_ACK_MONITORING_VAL_REPORT"))
            {
                TextView tvMonitoringVal = (TextView) findViewById(R.id.id_tvWatt);
                tvMonitoringVal.setText(String.valueOf(BleManager.monitoringVal));
            }

        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service ) {
            // when starting the activity, we need to register to the BleService
            mService = new Messenger(service);
            try {
                // register client
                Message msg = Message.obtain(null, BleService.MSG_REGISTER);
                if ( msg != null ) {

                    msg.replyTo = mMessenger;
                    // The registration goes first and the start command second, both through the
                    // same Messenger.
                    mService.send(msg);

                    // send start monitoring command
                    sendMonitoringCmd((byte) 0x1);
                }
                else {
                    mService = null;
                }
            }
            catch (Exception e) {
                Log.w(TAG, "Error connecting to BleService", e);
                mService = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    // ----- methods ----------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitoring);

        mServiceIntent = new Intent(this, BleService.class);

        Bundle b = getIntent().getExtras();
        // update the data if we have a new one
        if (b != null) {
            btDev = b.getParcelable("KEY_BT_DEVICE");
            String strTitle = "Monitoring (" +btDev.getName()+")";
            setTitle(strTitle);
        }
    }

    /**
     * Appends the eight-byte frame header to the caller's list: two preamble bytes, a length
     * placeholder at index 2, then segment, source and destination bytes, then the command id with
     * the high byte first. For example, an id of 0x0102 adds 0x01 and then 0x02. The list must
     * start empty, because sendMonitoringCmd later overwrites index 2 with the total length.
     */
    public void handlerSendBuf(int aCmdId, ArrayList<Byte> sendBuf) {

        sendBuf.add(sendBufHdr_preamble);
        sendBuf.add(sendBufHdr_preamble2);
        // length, filled in later
        sendBuf.add(sendBufHdr_len);

        // seg count
        sendBuf.add(sendBufHdr_seg);

        // source id
        sendBuf.add(sendBufHdr_src);

        // destination id
        sendBuf.add(sendBufHdr_des);

        // command id
        sendBuf.add((byte) ((aCmdId & 0xFF00) >> 8));
        sendBuf.add((byte) (aCmdId & 0x00FF));



    }

    /**
     * Fixed header and trailer bytes. sendBufHdr_len is only a placeholder that is replaced by the
     * real frame length.
     */
    private final byte sendBufHdr_preamble =(byte)0xFF;
    private final byte sendBufHdr_preamble2 =(byte)0xA5;
    private final byte sendBufHdr_len =(byte)0xFF;
    private final byte sendBufHdr_seg =(byte)0x01;
    private final byte sendBufHdr_src =(byte)0x00;
    private final byte sendBufHdr_des =(byte)0xFF;
    private final byte sendBufHdr_endTag =(byte)'Z';

    /**
     * Sends 1 to start or 0 to stop monitoring; onServiceConnected and onPause are the callers.
     * Nothing is sent while mService is null.
     */
    public void sendMonitoringCmd(byte aOnOff)
    {
        // send byte buffer
        Message msg = Message.obtain(null, BleService.MSG_GATT_SEND_BYTES);
        if (msg != null && mService != null) {

            ArrayList sendBuf = new ArrayList<Byte>();
            handlerSendBuf(BleManager.APP_CPP_CMD_MONITORING_MODE, sendBuf);

            // The payload, the end tag and a checksum placeholder follow the header, giving 8 + 3
            // = 11 bytes.
            sendBuf.add(aOnOff);
            sendBuf.add(sendBufHdr_endTag);
            sendBuf.add((byte) 0x00);

            // The length byte counts the whole frame, checksum slot included, so it becomes 11
            // here.
            sendBuf.set(2, (byte) sendBuf.size());

            // The checksum is computed while the last byte is still the 0x00 placeholder, then
            // stored there. The index is 11 - 1 = 10, the last slot.
            sendBuf.set(sendBuf.size() - 1, BleManager.checkSumCalc2(sendBuf));

            Bundle b = new Bundle();
            // The service receives the target as an address string, not as the BluetoothDevice.
            b.putString("KEY_MAC_ADDRESSES", btDev.getAddress());
            b.putParcelableArrayList("KEY_SEND_BYTES_BUF", sendBuf);
            msg.obj = b;

            try {
                mService.send(msg);
            } catch (RemoteException e) {
                Log.w(TAG, "Lost connection to service", e);

                // if service has crashed, we can not do much, except trying
                unbindService(mConnection);
                // onPause calls this method first, so after this unbind and flag clear it skips
                // its own unregister and unbind.
                mBound = false;
                mService = null;
            }
        }
    }

    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        // listen for the BLE manager broadcasts
        IntentFilter filter = new IntentFilter("BLE_MANAGER_BC");
        registerReceiver(mReceiver, filter);

        // Rebinding on each resume runs onServiceConnected again, so monitoring is switched on
        // every time the screen returns.
        bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE );
        mBound = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // send command to stop monitoring before unregistering from service
        sendMonitoringCmd((byte) 0x0);

        // If no connection was ever made, mService is null and no stop command went out. A failed
        // stop send may already have unbound and cleared mBound.
        unregisterReceiver(mReceiver);
        Log.i(TAG, "onPause");

        // unregister from and unbind the service
        if (mBound) {
            mBound = false;
            try {
                // unregister client
                Message msg = Message.obtain(null, BleService.MSG_UNREGISTER);
                // A null mService, after a failed registration or a disconnect, leaves only the
                // unbind in the finally block.
                if (msg != null && mService != null) {
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                }
            }
            catch (Exception e) {
                Log.w(TAG, "Error unregistering with BleService", e);
                mService = null;
            }
            finally {
                unbindService(mConnection);
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_monitoring, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.action_settings:
                break;
            case android.R.id.home:
                // This ID represents the Home or Up button.
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Sent as replyTo when registering and unregistering, so the service has a Messenger through
     * which to reach this screen.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler(this));

    /**
     * Handler of incoming messages from the service.
     */
    private class IncomingHandler extends Handler {
        /**
         * The weak reference keeps the handler, which the service can reach through mMessenger,
         * from holding a finished activity in memory.
         */
        private final WeakReference<MonitoringActivity> mActivity;

        public IncomingHandler(MonitoringActivity activity) {
            mActivity = new WeakReference<MonitoringActivity>(activity);
        }
    }

}
