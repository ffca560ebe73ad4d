/*
 * Collects organisation certificate photos from the gallery or camera and uploads them for review.
 * The grid's list always starts with an "Add" entry at position 0 that opens the picker; other
 * positions offer deletion. fileList_newName holds only the real paths, and pressing OK sends them
 * through QQQUtil.processFileBeforeUpload. Its result reaches PicCompressHandler as Fail or a
 * "###"-joined path list, which is uploaded with MyHandler as the callback. On success MyHandler
 * opens MyOrgActivity and finishes; temp files are deleted whatever the outcome.
 */
package com.ixlevan.qqq.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.adapter.LocalSmallPicAdapter;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.util.QQQUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.PopupChangePicView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OrgAuthorizeActivity extends QQQActivity{
	RelativeLayout h_previous;
	RelativeLayout h_OK;
	TextView title;
	GridView picListView;

	TextView au_cate_yyzz ;

	float density;

	File tempFile;
	LayoutInflater layoutInflater;
	
	/**
	 * Sent as the "type" upload parameter; onCreate sets it after initView.
	 */
	String tagSelected = "";
	LocalSmallPicAdapter sm_adapter;  
	ArrayList<String> selectedPicList = new ArrayList<String>();
	/**
	 * Paths to upload: the photos the grid shows, without the "Add" entry.
	 */
	ArrayList<String> fileList_newName = new ArrayList<String>();
	
	private void initView() {
		root = (FrameLayout)findViewById(R.id.root);
		h_previous = (RelativeLayout)findViewById(R.id.h_previous);
		title = (TextView)findViewById(R.id.h_txt);
		h_OK = (RelativeLayout)findViewById(R.id.h_ok);
		title.setText("证件照上传");
		
		au_cate_yyzz = (TextView) findViewById(R.id.au_cate_sfz);
		picListView = (GridView) findViewById(R.id.au_pic_list);

		h_previous.setOnClickListener(menuClick);
		h_OK.setOnClickListener(menuClick);
		
		//显示选中的图片
		selectedPicList.clear();
		// Keeping "Add" first makes grid position 0 the picker entry; deletion is only offered for
		// positions above 0, so it stays.
		selectedPicList.add("Add");
		sm_adapter = new LocalSmallPicAdapter(getApplicationContext(), selectedPicList);
		picListView = (GridView) findViewById(R.id.au_pic_list);
		picListView.setAdapter(sm_adapter);
		sm_adapter.notifyDataSetChanged();
		layoutInflater = LayoutInflater.from(this);
		picListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					getPhoto(view);
				} else {
					final int spos = position;
					new AlertDialog.Builder(OrgAuthorizeActivity.this, AlertDialog.THEME_HOLO_LIGHT)
					.setTitle("删除这张照片？").setPositiveButton("是的",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// The path is read from the grid before its removal; e.g. grid [Add,
							// a, b], tap 2: "b" leaves the upload list by value, then index 2
							// leaves the grid, giving [Add, a].
							fileList_newName.remove(selectedPicList.get(spos));
							selectedPicList.remove(spos);
							sm_adapter.notifyDataSetChanged();
						}
					}).setNegativeButton("不，留着",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					}).show();
				}
			}
		});
	}

	View.OnClickListener menuClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.h_previous:
				finish();
				break;
			case R.id.h_ok:
				// Upload needs at least one picked path.
				if (fileList_newName.size() < 1) {
					Toast.makeText(getApplicationContext(), "请上传证件照片", Toast.LENGTH_SHORT).show();
				} else {
					// The dialog stays open until PicCompressHandler reports a failure or
					// MyHandler receives the upload reply.
					processingDialog = LocationNetWorkActivity.createLoadingDialog(OrgAuthorizeActivity.this, "处理中。。。");
					processingDialog.show();
					//process image
					QQQUtil.processFileBeforeUpload(fileList_newName, new PicCompressHandler(OrgAuthorizeActivity.this));
					// The grid data is reset here, while the upload list is kept until
					// PicCompressHandler clears it.
					selectedPicList.clear();
					selectedPicList.add("Add");
				}
				break;
			default:
				break;
			}
		}
	};

	private void getPhoto(View v) {
		// A fresh timestamped path for the camera to write to; a camera result adds this same path
		// to both lists.
		tempFilePath = QQQApplication.ImageRootPath + "/qqqtemp" + String.valueOf(System.currentTimeMillis()) + ".jpg";
		new PopupChangePicView(this, root, 3, tempFilePath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results change the lists; a cancelled pick leaves both as they were.
		if (resultCode == RESULT_OK && resultCode == RESULT_OK) {
			if (requestCode == PHOTO_REQUEST_GALLERY) {
				Bundle bundle = data.getBundleExtra("picSelected");
				ArrayList<String> tempList = bundle.getStringArrayList("picSelected");
				// A gallery result is added to the upload list as to the grid list.
				if (tempList != null && !tempList.isEmpty()) {
					fileList_newName.addAll(tempList);
					selectedPicList.addAll(tempList);
				}
			} else if (requestCode == PHOTO_REQUEST_CAMERA) {
				// A camera shot is added to the upload list as to the grid list.
				fileList_newName.add(tempFilePath);
				selectedPicList.add(tempFilePath);
			}
			// Both result types refresh the grid so new photos appear after "Add".
			sm_adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authorize_org);
		initView();
		tagSelected = AppContext.Authorize_ID_type_04;
	}
	
	/**
	 * Handles the upload reply: the dialog is closed first, then success or failure is reported.
	 */
	static class MyHandler extends Handler {
		WeakReference<OrgAuthorizeActivity> mActivityReference; 

		MyHandler(OrgAuthorizeActivity activity) { 
			mActivityReference = new WeakReference<OrgAuthorizeActivity>(activity); 
		} 

		@Override 
		public void handleMessage(Message msg) { 
			final OrgAuthorizeActivity activity = mActivityReference.get(); 
			try {
				if (activity != null) {
					activity.closeProcessingDialog();
					String status = (String) msg.obj;
					JSONObject h = new JSONObject(status);
					if (AppContext.Success.equalsIgnoreCase(h.getString("status"))) {
						Toast.makeText(activity, "上传成功，请等待审核", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(activity, MyOrgActivity.class);
						activity.startActivity(intent);
						activity.finish();
					} else {
						Toast.makeText(activity, "上传失败，请稍候再试", Toast.LENGTH_SHORT).show();
					}
					// 删除临时文件
					QQQUtil.deleteAllTempFile();
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (activity != null) {
					Toast.makeText(activity, "上传失败，请稍候再试", Toast.LENGTH_SHORT).show();
					// 删除临时文件
					QQQUtil.deleteAllTempFile();
				}
			}
		}
	}
	
	/**
	 * Receives the compression result and either reports failure or starts the upload.
	 */
	static class PicCompressHandler extends Handler {
		WeakReference<OrgAuthorizeActivity> mActivityReference; 

		PicCompressHandler(OrgAuthorizeActivity activity) { 
			mActivityReference = new WeakReference<OrgAuthorizeActivity>(activity); 
		} 

		@Override 
		public void handleMessage(Message msg) { 
			final OrgAuthorizeActivity activity = mActivityReference.get(); 
			if (activity != null) {
				try {
					String status = (String) msg.obj;
					if (AppContext.Fail.equalsIgnoreCase(status)) {
						activity.closeProcessingDialog();
						// The grid list was already reset when OK was pressed, so after a failure
						// the user must pick the photos again.
						activity.fileList_newName.clear();
						activity.sm_adapter.notifyDataSetChanged();
						// 删除临时文件
						QQQUtil.deleteAllTempFile();
						Toast.makeText(activity, "上传失败，请稍候再试", Toast.LENGTH_SHORT).show();
					} else {
						// Empty pieces are skipped: "/x/a.jpg######/x/b.jpg" splits into three
						// parts, the middle one empty, so two files are uploaded.
						String[] files = status.split("###");
						ArrayList<String> newfileList = new ArrayList<String>();
							for (int i = 0; i < files.length; i++) {
								if (StringUtil.isNotEmpty(files[i])) {
									newfileList.add(files[i]);
								}
							}
							Map<String, String> params = new HashMap<String, String>();
							params.put("type"/* cert_type 证件类型 */, activity.tagSelected);
							String url = AppContext.URL_Host + "updateOrgCertInfo";
							// The dialog stays up until MyHandler gets this upload's reply.
							new HttpConnectionUtil(activity).uploadFiles(url, params, newfileList, new MyHandler(activity));
							// Both lists are reset once the upload starts, leaving only "Add" in
							// the grid.
							activity.selectedPicList.clear();
							activity.selectedPicList.add("Add");
							activity.fileList_newName.clear();
							activity.sm_adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	//系统内存释放解决
		@Override
		protected void onDestroy() {
			super.onDestroy();
			// Frees the images held by the grid's views when the screen ends.
			releaseImageMemory(picListView); // activity结束时释放内存
		}
	
}
