/*
 * Lists the user's system messages: every onResume clears the list and posts readSysMessage, and
 * the response handler fills all_data and binds a fresh SysMsgAdapter to the ListView. Tapping a
 * row toggles an action bar; its view button opens the detail screen for the message type, and its
 * delete button posts deleteSysMessage, after which the list reloads. The adapter shares all_data
 * by reference, and loadSeq tags each read request so only the newest response is shown.
 */
package com.ixlevan.qqq.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ShowSysMsgActivity extends QQQActivity {

	/**
	 * Backing list for the adapter, which holds this same list object; clearing or filling it
	 * changes what the ListView shows after the next notify.
	 */
	List<JSONObject> all_data = new ArrayList<JSONObject>();
	/**
	 * Incremented on every loadData; a read response whose handler carries a different seq is
	 * dropped.
	 */
	int loadSeq = 0;
	
	TextView title;
	RelativeLayout previous;
	ListView dlist;
	SysMsgAdapter adapter;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sys_msg);
		currentActivity = ShowSysMsgActivity.class;
		initView();

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("ShowSysMsgActivity","onresume");
		// Runs on every resume, including the first one after onCreate, so returning from a detail
		// screen fetches the messages again.
		loadData();
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        releaseImageMemory(dlist);
    }
	
	
	private void initView() {

		previous = (RelativeLayout) findViewById(R.id.h_back);
		title = (TextView)findViewById(R.id.h_txt);
		dlist = (ListView)findViewById(R.id.list);
		
		title.setText("系统消息");
		
		previous.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				ShowSysMsgActivity.this.finish();
			}
			
		});
		
		
	}

	/**
	 * 加载系统消息
	 */
	private void loadData() {
		// Rows are cleared before the request, so a failed or empty response leaves the list empty
		// rather than showing old messages.
		all_data.clear();
		// 列表数据已清空，通知已绑定的适配器
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		MyHandler handler = null;
		
		String url = AppContext.URL_Host+"readSysMessage";
		Map<String, String> params = new HashMap<String, String>();

		HttpConnectionUtil conn = new HttpConnectionUtil(
				getApplicationContext());

		handler = new MyHandler(this, "read");
		// Example: a resume starts load 1, and a delete reload starts load 2 before load 1
		// answers; load 1's response then has seq 1 against loadSeq 2 and is ignored, so the
		// messages are not appended twice.
		handler.seq = ++loadSeq;
		conn.asyncConnect(url,//本实例中的url
				HttpConnectionUtil.POST,//本实例采用POST方式进行提交
				params,
				handler);
	}
	
	/**
	 * Adapter over all_data; the handler creates a new one on each non-empty read, but every
	 * instance reads the same list.
	 */
	class SysMsgAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<JSONObject> jsonList;

		public SysMsgAdapter(Context c) {
			this.jsonList = all_data;
			mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			return jsonList.size();
		}

		@Override
		public Object getItem(int position) {
			JSONObject object = null;
			// Negative positions return null, and the exception from an out-of-range position is
			// caught, so that also returns null.
			if (position >= 0) {
				try {
					object = jsonList == null ? null : jsonList
							.get(position);

				} catch (Exception e) {
				}
			}
			return object;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			try {
				final JSONObject item = jsonList.get(position);
				// Rows are inflated once and then reused through the ViewHolder stored in the
				// view's tag.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.sys_message_item, null);
					holder = new ViewHolder();
					holder.sysMsg = (RelativeLayout)convertView.findViewById(R.id.sysmsg_detail);
					holder.logo = (ImageView)convertView.findViewById(R.id.logo);
					holder.date = (TextView)convertView.findViewById(R.id.date);
					holder.content = (TextView)convertView.findViewById(R.id.content);
					holder.action = (LinearLayout)convertView.findViewById(R.id.action);
					holder.viewDetail = (RelativeLayout)convertView.findViewById(R.id.action_view);
					holder.delete = (RelativeLayout)convertView.findViewById(R.id.action_del);			
					
					
					convertView.setTag(holder);

				} else {
					// Get the ViewHolder back to get fast access to the
					// TextView
					// and the ImageView
					holder = (ViewHolder) convertView.getTag();
				}
			
				// The action bar is hidden on every bind, so a recycled row never shows another
				// message's open actions.
				holder.action.setVisibility(View.GONE);
				
				final LinearLayout actionBar = holder.action;
				final RelativeLayout viewBtn = holder.viewDetail;
				final RelativeLayout deleteBtn = holder.delete;
				
				holder.date.setText(JSONUtil.getStringValue(item,
						"datetime"));
				holder.content.setText(JSONUtil.getStringValue(item,
						"content"));
				final String msgId = JSONUtil.getStringValue(item,
						"id");
				final String msgType = JSONUtil.getStringValue(item,
						"type");
				final String resId = JSONUtil.getStringValue(item,
						"targetId");
				final String fromUserId = JSONUtil.getStringValue(item,
						"fromUserId");
				// Tapping the row shows or hides that row's view and delete actions.
				holder.sysMsg.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(actionBar.isShown())
						{
							actionBar.setVisibility(View.GONE);
						}else{
							actionBar.setVisibility(View.VISIBLE);
						}
					}
				});
				
				viewBtn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent i = null;
						// Picks the target screen by type, compared ignoring case, and passes
						// targetId under the key that screen reads; friend requests instead open
						// the sender's profile by fromUserId. An unknown type starts nothing, and
						// the bar is hidden either way.
						if (AppContext.Type_LocRes.equalsIgnoreCase(msgType)) {
							 i = new Intent(getApplicationContext(),
									LocalResDetailActivity.class);
									i.putExtra("id", resId);
									ShowSysMsgActivity.this.startActivity(i);
						} else if (AppContext.Type_Activity
								.equalsIgnoreCase(msgType)) {
							 i = new Intent(getApplicationContext(),
									EventDetailActivity.class);
									i.putExtra("id", ""+resId);
									ShowSysMsgActivity.this.startActivity(i);
						} else if (AppContext.Type_Travel
								.equalsIgnoreCase(msgType)) {
								i = new Intent(getApplicationContext(),
									TravelDetailActivity.class);
									i.putExtra("planId", ""+resId);
									ShowSysMsgActivity.this.startActivity(i);
						} else if (AppContext.Type_Scenery
								.equalsIgnoreCase(msgType)) {
								i = new Intent(getApplicationContext(),
									SceneryReplyActivity.class);
									i.putExtra("id", ""+resId);
									ShowSysMsgActivity.this.startActivity(i);
						} else if (AppContext.Type_Add_Friend
								.equalsIgnoreCase(msgType)) {
								i = new Intent(getApplicationContext(),
									ShowUserInfoActivity.class);
									i.putExtra("showUserId", fromUserId);
									ShowSysMsgActivity.this.startActivity(i);
							} else if (AppContext.Type_Equipment.equalsIgnoreCase(msgType)) {//装备
								 i = new Intent(getApplicationContext(),
										 EquipmentDetailActivity.class);
										 i.putExtra("equipId", ""+resId);
										 ShowSysMsgActivity.this.startActivity(i);
							}
						actionBar.setVisibility(View.GONE);
						}//end click
				});	
				
				deleteBtn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Deletes by message id; the deleteMsg handler then reloads the whole list
						// whatever the server answered.
						String url = AppContext.URL_Host+"deleteSysMessage";
						Map<String, String> params = new HashMap<String, String>();
						params.put("sysMessageId", ""+msgId);
						HttpConnectionUtil conn = new HttpConnectionUtil(
								getApplicationContext());

						MyHandler handler = new MyHandler(ShowSysMsgActivity.this, "deleteMsg");
						conn.asyncConnect(url,//本实例中的url
								HttpConnectionUtil.POST,//本实例采用POST方式进行提交
								params,
								handler);
					}
				});
			
			
			
			return convertView;
			} catch (Exception e) {
				e.printStackTrace();
				try {
					return null;
				} catch (Exception e1) {
					return null;
				}
			}
		}

	}
	
	/**
	 * Holds a row's child views so reused rows skip the findViewById lookups.
	 */
	class ViewHolder
	{
		public RelativeLayout sysMsg;
		public ImageView logo;
		public TextView date;
		public TextView content;
		public LinearLayout action;
		public RelativeLayout viewDetail;
		public RelativeLayout delete;
	}
	
	/**
	 * Routes responses by type: read fills the list and deleteMsg triggers a reload; through the
	 * weak reference a closed activity can be collected, and its responses are then dropped.
	 */
	static class MyHandler extends Handler {

		WeakReference<ShowSysMsgActivity> mActivityReference;
		String type;
		int seq;
	    MyHandler(ShowSysMsgActivity activity, String typeName) {
	        mActivityReference= new WeakReference<ShowSysMsgActivity>(activity);
	        this.type = typeName;
	    }
		@Override
		public void handleMessage(Message msg) {
			final ShowSysMsgActivity activity = mActivityReference.get();
			try {
				if(activity == null)
					return;
				if("read".equalsIgnoreCase(type))
				{
					// Stale reads are dropped before parsing; only read handlers get a seq, and
					// the delete path never checks it.
					if (seq != activity.loadSeq)
						return;
					String response = (String) msg.obj;
					RespData respData = HttpConnectionUtil.parseDataStr(response);// 获取从服务器端传过来的信息
					Log.d("systemMsg","back");
					if (AppContext.Success.equalsIgnoreCase(respData.status)) {
						 // Only a successful, non-empty body adds rows; otherwise the list cleared
						 // in loadData stays empty.
						 if(respData.body1List != null && respData.body1List.length() > 0)
						 {
							 for(int i=0;i<respData.body1List.length();i++)
							 {
								activity.all_data.add(respData.body1List.getJSONObject(i)); 
							 }
							 // A new adapter is bound on each read; it views the all_data list
							 // filled just above.
							 activity.adapter = activity.new SysMsgAdapter(activity);
							 activity.dlist.setAdapter(activity.adapter);
							 activity.adapter.notifyDataSetChanged();
						 }
					}
				}else if("deleteMsg".equalsIgnoreCase(type))
				{
					// Reloads regardless of the delete response's status; loadData increments
					// loadSeq, so any earlier read still pending is discarded.
					activity.loadData();
				}
			} catch (Exception e) {
			}
			
		}

	}
}
