/*
 * Shows a spinning indicator and a status text while the app connects to or configures a beacon,
 * and closes itself when LeService reports an outcome. The text in the OP_TEXT extra picks the
 * mode: the config_connecting string means connecting, and any other text means configuring. In
 * connecting mode, a connect, a connect failure, a disconnect or any notification closes the
 * screen. In configuring mode, a notification with the error status or the seventh notification
 * without it closes the screen.
 */
package com.dranevik.beacon.configuration.v104;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevik.beacon.R;

public class OperatingActivity extends Activity {
	ImageView infoConnectingIV;
	Animation operatingAnim;
	private String operationText;
	/**
	 * Set once in onCreate; the receiver branches on it only for notifications.
	 */
	private int isWhatOp=0;
	private final int IS_CONNECTING=1;
	private final int IS_CONFIGURING=2;
	/**
	 * Key of the shown text; its value also decides the mode.
	 */
	public final static String OP_TEXT="ConnectingActivity.OP_TEXT";
	/**
	 * Counts notifications without the error status in configuring mode; it is never reset.
	 */
	int mCounter=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_operating);
		Intent intent=getIntent();
		operationText=intent.getStringExtra(OP_TEXT);
		
		// The mode depends on an exact match with the string resource, so callers must pass that
		// string to get connecting mode.
		if(operationText.equals(getResources().getString(R.string.config_connecting))){
			// A missing extra yields 66666, which never equals LE_STATE_CONNECTING, so connecting
			// mode without it closes. finish() does not stop onCreate, so setup and registration
			// still run, and onDestroy undoes them.
			if(intent.getIntExtra(ConfigActivity.LE_STATE, 66666)!=ConfigActivity.LE_STATE_CONNECTING){
				finish();
			}
			isWhatOp=IS_CONNECTING;
		}else{
			isWhatOp=IS_CONFIGURING;
		}
		
		
		TextView operatingTextView=(TextView)findViewById(R.id.tvOperating);
		operatingTextView.setText(operationText);
		
		infoConnectingIV=(ImageView)findViewById(R.id.infoConnecting);
		operatingAnim=AnimationUtils.loadAnimation(this, R.anim.tip);
		// The linear interpolator gives the spinning indicator an even speed.
		operatingAnim.setInterpolator(new LinearInterpolator());
		if (operatingAnim != null) {
			infoConnectingIV.startAnimation(operatingAnim);
		}
	
		registerLeSerivceBroadcastReceiver();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any exception from unregistering is swallowed, so teardown goes on to clear the
		// animation.
		unregisterLeSerivceBroadcastReceiver();
		if(infoConnectingIV!=null){
		   infoConnectingIV.clearAnimation();
		}
	}
	
	//從藍芽服務端接收信息
	private void registerLeSerivceBroadcastReceiver() {
		LocalBroadcastManager.getInstance(this).registerReceiver(leSerivceBroadcastReceiver, makeLeServiceUpdateIntentFilter());
	}

	private IntentFilter makeLeServiceUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(LeService.ACTION_CONNECTED);
		intentFilter.addAction(LeService.ACTION_DISCONNECTED);
		intentFilter.addAction(LeService.ACTION_CONNECT_FAIL);
		intentFilter.addAction(LeService.ACTION_NOTIFICATION);
		return intentFilter;
	}

	private void unregisterLeSerivceBroadcastReceiver() {
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(leSerivceBroadcastReceiver);
		}catch(Exception e) {
			
		}
	}
	private BroadcastReceiver leSerivceBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String leSerivceAction = intent.getAction();
			if(leSerivceAction.equals(LeService.ACTION_CONNECT_FAIL)) {
				finish();
				
			}else if(leSerivceAction.equals(LeService.ACTION_CONNECTED)) {
				finish();
				
			}else if(leSerivceAction.equals(LeService.ACTION_DISCONNECTED)) {
				finish();
				
			}else if(leSerivceAction.equals(LeService.ACTION_NOTIFICATION)) {
				// In connecting mode, any notification is treated as the end of the wait.
				if(isWhatOp==IS_CONNECTING) {
					finish();
				}else{
					final byte[] notify_data = intent.getByteArrayExtra(LeService.EXTRA_DATA);
					// Index 1 is the status byte, the same position NameActivity checks.
					if(notify_data[1] == BeaconCmdSend.BEACON_RELPY_CMD_ERR) {//狀態無效
						finish();
					}else{
						mCounter++;
						// For example, six notifications without the error status leave the screen
						// open, and the seventh closes it.
						if(mCounter>=7){//收到7次通知後結束
							finish();
						}
					}
				}
			}
		}

	};

}
