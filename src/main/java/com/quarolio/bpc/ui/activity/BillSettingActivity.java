/*
 * Lets the user view and edit two billing settings, a unit price and a cut-off day of the month,
 * kept in the "BILL_SETTINGS" preferences. onCreate wires the views and then calls refreshUI,
 * which loads the stored values (defaults 6 and 1) into mUnitPrice and mCutOffDate and shows them.
 * Tapping a value row or its text opens showDialog, whose OK handler checks the input and updates
 * only the in-memory field and its label. Nothing is written until the save view is tapped, which
 * commits both fields; cancel finishes without saving, so values edited in dialogs are dropped.
 */
package com.quarolio.bpc.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarolio.bpc.R;

public class BillSettingActivity extends Activity {
	private static final String TAG = BillSettingActivity.class.getSimpleName();
	
	/**
	 * Assigned in refreshUI, so the save listener depends on refreshUI having run at the end of
	 * onCreate.
	 */
	private SharedPreferences mBillSettingsSharedPreferences;
	private Context mContext;
	private TextView mSaveTextView;
	private TextView mCancelTextView;
	private TextView mUnitPriceTextView;
	private TextView mCutOffDateTextView;
	private RelativeLayout mUnitPriceRelativeLayout;
	private RelativeLayout mCutOffDateRelativeLayout;
	private TextView mMonthlyUsageTextView;
	private TextView mMonthlyCostTextView;
	/**
	 * Both fields hold the edited but not yet saved values; they are persisted only by the save
	 * listener.
	 */
	private float mUnitPrice;
	private int mCutOffDate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bill_setting);
		mContext = this;
		
		mSaveTextView = (TextView) findViewById(R.id.saveTextView);
		mSaveTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Writes both values at once with a synchronous commit, even if only one was
				// changed; the key "cuff_off_date" must stay identical to the one read in
				// refreshUI or the saved date is never read back.
				mBillSettingsSharedPreferences.edit().putFloat("unit_price", mUnitPrice)
						.putInt("cuff_off_date", mCutOffDate).commit();
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(mContext.getString(R.string.saved));
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			            dialog.cancel();
			        }
			    });
				builder.show();
				AlertDialog dialog = builder.create();
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
		});
		mCancelTextView = (TextView) findViewById(R.id.cancelTextView);
		mCancelTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		mUnitPriceTextView = (TextView) findViewById(R.id.unitPriceTextView);
		mUnitPriceTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The current value is passed as text to prefill the input, e.g. the default float
				// 6 becomes "6.0".
				showDialog(mContext.getString(R.string.unit_price), mUnitPrice + "");
			}
		});
		mUnitPriceRelativeLayout = (RelativeLayout) findViewById(R.id.unitPriceRelativeLayout);
		mUnitPriceRelativeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showDialog(mContext.getString(R.string.unit_price), mUnitPrice + "");
			}
		});
		mCutOffDateTextView = (TextView) findViewById(R.id.cutOffDateTextView);
		mCutOffDateTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showDialog(mContext.getString(R.string.cut_off_date), mCutOffDate + "");
			}
		});
		mCutOffDateRelativeLayout = (RelativeLayout) findViewById(R.id.cutOffDateRelativeLayout);
		mCutOffDateRelativeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showDialog(mContext.getString(R.string.cut_off_date), mCutOffDate + "");
			}
		});
		mMonthlyUsageTextView = (TextView) findViewById(R.id.monthlyUsageTextView);
		mMonthlyCostTextView = (TextView) findViewById(R.id.monthlyCostTextView);
		refreshUI();
	}
	
	private void refreshUI(){
		// Re-reading the preferences here discards any unsaved dialog edits.
		mBillSettingsSharedPreferences = mContext.getSharedPreferences("BILL_SETTINGS", MODE_PRIVATE);
		mUnitPrice = mBillSettingsSharedPreferences.getFloat("unit_price", 6);
		mCutOffDate = mBillSettingsSharedPreferences.getInt("cuff_off_date",1);
		mUnitPriceTextView.setText(mContext.getString(R.string.money_unit) + " " + mUnitPrice);
		mCutOffDateTextView.setText(mCutOffDate + "");
		mMonthlyUsageTextView.setText("313.1kWh");
		mMonthlyCostTextView.setText("$1878.5");
	}
	
	/**
	 * The title doubles as the selector: the OK handler compares it with the same string resources
	 * to decide which field to update.
	 */
	private void showDialog(final String title,String value){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(title);
		
		final EditText input = new EditText(mContext);
		// The keyboard allows digits, a decimal point and a minus sign, so text like "-2.5" can
		// reach the parsers below; a negative price or a date outside 1..31 keeps the old value.
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
		input.setText(value);
		builder.setView(input);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	try {
		    		// For example, "12.5" sets the price to 12.5 and relabels it, while "abc" or
		    		// an empty box throws and is caught below.
		    		if(title.equals(mContext.getString(R.string.unit_price))){
		    			float unitPrice = Float.parseFloat(input.getText().toString());
		    			if (unitPrice < 0) return;
		    			mUnitPrice = unitPrice;
		    			mUnitPriceTextView.setText(mContext.getString(R.string.money_unit) + " " + mUnitPrice);
		    		}else if(title.equals(mContext.getString(R.string.cut_off_date))){
		    			// parseInt rejects decimals, so "2.5" entered for the date throws
		    			// NumberFormatException and leaves the old date.
		    			int cutOffDate = Integer.parseInt(input.getText().toString());
		    			if (cutOffDate < 1 || cutOffDate > 31) return;
		    			mCutOffDate = cutOffDate;
		    			mCutOffDateTextView.setText(mCutOffDate + "");
		    		}
		    	} catch (NumberFormatException e) {
		    		// Invalid or empty input keeps the previous value
		    	}
		    }
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.cancel();
		    }
		});
		AlertDialog dialog = builder.show();
		// Clearing these flags lets the EditText take focus, and the soft-input mode asks for the
		// keyboard to open together with the dialog.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
}
