/*
 * Shows a screen titled for price settings: it binds the header and body views and wires only the
 * back button, which closes the screen. No result is set, so a calling activity receives
 * RESULT_CANCELED.
 */
package com.ixlevan.qqq.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;

public class SetPriceActivity extends QQQActivity {
	RelativeLayout previous;
	TextView title;
	RelativeLayout root;
	//main
	TextView currentVersion;
	RelativeLayout update;
	TextView updateTxt;
	
	private void initAllFields(){
		root=(RelativeLayout) findViewById(R.id.root);
		previous=(RelativeLayout) findViewById(R.id.h_back);
		title=(TextView) findViewById(R.id.h_txt);
		currentVersion=(TextView) findViewById(R.id.version_txt);
		update=(RelativeLayout) findViewById(R.id.update);
		updateTxt=(TextView) findViewById(R.id.update_txt);
		
		title.setText("价格设置");
		
		previous.setOnClickListener(onClick);
	}
	
	View.OnClickListener onClick =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			//-----------------------------------------------
			//title bar 
			//-----------------------------------------------
			case R.id.h_back:
				finish();
				break;
			default:
				break;
			}
		}
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setprice);
		currentActivity=SetPriceActivity.class;
		// setContentView must come first, since initAllFields looks up views from this layout.
		initAllFields();
	}
}
