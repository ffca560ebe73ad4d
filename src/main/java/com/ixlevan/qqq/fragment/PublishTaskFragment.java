/*
 * Collects a place, a date, a description and a set of photos for a publish form, then uploads
 * them when a save broadcast arrives. onCreateView builds the form and registers SaveReceiver.
 * Picture picks come back through onActivityResult into two lists: one is shown by the grid with
 * an "Add" entry at index 0, and the other holds only file paths. save checks the form, fills the
 * shared params map and passes the paths to QQQUtil.processFileBeforeUpload, whose result reaches
 * FileCompressHandler. That handler starts the upload with the same params, and UploadHandler
 * reports the server's answer and deletes temp files.
 */
package com.ixlevan.qqq.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.NewPlaceSelectActivity;
import com.ixlevan.qqq.activity.QQQActivity;
import com.ixlevan.qqq.adapter.LocalSmallPicAdapter;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.util.QQQUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.PopupChangePicView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PublishTaskFragment extends QQQBaseFragment{
	
	/**
	 * Read once when the fragment object is created; initView derives the default date from it.
	 */
	private Calendar calendar = Calendar.getInstance();
	
	RelativeLayout addressSelectImg;
	RelativeLayout dateSelectImg;
	RelativeLayout p_address, p_category_section;
	TextView city_txt, date_desc, date_txt;
	EditText desc_res;
	
	RelativeLayout cate_yg,cate_xd,cate_zs,cate_jt,cate_dqg;
	TextView cate_yg_txt,cate_xd_txt,cate_zs_txt,cate_jt_txt,cate_dqg_txt;
	
	GridView picListView;
	LocalSmallPicAdapter sm_adapter;
	SaveReceiver receiver;
	/**
	 * The date the picker opens on. mMonth is zero-based, as Calendar and DatePickerDialog use,
	 * while the displayed text uses one-based months.
	 */
	int mYear,mMonth,mDay;
	LinearLayout pic_list;
	int picHeight = 0;
	/**
	 * Backing list for the grid: the "Add" placeholder sits at index 0 and picture paths follow,
	 * so grid positions above 0 are pictures.
	 */
	ArrayList<String> selectedPicList = new ArrayList<String>();
	/**
	 * Paths that will actually be uploaded; this list mirrors selectedPicList without the
	 * placeholder, and save stops while it is empty.
	 */
	ArrayList<String> fileList_newName = new ArrayList<String>();	
	FrameLayout root;
	/**
	 * Filled by save and read later by FileCompressHandler through the fragment reference, so it
	 * must still hold the form values when compression finishes.
	 */
	Map<String, String> params = new HashMap<String, String>(); 
	

	/**
	 * tempFilePath is set just before the photo popup opens, so a camera result can be read back
	 * from it.
	 */
	String tagSelected = "", targetCity = "", tempFilePath = "";
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.fragment_publish_localres, null);
		initView(view);		
		Log.i("PublishLocalResFragment", "done");
		
		// Registered here and unregistered in onDestroyView; the two calls must stay paired,
		// because each rebuilt view registers a fresh receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ixlevan.publish.save");
		receiver = new SaveReceiver();
		getActivity().registerReceiver(receiver, filter);
		
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results change nothing. Any OK result, even one for another request code, ends
		// with a grid refresh.
		if(resultCode == Activity.RESULT_OK){
			// Only the first chosen place is used, which matches the maxPlace of 1 sent by
			// menuClick.
			if(requestCode == QQQBaseFragment.ADDRESS_REQUEST_FOR_PUBLISH){
				Bundle bundle = data.getBundleExtra("placeSelected");
				ArrayList<String> pl = bundle.getStringArrayList("placeSelected");
				if(pl != null && pl.size() > 0){
					city_txt.setText(pl.get(0));
				}
			}
			
			if(requestCode == QQQBaseFragment.PHOTO_REQUEST_PUBLISH_GALLERY){
				//multi-choice
				Bundle bundle = data.getBundleExtra("picSelected");
				ArrayList<String> sFiles = bundle.getStringArrayList("picSelected");
				if(sFiles != null && sFiles.size() > 0){
					// A new pick replaces the earlier pictures instead of adding to them, and the
					// placeholder is put back at index 0.
					selectedPicList.clear();
					selectedPicList.add("Add");
					selectedPicList.addAll(sFiles);
					
					fileList_newName.clear();
					for(String fullName : sFiles){
						fileList_newName.add(fullName);
					}
				}
			}else if(requestCode == QQQBaseFragment.PHOTO_REQUEST_PUBLISH_CAMERA){
				// The camera writes to the tempFilePath chosen in the grid click handler, so that
				// path becomes the single picture.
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
	public void onDestroyView() {
		super.onDestroyView();
		// initView appends the placeholder again when the view is rebuilt; clearing here keeps one
		// "Add" entry instead of two.
		selectedPicList.clear();
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
			receiver = null;
		}
	}
	
	/**
	 * Binds the form views and fills in the default place and date. It also wires the grid so that
	 * position 0 adds pictures and any other position offers deletion.
	 */
	private void initView(View v) {
		root = (FrameLayout) v.findViewById(R.id.root);
		p_category_section = (RelativeLayout) v.findViewById(R.id.p_cate_section);
		desc_res = (EditText) v.findViewById(R.id.p_desc_res);
		pic_list = (LinearLayout)v.findViewById(R.id.pic_list);
		picListView = (GridView)v.findViewById(R.id.publish_pic_list);
		
		addressSelectImg = (RelativeLayout)v.findViewById(R.id.p_address_select);
		city_txt = (TextView)v.findViewById(R.id.p_address_val);
		addressSelectImg.setOnClickListener(menuClick);
		// The default place is joined with AppContext.Addr_Separator, the same separator that save
		// splits on, so the levels keep their order.
		if(StringUtil.isNullOrEmpty(targetCity)){
			city_txt.setText(QQQApplication.getInstance().gps_country + AppContext.Addr_Separator +QQQApplication.getInstance().gps_adminAreaLevel1  
					+ AppContext.Addr_Separator+QQQApplication.getInstance().gps_adminAreaLevel2 );
		}else{
			city_txt.setText(targetCity);
		}
		
		date_desc = (TextView)v.findViewById(R.id.p_date);
		date_txt = (TextView)v.findViewById(R.id.p_date_val);
		dateSelectImg = (RelativeLayout)v.findViewById(R.id.p_date_select);
		dateSelectImg.setOnClickListener(menuClick);
	
		// 获取当前的年、月、日
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		mDay = calendar.get(Calendar.DAY_OF_MONTH);
		
		// mMonth is zero-based, so adding 2 gives the one-based number of next month. December
		// (11) gives 13, which rolls over to January of the next year.
		int nextMonth = mMonth+2, newYear = mYear;
		if(nextMonth > 12){
			newYear = mYear+1;
			nextMonth = 1;
		}
		Calendar nextCal = Calendar.getInstance();
		nextCal.clear();
		nextCal.set(newYear, nextMonth-1, 1);
		// Clamps the day to next month's length. On the 31st of January in a non-leap year,
		// February has 28 days, so the default becomes the 28th of February.
		int newDay = Math.min(mDay, nextCal.getActualMaximum(Calendar.DAY_OF_MONTH));
		date_txt.setText(newYear+"-"+ StringUtil.formatForMD(nextMonth) + "-"+ StringUtil.formatForMD(newDay));
		// Stores the default back with a zero-based month so the date picker opens on it.
		mYear = newYear;
		mMonth = nextMonth-1;
		mDay = newDay;
		
		sm_adapter = new LocalSmallPicAdapter(getActivity(), selectedPicList);
		// The placeholder is added after the adapter is built, so the refresh below makes it
		// appear.
		selectedPicList.add("Add");
		picListView.setAdapter(sm_adapter);
		sm_adapter.notifyDataSetChanged();
		
		picListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {	
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((QQQActivity) getActivity()).hideInputKeyboard();
				if(position == 0){
					// The timestamp gives each capture its own file name. The path must be set
					// before the popup opens, so that the camera result in onActivityResult can
					// find it.
					tempFilePath = QQQApplication.ImageRootPath + "/qqqtemp"+String.valueOf(System.currentTimeMillis())  + ".jpg";
					new PopupChangePicView(getActivity(), root, 9, tempFilePath);
				}else{
					final int selectedPosition = position;
					new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT).setTitle("删除这张照片？")
				            .setPositiveButton("是的", new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int which) {	
				                	// The path is read by position before that position is
				                	// removed; swapping these two lines would remove a different
				                	// file from the upload list.
				                	fileList_newName.remove(selectedPicList.get(selectedPosition));
				                	selectedPicList.remove(selectedPosition);
									sm_adapter.notifyDataSetChanged();
				                }
				            }).setNegativeButton("不，留着", new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int which) {
				                dialog.dismiss();
				                }
				            }).show();							
				}	
			}
		});
		
		// The cate_ views have no ids to look them up by and tagClick does nothing, so the tag
		// stays 义工.
		tagSelected = "义工";
	}
	
	/**
	 * Checks the place, then the pictures, then the description, and stops with a toast at the
	 * first one missing. params is cleared first so nothing from an earlier attempt is sent.
	 */
	private void save() {
		String location = city_txt.getText().toString();
		if(StringUtil.isNullOrEmpty(location)){
			Toast.makeText(getActivity(), "请选择一个地点", Toast.LENGTH_SHORT).show();
		}else{		
			if(fileList_newName.isEmpty()){
				Toast.makeText(getActivity(), "请选择一些图片", Toast.LENGTH_SHORT).show();
			}else{
				Log.e("location", location);
				params.clear();
				// Up to six address levels are sent. With three parts, levels 3 to 5 go out as
				// empty strings, and any part past the sixth is dropped.
				String[] addr = location.split(AppContext.Addr_Separator);
				params.put("country",  addr[0].trim());
				params.put("adminAreaLevel1",  addr.length > 1?addr[1].trim():"");
				params.put("adminAreaLevel2",  addr.length >2?addr[2].trim():"");
				params.put("adminAreaLevel3",  addr.length >3?addr[3].trim():"");
				params.put("adminAreaLevel4",  addr.length >4?addr[4].trim():"");
				params.put("adminAreaLevel5",  addr.length >5?addr[5].trim():"");
				
				params.put("date", date_txt.getText().toString());
				if(StringUtil.isNullOrEmpty(desc_res.getText().toString())){
					Toast.makeText(getActivity(), "请输入资源的详细描述", Toast.LENGTH_SHORT).show();
				}else{
					params.put("note", StringUtil.getMaxString(desc_res.getText().toString(),499));
					params.put("tag", tagSelected);
					
					// Compression runs through QQQUtil, and its outcome arrives as a message on
					// FileCompressHandler, which continues the upload.
					QQQUtil.processFileBeforeUpload(fileList_newName, new FileCompressHandler(PublishTaskFragment.this));
				}
			}	
		}
	}
		
		View.OnClickListener tagClick = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
			}
		};
		
		 
		/**
		 * Shared by the place and date rows; both hide the keyboard first so it does not cover the
		 * next screen or dialog.
		 */
		View.OnClickListener menuClick = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((QQQActivity) getActivity()).hideInputKeyboard();
				switch (v.getId()) {
				case R.id.p_address_select:
					Intent showplaceIntent2 = new Intent(getActivity(), NewPlaceSelectActivity.class);
					showplaceIntent2.putExtra("placeSelected", city_txt.getText().toString());
					showplaceIntent2.putExtra("maxPlace", 1);
					startActivityForResult(showplaceIntent2, QQQBaseFragment.ADDRESS_REQUEST_FOR_PUBLISH);
					break;
				// The picker opens on the stored date and writes the pick back, so reopening it
				// shows the last choice. monthOfYear is zero-based, hence the +1 for display.
				case R.id.p_date_select:
					DatePickerDialog dpd = new DatePickerDialog(getActivity(), DatePickerDialog.THEME_HOLO_LIGHT,
							new DatePickerDialog.OnDateSetListener() {
					            @Override
					            public void onDateSet(DatePicker view, int year,
					                                  int monthOfYear, int dayOfMonth) {
					           	   date_txt.setText(year+"-"+ StringUtil.formatForMD(monthOfYear+1)+"-"+ StringUtil.formatForMD(dayOfMonth));            
					           	   mYear = year;
					           	   mMonth = monthOfYear;
					           	   mDay = dayOfMonth;
					            }
							}, mYear, mMonth, mDay);
					dpd.show();
					break;
				default:
					break;
				}				
			}
		};
		
		/**
		 * Only broadcasts whose "type" extra matches AppContext.Type_LocRes, ignoring case, start
		 * a save; other types do nothing.
		 */
		class SaveReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {		
				String type = intent.getStringExtra("type");
				if(AppContext.Type_LocRes.equalsIgnoreCase(type)){
					save();
				}			
			}			
		};	
		
		/**
		 * Holds the fragment weakly so a pending reply does not keep a destroyed fragment alive.
		 * If the fragment has been collected, the message is dropped.
		 */
		static class UploadHandler extends Handler {
			WeakReference <PublishTaskFragment> mFragReference;
				
			UploadHandler(PublishTaskFragment activity) {
				mFragReference = new WeakReference <PublishTaskFragment>(activity);
			}
					
			@Override 
			public void handleMessage(Message msg) {
				PublishTaskFragment frag =  mFragReference.get();	
				try {
					if (frag!=null) {
						((QQQActivity) frag.getActivity()).closeProcessingDialog();					
						String status = (String)msg.obj;
						// msg.obj is expected to be a JSON string with a "status" field. On
						// success the hosting activity is finished, and temp files are deleted on
						// both outcomes.
						JSONObject response = new JSONObject(status);
						if(AppContext.Success.equalsIgnoreCase(response.getString("status"))){
							Toast.makeText(frag.getActivity(), "发布成功", Toast.LENGTH_SHORT).show();
							frag.getActivity().finish();
					    }else{
							Toast.makeText(frag.getActivity(), "发布失败，请稍候再试", Toast.LENGTH_SHORT).show();
					    }
						
						QQQUtil.deleteAllTempFile();
					}
				}catch (Exception e) {	
					Log.e("PublishTaskFragment", "upload result", e);
					QQQUtil.deleteAllTempFile();
					Activity act = frag != null ? frag.getActivity() : null;
					if (act != null) {
						Toast.makeText(act, "发布失败，请稍候再试", Toast.LENGTH_SHORT).show();
					}
				}		 
			}
		} 
		
		/**
		 * Receives the compression result, which is either AppContext.Fail or the new file paths
		 * joined by "###".
		 */
		static class FileCompressHandler extends Handler {
			WeakReference <PublishTaskFragment> mFragReference;
				
			FileCompressHandler(PublishTaskFragment activity) {
				mFragReference = new WeakReference <PublishTaskFragment>(activity);
			}
					
			@Override 
			public void handleMessage(Message msg) {
				PublishTaskFragment frag =  mFragReference.get();	
				try {
					if (frag!=null) {
						String status = (String)msg.obj;
						if(!AppContext.Fail.equalsIgnoreCase(status)){
							// Empty segments, such as one after a trailing "###", are skipped so
							// only real paths are uploaded.
							String[] files = status.split("###");
							ArrayList<String> newfileList = new ArrayList<String>();
							for(int i=0; i<files.length; i++){
								if(StringUtil.isNotEmpty(files[i])){
									newfileList.add(files[i]);
								}
							}
							
							String url = AppContext.URL_Host + "createLocalRes";
							HttpConnectionUtil conn = new HttpConnectionUtil(frag.getActivity());
							// The processing dialog stays open on this path; UploadHandler closes
							// it when the server answers.
							conn.uploadFiles(url, frag.params, newfileList, new UploadHandler(frag));					
						}else{
							((QQQActivity) frag.getActivity()).closeProcessingDialog();
							QQQUtil.deleteAllTempFile();
							Toast.makeText(frag.getActivity(), "发布失败，请稍候再试", Toast.LENGTH_SHORT).show();
						}
					}
				}catch (Exception e) {	
				}		 
			}
		} 
}
