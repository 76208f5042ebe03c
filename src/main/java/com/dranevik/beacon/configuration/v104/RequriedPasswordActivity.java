/*
 * Returns RESULT_OK with an action extra that tells confirm from cancel, plus the typed password
 * on confirm. It closes itself when LeService reports a disconnect, the only broadcast it listens
 * to, registered in onCreate and removed in onDestroy.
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
import android.widget.EditText;

import com.dranevik.beacon.R;

/**
 * The password prompt that ConfigActivity opens when the beacon asks for one. The typed text or
 * the cancel goes back as the result; ConfigActivity sends it.
 */
public class RequriedPasswordActivity extends Activity {
	private static final String TAG = "MyLog";
	private EditText etPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.req_pw);

		etPassword = (EditText) findViewById(R.id.ConfirmPWEditText);
		Button btnConfirm = (Button) findViewById(R.id.ConfirmPWButton);
		btnConfirm.setOnClickListener(mOnClickListener);
		Button btnCancel = (Button) findViewById(R.id.CancelPWButton);
		btnCancel.setOnClickListener(mOnClickListener);

		registerLeSerivceBroadcastReceiver();
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both buttons return RESULT_OK, so the caller has to read "com.dranevik.EXTRA_ACTION"
			// to know which one was pressed.
			Intent result = new Intent();
			if (v.getId() == R.id.ConfirmPWButton) {
				result.putExtra("com.dranevik.EXTRA_ACTION", "com.dranevik.REQ_PW_CONFIRM");
				// The text is passed on unchecked; an empty field sends an empty string.
				result.putExtra("com.dranevik.PASSWORD_KEY", etPassword.getText().toString());
			} else {
				result.putExtra("com.dranevik.EXTRA_ACTION", "com.dranevik.REQ_PW_CANCEL");
			}
			setResult(RESULT_OK, result);
			finish();
		}
	};

	private void registerLeSerivceBroadcastReceiver() {
		// Filtering on the disconnect action alone means every broadcast that reaches onReceive is
		// a disconnect.
		LocalBroadcastManager.getInstance(this).registerReceiver(leSerivceBroadcastReceiver, 
				new IntentFilter(LeService.ACTION_DISCONNECTED));
	}

	private void unregisterLeSerivceBroadcastReceiver() {
		// A failing unregister is only logged, so super.onDestroy() still runs.
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(leSerivceBroadcastReceiver);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	// Without a link there is nothing to log in to.
	private BroadcastReceiver leSerivceBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Finishing here sets no result, so the caller gets RESULT_CANCELED with no data.
			finish();
		}
	};

	@Override
	public void onDestroy() {
		unregisterLeSerivceBroadcastReceiver();
		super.onDestroy();
	}
}
