/*
 * Lets the user write a complaint about a local resource, attach photos from the gallery or the
 * camera, and send it all to the server. selectedPicList backs the photo grid and keeps an "Add"
 * entry at index 0, while fileList_newName holds only the real paths to upload. With photos,
 * submitting first passes the paths to QQQUtil.processFileBeforeUpload, and FileCompressHander
 * starts the upload when that reports back; without photos the upload starts at once. UploadHander
 * reads the server's JSON reply, closes the progress dialog and, on success, moves to the resource
 * detail screen.
 */
package com.ixlevan.qqq.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LocalResComplainActivity extends QQQActivity {
	RelativeLayout prev;
	RelativeLayout submit;
	TextView title;
	
	GridView pic_list;
	/**
	 * Index 0 is the "Add" cell and the rest are image paths; the adapter is built on this list,
	 * so it is changed in place and followed by notifyDataSetChanged.
	 */
	ArrayList<String> selectedPicList = new ArrayList<String>();
	/**
	 * The same paths as selectedPicList without the "Add" entry; this is the list that is sent for
	 * upload.
	 */
	ArrayList<String> fileList_newName = new ArrayList<String>();
	LocalSmallPicAdapter sm_adapter;
	
	EditText note_input;
	/**
	 * Comes from the launching intent; it is sent as locResId and handed back to the detail screen
	 * under "id".
	 */
	String localResId = "";
	
	/**
	 * Filled by the submit click and read later by FileCompressHander through activity.params, so
	 * both upload paths send the same fields.
	 */
	Map<String, String> params = new HashMap<String, String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_localres_complain);
		initView();
		localResId = getIntent().getStringExtra("localResId");
		currentActivity = LocalResComplainActivity.class;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && resultCode == Activity.RESULT_OK) {
			if (requestCode == PHOTO_REQUEST_GALLERY) {
				
				// A gallery result replaces the whole selection instead of appending to it; a null
				// or empty list keeps the previous selection.
				Bundle bundle = data.getBundleExtra("picSelected");
				ArrayList<String> sFiles = bundle
						.getStringArrayList("picSelected");
				if (sFiles != null && sFiles.size() > 0) {
					selectedPicList.clear();
					selectedPicList.add("Add");
					selectedPicList.addAll(sFiles);
					
					fileList_newName.clear();
					for(String fullName : sFiles){
						fileList_newName.add(fullName);
					}
				}

			} else if (requestCode == PHOTO_REQUEST_CAMERA) {
				// A camera result also replaces the selection, here with the single file at
				// tempFilePath, which the grid's add cell set before opening the picker.
				selectedPicList.clear();
				selectedPicList.add("Add");
				selectedPicList.add(tempFilePath);
				fileList_newName.clear();
				fileList_newName.add(tempFilePath);
			}
			sm_adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		selectedPicList.clear();
		releaseImageMemory(pic_list);
	}
	
	// 初始化View
	private void initView() {
		root = (FrameLayout) findViewById(R.id.root);
		prev = (RelativeLayout) findViewById(R.id.h_back);
		title = (TextView) findViewById(R.id.h_txt);
		title.setText("\u6295\u8bc9\u865a\u5047\u8d44\u6e90");
		
		note_input = (EditText) findViewById(R.id.complain_txt);
		pic_list = (GridView) findViewById(R.id.complain_pic_list);
		submit = (RelativeLayout) findViewById(R.id.complain_submit);
		
		prev.setOnClickListener(click);
		submit.setOnClickListener(click);
		
		sm_adapter = new LocalSmallPicAdapter(getApplicationContext(), selectedPicList);
		// The click handler treats position 0 as "add a photo" and any other position as "delete
		// this photo", so this entry must stay first.
		selectedPicList.add("Add");
		pic_list.setAdapter(sm_adapter);
		sm_adapter.notifyDataSetChanged();
		pic_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if(position == 0){
							// 第一项用于添加图片
							tempFilePath = QQQApplication.ImageRootPath + "/qqqtemp" + String.valueOf(System.currentTimeMillis()) + ".jpg";
							new PopupChangePicView(LocalResComplainActivity.this, root, 9, tempFilePath);
						} else {
							// 其余项点击后删除图片
							final int spos = position;
							new AlertDialog.Builder(
									LocalResComplainActivity.this,AlertDialog.THEME_HOLO_LIGHT) 
									.setTitle("\u5220\u9664\u8fd9\u5f20\u7167\u7247\uff1f")
									.setPositiveButton("\u662f\u7684",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// The path is removed by value before its grid entry
													// is removed by index; in the other order, spos
													// would point at the wrong entry. A path that was
													// selected twice loses only its first copy here.
													fileList_newName.remove(selectedPicList.get(spos));
													selectedPicList.remove(spos);
													sm_adapter.notifyDataSetChanged();
												}
											})
									.setNegativeButton("\u4e0d\uff0c\u7559\u7740",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											}).show(); // 显示对话框
						}
					}
				});
	}

	View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.h_back:
				finish();
				break;
			case R.id.complain_submit:
				String neirong = note_input.getText().toString();
				// Empty text stops the submit with a toast, and nothing is sent.
				if (StringUtil.isNullOrEmpty(neirong)) {
					Toast.makeText(getApplicationContext(), "\u8bf7\u8f93\u5165\u8981\u6295\u8bc9\u662f\u5177\u4f53\u5185\u5bb9", Toast.LENGTH_SHORT).show();
					return;
				}
				
				params.put("locResId", localResId);
				// The note goes through StringUtil.getMaxString with a limit of 499.
				params.put("note", StringUtil.getMaxString(note_input.getText().toString(),499));
				// A loading dialog is created only while the field is null; the handlers close it
				// through closeProcessingDialog.
				if(processingDialog == null){
					processingDialog = LocationNetWorkActivity.createLoadingDialog(LocalResComplainActivity.this, "\u5904\u7406\u4e2d\u3002\u3002\u3002");
					processingDialog.show();
				}
				
				// 有图片时先处理图片再上传
				if(fileList_newName!= null && !fileList_newName.isEmpty()){
					// The processing result arrives later in FileCompressHander, which starts the
					// upload. The grid is rebuilt from fileList_newName right after this call.
					QQQUtil.processFileBeforeUpload(fileList_newName,new FileCompressHander(LocalResComplainActivity.this));
					selectedPicList.clear();
					selectedPicList.add("Add");
					selectedPicList.addAll(fileList_newName);
					sm_adapter.notifyDataSetChanged();
				} else {
					String url = AppContext.URL_Host + "createLocalResComplain";
					HttpConnectionUtil huf = new HttpConnectionUtil(getApplicationContext());
					// With no photos, a null file list is sent and the reply goes straight to
					// UploadHander.
					huf.uploadFiles(url, params, null,new UploadHander(LocalResComplainActivity.this));
				}
				break;
			}
		}
	};
	
	/**
	 * The handler is static and holds the activity through a WeakReference, so a late reply does
	 * not keep a closed screen in memory; if the activity is gone, the reply is dropped.
	 */
	static class UploadHander extends Handler{
		WeakReference<LocalResComplainActivity> mActivityReference;
		UploadHander(LocalResComplainActivity ac){
			mActivityReference= new WeakReference<LocalResComplainActivity>(ac);
		}
		
		@Override
		public void handleMessage(Message msg) {
			final LocalResComplainActivity activity = mActivityReference.get();
			try{
				if (activity != null) {
					activity.closeProcessingDialog();
					// msg.obj must be a JSON string with a "status" field. A null, non-string or
					// malformed reply throws and falls into the catch block, which shows the
					// failure toast.
					String status=(String)msg.obj;
					JSONObject h=new JSONObject(status);
					if(AppContext.Success.equalsIgnoreCase(h.getString("status"))){
						Toast.makeText(activity, "\u53d1\u9001\u6210\u529f\uff0c\u6211\u4eec\u4f1a\u5c3d\u5feb\u5904\u7406\u3002", Toast.LENGTH_SHORT).show();
						// On success this screen closes and the detail screen opens for the same
						// id. Temp files are deleted on every outcome.
						activity.finish();
						Intent i = new Intent(activity, LocalResDetailActivity.class);
						i.putExtra("id",activity.localResId);
						activity.startActivity(i);
					}else{
						Toast.makeText(activity, "\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", Toast.LENGTH_SHORT).show();
					}
					QQQUtil.deleteAllTempFile();
				}
			}catch(Exception e){
				if (activity != null) {
					Toast.makeText(activity, "\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", Toast.LENGTH_SHORT).show();
					QQQUtil.deleteAllTempFile();
				}
			}
		}
	}
	
	static class FileCompressHander extends Handler{
		WeakReference<LocalResComplainActivity> mActivityReference;
		FileCompressHander(LocalResComplainActivity ac){
			mActivityReference= new WeakReference<LocalResComplainActivity>(ac);
		}
		
		@Override
		public void handleMessage(Message msg) {
			LocalResComplainActivity activity = mActivityReference.get();
			if(activity != null){
				String result = (String)msg.obj;
				// Any result other than AppContext.Fail is read as paths joined by "###", with
				// empty pieces dropped. For example, "###a.jpg###b.jpg" splits into "", "a.jpg"
				// and "b.jpg", which leaves [a.jpg, b.jpg].
				if(!AppContext.Fail.equalsIgnoreCase(result)){
					String[] files = result.split("###");
					ArrayList<String> newfileList = new ArrayList<String>();
					for(int i = 0; i < files.length; i++){
						if(StringUtil.isNotEmpty(files[i])){
							newfileList.add(files[i]);
						}
					}
					
					String url = AppContext.URL_Host + "createLocalResComplain";
					HttpConnectionUtil huf = new HttpConnectionUtil(activity);
					huf.uploadFiles(url, activity.params, newfileList,new UploadHander(activity));
				} else {
					// If processing fails, no upload is made: the dialog closes, temp files are
					// deleted and a failure toast is shown.
					activity.closeProcessingDialog();
					QQQUtil.deleteAllTempFile();
					Toast.makeText(activity, "\u53d1\u5e03\u5931\u8d25\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
