/*
 * Runs a bound Android service that scans for BLE devices whose names contain one of two prefixes,
 * opens GATT connections to them and exchanges framed bytes over one custom service with a write
 * characteristic (TX) and a notify characteristic (RX). Clients talk to it through a Messenger:
 * MSG_REGISTER stores the reply Messenger, and every state change is then copied to each
 * registered Messenger. The usual order is register, start scan, connect by an address reported in
 * MSG_DEVICE_FOUND, discover services, subscribe, then the descriptor-write callback sends the
 * clock-setting init command. Incoming notifications go to MainActivity.mBleManager, and while
 * isSyncFlashData is set, runs of three 20-byte packets are also rebuilt into daily records of 24
 * hourly values and inserted into SQLite. Connection state lives in static fields (mState,
 * stateLst, mArrState) and open connections in the shared BleManager.mGattLst.
 */
package com.quarolio.bpc.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.quarolio.bpc.database.BpcDbHelper;
import com.quarolio.bpc.ui.activity.MainActivity;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Implements LeScanCallback so that the service itself is the object passed to startLeScan and
 * stopLeScan, and onLeScan receives every advertisement.
 */
public class BleService extends Service implements BluetoothAdapter.LeScanCallback
{
	public static final String TAG = "BleService";

	/* message codes exchanged between BleService and activities */
	public static final int MSG_DEV_DISCONNECTED = -1;
	public static final int MSG_REGISTER = 1;
	public static final int MSG_UNREGISTER = 2;
	public static final int MSG_START_SCAN = 3;
	public static final int MSG_STATE_CHANGED = 4;
	public static final int MSG_DEVICE_FOUND = 5;
	public static final int MSG_DEVICE_CONNECT = 6;
	public static final int MSG_DEVICE_DISCONNECT = 7;
	public static final int MSG_DEVICE_DATA =  8; 
	public static final int MSG_DEVICE_BOND = 9;
	public static final int MSG_DEVICE_DISCOVER_SERVICES = 10;
	public static final int MSG_DEVICE_BOND_FAIL= 11;
	public static final int MSG_STOP_SCAN = 12;
	public static final int MSG_DEVICE_CONNECT2 = 13;	
	public static final int MSG_GATT_SEND_BYTES = 14;	
	public static final int MSG_GET_ADAPTER = 15;
	public static final int MSG_DEV_STATE_CHANGED = 16;
	public static final int MSG_GATT_CONNECTION_TIMEOUT = 17;
  public static final int MAX_BT_CONNECTION = 10;
	
	static final String BC_MSG_STATE_CHANGED = "BC_MSG_STATE_CHANGED";
	
	public static final String KEY_DEV_NAME = "KEY_DEV_NAME";	
	public static final String KEY_MAC_ADDRESSES = "KEY_MAC_ADDRESSES";
	public static final String KEY_BT_DEVICE = "KEY_BT_DEVICE";	
	public static final String KEY_SEND_BYTES_BUF = "KEY_SEND_BYTES_BUF";	
	
	/**
	 * Scan limit in milliseconds: 180000 ms is three minutes, after which a scan still in progress
	 * is stopped.
	 */
	private static final long SCAN_PERIOD = 180000;
	/**
	 * Token that tags the scan-timeout Runnable in mHandler's queue, so removeCallbacksAndMessages
	 * can cancel just that Runnable and leave client messages alone.
	 */
	private static final Object SCAN_TIMEOUT = new Object();
	/**
	 * Matched with contains, not startsWith, and the trailing space is part of the match, so a
	 * name like "XBPC 1" also passes while "BPC1" does not.
	 */
	private static final String DEVICE_NAME_PREFIX_BAC = "BAC ";
	private static final String DEVICE_NAME_PREFIX_BPC = "BPC ";

	/**
	 * Client characteristic configuration descriptor; writing it on RX turns on notifications, and
	 * its value is also checked when a notification arrives.
	 */
	private final static UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
 
	private static final UUID UUID_UART_OVER_BLE_SERVICE = UUID.fromString("79620001-9B8E-42C8-AAE5-4D0EE7794F46");
	/**
	 * TX is the characteristic the app writes frames to; RX is the one the app subscribes to for
	 * notifications.
	 */
	private static final UUID UUID_UART_OVER_BLE_CHAR_TX = UUID.fromString("79620002-9B8E-42C8-AAE5-4D0EE7794F46");
	private static final UUID UUID_UART_OVER_BLE_CHAR_RX = UUID.fromString("79620003-9B8E-42C8-AAE5-4D0EE7794F46");
	/**
	 * Static flag set outside this class; while true, each 20-byte notification is also treated as
	 * one of three flash-record packets.
	 */
	public static boolean isSyncFlashData = false;
	
	// connection status
	public enum State {UNKNOWN, IDLE, SCANNING, BLUETOOTH_OFF, CONNECTING, CONNECTED, DISCONNECTING};
	
	public static BluetoothAdapter getBluetoothAdapter()
	{
		return mBluetooth;
	}
	
