/*
 * Shows the local resources of the user passed in the launching Intent. onCreate reads the id and
 * name, titles the header with the name plus a fixed suffix, and wires the back row to finish. It
 * then places a single ShowLocalResFragment, built with showUserId and a status filter as
 * arguments, into R.id.mylrdata. The fragment is added only in onCreate, so it is not rebuilt when
 * the screen resumes.
 */
package com.ixlevan.qqq.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.fragment.ShowLocalResFragment;
import com.ixlevan.qqq.util.StringUtil;

/**
 *         某个用户拥有的本地资源
 */
public class ShowUserLocalResActivity extends QQQActivity {
	ShowLocalResFragment fgMyRes;
	RelativeLayout prev;
	TextView title;
	String showUserId="",showUserName="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("MyLocalResActivity","onCreate");
		setContentView(R.layout.activity_user_localres);
		Intent i=this.getIntent();
		showUserId=i.getStringExtra("showUserId");
		showUserName=StringUtil.getShowName(i.getStringExtra("showUserName"));	
		
		// initView assigns the inherited fgManager, so it must run before the transaction below is
		// opened.
		initView();
		
		currentActivity=ShowUserLocalResActivity.class;
		
		fgTransaction = fgManager.beginTransaction();
		fgMyRes = new ShowLocalResFragment();
		Bundle data=new Bundle();
		// The fragment reads these argument keys: locResStatus fixed to Processed_Yes, and
		// showUserId naming whose resources to list.
		data.putString("locResStatus", AppContext.Processed_Yes); 
		data.putString("showUserId", showUserId);
		
		fgMyRes.setArguments(data);
		fgTransaction.replace(R.id.mylrdata, fgMyRes);
		currentFg=fgMyRes;
		// commitAllowingStateLoss lets the commit go through even after state has been saved; the
		// change is then not kept in the saved state.
		fgTransaction.commitAllowingStateLoss();
		
	}

	private void initView() {
		fgManager = getSupportFragmentManager();

		prev = (RelativeLayout) findViewById(R.id.h_back);
		title=(TextView)findViewById(R.id.h_txt);
		title.setText(showUserName+"的资源");
		prev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShowUserLocalResActivity.this.finish();
			}
		});
	}

}
