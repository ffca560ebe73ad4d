/*
 * Hosts PublishLocalResFragment as the body of a "new resource" screen with back and OK header
 * buttons. OK does not call the fragment directly: it sends a broadcast with action
 * "com.ixlevan.publish.save" and type AppContext.Type_LocRes to whatever receiver is registered
 * for it. Activity results are passed on to the current fragment. The processing dialog built in
 * onCreate is dismissed in onStop if it is still showing.
 */
package com.ixlevan.qqq.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.fragment.PublishLocalResFragment;

// 企业发布新资源
public class OrgPublishActivity extends QQQActivity {
	RelativeLayout h_previous, h_OK;
	ImageView funcImg;
	TextView title;
	PublishLocalResFragment publishLoalRes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("OrgPublishActivity", "onCreate...");
		setContentView(R.layout.activity_publish_org);
		this.currentActivity = OrgPublishActivity.class;
		
		initView();

		fgManager = getSupportFragmentManager();
		fgTransaction = fgManager.beginTransaction();

		publishLoalRes = new PublishLocalResFragment();
		fgTransaction.replace(R.id.publish_body, publishLoalRes);
		currentFg = publishLoalRes;

		// commitAllowingStateLoss lets the transaction go through even if the activity's state has
		// already been saved.
		fgTransaction.commitAllowingStateLoss();
		// The dialog is only created here; onStop dismisses it only if something else has shown
		// it.
		processingDialog = LocationNetWorkActivity.createLoadingDialog(OrgPublishActivity.this, "处理中。。。");
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each result is forwarded to currentFg, which onCreate set to the publish fragment, so
		// picker results reach it.
		currentFg.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStop() {
		if (processingDialog != null && processingDialog.isShowing()) {
			processingDialog.dismiss();
		}
		super.onStop();
	}

	private void initView() {
		h_previous 	= (RelativeLayout) findViewById(R.id.h_previous);
		h_OK 		= (RelativeLayout) findViewById(R.id.h_func);;
		title 		= (TextView) findViewById(R.id.h_txt);
		funcImg 	= (ImageView) findViewById(R.id.funcimg);

		title.setText("新资源");
        funcImg.setBackgroundResource(R.drawable.ic_ok);
        h_previous.setOnClickListener(menuClick);
        h_OK.setOnClickListener(menuClick);
	}
	
	View.OnClickListener menuClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The keyboard is hidden before either action, so it does not stay open over the next
			// screen or the save.
			hideInputKeyboard();
			Intent intent;
			switch (v.getId()) {
				case R.id.h_previous:
					OrgPublishActivity.this.finish();
					break;
				case R.id.h_func:
					intent = new Intent();
					intent.setAction("com.ixlevan.publish.save");
					intent.putExtra("type", AppContext.Type_LocRes);
					// Saving is triggered only through this app-wide broadcast; the type extra
					// tells receivers that the resource kind is local.
					getApplicationContext().sendBroadcast(intent);
					break;
			} 
		}
	};
}
