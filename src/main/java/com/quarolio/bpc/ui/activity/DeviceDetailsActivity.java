/*
 * Shows one Bluetooth device's stored power history as a graph and links to its schedule and
 * sleep-timer screens. onCreate reads the device from the launching intent and loads every stored
 * hourly row for its address from the local database into a daily list. It also folds those rows
 * into weekly and monthly totals, and drawGraph plots the list picked by the Day, Week or Month
 * tab while the previous and next buttons move an index through it. While the screen is resumed it
 * binds to BleService and registers a Messenger with it. The sync button builds a framed byte
 * command and sends it through that Messenger, so it only goes out while the service is connected.
 * The mode flags, graphShowingIdx and the three lists are state shared by the click handlers and
 * drawGraph.
 */
package com.quarolio.bpc.ui.activity;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetric;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;
import com.quarolio.bpc.R;
import com.quarolio.bpc.ble.BleManager;
import com.quarolio.bpc.ble.BleService;
import com.quarolio.bpc.database.BpcDbHelper;

import java.lang.ref.WeakReference;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Expects the launching intent to carry the device as a parcelable under KEY_BT_DEVICE and,
 * optionally, a display name under DEVICE_NAME.
 */
public class DeviceDetailsActivity extends Activity {
    public static final String TAG = DeviceDetailsActivity.class.getSimpleName();
    /**
     * Device this screen shows, read from the launching intent; its address keys the database
     * query, the connection-state lookup and every command sent.
     */
    private BluetoothDevice btDev;
    public static final String DEVICE_NAME = "Device_name";
    /**
     * Display name from the DEVICE_NAME extra, shown in mDeviceTextView; empty when the extra is
     * absent.
     */
    private String mDeviceName = "";

    private TextView mDeviceTextView;
    private TextView mCurrentWattsTextView;
    private ImageView mSyncImageView;
    private RelativeLayout mAddPhotoRelativeLayout;

    private TextView mDayTextView;
    private TextView mWeekTextView;
    private TextView mMonthTextView;
    ImageView mTimerImageView;
    ImageView mSleepTimerImageView;

    private TextView mDayKwhTextView;
    private TextView mWeekKwhTextView;
    private TextView mMonthKwhTextView;

    private TextView mDayCostTextView;
    private TextView mWeekCostTextView;
    private TextView mMonthCostTextView;

    private Context mContext;
    /**
     * Messenger to BleService, set in onServiceConnected and cleared on disconnect or on a failed
     * send; sendSyncFlashDataCmd sends nothing while it is null.
     */
    private Messenger mService = null;
    /**
     * Set as soon as bindService is called in onResume, so that onPause knows to unregister and
     * unbind; cleared when a send fails and the activity unbinds itself.
     */
    private boolean mBound = false;
    private Intent mServiceIntent;

    /**
     * Header bytes appended in this order by handlerSendBuf; sendBufHdr_len is only a placeholder
     * that sendSyncFlashDataCmd overwrites with the real frame length, and sendBufHdr_endTag
     * follows the payload.
     */
    private final byte sendBufHdr_preamble = (byte) 0xff;
    private final byte sendBufHdr_preamble2 = (byte) 0xA5;
    private final byte sendBufHdr_len = (byte) 0xff;
    private final byte sendBufHdr_seg = (byte) 0x01;
    private final byte sendBufHdr_src = (byte) 0x00;
    private final byte sendBufHdr_des = (byte) 0xff;
    private final byte sendBufHdr_endTag = (byte) 0x5A;

    private BpcDbHelper mDbHelper = null;
    /**
     * Device name used as the legend of the plotted series.
     */
    public String strLegend = "";
    /**
     * True only when BleService.stateLst reports this device as CONNECTED during onCreate; it
     * gates the timer and sleep-timer buttons and is not checked again later.
     */
    public boolean bolEnableButton = true;
    /**
     * The Day, Week and Month tabs set all three flags together so that exactly one is true;
     * modeHistoryList and drawGraph pick their list from them.
     */
    private boolean mDayMode = true;
    private boolean mWeekMode = false;
    private boolean mMonthMode = false;

    private XYPlot plot;
    private Button nxtButton, prevButton;
    /**
     * Index into the active mode's list that is currently drawn; -1 until the first drawGraph
     * call.
     */
    private int graphShowingIdx = -1;

