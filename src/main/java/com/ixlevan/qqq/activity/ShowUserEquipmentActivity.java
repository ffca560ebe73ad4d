/*
 * Shows the equipment of the user whose id and name arrive in the launching Intent. onCreate reads
 * the extras, titles the header with the display name plus a fixed suffix, and wires the back row
 * to finish the screen. Each onResume swaps a brand-new MyEquipmentFragment into the R.id.mylrdata
 * container, so the list is rebuilt every time the screen returns to the foreground.
 */
package com.ixlevan.qqq.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.fragment.MyEquipmentFragment;
import com.ixlevan.qqq.util.StringUtil;

/**
 *         某个用户的装备
 */
public class ShowUserEquipmentActivity extends QQQActivity {
	RelativeLayout prev;
	TextView title;
	
	MyEquipmentFragment fgEquip;	
	
	String showUserId="",showUserName="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("MyEquipmentActivity","onCreate");
		setContentView(R.layout.activity_user_equipments);
		Intent i=this.getIntent();
		showUserId=i.getStringExtra("showUserId");
		// StringUtil.getShowName turns the raw name extra into the text used in the title set by
		// initView.
		showUserName=StringUtil.getShowName(i.getStringExtra("showUserName"));
		
		// initView must run before onResume, because it assigns the inherited fgManager that
		// onResume uses to open its transaction.
		initView();
		layoutInflater=LayoutInflater.from(ShowUserEquipmentActivity.this);
		
		currentActivity=ShowUserEquipmentActivity.class;
	}

	@Override
	protected void onResume() {
		super.onResume();
		fgTransaction = fgManager.beginTransaction();
		fgEquip = new MyEquipmentFragment();
		
		// replace rather than add, so repeated resumes keep a single equipment fragment in the
		// container instead of stacking copies.
		fgTransaction.replace(R.id.mylrdata, fgEquip);
		currentFg=fgEquip;
		// commitAllowingStateLoss lets the swap go through even if the activity state has already
		// been saved, at the cost of this change not being restored.
		fgTransaction.commitAllowingStateLoss();
	}

	private void initView() {
		fgManager = getSupportFragmentManager();

		prev = (RelativeLayout) findViewById(R.id.h_back);
		title=(TextView)findViewById(R.id.h_txt);
		title.setText(showUserName+"的装备");
		
		prev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShowUserEquipmentActivity.this.finish();
			}
		});
	}

}
