/*
 * Each button starts one operation. Fast config opens FastConfigActivity for a result. Factory
 * reset and reset send a system command with the global password and record it in pendingCmd.
 * Disconnect asks the shared LeService to drop the link, and the remaining controls close the
 * screen. Beacon replies come through the local-broadcast receiver and are matched against
 * pendingCmd, and a disconnect broadcast closes the screen. Only a successful fast config or
 * factory reset finishes with a result for ConfigActivity.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranevik.beacon.R;

/**
 * Other operations: fast config, factory reset, reset and disconnect. Fast config and factory
 * reset hand ConfigActivity a result under "SettingsActivity.EXTRA" so it can refresh its list.
 */
public class SettingsActivity extends Activity {
	private static final String TAG = "MyLog";
	/**
	 * Request code for FastConfigActivity, checked in onActivityResult.
	 */
	private static final int REQ_FAST_CONFIG = 1;
	private String addr;
	/**
	 * The system command waiting for its reply, or 0. Fast config's own replies pass by while it
	 * is 0.
	 */
	private byte pendingCmd = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		// The address arrives from the starter under "beacon address" and is passed on unchanged
		// to FastConfigActivity.
		addr = getIntent().getExtras().getString("beacon address");

		ImageView imgvBack = (ImageView) findViewById(R.id.common_backImgV);
		imgvBack.setOnClickListener(mOnClickListener);
		TextView tvBack = (TextView) findViewById(R.id.common_backTv);
		tvBack.setOnClickListener(mOnClickListener);
		findViewById(R.id.fastConfigBtn).setOnClickListener(mOnClickListener);
		findViewById(R.id.factoryBtn).setOnClickListener(mOnClickListener);
		findViewById(R.id.resetBtn).setOnClickListener(mOnClickListener);
		findViewById(R.id.disconnectBtn).setOnClickListener(mOnClickListener);
		findViewById(R.id.cancelBtn).setOnClickListener(mOnClickListener);

		registerLeSerivceBroadcastReceiver();
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.fastConfigBtn) {
				Intent intent = new Intent(SettingsActivity.this, FastConfigActivity.class);
				intent.putExtra("beacon address", addr);
				startActivityForResult(intent, REQ_FAST_CONFIG);
			} else if (id == R.id.factoryBtn) {
				// pendingCmd is set before sending, so a reply that arrives right away is already
				// matched.
				pendingCmd = BeaconCmdSend.SYSCMD_FACTORY;
				BeaconCmdSend.sendSystemCommand(BeaconCmdSend.SYSCMD_FACTORY, BeaconCmdSend.gPassword);
			} else if (id == R.id.resetBtn) {
				pendingCmd = BeaconCmdSend.SYSCMD_RESET;
				BeaconCmdSend.sendSystemCommand(BeaconCmdSend.SYSCMD_RESET, BeaconCmdSend.gPassword);
			} else if (id == R.id.disconnectBtn) {
				// No local state changes here; the screen itself closes only if an
				// ACTION_DISCONNECTED broadcast arrives.
				MainActivity.mLeService.disconnectPeripheral();
			} else {
				finish();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled fast config leaves this screen open and sets no result.
		if (requestCode == REQ_FAST_CONFIG && resultCode == RESULT_OK)
			setActivityFinishResult("SettingsActivity.SETTINGS_FASTCONFIG");
	}

	private void setActivityFinishResult(String extra) {
		Intent result = new Intent();
		result.putExtra("SettingsActivity.EXTRA", extra);
		// Finishing right after setResult hands the extra to the caller; its value names the
		// operation that succeeded.
		setResult(RESULT_OK, result);
		finish();
	}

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

	private BroadcastReceiver leSerivceBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(LeService.ACTION_DISCONNECTED)) {
				finish();
			} else {
				getBeaconReplyHandler(intent.getByteArrayExtra(LeService.EXTRA_DATA));
			}
		}
	};

	private void getBeaconReplyHandler(byte[] reply) {
		// With no command pending every reply is ignored, so replies that reach this screen while
		// FastConfigActivity runs produce no toasts here.
		if (pendingCmd == 0 || reply.length != 5 || reply[0] != '$' || reply[3] != '\r' || reply[4] != '\n')
			return;
		switch (reply[1]) {
			case BeaconCmdSend.BEACON_RELPY_CMD_OK:
				// A confirmed factory reset closes the screen with a result; a confirmed reset
				// only shows a toast and keeps the screen open.
				if (pendingCmd == BeaconCmdSend.SYSCMD_FACTORY) {
					setActivityFinishResult("SettingsActivity.SETTINGS_FACTORY");
				} else {
					showDebugMsgOnScreen(getResources().getString(R.string.perform_success));
				}
				break;
			case BeaconCmdSend.BEACON_RELPY_PW_ERR:
				showDebugMsgOnScreen(getResources().getString(R.string.settings_wrong_password));
				break;
			case BeaconCmdSend.BEACON_RELPY_CMD_ERR:
				showDebugMsgOnScreen(getResources().getString(R.string.perform_fail));
				break;
			default:
				// An unknown code returns before the clear below, so pendingCmd stays set and a
				// later valid reply still counts.
				return;
		}
		// Cleared after OK, password error or command error, so a second identical reply is
		// ignored.
		pendingCmd = 0;
	}

	@Override
	public void onDestroy() {
		unregisterLeSerivceBroadcastReceiver();
		super.onDestroy();
	}

	private void showDebugMsgOnScreen(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
