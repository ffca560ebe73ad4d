/*
 * Screen for composing a post from a description, a place, a detail address and up to nine
 * pictures, then uploading it. Picked pictures go both into a grid-backing list and into the
 * shared static upload list. save() checks the input, fills the request parameters and starts
 * asynchronous compression of the picked files. FileCompressHandler receives the compressed paths
 * and starts the upload. UploadHandler then reads the server's JSON reply and, on success, clears
 * the shared state and closes the screen.
 */
package com.ixlevan.qqq.activity;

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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PublishLushuActivity extends QQQActivity {
	EditText lushu_desc_txt;
	GridView lushu_pic_list;
	
	TextView title;
	FrameLayout root;
	RelativeLayout h_OK,h_cancel;
	
	/**
	 * Index 0 always holds the "Add" placeholder and picture paths follow it, so a grid position
	 * is also an index into this list.
	 */
	ArrayList<String> selectedPicList = new ArrayList<String>();
	LocalSmallPicAdapter sm_adapter;
	
	TextView lushu_city_txt;
	RelativeLayout address_select;
	TextView detailAddress;

	String cityName;
	/**
	 * save() fills this map and FileCompressHandler sends it later, so it must be complete before
	 * compression finishes.
	 */
	Map<String, String> params = new HashMap<String, String>();
	
	/**
	 * Sent as "toPlanId". It is overwritten in onCreate with the intent extra, which is null when
	 * the extra is missing.
	 */
	String planId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("PublishLushuActivity", "onCreate...");
		setContentView(R.layout.activity_publish_lushu);
		planId=getIntent().getStringExtra("planId");
		currentActivity=PublishLushuActivity.class;
		
		cityName = QQQApplication.getInstance().gps_CityName;

		// The upload list is static and may still hold another form's picks, so it starts empty.
		QQQActivity.fileList_newName.clear();
		initView();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			// The keyboard request runs 100 ms later on a timer thread, and the timer cancels
			// itself after its one run.
			final Timer timer = new Timer();
	        timer.schedule(new TimerTask() {
	            public void run() {
	                InputMethodManager inputManager = (InputMethodManager) lushu_desc_txt.getContext()
	                        .getSystemService(Context.INPUT_METHOD_SERVICE);
	                inputManager.showSoftInput(lushu_desc_txt, 0);
	                timer.cancel();
	            }
	        }, 100);
		}
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    if(resultCode == RESULT_OK)  //返回成果
	    {
	    	if(requestCode == ADDRESS_REQUEST_FOR_PUBLISH){
		    	// Only the first returned place is used, matching the "maxPlace" of 1 sent with
		    	// the request.
		    	ArrayList<String> pl = data.getBundleExtra("placeSelected").getStringArrayList("placeSelected");
		    	if(pl!=null && pl.size()>0){
		    		// A different city (compared ignoring case) clears the detail address, which
		    		// described the old location.
		    		if(!cityName.equalsIgnoreCase(pl.get(0))){
		    			detailAddress.setText("");
		    		}
		    		cityName=pl.get(0);
		    		lushu_city_txt.setText(StringUtil.getShowAddress(cityName));
		    	}
	    	}
	    	
	    	// Gallery picks are appended to both lists. The camera result reuses tempFilePath,
	    	// which the grid's add tile set before opening the picker popup.
	    	if(requestCode == PHOTO_REQUEST_PUBLISH_GALLERY){
	    		ArrayList<String> sFiles = data.getBundleExtra("picSelected").getStringArrayList("picSelected");
	    		if(sFiles!=null && sFiles.size()>0){
	    			selectedPicList.addAll(sFiles);
	    			for(String fullName:sFiles)
	    				QQQActivity.fileList_newName.add(fullName);
	    		}
	    	}else if(requestCode == PHOTO_REQUEST_PUBLISH_CAMERA){
    			selectedPicList.add(tempFilePath);
    			QQQActivity.fileList_newName.add(tempFilePath);
    		}
	    	
    		Log.d("fileListNames", QQQActivity.fileList_newName.size()+" file");
    		sm_adapter.notifyDataSetChanged();
	    }
	}
	
	View.OnClickListener menuClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Every handled click hides the keyboard first.
			hideInputKeyboard();
			switch (v.getId()) {
			case R.id.h_ok:
				save();
				break;

			case R.id.h_cancel:
				finish();
				break;
			case R.id.address_select:
				Intent intent = new Intent(getApplicationContext(),NewPlaceSelectActivity.class);
				intent.putExtra("placeSelected", cityName);
				intent.putExtra("maxPlace", 1);
				startActivityForResult(intent, ADDRESS_REQUEST_FOR_PUBLISH);
				break;
			}
		}
	};
	
	private void initView() {
		root=(FrameLayout)findViewById(R.id.root);
		h_cancel=(RelativeLayout)findViewById(R.id.h_cancel);
		h_OK=(RelativeLayout)findViewById(R.id.h_ok);

		title=(TextView)findViewById(R.id.h_txt);
		title.setText("添加游记");

		lushu_desc_txt=(EditText)findViewById(R.id.desc_lushu);
		lushu_city_txt=(TextView)findViewById(R.id.p_address_val);
		lushu_city_txt.setText(StringUtil.getShowAddress(cityName));
		address_select=(RelativeLayout)findViewById(R.id.address_select);
		
		detailAddress=(TextView)findViewById(R.id.detail_addr_val);
		detailAddress.setText(QQQApplication.getInstance().gps_detailAddress);
		
		h_cancel.setOnClickListener(menuClick);
		h_OK.setOnClickListener(menuClick);
		address_select.setOnClickListener(menuClick);
		
		sm_adapter=new LocalSmallPicAdapter(getApplicationContext(),
									selectedPicList);
		
		lushu_pic_list=(GridView)findViewById(R.id.lushu_pic_list);
		// The placeholder is added before the adapter is attached, so the grid's first tile is the
		// add button.
		selectedPicList.add("Add");
		lushu_pic_list.setAdapter(sm_adapter);
		sm_adapter.notifyDataSetChanged();
		
		lushu_pic_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {  
            	hideInputKeyboard();
            	if(position == 0 ){    
                   	// A list size below 10 means at most nine pictures. For example, 3 pictures
                   	// give a size of 4, so the popup may add 10 - 4 = 6 more.
                   	if(selectedPicList.size()<10){
                		// A timestamped name gives each camera shot its own temp file.
                		tempFilePath=QQQApplication.ImageRootPath+"/qqqtemp"+String.valueOf(System.currentTimeMillis())+".jpg";
                		new PopupChangePicView(PublishLushuActivity.this,root,10-selectedPicList.size(),tempFilePath);
        			}
                }else{  
                	final int spos=position;
                	new AlertDialog.Builder(PublishLushuActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                	.setTitle("删除这张照片？")
                	.setPositiveButton("是的", new DialogInterface.OnClickListener() {
                		@Override
                		public void onClick(DialogInterface dialog, int which) {
                			// The path is looked up by index before the index is removed. The
                			// upload list drops the first entry equal to that path.
                			QQQActivity.fileList_newName.remove(selectedPicList.get(spos));
		        			selectedPicList.remove(spos);
		        			sm_adapter.notifyDataSetChanged();
                		}
                	})
                	.setNegativeButton("不，留着", new DialogInterface.OnClickListener() {
                		@Override
                		public void onClick(DialogInterface dialog, int which) {
                			dialog.dismiss();
                		}
                	})
                	.show();
                }  
            }  
        });  
		
	}
	

	private void save() {
		String neirong = lushu_desc_txt.getText().toString();
		if (StringUtil.isNullOrEmpty(neirong)) {
			Toast.makeText(getApplicationContext(), "请输入些内容",
					Toast.LENGTH_SHORT).show();
			return;
		}
		// Text is cut to 500 characters before it is trimmed.
		if(neirong.length()>500) neirong=neirong.substring(0, 500);
			
		// The check uses the upload list, because the grid list is never empty while it holds the
		// placeholder.
		if (QQQActivity.fileList_newName.isEmpty()) {
			Toast.makeText(getApplicationContext(), "请选择一些图片",
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		processingDialog = createLoadingDialog(this, "加载中...");
		processingDialog.show();
		
		params.put("desc", neirong.trim());
		
		// The city string is split into up to six levels. For example, three parts fill country,
		// level 1 and level 2, while levels 3 to 5 are sent as empty strings. Parts beyond the
		// sixth are ignored.
		String[] addr = cityName.split(AppContext.Addr_Separator);
		params.put("country", addr[0].trim());
		params.put("adminAreaLevel1", addr.length > 1 ? addr[1].trim() : "");
		params.put("adminAreaLevel2", addr.length > 2 ? addr[2].trim() : "");
		params.put("adminAreaLevel3", addr.length > 3 ? addr[3].trim() : "");
		params.put("adminAreaLevel4", addr.length > 4 ? addr[4].trim() : "");
		params.put("adminAreaLevel5", addr.length > 5 ? addr[5].trim() : "");
		params.put("toPlanId", planId);
		
		params.put("detailAddress", detailAddress.getText().toString());
			
		// The loading dialog stays open through compression and upload until one of the handlers
		// closes it.
		QQQUtil.processFileBeforeUpload(QQQActivity.fileList_newName,new FileCompressHandler(this));
	}

	
	/**
	 * Holds the activity only weakly, so a reply that arrives after the activity is collected is
	 * dropped. msg.obj must be a JSON string with a "status" key. Success clears both lists and
	 * the temp files and finishes. Any other status, or a parse error, shows a failure toast and
	 * leaves the form as it is.
	 */
	static class UploadHandler extends Handler {
		WeakReference<PublishLushuActivity> mActReference;
		
		UploadHandler(PublishLushuActivity activity) {
            mActReference = new WeakReference<PublishLushuActivity>(activity);
        }
		
		@Override
		public void handleMessage(Message msg) {
			PublishLushuActivity act=mActReference.get();
			if(act!=null){
				try {
					act.closeProcessingDialog();
					String status=(String) msg.obj;
					JSONObject h = new JSONObject(status);
					if(AppContext.Success.equalsIgnoreCase(h.getString("status"))){		
						Toast.makeText(act, "发布成功", Toast.LENGTH_SHORT).show();
						act.selectedPicList.clear();
						QQQActivity.fileList_newName.clear();
						QQQUtil.deleteAllTempFile();
						act.finish();
					}else{
						Toast.makeText(act, "发布失败，请稍候再试", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(act, "发布失败，请稍候再试", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * msg.obj is either AppContext.Fail or compressed paths joined by "###". Empty pieces are
	 * dropped, so "a###b###" yields [a, b]. On failure the dialog closes and the temp files are
	 * deleted. On success the dialog stays open for UploadHandler.
	 */
	static class FileCompressHandler extends Handler {
		WeakReference<PublishLushuActivity> mActReference;
		
		FileCompressHandler(PublishLushuActivity activity) {
            mActReference = new WeakReference<PublishLushuActivity>(activity);
        }
		
		@Override
		public void handleMessage(Message msg) {
			PublishLushuActivity act=mActReference.get();
			if(act!=null){
				try {
					String status=(String) msg.obj;		
					if(!AppContext.Fail.equalsIgnoreCase(status)){
						String[] files = status.split("###");
						ArrayList<String> newfileList=new ArrayList<String>();
						
						for(int i=0;i<files.length;i++){
							if(StringUtil.isNotEmpty(files[i]))
								newfileList.add(files[i]);
						}
						
						// The same params map filled by save() is sent along with the compressed
						// files.
						String url = AppContext.URL_Host+"createLushu";
						new HttpConnectionUtil(act).uploadFiles(url, act.params, newfileList, new UploadHandler(act)); //开始上传文件
					}else{
						act.closeProcessingDialog();
						QQQUtil.deleteAllTempFile();
						Toast.makeText(act, "发布失败，请稍候再试", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
