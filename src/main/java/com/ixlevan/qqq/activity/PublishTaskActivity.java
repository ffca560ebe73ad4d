/*
 * Shows the new-task form and relays header actions: back closes the activity, and OK shows the
 * shared loading dialog before broadcasting the save. Activity results go on to the fragment held
 * in currentFg, which is the task form set up in onCreate.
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
import com.ixlevan.qqq.fragment.PublishTaskFragment;

/**
 * Hosts PublishTaskFragment. The header OK button does not save here; it shows the progress dialog
 * and broadcasts "com.ixlevan.publish.save" with a type.
 */
public class PublishTaskActivity extends QQQActivity {

	// header
	RelativeLayout h_previous;
	RelativeLayout h_OK;
	TextView title;

	RelativeLayout page;
	
	/**
	 * Also held in currentFg, which receives the forwarded activity results.
	 */
	PublishTaskFragment publishTask;
	// PublishTaskFragment saves on the local-resource type only.
	boolean saveResource = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("PublishTaskActivity", "onCreate...");
		setContentView(R.layout.activity_publish_lushu);

		currentActivity = PublishTaskActivity.class;
		initView();
		fgManager = getSupportFragmentManager();
		fgTransaction = fgManager.beginTransaction();
		publishTask = new PublishTaskFragment();

		fgTransaction.replace(R.id.publish_body, publishTask);
		currentFg = publishTask;
		// Created once here and reused on each OK tap; onStop dismisses it if it is still showing.
		processingDialog = LocationNetWorkActivity.createLoadingDialog(this, "处理中。。。");
		fgTransaction.commitAllowingStateLoss();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    // Results are passed on to the shown fragment so it can handle them.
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
				// Apart from onStop, nothing in this class closes the dialog.
				processingDialog.show();
				// saveResource starts true, so the type is Type_LocRes unless the flag is set to
				// false.
				if(saveResource) { 
					intent.putExtra("type", AppContext.Type_LocRes);
				} else { 
					intent.putExtra("type", AppContext.Type_Scenery);
				}
				getApplicationContext().sendBroadcast(intent);
				
				break;
			}
		}
	};

	private void initView() {
		h_previous = (RelativeLayout) findViewById(R.id.h_previous);
		h_OK = (RelativeLayout) findViewById(R.id.h_ok);

		h_previous.setOnClickListener(menuClick);
		// OK is made visible here before it gets its listener.
		h_OK.setVisibility(View.VISIBLE);
		h_OK.setOnClickListener(menuClick);

		title = (TextView) findViewById(R.id.h_txt);

		title.setText("新建活动");

	}

}
