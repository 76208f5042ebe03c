/*
 * Shows an introduction screen whose text can contain tappable links, and closes when either back
 * control is tapped.
 */
package com.dranevik.beacon.configuration.v104;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevik.beacon.R;

public class IntroductionActivity extends Activity {

	
	/**
	 * Shared by the back image and back text; any click closes the screen.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			finish();
		}
	};
	private TextView text;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_introduction);
		
		text=(TextView)findViewById(R.id.IntroductionText);
		// Without LinkMovementMethod, links in the text are drawn but do not respond to taps.
		text.setMovementMethod(LinkMovementMethod.getInstance());
		
		ImageView imgvBack=(ImageView)findViewById(R.id.common_backImgV);
	    imgvBack.setOnClickListener(mOnClickListener);
	    TextView tvBack=(TextView)findViewById(R.id.common_backTv);
	    tvBack.setOnClickListener(mOnClickListener);
	}
}
