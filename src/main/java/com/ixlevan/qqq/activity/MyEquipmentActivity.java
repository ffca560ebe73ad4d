/*
 * Shows an equipment fragment in a container below a header with a back button and an add button.
 * onCreate binds the header through initView. onResume swaps in a new MyEquipmentFragment every
 * time the screen comes to the foreground, so returning from the add screen gives a newly created
 * fragment.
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

public class MyEquipmentActivity extends QQQActivity {
	TextView title;
	MyEquipmentFragment fgEquip;
	RelativeLayout add,prev;  //buttons

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("MyEquipmentActivity","onCreate");
		setContentView(R.layout.activity_my_equipment);
		initView();
		layoutInflater = LayoutInflater.from(this);
		currentActivity = MyEquipmentActivity.class;		// remember the current activity
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		
		fgTransaction = fgManager.beginTransaction();
		fgEquip = new MyEquipmentFragment();		
		fgTransaction.replace(R.id.mylrdata, fgEquip);
		currentFg = fgEquip;
		// commitAllowingStateLoss avoids the IllegalStateException a plain commit throws if the
		// activity state has already been saved.
		fgTransaction.commitAllowingStateLoss();
	}

	/**
	 * init all variables
	 */
	private void initView(){
		// fgManager must be set here because onResume uses it to begin every transaction.
		fgManager = getSupportFragmentManager();
		prev = (RelativeLayout) findViewById(R.id.h_prev);
		title = (TextView) findViewById(R.id.h_txt);
		add = (RelativeLayout) findViewById(R.id.h_add);
		title.setText("\u6211\u7684\u88c5\u5907");
	
		prev.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});
		add.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent intent = new Intent(getApplicationContext(),AddEquipmentActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.alphain, R.anim.alphout);  
			}
		});
	}
	
}
