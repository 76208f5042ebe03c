/*
 * Shows the address passed in the starting intent and closes on a tap of the back arrow, the back
 * text or the confirm button, which all share one listener.
 */
package com.dranevik.beacon.configuration.v104;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevik.beacon.R;

/**
 * Read-only screen that shows the beacon's MAC address. Every button just closes it.
 */
public class MacActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mac);

		TextView tvAddr = (TextView) findViewById(R.id.mac_addr_context);
		// The starter must put the address under "beacon address"; if the intent carries no extras
		// at all, getExtras() returns null and this line throws.
		tvAddr.setText(getIntent().getExtras().getString("beacon address"));

		ImageView imgvBack = (ImageView) findViewById(R.id.common_backImgV);
		imgvBack.setOnClickListener(mOnClickListener);
		TextView tvBack = (TextView) findViewById(R.id.common_backTv);
		tvBack.setOnClickListener(mOnClickListener);

		Button btnBack = (Button) findViewById(R.id.macConfirmBtn);
		btnBack.setOnClickListener(mOnClickListener);
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
}
