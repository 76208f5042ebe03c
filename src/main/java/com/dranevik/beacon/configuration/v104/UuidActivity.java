/*
 * Lets the user type or pick a beacon UUID, send it over BLE, and return the confirmed UUID to the
 * caller. A three-entry list offers preset strings; at start its third entry is replaced by the
 * first line of a saved file. Tapping an entry only fills the text box. OK hides the keyboard,
 * stores the text as uuid_sent and sends it. A success reply, handled on the UI thread from a
 * local broadcast, makes that text the current uuid and saves it to the file when it differs from
 * all three list entries. The back views, the back key and a disconnect each store uuid as the
 * result before finishing.
 */
package com.dranevik.beacon.configuration.v104;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranevik.beacon.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class UuidActivity extends Activity {

	//for debug
	private static final String TAG = "MyLog";
	/*
	 * Title Layout
	 */
	private TextView tvUuid;
	/**
	 * Last UUID the beacon confirmed, seeded from the launch intent and returned to the caller on
	 * exit.
	 */
	private String uuid;
	/** The UUID that OK last sent; a success reply confirms this one. */
	private String uuid_sent = "";
	
	//利用InputMethodManager來控制軟體鍵盤的顯示及影藏
	InputMethodManager imm;
	
	/*
	 * Body Layout
	 */
	private EditText etUuid;
	private Button btnOkay;
	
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
			// Hides the soft keyboard opened for the text box; imm is assigned in onCreate.
			imm.hideSoftInputFromWindow(etUuid.getWindowToken(), 0);
			// The text is sent as typed, with no length or format check here.
			uuid_sent = etUuid.getText().toString();
			// uuid stays unchanged until the success reply arrives.
			BeaconCmdSend.sendUuidCommand(uuid_sent);
		}
	};
	/*
	 * List Layout
	 */
	private ListView lvSelectUuid;
	private SltUuidAdapter sltUuidAdapter;

	/**
	 * Folder under the external storage root that holds the saved UUID; the path is resolved when
	 * the activity object is constructed.
	 */
	private final String filePath = Environment
			.getExternalStorageDirectory().getPath() + "/DranevikBeaconRecord" + "/";

	private final String filename = "uuid.txt";
	
	/**
	 * Adapter over sltContext. Its count follows the array length, which stays three because
	 * entries are replaced, never added.
	 */
	private class SltUuidAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		
		public SltUuidAdapter(Context context)
		{
			this.inflater = LayoutInflater.from(context);
		}
		
		public int getCount()
		{
			return sltContext.length;	
		}
		
		public Object getItem(int position)
		{
			return sltContext[position];
		}
		
		public long getItemId(int position)
		{
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewGroup vg;
			
			// Reuses a recycled row when one is offered and otherwise inflates a new one; either
			// way the text is reset for this position.
			if(convertView != null) {
	            vg = (ViewGroup) convertView;
	        } else {
	            vg = (ViewGroup) inflater.inflate(R.layout.select_record_list, null);
	        }
			
			TextView tvSltItem = (TextView) vg.findViewById(R.id.sltItem);
			tvSltItem.setText(sltContext[position]);
			tvSltItem.setTextSize(14);
			tvSltItem.setVisibility(View.VISIBLE);
			
			return vg;
		}
	}
	
	/**
	 * Preset list. Index 2 is overwritten in selectUuidListView_Init by the saved UUID when one
	 * exists, and the success handler compares against these current entries.
	 */
	private String[] sltContext = {"FDA50693A4E24FB1AFCFC6EB07647825","0112233445566778899AABBCCDDEEFF0","88888888888888888888888888888888"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uuid);
		
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The launching intent must carry an extras bundle; getString yields null for an absent
        // key.
        uuid = bundle.getString("beacon uuid");
        tvUuid = (TextView) findViewById(R.id.uuid_context);
        tvUuid.setText(uuid);
        
        ImageView imgvBack = (ImageView) findViewById(R.id.common_backImgV);
        imgvBack.setOnClickListener(mOnClickListener);
        TextView tvBack = (TextView) findViewById(R.id.common_backTv);
        tvBack.setOnClickListener(mOnClickListener);

        etUuid = (EditText) findViewById(R.id.UuidEditText);
        
        btnOkay = (Button) findViewById(R.id.UuidOkBtn);
        btnOkay.setOnClickListener(mOkayBtnOnClickListener);        
        // for receiving BLE return data
        registerLeSerivceBroadcastReceiver();
        
        // The OK handler uses this to hide the keyboard.
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // Loads the saved UUID into the list before the adapter is attached.
        selectUuidListView_Init();
	}
	
	/**
	 * Packs uuid under the launch key, so the caller reads it back the same way; it runs before
	 * every finish() in this class.
	 */
	private void setActivityFinishResult()
	{
        Bundle bundle = new Bundle();
        bundle.putString("beacon uuid", this.uuid);
		Intent result = new Intent();
		result.putExtras(bundle);
		setResult(RESULT_OK,result);
	}
	
	private AdapterView.OnItemClickListener mSelectUuidItemClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{			
			// Only fills the text box; the user still has to press OK to send it.
			etUuid.setText(sltContext[position]);
		}
	};