    public DeviceDetailsActivity() {
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts on the BLE_MANAGER_BC action carry a string tag under the same key and
            // the sending device under KEY_BT_DEVICE; only SYS_REPORT broadcasts from this
            // screen's device are matched.
            String strIntent = intent.getStringExtra("BLE_MANAGER_BC");
            BluetoothDevice btDevTemp = (BluetoothDevice) intent.getExtras().getParcelable("KEY_BT_DEVICE");
            Log.i(TAG, "BroadcastReceiver mReceiver " + strIntent);
            if (strIntent.equals("BLE_MANAGER_MSG_SYS_REPORT")) {
                if (btDevTemp.getAddress().equals(btDev.getAddress())) {
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // The receiver is registered here and unregistered in onPause, so broadcasts are only
        // handled while the screen is in the foreground.
        IntentFilter filter = new IntentFilter("BLE_MANAGER_BC");
        registerReceiver(mReceiver, filter);
        // BIND_AUTO_CREATE starts BleService if needed; the Messenger arrives later in
        // onServiceConnected, so mService can still be null right after this returns.
        bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
        mBound = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A sync is started from this screen only, so acks that come after it are not records.
        BleService.isSyncFlashData = false;
        unregisterReceiver(mReceiver);
        Log.i(TAG, "onPause");
        // The service is told to drop mMessenger before unbinding, so it stops sending to a paused
        // screen.
        if (mBound) {
            mBound = false;
            try {
                Message msg = Message.obtain(null, BleService.MSG_UNREGISTER);
                if (msg != null && mService != null) {
                    // replyTo names the client Messenger to remove, which is the same one
                    // registered in onServiceConnected.
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                }
            } catch (Exception e) {
                // There is nothing special we need to do if the service has crashed.
                Log.w(TAG, "Error unregistering with BleService", e);
                mService = null;
            } finally {
                // Runs in finally so the binding is released even when the unregister message
                // cannot be sent.
                unbindService(mConnection);
            }
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is wrapped in a Messenger, and every later command goes through it as a
            // Message.
            mService = new Messenger(service);
            try {
                // Registering with mMessenger as replyTo gives the service a way to send messages
                // back to this screen's handler.
                Message msg = Message.obtain(null, BleService.MSG_REGISTER);
                if (msg != null) {
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } else {
                    // Without a message to register with, mService is cleared, so
                    // sendSyncFlashDataCmd sends nothing over this connection.
                    mService = null;
                }
            } catch (Exception e) {
                // There is nothing special we need to do if the service has crashed.
                Log.w(TAG, "Error connecting to BleService", e);
                mService = null;
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Called when the service process goes away; clearing mService makes later sync taps
            // send nothing until a new connection arrives.
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_details);
        // Built once and reused by every bindService call in onResume.
        mServiceIntent = new Intent(this, BleService.class);
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // btDev must be present, because its address and name are read below without a null
            // check.
            btDev = (BluetoothDevice) extras.getParcelable("KEY_BT_DEVICE");
            // The title shows the Bluetooth name; mDeviceName from the extra goes into the text
            // view instead.
            String strTitle = "Action (" + btDev.getName() + ")";
            setTitle(strTitle);
            mDeviceName = extras.getString(DEVICE_NAME, "");
        }

        // The button state comes from the service's shared state map, read only at creation time;
        // a device missing from the map counts as not connected.
        if (BleService.stateLst.containsKey(btDev.getAddress())) {
            BleService.State state = BleService.stateLst.get(btDev.getAddress());
            if (state == BleService.State.CONNECTED)
                bolEnableButton = true;
            else
                bolEnableButton = false;
        } else {
            bolEnableButton = false;
        }

        mDeviceTextView = (TextView) findViewById(R.id.deviceTextView);
        mDeviceTextView.setText(mDeviceName);
        strLegend = btDev.getName();

        mContext = DeviceDetailsActivity.this;

        mSyncImageView = (ImageView) findViewById(R.id.syncImageView);
        // The flag is raised before the command is built and sent, and onPause lowers it again.
        mSyncImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "mSyncImageView");
                BleService.isSyncFlashData = true;
                sendSyncFlashDataCmd();
            }
        });

        mAddPhotoRelativeLayout = (RelativeLayout) findViewById(R.id.addPhotoRelativeLayout);
        mAddPhotoRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "mAddPhotoRelativeLayout");
            }
        });

        mDayTextView = (TextView) findViewById(R.id.dayTextView);
        // Each tab sets the three mode flags together and redraws from the first entry of that
        // mode's list; drawGraph returns at once if that list is empty.
        mDayTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "mDayTextView");
                mDayMode = true;
                mWeekMode = false;
                mMonthMode = false;
                drawGraph(0);

            }
        });

        mWeekTextView = (TextView) findViewById(R.id.weekTextView);
        mWeekTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "mWeekTextView");
                mDayMode = false;
                mWeekMode = true;
                mMonthMode = false;
                drawGraph(0);

            }
        });

        mMonthTextView = (TextView) findViewById(R.id.monthTextView);
        mMonthTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "mMonthTextView");
                mDayMode = false;
                mWeekMode = false;
                mMonthMode = true;
                drawGraph(0);
            }
        });

        mTimerImageView = (ImageView) findViewById(R.id.timerImageView);
        mTimerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "mTimerImageView");
                // The schedule screen receives the device together with the ADD_SCHEDULE mode
                // taken from AddScheduleActivity2.
                Intent intent = new Intent(mContext, ScheduleActivity2.class);
                Bundle bundle = new Bundle();
                bundle.putInt("KEY_ADD_EDIT_SCHEDULE", AddScheduleActivity2.ADD_SCHEDULE);
                bundle.putParcelable("KEY_BT_DEVICE", btDev);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            }
        });

        mSleepTimerImageView = (ImageView) findViewById(R.id.sleepTimerImageView);
        mSleepTimerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sleep-timer screen receives only the device.
                Intent intent = new Intent(mContext, SleepTimerActivity2.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("KEY_BT_DEVICE", btDev);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            }
        });

        // Both buttons stay disabled when the device was not connected at creation time.
        mTimerImageView.setEnabled(bolEnableButton);
        mSleepTimerImageView.setEnabled(bolEnableButton);

        // History must be loaded before the navigation listeners and the first drawGraph below
        // read the three lists.
        getHistoryData(btDev.getAddress());

        prevButton = (Button) findViewById(R.id.btn_hisPrev);
        // Starts disabled because the first draw is at index 0.
        prevButton.setEnabled(false);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps back until index 0, where the button is disabled again.
                if (graphShowingIdx > 0) {
                    graphShowingIdx--;
                    drawGraph(graphShowingIdx);
                    if (graphShowingIdx == 0) prevButton.setEnabled(false);
                }

                // This check reads the daily list whatever mode is shown, and re-enables next
                // whenever that list is non-empty and the index is below its size.
                if (graphShowingIdx < mDailyHistoryDataList.size() && mDailyHistoryDataList.size() > 0) {
                    nxtButton.setEnabled(true);
                }
            }
        });

        nxtButton = (Button) findViewById(R.id.btn_hisNxt);
        nxtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stepping forward stops at the last index of the shown mode's list and disables the
                // button there.
                if (graphShowingIdx < modeHistoryList().size() - 1) {
                    graphShowingIdx++;
                    drawGraph(graphShowingIdx);
                    if (graphShowingIdx == modeHistoryList().size() - 1 || modeHistoryList().size() < 0)
                        nxtButton.setEnabled(false);
                }

                // Any position past index 0 makes stepping back possible.
                if (graphShowingIdx > 0) prevButton.setEnabled(true);
            }
        });

        // drawGraph sets the enabled state of prevButton and nxtButton, so the first draw waits
        // until both are found; with no daily rows next stays disabled and nothing is drawn.
        if (mDailyHistoryDataList.size() > 0) {
            drawGraph(0);
        } else
            nxtButton.setEnabled(false);

        mCurrentWattsTextView = (TextView) findViewById(R.id.currentWattsTextView);
        mDayKwhTextView = (TextView) findViewById(R.id.dayKwhTextView);
        mWeekKwhTextView = (TextView) findViewById(R.id.weekKwhTextView);
        mMonthKwhTextView = (TextView) findViewById(R.id.monthKwhTextView);
        mDayCostTextView = (TextView) findViewById(R.id.dayCostTextView);
        mWeekCostTextView = (TextView) findViewById(R.id.weekCostTextView);
        mMonthCostTextView = (TextView) findViewById(R.id.monthCostTextView);
    }

    /**
     * Asks the service to sync flash data for btDev. Nothing is sent until mService is
     * connected.
     */
    public void sendSyncFlashDataCmd() {
        // The current day of year and year come from the default time zone and are only used when
        // no history is stored.
        int CurrentDayOfYear = 0;
        Calendar localCalendar = Calendar.getInstance(TimeZone.getDefault());
        CurrentDayOfYear = localCalendar.get(Calendar.DAY_OF_YEAR);
        Message msg = Message.obtain(null, BleService.MSG_GATT_SEND_BYTES);
        if (msg != null && mService != null) {
            // handlerSendBuf fills indices 0 to 7 with the header and command; the payload, end
            // tag and checksum follow.
            ArrayList<Byte> sendBuf = new ArrayList<Byte>();
            handlerSendBuf(BleManager.APP_CPP_CMD_SYNC_FLASH_DAT, sendBuf);
            // With no stored history the payload starts with 4 and carries today's day of year and
            // year; otherwise it starts with 3 and carries the newest stored record's day and
            // year. Each value is split high byte first, so a day of 300 becomes 0x01 then 0x2C.
            if (mDailyHistoryDataList.size() == 0) {
                sendBuf.add((byte) 4);
                sendBuf.add((byte) ((CurrentDayOfYear & 0xff00) >> 8));
                sendBuf.add((byte) (CurrentDayOfYear & 0xff));
                sendBuf.add((byte) ((localCalendar.get(Calendar.YEAR) & 0xff00) >> 8));
                sendBuf.add((byte) (localCalendar.get(Calendar.YEAR) & 0xff));
            } else {
                // The list is sorted by year then day, so its last entry is the newest stored day.
                int valNow = Integer.parseInt(mDailyHistoryDataList.get(mDailyHistoryDataList.size() - 1).get("dayOfYear").toString());
                int valNow2 = Integer.parseInt(mDailyHistoryDataList.get(mDailyHistoryDataList.size() - 1).get("year").toString());
                sendBuf.add((byte) 3);
                sendBuf.add((byte) ((valNow & 0xff00)>>8));
                sendBuf.add((byte) (valNow & 0xff));
                sendBuf.add((byte) ((valNow2  & 0xff00)>>8));
                sendBuf.add((byte) (valNow2 & 0xff));
            }

            // A frame is 8 header bytes, 5 payload bytes, the end tag and the checksum, 15 bytes
            // in all.
            sendBuf.add(sendBufHdr_endTag);
            sendBuf.add((byte) 0); // check sum
            // Index 2 holds the length placeholder from handlerSendBuf; it becomes the full size,
            // 15 here, counting the checksum byte.
            sendBuf.set(2, (byte) sendBuf.size());
            // The checksum replaces the zero in the last slot and is computed over the buffer as
            // it stands, with the length already written and the zero still in place.
            sendBuf.set(sendBuf.size() - 1, BleManager.checkSumCalc2(sendBuf));

            Bundle bundle = new Bundle();
            // The service gets the target address and the byte list inside a Bundle set as the
            // message's obj.
            bundle.putString("KEY_MAC_ADDRESSES", btDev.getAddress());
            bundle.putParcelableArrayList("KEY_SEND_BYTES_BUF", (ArrayList) sendBuf);
            msg.obj = bundle;

            try {
                // BleService.mDeviceAddress, a static shared with the service, is set to this
                // device before the command is sent.
                BleService.mDeviceAddress = btDev.getAddress();
                mService.send(msg);
            } catch (RemoteException e) {
                Log.w(TAG, "Lost connection to service", e);
                // After a failed send the activity unbinds itself and clears mBound, so onPause
                // does not unbind a second time; sync taps then send nothing until onResume binds
                // again.
                unbindService(mConnection);
                mBound = false;
                mService = null;
            }
        }
    }

    /**
     * Appends the eight-byte header to al: the six header constants in order, then cmd split into
     * its high and low byte, so a cmd of 0x0123 adds 0x01 then 0x23. Only the low 16 bits of cmd
     * are kept. The list must start empty, because sendSyncFlashDataCmd later writes the length at
     * index 2.
     */
    public void handlerSendBuf(int cmd, ArrayList<Byte> al) {
        al.add(sendBufHdr_preamble);
        al.add(sendBufHdr_preamble2);
        al.add(sendBufHdr_len);
        al.add(sendBufHdr_seg);
        al.add(sendBufHdr_src);
        al.add(sendBufHdr_des);
        al.add((byte) ((0xff00 & cmd) >> 8));
        al.add((byte) (cmd & 0xff));
    }

    /**
     * Handler behind mMessenger, the reply address given to BleService. It holds the activity only
     * through a weak reference, so a queued message does not keep the screen in memory. It
     * overrides no handleMessage, so incoming messages reach Handler's default, which does
     * nothing.
     */
    private class IncomingHandler extends Handler {

        private final WeakReference<DeviceDetailsActivity> mActivity;

        public IncomingHandler(DeviceDetailsActivity activity) {
            mActivity = new WeakReference<DeviceDetailsActivity>(activity);
        }
    }

    /**
     * Created with the activity and passed as replyTo in both MSG_REGISTER and MSG_UNREGISTER, so
     * the service sees the same client each time.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler(this));
    /**
     * One map per stored day, in query order, with the keys dayOfYear, year and hour0 to hour23.
     */
    private ArrayList<HashMap<String, Object>> mDailyHistoryDataList;
    /**
     * Each entry holds dayOfYear, year and weekPower and is built from the daily rows in
     * getHistoryData.
     */
    private ArrayList<HashMap<String, Object>> mWeeklyHistoryDataList;
    /**
     * Each entry holds dayOfYear, year and monthPower and is built like the weekly list, but
     * grouped by calendar month.
     */
    private ArrayList<HashMap<String, Object>> mMonthlyHistoryDataList;
    private ArrayList<HashMap<String, Integer>> mFlashDataList;

    /**
     * Rebuilds all three history lists from the stopwatch rows for deviceAdress. Rows come sorted
     * by year and then day of year, and the weekly and monthly grouping relies on that order,
     * since a group closes as soon as the week or month number differs from the previous row's.
     */
    private void getHistoryData(String deviceAdress) {
        mDbHelper = new BpcDbHelper(mContext);
        SQLiteQueryBuilder qbTable = new SQLiteQueryBuilder();
        qbTable.setTables("stopwatch");

        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] projection = {
                "device_address",
                "day_of_year",
                "year",
                "hour0","hour1","hour2","hour3",
                "hour4","hour5","hour6","hour7",
                "hour8","hour9","hour10","hour11",
                "hour12","hour13","hour14","hour15",
                "hour16","hour17","hour18","hour19",
                "hour20","hour21","hour22","hour23"
        };

        // Years first, then days, so rows run from oldest to newest; the grouping below and the
        // newest-record lookup in sendSyncFlashDataCmd depend on this.
        String sortOrder = "stopwatch.year, day_of_year ASC";

        qbTable.appendWhere("device_address = ");
        // appendWhereEscapeString quotes the address as an SQL string literal, so the clause
        // compares the column against it as text.
        qbTable.appendWhereEscapeString(deviceAdress);
        final Cursor c = qbTable.query(
                db,                         // The database to query
                projection,                             // The columns to return from the query
                null,                                   // The columns for the WHERE clause
                null,                                   // The values for the WHERE clause
                null,                                   // don't group the rows
                null,                                   // don't filter by row groups
                sortOrder                               // The sort order
        );

        // The lists are replaced rather than appended to, so each call reflects only what is
        // stored now.
        mDailyHistoryDataList = new ArrayList<HashMap<String,Object>>() ;
        mWeeklyHistoryDataList = new ArrayList<HashMap<String,Object>>() ;
        mMonthlyHistoryDataList = new ArrayList<HashMap<String,Object>>() ;

        int weekPower = 0;
        int monthPower = 0;
        int prevWeekOfYear = 0;
        int prevMonthOfYear = 0;

        if (c.moveToFirst()) {
            do {
                int dayOfYear = c.getInt(c.getColumnIndex("day_of_year"));
                int year = c.getInt(c.getColumnIndex("year"));
                // checkValidValue turns a stored 0xFFFF into 0, so such hours add nothing to the
                // day, week and month totals.
                int hour0 = checkValidValue(c.getInt(c.getColumnIndex("hour0")));
                int hour1 = checkValidValue(c.getInt(c.getColumnIndex("hour1")));
                int hour2 = checkValidValue(c.getInt(c.getColumnIndex("hour2")));
                int hour3 = checkValidValue(c.getInt(c.getColumnIndex("hour3")));
                int hour4 = checkValidValue(c.getInt(c.getColumnIndex("hour4")));
                int hour5 = checkValidValue(c.getInt(c.getColumnIndex("hour5")));
                int hour6 = checkValidValue(c.getInt(c.getColumnIndex("hour6")));
                int hour7 = checkValidValue(c.getInt(c.getColumnIndex("hour7")));
                int hour8 = checkValidValue(c.getInt(c.getColumnIndex("hour8")));
                int hour9 = checkValidValue(c.getInt(c.getColumnIndex("hour9")));
                int hour10 = checkValidValue(c.getInt(c.getColumnIndex("hour10")));
                int hour11 = checkValidValue(c.getInt(c.getColumnIndex("hour11")));
                int hour12 = checkValidValue(c.getInt(c.getColumnIndex("hour12")));
                int hour13 = checkValidValue(c.getInt(c.getColumnIndex("hour13")));
                int hour14 = checkValidValue(c.getInt(c.getColumnIndex("hour14")));
                int hour15 = checkValidValue(c.getInt(c.getColumnIndex("hour15")));
                int hour16 = checkValidValue(c.getInt(c.getColumnIndex("hour16")));
                int hour17 = checkValidValue(c.getInt(c.getColumnIndex("hour17")));
                int hour18 = checkValidValue(c.getInt(c.getColumnIndex("hour18")));
                int hour19 = checkValidValue(c.getInt(c.getColumnIndex("hour19")));
                int hour20 = checkValidValue(c.getInt(c.getColumnIndex("hour20")));
                int hour21 = checkValidValue(c.getInt(c.getColumnIndex("hour21")));
                int hour22 = checkValidValue(c.getInt(c.getColumnIndex("hour22")));
                int hour23 = checkValidValue(c.getInt(c.getColumnIndex("hour23")));

                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("dayOfYear", dayOfYear);
                map.put("year", year);
                map.put("hour0", hour0);
                map.put("hour1", hour1);
                map.put("hour2", hour2);
                map.put("hour3", hour3);
                map.put("hour4", hour4);
                map.put("hour5", hour5);
                map.put("hour6", hour6);
                map.put("hour7", hour7);
                map.put("hour8", hour8);
                map.put("hour9", hour9);
                map.put("hour10", hour10);
                map.put("hour11", hour11);
                map.put("hour12", hour12);
                map.put("hour13", hour13);
                map.put("hour14", hour14);
                map.put("hour15", hour15);
                map.put("hour16", hour16);
                map.put("hour17", hour17);
                map.put("hour18", hour18);
                map.put("hour19", hour19);
                map.put("hour20", hour20);
                map.put("hour21", hour21);
                map.put("hour22", hour22);
                map.put("hour23", hour23);

                mDailyHistoryDataList.add(map);

                // The calendar resolves this row's day of year and year to a month and a week
                // number, and only those two fields are read from it.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.DAY_OF_YEAR, dayOfYear);
                calendar.set(Calendar.YEAR, year);
                // Daily total over all 24 hours; for example, 24 hours of 10 each give 240.
                int dayPower = hour0+hour1+hour2+hour3
                        +hour4+hour5+hour6+hour7+hour8+hour9+hour10+hour11+hour12
                        +hour13+hour14+hour15+hour16+hour17+hour18+hour19+hour20
                        +hour21+hour22+hour23;

                int month = calendar.get(Calendar.MONTH);
                // WEEK_OF_YEAR follows the default locale's week rules, so which days share a week
                // depends on the device settings.
                int weekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);
                Log.e("xxx"," month:"+month+" weekOfYear: "+weekOfYear+" prevWeekOfYear:"+prevWeekOfYear+" dayPower:"+dayPower);
                // The first row opens the first week with its own total.
                if(mDailyHistoryDataList.size()==1){
                    weekPower = dayPower;
                    prevWeekOfYear = weekOfYear;
                }else{
                    if(weekOfYear == prevWeekOfYear){
                        weekPower += dayPower;
                    }else if(weekOfYear != prevWeekOfYear) {
                        HashMap<String, Object> map2 = new HashMap<String, Object>();
                        map2.put("dayOfYear", dayOfYear);
                        map2.put("year", year);
                        map2.put("weekPower", weekPower);
                        mWeeklyHistoryDataList.add(map2);
                        prevWeekOfYear = weekOfYear;
                        weekPower = dayPower;
                    }
                }
                // The list size equals the cursor count only after the final row, and then the
                // open week is flushed with this row's date. In the example above this adds a
                // second entry dated on the third day with weekPower 5, while a single stored row
                // yields one entry holding its own total.
                if(mDailyHistoryDataList.size()==c.getCount()) {
                    HashMap<String, Object> map2 = new HashMap<String, Object>();
                    map2.put("dayOfYear", dayOfYear);
                    map2.put("year", year);
                    map2.put("weekPower", weekPower);
                    mWeeklyHistoryDataList.add(map2);
                    Log.e("abc",weekOfYear+" ++ "+prevWeekOfYear);
                    prevWeekOfYear = weekOfYear;
                    weekPower = dayPower;

                }
                // Month
                if(mDailyHistoryDataList.size()==1){
                    monthPower = dayPower;
                    prevMonthOfYear = month;
                }else{
                    if(month == prevMonthOfYear){
                        monthPower += dayPower;
                    }else{
                        HashMap<String, Object> map2 = new HashMap<String, Object>();
                        map2.put("dayOfYear", dayOfYear);
                        map2.put("year", year);
                        map2.put("monthPower", monthPower);
                        mMonthlyHistoryDataList.add(map2);
                        prevMonthOfYear = month;
                        monthPower = dayPower;
                    }
                }
                // The final row flushes the open month, just as it does for weeks.
                if(mDailyHistoryDataList.size()==c.getCount()) {
                    HashMap<String, Object> map2 = new HashMap<String, Object>();
                    map2.put("dayOfYear", dayOfYear);
                    map2.put("year", year);
                    map2.put("monthPower", monthPower);
                    mMonthlyHistoryDataList.add(map2);
                    prevWeekOfYear = month;
                    monthPower = dayPower;
                }


            } while (c.moveToNext());
        }
        // The cursor and the helper are both closed before returning, and only the built lists
        // remain.
        c.close();
        mDbHelper.close();
        Log.e(TAG,"deviceAdress: "+deviceAdress+" "+mDailyHistoryDataList.size()+": record");
    }

    /**
     * Inserts one stopwatch row with fixed hourly values for deviceAdress. db.insert returns the
     * new row id, or -1 when the insert fails, and that value is only logged.
     */
    private void addFakeData(String deviceAdress){
        mDbHelper = new BpcDbHelper(mContext);
        // Gets the data repository
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("device_address", deviceAdress);
        values.put("day_of_year", 123);
        values.put("year", 2016);
        values.put("hour0", 123);
        values.put("hour1", 465);
        values.put("hour2", 455);
        values.put("hour3", 78);
        values.put("hour4", 600);
        values.put("hour5", 123);
        values.put("hour6", 123);
        values.put("hour7", 123);
        values.put("hour8", 123);
        values.put("hour9", 123);
        values.put("hour10", 123);
        values.put("hour11", 123);
        values.put("hour12", 123);
        values.put("hour13", 123);
        values.put("hour14", 123);
        values.put("hour15", 123);
        values.put("hour16", 123);
        values.put("hour17", 999);
        values.put("hour18", 123);
        values.put("hour19", 123);
        values.put("hour20", 123);
        values.put("hour21", 567);
        values.put("hour22", 123);
        values.put("hour23", 123);

        // Insert the new row, returning the primary key value of the new row
        long BpcRecordDBId = db.insert("stopwatch", null, values);
        db.close();
        Log.e("BpcRecordDBId", "" + BpcRecordDBId);
    }

    /**
     * The history list of the active mode: daily, weekly or monthly.
     */
    private ArrayList<HashMap<String, Object>> modeHistoryList() {
        // Week is checked before month and daily is the fallback, so the daily list is returned
        // when neither flag is set.
        if (mWeekMode) return mWeeklyHistoryDataList;
        if (mMonthMode) return mMonthlyHistoryDataList;
        return mDailyHistoryDataList;
    }

    /**
     * Redraws the plot for the active mode; with no history there is nothing to draw. idx must be
     * a valid index into that mode's list, or get throws. In week and month mode, idx only picks
     * the date for the label, and the series holds every entry.
     */
    public void drawGraph(int idx) {
        if (modeHistoryList().isEmpty()) return;
        // initialize our XYPlot reference:
        plot = (XYPlot) findViewById(R.id.mySimpleXYPlot);
        // clear removes the previous series, so the plot holds only the one added below.
        plot.clear();
        plot.setBackgroundColor(Color.BLACK);

        plot.setRangeLabel("Power in kWh");
        graphShowingIdx = idx;
        // The buttons follow the index drawn, so a mode tapped anew starts at its first entry.
        prevButton.setEnabled(idx > 0);
        nxtButton.setEnabled(idx < modeHistoryList().size() - 1);

        // Y-values to plot:
        int dayOfYear=0,year=0;
        // The tabs keep exactly one mode flag set, so one of the branches below fills this array.
        Number[] series1Numbers = {};

        // Day mode plots seven of the 24 hours at indices 0 to 6: hours 0, 4, 8, 12, 16, 20 and
        // 23.
        if(mDayMode) {

            dayOfYear = Integer.parseInt(mDailyHistoryDataList.get(idx).get("dayOfYear").toString());
            year = Integer.parseInt(mDailyHistoryDataList.get(idx).get("year").toString());
            // The values were already mapped when loaded, so checkValidValue leaves them unchanged
            // here.
            int hour0 = checkValidValue(Integer.parseInt(mDailyHistoryDataList.get(idx).get("hour0").toString()));
            int hour1= checkValidValue(Integer.parseInt(mDailyHistoryDataList.get(idx).get("hour1").toString()));
            int hour2= checkValidValue(Integer.parseInt(mDailyHistoryDataList.get(idx).get("hour2").toString()));
            int hour3= checkValidValue(Integer.parseInt(mDailyHistoryDataList.get(idx).get("hour3").toString()));
            int hour4= checkValidValue(Integer.parseInt(mDailyHistoryDataList.get(idx).get("hour4").toString()));
            int hour5= checkValidValue(Integer.parseInt(mDailyHistoryDataList.get(idx).get("hour5").toString()));
            int hour6= checkValidValue(Integer.parseInt(mDailyHistoryDataList.get(idx).get("hour6").toString()));
            int hour7= checkValidValue(Integer.parseInt(mDailyHistoryDataList.get(idx).get("hour7").toString()));
            int hour8= checkValidValue(Integer.parseInt(mDailyHistoryDataList.get(idx).get("hour8").toString()));
            int hour9= checkValidValue(Integer.parseInt(mDailyHistoryDataList.get(idx).get("hour9").toString()));
            int hour10= checkValidValue(Integer.parseInt(mDailyHistoryDataList.get(idx).get("hour10").toString()));
            int hour11= checkValidValue(Integer.parseInt(mDailyHistoryDataList.get(idx).get("hour11").toString()));
            int hour12= checkValidValue(Integer.parseInt(mDailyHistoryDataList.get(idx).get("hour12").toString()));
            int hour13= checkValidValue(Integer.parseInt(mDailyHistoryDataList.get(idx).get("hour13").toString()));
            int hour14= checkValidValue(Integer.parseInt(mDailyHistoryDataList.get(idx).get("hour14").toString()));
            int hour15= checkValidValue(Integer.parseInt(mDailyHistoryDataList.get(idx).get("hour15").toString()));
            int hour16= checkValidValue(Integer.parseInt(mDailyHistoryDataList.get(idx).get("hour16").toString()));
            int hour17= checkValidValue(Integer.parseInt(mDailyHistoryDataList.get(idx).get("hour17").toString()));
            int hour18= checkValidValue(Integer.parseInt(mDailyHistoryDataList.get(idx).get("hour18").toString()));
            int hour19= checkValidValue(Integer.parseInt(mDailyHistoryDataList.get(idx).get("hour19").toString()));
            int hour20= checkValidValue(Integer.parseInt(mDailyHistoryDataList.get(idx).get("hour20").toString()));
            int hour21= checkValidValue(Integer.parseInt(mDailyHistoryDataList.get(idx).get("hour21").toString()));
            int hour22= checkValidValue(Integer.parseInt(mDailyHistoryDataList.get(idx).get("hour22").toString()));
            int hour23= checkValidValue(Integer.parseInt(mDailyHistoryDataList.get(idx).get("hour23").toString()));

            series1Numbers = new Number[7];
            series1Numbers[0] = hour0;
            series1Numbers[1] = hour4;
            series1Numbers[2] = hour8;
            series1Numbers[3] = hour12;
            series1Numbers[4] = hour16;
            series1Numbers[5] = hour20;
            series1Numbers[6] = hour23;
        }

        if(mWeekMode){
            // Week mode plots every weekly total, one point per entry, while idx only selects the
            // date shown under the axis.
            series1Numbers = new Number[mWeeklyHistoryDataList.size()];

            dayOfYear = Integer.parseInt(mWeeklyHistoryDataList.get(idx).get("dayOfYear").toString());
            year = Integer.parseInt(mWeeklyHistoryDataList.get(idx).get("year").toString());

            for(int i=0; i<mWeeklyHistoryDataList.size();i++){
                series1Numbers[i] = Integer.parseInt(mWeeklyHistoryDataList.get(i).get("weekPower").toString());
            }
        }
        if(mMonthMode){
            series1Numbers = new Number[mMonthlyHistoryDataList.size()];
            dayOfYear = Integer.parseInt(mMonthlyHistoryDataList.get(idx).get("dayOfYear").toString());
            year = Integer.parseInt(mMonthlyHistoryDataList.get(idx).get("year").toString());
            for(int i=0;i<mMonthlyHistoryDataList.size();i++){
                series1Numbers[i] = Integer.parseInt(mMonthlyHistoryDataList.get(i).get("monthPower").toString());
            }
        }
        // The selected entry's date is rebuilt from its day of year and year and shown as the
        // domain label in day, month, year order.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_YEAR, dayOfYear);
        calendar.set(Calendar.YEAR, year);
        Date date = new Date(calendar.getTimeInMillis());

        SimpleDateFormat formatter = new SimpleDateFormat("dd MM yyyy");
        plot.setDomainLabel(formatter.format(date));

        // Max and min run over the plotted values; the casts hold because each element is boxed
        // from an int. The array is not empty here, given the early return for an empty list and
        // the seven day slots.
        int maxRange = Integer.MIN_VALUE;
        int i;
        for(i=0;i < series1Numbers.length;i++){
            if((Integer)series1Numbers[i]>maxRange){
                maxRange = (Integer)series1Numbers[i];
            }
        }

        int minRange = Integer.MAX_VALUE;
        for(i=0;i < series1Numbers.length;i++){
            if((Integer)series1Numbers[i]<minRange){
                minRange = (Integer)series1Numbers[i];
            }
        }

        // The spread between the highest and lowest value picks the tick step and the padding
        // added above and below.
        int diffRange = maxRange - minRange;

        // Y_VALS_ONLY makes each array index the x value, so points sit at x = 0, 1, 2 and so on.
        XYSeries series1 = new SimpleXYSeries(Arrays.asList(series1Numbers), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, strLegend);

        LineAndPointFormatter series1Format = new LineAndPointFormatter();
        series1Format.setPointLabelFormatter(new PointLabelFormatter());
        // Line and point styling is loaded from the line_point_formatter_with_plf1 XML resource.
        series1Format.configure(getApplicationContext(), R.xml.line_point_formatter_with_plf1);
        plot.addSeries(series1, series1Format);
        int rangeOffset = 0;
        int rangeStep = 0;

        // Each band sets offset and step to the same value, except above 1000, where the offset is
        // 200 and the step 300. For values from 120 to 400 the spread is 280, so offset and step
        // are 50 and the range runs from 70 to 450. A spread of 0 falls in the first band.
        if(diffRange <=10){
            Log.i(TAG, "plot.setTicksPerRangeLabel(1)");
            rangeOffset = 1;
            rangeStep =1;
            plot.setTicksPerRangeLabel(1);
        } else if (diffRange > 10 && diffRange <=30){
            Log.i(TAG, "plot.setTicksPerRangeLabel(2)");
            rangeOffset = 2;
            rangeStep =2;
            plot.setTicksPerRangeLabel(1);
        } else if (diffRange > 30 && diffRange <=50){
            Log.i(TAG, "plot.setTicksPerRangeLabel(5)");
            rangeOffset = 5;
            rangeStep =5;
            plot.setTicksPerRangeLabel(1);
        } else if (diffRange > 50 && diffRange <=100){
            Log.i(TAG, "plot.setTicksPerRangeLabel(10)");
            rangeOffset = 10;
            rangeStep =10;
            plot.setTicksPerRangeLabel(1);
        } else if (diffRange > 100 && diffRange <=200){
            rangeOffset = 20;
            rangeStep =20;
            Log.i(TAG, "plot.setTicksPerRangeLabel(20)");
            plot.setTicksPerRangeLabel(1);
        }else if (diffRange > 200 && diffRange <=500){
            Log.i(TAG, "plot.setTicksPerRangeLabel(50)");
            rangeOffset = 50;
            rangeStep =50;
            plot.setTicksPerRangeLabel(1);
        } else if (diffRange > 500 && diffRange <=1000){
            Log.i(TAG, "plot.setTicksPerRangeLabel(100)");
            rangeOffset = 100;
            rangeStep =100;
            plot.setTicksPerRangeLabel(1);
        }else if (diffRange > 1000){
            rangeOffset = 200;
            Log.i(TAG, "plot.setTicksPerRangeLabel(200)");
            plot.setTicksPerRangeLabel(1);
            rangeStep = 300;
        }

        // Tick label text shrinks as the top of the range grows: 35 below 100, 32 from 100 to 999,
        // 22 from 1000; the 450 of the example gives 32.
        int rangeTickLableSize = 35;

        if(maxRange+rangeOffset >= 1000){
            rangeTickLableSize = 22;
        }else if((maxRange+rangeOffset >= 100) && (maxRange+rangeOffset <= 999)){
            rangeTickLableSize = 32;
        }

        plot.getGraphWidget().getRangeLabelPaint().setTextSize(rangeTickLableSize);

        plot.setRangeStep(XYStepMode.INCREMENT_BY_VAL,rangeStep );

        // Range ticks show as whole numbers with the fraction cut toward zero, so 12.7 reads 12.
        NumberFormat rangeformat = new NumberFormat(){
            @Override
            public StringBuffer format(double d, StringBuffer stringBuffer, FieldPosition fieldPosition) {
                return stringBuffer.append(""+(int) d);
            }

            @Override
            public StringBuffer format(long l, StringBuffer stringBuffer, FieldPosition fieldPosition) {
                return null;
            }

            @Override
            public Number parse(String s, ParsePosition parsePosition) {
                return null;
            }
        };

        plot.setRangeValueFormat(rangeformat);

        NumberFormat domainFormat = new NumberFormat(){
            @Override
            public StringBuffer format(double d, StringBuffer stringBuffer, FieldPosition fieldPosition) {
                // Index d is labelled d * 4, so 0..6 read 0, 4, 8 and so on up to 24. Any other
                // tick, including -1 and 7, gets an empty label. Weeks and months are numbered
                // from 1 instead.
                double hoursPerStep = 24.0 / 6.0;

                if (!mDayMode) {
                    // With three weekly entries, the ticks from -1 to 3 read blank, 1, 2, 3 and
                    // blank.
                    return stringBuffer.append(d >= 0 && d < modeHistoryList().size() ? "" + (int) (d + 1) : "");
                }
                if ((d == 0) || (d == 1) || (d == 2) || (d == 3) || (d == 4) || (d == 5) || (d == 6)) {
                    return stringBuffer.append("" + (int) (hoursPerStep*d));
                } else {
                    return stringBuffer.append("");
                }
            }

            @Override
            public StringBuffer format(long l, StringBuffer stringBuffer, FieldPosition fieldPosition) {
                return null;
            }

            @Override
            public Number parse(String s, ParsePosition parsePosition) {
                return null;
            }
        };

        plot.setDomainValueFormat(domainFormat);
        int minBoundary;
        // The lower bound is clamped at 0, so a minimum of 30 with an offset of 50 starts the
        // range at 0 rather than -20.
        if((minRange - rangeOffset) < 0){
            minBoundary = 0;
        }else{
            minBoundary = minRange - rangeOffset;
        }
        // FIXED on both ends keeps the plot from rescaling the range to the data.
        plot.setRangeBoundaries(minBoundary, BoundaryMode.FIXED, maxRange+rangeOffset, BoundaryMode.FIXED);

        plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 1);
        // A step of 1 from -1 to 7 leaves one empty slot on either side of x = 0..6; weeks and
        // months get one slot each, so all of them show.
        plot.setDomainBoundaries(-1,BoundaryMode.FIXED,mDayMode ? 7 : series1Numbers.length,BoundaryMode.FIXED);
        // Domain labels stay horizontal and are moved down, and range labels moved right, by fixed
        // pixel offsets.
        plot.getGraphWidget().setDomainLabelOrientation(0);
        plot.getGraphWidget().setRangeLabelHorizontalOffset(20);
        plot.getGraphWidget().setDomainLabelVerticalOffset(15);

        // The title widget gets an absolute size of 1000 by 180.
        SizeMetric heightMetric = new SizeMetric(180, SizeLayoutType.ABSOLUTE);
        SizeMetric widthMetric = new SizeMetric(1000, SizeLayoutType.ABSOLUTE);
        SizeMetrics smet = new SizeMetrics(heightMetric, widthMetric);
        plot.getTitleWidget().setSize(smet);

        // Renders the plot with the series and every setting made above.
        plot.redraw();


    }
    /**
     * Maps a stored 0xFFFF to 0 and passes any other value through, so such hours count as zero in
     * every total and on the plot.
     */
    private int checkValidValue(int hour) {
        return (hour == 0xFFFF) ? 0 : hour;
    }
}
