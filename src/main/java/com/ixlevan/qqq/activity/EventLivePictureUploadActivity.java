/*
 * Lets the user pick photos from the gallery or camera, write a note and upload both to an event.
 * Grid position 0 is always an "Add" tile; selectedPicList drives the grid and fileList_newName
 * holds only the paths to upload. Save checks the note and files, fills params and calls
 * processFileBeforeUpload, which reports the compressed paths to FileCompressHandler; that handler
 * starts the upload and resets the selection, and UploadHandler closes the dialog, reports the
 * result and deletes temp files.
 */
package com.ixlevan.qqq.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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
import com.ixlevan.qqq.view.ImageHolder;
import com.ixlevan.qqq.view.PopupChangePicView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EventLivePictureUploadActivity extends QQQActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_live_upload);
		
		currentActivity = EventLivePictureUploadActivity.class;
		
		layoutInflater = LayoutInflater.from(this);
		
		Intent intent = getIntent();
		taskId = intent.getStringExtra("taskId");
		taskName = intent.getStringExtra("taskName");
		
		initView();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus && picHeight == 0){
			picHeight = pic_list.getHeight();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			if (resultCode == Activity.RESULT_OK) {
				// A gallery result replaces the whole selection instead of appending; a null or
				// empty list keeps the old one.
				if (requestCode == PHOTO_REQUEST_PUBLISH_GALLERY) {

					Bundle b = data.getBundleExtra("picSelected");
					ArrayList<String> selectedFiles = b.getStringArrayList("picSelected");
					if(selectedFiles != null && selectedFiles.size() > 0){
						selectedPicList.clear();
						selectedPicList.add("Add");
						selectedPicList.addAll(selectedFiles);
						sm_adapter.notifyDataSetChanged();
						
						fileList_newName.clear();
						for (String fullName : selectedFiles) {
							fileList_newName.add(fullName);
						}
					}
				} else if (requestCode == PHOTO_REQUEST_PUBLISH_CAMERA) {
					
					// A camera result replaces the selection with the single file written to
					// tempFilePath, which was set when Add was tapped.
					selectedPicList.clear();
					selectedPicList.add("Add");
					selectedPicList.add(tempFilePath);
					
					fileList_newName.clear();
					fileList_newName.add(tempFilePath);
				}
				
				// More than four files doubles the grid height: 5 files with picHeight 200 give
				// 400, while 1 to 4 give 200.
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)pic_list.getLayoutParams();
				if(fileList_newName.size() > 4){
					layoutParams.height = picHeight*2;
					pic_list.setLayoutParams(layoutParams);
				}else{
					layoutParams.height = picHeight;
					pic_list.setLayoutParams(layoutParams);
				}
				sm_adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Zero means pic_list has not been measured yet.
	 */
	int picHeight = 0;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		selectedPicList.clear();
		selectedPicList = null;
		fileList_newName.clear();
		fileList_newName = null;
		releaseImageMemory(picListView);
	}
	
	private void initView(){
		root = (FrameLayout) findViewById(R.id.root);
		h_previous = (RelativeLayout) findViewById(R.id.h_previous);
		h_OK = (RelativeLayout) findViewById(R.id.save);
		title = (TextView) findViewById(R.id.h_txt);
		pic_list = (LinearLayout) findViewById(R.id.pic_list);
		desc_txt = (TextView) findViewById(R.id.tr_u_desc);
		
		title.setText(taskName);
		
		h_previous.setOnClickListener(menuClick);
		h_OK.setOnClickListener(menuClick);
		
		// The adapter shares selectedPicList, so list changes appear after notifyDataSetChanged;
		// "Add" is added before the adapter is set so the grid starts with one tile.
		sm_adapter = new LocalSmallPicAdapter(getApplicationContext(), selectedPicList);
		picListView = (GridView) findViewById(R.id.tr_u_pic_list);
		selectedPicList.add("Add");
		picListView.setAdapter(sm_adapter);
		sm_adapter.notifyDataSetChanged();
		// Cells moved to the scrap heap drop their drawable; each cell's tag must be an
		// ImageHolder.
		picListView.setRecyclerListener(new AbsListView.RecyclerListener(){

			@Override
			public void onMovedToScrapHeap(View view) {
				ImageHolder holder = (ImageHolder) view.getTag();
				holder.nView.setImageDrawable(null);
			}
		});
		picListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				hideInputKeyboard();
				// Tapping Add makes a new timestamped temp path each time and keeps it for the
				// camera result.
				if (position == 0) {
					tempFilePath = QQQApplication.ImageRootPath+"/qqqtemp"+String.valueOf(System.currentTimeMillis())+".jpg";
					new PopupChangePicView(EventLivePictureUploadActivity.this, root, 9, tempFilePath);
				} else {
					final int selectedPos = position;
					
					new AlertDialog.Builder(EventLivePictureUploadActivity.this, AlertDialog.THEME_HOLO_LIGHT)
				    .setTitle("删除这张照片？")
				    .setPositiveButton("是的", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) { 
				        	// The path is removed from fileList_newName by value before the grid
				        	// entry is removed by index, since the value lookup needs the entry
				        	// still present.
				        	fileList_newName.remove(selectedPicList.get(selectedPos));
				        	selectedPicList.remove(selectedPos);
							sm_adapter.notifyDataSetChanged();
				        }
				     })
				    .setNegativeButton("不，留着", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) { 
				            dialog.dismiss();
				        }
				     }).show();
				}
			}
		});
	}
	
	/**
	 * "Add" followed by the chosen paths; fileList_newName below holds the same paths without
	 * "Add".
	 */
	ArrayList<String> selectedPicList = new ArrayList<String>();
	ArrayList<String> fileList_newName = new ArrayList<String>();
	
	String taskId = "";
	String taskName = "";
	
	LayoutInflater layoutInflater;
	// 图片查看适配器
	LocalSmallPicAdapter sm_adapter;
	PopupWindow mPlacePopup;
	GridView picListView;
	TextView desc_txt;
	
	RelativeLayout h_previous;
	RelativeLayout h_OK;
	LinearLayout pic_list;
	
	TextView title;
	
	/**
	 * Kept as a field so FileCompressHandler can read it after compression; keys are overwritten
	 * on each save.
	 */
	Map<String, String> params = new HashMap<String, String>();
	View.OnClickListener menuClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.h_previous:
				finish();
				overridePendingTransition(R.anim.alphain, R.anim.alphout);
				break;
			case R.id.save:
				hideInputKeyboard();
				String note = desc_txt.getText().toString();
				// An empty note stops with a toast; a longer note is cut to its first 500
				// characters, e.g. 620 to 500, and trimmed only afterwards.
				if (StringUtil.isNullOrEmpty(note)) {
					Toast.makeText(getApplicationContext(), "请输入点描述信息",
							Toast.LENGTH_SHORT).show();
					break;
				}else{
					if (note.length() > 500) {
						note = note.substring(0, 500);
					}
				}
				
				// At least one file is required.
				if (fileList_newName.isEmpty()) {
					Toast.makeText(getApplicationContext(), "请选择一些图片", Toast.LENGTH_SHORT)
							.show();
					break;
				}
				
				params.put("note",note.trim());
				// Location and date keys go out as empty strings; eventId is the taskId from the
				// intent.
				params.put("country", "");
				params.put("adminAreaLevel1", "");
				params.put("adminAreaLevel2", "");
				params.put("adminAreaLevel3", "");
				params.put("adminAreaLevel4", "");
				params.put("adminAreaLevel5", "");
				params.put("date", "");
				params.put("eventId", taskId);

				// The dialog stays open through compression and upload, until UploadHandler or a
				// compression failure closes it.
				processingDialog = LocationNetWorkActivity
						.createLoadingDialog(EventLivePictureUploadActivity.this, "处理中。。。");
				processingDialog.show();
				QQQUtil.processFileBeforeUpload(fileList_newName,new FileCompressHandler(EventLivePictureUploadActivity.this));
				break;
			}
		}

	};

	/**
	 * Expects msg.obj as a JSON string with "status": success toasts and finishes, anything else
	 * toasts failure and stays. Temp files are deleted in every case, including when parsing
	 * throws.
	 */
	static class UploadHandler extends Handler {

		WeakReference<EventLivePictureUploadActivity> mActivityReference;

		UploadHandler(EventLivePictureUploadActivity activity) {
			mActivityReference = new WeakReference<EventLivePictureUploadActivity>(activity);
		}

		public void handleMessage(Message msg) {
			EventLivePictureUploadActivity activity = mActivityReference.get();
			try {
				if(activity != null){
					activity.closeProcessingDialog();
					String status = (String) msg.obj;
					JSONObject result = new JSONObject(status);
					if(AppContext.Success.equalsIgnoreCase(result.getString("status"))){
						Toast.makeText(activity, "上传成功", Toast.LENGTH_SHORT).show();
						activity.finish();
					}else{
						Toast.makeText(activity, "上传失败，请稍候再试", Toast.LENGTH_SHORT).show();
					}
					QQQUtil.deleteAllTempFile();
				}
			} catch (Exception e) {
				if(activity != null){
					QQQUtil.deleteAllTempFile();
					Toast.makeText(activity, "上传失败，请稍候再试", Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

	/**
	 * The reply is either the Fail marker or paths joined by "###"; empty pieces are dropped, so
	 * "a.jpg###b.jpg###" gives [a.jpg, b.jpg].
	 */
	static class FileCompressHandler extends Handler {

		WeakReference<EventLivePictureUploadActivity> mActivityReference;

		FileCompressHandler(EventLivePictureUploadActivity activity) {
			mActivityReference = new WeakReference<EventLivePictureUploadActivity>(activity);
		}

		public void handleMessage(Message msg) {
			EventLivePictureUploadActivity activity = mActivityReference.get();
			try {
				if(activity != null){
					String response = (String) msg.obj;

					if(!AppContext.Fail.equalsIgnoreCase(response))
					{
						String[] filePaths = response.split("###");
						ArrayList<String> compressedList = new ArrayList<String>();
						for (int i = 0; i < filePaths.length; i++) {
							if(StringUtil.isNotEmpty(filePaths[i])){
								compressedList.add(filePaths[i]);
							}
						}
						String url = AppContext.URL_Host + "uploadEventRealPic";
						HttpConnectionUtil conn = new HttpConnectionUtil(activity);
						// The upload sends the params filled at save along with the compressed
						// paths.
						conn.uploadFiles(url,activity. params, compressedList, new UploadHandler(activity));
						// Clears the grid back to the "Add" tile and empties fileList_newName.
						activity.selectedPicList.clear();
						activity.selectedPicList.add("Add");
						activity.fileList_newName.clear();
						activity.sm_adapter.notifyDataSetChanged();
					}else{
						// On failure the selection is kept, so the user can save again.
						activity.closeProcessingDialog();
						QQQUtil.deleteAllTempFile();
						Toast.makeText(activity, "上传失败，请稍候再试", Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
			}
		}

	}
	
}
