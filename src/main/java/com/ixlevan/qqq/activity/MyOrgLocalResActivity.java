/*
 * Shows one user's resource list inside a fragment, for the user named by the showUserId and
 * showUserName extras. When that id matches the logged-in user, the header uses the own-resources
 * title and its function button opens OrgPublishActivity. Otherwise the title is the passed name,
 * or a generic title when it is blank. Each resume builds a fresh ShowLocalResFragment for the
 * container, passing the processed status and the user id, which falls back to the logged-in id
 * when empty.
 */
package com.ixlevan.qqq.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.fragment.ShowLocalResFragment;
import com.ixlevan.qqq.util.StringUtil;

public class MyOrgLocalResActivity extends QQQActivity {
	
	ShowLocalResFragment fgMyRes; 
	TextView title;
	RelativeLayout func;
	ImageView funcImg;
	RelativeLayout prev;
	String showUserId = "";
	String showUserName = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("MyOrgLocalResActivity", "onCreate"); 
		setContentView(R.layout.activity_myorg_localres);
		
		Intent intent = getIntent();
		this.showUserId = intent.getStringExtra("showUserId");
		this.showUserName = intent.getStringExtra("showUserName");
		
		// initView runs after both extras are read, because the header branch depends on them.
		initView();
		layoutInflater = LayoutInflater.from(this);
		this.currentActivity = MyOrgLocalResActivity.class;		
	}	
	@Override
	protected void onResume() {
		super.onResume();       
		// A new fragment replaces the old one on every resume, so the list is rebuilt when the
		// user returns, e.g. after publishing. commitAllowingStateLoss lets the commit go through
		// even if state was already saved.
		fgTransaction = fgManager.beginTransaction();
		fgMyRes = new ShowLocalResFragment();
		Bundle data = new Bundle();
		data.putString("locResStatus", AppContext.Processed_Yes); 
		// An empty id falls back to the logged-in user from the app-wide map.
		if(StringUtil.isNotEmpty(showUserId))
			data.putString("showUserId",showUserId);
		else{
			data.putString("showUserId", QQQApplication.getInstance().appParam.get(AppContext.Config_UserId));
		}
		fgMyRes.setArguments(data);
		fgTransaction.replace(R.id.mylrdata, fgMyRes);
		currentFg = fgMyRes;	 
		fgTransaction.commitAllowingStateLoss();
	}
	private void initView(){
		// fgManager is set here in onCreate, which always runs before the onResume that uses it.
		fgManager = getSupportFragmentManager();
		prev = (RelativeLayout)findViewById(R.id.h_previous);
		title = (TextView)findViewById(R.id.h_txt);
		func = (RelativeLayout)findViewById(R.id.h_func);
		funcImg = (ImageView)findViewById(R.id.funcimg);
		
		// Comparison ignores case; only a match shows the add icon and wires the publish button,
		// and otherwise the function area gets no listener.
		if(showUserId.equalsIgnoreCase(QQQApplication.getInstance().appParam.get(AppContext.Config_UserId))){
			title.setText("我的资源");
			funcImg.setBackgroundResource(R.drawable.add_white);			
			func.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {					
					Intent intent = new Intent(getApplicationContext(),OrgPublishActivity.class);
					startActivity(intent);
				}
			});	
		}
		else{
			if(StringUtil.isNullOrEmpty(showUserName))
				title.setText("资源");
			else
				title.setText(showUserName);
		}
		
		prev.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
	}
}
