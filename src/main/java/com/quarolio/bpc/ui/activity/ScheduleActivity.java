/*
 * Shows the device's schedule list, lets the user add, edit, delete and switch schedules, and
 * sends each action to the BLE service as a framed byte command. The list view is backed by the
 * shared static scheduleLst through schArrayAdapter. onResume clears the list, registers mReceiver
 * and binds BleService. Once onServiceConnected registers mMessenger, it asks the device to sync
 * all schedules. Completion broadcasts then arrive in mReceiver, which trims or clears the list,
 * refreshes the empty-state views and re-checks the add menu item. onPause reverses the
 * registration and binding.
 */
package com.quarolio.bpc.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.quarolio.bpc.Item;
import com.quarolio.bpc.R;
import com.quarolio.bpc.ble.BleManager;
import com.quarolio.bpc.ble.BleService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**************************************************************************
 * This activity will allow user to add/modify/delete schedule
 ******************************************************************************/
public class ScheduleActivity extends Activity {
    public static final String TAG = "ScheduleActivity";
    /**
     * Static and public, so the entries outlive this activity; the adapter holds the same list
     * object, so any change to it appears after notifyDataSetChanged.
     */
    public  static List<Item> scheduleLst = new ArrayList<Item>();
    /**
     * Built in onCreate, so the receiver and the other methods that call notifyDataSetChanged on
     * it rely on onCreate having run first.
     */
    public schArrayAdapter mSchArrayadapter;

    /**
     * Set in onCreateOptionsMenu; onPrepareOptionsMenu reads it without a null check, so the menu
     * must have been created first.
     */
    MenuItem addMenuItem;

    /**
     * Taken from the launching intent's "KEY_BT_DEVICE" extra and passed on to
     * AddScheduleActivity; sendProgramSettingsCmd reads its address for every frame.
     */
    private BluetoothDevice btDev;
    private Intent mServiceIntent;
    private Messenger mService = null;
    /**
     * Set in onResume once bindService is called and cleared in onPause or after a failed send, so
     * unbindService runs at most once per bind.
     */
    private boolean mBound = false;
    //_____List of Operations for different scheduling cmds.
    private final byte OPERATION_DEL        = 0;
    /**
     * Each operation value becomes the first payload byte of a program-settings frame and selects
     * what the device does with the slot bytes that follow.
     */
    private final byte OPERATION_ADD        = 1;
    private final byte OPERATION_EDIT       = 2;
    private final byte OPERATION_OFF        = 3;
    private final byte OPERATION_ON         = 4;
    private final byte OPERATION_SYNC_ALL   = 5;
    private final byte OPERATION_DEL_ALL    = 6;
    private final byte OPERATION_UPDATE     = 7;

    //_____Send buffer header declaration.
    private final byte sendBufHdr_preamble  = (byte)0xFF;
    /**
     * Fixed frame header bytes, written in declaration order by handlerSendBuf ahead of the two
     * command bytes.
     */
    private final byte sendBufHdr_preamble2 = (byte)0xA5;
    /**
     * Length byte that sendProgramSettingsCmd overwrites with the real frame size once the frame
     * is complete.
     */
    private final byte sendBufHdr_len       = (byte)0xFF;
    private final byte sendBufHdr_seg       = 0x01;
    private final byte sendBufHdr_src       = 0x00;
    private final byte sendBufHdr_des       = (byte)0xFF;
    /**
     * Goes after the eight payload bytes and just before the checksum byte.
     */
    private final byte sendBufHdr_endTag    = (byte)0x5A;
    /**
     * Read by onPrepareOptionsMenu to enable or disable the add item; updateAddMenuItem keeps it
     * in step with the list size.
     */
    boolean addMenuItemTog= true;

