/*
 * Shows a screen with a header and a content area that switches between two traveler fragments.
 * chooseClick puts a new fragment into the heredata container only when the requested kind is not
 * the current one, and records it in currentFg so that clicking the same option again does
 * nothing.
 */
package com.ixlevan.qqq.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.fragment.TravelerHereFragment;
import com.ixlevan.qqq.fragment.TravelerPlanPassHereFragment;

public class IncomeActivity extends QQQActivity {
	

	// 标题栏
	RelativeLayout prev;
	RelativeLayout moreFunc; 
	TextView title;
	TravelerHereFragment fgHere;
	TravelerPlanPassHereFragment fgPassHere;
	
	ImageView funcImg;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The log tag and the layout name differ from this class name. The layout must provide the
		// root, header, func and heredata views that this class looks up.
		Log.d("LargessListActivity", "onCreate");
		// 加载视图
		setContentView(R.layout.activity_largess_list);
		
		// 初始化界面
		initView();
		
		layoutInflater= LayoutInflater.from(this);
		
		currentActivity=IncomeActivity.class;
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		root=(FrameLayout)findViewById(R.id.root);
		prev = (RelativeLayout) findViewById(R.id.h_previous);
		title = (TextView) findViewById(R.id.h_txt);
		
		moreFunc = (RelativeLayout) findViewById(R.id.h_func);
		
		funcImg=(ImageView)findViewById(R.id.funcimg);
		
	}
 
 

	View.OnClickListener chooseClick =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d("click", ""+v.getId());
			if (v.getId() == R.id.choose_left) {
				// A null currentFg means nothing has been shown yet, so the first click on either
				// side always creates a fragment.
				if(currentFg == null || !(currentFg instanceof TravelerHereFragment)){
					fgTransaction = fgManager.beginTransaction();				
					fgHere = new TravelerHereFragment(); 
					fgTransaction.replace(R.id.heredata, fgHere);
					currentFg = fgHere;
					// Committing while allowing state loss avoids an exception when the click
					// arrives after the state is saved, but that change can be lost if the
					// activity is recreated.
					fgTransaction.commitAllowingStateLoss();
				}
				} else if(v.getId() == R.id.choose_right){
					if (currentFg == null || !(currentFg instanceof TravelerPlanPassHereFragment)){
					fgTransaction = fgManager.beginTransaction();				
					fgPassHere = new TravelerPlanPassHereFragment();
					fgTransaction.replace(R.id.heredata, fgPassHere);
					currentFg = fgPassHere;
					fgTransaction.commitAllowingStateLoss();
				}
			}
		}
	};
}
