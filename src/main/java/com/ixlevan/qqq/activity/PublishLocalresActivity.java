/*
 * First step of publishing a local resource: it collects a title, description, requirement text
 * and up to nine pictures, then opens PublishLocalresSaveActivity. The type comes from the intent
 * extra "localResType", defaulting to the job type, and sets the header title. When "localResId"
 * is given, onResume fetches that resource once and MyHandler fills the three text fields. Gallery
 * and camera results come back through onActivityResult and are added both to selectedPicList,
 * which backs the grid, and to the inherited fileList_newName, which the Next check reads. Grid
 * item 0 is an "Add" tile, so real pictures start at position 1.
 */
package com.ixlevan.qqq.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.adapter.LocalSmallPicAdapter;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.PopupChangePicView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PublishLocalresActivity extends QQQActivity {
	RelativeLayout func1, func2,  addressSelectImg,dateSelectImg,cate_zs,cate_xd,
			cate_yg,cate_dqg,p_address;
	ImageView func1Img, func2Img;
	TextView title;
	EditText p_title, p_desc_res, p_requ_res;
	GridView picListView;
	LocalSmallPicAdapter sm_adapter;
	/**
	 * Grid data; index 0 always holds the "Add" placeholder, so the size is one more than the
	 * number of pictures.
	 */
	ArrayList<String> selectedPicList = new ArrayList<String>();
	LinearLayout pic_list;
	/**
	 * Resource type; it selects the header title and is put into the prompt texts.
	 */
	String tagSelected = "";
	/**
	 * When not empty, this is the id of an existing resource whose text is loaded into the form.
	 */
	String localResId ="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("PublishLocalresActivity", "onCreate...");

		setContentView(R.layout.activity_publish_localres1);
		currentActivity = PublishLocalresActivity.class;
		tagSelected = getIntent().getStringExtra("localResType");
		localResId = getIntent().getStringExtra("localResId");
		if (StringUtil.isNullOrEmpty(tagSelected)) {
			tagSelected = AppContext.Type_LocRes_job;
		}
		initView();
		// The inherited picture list is emptied at creation so that the picture check on Next
		// starts from nothing.
		fileList_newName.clear();

	}

	@Override
	protected void onResume() {
		super.onResume();

		if (StringUtil.isNotEmpty(localResId)) {
			String url = AppContext.URL_Host + "getLocalRes";
			Map<String, String> params = new HashMap<String, String>();
			params.put("localResId", localResId);
			new HttpConnectionUtil(getApplicationContext()).asyncConnect(url,
					HttpConnectionUtil.POST, params, new MyHandler(this,"loadDetail"));
			// Clearing the id after sending the request means the load runs once, so later
			// resumes, such as returning from the photo picker, do not overwrite what the user
			// typed.
			localResId="";
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled results are ignored; for an OK result, the grid is refreshed whichever request
		// code it carries.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == PHOTO_REQUEST_PUBLISH_GALLERY) {

				Bundle bundleFromPhotoSelector = data
						.getBundleExtra("picSelected");

				ArrayList<String> sFiles = bundleFromPhotoSelector
						.getStringArrayList("picSelected");
				if (sFiles != null && sFiles.size() > 0) {
					selectedPicList.addAll(sFiles);
					for (String fullName : sFiles) {
						fileList_newName.add(fullName);
					}
				}
			} else if (requestCode == PHOTO_REQUEST_PUBLISH_CAMERA) {
				// tempFilePath was set just before the picker popup opened, so a camera shot is
				// expected at that path.
				selectedPicList.add(tempFilePath);
				fileList_newName.add(tempFilePath);
			}
			sm_adapter.notifyDataSetChanged();
		}
	}

	View.OnClickListener menuClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideInputKeyboard();
			switch (v.getId()) {
			case R.id.h_func1:
				finish();
				break;

			case R.id.h_func2: {
				// The checks run in order (title, description, at least one picture), and only the
				// first one that fails shows a toast.
				if (StringUtil.isNullOrEmpty(p_title.getText().toString())) {
					Toast.makeText(getApplicationContext(),
							"请输入" + tagSelected + "的标题", Toast.LENGTH_SHORT)
							.show();
				} else if (StringUtil
						.isNullOrEmpty(p_desc_res.getText().toString())) {
					Toast.makeText(getApplicationContext(),
							"请输入" + tagSelected + "的具体内容",
							Toast.LENGTH_SHORT).show();

				} else if (fileList_newName.isEmpty()) {
					Toast.makeText(getApplicationContext(), "请选择一些图片",
							Toast.LENGTH_SHORT).show();
				} else {
					Intent i = new Intent(getApplicationContext(),
							PublishLocalresSaveActivity.class);
					i.putExtra("title", title.getText().toString());
					i.putExtra("tagSelected", tagSelected);
					i.putExtra("resTitle", p_title.getText().toString());
					// Description and requirement pass through StringUtil.getMaxString with limits
					// of 499 and 200; only text goes in the intent, not the pictures.
					i.putExtra("desc",
							StringUtil.getMaxString(p_desc_res.getText()
									.toString(), 499));
					i.putExtra(
							"requirement",
							StringUtil.getMaxString(p_requ_res.getText()
									.toString(), 200));
					
					startActivity(i);
				}
			}
				break;
			default:
				break;
			}
		}
	};

	private void initView() {
		root = (FrameLayout) findViewById(R.id.root);

		func1 = (RelativeLayout) findViewById(R.id.h_func1);
		func2 = (RelativeLayout) findViewById(R.id.h_func2);

		func1Img = (ImageView) findViewById(R.id.h_func1_img);
		func2Img = (ImageView) findViewById(R.id.h_func2_img);
		title = (TextView) findViewById(R.id.h_txt);

		p_title = (EditText) findViewById(R.id.p_title_val);
		p_desc_res = (EditText) findViewById(R.id.p_desc_res);
		p_requ_res = (EditText) findViewById(R.id.p_requ_res);
		pic_list = (LinearLayout) findViewById(R.id.pic_list);
		picListView = (GridView) findViewById(R.id.publish_pic_list);

		
		// Comparisons ignore case; a type matching none of these leaves the header text from the
		// layout.
		if(AppContext.Type_LocRes_job.equalsIgnoreCase(tagSelected)){
			title.setText("添加短期工");
		}else if(AppContext.Type_LocRes_guide.equalsIgnoreCase(tagSelected)){
			title.setText("添加伴游");
		}else if(AppContext.Type_LocRes_car.equalsIgnoreCase(tagSelected)){
			title.setText("添加交通");
		}else if(AppContext.Type_LocRes_food.equalsIgnoreCase(tagSelected)){
			title.setText("添加美食");
		}else if(AppContext.Type_LocRes_house.equalsIgnoreCase(tagSelected)){
			title.setText("添加住宿");
		}
		
		func1Img.setImageDrawable(getResources().getDrawable(
				R.drawable.ic_cancel));
		func2Img.setImageDrawable(getResources().getDrawable(
				R.drawable.ic_next));

		func1.setOnClickListener(menuClick);
		func2.setOnClickListener(menuClick);

		sm_adapter = new LocalSmallPicAdapter(getApplicationContext(),
				selectedPicList);
		// first entry is the "add picture" tile
		selectedPicList.add("Add");
		picListView.setAdapter(sm_adapter);

		sm_adapter.notifyDataSetChanged();
		picListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				hideInputKeyboard();
				if (pos == 0) {
					// Because "Add" counts in the size, the test size < 10 allows nine pictures;
					// with three pictures the size is 4, so the popup is told 10 - 4 = 6 more may
					// be picked.
					if (selectedPicList.size() < 10) {
						// Each camera target gets a new file name built from the current time in
						// milliseconds.
						tempFilePath = QQQApplication.ImageRootPath + "/qqqtemp"
								+ String.valueOf(System.currentTimeMillis())
								+ ".jpg";

						new PopupChangePicView(PublishLocalresActivity.this,
								root,
								10 - selectedPicList.size(),
								tempFilePath);
					}
				} else {
					// The position is copied into a final local so the dialog listener can use it.
					final int spos = pos;
					new AlertDialog.Builder(PublishLocalresActivity.this,
							AlertDialog.THEME_HOLO_LIGHT).setTitle("删除这张照片？")
							.setPositiveButton("是的", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The path is read from selectedPicList at spos before that
									// entry is removed, so the by-value removal from
									// fileList_newName must come first; remove(Object) drops only
									// the first equal path.
									fileList_newName.remove(selectedPicList.get(spos));
									selectedPicList.remove(spos);
									sm_adapter.notifyDataSetChanged();

								}
							}).setNegativeButton("不，留着", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).show();

				}
			}
		});

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// The title's soft keyboard is requested 100 ms after the window gains focus, on the
			// timer's thread; the task cancels its timer after this single run.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					InputMethodManager inputManager = (InputMethodManager) p_title
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(p_title, 0);
					timer.cancel();
				}
			}, 100);
		}
	}

	/**
	 * type picks which reply is parsed; only "loadDetail" is handled, and any other value does
	 * nothing.
	 */
	static class MyHandler extends Handler {
		String type = "";
		WeakReference<PublishLocalresActivity> mActivityReference;

		MyHandler(PublishLocalresActivity activity,String t) {
			mActivityReference = new WeakReference<PublishLocalresActivity>(activity);
			type=t;
		}

		@Override
		public void handleMessage(final Message msg) {
			PublishLocalresActivity activity = mActivityReference.get();
			if (activity != null) {
				String response = (String) msg.obj;
				try {
					if("loadDetail".equalsIgnoreCase(type)){
							RespData list = HttpConnectionUtil.parseDataStr(response);
							Log.i("localResDetail", "handler ");
							if (AppContext.Success.equalsIgnoreCase(list.status)) {
								// Only the first body entry is read; a missing entry throws and is
								// logged below, leaving the fields unchanged.
								JSONObject b1=list.body1List.getJSONObject(0);
								activity.p_title.setText(JSONUtil.getStringValue(b1,"title"));
								activity.p_desc_res.setText(JSONUtil.getStringValue(b1,"note"));
								activity.p_requ_res.setText(JSONUtil.getStringValue(b1,"requirement"));
							}
					}
				} catch (Exception e) {
					Log.e("", "" + e.getMessage());
				}
			}
		}
	}
}
