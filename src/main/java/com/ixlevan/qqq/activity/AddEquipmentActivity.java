/*
 * Collects a new equipment entry: a category tag, a description and at least one photo taken from
 * the gallery or the camera. On submit, the chosen files are first processed by
 * QQQUtil.processFileBeforeUpload. FileCompressHandler receives the resulting paths joined by
 * "###" and uploads them with the form fields to the addEquipment endpoint. UploadHandler then
 * reports the result, and temp files are deleted on every outcome. The grid list and the upload
 * list are kept apart: the grid's list starts with an "Add" placeholder cell, while the upload
 * list holds only real file paths.
 */
package com.ixlevan.qqq.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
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

public class AddEquipmentActivity extends QQQActivity {

	RelativeLayout h_previous, h_OK;
	TextView title, cate_jt_txt,cate_yy_txt,cate_tx_txt,cate_fh_txt,cate_other_txt;
	EditText desc_equip;
	LayoutInflater layoutInflater;
	LinearLayout pic_list;
	GridView picListView;
	/**
	 * Pixel height of one row of the picture area, captured on the first focus gain after layout;
	 * it stays 0 until then.
	 */
	int picHeight = 0;
	/**
	 * Backs the grid, and index 0 is always the "Add" placeholder, which is why a tap at position
	 * 0 opens the picker and not a delete prompt.
	 */
	ArrayList<String> selectedPicList = new ArrayList<String>();
	/**
	 * Paths that will actually be processed and uploaded; unlike selectedPicList it never contains
	 * the "Add" entry.
	 */
	ArrayList<String> fileList_newName = new ArrayList<String>();
	LocalSmallPicAdapter sm_adapter;
	/**
	 * Holds one category value at a time, set by tagClick and sent as the "tag" parameter.
	 */
	String tagSelected = "";
	RelativeLayout cate_jt,cate_yy,cate_tx,cate_fh,cate_other;
	RelativeLayout selectOK, selectCancel;
	/**
	 * Filled by publishLushu and read later by FileCompressHandler when it starts the upload, so
	 * it must not be cleared between those two steps.
	 */
	Map<String, String> params = new HashMap<String, String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("AddEquipmentActivity","onCreate...");
		setContentView(R.layout.activity_add_equipment);
		currentActivity = AddEquipmentActivity.class;
		// start initialize the fields
		layoutInflater = LayoutInflater.from(this);
		initView();
		Log.d("ImageRootPath",QQQApplication.ImageRootPath);
		
	}
	
	//OK for select
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (resultCode == RESULT_OK) {
				// A gallery result replaces the whole previous selection instead of appending to
				// it, and an empty or missing list leaves the current selection untouched.
				if (requestCode == PHOTO_REQUEST_PUBLISH_GALLERY) {
					Bundle bundle = data.getBundleExtra("picSelected");
					ArrayList<String> sFiles = bundle.getStringArrayList("picSelected");
					if (sFiles != null && sFiles.size()>0) {
						selectedPicList.clear();
						selectedPicList.add("Add");
						selectedPicList.addAll(sFiles);
						fileList_newName.clear();
						for(String fullName: sFiles){
							fileList_newName.add(fullName);
						}
					}
				} else if (requestCode == PHOTO_REQUEST_PUBLISH_CAMERA) {
					// The camera branch uses the tempFilePath chosen when the picker was opened,
					// which also replaces any earlier selection.
					selectedPicList.clear();
					selectedPicList.add("Add");
					selectedPicList.add(tempFilePath);
					fileList_newName.clear();
					fileList_newName.add(tempFilePath);
				} 
				// Runs for every OK result, whatever the request code, and resizes the picture
				// area from the current file count.
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) pic_list.getLayoutParams();
				// More than four files doubles the area's height. For example, with picHeight 200,
				// five photos give 400 while four give 200.
				if (fileList_newName.size() > 4) {
					layoutParams.height = picHeight * 2;
					pic_list.setLayoutParams(layoutParams);
				} else {
					layoutParams.height = picHeight;
					pic_list.setLayoutParams(layoutParams);
				}
				sm_adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Called when the window gains or loses focus; by then the layout has been measured
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if (picHeight == 0) {
				// Read only once, because later focus changes would capture the already-resized
				// height instead of a single row.
				picHeight = pic_list.getHeight();
			}
			Log.d("publishActivity", "picHeight="+picHeight);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		selectedPicList.clear();
		// Hands the grid's images to the inherited releaseImageMemory after the backing list is
		// emptied.
		this.releaseImageMemory(picListView);
	}
	
	View.OnClickListener menuClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The keyboard is hidden before any action, including leaving the screen.
			hideInputKeyboard();
			switch(v.getId()){
			case R.id.h_previous:
				finish();
				break;
			case R.id.h_ok:
				// Only the photo count is checked here; an empty description is caught later in
				// publishLushu.
				if(fileList_newName.isEmpty()){
					Toast.makeText(getApplicationContext(),"请选择一些图片", Toast.LENGTH_SHORT).show();
				}else{
					// Clearing first drops the tag and description left over from an earlier
					// failed submit.
					params.clear();
					publishLushu();
				}
				break;
			}
		}
	};
	
	View.OnClickListener tagClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//first reset all background
			cate_jt_txt.setBackgroundResource(R.drawable.shape_lightblue_line);
			cate_jt_txt.setTextColor(getResources().getColor(R.color.black_txt));
			cate_yy_txt.setBackgroundResource(R.drawable.shape_lightblue_line);
			cate_yy_txt.setTextColor(getResources().getColor(R.color.black_txt));
			cate_tx_txt.setBackgroundResource(R.drawable.shape_lightblue_line);
			cate_tx_txt.setTextColor(getResources().getColor(R.color.black_txt));
			cate_fh_txt.setBackgroundResource(R.drawable.shape_lightblue_line);
			cate_fh_txt.setTextColor(getResources().getColor(R.color.black_txt));
			cate_other_txt.setBackgroundResource(R.drawable.shape_lightblue_line);
			cate_other_txt.setTextColor(getResources().getColor(R.color.black_txt));
			
			switch(v.getId()){
			case R.id.p_cate_jt:
				tagSelected = "交通";
				cate_jt_txt.setBackgroundResource(R.drawable.shape_lightred_solid);
				cate_jt_txt.setTextColor(getResources().getColor(R.color.white));
				break;
			case R.id.p_cate_yy:
				tagSelected = "野营";
				cate_yy_txt.setBackgroundResource(R.drawable.shape_lightred_solid);
				cate_yy_txt.setTextColor(getResources().getColor(R.color.white));
				break;
			case R.id.p_cate_tx:
				tagSelected = "探险";
				cate_tx_txt.setBackgroundResource(R.drawable.shape_lightred_solid);
				cate_tx_txt.setTextColor(getResources().getColor(R.color.white));
				break;
			case R.id.p_cate_fh:
				tagSelected = "防护";
				cate_fh_txt.setBackgroundResource(R.drawable.shape_lightred_solid);
				cate_fh_txt.setTextColor(getResources().getColor(R.color.white));
				break;
			case R.id.p_cate_other:
				tagSelected = "其他";
				cate_other_txt.setBackgroundResource(R.drawable.shape_lightred_solid);
				cate_other_txt.setTextColor(getResources().getColor(R.color.white));
				break;
			}
		}
	};
	
	private void initView() {
		root = (FrameLayout) findViewById(R.id.root);
		h_previous = (RelativeLayout) findViewById(R.id.h_previous);
		title = (TextView) findViewById(R.id.h_txt);
		h_OK = (RelativeLayout) findViewById(R.id.h_ok);
		
		h_previous.setOnClickListener(menuClick);
		h_OK.setOnClickListener(menuClick);
		title.setText("添加装备");
		
		cate_jt= (RelativeLayout)findViewById(R.id.p_cate_jt);
		cate_yy= (RelativeLayout)findViewById(R.id.p_cate_yy);
		cate_tx= (RelativeLayout)findViewById(R.id.p_cate_tx);
		cate_fh= (RelativeLayout)findViewById(R.id.p_cate_fh);
		cate_other= (RelativeLayout)findViewById(R.id.p_cate_other);
		
		cate_jt_txt = (TextView)findViewById(R.id.cate_jt_txt);
		cate_yy_txt= (TextView)findViewById(R.id.cate_yy_txt);
		cate_tx_txt= (TextView)findViewById(R.id.cate_tx_txt);
		cate_fh_txt= (TextView)findViewById(R.id.cate_fh_txt);
		cate_other_txt= (TextView)findViewById(R.id.cate_other_txt);
		
		desc_equip = (EditText) findViewById(R.id.p_desc_equip);

		pic_list = (LinearLayout) findViewById(R.id.pic_list);
		picListView = (GridView)findViewById(R.id.equip_pic_list);
		//allocate the list for equip pics
		sm_adapter = new LocalSmallPicAdapter(getApplicationContext(), selectedPicList);
		//click to add photo
		selectedPicList.add("Add");
		picListView.setAdapter(sm_adapter);
		sm_adapter.notifyDataSetChanged();
		
		picListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				hideInputKeyboard();
				//open a dialog to Add photos
				if(position == 0){
					// The timestamped path is stored in the inherited tempFilePath, which the
					// camera branch of onActivityResult reads back.
					tempFilePath = QQQApplication.ImageRootPath+ "/qqqtemp"+String.valueOf(System.currentTimeMillis())+".jpg";
					new PopupChangePicView(AddEquipmentActivity.this, root,9, tempFilePath);
				}else{
					final int spos = position;
					//need confirm
					new AlertDialog.Builder(AddEquipmentActivity.this, 3).setTitle("删除这张照片？").setPositiveButton("是的", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							//get the selected photo path name and remove it from the lists
							fileList_newName.remove(selectedPicList.get(spos));
							selectedPicList.remove(spos);
							sm_adapter.notifyDataSetChanged();
						}
					}).setNegativeButton("不，留着", new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
							//hide dialog
							dialog.dismiss();
						}
					}).show();
				}
			}
		});
		cate_jt.setOnClickListener(tagClick);
		cate_yy.setOnClickListener(tagClick);
		cate_tx.setOnClickListener(tagClick);
		cate_fh.setOnClickListener(tagClick);
		cate_other.setOnClickListener(tagClick);
		//default the value
		tagSelected = "交通";
	}
	
	private void publishLushu(){
		Log.i("dialog", "create");
		//first check the text field
		if(StringUtil.isNullOrEmpty(desc_equip.getText().toString())){
			Toast.makeText(getApplicationContext(),"请输入装备的描述详细信息", Toast.LENGTH_SHORT).show();
			return;
		}else{
			// The loading dialog stays up across both async stages and is closed by
			// FileCompressHandler on failure or by UploadHandler on a reply.
			processingDialog = this.createLoadingDialog(this, "处理中。。。");
			processingDialog.show();
			
			//update the map to send to server
			params.put("tag",tagSelected);
			params.put("desc",StringUtil.getMaxString(desc_equip.getText().toString(), 499));
			//first process the files
			QQQUtil.processFileBeforeUpload(fileList_newName, new FileCompressHandler(AddEquipmentActivity.this));
		}
	
	}
	
	static class FileCompressHandler extends Handler {
		WeakReference<AddEquipmentActivity> mActivityReference;
		FileCompressHandler(AddEquipmentActivity activity) {
			mActivityReference= new WeakReference<AddEquipmentActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			final AddEquipmentActivity activity = mActivityReference.get();
			try{
				if (activity != null) {
					String status = (String)msg.obj;
					// On a failure status the dialog closes, temp files are deleted and nothing is
					// uploaded.
					if(AppContext.Fail.equalsIgnoreCase(status)){
						activity.closeProcessingDialog();
						//clean the picture folder
						QQQUtil.deleteAllTempFile();
						//show the result
						Toast.makeText(activity,"添加失败，请稍候再试",Toast.LENGTH_SHORT).show();
					}else{
						// Splitting on "###" and dropping empty pieces turns "a.jpg###b.jpg" or
						// "a.jpg######b.jpg" into the list [a.jpg, b.jpg].
						String[] files = status.split("###");
						ArrayList<String> newfileList = new ArrayList<String>();
						for (int i=0 ;i <files.length; i++){
							 if(StringUtil.isNotEmpty(files[i])){
								 newfileList.add(files[i]);
							 }
						}
						String url = AppContext.URL_Host+"addEquipment";
						HttpConnectionUtil conn = new HttpConnectionUtil(activity);
						
						//after process the files, then upload
						conn.uploadFiles(url, activity.params, newfileList, new UploadHandler(activity));
					}
				}
			}catch(Exception e){
				
			}
		}
	}
	
	static class UploadHandler extends Handler {
		WeakReference<AddEquipmentActivity> mActivityReference;
		UploadHandler(AddEquipmentActivity activity) {
			mActivityReference= new WeakReference<AddEquipmentActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			final AddEquipmentActivity activity = mActivityReference.get();
			try{
				if (activity != null) {
					//close the dialog
					activity.closeProcessingDialog();
					String status = (String)msg.obj;
					JSONObject json = new JSONObject(status);
					
					if(AppContext.Success.equalsIgnoreCase(json.getString("status"))){
						//show the result
						Toast.makeText(activity,"发布成功",Toast.LENGTH_SHORT).show();
						//then go back to previous activity
						activity.finish();
					}else{
						Toast.makeText(activity,"发布失败，请稍候再试",Toast.LENGTH_SHORT).show();
					}
					//clean the picture folder
					QQQUtil.deleteAllTempFile();
				}
			}catch(Exception e){
				// A reply that is not valid JSON or has no status field still cleans up temp files
				// and shows the failure toast.
				QQQUtil.deleteAllTempFile();
				if (activity != null) {
					Toast.makeText(activity,"发布失败，请稍候再试",Toast.LENGTH_SHORT).show();
				}
				
			}
				
		}
	}

}
