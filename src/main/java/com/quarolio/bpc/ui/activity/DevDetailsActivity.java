/*
 * Shows the detail screen for one Bluetooth device, taken from the KEY_BT_DEVICE extra. Its
 * buttons open the action, schedule, history, monitoring, settings and sleep timer screens, and
 * each passes the same device on in a KEY_BT_DEVICE bundle. Every button except History is enabled
 * only when BleService.stateLst shows the device as CONNECTED when onCreate runs. onResume
 * registers the broadcast receiver and binds to BleService; the connection callback then registers
 * mMessenger as a client, and onPause unregisters and unbinds again. Any BLE manager broadcast
 * dismisses the connecting dialog.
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
import android.widget.Button;

import com.quarolio.bpc.R;
import com.quarolio.bpc.ble.BleService;

import java.lang.ref.WeakReference;

public class DevDetailsActivity extends Activity {
    public static final String TAG = "DevDetailsActivity";

    // ----- member variables --------------------
    private Button btn_connect = null;
    private Button btn_action = null;
    private Button btn_schedule = null;
    private Button btn_history = null;
    private Button btn_monitoring = null;
    private Button btn_settings = null;
    private Button btn_sleepTimer = null;

    /**
     * Messenger to BleService. It is set on connection and cleared on a failed registration, a
     * disconnect or a failed send, and every send checks it for null first.
     */
    private Messenger mService = null;
    /**
     * Set in onResume right after bindService, before the asynchronous connection callback, so
     * onPause unbinds even if onServiceConnected never ran. devConn clears it after unbinding on a
     * send failure, and that makes onPause skip a second unbind.
     */
    private boolean mBound = false;

    private BluetoothDevice btDev;

    /**
     * Created once in onCreate and reused by launchRingDialog and closeRingDialog.
     */
    private ProgressDialog ringProgressDialog = null;

    // closes the connecting dialog on any BLE manager broadcast
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getStringExtra("BLE_MANAGER_BC");
            BluetoothDevice bleDevice = intent.getExtras().getParcelable("KEY_BT_DEVICE");

            Log.i(TAG, "BroadcastReceiver mReceiver " + strAction);

            // The dialog is dismissed whatever the action or device in the broadcast, so any
            // report for any device ends the wait.
            closeRingDialog();
        }
    };

    /**
     * Called some time after bindService in onResume. Registration sends MSG_REGISTER with replyTo
     * set to mMessenger, which gives the service a Messenger to reply to this screen.
     */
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
                    mService.send(msg);
                }
                else {
                    // With no message there is no registration, so mService is cleared and later
                    // sends are skipped.
                    mService = null;
                }
            }
            catch (Exception e) {
                // After a failed registration mService is null, so onPause skips the unregister
                // but still unbinds.
                Log.w(TAG, "Error connecting to BleService", e);
                mService = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing this stops onPause from sending to a dead binder. onPause still
            // unbinds.
            mService = null;
        }
    };

    private Intent mServiceIntent;

    /**
     * True only when stateLst holds the device address with state CONNECTED. It is computed once
     * in onCreate and onResume does not recompute it, so the buttons keep this state while the
     * screen is open.
     */
    public boolean bolEnableButton = true;

    // ----- methods ----------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_details);

        // Kept for the bindService call in each onResume.
        mServiceIntent = new Intent(this, BleService.class);

        Bundle b = getIntent().getExtras();
        // update the data if we have a new one
        if (b != null) {
            btDev = b.getParcelable("KEY_BT_DEVICE");
            String strTitle = "Details (" +btDev.getName()+")";
            setTitle(strTitle);
        }

        // buttons are only enabled while the device is connected
        if (BleService.stateLst.containsKey(btDev.getAddress()))
        {
            // A device missing from stateLst counts as not connected, and so does any state other
            // than CONNECTED.
            BleService.State  state= BleService.stateLst.get(btDev.getAddress());
            if (state == BleService.State.CONNECTED)
                bolEnableButton = true;
            else
                bolEnableButton = false;
        }
        else
        {
            bolEnableButton = false;
        }


        btn_action =  (Button) findViewById(R.id.id_btnAction);
        // Each gated button gets a click listener only when enabled. Otherwise it is disabled and
        // has no listener at all.
        if(bolEnableButton) {
            btn_action.setEnabled(true);
            btn_action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    Log.i(TAG, "Action button is pressed");

                    // move on to action view
                    Intent intent = new Intent();
                    Bundle b = new Bundle();
                    b.putParcelable("KEY_BT_DEVICE", btDev);
                    intent.putExtras(b);
                    intent.setClass(DevDetailsActivity.this, ActionActivity.class);
                    startActivity(intent);
                }
            });
        }
        else
            btn_action.setEnabled(false);

        btn_schedule =  (Button) findViewById(R.id.id_btnSchedule);
        if(bolEnableButton) {
            btn_schedule.setEnabled(true);
            btn_schedule.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    Log.i(TAG, "Schedule button is pressed");

                    // move on to schedule view
                    Intent intent = new Intent();
                    Bundle b = new Bundle();
                    // ScheduleActivity is always opened with KEY_ADD_EDIT_SCHEDULE set to add.
                    b.putInt("KEY_ADD_EDIT_SCHEDULE", AddScheduleActivity.ADD_SCHEDULE);
                    b.putParcelable("KEY_BT_DEVICE", btDev);
                    intent.putExtras(b);
                    intent.setClass(DevDetailsActivity.this, ScheduleActivity.class);
                    startActivity(intent);
                }
            });
        }
        else
            btn_schedule.setEnabled(false);

        // History is the only button not gated by the connection state, and it opens
        // DeviceDetailsActivity.
        btn_history =  (Button) findViewById(R.id.id_btnHistory);
        btn_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Log.i(TAG, "History button is pressed");

                // move on to history view
                Intent intent = new Intent();
                Bundle b = new Bundle();
                b.putParcelable("KEY_BT_DEVICE", btDev);

                intent.putExtras(b);
                intent.setClass(DevDetailsActivity.this, DeviceDetailsActivity.class);
                startActivity(intent);

            }
        });

        btn_monitoring =  (Button) findViewById(R.id.id_btnMonitoring);
        if(bolEnableButton) {
            btn_monitoring.setEnabled(true);
            btn_monitoring.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    Log.i(TAG, "Monitoring button is pressed");

                    // move on to monitoring view
                    Intent intent = new Intent();
                    Bundle b = new Bundle();
                    b.putParcelable("KEY_BT_DEVICE", btDev);
                    intent.putExtras(b);
                    intent.setClass(DevDetailsActivity.this, MonitoringActivity.class);
                    startActivity(intent);
                }
            });
        }
        else
            btn_monitoring.setEnabled(false);

        btn_settings =  (Button) findViewById(R.id.id_btnSettings);
        if(bolEnableButton) {
            btn_settings.setEnabled(true);
            btn_settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    Log.i(TAG, "Settings button is pressed");

                    // move on to settings view
                    Intent intent = new Intent();
                    Bundle b = new Bundle();
                    b.putParcelable("KEY_BT_DEVICE", btDev);
                    intent.putExtras(b);
                    intent.setClass(DevDetailsActivity.this, SettingsActivity.class);
                    startActivity(intent);
                }
            });
        }
        else
            btn_settings.setEnabled(false);

        btn_sleepTimer =  (Button) findViewById(R.id.id_btnSleepTimer);
        if(bolEnableButton) {
            btn_sleepTimer.setEnabled(true);
            btn_sleepTimer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    Log.i(TAG, "Sleep button is pressed");

                    // move on to sleep timer view
                    Intent intent = new Intent();
                    Bundle b = new Bundle();
                    b.putParcelable("KEY_BT_DEVICE", btDev);
                    intent.putExtras(b);
                    intent.setClass(DevDetailsActivity.this, SleepTimerActivity.class);
                    startActivity(intent);
                }
            });
        }
        else
            btn_sleepTimer.setEnabled(false);

        // The dialog is only constructed here. launchRingDialog configures it and shows it.
        ringProgressDialog = new ProgressDialog(this);
    }

    /**
     * Asks the service to connect to btDev with message 13. Nothing is sent until mService is set,
     * meaning the screen is bound.
     */
    private void devConn() {
        // connect to device
        Message msg2service = Message.obtain(null, BleService.MSG_DEVICE_CONNECT2);
        // The device travels as msg.obj. If the screen is not bound yet, the request is dropped
        // rather than queued.
        if (msg2service != null && mService != null) {
            msg2service.obj = btDev;

            try {
                mService.send(msg2service);
            } catch (RemoteException e) {
                Log.w(TAG, "Lost connection to service", e);

                // if service has crashed, we can not do much, except trying
                unbindService(mConnection);
                // Clearing mBound after unbinding keeps onPause from unbinding a second time.
                mBound = false;
                mService = null;
            }
        }
    }

    // show a spinning ring while connecting to a device
    public void launchRingDialog() {
        // Reconfigures the shared dialog on every call before showing it. Because it is not
        // cancelable, the back key does not close it. Only the Cancel button, which just dismisses
        // it, or closeRingDialog on a broadcast ends it.
        ringProgressDialog.setTitle("Please wait");
        ringProgressDialog.setMessage("Connecting ...");
        ringProgressDialog.setCancelable(false);
        ringProgressDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ringProgressDialog.show();
    }

    public void closeRingDialog() {
        ringProgressDialog.dismiss();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the registerReceiver from the matching onResume.
        unregisterReceiver(mReceiver);
        Log.i(TAG, "onPause");

        // unregister from and unbind the service
        if (mBound) {
            // Cleared before the unregister attempt, so a failure below cannot leave it set. The
            // finally block unbinds in every case.
            mBound = false;
            try {
                // unregister client
                Message msg = Message.obtain(null, BleService.MSG_UNREGISTER);
                // mService is null after a failed registration or a disconnect. In that case only
                // the unbind runs.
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

    /**
     * Binding is repeated on every resume because onPause unbinds. mBound is set at once, before
     * the asynchronous connection, so a pause that comes first still unbinds.
     */
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        // listen for the BLE manager broadcasts
        IntentFilter filter = new IntentFilter("BLE_MANAGER_BC");
        registerReceiver(mReceiver, filter);

        bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE );
        mBound = true;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dev_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean ret = true;
        // The settings item is consumed with no action, Home finishes this screen, and any other
        // item goes to the superclass.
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
     * Sent as replyTo in both the register and the unregister messages, so the service has a
     * Messenger through which to reach this screen.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler(this));

    /**
     * Handler of incoming messages from the service.
     */
    private class IncomingHandler extends Handler {
        /**
         * Holds the activity weakly, so this handler, which is reachable through the Messenger
         * handed to the service, does not keep a finished activity alive.
         */
        private final WeakReference<DevDetailsActivity> mActivity;

        public IncomingHandler(DevDetailsActivity activity) {
            mActivity = new WeakReference<DevDetailsActivity>(activity);
        }
    }
}
