/*
 * Shows the beacon battery level passed in by the caller as a percentage. Its three controls (back
 * arrow, back label and confirm button) only close the screen and set no result.
 */
package com.dranevik.beacon.configuration.v104;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevik.beacon.R;

public class BatLvlActivity extends Activity {
	private int batlvl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bat_lvl);
			
		Intent intent = getIntent();
		// This key, spelled as it stands, must match the one the caller used.
		batlvl = intent.getExtras().getInt("beacon baterry level");
		
		TextView tvAddr = (TextView)findViewById(R.id.batlvl_context);
		tvAddr.setText(batlvl + "%");
		
        ImageView imgvBack = (ImageView)findViewById(R.id.common_backImgV);
        imgvBack.setOnClickListener(mOnClickListener);
        TextView tvBack = (TextView)findViewById(R.id.common_backTv);
        tvBack.setOnClickListener(mOnClickListener);
        
        Button btnBack = (Button)findViewById(R.id.batlvlConfirmBtn);
        btnBack.setOnClickListener(mOnClickListener);	
	}
	
    /**
     * One listener serves all three controls, and none of them calls setResult.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    
}