	/**
	 * idx must be 0..9, the length of mArrState; there is no range check, so anything else throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static State getStateByIndex(int idx)
	{
		return mArrState[idx];
	}
	
	public static State getState()
	{
		return mState;
	}
	
	private final String BLE_SERV_BC = "BLE_SERV_BC";
	
	/**
	 * Holds completed flash records. It is recreated whenever packet 0 of a record arrives, so
	 * when saveRecord runs it holds only the record just finished.
	 */
	private ArrayList<HashMap<String, Integer>> mFlashDataList;
	/**
	 * Index (0, 1 or 2) of the next expected packet within the current three-packet record.
	 */
	private int mSyncFlashDataCounter = 0;
	private BpcDbHelper mDbHelper = null;
	/**
	 * Record being filled across the three packets; its keys must match those that saveRecord
	 * reads.
	 */
	HashMap<String, Integer> mMap;
	/**
	 * Set only by connect(String), never by connect2, and stamped on every row that saveRecord
	 * inserts.
	 */
	public static String mDeviceAddress;
	/**
	 * Inserts one "stopwatch" row per list entry: the device address, day of year, year and 24
	 * hourly values. A key missing from the map is stored as null. The database is opened and
	 * closed again for each row.
	 */
	private void saveRecord()
	{
		for(int i=0;i<mFlashDataList.size();i++)
		{

			
			mDbHelper = new BpcDbHelper(getApplicationContext());
			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			ContentValues values = new ContentValues();
			
			values.put("device_address", mDeviceAddress);
			values.put("day_of_year", mFlashDataList.get(i).get("dayOfYear"));            
			values.put("year", mFlashDataList.get(i).get("year"));
			values.put("hour0", mFlashDataList.get(i).get("hour0"));
			values.put("hour1", mFlashDataList.get(i).get("hour1"));
			values.put("hour2", mFlashDataList.get(i).get("hour2"));
			values.put("hour3", mFlashDataList.get(i).get("hour3"));
			values.put("hour4", mFlashDataList.get(i).get("hour4"));
			values.put("hour5", mFlashDataList.get(i).get("hour5"));
			values.put("hour6", mFlashDataList.get(i).get("hour6"));
			values.put("hour7", mFlashDataList.get(i).get("hour7"));
			values.put("hour8", mFlashDataList.get(i).get("hour8"));
			values.put("hour9", mFlashDataList.get(i).get("hour9"));
			values.put("hour10", mFlashDataList.get(i).get("hour10"));
			values.put("hour11", mFlashDataList.get(i).get("hour11"));
			values.put("hour12", mFlashDataList.get(i).get("hour12"));
			values.put("hour13", mFlashDataList.get(i).get("hour13"));
			values.put("hour14", mFlashDataList.get(i).get("hour14"));
			values.put("hour15", mFlashDataList.get(i).get("hour15"));
			values.put("hour16", mFlashDataList.get(i).get("hour16"));
			values.put("hour17", mFlashDataList.get(i).get("hour17"));
			values.put("hour18", mFlashDataList.get(i).get("hour18"));
			values.put("hour19", mFlashDataList.get(i).get("hour19"));
			values.put("hour20", mFlashDataList.get(i).get("hour20"));
			values.put("hour21", mFlashDataList.get(i).get("hour21"));
			values.put("hour22", mFlashDataList.get(i).get("hour22"));
			values.put("hour23", mFlashDataList.get(i).get("hour23"));
			// SQLiteDatabase.insert returns the new row id, or -1 if the insert failed; the result
			// is only logged.
			long BpcRecordDBId = db.insert("stopwatch", null, values);
			db.close();
			
			Log.e(TAG, "BpcRecordDBId: "+BpcRecordDBId+" "+mDeviceAddress);
			
            Log.e("test_"+i, ""+ String.valueOf(mFlashDataList.get(i).get("dayOfYear")));
            Log.e("test_"+i, ""+ String.valueOf(mFlashDataList.get(i).get("year")));            
            
		}
	}

	/**
	 * Static with a WeakReference so that queued messages do not keep the service alive; once the
	 * service has been collected, every message is silently dropped.
	 */
	private static class IncomingHandler extends Handler 
	{
        private final WeakReference<BleService> mService; 

        public IncomingHandler(BleService service) 
        {
            mService = new WeakReference<BleService>(service);
        }
		
		@Override
		public void handleMessage(Message msg) 
		{
			BleService service = mService.get();
			
			if (service != null)
			{
				switch(msg.what)
				{
					case MSG_REGISTER:
						// The same Messenger registered twice is stored twice and receives each
						// message twice. getBtAdapter sends MSG_GET_ADAPTER only the first time
						// the adapter is fetched.
						service.mClients.add(msg.replyTo);
						service.getBtAdapter();
						Log.d(TAG, "Registered");
						break;
					
					case MSG_UNREGISTER:
						service.mClients.remove(msg.replyTo);
						Log.d(TAG, "Unregistered");
						break;
						
					case MSG_START_SCAN:
						service.startScan();
						Log.d(TAG, "Start Scan");
						break;
						
					case MSG_STOP_SCAN:
						service.stopScan();
						Log.d(TAG, "Stop Scan");
						break;
						
					case MSG_DEVICE_BOND:
	                    // msg.obj must be the MAC address String of a device found in the current
	                    // scan; bond looks it up in mDevices.
	                    service.bond((String)msg.obj);
						Log.d(TAG, "Device bond started");
						break;
	
					case MSG_DEVICE_CONNECT:
	                    service.connect((String)msg.obj);
						Log.d(TAG, "Device connect");
						break;
						
					case MSG_DEVICE_CONNECT2:
	    				// Set before connecting so that onConnectionStateChange starts service
	    				// discovery once on the next connect; the path through MSG_DEVICE_CONNECT
	    				// needs an explicit MSG_DEVICE_DISCOVER_SERVICES instead.
	    				goDiscoverService = true;
	                    service.connect2((BluetoothDevice)msg.obj);
						Log.d(TAG, "Device connect 2");
						break;						
						
					case MSG_DEVICE_DISCOVER_SERVICES:
						service.discoverServices();
						Log.d(TAG, "discover services");
						break;
						
					// Accepted but has no effect; connections are dropped only by a remote
					// disconnect or by MSG_GATT_CONNECTION_TIMEOUT.
					case MSG_DEVICE_DISCONNECT:
						break;
	
					case MSG_GATT_SEND_BYTES:
						// obj must be a Bundle holding the target address and a list of Byte; each
						// element is unboxed into a byte array, and a non-Byte element throws
						// ClassCastException.
						Bundle b = (Bundle)msg.obj;
						String macAddr = b.getString(KEY_MAC_ADDRESSES);
						ArrayList sendByte = b.getParcelableArrayList(KEY_SEND_BYTES_BUF);
						byte[] sendByteBuf = new byte[sendByte.size()];							
						for(int i=0;i<sendByteBuf.length;i++)
						{
							sendByteBuf[i] = (Byte)sendByte.get(i);
						}
						service.sendBytes(macAddr, sendByteBuf);
						break;	
						
					case MSG_GATT_CONNECTION_TIMEOUT:
						service.connectionTimeout();
						break;
						
					default:
						super.handleMessage(msg);
				}
			}
		}

	}
	
