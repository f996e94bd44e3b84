/*
 * Lets the user pick a start time, an end time and a day pattern, then sends an add or edit
 * program command to a Bluetooth device through a bound BleService. The checkbox and radio
 * listeners keep the scheduleType day bitmask in step with the UI. onResume registers the
 * broadcast receiver and binds the service, and the connection callback registers mMessenger with
 * the service. Tapping save runs the conflict check against ScheduleActivity2.scheduleLst, builds
 * an 18-byte packet and sends it through the Messenger. An ADD_DONE or EDIT_DONE broadcast closes
 * the screen, and onPause undoes the registration and the binding.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.quarolio.bpc.Item;
import com.quarolio.bpc.R;
import com.quarolio.bpc.ble.BleManager;
import com.quarolio.bpc.ble.BleService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AddScheduleActivity2 extends Activity {
    public static final String TAG = AddScheduleActivity2.class.getSimpleName();
    public static final String KEY_ADD_EDIT_SCHEDULE = "KEY_ADD_EDIT_SCHEDULE";
    public static final int ADD_SCHEDULE = 0;
    public static final int EDIT_SCHEDULE = 1;
    public static final String KEY_LIST_VIEW_ITEM_SLOTNUM = "KEY_LIST_VIEW_ITEM_SLOTNUM";
    private BluetoothDevice btDev;

    /**
     * Fixed header bytes that handlerSendBuf lays down at indexes 0 to 5; the length placeholder
     * at [2] is overwritten with the real packet size in sendProgramSettingsCmd, and the end tag
     * goes just before the checksum.
     */
    final private byte sendBufHdr_preamble = (byte)(0xff & 0xff); // [0] preamble
    final private byte sendBufHdr_preamble2 = (byte)(0xa5 & 0xff); // [1] preamble 2
    final private byte sendBufHdr_len = (byte)(0xff & 0xff); // [2] total byte length,(max 255)
    final private byte sendBufHdr_seg = (byte)(0x01 & 0xff); // [3] pack number
    final private byte sendBufHdr_src = (byte)(0x00 & 0xff);
    final private byte sendBufHdr_des = (byte)(0xff & 0xff);
    final private byte sendBufHdr_endTag = (byte)(0x5A & 0xff); //'Z'
    //Operation define for SendProgram Settings Command
    public static final byte OPERATION_DEL          = 0x00;
    /**
     * Operation codes for the packet's byte [8]; within this class only OPERATION_ADD and
     * OPERATION_EDIT are sent, chosen in saveSchedule by whether a slot number was passed in.
     */
    public static final byte OPERATION_ADD          = 0x01;
    public static final byte OPERATION_EDIT         = 0x02;
    public static final byte OPERATION_OFF          = 0x03;
    public static final byte OPERATION_ON           = 0x04;
    public static final byte OPERATION_SYNC_ALL     = 0x05;
    public static final byte OPERATION_DEL_ALL      = 0x06;
    public static final byte OPERATION_UPDATE       = 0x07;
    //UI
    public int listViewItemSlotNum;
    private Context mContext;
    private TextView mSaveTextView;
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
    //Service
    private Messenger mService = null ;
    /**
     * Set to true in onResume right after bindService, before the connection exists; cleared in
     * onPause or when a send fails, so unbindService runs once per bind.
     */
    private boolean mBound = false;
    private Intent mServiceIntent;
    //Weekday bits: Sun 0x40 ... Sat 0x01, bit7 = ON
    private byte scheduleType = (byte)0x40;
    /**
     * Read from the launching intent; the conflict check in saveSchedule blocks a save only while
     * this is ADD_SCHEDULE.
     */
    public int titleType = ADD_SCHEDULE;
    /**
     * Holds the outcome of the most recent checkScheduleConflict call.
     */
    public boolean isConflict = false;

    /**
     * Registered for the "BLE_MANAGER_BC" action, but the result code it switches on comes from
     * the string extra of the same name, not from the intent action.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("BLE_MANAGER_BC");
            BluetoothDevice device;
            device = intent.getExtras().getParcelable("KEY_BT_DEVICE");
            Log.i(TAG, "BroadcastReceiver mReceiver " + action);

            // Only the add-done and edit-done results end the screen; the other results are
            // received and ignored here.
            if(action.equals("BLE_MANAGER_MSG_PROG_SETTING_DEL_DONE")){
            }else if(action.equals("BLE_MANAGER_MSG_PROG_SETTING_ADD_DONE")){
                finish(); //Finish AddScheduleActivity
            }else if(action.equals("BLE_MANAGER_MSG_PROG_SETTING_EDIT_DONE")){
                finish(); //Finish AddScheduleActivity
            }else if(action.equals("BLE_MANAGER_MSG_PROG_SETTING_OFF_DONE")){
            }else if(action.equals("BLE_MANAGER_MSG_PROG_SETTING_ON_DONE")){
            }else if(action.equals("BLE_MANAGER_MSG_PROG_SETTING_SYNC_ALL_DONE")){
            }else if(action.equals("BLE_MANAGER_MSG_PROG_SETTING_DEL_ALL_DONE")){
            }else if(action.equals("BLE_MANAGER_MSG_PROG_SETTING_UPDATE_DONE")){
            }else{

            }

        }
    };

    @Override
    protected void onResume() {
        // Receiver registration and service binding are redone on every resume so that they pair
        // with the unregister and unbind in onPause.
        super.onResume();
        Log.i(TAG, "onResume");
        IntentFilter filter = new IntentFilter("BLE_MANAGER_BC");
        registerReceiver(mReceiver, filter);
        bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
        mBound = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
        Log.i(TAG, "onPause");
        // MSG_UNREGISTER carries mMessenger as replyTo so the service can drop this client;
        // unbindService sits in finally so it runs even if the send throws, and also when mService
        // is still null because the connection never completed.
        if (mBound) {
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
                unbindService(mConnection);
            }
        }
    }

    /**
     * Handler if receive message from service
     */
    private class IncomingHandler extends Handler {
        /**
         * Weak reference so a queued message does not keep a finished activity alive; no
         * handleMessage is overridden, so replies from the service are not acted on here.
         */
        private final WeakReference<AddScheduleActivity2> mActivity;
        public IncomingHandler(AddScheduleActivity2 activity) {
            mActivity = new WeakReference<AddScheduleActivity2>(activity);
        }
    }

    /**
     * Main application 's Messenger, which in turn is passed to BLE-Service
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler(this));

    private ServiceConnection mConnection = new ServiceConnection() {
        // Wraps the binder in a Messenger and registers mMessenger for replies; if obtaining or
        // sending the message fails, mService is left null, and sendProgramSettingsCmd then sends
        // nothing.
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            mService = new Messenger(service);
            try {
                Message msg = Message.obtain(null, BleService.MSG_REGISTER);
                if (msg != null) {
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } else {
                    mService = null;
                }
            } catch (Exception e) {
                Log.w(TAG, "Error connecting to BleService", e);
                mService = null;
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // After a disconnect mService is null, so saves are dropped until the next onResume
            // binds again.
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views and listeners are wired first; the service intent and the launch extras are read
        // at the end, and nothing here binds, because binding waits for onResume.
        setContentView(R.layout.activity_add_schedule2);
        mContext = this;
        mSaveTextView = (TextView) findViewById(R.id.saveTextView);
        mSaveTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSchedule();
            }
        });

        radioGroupType = (RadioGroup)findViewById(R.id.id_radioGroupType);
        mOnceRb = (RadioButton)findViewById(R.id.id_rbOnce);
        mCustomRb = (RadioButton)findViewById(R.id.id_rbCustom);
        mEverydayRb = (RadioButton)findViewById(R.id.id_rbEveryday);
        mSunCb = (CheckBox)findViewById(R.id.id_cbSun);
        mMonCb = (CheckBox)findViewById(R.id.id_cbMon);
        mTueCb = (CheckBox)findViewById(R.id.id_cbTue);
        mWedCb = (CheckBox)findViewById(R.id.id_cbWed);
        mThuCb = (CheckBox)findViewById(R.id.id_cbThu);
        mFriCb = (CheckBox)findViewById(R.id.id_cbFri);
        mSatCb = (CheckBox)findViewById(R.id.id_cbSat);

        // Sets or clears Sunday's bit. If clearing it leaves the mask at 0 while Custom is
        // selected, the box is re-checked so Custom always keeps at least one day. Example: mask
        // 0x40, uncheck Sunday, mask becomes 0, so the box and 0x40 are restored. The re-check
        // fires this listener again with isChecked true, which ORs in the same bit.
        mSunCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    scheduleType |= (byte)(0x40);
                } else {
                    scheduleType &= (byte)(~0x40);
                    if(scheduleType == (byte)0) {
                        if (mCustomRb.isChecked()) {
                            mSunCb.setChecked(true);
                            scheduleType |= (byte) (0x40);
                        }
                    }
                }
            }
        });
        // Monday, bit 0x20, with the same keep-one-day rule as Sunday.
        mMonCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    scheduleType |= (byte)(0x20);
                } else {
                    scheduleType &= (byte)(~0x20);
                    if(scheduleType == (byte)0) {
                        if (mCustomRb.isChecked()) {
                            mMonCb.setChecked(true);
                            scheduleType |= (byte) (0x20);
                        }
                    }
                }
            }
        });
        // Tuesday, bit 0x10, with the same keep-one-day rule.
        mTueCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    scheduleType |= (byte)(0x10);
                } else {
                    scheduleType &= (byte)(~0x10);
                    if(scheduleType == (byte)0) {
                        if (mCustomRb.isChecked()) {
                            mTueCb.setChecked(true);
                            scheduleType |= (byte) (0x10);
                        }
                    }
                }
            }
        });
        // Wednesday, bit 0x08, with the same keep-one-day rule.
        mWedCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    scheduleType |= (byte)(0x08);
                } else {
                    scheduleType &= (byte)(~0x08);
                    if(scheduleType == (byte)0) {
                        if (mCustomRb.isChecked()) {
                            mWedCb.setChecked(true);
                            scheduleType |= (byte) (0x08);
                        }
                    }
                }
            }
        });
        // Thursday, bit 0x04, with the same keep-one-day rule.
        mThuCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    scheduleType |= (byte)(0x04);
                } else {
                    scheduleType &= (byte)(~0x04);
                    if (scheduleType == (byte) 0) {
                        if (mCustomRb.isChecked()) {
                            mThuCb.setChecked(true);
                            scheduleType |= (byte) (0x04);
                        }
                    }
                }
            }
        });
        // Friday, bit 0x02, with the same keep-one-day rule.
        mFriCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    scheduleType |= (byte)(0x02);
                } else {
                    scheduleType &= (byte)(~0x02);
                    if(scheduleType == (byte)0) {
                        if (mCustomRb.isChecked()) {
                            mFriCb.setChecked(true);
                            scheduleType |= (byte) (0x02);
                        }
                    }
                }
            }
        });
        // Saturday, bit 0x01, with the same keep-one-day rule.
        mSatCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    scheduleType |= (byte)(0x01);
                } else {
                    scheduleType &= (byte)(~0x01);
                    if(scheduleType == (byte)0) {
                        if (mCustomRb.isChecked()) {
                            mSatCb.setChecked(true);
                            scheduleType |= (byte) (0x01);
                        }
                    }
                }
            }
        });

        // Each mode puts the mask and the boxes into a known state: Once is mask 0 with the boxes
        // cleared and disabled, Custom is Sunday only with the boxes enabled, and Everyday is all
        // seven days with the boxes disabled.
        radioGroupType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == mOnceRb.getId()){
                    // The mask is zeroed before the boxes are unchecked, so each uncheck leaves it
                    // at 0; the keep-one-day guard stays inactive because Custom is not the
                    // checked button.
                    scheduleType = (byte)0;
                    //Clear checkbox first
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
                }else if(checkedId == mCustomRb.getId()){
                    //Enable checkbox
                    mSunCb.setEnabled(true);
                    mMonCb.setEnabled(true);
                    mTueCb.setEnabled(true);
                    mWedCb.setEnabled(true);
                    mThuCb.setEnabled(true);
                    mFriCb.setEnabled(true);
                    mSatCb.setEnabled(true);

                    // Sunday is checked before the others are cleared, so the mask never drops to
                    // 0 while Custom is selected, and the guard never re-checks a box. setChecked
                    // only fires the listener when the state actually changes.
                    mSunCb.setChecked(true);
                    mMonCb.setChecked(false);
                    mTueCb.setChecked(false);
                    mWedCb.setChecked(false);
                    mThuCb.setChecked(false);
                    mFriCb.setChecked(false);
                    mSatCb.setChecked(false);
                    scheduleType = (byte)0x40;
                }else if(checkedId == mEverydayRb.getId()){
                    //Disable checkbox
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
                    // Assigned after the setChecked calls so the final value does not depend on
                    // what the box listeners did: 0x40|0x20|0x10|0x08|0x04|0x02|0x01 = 0x7f.
                    scheduleType = (byte)0x7f;
                }
            }
        });

        /**
         * Service Bind
         */
        mServiceIntent = new Intent(this, BleService.class);
        // Without extras, btDev stays null, titleType stays ADD_SCHEDULE and listViewItemSlotNum
        // stays 0.
        Bundle b = getIntent().getExtras();
        if(b != null) {
            btDev = b.getParcelable("KEY_BT_DEVICE");
            titleType = b.getInt(KEY_ADD_EDIT_SCHEDULE, ADD_SCHEDULE);
            if(titleType == ADD_SCHEDULE){
                setTitle(R.string.title_activity_add_schedule);
            }else{
                setTitle(R.string.title_activity_edit_schedule);
            }
            // -1 marks "no existing slot", which makes saveSchedule send an add instead of an
            // edit.
            listViewItemSlotNum = b.getInt(KEY_LIST_VIEW_ITEM_SLOTNUM, -1);
            Log.i(TAG, "listViewItemSlotNum: "+listViewItemSlotNum);
        }
    }

    /**
     * Appends the 8-byte header to the caller's list, so the list must start empty for the header
     * to sit at indexes 0 to 7 as sendProgramSettingsCmd expects. The 16-bit command is split high
     * byte first: cmd 0x0123 gives 0x01 at [6] and 0x23 at [7].
     */
    public void handlerSendBuf(int cmd, ArrayList<Byte> al){
        al.add(sendBufHdr_preamble); //Preamble     [0]
        al.add(sendBufHdr_preamble2); //Preamble 2  [1]
        al.add(sendBufHdr_len); //Length          [2]
        al.add(sendBufHdr_seg); //Seg             [3]
        al.add(sendBufHdr_src); //Source          [4]
        al.add(sendBufHdr_des); //Destination     [5]

        al.add((byte)((cmd & 0xff00)>>8)); //Destination Cmd[6] High byte
        al.add((byte)(cmd & 0x00ff)); //Destination Cmd[7] Low byte

    }


    /**
     * Builds the packet as 8 header bytes, 8 field bytes at [8] to [15], the end tag at [16] and
     * the checksum at [17]. If the service is not connected, nothing is sent and the caller gets
     * no signal.
     */
    public void sendProgramSettingsCmd(byte operation, byte programSlotNum, byte type, byte sockNum, byte startHour, byte startMin, byte endHour, byte endMin) {
        Message msg = Message.obtain(null, BleService.MSG_GATT_SEND_BYTES);
        if (msg != null && mService != null) {
            // The raw ArrayList type lets the same list be passed to putParcelableArrayList below.
            ArrayList sendBuf = new ArrayList<>();

            handlerSendBuf(BleManager.APP_CPP_CMD_PROGRAM_SETTINGS, sendBuf);
            sendBuf.add(operation); //    [8]
            sendBuf.add(programSlotNum); //[9]
            sendBuf.add(type);        // [10]
            sendBuf.add(sockNum);   //    [11]
            sendBuf.add(startHour);           // [12]
            sendBuf.add(startMin);          // [13]
            sendBuf.add(endHour);  //  [14]
            sendBuf.add(endMin); //  [15]
            sendBuf.add(sendBufHdr_endTag); //    [16]  'Z' (tag)
            // The placeholder is added before the length is written, so the length counts the
            // checksum byte: 8 + 8 + 1 + 1 = 18, and [2] becomes 18.
            sendBuf.add((byte) 0x00); //checksum.. place holder
            sendBuf.set(2, (byte) sendBuf.size()); //[2] = total packet length

            // The checksum is computed after [2] holds the real length, while the last byte is
            // still 0, and then overwrites that last byte.
            sendBuf.set(sendBuf.size() - 1, BleManager.checkSumCalc2(sendBuf)); //set final sendBuf[-1] = checksum

            Bundle b = new Bundle();
            // btDev comes only from the launch extras, so a save needs the device to have been
            // passed in.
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

    /**
     * Reads both pickers and narrows the values to bytes; hours 0 to 23 and minutes 0 to 59 fit
     * without loss.
     */
    private void saveSchedule(){
        Log.i(TAG, "SaveOnClick");
        byte startHour, startMin, endHour, endMin;
        TimePicker time_picker_start = (TimePicker) findViewById(R.id.id_timePickerStart);
        TimePicker time_picker_end = (TimePicker) findViewById(R.id.id_timePickerEnd);

        Log.i(TAG, "start "+time_picker_start.getCurrentHour()+":"+time_picker_start.getCurrentMinute());
        Log.i(TAG, "end "+time_picker_end.getCurrentHour()+":"+time_picker_end.getCurrentMinute());

        //New Schedule Time Range
        startHour = (byte)(time_picker_start.getCurrentHour() & 0xff);
        startMin = (byte)(time_picker_start.getCurrentMinute() & 0xff);
        endHour = (byte)(time_picker_end.getCurrentHour() & 0xff);
        endMin = (byte)(time_picker_end.getCurrentMinute() & 0xff);

        // The conflict check always runs and updates isConflict, but a conflict only blocks a new
        // schedule; edits go through even when their range overlaps.
        if(checkScheduleConflict(startHour, startMin, endHour, endMin, scheduleType) == true && titleType == ADD_SCHEDULE){
            Toast.makeText(this, "Conflict", Toast.LENGTH_LONG).show();
        }else{
            //Assign bit7 to true for ON state
            scheduleType |= (byte)(0x80);
            byte slotNum;
            // An existing slot is edited in place; a new schedule is sent with slot 0xff.
            if(listViewItemSlotNum != -1){
                slotNum = (byte)(listViewItemSlotNum & 0xff);
                sendProgramSettingsCmd(OPERATION_EDIT, slotNum, scheduleType, /*Connected to Socket 0*/(byte)0x00, startHour, startMin, endHour, endMin);
            }else{
                sendProgramSettingsCmd(OPERATION_ADD, (byte)0xff, scheduleType, /*Connected to Socket 0*/(byte)0x00, startHour, startMin, endHour, endMin);
            }
        }
    }

    /**
     * Expands the day mask into minute ranges and tests them against every range in
     * ScheduleActivity2.scheduleLst. It also stores the result in isConflict. Each item's
     * occupyStartTimeInMin and occupyEndTimeInMin are read with the same index k, so they must be
     * the same length.
     */
    private boolean checkScheduleConflict(byte startHour, byte startMin, byte endHour, byte endMin, byte scheduleType){
        int i,j,k;
        Item scheduleItem;
        isConflict = false;
        // The new schedule's ranges follow the same rule as the stored items' ranges; a mask of
        // 0 gives none, and the method returns false.
        Item newItem = new Item(null, null, null, 0, startHour, startMin, endHour, endMin, scheduleType);
        ArrayList<Integer> occupyStartTimeInMinNew = newItem.occupyStartTimeInMin;
        ArrayList<Integer> occupyEndTimeInMinNew = newItem.occupyEndTimeInMin;

        // Compares every range of the new schedule with every range of every stored item, and
        // stops at the first overlap.
        for (i=0; i<occupyStartTimeInMinNew.size(); i++){
            for(j=0; j<ScheduleActivity2.scheduleLst.size();j++){
                scheduleItem = ScheduleActivity2.scheduleLst.get(j);
                for(k=0; k<scheduleItem.occupyStartTimeInMin.size();k++) {
                    // The four tests cover the new start inside an existing range, the new end
                    // inside it, and the new range spanning the existing start or end. The bounds
                    // are inclusive, so two ranges that only touch, one ending at the minute the
                    // other starts, count as a conflict.
                    if (
                            (occupyStartTimeInMinNew.get(i) >= scheduleItem.occupyStartTimeInMin.get(k) && occupyStartTimeInMinNew.get(i) <= scheduleItem.occupyEndTimeInMin.get(k)) ||
                                    (occupyEndTimeInMinNew.get(i) >= scheduleItem.occupyStartTimeInMin.get(k) && occupyEndTimeInMinNew.get(i) <= scheduleItem.occupyEndTimeInMin.get(k))   ||
                                    (occupyStartTimeInMinNew.get(i) <= scheduleItem.occupyStartTimeInMin.get(k) && occupyEndTimeInMinNew.get(i) >= scheduleItem.occupyStartTimeInMin.get(k))    ||
                                    (occupyStartTimeInMinNew.get(i) <= scheduleItem.occupyEndTimeInMin.get(k)   && occupyEndTimeInMinNew.get(i) >= scheduleItem.occupyEndTimeInMin.get(k))
                            ) {
                        isConflict = true;
                        // This break leaves only the innermost loop; the flag tests below are what
                        // end the two outer loops.
                        break;
                    }

                }
                if(isConflict == true)
                    break;
            }
            if(isConflict == true)
                break;
        }
        // The method returns false when no stored range overlaps, and also when the list or the
        // new ranges are empty.
        return isConflict;
    }
}
