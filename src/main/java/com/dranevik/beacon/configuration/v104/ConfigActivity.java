/*
 * Activity that connects to one beacon over Bluetooth LE through MainActivity.mLeService, shows
 * its parameters in a list, and opens an editor activity for each field. onCreate reads the
 * beacon's values from the launching intent into mBeacon, registers a local broadcast receiver and
 * starts the connection. LeService broadcasts then drive mLeState, and five-byte notification
 * replies drive password verification, which unlocks the list. Editor results come back through
 * onActivityResult, keyed by the list position used as request code, and each accepted result
 * updates mBeacon, refreshes the adapter and rewrites a config file on external storage that fast
 * configuration reads back.
 */
package com.dranevik.beacon.configuration.v104;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConfigActivity extends Activity {

	private static final String TAG = "MyLog";
	/**
	 * Default passed to getIntExtra in onActivityResult; a returned 66666 is treated as no value,
	 * and the stored field is left unchanged.
	 */
	private static final int INVAILD_INT_DATA = 66666;
	/**
	 * Extra key under which showConnectingView passes the current connection state to
	 * OperatingActivity.
	 */
	public static final String LE_STATE = "LE_CONNECT_STATE"; 
	private static final int LE_STATE_CONNECTED = 21;  
	private static final int LE_STATE_DISCONNECTED = 22;  
	public static final int LE_STATE_CONNECTING = 23;  
	
	private static final int VERIFY_OK = 31;
	private static final int VERIFY_ERR = 32;
	
	/**
	 * Set to CONNECTING by leConnect, back to DISCONNECTED when the connect call is refused, and
	 * otherwise changed only by LeService broadcasts; the click handlers read it before
	 * connecting, disconnecting or opening an editor.
	 */
	private int mLeState = LE_STATE_DISCONNECTED;  
	/**
	 * Becomes VERIFY_OK only on the beacon's command-OK reply; any disconnect or connect failure
	 * resets it to VERIFY_ERR, which locks the list again.
	 */
	private int mVerifyState = VERIFY_ERR;
	
	/**
	 * Values 41 and 42 lie above the list positions 0 to 10, which also serve as request codes, so
	 * onActivityResult can tell these two requests from editor results.
	 */
	private static final int REQ_PASSWORD = 41;
	private static final int SHOW_CONNECTING = 42;
	
	/**
	 * Index constants shared by mBeacon, item and the list rows, and reused as editor request
	 * codes; their order must match the order of the adds in onCreate.
	 */
	private static final int ADDR = 0;
	private static final int NAME = 1;
	private static final int UUID = 2;
	private static final int MAJOR = 3;
	private static final int MINOR = 4;
	private static final int MSDPWR = 5;
	private static final int TXPWR = 6;
	private static final int ADVINTVL = 7;
	private static final int BATLVL = 8;
	private static final int PASSWORD = 9;
	private static final int SETTINGS = 10;

	private ListView beaconInfoList;
	private BeaconInfoListAdapter bilAdapter;
	/**
	 * Row labels indexed by the same position constants as mBeacon; filled by item_init.
	 */
	private String[] item;
	/**
	 * Holds Strings at ADDR, NAME, UUID, PASSWORD and SETTINGS and Integers at MAJOR through
	 * BATLVL; the casts in the listeners, adapter and storeConfig depend on these types.
	 */
	List <Object> mBeacon = new ArrayList<Object>();

	ArrayList<HashMap<String, String>> mylist;

	/**
	 * Back arrow and back text disconnect first when connected, then finish. The connect button
	 * toggles: when connected it disconnects, when disconnected it reconnects to the stored
	 * address, and while connecting a tap does nothing.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.common_backImgV || v.getId() == R.id.common_backTv) {
				if(mLeState == LE_STATE_CONNECTED)
					leDisconnect();
				finish();
			}
			else {
				if(v.getId() == R.id.common_disconnectTv) {
					if(mLeState == LE_STATE_CONNECTED)
						leDisconnect();
					else {
						if(mLeState == LE_STATE_DISCONNECTED)
							leConnect((String)mBeacon.get(ADDR));
					}
				}
			}
		}
	};

	private AdapterView.OnItemClickListener mConfigItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Taps are ignored until the link is up and the password has been accepted, whatever
			// the list's clickable flag says.
			if(mVerifyState ==  VERIFY_ERR || mLeState != LE_STATE_CONNECTED)
				return;

			Intent intent = new Intent();
			Bundle extra = new Bundle();

			// Each case packs the field's current value under the key its editor reads; the shared
			// startActivityForResult below then runs. onActivityResult has no case for ADDR,
			// BATLVL or PASSWORD, so results from those editors are not applied here.
			switch(position) {
				case ADDR:
					extra.putString("beacon address",(String)mBeacon.get(position));
					intent.putExtras(extra);
					intent.setClass(ConfigActivity.this, MacActivity.class);
					break;
				case NAME:							
					extra.putString("beacon address",(String)mBeacon.get(ADDR));
					extra.putString("beacon name",(String)mBeacon.get(position));
					intent.putExtras(extra);					
					intent.setClass(ConfigActivity.this, NameActivity.class);
					break;							
				case UUID:							
					extra.putString("beacon uuid",(String)mBeacon.get(position));
					intent.putExtras(extra);					
					intent.setClass(ConfigActivity.this, UuidActivity.class);
					break;							
				case MAJOR:							
					extra.putInt("beacon major", (Integer)mBeacon.get(position));
					intent.putExtras(extra);					
					intent.setClass(ConfigActivity.this, MajorActivity.class);
					break;							
				case MINOR:
					extra.putInt("beacon minor", (Integer)mBeacon.get(position));
					intent.putExtras(extra);					
					intent.setClass(ConfigActivity.this, MinorActivity.class);
					break;							
				case MSDPWR:
					extra.putInt("beacon measured power", (Integer)mBeacon.get(position));
					intent.putExtras(extra);					
					intent.setClass(ConfigActivity.this, MsdpwrActivity.class);
					break;							
				case TXPWR:
					extra.putInt("beacon tx power", (Integer)mBeacon.get(position));
					intent.putExtras(extra);
					intent.setClass(ConfigActivity.this, TxpowerActivity.class);
					break;							
				case ADVINTVL:
					Log.d(TAG, "[ConfigActivity]What the hell is going on Advinteval....");
					extra.putInt("beacon ADV Interval", (Integer)mBeacon.get(position));
					intent.putExtras(extra);					
					intent.setClass(ConfigActivity.this, AdvIntervalActivity.class);
					break;							
				case BATLVL:							
					extra.putInt("beacon baterry level", (Integer)mBeacon.get(position));
					intent.putExtras(extra);
					intent.setClass(ConfigActivity.this, BatLvlActivity.class);
					break;							
				case PASSWORD:	
					// The password editor gets no extras.
					intent.setClass(ConfigActivity.this, PasswordActivity.class);
					break;							
				case SETTINGS:							
					extra.putString("beacon address",(String)mBeacon.get(ADDR));
					intent.putExtras(extra);
					intent.setClass(ConfigActivity.this, SettingsActivity.class);
					break;
				// Positions outside 0 to 10 open nothing.
				default : 
					return;
			}
			// Passing the position as the request code routes the editor's result to the
			// onActivityResult case for the same constant.
			startActivityForResult(intent, position);
		}	
	};			

	/**
	 * Listens on the local broadcast manager; registered in onCreate and unregistered in
	 * onDestroy.
	 */
	private BroadcastReceiver leSerivceBroadcastReceiver = new BroadcastReceiver() {		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String leSerivceAction = intent.getAction();

			// Both a failed connect and a dropped link (next branch) clear verification, dim the
			// list to 0.7 alpha and relabel the button as Connect, so the user has to reconnect
			// and pass the password check again.
			if (leSerivceAction.equals(LeService.ACTION_CONNECT_FAIL)) { 
				showDebugMsgOnScreen(getResources().getString(R.string.config_connection_fail));

				mVerifyState = VERIFY_ERR;
				beaconInfoList.setClickable(false);
				mLeState = LE_STATE_DISCONNECTED;
				beaconInfoList.setAlpha(0.7f);
				((TextView)findViewById(R.id.common_disconnectTv)).setText(getResources().getString(R.string.config_connect));
			} 
			else if (leSerivceAction.equals(LeService.ACTION_DISCONNECTED)) { 
				showDebugMsgOnScreen(getResources().getString(R.string.config_disconnected));

				beaconInfoList.setAlpha(0.7f);

				mVerifyState = VERIFY_ERR;
				beaconInfoList.setClickable(false);
				mLeState = LE_STATE_DISCONNECTED;
				((TextView)findViewById(R.id.common_disconnectTv)).setText(getResources().getString(R.string.config_connect));
			} 
			else if (leSerivceAction.equals(LeService.ACTION_CONNECTED)) { 
				((TextView)findViewById(R.id.common_disconnectTv)).setText(getResources().getString(R.string.config_disconnect));
				// Only the link state changes here; the list stays dimmed until a command-OK reply
				// arrives as a notification.
				mLeState = LE_STATE_CONNECTED;
			}
			else if (leSerivceAction.equals(LeService.ACTION_NOTIFICATION)) { 
				// Declared final so the Runnable can capture it; the reply is handled on the UI
				// thread because the handler changes views.
				final byte notify_data[] = intent.getByteArrayExtra(LeService.EXTRA_DATA);
				
				runOnUiThread(new Runnable(){
					@Override
					public void run()  {
						getBeaconReplyHandler(notify_data);
					}});
			}
		}
	};
	
	private Handler mHandler = new Handler();
	
	/**
	 * Opens the password prompt; its result comes back under REQ_PASSWORD.
	 */
	private class ConnectVertifyThread implements Runnable {
        public void run() {
			Intent intent = new Intent();
			intent.setClass(ConfigActivity.this, RequriedPasswordActivity.class);	
			startActivityForResult(intent, REQ_PASSWORD);
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras(); 
		try {
			// Values are added in position order so each lands on its constant's index; PASSWORD
			// gets a fixed mask and SETTINGS a label string rather than beacon data.
			mBeacon.add(bundle.getString("beacon address"));
			mBeacon.add(bundle.getString("beacon name"));
			mBeacon.add(bundle.getString("beacon uuid"));
			mBeacon.add(bundle.getInt("beacon major"));
			mBeacon.add(bundle.getInt("beacon minor"));
			mBeacon.add(bundle.getInt("beacon measured power"));
			mBeacon.add(bundle.getInt("beacon tx power"));
			mBeacon.add(bundle.getInt("beacon ADV Interval"));
			mBeacon.add(bundle.getInt("beacon baterry level"));
			mBeacon.add("****");
			mBeacon.add(getResources().getString(R.string.config_other_operations));
		}
		catch(Exception e) {
			finish();
		}

        ImageView imgvBack = (ImageView)findViewById(R.id.common_backImgV);
		imgvBack.setOnClickListener(mOnClickListener);
        TextView tvConn = (TextView)findViewById(R.id.common_disconnectTv);
        tvConn.setOnClickListener(mOnClickListener);
		tvConn.setText(getResources().getString(R.string.config_connecting));
        TextView tvBack = (TextView)findViewById(R.id.common_backTv);
        tvBack.setOnClickListener(mOnClickListener);

		// Registered before leConnect so the connection broadcasts reach this activity.
		registerLeSerivceBroadcastReceiver();
		mVerifyState = VERIFY_ERR; 
		item_init();
		beaconInformationList_Init();
		// The list starts dimmed and locked until the beacon confirms the password.
		beaconInfoList.setClickable(false);
		beaconInfoList.setAlpha(0.7f);
		leConnect((String)mBeacon.get(ADDR));
    }
	
	private void item_init() {
		// One label for each of the 11 position constants, ADDR through SETTINGS.
		item = new String[11];
		item[ADDR] = getResources().getString(R.string.config_mac);
		item[NAME] = getResources().getString(R.string.config_name);
		item[UUID] = getResources().getString(R.string.config_uuid); 
		item[MAJOR] = getResources().getString(R.string.config_major); 
		item[MINOR] = getResources().getString(R.string.config_minor);
		item[MSDPWR] = getResources().getString(R.string.config_msdpwr); 
		item[TXPWR] = getResources().getString(R.string.config_txpwr);
		item[ADVINTVL] = getResources().getString(R.string.config_advintvl);
		item[BATLVL] = getResources().getString(R.string.config_batlvl);
		item[PASSWORD] = getResources().getString(R.string.config_password);
		item[SETTINGS] = getResources().getString(R.string.config_settings);

	}
	
    private void beaconInformationList_Init() {
		beaconInfoList = (ListView) findViewById(R.id.beaconInfoList);
		bilAdapter = new BeaconInfoListAdapter(this);
		beaconInfoList.setAdapter(bilAdapter);
		beaconInfoList.setOnItemClickListener(mConfigItemClickListener);

	}

	/**
	 * Row count follows mBeacon's size; each row shows the label, value and icon for its position.
	 */
	private class BeaconInfoListAdapter extends BaseAdapter 
	{

		LayoutInflater inflater;

		public BeaconInfoListAdapter(Context context) { 
			this.inflater = LayoutInflater.from(context); 
		}

		@Override
		public int getCount() {
			return mBeacon.size();
		}

		@Override
		public Object getItem(int position) {
			return mBeacon.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup vg;

			// A recycled row is reused; otherwise a fresh vlist row is inflated.
			if (convertView != null){ 
				vg = (ViewGroup)convertView;
			}
			else { 
				vg = (ViewGroup)inflater.inflate(R.layout.vlist, null);
			}

			TextView tvInfoItem = (TextView)vg.findViewById(R.id.infoItem);
			
			tvInfoItem.setText(item[position]);
			TextView tvInfoValue = (TextView)vg.findViewById(R.id.infoValue);
			// Default text is the value's string form; the cases below add units for numeric
			// fields.
			tvInfoValue.setText(""+mBeacon.get(position));
			ImageView imgVLogo = (ImageView)vg.findViewById(R.id.logoImgV);
			// Positions without a case keep this placeholder icon.
			int id = R.drawable.null_logo;
			switch(position) 
			{
				case ADDR:
					id = R.drawable.mac;
					break;
				case NAME:
					id = R.drawable.name;
					break;
				case UUID:
					id = R.drawable.uuid;
					break;
				case MAJOR:
					id = R.drawable.major;
					break;
				case MINOR:
					id = R.drawable.minor;
					break;
				case MSDPWR:
					id = R.drawable.msdpwr;
					// Example: a stored -59 shows as -59dBm.
					tvInfoValue.setText(mBeacon.get(position)+"dBm");
					break;
				case TXPWR:
					id = R.drawable.txpwr;
					tvInfoValue.setText(mBeacon.get(position)+"dBm");
					break;
				case ADVINTVL:
					id = R.drawable.advintvl;
					tvInfoValue.setText(mBeacon.get(position)+getResources().getString(R.string.advinterval_unit_ms));
					break;
				case BATLVL:
					id = R.drawable.battery;
					tvInfoValue.setText(mBeacon.get(position)+"%");
					break;
				case PASSWORD:
					id = R.drawable.password;
					break;
				case SETTINGS:
					id = R.drawable.settings;
					break;
				default : 
					break;
			}
			imgVLogo.setImageResource(id);
			tvInfoItem.setVisibility(View.VISIBLE);
			tvInfoValue.setVisibility(View.VISIBLE);
			imgVLogo.setVisibility(View.VISIBLE);
			return vg; 
		}
	}

	/**
	 * Editor results apply only with RESULT_OK and non-null data: the new value replaces the
	 * mBeacon entry, the list is refreshed and the config file rewritten.
	 */
	@Override
	public void onActivityResult(
		int requestCode,
		int resultCode, 
		Intent data
	) {
		switch (requestCode) { 
			case NAME:
				if (resultCode == Activity.RESULT_OK && data != null) {
					mBeacon.set(NAME, data.getStringExtra("beacon name"));

					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							bilAdapter.notifyDataSetChanged();
						}});								
					storeConfig();
				}							
				break;
			case UUID:
				if (resultCode == Activity.RESULT_OK && data != null) {
					mBeacon.set(UUID, data.getStringExtra("beacon uuid"));

					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							bilAdapter.notifyDataSetChanged();
						}});
					storeConfig();
				}							
				break;
			case MAJOR:
				if (resultCode == Activity.RESULT_OK && data != null) {
					// If the editor returned no major extra, getIntExtra yields 66666, the check
					// below fails and nothing is stored or written.
					int major_tmp = data.getIntExtra("beacon major", INVAILD_INT_DATA);
					Log.d(TAG, "[ConfigActiviy]major_tmp->"+major_tmp);

					if(major_tmp != INVAILD_INT_DATA) {
						mBeacon.set(MAJOR, major_tmp);

						runOnUiThread(new Runnable(){

							@Override
							public void run() {
								bilAdapter.notifyDataSetChanged();
							}});

						storeConfig();

						Log.d(TAG, "[ConfigActiviy]Am I here???");
					} 
				}							
				break;
			case MINOR:
				if (resultCode == Activity.RESULT_OK && data != null) {
					int minor_tmp = data.getIntExtra("beacon minor", INVAILD_INT_DATA);

					if(minor_tmp != INVAILD_INT_DATA) {
						mBeacon.set(MINOR, minor_tmp);

						runOnUiThread(new Runnable(){

							@Override
							public void run() {
								bilAdapter.notifyDataSetChanged();
								Log.d(TAG, "[ConfigActiviy]Am I here???");
							}});								
						storeConfig();
					} 
				}							
				break;
			case MSDPWR:
				if (resultCode == Activity.RESULT_OK && data != null) {
					int msdpwr_tmp = data.getIntExtra("beacon measured power", INVAILD_INT_DATA);

					if(msdpwr_tmp != INVAILD_INT_DATA) {
						mBeacon.set(MSDPWR, msdpwr_tmp);

						runOnUiThread(new Runnable(){

							@Override
							public void run() {
								bilAdapter.notifyDataSetChanged();
							}});	
						storeConfig();
					} 
				}							
				break;
			case TXPWR:
				if (resultCode == Activity.RESULT_OK && data != null) {
					int txpwr_tmp = data.getIntExtra("beacon tx power", INVAILD_INT_DATA);

					if(txpwr_tmp != INVAILD_INT_DATA) {
						mBeacon.set(TXPWR, txpwr_tmp);

						runOnUiThread(new Runnable(){

							@Override
							public void run() {
								bilAdapter.notifyDataSetChanged();
							}});	
						storeConfig();
					} 
				}							
				break;
			case ADVINTVL:
				if (resultCode == Activity.RESULT_OK && data != null) {
					int advintvl_tmp = data.getIntExtra("beacon ADV Interval", INVAILD_INT_DATA);

					if(advintvl_tmp!= INVAILD_INT_DATA) {
						mBeacon.set(ADVINTVL, advintvl_tmp);
						runOnUiThread(new Runnable(){

							@Override
							public void run() {
								bilAdapter.notifyDataSetChanged();
							}});	
						storeConfig();	
					} 
				}							
				break;
			case SETTINGS:
				if (resultCode == Activity.RESULT_OK && data != null) {
					String extra = data.getStringExtra("SettingsActivity.EXTRA");
					// Factory reset puts the BeaconCmdSend defaults into every editable field and
					// resets the global password; battery level is kept, and the config file is
					// not rewritten in this branch.
					if(extra.equals("SettingsActivity.SETTINGS_FACTORY")) {
						mBeacon.set(NAME, BeaconCmdSend.DEF_NAME);
						mBeacon.set(UUID, BeaconCmdSend.DEF_UUID);
						mBeacon.set(MAJOR, BeaconCmdSend.DEF_MAJOR);
						mBeacon.set(MINOR, BeaconCmdSend.DEF_MINOR);
						mBeacon.set(MSDPWR, BeaconCmdSend.DEF_MSDPWR);
						mBeacon.set(TXPWR, BeaconCmdSend.DEF_TXPWR);
						mBeacon.set(ADVINTVL, BeaconCmdSend.DEF_ADVINTVL);
						BeaconCmdSend.gPassword = BeaconCmdSend.DEF_PASSWORD;
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								bilAdapter.notifyDataSetChanged();
							}});

					}
					else if(extra.equals("SettingsActivity.SETTINGS_FASTCONFIG")) {
						// The file is read before storeConfig so the fields come from its current
						// contents; storeConfig then writes the same values back, with the name
						// placeholder rule applied again.
						fastConfigResultHandle();
						bilAdapter.notifyDataSetChanged();
						storeConfig();	
					}
				} 						
				break;
			case REQ_PASSWORD:
				// A confirmed, non-empty password is sent to the beacon and the method returns to
				// wait for its reply; cancel disconnects and shows the failure dialog.
				if(resultCode == Activity.RESULT_OK && data != null) {
					String action = data.getStringExtra("com.dranevik.EXTRA_ACTION");
					if(action.equals("com.dranevik.REQ_PW_CONFIRM")) {
						BeaconCmdSend.gPassword = 
							data.getStringExtra("com.dranevik.PASSWORD_KEY");

						if(BeaconCmdSend.gPassword.length() != 0) {
							Log.d(TAG, "Send password..");
							BeaconCmdSend.sendSystemCommand(
								BeaconCmdSend.SYSCMD_PASSWORD, BeaconCmdSend.gPassword);
							return;
						}						
					}
					else if(action.equals("com.dranevik.REQ_PW_CANCEL")) {
						cannot_login();
						return;
					}
				}

				// Any other outcome (empty password, no data, a non-OK result) falls through here
				// and reopens the prompt 10 ms later while still connected.
				if(mLeState == LE_STATE_CONNECTED ) {
					mHandler.postDelayed(new ConnectVertifyThread(), 10);
				}
				break;
			case SHOW_CONNECTING:
				// Reopens the connecting screen if it closed while the link was still connecting,
				// so it stays up until a broadcast changes the state.
				if(mLeState == LE_STATE_CONNECTING)
					showConnectingView();
				break;
			default : 
				break;
		}
	}

	/**
	 * Reads Key:Value lines from the config file and overwrites matching fields in mBeacon.
	 * Example: Major:100 sets MAJOR to 100; Name:__MAC__ sets the name to this beacon's address
	 * without colons, so 11:22:33:44:55:66 becomes 112233445566.
	 */
	private void fastConfigResultHandle() {
		File file = new File(filePath +"config.txt");
		if(file.exists()) {
			BufferedReader br = null;
			FileReader fr = null;

			try {
				fr = new FileReader(file) ;
				br = new BufferedReader(fr);

				String sCurrentLine;
				while ((sCurrentLine = br.readLine()) != null) {
					// A line is used only if splitting on colons yields exactly two parts, so a
					// value that itself contains a colon is skipped.
					String[] arrs = sCurrentLine.split(":");
					Log.d(TAG, sCurrentLine);
					if(arrs.length == 2) {
						// An unparsable number throws here and only that line is skipped; the
						// field keeps its old value.
						try {
						if(arrs[0].equals("Name")) {
							if(arrs[1].equals("__MAC__")) {
								String[] tmp = ((String)mBeacon.get(ADDR)).split(":");
								String macName ="";
								for(String str : tmp)
									macName +=str;
								mBeacon.set(NAME, macName);
							}
							else
								mBeacon.set(NAME, arrs[1]);
						}
						else if(arrs[0].equals("UUID")) {
							mBeacon.set(UUID, arrs[1]);
						}
						else if(arrs[0].equals("Major")) {
							mBeacon.set(MAJOR, 
								Integer.parseInt(arrs[1]));
						}
						else if(arrs[0].equals("Minor")) {
							mBeacon.set(MINOR, 
								Integer.parseInt(arrs[1]));
						}
						else if(arrs[0].equals("Msdpwr")) {
							mBeacon.set(MSDPWR, 
								Integer.parseInt(arrs[1]));
						}
						else if(arrs[0].equals("Txpwr")) {
							mBeacon.set(TXPWR, 
								Integer.parseInt(arrs[1]));
						}
						else if(arrs[0].equals("Interval")) {
							mBeacon.set(ADVINTVL, 
								Integer.parseInt(arrs[1]));
						}
					} catch(Exception e) { }
				}
			}

			} catch (IOException e) {
			} finally {
				// Reader failures are swallowed; fields set before the failure stay updated.
				try {
					if(br != null)
						br.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			try {
				if(fr != null)
					fr.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

    /**
     * Sets CONNECTING before asking the service; if the request is accepted, the connecting screen
     * opens 3 ms later, and if refused the state returns to DISCONNECTED.
     */
    private void leConnect(String address)  {
		mLeState = LE_STATE_CONNECTING;
		
		if(MainActivity.mLeService.connectPeripheral(address)) {
			Log.e(TAG, "MainActivity->Connecting to "+address);

			((TextView)findViewById(R.id.common_disconnectTv)).setText(getResources().getString(R.string.config_connecting));		

			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					showConnectingView();
				}
			}, 3);
		}
		else {
			Log.d(TAG, "MainActivity->connection fail to"+address);

			mLeState = LE_STATE_DISCONNECTED;
		}
	}

	private void leDisconnect()  {
		// The resulting disconnect broadcast is what resets state and locks the list.
		MainActivity.mLeService.disconnectPeripheral();
		Log.d(TAG, "MainActivity->disconnection ");
	}
	
	/**
	 * Passes the current state to OperatingActivity; its result returns under SHOW_CONNECTING.
	 */
	private void showConnectingView() {
		Intent intent = new Intent();
		intent.putExtra(LE_STATE, mLeState);
		intent.putExtra(
			OperatingActivity.OP_TEXT, 
			getResources().getString(R.string.config_connecting));
		intent.setClass(ConfigActivity.this, OperatingActivity.class);	
		startActivityForResult(intent, SHOW_CONNECTING);						
	}

    private void registerLeSerivceBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(leSerivceBroadcastReceiver, makeLeServiceUpdateIntentFilter());
    }

    /**
     * Only these four LeService actions reach the receiver.
     */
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
            // An exception here, such as from a receiver that was never registered, is only
            // logged.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(leSerivceBroadcastReceiver);
        }catch (Exception e){
            Log.e(TAG,e.toString());
        }
    }

	/**
	 * Drops the link, then shows an alert whose buttons both just dismiss it.
	 */
	private void cannot_login() {
		leDisconnect();
		new AlertDialog.Builder(ConfigActivity.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getResources().getString(R.string.config_dialog_title))
			.setMessage(getResources().getString(R.string.config_dialog_context))
			.setPositiveButton(getResources().getString(R.string.confirm_button_text), null)
			.setNegativeButton(getResources().getString(R.string.cancel_button_text), null)
			.show();
	}
	
	private void getBeaconReplyHandler(byte[] reply) {
		if(reply.length == 5 /* '$' + type + value + CR + LF */&& 
				reply[0] == '$' && reply[3] == '\r' && reply[4] == '\n') {  
			// The type byte selects the action; unknown types and badly framed replies are
			// ignored.
			switch(reply[1]) {
				default: break;
				case BeaconCmdSend.BEACON_RELPY_BATLVL_REP:
					runOnUiThread(new Runnable() {
					@Override
						public void run() {
						// The raw value byte is stored as a signed int: values above 127 show as
						// negative.
						mBeacon.set(BATLVL,(int)reply[2]);
						bilAdapter.notifyDataSetChanged();
					}});						
					break;
				case BeaconCmdSend.BEACON_RELPY_CMD_OK:
					// Only the first OK after a reset unlocks the list and shows the toast; later
					// OK replies change nothing.
					if(mVerifyState == VERIFY_ERR) {
						mVerifyState = VERIFY_OK;	
						beaconInfoList.setAlpha(1f);
						beaconInfoList.setClickable(true);
						showDebugMsgOnScreen(getResources().getString(R.string.config_verification_success));
					}
					break;
				case BeaconCmdSend.BEACON_RELPY_PW_ERR:
					cannot_login();
					break;
				case BeaconCmdSend.BEACON_RELPY_PW_REQ:
					// The beacon asking for a password opens the prompt after 10 ms.
					mHandler.postDelayed(new ConnectVertifyThread(), 10);
					break;
			}
		}
	}

	@Override
    public void onStart()
    {
        super.onStart();
        Log.d(TAG, "[ConfigActiviy]onStart");
    }

    protected void onReStart()
    {
        super.onRestart();
        Log.d(TAG, "[ConfigActiviy]onRestart");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "[ConfigActiviy]onResume");
    }

    @Override
    protected void onPause()
    {
        Log.d(TAG, "[ConfigActiviy]onPause");
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.d(TAG, "[ConfigActiviy]onStop");
    }

    @Override
    public void onDestroy()
    {		
		// Unregistered before super.onDestroy so no broadcast reaches a destroyed activity.
		unregisterLeSerivceBroadcastReceiver();
        super.onDestroy();
        Log.d(TAG, "[ConfigActiviy]onDestroy");
    }

	private void showDebugMsgOnScreen(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Folder at the root of external storage shared by storeConfig and fastConfigResultHandle;
	 * both use config.txt inside it.
	 */
	private final String filePath = Environment.getExternalStorageDirectory().getPath() + "/DranevikBeaconRecord/"; 
	private final String filename = "config.txt";
	
	/**
	 * Creates the folder if needed, deletes and recreates the file, then writes seven
	 * CRLF-terminated Key:Value lines using the keys fastConfigResultHandle reads; battery level
	 * and password are not stored.
	 */
	private void storeConfig() {
		File file = new File(filePath);
		if(!file.exists()) {
			try {
				file.mkdirs();
			} catch(Exception e) {
				e.printStackTrace();
				return;
			}
		}

		file =new File(filePath+filename);
		if (file.exists())
			file.delete();

		FileWriter fw=null;
		try {
			file.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}

		BufferedWriter bw=null;
		try {
			fw = new FileWriter(file);

			String name_field = (String)mBeacon.get(NAME);
			// Example: address 11:22:33:44:55:66 and name 112233445566 give the line Name:__MAC__,
			// and a later fast configuration turns that into the address of whichever beacon is
			// connected.
			String[] tmp = ((String)mBeacon.get(ADDR)).split(":");
			String macName ="";
			for(String str : tmp)
				macName +=str;
			// a name equal to the colon-less MAC is stored as a placeholder
			if(name_field.equals(macName))
				name_field = "__MAC__";

			bw = new BufferedWriter(fw);
			bw.write("Name"+":"+name_field+"\r\n");
			bw.write("UUID"+":"+mBeacon.get(UUID)+"\r\n");
			bw.write("Major"+":"+mBeacon.get(MAJOR)+"\r\n");
			bw.write("Minor"+":"+mBeacon.get(MINOR)+"\r\n");
			bw.write("Msdpwr"+":"+mBeacon.get(MSDPWR)+"\r\n");
			bw.write("Txpwr"+":"+mBeacon.get(TXPWR)+"\r\n");
			bw.write("Interval"+":"+mBeacon.get(ADVINTVL)+"\r\n");
		} catch (IOException e) {
		}
		try {
			bw.close();
		} catch (IOException e) {
		}
		try {
			fw.close();
		} catch (IOException e) {
		}
	}
}