	/**
	 * Also carries the scan-timeout Runnable posted in startScan, so client messages and the
	 * timeout run on the same thread.
	 */
	private final IncomingHandler mHandler = new IncomingHandler(this);
	private final Messenger mMessenger = new Messenger(mHandler);
	
	/**
	 * Client Messengers in registration order; sendMessage drops any whose send throws
	 * RemoteException.
	 */
	private final List<Messenger> mClients = new LinkedList<Messenger>();
	/**
	 * Devices seen since the last startScan, keyed by MAC address; bond and connect only work for
	 * addresses stored here.
	 */
	private final Map<String,BluetoothDevice> mDevices = new HashMap<String,BluetoothDevice>();
	
	/**
	 * Static, so it is fetched once and then shared by every instance and by getBluetoothAdapter.
	 */
	private static BluetoothAdapter mBluetooth = null;
	public static State mState = State.UNKNOWN;
	/**
	 * MAC address to state for each device currently connected; an empty map is what lets the
	 * service fall back to IDLE.
	 */
	public static HashMap<String, State> stateLst = new HashMap<String, State>();
	/**
	 * Ten per-slot states used by setDevState and getStateSlotIdx; a slot counts as free while it
	 * is UNKNOWN.
	 */
	public static State[] mArrState = {State.UNKNOWN,
																		 State.UNKNOWN,
																		 State.UNKNOWN,
																		 State.UNKNOWN,
																	   State.UNKNOWN,
																	   State.UNKNOWN,
																	   State.UNKNOWN,
																	   State.UNKNOWN,
																	   State.UNKNOWN,
																	   State.UNKNOWN};	
	
	/**
	 * Only the most recent connection; earlier ones are reachable only through
	 * BleManager.mGattLst.
	 */
	private BluetoothGatt mGatt;
	
	@Override
	public IBinder onBind(final Intent intent)
	{
		return this.mMessenger.getBinder();
	}
	
	private void getBtAdapter()
	{
		if (mBluetooth == null)
		{
			/* Initializes Bluetooth adapter. */
			BluetoothManager bluetoothMgr = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetooth = bluetoothMgr.getAdapter();

			mState = State.IDLE;
			/* Notify activity that the adapter is available */
			Message msg = Message.obtain(null, MSG_GET_ADAPTER);
			sendMessage(msg);
		}
	}
	
	/**
	 * With no adapter yet (no MSG_REGISTER has arrived) or Bluetooth disabled, only BLUETOOTH_OFF
	 * is reported and no scan starts.
	 */
	private void startScan()
	{
		if (mBluetooth != null && mBluetooth.isEnabled())
		{
			// Posted before scanning starts; on firing it stops only if still SCANNING, so a scan
			// already stopped or left for CONNECTING is untouched. An earlier scan's timeout is
			// dropped first, so it cannot cut this scan short.
			mHandler.removeCallbacksAndMessages(SCAN_TIMEOUT);
			mHandler.postAtTime(new Runnable()
			{
				@Override
				public void run()
				{
					/* Scan timeout, still not find target device or can't connect. */
					if (mState == State.SCANNING)
					{
						mBluetooth.stopLeScan(BleService.this);
						
						Log.i(TAG, "scanning timeout");
						setIdle();
					}
				}
			}, SCAN_TIMEOUT, SystemClock.uptimeMillis() + SCAN_PERIOD);

			// Cleared so that devices found in an earlier scan are reported again and stale
			// entries cannot be connected by address.
			mDevices.clear();
			setState(State.SCANNING);
			mBluetooth.startLeScan(this);
		}
		else
			setState(State.BLUETOOTH_OFF);
	}
	
	/**
	 * Returns the first slot holding stateIn, or -1 if none does; with slots {CONNECTED, UNKNOWN,
	 * ...} a lookup of UNKNOWN gives 1.
	 */
	private int getStateSlotIdx(State stateIn)
	{
		int idx = -1;
		
		for (int i=0;i<mArrState.length;i++)
		{
			if (mArrState[i] == stateIn)
			{
				idx = i;
				break;
			}
		}
		return idx;
	}
	
	/**
	 * Does nothing unless mState is SCANNING. A pending timeout stays queued but finds the state
	 * changed and does nothing.
	 */
	private void stopScan()
	{
		if (mState == State.SCANNING)
		{
			mBluetooth.stopLeScan(BleService.this);
			
			Log.i(TAG, "stop scanning");
			setIdle();
		}
	}	
	
