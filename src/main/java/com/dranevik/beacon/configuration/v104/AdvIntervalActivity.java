/*
 * Lets the user view and change a connected beacon's advertising interval. The current value
 * arrives as an intent extra and is shown at once. A wheel offers 100 to 1000 ms in 100 ms steps,
 * and Okay sends the chosen value through BeaconCmdSend. A LocalBroadcastManager receiver,
 * registered in onCreate and unregistered in onDestroy, waits for the beacon's reply. Only an OK
 * reply changes the confirmed value. Back, the back key and a disconnect all return that confirmed
 * value as the activity result.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.netwidget.WheelView;
import com.dranevik.beacon.R;

import java.util.Arrays;

public class AdvIntervalActivity extends Activity {
	private static final String TAG = "MyLog";
	/**
	 * Confirmed interval in ms, the value handed back in the result; onCreate overwrites the
	 * default with the caller's extra.
	 */
	private int advintvl = BeaconCmdSend.DEF_ADVINTVL;
	/**
	 * Wheel item last reported by onSelected, kept as the same decimal string that Okay will send;
	 * it starts at the first entry of NUMBERS.
	 */
	private String advintvl_in_select_item = "100";
	/** The interval that Okay last sent; the beacon's OK reply confirms this one. */
	private String advintvl_sent = "100";
	private TextView tvAdvintvl;
	private TextView tvPicker;
	private Button btnOkay;
    /**
     * Choices in ms, kept as strings because each one is sent as its ASCII text.
     */
    private static String[] NUMBERS = {"100", "200", "300", "400", "500", "600", "700", "800", "900", "1000"};
	private WheelView wvValue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adv_interval);
		Log.d(TAG,"[AdvIntervalActivity]??????????");
			
		Intent intent = getIntent();
		// The caller must supply the interval under this key, and setActivityFinishResult returns
		// it under the same key.
		advintvl = intent.getExtras().getInt("beacon ADV Interval");
		Log.d(TAG,"[AdvIntervalActivity]!!!!!!!!!!!!!!!!!!!!!!");
		
		tvAdvintvl = (TextView)findViewById(R.id.advintvl_context);
		tvAdvintvl.setText(advintvl + this.getResources().getString(R.string.advinterval_unit_ms));
		
        ImageView imgvBack = (ImageView)findViewById(R.id.common_backImgV);
        imgvBack.setOnClickListener(mOnClickListener);
        TextView tvBack = (TextView)findViewById(R.id.common_backTv);
        tvBack.setOnClickListener(mOnClickListener);
        
        vw_init();
        
        tvPicker = (TextView)findViewById(R.id.tv_advInterlPicker);
        
        btnOkay = (Button)findViewById(R.id.AdvIntervalOkBtn);
        btnOkay.setOnClickListener(mOkayBtnOnClickListener);
        
    	registerLeSerivceBroadcastReceiver();
	}
	
	
    /**
     * Shared by the back arrow and the back label, so both return the confirmed interval before
     * finishing.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	setActivityFinishResult();
            finish();
        }
    };
    
	/**
	 * Always RESULT_OK, carrying advintvl (the last interval the beacon confirmed), not whatever
	 * the wheel currently shows.
	 */
	private void setActivityFinishResult() {
    	Bundle bundle = new Bundle();
        bundle.putInt("beacon ADV Interval", advintvl);
        Intent result = new Intent();
        result.putExtras(bundle);
        setResult(RESULT_OK, result);
	}
	
    private void vw_init() {
     	wvValue = (WheelView) findViewById(R.id.wv_advintvl);
        wvValue.setOffset(1);
        wvValue.setId(0); //設置Id，ID用來判斷是那一個vWheelView滾動，同OffSet一樣，此行可註解
        wvValue.setItems(Arrays.asList(NUMBERS));
        wvValue.setOnWheelViewListener(mOnWheelViewListener);
    }
    private WheelView.OnWheelViewListener mOnWheelViewListener  = new WheelView.OnWheelViewListener(){
    	 public void onSelected(int selectedIndex, String item, int id){
             Log.e(TAG, "selectedIndex: " + selectedIndex + ", item: " + item);
             // Only the picker's text changes here; the confirmed interval is left untouched.
             String advintvl_text = item + AdvIntervalActivity.this.getResources().getString(R.string.advinterval_unit_ms);
             tvPicker.setText(""+ advintvl_text);
             advintvl_in_select_item = item;
         }
    };
    
    private Button.OnClickListener mOkayBtnOnClickListener  = new Button.OnClickListener(){
   	     public void onClick(View v) {
   	    	    // Picking "300" sends a frame with index '7', length 3 and the ASCII bytes
   	    	    // '3','0','0'; the value is remembered first so a later OK reply knows what was
   	    	    // confirmed.
   	    	    advintvl_sent = advintvl_in_select_item;
   	    	    BeaconCmdSend.sendNormalCommand(BeaconCmdSend.NORCMD_INDEX_ADVINTVL, advintvl_sent);
   	         }
    };
    
    private BroadcastReceiver leSerivceBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the two actions added in makeLeServiceUpdateIntentFilter reach this receiver.
			String leSerivceAction = intent.getAction();
			if (leSerivceAction.equals(LeService.ACTION_DISCONNECTED)) {
        		setActivityFinishResult();
				finish();
               } else if(leSerivceAction.equals(LeService.ACTION_NOTIFICATION)){
                   final byte[] notify_data = intent.getByteArrayExtra(LeService.EXTRA_DATA);
                   // The reply handler shows toasts and sets text, so it runs on the UI thread.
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
	
	private void unregisterLeSerivceBroadcastReceiver(){
		try{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(leSerivceBroadcastReceiver);
		}catch(Exception e){
			Log.e(TAG,e.toString());
		}
	}

    /**
     * A reply counts only if it is exactly 5 bytes: '$', a reply code, one byte that is not
     * examined, CR, LF. Codes other than error and OK, such as the password replies, are ignored
     * here.
     */
    private void getBeaconReplyHandler(byte[] reply_data) {
   	    int reply_data_length = reply_data.length;
   	    if(reply_data_length != 5) return;
   	    if ((reply_data[0] != '$') || (reply_data[reply_data_length - 2] != 0x0D) || (reply_data[reply_data_length - 1] != 0x0A)) return;
         switch(reply_data[1]){
             case BeaconCmdSend.BEACON_RELPY_CMD_ERR:
   			        showDebugMsgOnScreen(getResources().getString(R.string.perform_fail));
             break;
             case BeaconCmdSend.BEACON_RELPY_CMD_OK:
         			showDebugMsgOnScreen(getResources().getString(R.string.perform_success));
         			// The reply carries no value, so the interval that Okay last sent is what gets
         			// recorded, whatever the wheel shows now.
         			advintvl = Integer.parseInt(advintvl_sent);
         	        tvAdvintvl.setText(advintvl + this.getResources().getString(R.string.advinterval_unit_ms));           
         	 break;
         }

    }
    
    @Override
	public void onDestroy() {
    	// Unregister failures are only logged, so teardown still reaches super.onDestroy.
    	unregisterLeSerivceBroadcastReceiver();
		super.onDestroy();
		Log.d(TAG,"onDestroy");
	} 
    
    private void showDebugMsgOnScreen(String msg){
    	Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public void onBackPressed() {
    	// The back key returns the same result as the on-screen back controls.
    	setActivityFinishResult();
        finish();
    }
}
