/*
 * Lets the user choose a measured-power value in dBm for a connected beacon and send it to the
 * device. A single wheel lists the values built in vw_init. Each selection is kept in
 * msdpwr_in_select_item and shown in the picker with a dBm suffix. OK sends that selection through
 * BeaconCmdSend and remembers it in msdpwr_sent, and a success reply arriving through the local
 * broadcast receiver commits it to msdpwr. Every exit, including a disconnect broadcast, returns
 * msdpwr as the activity result.
 */
package com.dranevik.beacon.configuration.v104;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.netwidget.WheelView;
import com.netwidget.WheelView.OnWheelViewListener;
import com.dranevik.beacon.R;

import java.util.Arrays;

public class MsdpwrActivity extends Activity {
	private final static String TAG="MyLog"; 

	/**
	 * Rebuilt by vw_init on every onCreate, so its entries always follow MaxMsdpwr and MinMsdpwr.
	 */
	private static String[] NUMBERS;
	private final int MaxMsdpwr = -30;
	private final int MinMsdpwr = -101;
	
	/**
	 * Matches NUMBERS[0], the first wheel entry, so pressing OK before any selection sends -30.
	 */
	private String msdpwr_in_select_item = "-30";
	/** The selection that OK last sent; a success reply confirms this one. */
	private String msdpwr_sent = "-30";

	private WheelView wvValue;
	private Button btnOkay;
	private TextView tvPicker;
	/**
	 * Last confirmed measured power. It comes from the launching intent, is updated only on a
	 * success reply, and is returned on every exit.
	 */
	private int msdpwr;
	private TextView tvMsdpwr;

	private OnClickListener mOnClickListener = new OnClickListener() {
		public void onClick(View v) {	
			setActivityFinishResult();
			finish();
		 }		 
	};
	
	private OnClickListener mOkayBtnOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Copies the bare selection rather than the picker text, so the sent value never
			// carries the "dBm" suffix.
			MsdpwrActivity.this.msdpwr_sent = MsdpwrActivity.this.msdpwr_in_select_item;
			BeaconCmdSend.sendNormalCommand(BeaconCmdSend.NORCMD_INDEX_MSDPWR, MsdpwrActivity.this.msdpwr_sent);
		}
	
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msdpwr);

		Intent intent = this.getIntent();
		// Requires an extras bundle on the launching intent. A missing "beacon measured power" key
		// yields 0.
		this.msdpwr = intent.getExtras().getInt("beacon measured power");

		this.tvMsdpwr = (TextView)this.findViewById(R.id.msdpwr_context);
		this.tvMsdpwr.setText(this.msdpwr+" dBm");
		
		ImageView imgvBack = (ImageView) findViewById(R.id.common_backImgV);
		imgvBack.setOnClickListener(mOnClickListener);
		TextView tvBack = (TextView) findViewById(R.id.common_backTv);
		tvBack.setOnClickListener(mOnClickListener);

		vw_init();
		
		tvPicker = (TextView) findViewById(R.id.tv_msdpwrPicker);
		btnOkay = (Button)findViewById(R.id.MsdpwrOkBtn);
		btnOkay.setOnClickListener(mOkayBtnOnClickListener);
		
		registerLeSerivceBroadcastReceiver();
	}
	
	/**
	 * Returns msdpwr under the key the caller used, always with RESULT_OK.
	 */
	private void setActivityFinishResult() {
		Bundle bundle = new Bundle();
		bundle.putInt("beacon measured power", this.msdpwr); 
		Intent result = new Intent();
		result.putExtras(bundle);
		this.setResult(RESULT_OK, result);
	}
	
	private OnWheelViewListener mOnWheelViewListener = new OnWheelViewListener() {

		// Stores the item without a suffix for sending and parsing, and adds "dBm" only to the
		// displayed text.
		public void onSelected(int selectedIndex, String item, int id) {
			Log.e(TAG, "selectedIndex: " + selectedIndex + ", item: " + item);
			MsdpwrActivity.this.msdpwr_in_select_item = item;
			MsdpwrActivity.this.tvPicker.setText(""+MsdpwrActivity.this.msdpwr_in_select_item+"dBm");
		}

	};
	
	private void vw_init(){
		
		// choices run from MaxMsdpwr down to MinMsdpwr + 1
		int counter=MaxMsdpwr-MinMsdpwr;
		// Worked count: -30 - (-101) = 71 entries. i = 0 gives "-30" and i = 70 gives "-100", so
		// -101 itself is never offered.
		NUMBERS = new String [counter];
		
		for(int i=0;i<counter;i++){
			NUMBERS[i]=""+(MaxMsdpwr-i);
		}
		wvValue = (WheelView)findViewById(R.id.wv_msdpwr);
		wvValue.setItems(Arrays.asList(NUMBERS));
		wvValue.setOffset(1);
		// There is only one wheel, and the listener ignores the id argument.
		wvValue.setId(0);
		wvValue.setOnWheelViewListener(mOnWheelViewListener);
	}

	private BroadcastReceiver leSerivceBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String leSerivceAction = intent.getAction();
			// A disconnect closes the screen with the last confirmed value. A pending send is
			// abandoned.
			if (leSerivceAction.equals(LeService.ACTION_DISCONNECTED)) {
				setActivityFinishResult();
				finish();
			} else if (leSerivceAction.equals(LeService.ACTION_NOTIFICATION)) {
				final byte[] notify_data = intent.getByteArrayExtra(LeService.EXTRA_DATA);
				// Handles the reply on the UI thread, because it updates a view and shows a toast.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getBeaconReplyHandler(notify_data);
					}
				});
			}
		}
	};
	
	private void registerLeSerivceBroadcastReceiver() {
		LocalBroadcastManager.getInstance(this).registerReceiver(leSerivceBroadcastReceiver, makeLeServiceUpdateIntentFilter());
	}

	private IntentFilter makeLeServiceUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(LeService.ACTION_DISCONNECTED);
		intentFilter.addAction(LeService.ACTION_NOTIFICATION);
		return intentFilter;
	}
	
	private void unregisterLeSerivceBroadcastReceiver() {
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(leSerivceBroadcastReceiver);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}
	
	private void getBeaconReplyHandler(byte[] reply) {
		// Reacts only to five-byte frames of '$', a code, an unchecked byte, then CR LF. Other
		// frames and unrecognised codes are ignored.
		if(reply.length==5&&reply[0]=='$'&&reply[3]=='\r'&&reply[4]=='\n'){
			switch(reply[1]){
			case BeaconCmdSend.BEACON_RELPY_CMD_OK:
				showDebugMsgOnScreen(getResources().getString(R.string.perform_success));
				// Parses the selection that OK sent, not the picker text, which may have moved on
				// and carries a "dBm" suffix that parseInt rejects.
				this.msdpwr = Integer.parseInt(this.msdpwr_sent);
				this.tvMsdpwr.setText(this.msdpwr+"dBm");
				break;
			
			case BeaconCmdSend.BEACON_RELPY_CMD_ERR:
				showDebugMsgOnScreen(getResources().getString(R.string.perform_fail));
				break;
			}
		}
	}
	
    public void onDestroy(){
    	// Removes the receiver registered in onCreate. A failure here is only logged.
    	unregisterLeSerivceBroadcastReceiver();
        super.onDestroy();
        Log.d(TAG,"onDestroy");
    }
	
	private void showDebugMsgOnScreen(String str) {
			Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	/**
	 * System back sets the same result as the on-screen back controls before finishing.
	 */
	public void onBackPressed() {
    	setActivityFinishResult();
    	finish();
    }
}