    //_____
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Picks an action from the "BLE_MANAGER_BC" string extra, which must be present because
        // equals is called on it. The int extra carries the slot number for a delete and is 0 when
        // absent.
        @Override
        public void onReceive(Context context, Intent intent) {
            String strIntent = intent.getStringExtra("BLE_MANAGER_BC");
            BluetoothDevice btDevice = (BluetoothDevice) (intent.getExtras().getParcelable("KEY_BT_DEVICE"));
            Log.i(TAG, "BroadcastReceiver mReceiver " + strIntent);
            int intIntent = intent.getIntExtra("BLE_MANAGER_BC_VAL",0);

            if(strIntent.equals("BLE_MANAGER_MSG_PROG_SETTING_DEL_DONE")) {
                Log.i(TAG, "BLE_MANAGER_MSG_PROG_SETTING_DEL_DONE");
                Log.i(TAG, "intIntent " + intIntent);
                // Removes the entry whose slotNum matches the reported slot and refreshes the
                // empty-state views and the list at each removal.
                for(int index =0; index <  scheduleLst.size(); index++) {
                    Item scheduleItem = scheduleLst.get(index);
                    if(scheduleItem.slotNum == intIntent) {
                        scheduleLst.remove(index);
                        checkNoSchTextViewShowOrNot();
                        mSchArrayadapter.notifyDataSetChanged();
                    }
                }
                // A delete can bring the list back under the 20-entry limit, so the add item is
                // re-checked.
                updateAddMenuItem();
            } else if(strIntent.equals("BLE_MANAGER_MSG_PROG_SETTING_ADD_DONE")) {
                updateAddMenuItem();
            } else if(strIntent.equals("BLE_MANAGER_MSG_PROG_SETTING_EDIT_DONE")) {

            } else if(strIntent.equals("BLE_MANAGER_MSG_PROG_SETTING_OFF_DONE")) {

            } else if(strIntent.equals("BLE_MANAGER_MSG_PROG_SETTING_ON_DONE")) {

            } else if(strIntent.equals("BLE_MANAGER_MSG_PROG_SETTING_SYNC_ALL_DONE")) {
                // The list contents are not changed here; this branch only refreshes the views
                // from whatever scheduleLst now holds.
                Log.i(TAG, "BLE_MANAGER_MSG_PROG_SETTING_SYNC_ALL_DONE");
                checkNoSchTextViewShowOrNot();
                mSchArrayadapter.notifyDataSetChanged();
                updateAddMenuItem();
            } else if(strIntent.equals("BLE_MANAGER_MSG_PROG_SETTING_DEL_ALL_DONE")) {
                Log.i(TAG, "BLE_MANAGER_MSG_PROG_SETTING_DEL_ALL_DONE");
                // Empties the local list to match the device after a delete-all, then hides the
                // delete-all button and re-enables adding.
                scheduleLst.clear();
                mSchArrayadapter.notifyDataSetChanged();
                checkNoSchTextViewShowOrNot();
                updateAddMenuItem();
            } else if(strIntent.equals("BLE_MANAGER_MSG_PROG_SETTING_UPDATE_DONE")) {

            }
         }
     };

    /**
     * Looks up the views on each call. With an empty list it shows the no-schedule text and
     * removes the delete-all button from the layout; otherwise it does the reverse.
     */
    public void checkNoSchTextViewShowOrNot() {
        Button btnDelAll = (Button) findViewById(R.id.id_btnDelAll);
        TextView tvNoSch = (TextView) findViewById(R.id.id_idNoSchedule);
        Log.e(TAG, "scheduleLst.size()" + scheduleLst.size());
        if(scheduleLst.size() == 0) {
            tvNoSch.setVisibility(View.VISIBLE);
            btnDelAll.setVisibility(View.GONE);
        } else {
            tvNoSch.setVisibility(View.GONE);
            btnDelAll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Caps the list at 20 entries. For example, with 19 entries the flag is true and the add item
     * stays enabled, and with 20 it turns false.
     */
    public void updateAddMenuItem() {
        if(scheduleLst.size() >= 20) {
            addMenuItemTog = false;
        } else {
            addMenuItemTog = true;
        }
        // Makes the platform call onPrepareOptionsMenu again, which is where the new flag is
        // applied to addMenuItem.
        invalidateOptionsMenu();
    }

    //_____Service Connection
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wraps the binder so that commands can be sent. Registering with mMessenger as
            // replyTo comes before the sync-all request, so the first command follows
            // registration.
            mService = new Messenger(service);
            try {
                // Register this client with the service
                Message msg = Message.obtain(null, BleService.MSG_REGISTER);
                // When no message can be obtained, mService is cleared, so sendProgramSettingsCmd
                // stays a no-op until a later reconnect.
                if (msg != null) {
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                    //_____Sync all program settings
                    sendProgramSettingsCmd(OPERATION_SYNC_ALL,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0);
                }
                else
                    mService = null;
            } catch (Exception e) {
                Log.w(TAG, "Error connecting to BleService", e);
                mService = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing mService makes every later sendProgramSettingsCmd do nothing until the
            // service connects again.
            mService = null;
        }
    };

    //_____
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);

        ListView lv_scheudle = (ListView) findViewById(R.id.idLstViewSchedule);

        // The adapter gets the shared static list itself, so there is one list behind both the
        // view and the broadcast handling.
        mSchArrayadapter = new schArrayAdapter(this, R.layout.custom_schedule_listview_layout, scheduleLst);
        lv_scheudle.setAdapter(mSchArrayadapter);
        mServiceIntent = new Intent(this, BleService.class);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // The device is needed for the title, for the extras passed to AddScheduleActivity and
            // for the MAC address in each frame.
            btDev = (BluetoothDevice)extras.getParcelable("KEY_BT_DEVICE");
            String strTitle = "Schedule (" + btDev.getName() + ")";
            this.setTitle(strTitle);
        }

        lv_scheudle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                Bundle extras = new Bundle();

                // Passes the tapped row's slot number with the edit mode flag, so
                // AddScheduleActivity opens that existing slot rather than a new one.
                extras.putInt("KEY_LIST_VIEW_ITEM_SLOTNUM",
                        scheduleLst.get(position).slotNum);
                extras.putInt("KEY_ADD_EDIT_SCHEDULE", AddScheduleActivity.EDIT_SCHEDULE);
                extras.putParcelable("KEY_BT_DEVICE", btDev);
                intent.putExtras(extras);
                intent.setClass(ScheduleActivity.this, AddScheduleActivity.class);
                startActivity(intent);

            }
        });

        // Sets the empty-state views at start-up; at this point the list may still hold entries
        // from a previous visit, since onResume has not yet cleared it.
        checkNoSchTextViewShowOrNot();
        Button btnDelAll = (Button) findViewById(R.id.id_btnDelAll);
        btnDelAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All slot and time bytes are zero because a delete-all names no single slot.
                sendProgramSettingsCmd(OPERATION_DEL_ALL,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0);
            }
        });
    }

    //_____Handler for replies from the BLE service
    private class IncomingHandler extends Handler {
        /**
         * Only a weak reference is held, so a message still queued on the handler does not keep
         * the activity alive.
         */
        private final WeakReference<ScheduleActivity> mActivity;

        public IncomingHandler(ScheduleActivity activity) {
            mActivity = new WeakReference<ScheduleActivity>(activity);
        }
    }

    /**
     * Given to the service as replyTo on register and unregister. The handler does not override
     * handleMessage, so replies sent to it are not acted on here.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler(this));

    //_____
    public void handlerSendBuf(int cmd, ArrayList<Byte> buf) {
        // Appends eight bytes: six fixed header bytes, then the command in big-endian order. For
        // example, cmd 0x0123 adds 0x01 and then 0x23; bits above the low 16 are dropped.
        buf.add(sendBufHdr_preamble);
        buf.add(sendBufHdr_preamble2);
        buf.add(sendBufHdr_len);
        buf.add(sendBufHdr_seg);
        buf.add(sendBufHdr_src);
        buf.add(sendBufHdr_des);
        buf.add((byte)((cmd&0xFF00) >> 8));
        buf.add((byte)(cmd&0xFF));
    }

    // function for send schedule commands
    public void sendProgramSettingsCmd(byte operation, byte programSlotNum, byte type, byte sockNum,
                                       byte startHour, byte startMin, byte endHour, byte endMin) {

        // Message code 14 carries a frame for the device. This method needs btDev, and sends
        // nothing while mService is null, as it is before onServiceConnected runs.
        Message msg = Message.obtain(null, BleService.MSG_GATT_SEND_BYTES);

        // Both checks must pass for anything to be sent; otherwise the call returns quietly and
        // the command is lost.
        if (msg != null && mService != null)
        {
            // Raw list, so it can be handed to putParcelableArrayList even though its elements are
            // Byte values.
            ArrayList sendBuf = new ArrayList<>();

            //_____Add buffer header including preamble, len, seg, src, des, cmds.
            handlerSendBuf(BleManager.APP_CPP_CMD_PROGRAM_SETTINGS, sendBuf);
            // Eight payload bytes follow the eight header bytes, in this fixed order: operation,
            // slot, type, socket, start hour, start minute, end hour, end minute.
            sendBuf.add(operation);
            sendBuf.add(programSlotNum);
            sendBuf.add(type);
            sendBuf.add(sockNum);
            sendBuf.add(startHour);
            sendBuf.add(startMin);
            sendBuf.add(endHour);
            sendBuf.add(endMin);

            // With the end tag and the checksum placeholder the frame is always 8 + 8 + 2 = 18
            // bytes, so the length byte is set to 18. The checksum is then computed while its own
            // slot still holds 0 and written into that last position.
            sendBuf.add(sendBufHdr_endTag);
            //_____Placeholder for the checksum byte.
            sendBuf.add((byte) 0x00);
            //_____sendBuf[2] need to be replaced by sendBuf size
            sendBuf.set(2, (byte) sendBuf.size());
            //_____Last byte is check sum, now using BleManager.checkSumCalc2;
            sendBuf.set(sendBuf.size() - 1, BleManager.checkSumCalc2(sendBuf));

            // The service receives the target MAC address and the byte list together in one Bundle
            // attached as the message object.
            Bundle bundle = new Bundle();
            bundle.putString("KEY_MAC_ADDRESSES", btDev.getAddress());
            bundle.putParcelableArrayList("KEY_SEND_BYTES_BUF", sendBuf);
            msg.obj = bundle;

            try {
                mService.send(msg);
            } catch (RemoteException e) {
                Log.w(TAG, "Lost connection to service", e);
                // On a failed send, the activity drops the binding and the messenger so that later
                // commands become no-ops; onPause skips the unbind because mBound is now false.
                unbindService(mConnection);
                mBound = false;
                mService = null;
            }
        }
    }

    /**
     * Clear schedule list and register broadcast receiver
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.i(TAG, "onResume" );
        // Clears the list on each resume so that the sync-all sent from onServiceConnected
        // rebuilds it from the device, including after returning from AddScheduleActivity.
        scheduleLst.clear();

        //_____Register to receiver
        IntentFilter filter = new IntentFilter("BLE_MANAGER_BC");
        // The receiver is registered only while the activity is resumed, so completion broadcasts
        // sent while it is paused are not seen.
        registerReceiver(mReceiver, filter);

        //_____Bind to service
        bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
        // Set as soon as bindService is called, before the connection exists, so onPause still
        // unbinds even when onServiceConnected never ran.
        mBound = true;
    }

    /**
     * Unregister broadcast receiver
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registerReceiver call in onResume.
        unregisterReceiver(mReceiver);
        Log.i(TAG, "onPause" );
        // The unregister message is sent only when a connection exists; mBound is cleared first so
        // this block runs once per bind.
        if (mBound)
        {
            mBound = false;
            try
            {
                // Unregister this client from the service
                Message msg = Message.obtain(null, BleService.MSG_UNREGISTER);
                if (msg != null && mService != null) {
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                }
            }
            catch (Exception e)
            {
                Log.w(TAG, "Error unregistering with BleService", e);
                mService = null;
            }
            finally {
                // The service is unbound even when the unregister send fails, and also when
                // onServiceConnected never ran.
                unbindService(mConnection);
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_schedule, menu);
        // Keeps the add item so that onPrepareOptionsMenu can enable or disable it later.
        addMenuItem = menu.findItem(R.id.schedule_settings);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Applies the 20-entry limit worked out in updateAddMenuItem.
        addMenuItem.setEnabled(addMenuItemTog);
        super.onPrepareOptionsMenu(menu);
        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed with no action; the Up/home item closes the activity; any
        // other item is passed on to the superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Opens AddScheduleActivity when add button is pressed
     */
    public void AddOnClick(MenuItem item) {
        // Opens AddScheduleActivity with only the device extra and no edit flag or slot, unlike a
        // row tap, which opens an existing slot for editing.
        Log.i(TAG, "Add schedule button is pressed");
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putParcelable("KEY_BT_DEVICE", btDev);
        intent.putExtras(extras);
        intent.setClass(ScheduleActivity.this, AddScheduleActivity.class);
        startActivity(intent);
    }

    //*****************************schArrayAdapter***********************
    private class schArrayAdapter extends ArrayAdapter<Item>{
        /**
         * The same list object as scheduleLst, so getCount reports its current size.
         */
        private List<Item> obj;
        private String strSlotnum = "SlotNum: ";

        public schArrayAdapter(Context context, int textViewResourceId, List<Item> objects) {
            super(context, textViewResourceId, objects);
            Log.i(TAG, "schArrayAdapter");
            obj = objects;
        }

        @Override
        public int getCount() {
            // Logs on each call, because the count is read from the shared list at each layout
            // pass.
            Log.i(TAG, "Get count size: " + obj.size());
            return obj.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates the row layout only when none
            // is.
            View v = convertView;

            if (v == null) {
                LayoutInflater vi;
                vi = LayoutInflater.from(getContext());
                v = vi.inflate(R.layout.custom_schedule_listview_layout, null);
            }

            final Item item = getItem(position);

            if (item != null) {
                Switch swOnOff = (Switch) v.findViewById(R.id.id_swSchOnOff);

                // Stores the slot number as the row view's id. The delete and switch listeners
                // read it back from their parent view, so those controls must be direct children
                // of the row root.
                v.setId(item.slotNum);
                TextView tvDur = (TextView) v.findViewById(R.id.id_timeDur);
                TextView tvSlotNum = (TextView) v.findViewById(R.id.id_slotNum);
                TextView tvType = (TextView) v.findViewById(R.id.id_scheduleType);

                tvDur.setText(item.strTimeDur);
                // Zero-pads the slot number to two digits, so slot 3 shows as "SlotNum: 03".
                tvSlotNum.setText(strSlotnum + String.format("%02d", item.slotNum));
                tvType.setText("Type: " + item.strSchType);

                // Shows the stored power state. Clicking the switch sends a command but does not
                // change the item here.
                if(item.swPwrOnOff)
                    swOnOff.setChecked(true);
                else
                    swOnOff.setChecked(false);

                Button btnDelete = (Button) v.findViewById(R.id.id_btnSchDel);
                // A new listener is set each time a row is bound, so a recycled row always acts on
                // its current slot.
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        AlertDialog.Builder delAlertDialog = new AlertDialog.Builder(ScheduleActivity.this);
                        delAlertDialog.setTitle("Delete");
                        delAlertDialog.setMessage("Are you confirm to delete?");

                        // Reads the slot when the button is clicked, not when the row is bound, so
                        // it always matches the row's current id.
                        View parent = (View)view.getParent();
                        final int tagNum = parent.getId();

                        // One listener serves both dialog buttons; only the positive button sends
                        // OPERATION_DEL, narrowed to a byte. Removal from the list waits for the
                        // DEL_DONE broadcast.
                        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Positive button clicked
                                    case DialogInterface.BUTTON_POSITIVE:
                                        Log.i(TAG, "Delete YES tagNum " + tagNum);
                                        sendProgramSettingsCmd(OPERATION_DEL,(byte)tagNum,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Log.i(TAG, "Delete NO tagNum " + tagNum);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };

                        // Set the alert dialog yes button click listener
                        delAlertDialog.setPositiveButton("YES", OkClick);
                        // Set the alert dialog no button click listener
                        delAlertDialog.setNegativeButton("NO", OkClick);

                        delAlertDialog.show();

                    }
                });

                // Sends ON or OFF for the row's slot according to the switch state after the
                // click, taking the slot from the parent row's id as the delete button does.
                swOnOff.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        View parent = (View)view.getParent();
                        final int tagNum = parent.getId();

                        if(((Switch) view).isChecked()) {
                            Log.i(TAG, "Switch onClick ON slotNum: " + tagNum);
                            sendProgramSettingsCmd(OPERATION_ON,(byte)tagNum,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0);
                        }
                        else {
                            Log.i(TAG, "Switch onClick OFF slotNum: " + tagNum);
                            sendProgramSettingsCmd(OPERATION_OFF,(byte)tagNum,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0);

                        }
                    }
                });
            }
            // The recycled or newly inflated row is returned even when getItem gave null; it is
            // then left unbound.
            return v;
        }

        /**
         * Every row is reported as enabled, so the list view delivers taps on any row to the item
         * click listener.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position){
            return true;
        }
    }
}
