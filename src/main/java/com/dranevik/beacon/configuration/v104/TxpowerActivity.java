/*
 * Lets the user pick a beacon transmit power from a fixed wheel of dBm values, send it over BLE,
 * and return the confirmed value to the caller. The wheel listener keeps the current pick and
 * updates the picker label and coverage text. The OK button copies that pick into txpwr_sent and
 * sends it. Replies arrive as local broadcasts and are handed to getBeaconReplyHandler on the UI
 * thread; only a success reply moves txpwr to the sent value. The back views, the back key and a
 * disconnect each store txpwr as the result before finishing, so the caller gets the last
 * confirmed power.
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

public class TxpowerActivity extends Activity {

	//for debug
	private static final String TAG = "MyLog";
	
	/*
	 * Title Layout
	 */
	private TextView tvTxpwr;
	/**
	 * Last power the beacon confirmed, seeded from the launch intent and returned to the caller on
	 * exit.
	 */
	private int txpwr;
	
	/*
	 * Body Layout
	 */
	private TextView tvPicker;
	private TextView tvCvrRngExpl;
	private Button btnOkay;
	/**
	 * Current wheel pick; it starts at "-30", the first NUMBERS entry, so pressing OK before any
	 * scroll sends -30.
	 */
	private String txpwr_in_select_item = "-30";
	/** The selection that OK last sent; a success reply confirms this one. */
	private String txpwr_sent = "-30";
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setActivityFinishResult();
			finish();
		}
	};
	
	//button event handler
	private View.OnClickListener mOkayBtnOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			// Snapshot the pick so that a scroll between sending and the reply cannot change which
			// value gets confirmed.
			txpwr_sent = txpwr_in_select_item;
			// Only sends; txpwr stays unchanged until the beacon's success reply reaches
			// getBeaconReplyHandler.
			BeaconCmdSend.sendNormalCommand(BeaconCmdSend.NORCMD_INDEX_TXPWR, txpwr_sent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_txpower);
		
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The launching intent must carry an extras bundle; getInt yields 0 when the key is
        // absent.
        txpwr = bundle.getInt("beacon tx power");
		tvTxpwr = (TextView) findViewById(R.id.txpwr_context);
		tvTxpwr.setText(txpwr + " dBm");
		
		ImageView imgvBack = (ImageView) findViewById(R.id.common_backImgV);
        imgvBack.setOnClickListener(mOnClickListener);
        TextView tvBack = (TextView) findViewById(R.id.common_backTv);
        tvBack.setOnClickListener(mOnClickListener);
        vw_init(); //wheelview
        tvPicker = (TextView) findViewById(R.id.tv_txpwrPicker);
        tvCvrRngExpl = (TextView) findViewById(R.id.tv_coverRangeExpl);
        
        // The BLE receiver registered after this is paired with the unregister in onDestroy.
        btnOkay = (Button) findViewById(R.id.TxpwrOkBtn);
        btnOkay.setOnClickListener(mOkayBtnOnClickListener);
        
        // for receiving BLE return data
        registerLeSerivceBroadcastReceiver();
	}
	
	/**
	 * Packs txpwr under the same key the launcher supplied, so the caller reads it back the same
	 * way; it runs before every finish() in this class.
	 */
	private void setActivityFinishResult()
	{
        Bundle bundle = new Bundle();
        bundle.putInt("beacon tx power", this.txpwr);
		Intent result = new Intent();
		result.putExtras(bundle);
		setResult(RESULT_OK,result);
	}
	
    /*
     * WheelView
     */
    //横向展示的字符串数组
    private static String[] NUMBERS = new String[] {"-30", "-20", "-16", "-12", "-8", "-4", "0", "4"};
    private String explHead;
    private String explTail;

    private WheelView wvValue;

    /**
     * Coverage figures, matched position by position with NUMBERS and placed inside the
     * explanation sentence.
     */
    private final String[] explValue = new String[]{"2", "10", "15", "20", "30", "40", "50", "60"};
    
    private void vw_init() {
        explHead = getResources().getString(R.string.txpower_explain_text_1);
        explTail = getResources().getString(R.string.txpower_explain_text_3);

        wvValue = (WheelView) findViewById(R.id.wv_txpwr);

        wvValue.setOffset(1);   //设置起点偏移量
        wvValue.setId(0);
        // Items are the fixed NUMBERS strings; the item reported back is what OK sends and what a
        // success reply later parses as an int.
        wvValue.setItems(Arrays.asList(NUMBERS));
        wvValue.setOnWheelViewListener(mOnWheelViewListener);
    }
    
    private WheelView.OnWheelViewListener mOnWheelViewListener = new WheelView.OnWheelViewListener() {
        @Override
        public void onSelected(int selectedIndex, String item, int id) {
            Log.e("MyLog", "selectedIndex: " + selectedIndex + ", item: " + item);
            txpwr_in_select_item = item;
            
            tvPicker.setText(txpwr_in_select_item + "dBm");
            // explValue is read at selectedIndex-1, so an index of 1 gives "2" and the text
            // becomes explHead + "2" + explTail.
            tvCvrRngExpl.setText(explHead + explValue[selectedIndex-1] + explTail);
        };
    };
    
	/*
	 * BLE module send/receive
	 */
	
	//Register Broadcast BLE response from Android
    private void registerLeSerivceBroadcastReceiver() {
		LocalBroadcastManager.getInstance(this).registerReceiver(leSerivceBroadcastReceiver, makeLeServiceUpdateIntentFilter());

	}
    private IntentFilter makeLeServiceUpdateIntentFilter(){
        final IntentFilter intentFilter = new IntentFilter();
        // Only disconnect and notification actions reach the receiver.
        intentFilter.addAction(LeService.ACTION_DISCONNECTED);
        intentFilter.addAction(LeService.ACTION_NOTIFICATION);

        return intentFilter;
    }
	
	// BLE disconnected and receive data on the background
	private void unregisterLeSerivceBroadcastReceiver() {
		try
		{
			// Exceptions from unregistering are logged and swallowed so onDestroy still goes on to
			// super.onDestroy().
			LocalBroadcastManager.getInstance(this).unregisterReceiver(leSerivceBroadcastReceiver);
		}
		catch(Exception e)
		{
			//for debug on log
    		Log.e(TAG, e.toString());
		}	
	}
	/*
	 * Broadcast BLE response from Android
	 */
	//BLE檢查是否有連線開關
	private BroadcastReceiver leSerivceBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String leSerivceAction = intent.getAction();
			
			if(leSerivceAction.equals(LeService.ACTION_DISCONNECTED))
			{
				// On disconnect the activity closes and returns the last confirmed txpwr.
				setActivityFinishResult();
				finish();
			}
			else if(leSerivceAction.equals(LeService.ACTION_NOTIFICATION))
			{
		        final byte[] notify_data = intent.getByteArrayExtra(LeService.EXTRA_DATA);
		        
		        // The handler updates views and shows toasts, so it is posted to the UI thread.
		        runOnUiThread(new Runnable(){
		        	@Override
		        	public void run(){
		        		getBeaconReplyHandler(notify_data);
		        	}
		        });
			}
		}
	};
	
	private void getBeaconReplyHandler(byte[] reply) {
		// Only five-byte replies are considered; any other length is ignored without a message.
		if (reply.length != 5)
		{
			return;
		}
		// Byte 0 and bytes 3 and 4 must match fixed framing values, byte 1 carries the reply code,
		// and byte 2 is not checked.
		if ( reply[0] == 0x24 && reply[3] == 0x0d && reply[4] == 0x0a) 
		{
			switch(reply[1]) {
				case BeaconCmdSend.BEACON_RELPY_CMD_ERR: {
					showDebugMsgOnScreen(getResources().getString(R.string.perform_fail));
				}
				break;
				
				case BeaconCmdSend.BEACON_RELPY_CMD_OK: {
					showDebugMsgOnScreen(getResources().getString(R.string.perform_success));
					// beacon accepted the new tx power
					txpwr = Integer.parseInt(txpwr_sent);
					// For example, with "-8" sent, txpwr becomes -8 and the title shows "-8dBm".
					tvTxpwr.setText(txpwr + "dBm");
				}
				break;
			}
		}
	}
    
	@Override
	public void onDestroy()
	{
		// Pairs with the registration in onCreate.
		unregisterLeSerivceBroadcastReceiver();
		super.onDestroy();
		Log.d(TAG, "onDestroy");    		
	}
	
	// For Debug
	private void showDebugMsgOnScreen(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
     
	/**
	 * The back key behaves like the back views: it stores the result first, then finishes.
	 */
	public void onBackPressed()
	{
		setActivityFinishResult();
		finish();
	}
}
