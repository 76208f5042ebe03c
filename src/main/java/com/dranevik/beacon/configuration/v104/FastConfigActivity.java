/*
 * Reads beacon settings from a text file on external storage on top of built-in defaults, shows
 * them, and on confirmation sends them to a connected beacon one command at a time. The sending is
 * a step sequence: sendCmdThread sends the command for the current sendCmdCounter value and then
 * advances the counter. The next step is posted only when LeService broadcasts a well-formed OK
 * reply, which getBeaconReplyHandler checks. After the seventh command is acknowledged, step 7
 * records success, sets the activity result and closes the screen, while a disconnect broadcast
 * cancels any pending step and closes it at once.
 */
package com.dranevik.beacon.configuration.v104;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranevik.beacon.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FastConfigActivity extends Activity {
	
	private final static String TAG = "MyLog"; 
	
	/**
	 * Request code used when showConfiguringView starts the progress screen.
	 */
	private static final int SHOW_CONFIGURING = 3;  // operating
	/**
	 * Directory of the settings file read by configMap; together with filename it gives <external
	 * storage>/DranevikBeaconRecord/config.txt, and the file may be absent.
	 */
	private final String filePath=Environment.getExternalStorageDirectory().getPath()+ "/DranevikBeaconRecord/";//存储路径
	private final String filename="config.txt";
	private Button fastConfirmBtn;
	/**
	 * Beacon address from the launching intent; step 0 builds the name from it when the settings
	 * ask for the MAC as name.
	 */
	private String addr;
	/**
	 * Set true only by step 7 of sendCmdThread and cleared by an error reply;
	 * setActivityFinishResult reads it.
	 */
	private boolean opResult = false;
	
	/**
	 * Maps keys such as "beacon name" to the string sent for each step; initMap fills it and
	 * configMap then overwrites entries.
	 */
	Map<String, String> mapConfig;
	
	/**
	 * Index of the next step in sendCmdThread, from 0 to 7; reset to 0 on each confirm click.
	 */
	private int sendCmdCounter;
	/**
	 * Both the confirm click and each OK reply post sendCmdThread here, and the disconnect
	 * receiver removes pending posts from it.
	 */
	private Handler mHandler = new Handler();
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {  
        @Override  
        public void onClick(View view) { 
        	// The confirm button starts the sequence; the two back controls share this listener
        	// and close the activity.
        	if (view.getId() == R.id.fastConfirmBtn) {
		   	    // Reset so every confirm starts at the name step with no success recorded.
		   	    sendCmdCounter = 0;
		   	    opResult = false;  
		   		mHandler.postDelayed(sendCmdThread, 10);
		   		// Stays disabled until step 7 re-enables it, so a second click cannot reset the
		   		// counter in the middle of a sequence.
		   		fastConfirmBtn.setEnabled(false);
		   		
		   		showConfiguringView();
        	}
        	else {
        		finish();
        	}
        }  
    };
	
    /**
     * Sends the next configuration command
     */
    private Runnable sendCmdThread = new Runnable() {
        @Override
        public void run() {
        	StringBuilder strb = new StringBuilder();
        	String tmpString;
        	String[] arrs;

        	switch (sendCmdCounter) {
        	case 0: // beacon's name
        		// Example: address "AA:BB:CC:DD:EE:FF" is split on colons and joined back as
        		// "AABBCCDDEEFF".
        		if (bUseMacAsName) {
        			arrs = addr.split(":");
        			for (String str : arrs) {
        				strb.append(str);
        			}
        			tmpString = strb.toString();
        		}
        		else {
        			tmpString = mapConfig.get("beacon name");
        		}
        		BeaconCmdSend.sendBeaconNameCommand(tmpString);
        		break;
        	case 1: // beacon's uuid
        		tmpString = mapConfig.get("beacon uuid");
        		BeaconCmdSend.sendUuidCommand(tmpString);
        		break;
        	case 2: // beacon's major
        		tmpString = mapConfig.get("beacon major");
        		BeaconCmdSend.sendNormalCommand(BeaconCmdSend.NORCMD_INDEX_MAJOR, tmpString);
        		break;
        	case 3: // beacon's minor
        		tmpString = mapConfig.get("beacon minor");
        		BeaconCmdSend.sendNormalCommand(BeaconCmdSend.NORCMD_INDEX_MINOR, tmpString);
        		break;
        	case 4: // beacon's measured power
        		tmpString = mapConfig.get("beacon measured power");
        		BeaconCmdSend.sendNormalCommand(BeaconCmdSend.NORCMD_INDEX_MSDPWR, tmpString);
        		break;
        	case 5: // beacon's tx power level
        		tmpString = mapConfig.get("beacon tx power");
        		BeaconCmdSend.sendNormalCommand(BeaconCmdSend.NORCMD_INDEX_TXPWR, tmpString);
        		break;
        	case 6: // beacon's advertising interval
        		tmpString = mapConfig.get("beacon ADV Interval");
        		BeaconCmdSend.sendNormalCommand(BeaconCmdSend.NORCMD_INDEX_ADVINTVL, tmpString);
        		break;
        	// Reached only after the step 6 command got an OK reply; it re-enables the button and
        	// reports success before closing.
        	case 7: // finish
        		sendCmdCounter = 0;
        		fastConfirmBtn.setEnabled(true);
        		opResult = true;
        		tmpString = getResources().getString(R.string.fastconfig_config_complete);
        		showDebugMsgOnScreen(tmpString);
        		setActivityFinishResult();
				finish();
				return ;
           	// Counter values past 7 do nothing and do not advance.
           	default:
            	return ;
        	}
        	// Advances only after a command was sent; the next run comes when
        	// getBeaconReplyHandler sees an OK reply.
        	sendCmdCounter ++ ;
        }
    };
    
    
	/**
	 * Set by showFastConfigParams when the name value is "__MAC__"; onCreate sets it before any
	 * step can run.
	 */
	private boolean bUseMacAsName = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fast_config);
		
		Intent intent = getIntent();
		// The launching intent must carry extras holding a "beacon address" string.
		addr = intent.getExtras().getString("beacon address");
		
		// Order matters: defaults come first, file values overwrite them, and the display then
		// reads the final map and sets bUseMacAsName.
		initMap();
		configMap();
		showFastConfigParams();

		fastConfirmBtn = (Button) findViewById(R.id.fastConfirmBtn);
		fastConfirmBtn.setOnClickListener(mOnClickListener);
		ImageView imgvBack=(ImageView)findViewById(R.id.common_backImgV);
	    imgvBack.setOnClickListener(mOnClickListener);
	    TextView tvBack=(TextView)findViewById(R.id.common_backTv);
	    tvBack.setOnClickListener(mOnClickListener);
		
		// Registered for the activity's whole life and removed in onDestroy.
		registerLeSerivceBroadcastReceiver();
	}
	
	private void showConfiguringView() {
		String strOpText=getResources().getString(R.string.fastconfig_configuring);
		Intent intent = new Intent();
		intent.putExtra(OperatingActivity.OP_TEXT, strOpText);
		intent.setClass(this,OperatingActivity.class); 
		// Started for result with SHOW_CONFIGURING; the command steps keep running on mHandler
		// while it is shown.
		this.startActivityForResult(intent, SHOW_CONFIGURING);
	}

	// default configuration values
	private void initMap(){
		// Numeric defaults are stored as strings because each step sends the map's string value.
		mapConfig=new HashMap<String, String>();
		mapConfig.put("beacon name", BeaconCmdSend.DEF_NAME);
		mapConfig.put("beacon uuid", BeaconCmdSend.DEF_UUID);
		mapConfig.put("beacon major", "" + BeaconCmdSend.DEF_MAJOR);
		mapConfig.put("beacon minor", "" + BeaconCmdSend.DEF_MINOR);
		mapConfig.put("beacon measured power", "" + BeaconCmdSend.DEF_MSDPWR);
		mapConfig.put("beacon tx power", "" + BeaconCmdSend.DEF_TXPWR);
		mapConfig.put("beacon ADV Interval", "" + BeaconCmdSend.DEF_ADVINTVL);
	}
	
	private void configMap(){
		File file=new File(filePath+filename);
        if (file.exists()) {
        	FileReader fr=null;
            BufferedReader br=null;
			try{
				fr=new FileReader(file);
				br = new BufferedReader(fr);
				String line="";
				while ((line = br.readLine()) != null) {  
				    // Each line has the form "Key:value", for example "Major:10" sets "beacon
				    // major" to "10"; "Name:" splits into one part and a value containing a colon
				    // splits into three, so both are skipped, and unknown keys are ignored.
				    String arrs[] = line.split(":");  
				    Log.d(TAG, line);
				    if(arrs.length!=2)
				    	continue;
				   	if(arrs[0].equals("Name"))
				   		mapConfig.put("beacon name", arrs[1]);
				   	else if(arrs[0].equals("UUID"))
				   		mapConfig.put("beacon uuid", arrs[1]);
				   	else if(arrs[0].equals("Major"))
				   		mapConfig.put("beacon major", arrs[1]);
				   	else if(arrs[0].equals("Minor"))
				   		mapConfig.put("beacon minor", arrs[1]);	
				   	else if(arrs[0].equals("Msdpwr"))
				   		mapConfig.put("beacon measured power", arrs[1]);
				   	else if(arrs[0].equals("Txpwr"))
				   		mapConfig.put("beacon tx power", arrs[1]);	
				   	else if(arrs[0].equals("Interval"))
				   		mapConfig.put("beacon ADV Interval", arrs[1]);
				}  
			}catch(IOException e){
		      	 
		    }
			// Each reader is closed in its own try, so a failure closing one still lets the other
			// be closed.
			try{
				if (br != null)
		    		br.close();
		    }catch(IOException e){
		    	e.printStackTrace();
		    }
			try{
				if (fr != null)
		    		fr.close();
		    }catch(IOException e){
		    	e.printStackTrace();
		    }
        }
	}
	
	private void showFastConfigParams()
	{
		String name_filed = mapConfig.get("beacon name");
		// The "__MAC__" marker is shown as a localized label and switches step 0 to build the name
		// from the address.
		if (name_filed.equals("__MAC__")) {
			name_filed = getResources().getString(R.string.fastconfig_mac_as_name);
			bUseMacAsName = true;
		}
		((TextView) findViewById(R.id.fastName)).setText(getResources().getString(R.string.config_name) + ":" + name_filed);
		((TextView) findViewById(R.id.fastUuid)).setText(getResources().getString(R.string.config_uuid) + ":" + mapConfig.get("beacon uuid"));
		((TextView) findViewById(R.id.fastMajor)).setText(getResources().getString(R.string.config_major) + ":" + mapConfig.get("beacon major"));
		((TextView) findViewById(R.id.fastMinor)).setText(getResources().getString(R.string.config_minor) + ":" + mapConfig.get("beacon minor"));
		((TextView) findViewById(R.id.fastMsdpwr)).setText(getResources().getString(R.string.config_msdpwr) + ":" + mapConfig.get("beacon measured power") + "dBm");
		((TextView) findViewById(R.id.fastTxpwr)).setText(getResources().getString(R.string.config_txpwr) + ":" + mapConfig.get("beacon tx power") + "dBm");
		((TextView) findViewById(R.id.fastInterval)).setText(getResources().getString(R.string.config_advintvl) + ":" + 
				mapConfig.get("beacon ADV Interval") + getResources().getString(R.string.advinterval_unit_ms));
	}
	
	private void registerLeSerivceBroadcastReceiver() {
		LocalBroadcastManager.getInstance(this).registerReceiver(leSerivceBroadcastReceiver, 
				makeLeServiceUpdateIntentFilter());
	}
	
	private BroadcastReceiver leSerivceBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String leSerivceAction = intent.getAction();
			
			// A disconnect removes any queued step, so no command is sent after the link drops,
			// and then closes the screen.
			if (leSerivceAction.equals(LeService.ACTION_DISCONNECTED)) {
				mHandler.removeCallbacks(sendCmdThread);
				finish();
			}
			else if (leSerivceAction.equals(LeService.ACTION_NOTIFICATION)) {
				final byte[] notify_data = intent.getByteArrayExtra(LeService.EXTRA_DATA);
				// Reply handling runs on the UI thread, the same thread as the click listener that
				// starts the sequence.
				runOnUiThread(new Runnable() {
					public void run() {
						getBeaconReplyHandler(notify_data);
					}
				});
			}
		}
	};
	
	private IntentFilter makeLeServiceUpdateIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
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
		// Only 5-byte replies are accepted: a head byte, a result code, a byte not read here, then
		// CR LF.
		int length = reply.length;
		if (length != 5) {
			return ;
		}
		
		if (reply[0] != 0x24 ||reply[3] != 0x0d || reply[4] != 0x0a ) { // Head + "\r\n"
			return ;
		}
		switch (reply[1]) {
		// The 200 ms gap separates each acknowledged command from the next step's command.
		case BeaconCmdSend.BEACON_RELPY_CMD_OK: // send next command after 200ms
			mHandler.postDelayed(sendCmdThread, 200);
			break;
		// An error reply does not post the next step, so the sequence stops here and the button
		// stays disabled.
		case BeaconCmdSend.BEACON_RELPY_CMD_ERR: // cmd fail
			opResult = false;
			break;
			
		default:
			return ;
		}
	}
	
	private void setActivityFinishResult() {
		// Without success no result is set, so the caller receives the default canceled result.
		if(opResult) {
			setResult(RESULT_OK);
		}
	}
	
	@Override
	public void onDestroy() {
		// The receiver is removed before the activity is torn down; a failure to unregister is
		// only logged.
		unregisterLeSerivceBroadcastReceiver();
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}
	
	private void showDebugMsgOnScreen(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
