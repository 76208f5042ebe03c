/*
 * Lets the user rename a connected beacon. It shows the current name passed in by intent extras
 * and offers three suggestions in a list: a fixed "iBeacon", the address with its colons removed,
 * and the last custom name saved to a file on external storage. OK sends the edited text through
 * BeaconCmdSend. Replies arrive as local broadcasts from LeService, and only a success reply makes
 * the sent name current, shows it and may save it. Back, the back arrow or text, and a disconnect
 * all return the current name as the result. The receiver is registered in onCreate and removed in
 * onDestroy.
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

public class NameActivity extends Activity {
	private static final String TAG = "MyLog";
	private String name;
	/** The name that OK last sent; a success reply confirms this one. */
	private String name_sent = "";
	private String addr;
	private TextView tvName;
	private EditText etName;
	private Button btnOkay;
	
	private ListView lvSelectName;
	private SltNameAdapter sltNameAdapter;
	
	
	/**
	 * Folder for the saved-name file; the file name is appended directly, so this path must end
	 * with a slash.
	 */
	private final String filePath = Environment.getExternalStorageDirectory().getPath() + "/DranevikBeaconRecord/";;
	private final String filename = "name.txt";

	InputMethodManager imm;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_name);
	
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Both extras are expected here; addr is split in selectNameListView_Init, so it must be
		// set before that call.
		name = bundle.getString("beacon name");
		addr = bundle.getString("beacon address");
		
		tvName = (TextView) findViewById(R.id.name_context);
		tvName.setText(name);
		
		ImageView imgvBack = (ImageView) findViewById(R.id.common_backImgV);
		imgvBack.setOnClickListener(mOnClickListener);
		
		TextView tvBack = (TextView) findViewById(R.id.common_backTv);
		tvBack.setOnClickListener(mOnClickListener);
		
		etName = (EditText) findViewById(R.id.BeaconNameEditText);
		btnOkay = (Button) findViewById(R.id.BeaconNameOkBtn);
		btnOkay.setOnClickListener(mOkayBtnOnClickListener);
		
		// Must run after addr is read, because the second suggestion is built from it; it also
		// reads name.txt on the main thread.
		selectNameListView_Init();
		// Replies to the OK command reach this screen only through this receiver.
		registerLeSerivceBroadcastReceiver();
		
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
	}	
	
	/**
	 * Shared by the back arrow and the back text, so both return the confirmed name like the
	 * system back key.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setActivityFinishResult();
			finish();
		}
	};
	
	private AdapterView.OnItemClickListener mSelectNameItemClickListener = new AdapterView.OnItemClickListener(){


		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Only fills the edit box; nothing is sent until OK is pressed.
			etName.setText(sltContext[position]);
			
		}
		
	};
	
	private View.OnClickListener mOkayBtnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			imm.hideSoftInputFromWindow(etName.getWindowToken(), 0);
			name_sent = etName.getText().toString();
			// Nothing shown changes here. The shown name and the file are updated only when the
			// beacon answers with the success status.
			BeaconCmdSend.sendBeaconNameCommand(name_sent);
		}
	};
	
	/**
	 * The result carries name, which changes only on a success reply, so a rejected or unanswered
	 * send returns the name the screen opened with.
	 */
	private void setActivityFinishResult(){	// 設置返回值
		Bundle bundle = new Bundle();
		bundle.putString("beacon name", name);
		Intent result = new Intent();
		result.putExtras(bundle);
		setResult(RESULT_OK, result);
	}


	private void registerLeSerivceBroadcastReceiver() {
		LocalBroadcastManager.getInstance(this).registerReceiver(leSerivceBroadcastReceiver,makeLeServiceUpdateIntentFilter());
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
		}catch(Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	private BroadcastReceiver leSerivceBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String leSerivceAction = intent.getAction();
			// A lost link closes the screen, but it still returns the last confirmed name.
			if(leSerivceAction.equals(LeService.ACTION_DISCONNECTED)) {
					setActivityFinishResult();
					finish();
			}else if(leSerivceAction.equals(LeService.ACTION_NOTIFICATION)) {
				final byte[] notify_data = intent.getByteArrayExtra(LeService.EXTRA_DATA);
				// Runs the handler on the main thread because it updates views and shows toasts.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getBeaconReplyHandler(notify_data);
					}
				});
			}
		}

	};
	
	private void getBeaconReplyHandler(byte[] notify_data) {
		// Only a five-byte frame is handled: 0x24, a status byte, an unchecked byte, then CR LF.
		// Other frames are ignored, and so are status values that are neither the error code nor
		// the OK code.
		if((notify_data.length == 5) && (notify_data[0] == 0x24) && (notify_data[3] == 0x0d) && (notify_data[4] == 0x0a)) {
			switch(notify_data[1]) {
			case BeaconCmdSend.BEACON_RELPY_CMD_ERR:
				//無效
				showDebugMsgOnScreen(getResources().getString(R.string.perform_fail));
				break;
			case BeaconCmdSend.BEACON_RELPY_CMD_OK://有效
				showDebugMsgOnScreen(getResources().getString(R.string.perform_success));
				// The name is the one OK sent, so edits made while waiting are not stored.
				name = name_sent;
				tvName.setText(""+ name);
				// A name that equals a suggestion is not written, so the file keeps the last
				// custom name. For example, confirming "iBeacon" renames the beacon but leaves
				// name.txt unchanged.
				if(!(	(name.equals(sltContext[0]))||
						(name.equals(sltContext[1]))||
						(name.equals(sltContext[2]))
					)){
					recordNameFileWrite(name);
				}
				break;
			}
		}
	}
	
	@Override
	public void onDestroy() {	
		// Unregistering first stops replies from reaching handlers after the activity starts to go
		// away.
		unregisterLeSerivceBroadcastReceiver();
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}
	
	// check whether the value send back by the beacon.
	// it will show on the screen. 
	private void showDebugMsgOnScreen(String str) {
		Toast.makeText(NameActivity.this,str, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onBackPressed() {
		setActivityFinishResult();
		finish();
	}
	
	
	/**
	 * Returns the first line of name.txt, or "Dranevik" when the file is missing, empty or can't
	 * be opened.
	 */
	private String recordNameFileRead(){
		// Returned unchanged on every path that finds no usable first line.
		String show = "Dranevik";
		File file = new File(filePath + filename);
		String readName = null;
		
		if (file.exists() == false)
		{
			Log.e(TAG, "->name.txt doesn't exists");
		}
		else
		{
			FileReader fReader = null;
			BufferedReader bReader = null;
			
			try {
				// If the file exists but cannot be opened, FileReader throws
				// FileNotFoundException, an IOException, so the default name is returned.
				fReader = new FileReader(file);
				bReader = new BufferedReader(fReader);
			} catch (IOException e) {
				Log.e(TAG, "->fReader new error");
				return show;
			}
			
			try {
				// Only the first line is used; readLine strips the "\r\n" that recordNameFileWrite
				// adds.
				readName = bReader.readLine();
				if(readName != null)
				{
					show = readName;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				try {
					bReader.close();
					fReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return show;
	}
	
	@SuppressLint("SdCardPath") 
	private void recordNameFileWrite(String Newname)
	{
		// The folder is created on the first write; if it neither exists nor can be made, nothing
		// is written and no message is logged.
		File dir = new File(filePath);
		if (dir.exists() || dir.mkdirs())
		{
			File file;
			file = new File(filePath + filename);
			// The file is recreated, so it always holds just the newest name.
			if(file.exists())file.delete();
			
			try {
				file.createNewFile();
				FileWriter fWriter = null;
				BufferedWriter bWriter = null;
				
				try {
					fWriter = new FileWriter(file);
					bWriter = new BufferedWriter(fWriter);
				} catch (IOException e) {
					Log.e(TAG, "->fWriter new error.");
				}
				
				try {
					bWriter.write(Newname + "\r\n");
				} catch (IOException e) {
					Log.e(TAG, "->bWriter write error.");
				}finally{
					try{
						bWriter.close();
					}catch (IOException e) {
						Log.e(TAG, "->bWriter close error.");
					}
					
					try{
						fWriter.close();
					}catch (IOException e) {
						Log.e(TAG, "->fWriter close error.");
					}
				}
				Log.e(TAG, "-> write completed.");
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Slots 1 and 2 are overwritten in selectNameListView_Init. The reply handler reads indexes 0
	 * to 2 directly, so the array must keep three entries.
	 */
	private String[] sltContext = {"iBeacon", "null", "Dranevik"};
	
	private void selectNameListView_Init()
	{
		String[] recv;
		
		// Starts empty so the joined parts do not follow the initial placeholder. For example,
		// "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
		sltContext[1] = "";
		
		recv = addr.split(":");
		for(String is : recv)
			sltContext[1] += is;
		
		// The saved name, or "Dranevik" when there is none.
		sltContext[2] = recordNameFileRead();
		
		lvSelectName = (ListView) findViewById(R.id.lvSltName);
		sltNameAdapter = new SltNameAdapter(this);
		// The adapter reads sltContext directly, so the array must be filled before the adapter is
		// attached.
		lvSelectName.setAdapter(sltNameAdapter);	
		
		lvSelectName.setOnItemClickListener(mSelectNameItemClickListener);
	}
	
	private class SltNameAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		
		public SltNameAdapter(Context context){
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return sltContext.length;
		}

		@Override
		public Object getItem(int position) {
			return sltContext[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup vg;
			// Reuses a recycled row when one is given; each row only needs its text set.
			if (convertView != null) {
				vg = (ViewGroup)convertView;
			} else {
				vg = (ViewGroup)inflater.inflate(R.layout.select_record_list, null);
			}
			
			TextView tvSltNameItem=(TextView)vg.findViewById(R.id.sltItem);
			tvSltNameItem.setText(sltContext[position]);
            tvSltNameItem.setVisibility(View.VISIBLE);
            return vg;
			
		}
	}

}
