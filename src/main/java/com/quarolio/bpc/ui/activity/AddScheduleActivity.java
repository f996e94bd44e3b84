/*
 * Lets the user pick a start time, an end time and a day pattern, then sends an add or edit
 * command for a schedule slot to a Bluetooth device through BleService. The radio group and the
 * seven day boxes keep one weekday bitmask, scheduleType, in step. SaveOnClick reads the two time
 * pickers and, when adding, checks the range against the static ScheduleActivity.scheduleLst. It
 * then hands the fields to sendProgramSettingsCmd, which frames them as bytes and posts them to
 * the service's Messenger. onResume binds the service and registers for "BLE_MANAGER_BC"
 * broadcasts and onPause undoes both; sending needs mService, which onServiceConnected sets after
 * the bind, and an add-done or edit-done broadcast closes the screen.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TimePicker;
import android.widget.Toast;

import com.quarolio.bpc.Item;
import com.quarolio.bpc.R;
import com.quarolio.bpc.ble.BleManager;
import com.quarolio.bpc.ble.BleService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AddScheduleActivity extends Activity {
    /**
     * Extra keys read in onCreate: the first picks ADD_SCHEDULE or EDIT_SCHEDULE for the title,
     * and the second carries the slot number of the list item being edited, read as -1 when the
     * key is absent.
     */
    public static final String KEY_ADD_EDIT_SCHEDULE = "KEY_ADD_EDIT_SCHEDULE";
    public static final String KEY_LIST_VIEW_ITEM_SLOTNUM = "KEY_LIST_VIEW_ITEM_SLOTNUM";
    public static final int ADD_SCHEDULE = 0;
    public static final int EDIT_SCHEDULE = 1;

    public static final String TAG = "AddScheduleActivity";
    private BluetoothDevice btDev;
    private Messenger mService = null;
    private boolean mBound = false;
    private Intent mServiceIntent;
    /**
     * Weekday bitmask sent as the schedule type byte, as the day box listeners set it: Sun 0x40,
     * Mon 0x20, Tue 0x10, Wed 0x08, Thu 0x04, Fri 0x02, Sat 0x01. It starts at 0x40, Sunday alone,
     * and SaveOnClick ORs in 0x80 just before sending; for example Mon and Wed give 0x28, sent as
     * 0xA8.
     */
    private byte scheduleType = (byte)0x40;
    RadioGroup radioGroupType;
    RadioButton mOnceRb;
    RadioButton mCustomRb;
    RadioButton mEverydayRb;
    CheckBox mSunCb;
    CheckBox mMonCb;
    CheckBox mTueCb;
    CheckBox mWedCb;
    CheckBox mThuCb;
    CheckBox mFriCb;
    CheckBox mSatCb;
    public int titleType = ADD_SCHEDULE;
    /**
     * Slot of the item being edited; SaveOnClick sends an edit for this slot unless it is -1, and
     * an add otherwise, whatever titleType says.
     */
    public int listViewItemSlotNum;


    /**
     * Operation codes for the first payload byte of a program settings frame; SaveOnClick sends
     * OPERATION_ADD or OPERATION_EDIT.
     */
    public static final byte OPERATION_DEL = (byte)0x00;
    public static final byte OPERATION_ADD = (byte)0x01;
    public static final byte OPERATION_EDIT = (byte)0x02;
    public static final byte OPERATION_OFF = (byte)0x03;
    public static final byte OPERATION_ON = (byte)0x04;
    public static final byte OPERATION_SYNC_ALL = (byte)0x05;
    public static final byte OPERATION_DEL_ALL = (byte)0x06;
    public static final byte OPERATION_UPDATE = (byte)0x07;

    /**
     * Fixed frame bytes: handlerSendBuf writes the six header values and sendProgramSettingsCmd
     * appends the end tag. The length byte 0xFF is a placeholder that sendProgramSettingsCmd
     * overwrites with the real frame size.
     */
    private final byte sendBufHdr_preamble = (byte)0xFF;
    private final byte sendBufHdr_preamble2 = (byte)0xA5;
    private final byte sendBufHdr_len = (byte)0xFF;
    private final byte sendBufHdr_seg = (byte)0x01;
    private final byte sendBufHdr_src = (byte) 0x00;
    private final byte sendBufHdr_des = (byte)0xFF;
    private final byte sendBufHdr_endTag = (byte)0x5A;
    /**
     * Reply channel passed with MSG_REGISTER and MSG_UNREGISTER so the service can address this
     * activity.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler(this));
    /**
     * Result of the last checkScheduleConflict call, which also returns it.
     */
    public boolean isConflict = false;
    /*
     * Event receiver, receive BLE manager broadcast events
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // The broadcast carries its event name as a string extra under the same key that
            // onResume uses as the filter action.
            String msg = intent.getStringExtra("BLE_MANAGER_BC");
            BluetoothDevice dev = intent.getExtras().getParcelable("KEY_BT_DEVICE");
            Log.i(TAG, "BroadcastReceiver " + "mReceiver " + msg);

            if(msg.equals("BLE_MANAGER_MSG_PROG_SETTING_DEL_DONE") == true) {

            } else if(msg.equals("BLE_MANAGER_MSG_PROG_SETTING_ADD_DONE") == true) {
                // An add-done or edit-done event closes the screen and returns to the caller; the
                // other done events leave it open.
                finish();
            } else if(msg.equals("BLE_MANAGER_MSG_PROG_SETTING_EDIT_DONE") == true) {
                finish();
            } else if(msg.equals("BLE_MANAGER_MSG_PROG_SETTING_OFF_DONE") == true) {

            } else if(msg.equals("BLE_MANAGER_MSG_PROG_SETTING_ON_DONE") == true) {

            } else if(msg.equals("BLE_MANAGER_MSG_PROG_SETTING_SYNC_ALL_DONE") == true) {

            } else if(msg.equals("BLE_MANAGER_MSG_PROG_SETTING_DEL_ALL_DONE") == true) {

            } else if(msg.equals("BLE_MANAGER_MSG_PROG_SETTING_UPDATE_DONE") == true) {

            }

         }
    };
    /*
     * To connect/disconnect with service
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wraps the binder so messages can be posted to BleService, then registers with
            // mMessenger as replyTo. If no message can be obtained or the send throws, mService is
            // cleared, so sendProgramSettingsCmd and onPause skip the service.
            mService = new Messenger(service);

            try {
                Message msg = Message.obtain(null, BleService.MSG_REGISTER);
                if (msg != null){
                    msg.replyTo = mMessenger;
                    mService.send(msg);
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

        public void onServiceDisconnected(ComponentName className) {
            // Android calls this when the connection is lost, not on unbindService; clearing
            // mService makes later sends do nothing.
            mService = null;
            // service disconnected
        }
    };

    /*
     * handler receive msg from BleService
     */
    private static class IncomingHandler extends Handler {
        /**
         * Weak reference so a message queued on this handler does not keep a finished activity in
         * memory.
         */
        private final WeakReference<AddScheduleActivity> mActivity;

        public IncomingHandler(AddScheduleActivity activity) {
            mActivity = new WeakReference<AddScheduleActivity>(activity);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_schedule);
        radioGroupType = (RadioGroup) findViewById(R.id.id_radioGroupType);
        mOnceRb = (RadioButton) findViewById(R.id.id_rbOnce);
        mCustomRb = (RadioButton) findViewById(R.id.id_rbCustom);
        mEverydayRb = (RadioButton) findViewById(R.id.id_rbEveryday);
        mSunCb = (CheckBox) findViewById(R.id.id_cbSun);
        mMonCb = (CheckBox) findViewById(R.id.id_cbMon);
        mTueCb = (CheckBox) findViewById(R.id.id_cbTue);
        mWedCb = (CheckBox) findViewById(R.id.id_cbWed);
        mThuCb = (CheckBox) findViewById(R.id.id_cbThu);
        mFriCb = (CheckBox) findViewById(R.id.id_cbFri);
        mSatCb = (CheckBox) findViewById(R.id.id_cbSat);

        mSunCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Each box sets or clears its own weekday bit. If clearing leaves no day while
                // Custom is selected, the box is checked again, so Custom keeps at least one day;
                // that re-check fires this listener with isChecked true, which sets the bit once
                // more. Example: with only Sunday checked the mask is 0x40, and unchecking gives
                // 0, so Sunday is re-checked and the mask returns to 0x40.
                if (isChecked)
                    scheduleType |= (byte)0x40;
                else {
                    scheduleType &= (byte)(~(byte)0x40);
                    if(scheduleType == 0 && mCustomRb.isChecked()) {
                        mSunCb.setChecked(true);
                        scheduleType |= (byte)0x40;
                    }
                }
            }
        });

        mMonCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked)
                    scheduleType |= (byte)0x20;
                else {
                    // Monday, bit 0x20, under the same last-day rule as Sunday.
                    scheduleType &= (byte)(~(byte)0x20);
                    if(scheduleType == 0 && mCustomRb.isChecked()) {
                        mMonCb.setChecked(true);
                        scheduleType |= (byte)0x20;
                    }
                }
            }
        });

        mTueCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked)
                    scheduleType |= (byte)0x10;
                else {
                    scheduleType &= (byte)(~(byte)0x10);
                    if(scheduleType == 0 && mCustomRb.isChecked()) {
                        mTueCb.setChecked(true);
                        scheduleType |= (byte)0x10;
                    }
                }
            }
        });

        mWedCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked)
                    scheduleType |= (byte)0x8;
                else {
                    scheduleType &= (byte)(~(byte)0x8);
                    if(scheduleType == 0 && mCustomRb.isChecked()) {
                        mWedCb.setChecked(true);
                        scheduleType |= (byte)0x8;
                    }
                }
            }
        });

        mThuCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked)
                    scheduleType |= (byte)0x4;
                else {
                    scheduleType &= (byte)(~(byte)0x4);
                    if(scheduleType == 0 && mCustomRb.isChecked()) {
                        mThuCb.setChecked(true);
                        scheduleType |= (byte)0x4;
                    }
                }
            }
        });

        mFriCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked)
                    scheduleType |= (byte)0x2;
                else {
                    scheduleType &= (byte)(~(byte)0x2);
                    if(scheduleType == 0 && mCustomRb.isChecked()) {
                        mFriCb.setChecked(true);
                        scheduleType |= (byte)0x2;
                    }
                }
            }
        });
        mSatCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked)
                    scheduleType |= (byte)0x1;
                else {
                    // Saturday holds the lowest bit, 0x01; same last-day rule.
                    scheduleType &= (byte)(~(byte)0x1);
                    if(scheduleType == 0 && mCustomRb.isChecked()) {
                        mSatCb.setChecked(true);
                        scheduleType |= (byte)0x1;
                    }
                }
            }
        });

        radioGroupType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Once: the mask is cleared to 0 before the boxes are unchecked and disabled, so
                // their listeners have nothing left to clear, and the last-day guard does not fire
                // because Custom is no longer checked. When saved the type becomes 0x80.
                if(checkedId == mOnceRb.getId()) {
                    // once has selected
                    scheduleType = 0;
                    mSunCb.setChecked(false);
                    mMonCb.setChecked(false);
                    mTueCb.setChecked(false);
                    mWedCb.setChecked(false);
                    mThuCb.setChecked(false);
                    mFriCb.setChecked(false);
                    mSatCb.setChecked(false);
                    mSunCb.setEnabled(false);
                    mMonCb.setEnabled(false);
                    mTueCb.setEnabled(false);
                    mWedCb.setEnabled(false);
                    mThuCb.setEnabled(false);
                    mFriCb.setEnabled(false);
                    mSatCb.setEnabled(false);
                } else if(checkedId == mCustomRb.getId()) {
                    // custom has selected
                    mSunCb.setEnabled(true);
                    mMonCb.setEnabled(true);
                    mTueCb.setEnabled(true);
                    mWedCb.setEnabled(true);
                    mThuCb.setEnabled(true);
                    mFriCb.setEnabled(true);
                    mSatCb.setEnabled(true);

                    // Sunday is checked before the others are unchecked so the mask is never empty
                    // along the way. setChecked only calls a listener when the state actually
                    // changes, so the mask is then set outright to 0x40 rather than left to the
                    // listeners.
                    mSunCb.setChecked(true);
                    mMonCb.setChecked(false);
                    mTueCb.setChecked(false);
                    mWedCb.setChecked(false);
                    mThuCb.setChecked(false);
                    mFriCb.setChecked(false);
                    mSatCb.setChecked(false);
                    scheduleType = (byte)0x40;
                } else if(checkedId == mEverydayRb.getId()) {
                    // everyday has selected
                    mSunCb.setEnabled(false);
                    mMonCb.setEnabled(false);
                    mTueCb.setEnabled(false);
                    mWedCb.setEnabled(false);
                    mThuCb.setEnabled(false);
                    mFriCb.setEnabled(false);
                    mSatCb.setEnabled(false);

                    mSunCb.setChecked(true);
                    mMonCb.setChecked(true);
                    mTueCb.setChecked(true);
                    mWedCb.setChecked(true);
                    mThuCb.setChecked(true);
                    mFriCb.setChecked(true);
                    mSatCb.setChecked(true);
                    // Everyday: all seven bits, 0x7F, with the boxes shown checked but locked;
                    // when saved the type becomes 0xFF.
                    scheduleType = (byte)(0x1 | 0x2 | 0x4 | 0x8 | 0x10 | 0x20 | 0x40);
                }
            }
        });
        //intent used to bind BleService
        mServiceIntent = new Intent(this, BleService.class);


        // Extras come from the starting intent; without them btDev stays null and titleType keeps
        // ADD_SCHEDULE.
        Bundle bdl = getIntent().getExtras();
        if(bdl != null) {
            btDev = bdl.getParcelable("KEY_BT_DEVICE");
            titleType = bdl.getInt(KEY_ADD_EDIT_SCHEDULE, ADD_SCHEDULE);
            if(titleType == ADD_SCHEDULE)
                setTitle(R.string.title_activity_add_schedule);
            else
                setTitle(R.string.title_activity_edit_schedule);

            listViewItemSlotNum = bdl.getInt(KEY_LIST_VIEW_ITEM_SLOTNUM, -1);
            Log.i(TAG, "listViewItemSlotNum: " + listViewItemSlotNum);

        }
    }

    /**
     * Appends the eight-byte header to sendBuf: two preamble bytes, the length placeholder,
     * segment, source, destination, then msg as two bytes, high byte first. Only the low 16 bits
     * of msg are kept, so 0x0123 adds 0x01 then 0x23. The list must start empty so that the length
     * byte lands at index 2.
     */
    public void handlerSendBuf(int msg, ArrayList<Byte> sendBuf){
        sendBuf.add(sendBufHdr_preamble);//preamble
        sendBuf.add(sendBufHdr_preamble2);//preamble 2
        sendBuf.add(sendBufHdr_len);//length
        sendBuf.add(sendBufHdr_seg);//segment
        sendBuf.add(sendBufHdr_src);//source
        sendBuf.add(sendBufHdr_des);//destination
        sendBuf.add((byte)((msg&0xFF00)>>8));
        sendBuf.add((byte)((msg&0x00FF)>>0));
    }

    public void sendProgramSettingsCmd(
            byte operation,
            byte slotNum,
            byte type,
            byte sockNum,
            byte beginHr,
            byte beginMin,
            byte finalHr,
            byte finalMin) {
        // Message code 14 sends the frame in msg.obj to BleService. Nothing is sent unless the
        // service is connected, meaning mService is not null; btDev is set from the start intent.
        Message msg = Message.obtain(null, BleService.MSG_GATT_SEND_BYTES);
        if (msg != null && mService != null) {
            ArrayList sendBuf = new ArrayList();
            handlerSendBuf(BleManager.APP_CPP_CMD_PROGRAM_SETTINGS, sendBuf);
            // The payload follows the header from index 8: operation, slot, type, socket, begin
            // hour and minute, end hour and minute.
            sendBuf.add(operation);

            sendBuf.add(slotNum);
            sendBuf.add(type);
            sendBuf.add(sockNum);
            sendBuf.add(beginHr);
            sendBuf.add(beginMin);
            sendBuf.add(finalHr);
            sendBuf.add(finalMin);
            sendBuf.add(sendBufHdr_endTag);
            // The zero placeholder puts the checksum slot inside the length count, so the stored
            // length is 8 header + 8 payload + end tag + checksum = 18 (0x12). checkSumCalc2
            // receives the buffer with this slot still 0.
            sendBuf.add((byte)0x0);//add one dummy byte for checksum

            //set length in index 2 of send buffer
            sendBuf.set(2, (byte)(sendBuf.size()));
            //store the checksum in the last byte of sendBuf
            sendBuf.set(sendBuf.size() - 1,
                    BleManager.checkSumCalc2(sendBuf));


            // The bundle names the target device by its MAC address, taken from btDev as set in
            // onCreate.
            Bundle bundle = new Bundle();
            bundle.putString("KEY_MAC_ADDRESSES", btDev.getAddress());
            bundle.putParcelableArrayList("KEY_SEND_BYTES_BUF", sendBuf);
            msg.obj = bundle;
            try {
                mService.send(msg);
            }
            catch (RemoteException e) {
                // After a failed send the connection is dropped and mBound cleared, so onPause
                // does not unbind a second time, which would throw IllegalArgumentException.
                Log.w(TAG, "Lost connection to service", e);
                unbindService(mConnection);
                mBound = false;
                mService = null;
            }
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        Log.i(TAG, "onResume");
        // Register broadcast receiver for bluetooth event, should register in onResume()
        // and unregister in onPause(), because in some situation, onPause will be called but
        // Activity is not finished (like turn down or turn left)
        IntentFilter fi = new IntentFilter("BLE_MANAGER_BC");
        registerReceiver(mReceiver, fi);

        //start service and bind
        this.bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
        // mBound is set as soon as the bind is requested, before onServiceConnected runs, so
        // onPause unbinds even if the connection never completed.
        mBound = true;

    }

    @Override
    protected void onPause(){
        super.onPause();

        unregisterReceiver(mReceiver);

        Log.i(TAG, "onPause");
        //unregister from service and unbind
        if(mBound) {
            // Cleared first so that a later pause without a new resume does not unbind again.
            mBound = false;
            try {
                // Message code 2 unregisters from the service while mService is set. The unbind
                // sits in finally so it runs even when the send throws or the service never
                // connected.
                Message msg = Message.obtain(null, BleService.MSG_UNREGISTER);
                if(msg != null && mService != null) {
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                }

            }
            catch (Exception e) {
                Log.w(TAG, "Error unregistering with BleService", e);
                mService = null;
            } finally {
                this.unbindService(mConnection);
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_schedule, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
        // The settings item is consumed with no action; Home closes the screen.
        case R.id.action_settings:
            return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Save handler with the MenuItem parameter that Android needs for a menu item's onClick
     * attribute. Each picker value is an hour from 0 to 23 or a minute from 0 to 59, masked to a
     * byte, so 14:30 becomes 0x0E and 0x1E.
     */
    public void SaveOnClick(MenuItem item){
        Log.i(TAG, "SaveOnClick");
        TimePicker tpStart = (TimePicker) findViewById(R.id.id_timePickerStart);
        TimePicker tpEnd = (TimePicker) findViewById(R.id.id_timePickerEnd);

        Log.i(TAG, "start " + tpStart.getCurrentHour() + ":" + tpStart.getCurrentMinute());
        Log.i(TAG, "end " + tpEnd.getCurrentHour() + ":" + tpEnd.getCurrentMinute());

        byte beginHr = (byte)((tpStart.getCurrentHour())&0xFF);
        byte beginMin = (byte)((tpStart.getCurrentMinute())&0xFF);
        byte finalHr = (byte)((tpEnd.getCurrentHour())&0xFF);
        byte finalMin = (byte)((tpEnd.getCurrentMinute())&0xFF);

        // The conflict check runs first in both modes and updates isConflict, but it only blocks
        // the save when adding; an edit is sent even if its range overlaps.
        if(checkScheduleConflict(beginHr, beginMin, finalHr, finalMin, scheduleType) && titleType == ADD_SCHEDULE) {
            Toast toast = Toast.makeText(this,"Conflict",Toast.LENGTH_LONG);
            toast.show();
        } else {
            // Bit 0x80 is set on the field itself, on top of the day bits, just before the command
            // is built.
            scheduleType |= (byte)0x80;
            // Edit or add is chosen by the slot number: a known slot is edited in place, and
            // otherwise an add goes out with slot 0xFF.
            if(listViewItemSlotNum != -1) {
                byte slotNum = (byte)(listViewItemSlotNum&0xFF);
                sendProgramSettingsCmd(OPERATION_EDIT,
                        slotNum,
                        scheduleType,
                        (byte)0,
                        beginHr,
                        beginMin,
                        finalHr,
                        finalMin);

            } else {
                sendProgramSettingsCmd(OPERATION_ADD,
                        (byte)0xFF,
                        scheduleType,
                        (byte)0,
                        beginHr,
                        beginMin,
                        finalHr,
                        finalMin);

            }
        }
    }
    /**
     * Returns true when any occupied range of the new schedule overlaps any range of any item in
     * ScheduleActivity.scheduleLst, stopping at the first hit. Ranges are compared as the
     * inclusive values in Item's parallel occupyStartTimeInMin and occupyEndTimeInMin lists. With
     * an empty scheduleLst, or a new item with no ranges, the result is false.
     */
    boolean checkScheduleConflict(byte beginHr, byte beginMin, byte endHr, byte endMin, byte scheduleType) {
        isConflict = false;
        // The new schedule's ranges follow the same rule as the stored items' ranges.
        Item newItem = new Item(null, null, null, 0, beginHr, beginMin, endHr, endMin, scheduleType);
        ArrayList<Integer> occupyStartTimeInMinNew = newItem.occupyStartTimeInMin;
        ArrayList<Integer> occupyEndTimeInMinNew = newItem.occupyEndTimeInMin;
        for(int m = 0; m < occupyStartTimeInMinNew.size(); m++) {

            // scheduleLst is static state in ScheduleActivity, so the result depends on that list
            // as it stands when Save is pressed.
            for (int n = 0; n < ScheduleActivity.scheduleLst.size(); n++) {
                Item tmp = ScheduleActivity.scheduleLst.get(n);
                for (int k = 0; k < tmp.occupyStartTimeInMin.size(); k++) {
                    // The four tests cover the new start inside an old range, the new end inside
                    // it, the new range spanning the old start, and the new range spanning the old
                    // end. Bounds are inclusive, so ranges that only touch conflict: 600–660
                    // against 660–720 matches on the second test, because 660 lies within 660–720.
                    if (      (occupyStartTimeInMinNew.get(m) >= tmp.occupyStartTimeInMin.get(k) && occupyStartTimeInMinNew.get(m) <= tmp.occupyEndTimeInMin.get(k))
                            || (occupyEndTimeInMinNew.get(m) >= tmp.occupyStartTimeInMin.get(k) && occupyEndTimeInMinNew.get(m) <= tmp.occupyEndTimeInMin.get(k))
                            || (occupyStartTimeInMinNew.get(m) <= tmp.occupyStartTimeInMin.get(k) && occupyEndTimeInMinNew.get(m) >= tmp.occupyStartTimeInMin.get(k))
                            || (occupyStartTimeInMinNew.get(m) <= tmp.occupyEndTimeInMin.get(k) && occupyEndTimeInMinNew.get(m) >= tmp.occupyEndTimeInMin.get(k))) {
                        isConflict = true;
                        return isConflict;
                    }

                }
            }
        }
        return isConflict;
    }
}
