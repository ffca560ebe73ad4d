package com.ixlevan.qqq.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.fragment.PublishLushuFragment;
import com.ixlevan.qqq.fragment.PublishSceneryFragment;
import com.ixlevan.qqq.fragment.PublishTaskFragment;

/**
 * Same flow as PublishTaskActivity but with the popup_publish_type layout. The fragment fills
 * R.id.publish_body, and OK broadcasts "com.ixlevan.publish.save" instead of saving. The type row
 * switches the fragment: a task, a scenery post or a diary entry (for the plan in the planId
 * extra).
 */
public class PublishTypeActivity extends QQQActivity {

	// header
	RelativeLayout h_previous;
	RelativeLayout h_OK;
	TextView title;

	RelativeLayout page;
	
	PublishTaskFragment publishTask;
	// PublishTaskFragment saves on the local-resource type only.
	boolean saveResource = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("PublishTaskActivity", "onCreate...");
		setContentView(R.layout.popup_publish_type);

		currentActivity = PublishTypeActivity.class;
		initView();
		fgManager = getSupportFragmentManager();
		fgTransaction = fgManager.beginTransaction();
		publishTask = new PublishTaskFragment();

		fgTransaction.replace(R.id.publish_body, publishTask);
		currentFg = publishTask;
		// Created before any click, because the OK handler shows it without a null check.
		processingDialog = LocationNetWorkActivity.createLoadingDialog(this, "处理中。。。");
		fgTransaction.commitAllowingStateLoss();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    // Results also go on to the hosted fragment.
	    currentFg.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStop() {
		if (processingDialog != null && processingDialog.isShowing()) {
			processingDialog.dismiss();
		}
		super.onStop();
	}

	View.OnClickListener menuClick = new View.OnClickListener() {

		@Override
		public void onClick(View menu) {
			hideInputKeyboard();
			switch (menu.getId()) {
			case R.id.h_previous:
				finish();
				break;
			case R.id.h_ok:
				Intent intent = new Intent();
				intent.setAction("com.ixlevan.publish.save");
				processingDialog.show();
				// saveResource starts true, so the broadcast type is Type_LocRes.
				if(saveResource) { 
					intent.putExtra("type", AppContext.Type_LocRes);
				} else { 
					intent.putExtra("type", AppContext.Type_Scenery);
				}
				if (currentFg instanceof PublishLushuFragment) {
					intent.putExtra("type", AppContext.Type_Travel);
				}
				getApplicationContext().sendBroadcast(intent);
				
				break;
			case R.id.taskType:
				publishTask = new PublishTaskFragment();
				showForm(publishTask, true, "新建活动");
				break;
			case R.id.scenery_txt:
				showForm(new PublishSceneryFragment(), false, "发布风光");
				break;
			case R.id.travel_lushu:
				showForm(new PublishLushuFragment(), false, "写游记");
				break;
			}
		}
	};

	private void initView() {
		h_previous = (RelativeLayout) findViewById(R.id.h_previous);
		h_OK = (RelativeLayout) findViewById(R.id.h_ok);

		h_previous.setOnClickListener(menuClick);
		h_OK.setVisibility(View.VISIBLE);
		h_OK.setOnClickListener(menuClick);

		title = (TextView) findViewById(R.id.h_txt);

		title.setText("新建活动");

		findViewById(R.id.taskType).setOnClickListener(menuClick);
		findViewById(R.id.scenery_txt).setOnClickListener(menuClick);
		findViewById(R.id.travel_lushu).setOnClickListener(menuClick);
	}

	/**
	 * Puts the chosen form into publish_body; saveResource picks the type the save broadcast
	 * carries (the diary form's type is set in the OK handler).
	 */
	private void showForm(Fragment fg, boolean resource, String name) {
		fgTransaction = fgManager.beginTransaction();
		fgTransaction.replace(R.id.publish_body, fg);
		currentFg = fg;
		saveResource = resource;
		title.setText(name);
		fgTransaction.commitAllowingStateLoss();
	}

}
