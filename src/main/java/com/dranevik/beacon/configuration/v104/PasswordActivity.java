/*
 * Checks the length of the typed password, sends it with BeaconCmdSend.sendNormalCommand and
 * remembers it, then waits on LeService's local broadcasts. A disconnect closes the screen. A
 * notification in the five-byte reply format ends in a confirmation dialog or an error toast. The
 * receiver is registered in onCreate and removed in onDestroy.
 */
package com.dranevik.beacon.configuration.v104;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranevik.beacon.R;

/**
 * Screen that sends a new password to the beacon and shows it once the beacon confirms it.
 */
public class PasswordActivity extends Activity {
	private static final String TAG = "MyLog";
	/**
	 * System command 'C' carries at most 12 characters, so a longer password could never log in.
	 */
	private static final int MAX_PASSWORD_LENGTH = 12;
	private EditText etPassword;
	/**
	 * Kept so that the OK reply, which comes later through the receiver, can show the password
	 * that was sent.
	 */
	private String newPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password);

		ImageView imgvBack = (ImageView) findViewById(R.id.common_backImgV);
		imgvBack.setOnClickListener(mOnClickListener);
		TextView tvBack = (TextView) findViewById(R.id.common_backTv);
		tvBack.setOnClickListener(mOnClickListener);

		etPassword = (EditText) findViewById(R.id.PasswordEditText);
		Button btnOkay = (Button) findViewById(R.id.PasswordOkBtn);
		btnOkay.setOnClickListener(mOkayBtnOnClickListener);

		registerLeSerivceBroadcastReceiver();
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private View.OnClickListener mOkayBtnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String tmp = etPassword.getText().toString();
			// Empty and overlong input stop here: "" and a 13-character text get the error toast,
			// while a 12-character text is sent.
			if (tmp.length() == 0 || tmp.length() > MAX_PASSWORD_LENGTH) {
				showDebugMsgOnScreen(getResources().getString(R.string.password_pwerror));
				return;
			}
			newPassword = tmp;
			// Nothing else happens until a reply arrives; the screen stays open whatever the
			// beacon answers.
			BeaconCmdSend.sendNormalCommand(BeaconCmdSend.NORCMD_INDEX_PASSWORD, tmp);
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
		// Unregistering is wrapped so that a failure is logged and onDestroy still reaches
		// super.onDestroy().
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(leSerivceBroadcastReceiver);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	private BroadcastReceiver leSerivceBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter admits only these two actions, so anything else is a notification.
			if (intent.getAction().equals(LeService.ACTION_DISCONNECTED)) {
				finish();
			} else {
				getBeaconReplyHandler(intent.getByteArrayExtra(LeService.EXTRA_DATA));
			}
		}
	};

	private void getBeaconReplyHandler(byte[] reply) {
		// A reply is exactly '$', a code byte, one more byte, CR and LF; any other length or
		// framing is dropped silently.
		if (reply.length != 5 || reply[0] != '$' || reply[3] != '\r' || reply[4] != '\n')
			return;
		// Only the OK and error codes act; any other code passes through with no effect.
		switch (reply[1]) {
			case BeaconCmdSend.BEACON_RELPY_CMD_OK:
				// The message ends with the password last sent from this screen, as stored by the
				// OK button.
				new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.password_changed_title))
					.setMessage(getResources().getString(R.string.password_new_mind) + newPassword)
					.setPositiveButton(getResources().getString(R.string.password_igotit), null)
					.show();
				break;
			case BeaconCmdSend.BEACON_RELPY_CMD_ERR:
				showDebugMsgOnScreen(getResources().getString(R.string.perform_fail));
				break;
		}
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
