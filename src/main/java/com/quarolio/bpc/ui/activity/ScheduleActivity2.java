/*
 * Shows the schedule slots of one BLE device in a list and sends program-setting commands to it
 * through a bound BleService. The activity registers its Messenger with the service, then sends a
 * SYNC_ALL request. BleManager broadcasts then drive changes to the shared static scheduleLst, the
 * list adapter and the add-button gate. Each command frame has a fixed header and a two-byte
 * command word (built by handlerSendBuf), then eight payload bytes, an end tag and a checksum.
 * onResume registers the receiver and binds the service, and onPause undoes both. This class only
 * removes, clears and redraws list entries; it never adds them.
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

public class ScheduleActivity2 extends Activity {
	/* Log */
	public static final String TAG = ScheduleActivity2.class.getSimpleName();

	private TextView mAddTextView;
	private Intent mServiceIntent;
	private Messenger mService = null;
	private boolean mBound = false;
	
	/**
	 * Static, so it outlives any one activity instance; the adapter wraps this same list object,
	 * so removals and clears here show up after notifyDataSetChanged.
	 */
	public static List<Item> scheduleLst = new ArrayList<Item>(); // Global list
	public schArrayAdapter mSchArrayadapter;
	private BluetoothDevice btDev;
	/* program setting operations */
	private final byte OPERATION_DEL = 0;
	/**
	 * Operation codes go into the first payload byte, right after the command word.
	 */
	private final byte OPERATION_ADD = 1;
	private final byte OPERATION_EDIT = 2;
	private final byte OPERATION_OFF = 3;
	private final byte OPERATION_ON = 4;
	private final byte OPERATION_SYNC_ALL = 5;
	private final byte OPERATION_DEL_ALL = 6;
	private final byte OPERATION_UPDATE = 7;
	
	/**
	 * Gates the Add button; updateAddMenuItem sets it false once the list holds 20 or more
	 * entries.
	 */
	boolean addMenuItemTog = true;
	
	/**
	 * BroadcastReceiver for receiving the BleManager broadcasts
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String strIntent = intent.getStringExtra("BLE_MANAGER_BC");
			BluetoothDevice device = (BluetoothDevice)intent.getExtras().getParcelable("KEY_BT_DEVICE");
			
			
			Log.i(TAG, "BroadcastReceiver mReceiver " + strIntent);
			
			// Defaults to 0 when the broadcast carries no value; for DEL_DONE this is the slot
			// number to drop.
			final int intIntent = intent.getIntExtra("BLE_MANAGER_BC_VAL", 0);

			if (strIntent.equals("BLE_MANAGER_MSG_PROG_SETTING_DEL_DONE")) {
				Log.i(TAG, "BLE_MANAGER_MSG_PROG_SETTING_DEL_DONE") ;
				Log.i(TAG, "intIntent " + intIntent);
				// Compares each entry's slotNum with the broadcast value, then removes the match
				// and redraws at once.
				for(int i = 0; i < scheduleLst.size(); i++) {
					Item localItem = scheduleLst.get(i);
					if(localItem.slotNum == intIntent) {
						scheduleLst.remove(i);
						checkNoSchTextViewShowOrNot();
						mSchArrayadapter.notifyDataSetChanged();
					}
				}
				// Recomputed after removals so that Add can be enabled again once the list drops
				// below the cap.
				updateAddMenuItem();
			} else if (strIntent.equals("BLE_MANAGER_MSG_PROG_SETTING_ADD_DONE")) {
				updateAddMenuItem();
			} else if (strIntent.equals("BLE_MANAGER_MSG_PROG_SETTING_EDIT_DONE")) {
			} else if (strIntent.equals("BLE_MANAGER_MSG_PROG_SETTING_OFF_DONE")) {
			} else if (strIntent.equals("BLE_MANAGER_MSG_PROG_SETTING_ON_DONE")) {
			} else if (strIntent.equals("BLE_MANAGER_MSG_PROG_SETTING_SYNC_ALL_DONE")) {
				Log.i(TAG, "BLE_MANAGER_MSG_PROG_SETTING_SYNC_ALL_DONE");
				// Nothing is changed here; the views are only redrawn from whatever scheduleLst
				// holds now.
				checkNoSchTextViewShowOrNot();
				mSchArrayadapter.notifyDataSetChanged();
				updateAddMenuItem();
			} else if (strIntent.equals("BLE_MANAGER_MSG_PROG_SETTING_DEL_ALL_DONE")) {
				Log.i(TAG, "BLE_MANAGER_MSG_PROG_SETTING_DEL_ALL_DONE");
				// The local list is emptied only after the device confirms deletion, not when the
				// button is pressed.
				scheduleLst.clear();
				mSchArrayadapter.notifyDataSetChanged();
				checkNoSchTextViewShowOrNot();
				updateAddMenuItem();
			}else if (strIntent.equals("BLE_MANAGER_MSG_PROG_SETTING_UPDATE_DONE")) {
			}
		}
	};

	/**
	 * For an empty list, the no-schedule text is shown and the delete-all button hidden. Any other
	 * size does the reverse.
	 */
	public void checkNoSchTextViewShowOrNot() {
		TextView btnDelAll;
		btnDelAll = (TextView)findViewById(R.id.id_btnDelAll);
		TextView tvNoSch;
		tvNoSch = (TextView)findViewById(R.id.id_idNoSchedule);
		
		Log.e(TAG, "scheduleLst.size()" + scheduleLst.size());
		if(scheduleLst.size() == 0){
			tvNoSch.setVisibility(View.VISIBLE);
			btnDelAll.setVisibility(View.GONE);
		}
		else{
			tvNoSch.setVisibility(View.GONE);
			btnDelAll.setVisibility(View.VISIBLE);
		}	
	}
	
	public void updateAddMenuItem() {
		// Example: 19 entries leave Add enabled; 20 disable it.
		if(scheduleLst.size() >= 20){
			addMenuItemTog = false;
		}
		else
			addMenuItemTog = true; 
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service through a Messenger
			mService = new Messenger(service);

			try {
				// replyTo hands the service this activity's Messenger; the zeroed SYNC_ALL command
				// is sent only after registration.
				Message msg = Message.obtain(null, BleService.MSG_REGISTER);
				if (msg != null) {
					msg.replyTo = mMessenger;
					mService.send(msg);
					
					//get local programing setting
					sendProgramSettingsCmd(OPERATION_SYNC_ALL, (byte)0, (byte)0,
							(byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
				}
				else {
					// A null mService makes onPause skip the unregister message; it still unbinds.
					mService = null;
				}
			}
			catch (Exception e) {
				Log.w(TAG, "Error connecting to BleService", e);
				// With mService null, sendProgramSettingsCmd becomes a no-op until the next
				// connection.
				mService = null;
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Later sends are skipped silently while disconnected.
			mService = null;
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG,"onResume");
		
		// Cleared before binding so the list is rebuilt from the device rather than mixed with
		// stale entries.
		scheduleLst.clear(); //clear old data
		
		// Listen for broadcasts from the BleManager
		IntentFilter filter = new IntentFilter("BLE_MANAGER_BC");
		registerReceiver(mReceiver, filter);

		bindService(mServiceIntent, mConnection,
				Context.BIND_AUTO_CREATE);
		// Set without checking bindService's result; onPause relies on it to decide whether to
		// unbind.
		mBound = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregister from broadcast messages
		unregisterReceiver(mReceiver);
		Log.i(TAG,"onPause");
		if (mBound) {
			// Cleared first so a repeated onPause does not unbind twice.
			mBound = false;
			try {
				Message msg = Message.obtain(null, BleService.MSG_UNREGISTER);
				// mService can still be null if the connection never completed; then only the
				// unbind in finally runs.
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
				// Disconnect from BleService
				unbindService(mConnection);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule2);
		
		ListView lv_scheudle = (ListView) findViewById(R.id.idLstViewSchedule);
		// The adapter is backed directly by the static list, not a copy.
		mSchArrayadapter = new schArrayAdapter(this,R.layout.custom_schedule_listview_layout, scheduleLst);
		lv_scheudle.setAdapter(mSchArrayadapter);

		mAddTextView = (TextView) findViewById(R.id.addTextView);
		mAddTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				if(addMenuItemTog == true)
				{
					Intent i = new Intent();
					Bundle b = new Bundle();
					// btDev is null when the launching intent had no extras.
					b.putParcelable("KEY_BT_DEVICE", btDev);
					i.putExtras(b);
					i.setClass(ScheduleActivity2.this, AddScheduleActivity2.class);
					startActivity(i);
				}
			}
		});
		
		mServiceIntent = new Intent(this, BleService.class);
		Bundle b = this.getIntent().getExtras();
		if(b != null){
			btDev = b.getParcelable("KEY_BT_DEVICE");
			// Assumes the extras hold a device whenever any extras exist.
			String strTitle = "Schedule (" + btDev.getName() + ")";
			this.setTitle(strTitle);
		}
		
		lv_scheudle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i = new Intent();
				Bundle b = new Bundle();
				// Editing opens AddScheduleActivity (not AddScheduleActivity2) and passes the
				// tapped row's slot number with the EDIT_SCHEDULE mode.
				b.putInt("KEY_LIST_VIEW_ITEM_SLOTNUM", scheduleLst.get(position).slotNum);
				b.putInt("KEY_ADD_EDIT_SCHEDULE", AddScheduleActivity.EDIT_SCHEDULE);
				b.putParcelable("KEY_BT_DEVICE", btDev);
				i.putExtras(b);
				i.setClass(ScheduleActivity2.this, AddScheduleActivity.class);
				startActivity(i);
			}

			
		});

		// Sets the initial empty-state views from whatever the static list holds before any sync.
		checkNoSchTextViewShowOrNot();
		
		TextView btnDelAll;
		btnDelAll = (TextView)findViewById(R.id.id_btnDelAll);
		// The list itself is cleared only when the DEL_ALL_DONE broadcast arrives.
		btnDelAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// delete all schedules on the device
				sendProgramSettingsCmd(OPERATION_DEL_ALL, (byte)0, (byte)0,
						(byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
			}
		});
	}
	
	/***********************************************************************************
	 * Messages received from BleService
	 **********************************************************************************/
	private class IncomingHandler extends Handler {
		/**
		 * handleMessage is not overridden, so replies sent to mMessenger reach Handler's default,
		 * which does nothing.
		 */
		private final WeakReference<ScheduleActivity2> mActivity;
		public IncomingHandler(ScheduleActivity2 activity) {
			mActivity = new WeakReference<ScheduleActivity2>(activity);
		}
	}
	/**
	 * Header bytes appended in this order by handlerSendBuf; the length byte is a placeholder that
	 * sendProgramSettingsCmd overwrites.
	 */
	private final byte sendBufHdr_preamble = (byte)0xff;
	private final byte sendBufHdr_preamble2 = (byte)0xA5;
	private final byte sendBufHdr_len = (byte)0xff; //replace with cmd byte array length later
	private final byte sendBufHdr_seg = 1;
	private final byte sendBufHdr_src = 0;
	private final byte sendBufHdr_des = (byte)0xff;
	private final byte sendBufHdr_endTag = 0x5A;
	
	/**
	 * Appends six header bytes, then the command word high byte first. Example: cmd 0x0123 adds
	 * 0x01 then 0x23, giving eight bytes.
	 */
	public void handlerSendBuf(int cmd, ArrayList<Byte> al) {
		al.add(sendBufHdr_preamble);
		al.add(sendBufHdr_preamble2);
		al.add(sendBufHdr_len); //replace with cmd byte array length later
		al.add(sendBufHdr_seg);
		al.add(sendBufHdr_src);
		al.add(sendBufHdr_des);
		
		// Bits above 0xFFFF are dropped by the masks.
		int high = 0xff00 & cmd;
		int low = 0xff & cmd;
		al.add((byte)(high >> 8));//cmd
		al.add((byte)(low));//cmd
	}

	/**
	 * The service gets this Messenger as replyTo on register and unregister.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingHandler(this));
	
	public void sendProgramSettingsCmd(byte operation, byte programSlotNum, byte type,
			byte sockNum, byte startHour, byte startMin, byte endHour,
			byte endMin) {
		Message msg = Message.obtain(null, BleService.MSG_GATT_SEND_BYTES);
		// Nothing is sent while the service is unbound or not yet connected.
		if (msg != null && mService != null) {

			ArrayList sendBuf = new ArrayList<Byte>();
			
			handlerSendBuf(BleManager.APP_CPP_CMD_PROGRAM_SETTINGS, sendBuf );

			sendBuf.add(operation); //programing setting operation: 1 add, 2 edit, 0 del
			sendBuf.add(programSlotNum); //programSlotNumber
			
			sendBuf.add(type); //type
			sendBuf.add(sockNum); //sockNum 
			
			sendBuf.add(startHour); //start hour
			sendBuf.add(startMin); //start min
			
			sendBuf.add(endHour); //end hour
			sendBuf.add(endMin); //end min
			
			sendBuf.add(sendBufHdr_endTag); // end tag
			sendBuf.add((byte)0); //check sum;
			
			// Set after every byte is appended, so the count includes itself and the checksum
			// slot. Example: 8 header and command bytes, 8 payload bytes, end tag and checksum
			// give 18.
			sendBuf.set(2, (byte)sendBuf.size()); //update data length to Buffer
			// The checksum is computed while the last slot still holds 0, then written into that
			// slot.
			sendBuf.set(sendBuf.size() - 1, BleManager.checkSumCalc2(sendBuf)); //update checksum to array
			
			// send buf to BleService to write it to the device
			Bundle b = new Bundle();
			// Requires btDev to be set from the launching intent.
			b.putString("KEY_MAC_ADDRESSES",
					btDev.getAddress());

			b.putParcelableArrayList("KEY_SEND_BYTES_BUF", sendBuf);
			msg.obj = b;
			
			try {
				mService.send(msg);
			}
			catch (RemoteException e) {
				// Unbinding and clearing state here makes later sends no-ops and stops onPause
				// from unbinding again.
				Log.w(TAG, "Lost connection to service", e);

				// Unbind from the service.
				unbindService(mConnection);
				mBound = false;
				mService = null;
			}
		}
	}
	
	private class schArrayAdapter extends ArrayAdapter<Item> {
		 /**
		  * Same list object as scheduleLst; getCount reads its size directly.
		  */
		 private List<Item> obj;
		 private String strSlotnum = "SlotNum: ";
		 public schArrayAdapter(Context context, int textViewResourceId,
				List<Item> objects) {
			 super(context, textViewResourceId, objects);
			 Log.i(TAG, "schArrayAdapter");
			 this.obj = objects;
		 }
		     
		 @Override
		 public int getCount() {
			 Log.i(TAG, "Get count size: "+ obj.size());
			 return obj.size();
		 }
		 
	     @Override
	     public boolean areAllItemsEnabled() {
	             return true;
	         }

	     @Override
	     public boolean isEnabled(int position) {
	             return true;
	         }
	     
		 
		 @Override
		 public View getView(int position, View convertView, ViewGroup parent) {
			 View v = convertView;
			 if(v == null){
				 LayoutInflater vi;
				 vi = LayoutInflater.from(getContext());
				 // Inflated only when there is no recycled row to reuse.
				 v = vi.inflate(R.layout.custom_schedule_listview_layout, null);
			 }
			 
			 Item p = getItem(position);
			 
			 if (p != null) {
				 Switch swOnOff;
				 swOnOff = (Switch) v.findViewById(R.id.id_swSchOnOff);
				 // The row's view id carries the slot number; the delete and switch listeners read
				 // it from their parent, so both widgets must be direct children of the row root.
				 v.setId(p.slotNum);
				 TextView tvDur;
				 tvDur = (TextView) v.findViewById(R.id.id_timeDur);
				 TextView tvSlotNum;
				 tvSlotNum = (TextView) v.findViewById(R.id.id_slotNum);
				 TextView tvType;
				 tvType = (TextView) v.findViewById(R.id.id_scheduleType);
				 
				 tvDur.setText(p.strTimeDur);
				 // Example: slot 5 shows as "SlotNum: 05".
				 tvSlotNum.setText(strSlotnum + String.format("%02d", p.slotNum));
				 tvType.setText("Type: " + p.strSchType);
				 
				 if(p.swPwrOnOff == true)
					 swOnOff.setChecked(true);
				 else
					 swOnOff.setChecked(false);
				 
				 
				 Button btnDelete;
				 btnDelete = (Button) v.findViewById(R.id.id_btnSchDel);
				 
				 // Listeners are re-attached on every getView because a recycled row may now show
				 // a different slot.
				 btnDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder delAlertDialog = new AlertDialog.Builder(
								ScheduleActivity2.this);
						delAlertDialog.setTitle("Delete");
						delAlertDialog.setMessage("Are you confirm to delete?");
						
						View vv = (View)v.getParent();
						// Read when the button is clicked, so it matches the row's current slot.
						final int tagNum = vv.getId();
						
						// One listener serves both dialog buttons and branches on which.
						DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									Log.i(TAG, "Delete NO tagNum " + tagNum);
									break;
									
								// The row is not removed here; it goes when the DEL_DONE broadcast
								// returns this slot number.
								case DialogInterface.BUTTON_POSITIVE:
									Log.i(TAG, "Delete YES tagNum " + tagNum);
									// ask the device to delete this schedule slot
									sendProgramSettingsCmd(OPERATION_DEL, (byte)tagNum, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
									break;

								default:
									break;
								}
							}
						};
						
						// Setting Positive "Yes" Button
						delAlertDialog.setPositiveButton("YES", OkClick);

						// Setting Negative "NO" Button
						delAlertDialog.setNegativeButton("NO", OkClick);

						delAlertDialog.show();
					}
				});
				
				 
				 swOnOff.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// send on cmd or off cmd
						View vv = (View)v.getParent();
						final int tagNum = vv.getId();
						
						// isChecked already reflects the toggle just made, so checked sends ON and
						// unchecked sends OFF.
						if(((Switch) v).isChecked()) {
							Log.i(TAG, "Switch onClick ON slotNum: " + tagNum);
							sendProgramSettingsCmd(OPERATION_ON, (byte)tagNum, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
						}
						else {
							Log.i(TAG, "Switch onClick OFF slotNum: " + tagNum);
							sendProgramSettingsCmd(OPERATION_OFF, (byte)tagNum, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
						}
					}
				});
			}
			return v;
		 }
	}
}
