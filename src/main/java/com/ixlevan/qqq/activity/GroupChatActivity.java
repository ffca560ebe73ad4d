/*
 * Shows a group chat by polling the server and appending new messages to a list. While the
 * activity is in front, a repeating task posts to the message endpoint every three seconds and
 * re-broadcasts each response inside the app. The activity's own receiver handles only responses
 * that this instance queued in pendingData, and the stored max id serves as the paging cursor.
 * Sending a reply goes through a separate request whose response is handled by MyHandler with the
 * same append logic. Both paths share ALL_DATA, which feeds the adapter, so they must run on the
 * main thread.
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
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionCallback;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GroupChatActivity extends QQQActivity {
	

	// 标题栏
	RelativeLayout prev;
	TextView title;
	
	TextView replySubmit;
	TextView relpyTxt;
	ListView dList;
 
	String groupId="";
	String groupName;
	String fromId="";
	String type="";
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加载视图
		setContentView(R.layout.activity_chat);
		// Keeps the keyboard closed on entry so the message list gets the full screen until the
		// user taps the reply field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		Intent intent = getIntent();
		type=StringUtil.trim(intent.getStringExtra("type"));
		groupId=StringUtil.trim(intent.getStringExtra("groupId"));
		groupName=StringUtil.trim(intent.getStringExtra("groupName"));
		
		initView();
		
		// The receiver is registered for the whole life of the activity and unregistered in
		// onDestroy, while polling only runs between onResume and onPause.
		IntentFilter filter = new IntentFilter();
		filter.addAction(action_str);
		receiver=new GroupChatReceiver();
		registerReceiver(receiver, filter);
		
		currentActivity=GroupChatActivity.class;
	}
	
	ChatMsgViewAdapter adapter;
	GroupChatReceiver receiver;
	public static String action_str="com.ixlevan.qqq.broadcast.groupChating"; 
	
	@Override
	protected void onResume() {
		super.onResume();
		// Without both a group id and a type, no request parameters are set and polling never
		// starts.
		fromId="0";
		if(StringUtil.isNotEmpty(groupId)&&StringUtil.isNotEmpty(type)){
			deleteGroupChat(groupId,type);
			// the first poll brings the whole conversation again
			ALL_DATA.clear();
			adapter.notifyDataSetChanged();
			p.put("type", type);
			p.put("groupId", groupId);
			p.put("content", "");
			p.put("chatNow", AppContext.Yes);
			// The delay is only a few milliseconds, so the first poll runs almost at once and then
			// reschedules itself.
			chatHandler.postDelayed(chatRunnable, 5);
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d("GroupChatActivity_onPause","Stop polling service...");
		// Removing the pending callback stops the three-second loop, but a request already in
		// flight can still deliver its broadcast.
		chatHandler.removeCallbacks(chatRunnable);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("GroupChatActivity_onDestroy","");
		if(receiver!=null)
			unregisterReceiver(receiver);  
		
		releaseImageMemory(dList);
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		prev = (RelativeLayout) findViewById(R.id.h_back);
		title = (TextView) findViewById(R.id.h_txt);
		title.setText(StringUtil.isNullOrEmpty(groupName)?"群组聊天":groupName);
		
		relpyTxt=(TextView)findViewById(R.id.chat_reply_txt);
		replySubmit=(TextView)findViewById(R.id.chat_reply_btn);

		dList = (ListView) findViewById(R.id.listview);
		
		adapter = new ChatMsgViewAdapter(getApplicationContext());
		dList.setAdapter(adapter); 
		
		// 加入事件
		replySubmit.setOnClickListener(btnClick);
		prev.setOnClickListener(btnClick);
	}
	
	/**
	 * Takes a polled response, drops it unless it came from this instance's pending queue, and
	 * appends messages that are not already shown. The last element's id becomes the new stored
	 * cursor, which the next poll reads as fromId.
	 */
	class GroupChatReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			try {
				Intent intent=broadcastIntent;
				String data = intent.getStringExtra("data");   
				// remove returns false for data this instance never queued, such as a broadcast
				// from another instance, so only matching responses are handled. It removes one
				// copy at a time, so two identical responses queued twice are each handled once.
				if(!pendingData.remove(data))
					return;
				RespData list=HttpConnectionUtil.parseDataStr(data);
				Log.d("GroupChatReceiver", "back");
				if(AppContext.Success.equalsIgnoreCase(list.status)&&list.body1List!=null&&list.body1List.length()>0){
					JSONObject temp=list.body1List.getJSONObject(list.body1List.length()-1);
					// If the newest id already equals the stored cursor, the batch holds nothing
					// new and is skipped entirely.
					if(!getGroupChatMaxId(groupId,type).equalsIgnoreCase(JSONUtil.getStringValue(temp, "id"))){
						fromId=JSONUtil.getStringValue(temp, "id");
						for (int j = 0; j < list.body1List.length(); j++) {
							JSONObject item=list.body1List.getJSONObject(j);
							if(!isShown(JSONUtil.getStringValue(item, "id")))
								ALL_DATA.add(item);
						} 
						adapter.notifyDataSetChanged();
						dList.setSelection(ALL_DATA.size() - 1); 
						// The cursor is replaced by deleting the old row and then inserting the
						// new id, but only when the last message actually has an id.
						if(StringUtil.isNotEmpty(JSONUtil.getStringValue(temp, "id"))){
							deleteGroupChat(groupId,type);
							insertGroupChat(groupId,type,fromId);
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * 返回键以及相关的事件
	 */
	View.OnClickListener btnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.h_back:
				finish();
				break;
			case R.id.chat_reply_btn:
				String content =StringUtil.trim(relpyTxt.getText().toString());
				if(!StringUtil.isNullOrEmpty(content)){
					// Long replies are cut to their first 500 characters before sending.
					if(content.length()>500)
						content=content.substring(0, 500);
					String url=AppContext.URL_Host + "sendGroupMsg";
					Map<String, String> params=new HashMap<String, String>();
					params.put("type", type);
					params.put("groupId", groupId);
					params.put("content", content.trim());
					params.put("chatNow", AppContext.Yes);
					// The current cursor goes with the send, so the response can bring back
					// messages newer than it, including the one just sent.
					params.put("fromId", getGroupChatMaxId(groupId,type));
					HttpConnectionUtil conn=new HttpConnectionUtil(getApplicationContext());
					conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(GroupChatActivity.this));
					// The field is cleared right after the request starts, without waiting for the
					// server's answer.
					relpyTxt.setText("");
				}
				break;
			}
		}
	};
	
	/**
	 * adapter
	 */
	class ChatMsgViewAdapter extends BaseAdapter {
		/**
		 * Rows whose type equals "0" use the left layout; any other value uses the right layout.
		 */
		String IMVT_COM_MSG = "0";
		String IMVT_TO_MSG = "1";
		private LayoutInflater mInflater;

		public ChatMsgViewAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return ALL_DATA.size();
		}

		@Override
		public Object getItem(int position) {
			JSONObject obj = null;
			try {
				obj = ALL_DATA.get(position);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return obj;
		}

		@Override
		public long getItemId(int position) { 
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			int temp = -1;
			try {
				JSONObject data = ALL_DATA.get(position);
				// A missing or non-numeric type gives -1, which is outside the two view types
				// declared below.
				temp =Integer. parseInt(JSONUtil.getStringValue(data, "type"));
			} catch (Exception e) {
				e.printStackTrace();
			}

			return temp;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			try {
				JSONObject chatMsgEntity = ALL_DATA.get(position);
				String type = JSONUtil.getStringValue(chatMsgEntity, "type");
				ViewHolder holder = null;

				// A recycled view is reused with its holder, so each text view and the logo must
				// be set again on every call.
				if (convertView == null) { 
					if (IMVT_COM_MSG.equalsIgnoreCase(type)){
						convertView = mInflater.inflate(
								R.layout.chatting_item_msg_text_left, null);
					}else {
						convertView = mInflater.inflate(
								R.layout.chatting_item_msg_text_right, null);
					}

					holder = new ViewHolder();
					holder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
					holder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
					holder.tvContent = (TextView) convertView .findViewById(R.id.tv_chatcontent);
					holder.logo = (CircleImageView) convertView.findViewById(R.id.iv_userhead);

					convertView.setTag(holder);

				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				String dttm=JSONUtil.getStringValue(chatMsgEntity, "dateTime");
				// A value whose first ten characters match today's date in that formatter shows
				// only the rest, which is the time. Any other value longer than ten characters
				// shows just the date part, and shorter values are shown as they are.
				if(StringUtil.isNotEmpty(dttm)&&dttm.length()>10){
					String date=dttm.substring(0, 10);
					if(date.equalsIgnoreCase(LocationNetWorkActivity.sdf.format(new Date())))
						dttm=dttm.substring(10, dttm.length());
					else
						dttm=date;
				}
				holder.tvSendTime.setText(dttm);
				holder.tvContent.setText(JSONUtil.getStringValue(chatMsgEntity, "content"));
				holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0,   0, 0);
				String upid=JSONUtil.getStringValue(chatMsgEntity, "userLogoId");
				if(!StringUtil.isNullOrEmpty(upid)&&!"0".equalsIgnoreCase(upid)){
					String imgUrl=AppContext.URL_Host + "loadpic?picId=" + upid;
					ImageLoader.getInstance().displayImage(imgUrl, holder.logo, QQQApplication.getInstance().optionForUser);
				} else {
					// Passing null still sends the request through the loader with the same
					// options, so a recycled row does not keep the previous sender's picture.
					ImageLoader.getInstance().displayImage(null, holder.logo, QQQApplication.getInstance().optionForUser);
				}
				holder.tvUserName.setText(JSONUtil.getStringValue(chatMsgEntity, "userName"));

				return convertView;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

	}
	
	
	/**
	 * Handles the reply response. It holds the activity only through a WeakReference, so a late
	 * response after the activity is gone does nothing.
	 */
	static class MyHandler extends Handler {
		WeakReference<GroupChatActivity> mActivityReference;  
		MyHandler(GroupChatActivity activity) {   
			mActivityReference=new WeakReference<GroupChatActivity>(activity);   
		}	
		@Override    
		public void handleMessage(Message msg) {     
			final GroupChatActivity activity = mActivityReference.get();     
	        if (activity != null) {
	        	String resData=(String)msg.obj;
				try {
					RespData list=HttpConnectionUtil.parseDataStr(resData);
					Log.i("GroupchatHandler","handler ");
					if(AppContext.Success.equalsIgnoreCase(list.status)&&list.body1List!=null&&list.body1List.length()>0){
						JSONObject temp=list.body1List.getJSONObject(list.body1List.length()-1);
						// This branch does not touch fromId, and it writes the last message's id
						// as the cursor the same way the receiver does.
						if(!activity.getGroupChatMaxId(activity.groupId,activity.type).equalsIgnoreCase(JSONUtil.getStringValue(temp, "id"))){ 
							for (int j = 0; j < list.body1List.length(); j++) {
								JSONObject item=list.body1List.getJSONObject(j);
								if(!activity.isShown(JSONUtil.getStringValue(item, "id")))
									activity.ALL_DATA.add(item);
							    activity.adapter.notifyDataSetChanged();
							    activity.dList.setSelection(activity.ALL_DATA.size() - 1); 
							    if(StringUtil.isNotEmpty(JSONUtil.getStringValue(temp, "id"))){
								    activity.deleteGroupChat(activity.groupId,activity.type);
								    activity.insertGroupChat(activity.groupId,activity.type,temp.getString("id"));
							    }
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
	        }
		
		}
	} 
 
	/**
	 * ViewHolder
	 */
	class ViewHolder {
		public TextView tvSendTime;
		public TextView tvUserName;
		public TextView tvContent;
		public CircleImageView logo;
	}
	
	
	
	/***
	 * 获取消息
	 */
	Handler chatHandler=new Handler(); 
	Runnable chatRunnable=new Runnable() {
		@Override
		public void run() {
				String url=AppContext.URL_Host + "sendGroupMsg";
				HttpConnectionUtil conn = new HttpConnectionUtil();
				p.put("fromId",getGroupChatMaxId(groupId,type));
				conn.asyncConnect(url, HttpConnectionUtil.POST,p,new HttpConnectionCallback() {
						@Override
						public void execute(String data) {
							try {
								Intent intent = new Intent();
								intent.setAction(action_str);
								// Limiting the intent to this app's package keeps the broadcast
								// inside the app.
								intent.setPackage(getPackageName());
								intent.putExtra("data", data);
								// The data is queued before the broadcast is sent, so the receiver
								// always finds it in pendingData.
								pendingData.add(data);
								sendBroadcast(intent);  
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				
			chatHandler.postDelayed(this, 3*1000); 
		}
	};
	
	
	
	List<JSONObject> ALL_DATA = new ArrayList<JSONObject>();
	
	/**
	 * Linear scan with a case-insensitive id match. An empty or null id always counts as not
	 * shown, so such messages are appended every time.
	 */
	private boolean isShown(String id) {
		if (StringUtil.isNullOrEmpty(id))
			return false;
		for (JSONObject o : ALL_DATA) {
			if (id.equalsIgnoreCase(JSONUtil.getStringValue(o, "id")))
				return true;
		}
		return false;
	}
	
	/**
	 * A synchronized list, because the HTTP callback adds to it and the receiver removes from it.
	 */
	private final List<String> pendingData = Collections.synchronizedList(new ArrayList<String>());
	
	/**
	 * Shared request parameters, reused on every poll. onResume fills them and the runnable
	 * overwrites only fromId.
	 */
	Map<String,String> p=new HashMap<String,String>();
	
}