	/**
	 * Waits 1000 ms on the calling thread's looper and then uses whatever mGatt is at that moment,
	 * so a connect must have set mGatt by then, and a newer connect in between is the one that
	 * gets discovered.
	 */
	private void discoverServices()
	{
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
		      @Override
		      public void run() {
		        Log.i(TAG, "mGatt.discoverServices");
		        mGatt.discoverServices();
		      }
		    }, 1000);

	}
	
	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
	{
		Log.d(TAG, "onLeScan");

		// Scan callbacks repeat for every advertisement; containsValue (BluetoothDevice compares
		// by address) makes each device get reported only once per scan, and unnamed devices are
		// skipped.
		if (device != null && 
			  !mDevices.containsValue(device) && 
			  device.getName() != null &&
			  (device.getName().contains(DEVICE_NAME_PREFIX_BAC) ||
				 device.getName().contains(DEVICE_NAME_PREFIX_BPC)))
		{
			mDevices.put(device.getAddress(), device);

			/* Notify activity */
			Message msg = Message.obtain(null, MSG_DEVICE_FOUND);
			String strDevName = device.getName();
			String strDevNameArray[] = new String[1];
			strDevNameArray[0] = strDevName;
			
			if (msg != null)
			{
				Bundle bundle = new Bundle();
				// KEY_MAC_ADDRESSES and KEY_DEV_NAME both carry the newly found device only, so
				// the client's first entries name the same device.
				String addresses[] = {device.getAddress()};
				bundle.putStringArray(KEY_MAC_ADDRESSES, addresses);
				bundle.putStringArray(KEY_DEV_NAME, strDevNameArray);
				msg.setData(bundle);

				sendMessage(msg);
			}
			
			Log.d(TAG, "Added " + device.getName() + ": " + device.getAddress());
		}
	}

	/**
	 * Only a false result from createBond is reported, as MSG_DEVICE_BOND_FAIL with the address;
	 * an address not in mDevices is ignored.
	 */
	public void bond(String macAddress)
	{
		BluetoothDevice device = mDevices.get(macAddress);
		
		if (device != null)
		{
			boolean res = device.createBond();
			
			if (res == false)
			{
				Log.d(TAG, "bond error, may already bonded, goto discover services");
				Message msg = Message.obtain(null, MSG_DEVICE_BOND_FAIL);
				if (msg != null)
				{
					Bundle bundle = new Bundle();
					String addresses[] = new String[1];
					addresses[0] = macAddress;
					bundle.putStringArray(KEY_MAC_ADDRESSES, addresses);
					msg.setData(bundle);
					
					sendMessage(msg);
				}
			}
		}	
	}	

    /**
     * Closes only the latest connection and removes it from the shared list; neither stateLst nor
     * mState is changed here.
     */
    public void connectionTimeout()
    {
    	Log.i(TAG, "connectionTimeout");
    	
    	if (mGatt != null)
    	{
	    	Log.i(TAG, "connectionTimeout mGatt not null");
	    	
	    	mGatt.close();
	    	removeGattObj(mGatt);
    	}	
    }
    
	/**
	 * autoConnect is true, so the connection completes whenever the device becomes reachable
	 * rather than failing after one attempt. If a gatt for the same address is already listed,
	 * addGattObj refuses the new one, which then stays only in mGatt while sendBytes keeps using
	 * the listed one.
	 */
	public void connect(String macAddress)
	{
	
		BluetoothDevice device = mDevices.get(macAddress);

		if (device != null)
		{			
			mDeviceAddress = macAddress;
			Log.d(TAG, "device.connectGatt " + macAddress);
			
			setState(State.CONNECTING);
			mGatt = device.connectGatt(this, true, mGattCallback);
			
			if (addGattObj(mGatt) < 0)
			{
				Log.e(TAG, "Cant add gatt");
			}
		}
		else
		{
			Log.d(TAG, "connect, no device");
		}
	}
		
    /**
     * Static and read by the static IncomingHandler; cleared on every connection change so it is
     * used at most once per connect2.
     */
    private static boolean goDiscoverService = false;

    /**
     * Takes the BluetoothDevice directly, so it works without a prior scan, but it leaves
     * mDeviceAddress unchanged for saveRecord.
     */
    public void connect2(BluetoothDevice btDev)
    {
	
		if (btDev != null)
		{
			Log.d(TAG, "device.connectGatt");
			
			setState(State.CONNECTING);
			mGatt = btDev.connectGatt(this, true, mGattCallback);
			if (addGattObj(mGatt) < 0)
			{
				Log.e(TAG, "Cant add gatt");
			}
		}
		else
		{
			Log.d(TAG, "connect, no device");
	    }
    }	
    
    public int workingStateIdx = -1;
    /**
     * Set by subscribe once the CCCD write is queued, and cleared by the next onDescriptorWrite,
     * so the init command goes out once per subscribe.
     */
    public boolean bSendInitCmd=false;
   
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

      @Override
      public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        Log.v(TAG,"Connection State Changed: " + ((newState == BluetoothProfile.STATE_CONNECTED)?"Connected":"Disconnected"));
        
        // Every state other than STATE_CONNECTED, including connecting and disconnecting,
        // takes the disconnect path.
        if (newState == BluetoothProfile.STATE_CONNECTED)
        {
        	// Records the device as connected and sends MSG_DEV_STATE_CHANGED with its address;
        	// MSG_STATE_CHANGED follows only if mState itself changes, so a second device
        	// connecting while mState is already CONNECTED produces no state message.
        	BluetoothDevice btDevTemp = gatt.getDevice();
        	setStateLst(btDevTemp.getAddress(), State.CONNECTED);
        	setState(State.CONNECTED, btDevTemp);
        	
        	if (goDiscoverService)
        	{
        		gatt.discoverServices();
        		goDiscoverService = false;
        	}
        }
        else
        {
        	goDiscoverService = false;
        	
    		BluetoothDevice btDevTemp = gatt.getDevice();
    		// Sends MSG_DEV_STATE_CHANGED with arg1 -1 and no address. When the last device
    		// leaves, mState is set to IDLE directly, so no MSG_STATE_CHANGED is sent for that
    		// change.
    		removeStateLst(btDevTemp.getAddress());   
    		
    		Set<String> Keys = stateLst.keySet();
    		if (Keys.isEmpty())
    		{
    			mState = State.IDLE;
    		}    		
        	// The gatt is closed and removed from the shared list on every non-connected state, so
        	// a later reconnect needs a new connect call.
        	gatt.close();
        	removeGattObj(gatt);
        }
      }    
      
      @Override
      public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        Log.v(TAG,"onServicesDiscovered: " + status);
        
        // Subscribing happens only after a successful discovery; on failure nothing is retried.
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
          subscribe(gatt);
        }
      }

      @Override
      public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        Log.v(TAG, "onCharacteristicChanged: " + characteristic.getUuid());

        final BluetoothGattDescriptor cccd = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
        // The value counts as a notification unless the CCCD holds exactly two bytes whose first
        // is not 1; for example {0x02, 0x00}, the indication value, gives false and the frame is
        // ignored.
        final boolean notifications = cccd == null ||
                cccd.getValue() == null ||
                cccd.getValue().length != 2 ||
                cccd.getValue()[0] == 1;

        if (notifications)
        {
        	byte data[] = new byte[20];
        	Arrays.fill(data, (byte)0);
            
            // Get the characteristic's value
            data = characteristic.getValue();
            
            StringBuilder sb[] = new StringBuilder[data.length];
            for (int i=0;i<sb.length;i++)
            {
            	sb[i] = new StringBuilder("");
            }
            for (int i=0; i<data.length; i++)
            {
                sb[i].append(String.format("%02x", data[i]));
                Log.v(TAG, "Notifications data [" + i + "] = 0x" + sb[i]);
            }
   
            if (isSyncFlashData)
            {
                // Each record arrives as three 20-byte packets whose bytes 0-1 are skipped. Packet
                // 0 carries day of year, year and hours 0-6; packet 1 carries hours 7-15; packet 2
                // carries hours 16-23, leaving bytes 18-19 unused. Pairs are big-endian, so
                // data[2]=0x01 and data[3]=0x2C give 300. Packets of any other length do not
                // advance the counter.
                if (data.length == 20)
                {
                	if (mFlashDataList == null || mSyncFlashDataCounter == 0)
                		mFlashDataList = new ArrayList<HashMap<String, Integer>>();
                	
                	if (mSyncFlashDataCounter == 0)
                	{
	            		mMap = new HashMap<String, Integer>();
	            		mMap.put("dayOfYear", combineHighByte(data[2], data[3]));
	            		mMap.put("year", combineHighByte(data[4], data[5]));
	            		mMap.put("hour0", combineHighByte(data[6], data[7]));
	            		mMap.put("hour1", combineHighByte(data[8], data[9]));
	            		mMap.put("hour2", combineHighByte(data[10], data[11]));
	            		mMap.put("hour3", combineHighByte(data[12], data[13]));
	            		mMap.put("hour4", combineHighByte(data[14], data[15]));            		
	            		mMap.put("hour5", combineHighByte(data[16], data[17]));
	            		mMap.put("hour6", combineHighByte(data[18], data[19]));
                	}
                	else if	(mSyncFlashDataCounter == 1)
                	{
                		mMap.put("hour7", combineHighByte(data[2], data[3]));
	            		mMap.put("hour8", combineHighByte(data[4], data[5]));                		
                		mMap.put("hour9", combineHighByte(data[6], data[7]));
                		mMap.put("hour10", combineHighByte(data[8], data[9]));
                		mMap.put("hour11", combineHighByte(data[10], data[11]));
                		mMap.put("hour12", combineHighByte(data[12], data[13]));
                		mMap.put("hour13", combineHighByte(data[14], data[15]));
                		mMap.put("hour14", combineHighByte(data[16], data[17]));
                		mMap.put("hour15", combineHighByte(data[18], data[19]));
                	}            		
                	else if (mSyncFlashDataCounter == 2)
                	{
                		mMap.put("hour16", combineHighByte(data[2], data[3]));
	            		mMap.put("hour17", combineHighByte(data[4], data[5]));                		
                		
                		mMap.put("hour18", combineHighByte(data[6], data[7]));
                		mMap.put("hour19", combineHighByte(data[8], data[9]));
                		mMap.put("hour20", combineHighByte(data[10], data[11]));
                		mMap.put("hour21", combineHighByte(data[12], data[13]));
                		mMap.put("hour22", combineHighByte(data[14], data[15]));
                		mMap.put("hour23", combineHighByte(data[16], data[17]));
                	}
                    Log.e(TAG, "mSyncFlashDataCounter: "+mSyncFlashDataCounter);                		

                	
                	
                	mSyncFlashDataCounter++;
                	
                	// After the third packet the counter returns to 0, so the next 20-byte packet
                	// starts a new record, and the finished one is saved at once.
                	if (mSyncFlashDataCounter==3)
                	{
	                	mSyncFlashDataCounter = 0;
	                	mFlashDataList.add(mMap);
	                    
	                	saveRecord();
                	}
                }
            }

	        // Every notified frame, in sync mode or not, is parsed by the static
	        // MainActivity.mBleManager, which must already exist; a strReturnData of "Nil" means
	        // nothing is forwarded.
	        BleManagerReturnData bleManagerReturnDataInst = MainActivity.mBleManager.onDataReceive(data, data.length, gatt);
	        
	        String strRtn = bleManagerReturnDataInst.strReturnData;
	        int valRtn = bleManagerReturnDataInst.valRetureData;

	        if (!strRtn.equals("Nil"))
	        {
	        	Bundle b = new Bundle();
	        	b.putParcelable(KEY_BT_DEVICE, gatt.getDevice());

	        	Intent mIntent = new Intent();
	        	mIntent.setAction("BLE_MANAGER_BC");
	            mIntent.putExtras(b);
	        	mIntent.putExtra("BLE_MANAGER_BC", strRtn);
	        	mIntent.putExtra("BLE_MANAGER_BC_VAL", valRtn);
	            sendBroadcast(mIntent);
				
				/* acknowledge sys report and monitoring value report */
				if (strRtn.equals("BLE_MANAGER_MSG_SYS_REPORT") || 
				    strRtn.equals("BLE_MANAGER_MSG_ACK_MONITORING_VAL_REPORT") )
				{
					// The acknowledgement frame is 12 bytes: two preamble bytes, the length 12,
					// fixed bytes 3-7, the 16-bit command high byte first in bytes 8-9, the end
					// tag in byte 10 and the checksum in byte 11.
					byte sendBytes[] = new byte[12];
					sendBytes[0] = BleManager.PREAMBLE_1;
					sendBytes[1] = BleManager.PREAMBLE_2;
					sendBytes[2] = (byte) sendBytes.length;
					sendBytes[3] = (byte) 0x01;
					sendBytes[4] = (byte) 0x00;
					sendBytes[5] = (byte) 0xFF;
					sendBytes[6] = (byte) 0x00;
					sendBytes[7] = (byte) 0x03;
					int cmd = 0;
					
					if (strRtn.equals("BLE_MANAGER_MSG_SYS_REPORT"))
					{
						cmd = BleManager.APP_CPP_CMD_SYS_REPORT;
					}
					else if (strRtn.equals("BLE_MANAGER_MSG_ACK_MONITORING_VAL_REPORT"))
					{
						cmd = BleManager.APP_CPP_CMD_MONITORING_VAL_REPORT;
					}					
					sendBytes[8] = (byte)((cmd & 0xFF00) >> 8);
					sendBytes[9] = (byte) (cmd & 0xFF);
					sendBytes[10] = BleManager.END_TAG;
					
					// Sums the signed bytes, including byte 11 while it is still 0, and keeps the
					// low 8 bits; that equals the unsigned sum mod 256, so a sum of -3 gives 0xFD,
					// the same as 253.
					Integer chkSum = 0;
					for(int i=0;i<sendBytes.length;i++)
					{
						chkSum += sendBytes[i];
					}
					sendBytes[11] = chkSum.byteValue();
					
					sendBytes(gatt.getDevice().getAddress(), sendBytes);		
	        	}
	        }
        	
        }
      }

      @Override
      public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);

        Log.v(TAG,"onDescriptorWrite: " + status);

        // The init command is sent whatever the descriptor-write status, and only after that write
        // finishes, because Android GATT handles one outstanding operation at a time.
        if (bSendInitCmd)
        {
        	bSendInitCmd = false;
        	sendInitCmd(gatt);    
        }
      }
      
      @Override
      public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
      {
    	  super.onCharacteristicWrite(gatt, characteristic, status);

        Log.v(TAG,"onCharacteristicWrite: " + status);
        
        // Both branches only log; a failed write is not retried or reported to clients.
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
        	Log.v(TAG, "BluetoothGatt.GATT_SUCCESS");

        }
        else if (BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION == status || BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION == status)
        {
            Log.v(TAG, "BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION");

        }  
      }
      
      @Override
      public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
        Log.v(TAG,"onDescriptorRead: " + status);
      }

      @Override
      public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
      {
        super.onCharacteristicRead(gatt, characteristic, status);
        Log.v(TAG,"onCharacteristicRead: " + status);
      }
    };
	
	/**
	 * Asks for one read of RX. A missing read property is only logged and the read is tried
	 * anyway; the result reaches onCharacteristicRead, which only logs it.
	 */
	private void readCharacteristic (BluetoothGatt gatt)
	{
		final BluetoothGattService uartOverBleService = gatt.getService(UUID_UART_OVER_BLE_SERVICE);
		
		if (uartOverBleService != null)
		{
			final BluetoothGattCharacteristic uartOverBleCharRx = uartOverBleService.getCharacteristic(UUID_UART_OVER_BLE_CHAR_RX);
			final int properties = uartOverBleCharRx.getProperties();
			
			if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) == 0)
			{
				Log.i(TAG, "no property read");
			}
			
			final boolean res = gatt.readCharacteristic(uartOverBleCharRx);
			
			if (res)
				Log.i(TAG, "readCharacteristic succ");
			else
				Log.i(TAG, "readCharacteristic fail");
		}
	}
	
	/**
	 * Needs both RX and TX to be present and RX to support notify; otherwise nothing is written
	 * and the init command never goes out. The local notification switch is set first, then the
	 * CCCD write asks the device to send notifications.
	 */
	private void subscribe(BluetoothGatt gatt)
	{
		Log.i(TAG, "subscribe 1");
		final BluetoothGattService uartOverBleService = gatt.getService(UUID_UART_OVER_BLE_SERVICE);
		
		if (uartOverBleService != null)
		{
			Log.i(TAG, "subscribe service 2");
			final BluetoothGattCharacteristic uartOverBleCharRx = uartOverBleService.getCharacteristic(UUID_UART_OVER_BLE_CHAR_RX);
			final BluetoothGattCharacteristic uartOverBleCharTx = uartOverBleService.getCharacteristic(UUID_UART_OVER_BLE_CHAR_TX);			

			if (uartOverBleCharRx != null && uartOverBleCharTx != null)
			{
				final int properties = uartOverBleCharRx.getProperties();
				
				if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
				{
					gatt.setCharacteristicNotification(uartOverBleCharRx, true);                                    
					final BluetoothGattDescriptor descriptor = uartOverBleCharRx.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
					
					if (descriptor != null)
					{
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						Log.i(TAG, "Enabling notifications for " + uartOverBleCharRx.getUuid());
						Log.i(TAG, "gatt.writeDescriptor(" + CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID + ", value=0x01-00");
						if ( gatt.writeDescriptor(descriptor)) 
						{
							// writeDescriptor() is OK

							Log.i(TAG, "WriteDescriptor is OK");

							bSendInitCmd = true;
						}
					}	
				}
			}
		}
	}
	
	/**
	 * Builds a 20-byte frame carrying the phone's local time: day of year high byte first in bytes
	 * 10-11 (300 gives 0x01, 0x2C), year likewise in 12-13, then day of week with Sunday as 0,
	 * hour 0-23, minute and second, the end tag, and in byte 19 the low 8 bits of the sum of the
	 * signed bytes 0-18.
	 */
	public void sendInitCmd(BluetoothGatt gatt)
	{
		Log.v(TAG, "sendInitCmd");
		final BluetoothGattService uartOverBleService = gatt.getService(UUID_UART_OVER_BLE_SERVICE);
		
		if (uartOverBleService != null)
		{
			Log.i(TAG, "subscribe service 2");
			final BluetoothGattCharacteristic uartOverBleCharRx = uartOverBleService.getCharacteristic(UUID_UART_OVER_BLE_CHAR_RX);
			final BluetoothGattCharacteristic uartOverBleCharTx = uartOverBleService.getCharacteristic(UUID_UART_OVER_BLE_CHAR_TX);			

			if (uartOverBleCharRx != null && uartOverBleCharTx != null)
			{
				byte initCmd[] = new byte[20];
				initCmd[0] = BleManager.PREAMBLE_1;
				initCmd[1] = BleManager.PREAMBLE_2;
				initCmd[2] = (byte)20;
				initCmd[3] = (byte)0x01;
				initCmd[4] = (byte)0xFF;
				initCmd[5] = (byte)0xFF;
				initCmd[6] = (byte)0x00;
				initCmd[7] = (byte)0x02;
				initCmd[8] = (byte)0x00;
				initCmd[9] = (byte)0x01;				
				
				Calendar cal = Calendar.getInstance();
				int year = cal.get(Calendar.YEAR);
				int day_of_year = cal.get(Calendar.DAY_OF_YEAR);
				int day_of_week = cal.get(Calendar.DAY_OF_WEEK)-1;
			    int hour = cal.get(Calendar.HOUR_OF_DAY);
			    int min = cal.get(Calendar.MINUTE);
			    int sec = cal.get(Calendar.SECOND);   				
				initCmd[10] = (byte)((day_of_year & 0xFF00) >> 8);
				initCmd[11] = (byte)(day_of_year &  0x00FF);
				initCmd[12] = (byte)((year & 0xFF00) >> 8);
				initCmd[13] = (byte)(year &  0x00FF);
				
				initCmd[14] = (byte)day_of_week;
				initCmd[15] = (byte)hour;
				initCmd[16] = (byte)min;
				initCmd[17] = (byte)sec;
				
				initCmd[18] = BleManager.END_TAG;
				Integer chkSum = 0;
				for(int i=0;i<initCmd.length;i++)
				{
					chkSum += initCmd[i];
				}
				initCmd[19] = chkSum.byteValue();

				uartOverBleCharTx.setValue(initCmd);
				gatt.writeCharacteristic(uartOverBleCharTx);
			}	
		}
	}
	
    /**
     * Sends to the first listed gatt for this address whose service has been discovered. An
     * address not in BleManager.mGattLst, or one without the service, drops the bytes silently,
     * and the result of writeCharacteristic is not checked.
     */
    public void sendBytes(String macAddr, byte sendBytes[])
    {
    	Log.i(TAG, "sendBytes with " + BleManager.mGattLst.size() + " " + mState);
    	
        StringBuilder sb[] = new StringBuilder[sendBytes.length];
        for (int i=0;i<sb.length;i++)
        {
        	sb[i] = new StringBuilder("");
        }        
    
    	for(int i=0;i<sendBytes.length;i++)
    	{
            sb[i].append(String.format("%02x", sendBytes[i]));
            Log.v(TAG, "Send data [" + i + "] = 0x" + sb[i]);
    	}
    	
    	for(int i=0;i<BleManager.mGattLst.size();i++)
    	{
    		String macAddrInLst = BleManager.mGattLst.get(i).getDevice().getAddress();
    		
    		if (macAddrInLst.equals(macAddr))
    		{
    			final BluetoothGatt gatt = BleManager.mGattLst.get(i);
    			final BluetoothGattService uartOverBleService = gatt.getService(UUID_UART_OVER_BLE_SERVICE);
    			
    			if (uartOverBleService != null)
    			{
    				final BluetoothGattCharacteristic uartOverBleCharRx = uartOverBleService.getCharacteristic(UUID_UART_OVER_BLE_CHAR_RX);
    				final BluetoothGattCharacteristic uartOverBleCharTx = uartOverBleService.getCharacteristic(UUID_UART_OVER_BLE_CHAR_TX);			

    				uartOverBleCharTx.setValue(sendBytes);
    				gatt.writeCharacteristic(uartOverBleCharTx);
    				return;
    			}    			
    		}
    	}
    }	
    
    /**
     * Returns 0 when added and -1 when a gatt for the same MAC address is already listed, keeping
     * at most one entry per address.
     */
    public int addGattObj(BluetoothGatt gatt)
    {   	
    	String newAddgattDevMacAddr = gatt.getDevice().getAddress();  

        for (int i=0;i<BleManager.mGattLst.size();i++)
        {
        	String macAddrInLst = BleManager.mGattLst.get(i).getDevice().getAddress();
        	
        	if (macAddrInLst.equals(newAddgattDevMacAddr))
        	{
        		return -1;
        	}
        }
        
        Log.i(TAG, "mGattLst add new gatt");
        BleManager.mGattLst.add(gatt);
        return 0;
    }
    
    /**
     * Removes this exact object; a different gatt for the same address stays in the list.
     */
    public void removeGattObj(BluetoothGatt gatt)
    {
    	if (BleManager.mGattLst.remove(gatt) == true)
    	{
    		Log.i(TAG, "Gatt in list is removed");
    	}
    	else
    	{
    		Log.i(TAG, "Gatt in list cant be removed");
    	}
    }	
	
	/**
	 * Only switches to IDLE when no device is connected; otherwise mState is left as it is.
	 */
	private void setIdle()
	{
		// set to IDLE when stateLst is empty
		Set<String> Keys = stateLst.keySet();
		if (Keys.isEmpty())
		{
			setState(State.IDLE);
		}
	}
	
	private void removeStateLst(String strMacAddr)
	{
		stateLst.remove(strMacAddr);
        Message msg = Message.obtain(null, MSG_DEV_STATE_CHANGED);

        if (msg != null)
        {
        	msg.arg1 = MSG_DEV_DISCONNECTED;
        	sendMessage(msg);        	
        }	
	}

	/**
	 * Sends MSG_DEV_STATE_CHANGED with the state's ordinal in arg1 and the address in the bundle.
	 */
	private void setStateLst(String strMacAddr, State newState)
	{
		stateLst.put(strMacAddr, newState);
        Message msg = Message.obtain(null, MSG_DEV_STATE_CHANGED);

        if (msg != null)
        {
        	msg.arg1 = newState.ordinal();
        	Bundle bundle = new Bundle();
        	bundle.putString(KEY_MAC_ADDRESSES, strMacAddr);
        	msg.setData(bundle);

        	sendMessage(msg);
        }	
	}
	
	/**
	 * For SCANNING it claims the first UNKNOWN slot, for BLUETOOTH_OFF it overwrites every slot,
	 * and other states use the given stateIdx. Both loops leave i at 10 when they run to the end,
	 * so BLUETOOTH_OFF, and SCANNING with no free slot, return -2 with no message. With slots
	 * {CONNECTED, UNKNOWN, ...}, SCANNING takes slot 1, sends arg1=2 and arg2=1, and returns 1.
	 */
	private int setDevState(State newState, int stateIdx, BluetoothDevice btDev)
	{	
		int i=-1;

		if (newState == State.SCANNING)
		{
			for (i=0;i<mArrState.length;i++)
			{
				if (mArrState[i] == State.UNKNOWN)
				{
					stateIdx = i;
					break;
				}
			}			
		}
		else if (newState == State.BLUETOOTH_OFF)
		{
			for (i=0;i<mArrState.length;i++)
			{
				mArrState[i] = State.BLUETOOTH_OFF;
			}	
		}

		if (i == mArrState.length)
			return -2;

		if (mArrState[stateIdx] != newState) 
		{
			mArrState[stateIdx] = newState;
	        Message msg = Message.obtain(null, MSG_STATE_CHANGED);
	        if (msg != null)
	        {
	        	msg.arg1 = mArrState[stateIdx].ordinal();
	        	msg.arg2 = stateIdx;
	        	Bundle bundle = new Bundle();
	        	bundle.putParcelable(KEY_BT_DEVICE, btDev);
	        	msg.setData(bundle);
	
	            sendMessage(msg);
	        }
		}
		
		return stateIdx;
	}
	
	private Message getStateMessage() 
    {
        Message msg = Message.obtain(null, MSG_STATE_CHANGED);
        if (msg != null)
        {
            msg.arg1 = mState.ordinal();
        }
        return msg;
    }	
		
	/**
	 * Sends nothing when the state is unchanged, so repeating a state does not reach clients
	 * twice.
	 */
	private void setState(State newState) 
	{
        if (mState != newState) 
        {
            mState = newState;
            Message msg = getStateMessage();
            
            if (msg != null)
            {
                sendMessage(msg);
            }
        }
	}

	private void setState(State newState, BluetoothDevice btDev) 
	{
        if (mState != newState) 
        {
            mState = newState;
            Message msg = getStateMessage(btDev);
            
            if (msg != null)
            {
                sendMessage(msg);
            }
        }
	}

	private Message getStateMessage(BluetoothDevice btDev) 
    {
        Message msg = Message.obtain(null, MSG_STATE_CHANGED);
        if (msg != null)
        {
            msg.arg1 = mState.ordinal();
            
            Bundle bundle = new Bundle();
            bundle.putParcelable(KEY_BT_DEVICE, btDev);
            msg.setData(bundle);
        }
        return msg;
    }
	
	/**
	 * Walks backwards so that removing a dead client does not skip the next one; each client gets
	 * its own copy from Message.obtain(msg), because one Message can be queued only once.
	 */
	private void sendMessage(Message msg)
	{
		for (int i=this.mClients.size()-1; i>=0; i--) 
		{
			Messenger messenger = this.mClients.get(i);
			
			// Each client gets its own copy: one Message can be queued only once.
			if (!this.sendMessage(messenger, Message.obtain(msg)))
			{
				this.mClients.remove(messenger);
			}
		}
	}
	
	/**
	 * Returns false only when send throws RemoteException, which the caller treats as a lost
	 * client.
	 */
	private boolean sendMessage(Messenger messenger, Message msg)
	{
		boolean success = true;
		
		try 
		{
			messenger.send(msg);
		} 
		catch (RemoteException e) 
		{
		    Log.w(TAG, "Lost connection to client", e);
		    success = false;
		}
		
		return success;
	}
	
	/**
	 * Broadcasts the given extras plus the State under msgType with action BLE_SERV_BC; the enum
	 * is carried as a Serializable extra.
	 */
	private void broadcastMsg(Bundle mBundle, String msgType, State mState)
	{
        Intent mIntent = new Intent();
        mIntent.setAction(BLE_SERV_BC);
        mIntent.putExtras(mBundle);
        mIntent.putExtra(msgType, mState);
        sendBroadcast(mIntent);    
        Log.i(TAG, "broadcast");
	}
	
    /**
     * Puts low then high into a little-endian buffer, so the short read back is (high << 8) | low.
     * Adding 65536 turns negative shorts into 0..65535; high 0xFF and low 0x10 read as -240 and
     * return 65296.
     */
    private int combineHighByte(byte highByte, byte lowByte)
    {
    	ByteBuffer bb = ByteBuffer.allocate(2);
    	bb.order(ByteOrder.LITTLE_ENDIAN);
    	bb.put(lowByte);
    	bb.put(highByte);
    	
    	int data = bb.getShort(0);
    	
    	if (data < 0)
    	{
    		data = 65536 + data;
    	}
    	return data;
    }	
}