/*****************************************************
 * BLE module send/receive
 ****************************************************/
	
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
			// Exceptions from unregistering are logged and swallowed so onDestroy carries on.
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
				// On disconnect the activity closes and returns the last confirmed uuid.
				setActivityFinishResult();
				finish();
			}
			else if(leSerivceAction.equals(LeService.ACTION_NOTIFICATION))
			{
		        final byte[] notify_data = intent.getByteArrayExtra(LeService.EXTRA_DATA);
		        
		        // The handler updates views and may write the file, so it runs on the UI thread.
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
		// Only five-byte replies are considered; others are dropped silently.
		if (reply.length != 5)
		{
			return;
		}
		// Byte 0 and bytes 3 and 4 must match fixed framing values, and byte 1 selects the reply
		// code.
		if ( reply[0] == 0x24 && reply[3] == 0x0d && reply[4] == 0x0a) 
		{
			switch(reply[1]) {
				case BeaconCmdSend.BEACON_RELPY_CMD_ERR: {
					showDebugMsgOnScreen(getResources().getString(R.string.perform_fail));
				}
				break;
				
				case BeaconCmdSend.BEACON_RELPY_CMD_OK: {
					showDebugMsgOnScreen(getResources().getString(R.string.perform_success));
					// beacon accepted the new uuid
					uuid = uuid_sent;
					tvUuid.setText("" + uuid);
 				    // Only a UUID absent from the list is saved. For example, re-sending the first
 				    // preset leaves the file untouched, while a new UUID overwrites it and becomes
 				    // list entry three the next time the activity starts.
 				    if(!(uuid.equals(sltContext[0])) && !(uuid.equals(sltContext[1])) && !(uuid.equals(sltContext[2])) )
 				    {
 				    	recordUuidFileWrite(uuid);
 				    }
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
	
	 // read local file into application
	 private String recordUuidFileRead()
	 {	
	    // Returns the first line only, or null when the file is missing, empty or can't be opened.
	    String readContext = null;
	    String tempString;
		FileReader fReader = null;
		BufferedReader bReader = null;
		File fileObject = new File(filePath + filename);
        // A missing file is only logged, and readContext stays null.
        if ( !fileObject.exists() ) {
        	Log.e(TAG, "->uuid.txt doesn't exists");
        }
        else
		{
			try {
				// FileNotFoundException is an IOException, so a file that can't be opened returns
				// null here.
				fReader = new FileReader(fileObject);
				bReader = new BufferedReader(fReader);
	
			} catch (IOException e) {
				Log.e(TAG, "->fReader new error");
				return readContext;
			}

			try {
				// The loop breaks after the first line, so later lines are never read.
				while ((tempString = bReader.readLine()) != null) {
					readContext = tempString;
					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					// The closes sit in finally so that the file is released even when reading
					// fails.
					bReader.close();
					fReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return readContext;
	 }
	 
	 @SuppressLint("SdCardPath")
	 private void recordUuidFileWrite(String record)
	 {
		BufferedWriter bWriter = null;
		FileWriter fWriter = null;
		
		File fileFoler = new File(filePath);

	    // mkdirs runs only when the folder is absent; if it can't be created, nothing is written.
	    if ( fileFoler.exists() || fileFoler.mkdirs() ) { //目录存在或创建成功
	    	File uuidFile = new File(filePath + filename);
	    	if ( uuidFile.exists() )
    		{
    	    	// The old file is deleted and recreated, so the file holds only the newest record.
    	    	uuidFile.delete();
    		}
			try {
				// If creation fails, the method returns without writing.
				uuidFile.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
				return;
			}
			try {
				fWriter = new FileWriter(uuidFile);
				bWriter = new BufferedWriter(fWriter);
			} catch (IOException e) {
				Log.e(TAG, "->fWriter new error.");;
			}
			try {
				// The record is written as one line ending in \r\n, which readLine strips on read,
				// giving back the bare UUID.
				bWriter.write(record + "\r\n");
			} catch (IOException e) {
				Log.e(TAG, "->bWriter write error.");;
			}
			finally {
				try {
					// Closing the BufferedWriter flushes the buffered text to the file.
					bWriter.close();
				} catch (IOException e) {
				}
				try {
					fWriter.close();
				} catch (IOException e) {
				}
			}
	    } //end if
	 }
	 
	 private void selectUuidListView_Init()
	 {
		 // A null result means no saved UUID, so the third preset stays in place.
		 String savedUuid = recordUuidFileRead();
		 if (savedUuid != null)
		 {
			 sltContext[2] = savedUuid;
		 }
	    	lvSelectUuid = (ListView) findViewById(R.id.lvSltUuid);
	    	
	    	sltUuidAdapter = new SltUuidAdapter(this);
	    	lvSelectUuid.setAdapter(sltUuidAdapter);
	    	
	        lvSelectUuid.setOnItemClickListener(mSelectUuidItemClickListener);		
	 }
}
