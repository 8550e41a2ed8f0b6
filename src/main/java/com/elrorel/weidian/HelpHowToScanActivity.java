/*
 * Shows a help screen whose header arrow closes it and whose right-hand text names the topic; any
 * other content comes from the layout.
 */
package com.elrorel.weidian;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elrorel.weidian.util.Util;

public class HelpHowToScanActivity extends Activity {
	
	/*
	 * ====================================================
	 *  界面组件
	 * ====================================================
	 * */
	
	private TextView tvHeaderLeft;
	private TextView tvHeaderRight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_how_to_scan);
		
		// Util's static context and activity fields point at this screen when it is created and
		// again each time it resumes.
		Util.con = this.getApplicationContext();
		Util.act = this;
		
		findEverything();
		
		initEvent();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void findEverything() {
		
		tvHeaderLeft = (TextView) this.findViewById(R.id.tv_header_left);
		tvHeaderRight = (TextView) this.findViewById(R.id.tv_header_right);
	}
	
	private void initEvent() {
		
		// Tapping the arrow only finishes this activity, returning to whatever screen opened it.
		tvHeaderLeft.setText("←");
		tvHeaderLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HelpHowToScanActivity.this.finish();
			}
		});
		tvHeaderRight.setText("如何调出收款码");
	}
	
	// ==================================================== 
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Util.con = this.getApplicationContext();
		Util.act = this;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
}
