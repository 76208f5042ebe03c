/*
 * Lets the user pick a new minor value for a connected beacon and send it to the device. Each of
 * the five digit wheels writes its digit into arrBuf, and the joined number becomes the picker
 * text when it is below 65536. OK sends that text through BeaconCmdSend and keeps it in
 * minor_sent. Device notifications arrive through a local broadcast receiver registered in
 * onCreate and are handled on the UI thread, where a success frame commits minor_sent to minor.
 * The back controls, system back and a disconnect broadcast all return minor as the activity
 * result.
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

public class MinorActivity extends Activity {
	private final static String TAG="MyLog"; 
	/**
	 * The four lower wheels offer 0–9, while the leading wheel gets NUMBERS2 (0–6), so the highest
	 * reachable combination starts with 6 and most combinations fall within the 65535 limit.
	 */
	private static String[] NUMBERS = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
	private static String[] NUMBERS2 = { "0", "1", "2", "3", "4", "5", "6" };

	private WheelView wvValue[];
	private Button btnOkay;
	private TextView tvPicker;
	/**
	 * Last confirmed minor. It starts from the launching intent, changes only on a success reply,
	 * and is returned on every exit.
	 */
	private int minor;
	/** The picker text that OK last sent; a success reply confirms this one. */
	private String minor_sent = "0";
	private TextView tvMinor;

	/**
	 * Shared by the back arrow and the back label, so both set the result before closing.
	 */
	private OnClickListener mOnClickListener = new OnClickListener() {
		public void onClick(View v) {	
			setActivityFinishResult();
			finish();
		 }		 
	};
	
	private OnClickListener mOkayBtnOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Sends the displayed picker text, which only ever reflects combinations that passed
			// the below-65536 check.
			minor_sent = MinorActivity.this.tvPicker.getText().toString();
			BeaconCmdSend.sendNormalCommand(BeaconCmdSend.NORCMD_INDEX_MINOR, minor_sent);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_minor);
		
		Intent intent = this.getIntent();
		// The launching intent must carry an extras bundle, since getExtras() is used without a
		// check. An absent "beacon minor" key gives 0.
		this.minor = intent.getExtras().getInt("beacon minor");

		this.tvMinor = (TextView)this.findViewById(R.id.minor_context);
		this.tvMinor.setText(""+this.minor);
		
		ImageView imgvBack = (ImageView) findViewById(R.id.common_backImgV);
		imgvBack.setOnClickListener(mOnClickListener);
		TextView tvBack = (TextView) findViewById(R.id.common_backTv);
		tvBack.setOnClickListener(mOnClickListener);

		vw_init();
		
		tvPicker = (TextView) findViewById(R.id.tv_minorPicker);
		btnOkay = (Button)findViewById(R.id.MinorOkBtn);
		btnOkay.setOnClickListener(mOkayBtnOnClickListener);
		
		registerLeSerivceBroadcastReceiver();
	}
	
	/**
	 * Uses the "beacon minor" key the caller supplied, and reports RESULT_OK whether or not a
	 * change was confirmed.
	 */
	private void setActivityFinishResult() {
		Bundle bundle = new Bundle();
		bundle.putInt("beacon minor", this.minor); 
		Intent result = new Intent();
		result.putExtras(bundle);
		this.setResult(RESULT_OK, result);
	}
	
	/**
	 * Digit per wheel, with index 0 the ten-thousands place and index 4 the units.
	 */
	private String[] arrBuf={"0","0","0","0","0"};
	
	private OnWheelViewListener mOnWheelViewListener = new OnWheelViewListener() {

		// Joins all five stored digits on every selection and parses them, dropping leading zeros.
		// Example: 0,1,2,0,0 gives "01200", which shows as "1200". Wheels 6,9,9,9,9 give 69999,
		// which fails the check, so the picker text stays unchanged.
		public void onSelected(int selectedIndex, String item, int id) {
			Log.e(TAG, "selectedIndex: " + selectedIndex + ", item: " + item);

			MinorActivity.this.arrBuf[id] = item;
			String minor = new String();
			for (int i = 0; i < 5; i++) {
				minor += arrBuf[i];
			}
			Log.e(TAG, "----->" + minor);
			int tvMinorValue = Integer.parseInt(minor);
			if (tvMinorValue < 65536)
				MinorActivity.this.tvPicker.setText(""
						+ tvMinorValue);
		}

	};
	
	private void vw_init(){
		
		wvValue = new WheelView[5];
		wvValue[0] = (WheelView)findViewById(R.id.wv1);
		wvValue[1] = (WheelView)findViewById(R.id.wv2);
		wvValue[2] = (WheelView)findViewById(R.id.wv3);
		wvValue[3] = (WheelView)findViewById(R.id.wv4);
		wvValue[4] = (WheelView)findViewById(R.id.wv5);
		
		wvValue[0].setOffset(1);
		wvValue[0].setItems(Arrays.asList(NUMBERS2));
		wvValue[0].setId(0);
		wvValue[0].setOnWheelViewListener(mOnWheelViewListener);
		
		// Each wheel's id equals its array position, which the listener relies on as the arrBuf
		// index.
		for(int i=1;i<5;i++){
			wvValue[i].setOffset(1);
			wvValue[i].setItems(Arrays.asList(NUMBERS));
			wvValue[i].setId(i);
			wvValue[i].setOnWheelViewListener(mOnWheelViewListener);
		}
	}
	
	private BroadcastReceiver leSerivceBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String leSerivceAction = intent.getAction();
			// On disconnect the screen closes with the last confirmed minor. An unanswered send
			// does not change the result.
			if (leSerivceAction.equals(LeService.ACTION_DISCONNECTED)) {
				setActivityFinishResult();
				finish();
			} else if (leSerivceAction.equals(LeService.ACTION_NOTIFICATION)) {
				final byte[] notify_data = intent.getByteArrayExtra(LeService.EXTRA_DATA);
				// Defers reply handling to the UI thread, where the handler updates the text view
				// and shows a toast.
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
		// Only a five-byte frame of '$', a code byte, an unchecked byte, CR and LF is examined.
		// Anything else, or an unrecognised code, produces no reaction.
		if(reply.length==5&&reply[0]=='$'&&reply[3]=='\r'&&reply[4]=='\n'){
			switch(reply[1]){
			case BeaconCmdSend.BEACON_RELPY_CMD_OK:
				showDebugMsgOnScreen(getResources().getString(R.string.perform_success));
				// Stores the value that OK sent, not what the picker shows when the reply arrives.
				this.minor = Integer.parseInt(this.minor_sent);
				this.tvMinor.setText(""+this.minor);
				break;
			
			case BeaconCmdSend.BEACON_RELPY_CMD_ERR:
				showDebugMsgOnScreen(getResources().getString(R.string.perform_fail));
				break;
			}
		}
	}
    public void onDestroy(){
    	// Undoes the registration made in onCreate. Exceptions are logged and not rethrown.
    	unregisterLeSerivceBroadcastReceiver();
        super.onDestroy();
        Log.d(TAG,"onDestroy");
    }
	private void showDebugMsgOnScreen(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Routes system back through the same result-then-finish path as the on-screen back controls.
	 */
	public void onBackPressed() {
    	setActivityFinishResult();
    	finish();
    }
}
