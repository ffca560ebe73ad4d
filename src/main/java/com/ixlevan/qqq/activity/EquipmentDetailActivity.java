/*
 * Shows one equipment item as a list of picture rows followed by one text row, with the poster's
 * user info, and offers share, report and profile actions. onResume either posts the id from the
 * intent to getEquipmentById and lets EquipHander store the reply in showData, or parses an
 * "equipment" JSON extra directly; both paths end in showEquipData, which builds the row list for
 * EquipAdapter. The adapter records a picture id in firstPicId as it draws rows, and
 * MoreFuncReceiver's share action runs only once that id is set. The loading dialog opened in
 * onCreate is closed by showEquipData, by EquipHander on an empty or failed reply, or by
 * LoadingReceiver on a network error.
 */
package com.ixlevan.qqq.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.brocastreceiver.LoadingReceiver;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionCallback;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.QQQUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.PopupMoreFuncView;
import com.ixlevan.qqq.view.ShareView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EquipmentDetailActivity extends QQQActivity{

	TextView title;
	
	LoadingReceiver loadingReceiver;
	
	LayoutInflater layoutInflater;
	
	MoreFuncReceiver receiver;
	
	EquipAdapter adapter;
	
	RelativeLayout root;
	RelativeLayout prev,moreFunc,userInfo;
	
	ImageLoadingListener animateFirstListener;
	TextView content;
	ListView picList;
	
	/**
	 * Empty until the adapter draws a picture row; sharing does nothing while it is empty.
	 */
	String firstPicId = "";
	/**
	 * Comes from the intent, then is overwritten with the "id" of showData in showEquipData.
	 */
	String equipId = "";
	/**
	 * Built in showEquipData and used as the share text.
	 */
	String equipNote = "";
	
	/**
	 * The item JSON; also read by the user-info click for "userId".
	 */
	JSONObject showData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equipment_detail);
		title = (TextView) findViewById(R.id.h_txt);
		initView();
		
		layoutInflater = LayoutInflater.from(this);
		currentActivity = EquipmentDetailActivity.class;
		// The loading dialog shows until the item is shown; on a network error the receiver
		// dismisses it.
		processingDialog = createLoadingDialog(this, "加载中...");
		processingDialog.show();
		loadingReceiver = new LoadingReceiver(processingDialog);
		registerReceiver(loadingReceiver, new IntentFilter(HttpConnectionUtil.errorAction));
		
	}
	/**
	 * Runs on every resume, so the item is fetched or parsed again and the adapter replaced each
	 * time. The more-function receiver is registered here and unregistered in onStop, and the null
	 * check with the reset in onStop keeps a single registration.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// A non-empty equipId extra takes priority; otherwise the "equipment" extra must hold
			// the item JSON, and a parse failure is only printed.
			equipId = getIntent().getStringExtra("equipId");
			if(StringUtil.isNotEmpty(equipId)){
				String url = AppContext.URL_Host + "getEquipmentById";
				Map<String, String> params = new HashMap<String, String>();
				params.put("equipId", equipId);
				HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
				// EquipHander with type "load" receives the response and holds the activity only
				// weakly.
				conn.asyncConnect(url, HttpConnectionUtil.POST, params, new EquipHander(this,"load"));
			}else{
				showData = new JSONObject(getIntent().getStringExtra("equipment"));
				Log.d("showData", showData.toString());
				showEquipData();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (receiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(PopupMoreFuncView.actionStr);
			receiver = new MoreFuncReceiver();
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Adds one "p" row per comma-separated id in picIds, then a single "c" row with the note, so
	 * the text always comes last. Example: picIds "a,b" gives rows p(a), p(b), c. The dialog is
	 * closed first, so it closes even when a missing key throws and the adapter is never set.
	 */
	private void showEquipData(){
		closeProcessingDialog();
		try {
			equipId = showData.getString("id");
			QQQUtil.setUserInfo(getApplicationContext(), userInfo, showData);
			
			List<JSONObject> list = new ArrayList<JSONObject>();
			String[] picIds = showData.getString("picIds").split(",");
			if(picIds != null && picIds.length > 0){
				for (int i = 0; i < picIds.length; i++) {
					JSONObject picItem = new JSONObject();
					picItem.put("type", "p");
					picItem.put("pid", picIds[i]);
					list.add(picItem);
				}
			}
			// For equipType "Tent" and note "light" the result is 【Tent】light.
			equipNote = "【"+showData.getString("equipType")+"】" + showData.getString("note");
			JSONObject contentItem = new JSONObject();
			contentItem.put("type", "c");
			contentItem.put("note",equipNote);
			list.add(contentItem);
			adapter = new EquipAdapter(getApplicationContext(), list);
			picList.setAdapter(adapter);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadingReceiver != null) {
			unregisterReceiver(loadingReceiver);
		}
	}
	
	private void initView(){
		root = (RelativeLayout) findViewById(R.id.eqd_root);
		prev = (RelativeLayout) findViewById(R.id.h_previous);
		title = (TextView) findViewById(R.id.h_txt);
		moreFunc = (RelativeLayout) findViewById(R.id.h_func);
		userInfo = (RelativeLayout) findViewById(R.id.people_imgs);
		picList = (ListView) findViewById(R.id.eqd_content_list);
		
		title.setText("装备详情");
		
		prev.setOnClickListener(click);
		moreFunc.setOnClickListener(click);
		userInfo.setOnClickListener(click);
	}
	
	/**
	 * Handles the choice broadcast by PopupMoreFuncView. Share asks downloadFiles to save the
	 * first picture to a new timestamped temp file, whose callback does nothing, and builds
	 * ShareView with that same path right after the call.
	 */
	class MoreFuncReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getStringExtra("funcSelected");
			if (AppContext.MoreFunc_Share.equalsIgnoreCase(type)) {
				if (!StringUtil.isNullOrEmpty(firstPicId)) {
					getAppIDForThirdApp();
					// 先删除所有临时文件
					QQQUtil.deleteAllTempFile();
					HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
					Map<String, String> params = new HashMap<String, String>();
					String imgPath = QQQApplication.ImageRootPath + "/qqqtemp" + String.valueOf(System.currentTimeMillis()) + ".jpg";
					params.put("filePath", imgPath);
					String url = AppContext.URL_Host + "loadpic?picId=" + firstPicId;
					conn.downloadFiles(url, HttpConnectionUtil.POST, params, new HttpConnectionCallback() {

						@Override
						public void execute(String v) {

						}
					});
					new ShareView(getApplicationContext(), root, EquipmentDetailActivity.this, 
							AppContext.Type_Equipment, 
							equipId, 
							"氢气球  - 装备", 
							equipNote, 
							imgPath);
				}
			} else if (AppContext.MoreFunc_Expose.equalsIgnoreCase(type)) {
				// Report opens ExposeActivity with the equipment type, this record id and an empty
				// subDetailId.
				Intent exposeIntent = new Intent(getApplicationContext(), ExposeActivity.class);
				exposeIntent.putExtra("type", AppContext.Type_Equipment);
				exposeIntent.putExtra("recordId", equipId);
				exposeIntent.putExtra("subDetailId", "");
				startActivity(exposeIntent);
				overridePendingTransition(R.anim.alphain, R.anim.alphout);
			}
		}
	}
	
	/**
	 * Back finishes; the user area opens ShowUserInfoActivity only when the poster's userId
	 * differs, ignoring case, from the logged-in user's id; the function button opens the popup,
	 * whose choice comes back through MoreFuncReceiver.
	 */
	View.OnClickListener click = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.h_previous:
				finish();
				break;
			case R.id.people_imgs:
				if (!QQQApplication.getInstance().appParam
						.get(AppContext.Config_UserId).equalsIgnoreCase(
								JSONUtil.getStringValue(showData, "userId"))) {
					Intent intent = new Intent(
							getApplicationContext(),
							ShowUserInfoActivity.class);
					intent.putExtra("showUserId",
							JSONUtil.getStringValue(showData, "userId"));
					startActivity(intent);
				}
				break;
			case R.id.h_func:
				new PopupMoreFuncView(EquipmentDetailActivity.this,root);
				break;
			}
		}
		
	};
	
	/**
	 * Static with a weak reference so a pending reply does not hold a finished activity; if the
	 * activity is gone the message is dropped. Only the "load" type is acted on.
	 */
	static class EquipHander extends Handler{
		
		WeakReference<EquipmentDetailActivity> mActivityReference = null;
		String type = "";
		
		EquipHander(EquipmentDetailActivity activity,String t){
			mActivityReference = new WeakReference<EquipmentDetailActivity>(activity);
			type = t;
		}
		
		@Override
		public void handleMessage(Message msg) {
			EquipmentDetailActivity activity = mActivityReference.get();
			if (activity != null) {
				try {
					if("load".equalsIgnoreCase(type)){
						String response = (String) msg.obj;
						// parseDataStr turns the raw reply into RespData with a status and
						// body1List.
						RespData list = HttpConnectionUtil.parseDataStr(response);
						if (AppContext.Success.equalsIgnoreCase(list.status)) {
							// Only the first element is shown. A non-success status or an empty
							// list only closes the loading dialog.
							if(list.body1List != null && list.body1List.length() > 0){
								activity.showData = list.body1List.getJSONObject(0);
								activity.showEquipData();
							} else {
								activity.closeProcessingDialog();
							}
						} else {
							activity.closeProcessingDialog();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	};
	
	/**
	 * Caches the three child views of a row so a recycled row skips findViewById.
	 */
	class ViewHolder{
		
		public ImageView eqp_pic;
		
		public RelativeLayout desc;
		public TextView note;
	}
	
	/**
	 * Both row kinds share one layout; getView toggles the picture and text parts by the row's
	 * "type".
	 */
	class EquipAdapter extends BaseAdapter{

		private List<JSONObject> picList;
		private LayoutInflater mInflater;

		public EquipAdapter(Context c, List<JSONObject> l) {
			this.picList = l;
			this.mInflater = LayoutInflater.from(c);
		}
		
		@Override
		public int getCount() {
			// A null list gives zero rows.
			return picList == null ? 0 : picList.size();
		}

		@Override
		public Object getItem(int position) {
			// Any failure, such as an out-of-range position, yields null instead of an exception.
			JSONObject object = null;
			try{
				object = picList == null?null:picList.get(position);
			}catch(Exception e){}
			return object;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			try{
				JSONObject data = picList.get(position);
				ViewHolder holder;
				Log.i("position", "->"+position);
				// Rows are inflated once and their holder is reused through the view tag.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.equipment_detail_item, null);
					
					holder = new ViewHolder();
					
					holder.eqp_pic = (ImageView) convertView.findViewById(R.id.equip_item_pic);
					holder.desc = (RelativeLayout) convertView.findViewById(R.id.equip_detail);
					holder.note = (TextView) convertView.findViewById(R.id.t_detail_info);
					
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				
				// "c" rows show the note and hide the picture; every other type is drawn as a
				// picture.
				if("c".equalsIgnoreCase(JSONUtil.getStringValue(data, "type"))){
					holder.eqp_pic.setVisibility(View.GONE);
					holder.desc.setVisibility(View.VISIBLE);
					
					holder.note.setText(JSONUtil.getStringValue(data, "note"));
				}else{
					holder.eqp_pic.setVisibility(View.VISIBLE);
					holder.desc.setVisibility(View.GONE);
					
					// Set by the first picture row drawn while it is empty and then kept.
					if(StringUtil.isNullOrEmpty(firstPicId)){
						firstPicId = JSONUtil.getStringValue(data, "pid");
					}
					final String pid = JSONUtil.getStringValue(data, "pid");
					// The picture is loaded from loadpic with this row's pid, using the
					// application-wide loader options.
					String url = AppContext.URL_Host + "loadpic?picId=" + pid;
					ImageLoader.getInstance().displayImage(url, holder.eqp_pic, QQQApplication.getInstance().options, animateFirstListener);
					
					// pid is final so the listener opens FullPicActivity with this row's own id.
					holder.eqp_pic.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getApplicationContext(),FullPicActivity.class);
							intent.putExtra("imgId", pid);
							startActivity(intent);
						}
					});
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return convertView;
		}
	}
}
