/*
 * Shows traveller information for one city. The header shows the cityName from the intent, the
 * back button closes the screen, and the body is a TravelerHereFragment placed in the heredata
 * container. initView must run before the fragment transaction, because it assigns fgManager.
 */
package com.ixlevan.qqq.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.fragment.TravelerHereFragment;
import com.ixlevan.qqq.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LocalTravellerInfoActivity extends QQQActivity {
	RelativeLayout prev;
	TextView title;
	
	TravelerHereFragment fgHere;
	String cityName;
	Map<String, JSONObject> pos_val = new HashMap<String, JSONObject>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d("LocalTravellerInfoActivity", "onCreate");
		setContentView(R.layout.activity_local_traveler_info);
		// This is read before initView, because the title text is built from it.
		cityName = getIntent().getStringExtra("cityName");
		initView();
		
		currentActivity = LocalTravellerInfoActivity.class;
		
		fgTransaction = fgManager.beginTransaction();
		fgHere = new TravelerHereFragment();
		fgTransaction.replace(R.id.heredata, fgHere);
		currentFg = fgHere;
		// commitAllowingStateLoss lets the commit go through even after the activity state has
		// been saved, at the cost of the change possibly being lost on restore.
		fgTransaction.commitAllowingStateLoss();
	}
	
	private void initView(){
		fgManager = getSupportFragmentManager();
		prev = (RelativeLayout) findViewById(R.id.h_back);
		title = (TextView) findViewById(R.id.h_txt);
		title.setText(StringUtil.getShowAddress(cityName));
		
		prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
