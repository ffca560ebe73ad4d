/*
 * Shows the user's system messages in a list that is fully reloaded from the readSysMessage
 * endpoint on every resume. loadData clears all_data, tags the request with a new sequence number
 * and hands the reply to MyFrgHandler. The handler fills all_data and attaches a fresh
 * SysMsgAdapter that reads that same list. Tapping a row toggles its action bar. The view action
 * opens the screen that matches the message type, and the delete action posts to deleteSysMessage
 * with a handler whose reply triggers another full reload.
 */
package com.ixlevan.qqq.fragment;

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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.EquipmentDetailActivity;
import com.ixlevan.qqq.activity.EventDetailActivity;
import com.ixlevan.qqq.activity.LocalResDetailActivity;
import com.ixlevan.qqq.activity.SceneryReplyActivity;
import com.ixlevan.qqq.activity.ShowUserInfoActivity;
import com.ixlevan.qqq.activity.TravelDetailActivity;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.DateUtil;
import com.ixlevan.qqq.util.JSONUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SystemMsgFragment extends QQQBaseFragment {
	
	FrameLayout root;
	ListView dlist;
	SysMsgAdapter adapter;
	/**
	 * Shared with every SysMsgAdapter, which reads this same list object, so clearing or filling
	 * it here changes what the list shows once the adapter is notified.
	 */
	List<JSONObject> all_data = new ArrayList<JSONObject>();
	int d_page = 1;
	/**
	 * Counts read requests. The handler compares its own number with this one, so only the most
	 * recent read reply is applied.
	 */
	int loadSeq = 0;
	


	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = View.inflate(getActivity(), R.layout.fragment_message, null);
		initView(view);
		
		Log.i("SystemMsgFragment", "onCreateView done");
		return view;

	}
	
	public void onResume(){
		// Reloading on each resume keeps the list current after returning from a detail screen or
		// after a delete.
		loadData();
		super.onResume();
	}
	
	private void initView(View v) {

		root = (FrameLayout) v.findViewById(R.id.trvl_root);
		dlist = (ListView) v.findViewById(R.id.trvl_list);

	}
	
	private void loadData()
	{
		
		// Clearing first and notifying the current adapter empties the visible list while the
		// request is pending. If the reply fails or has no rows, the list stays empty.
		all_data.clear();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		String url = AppContext.URL_Host + "readSysMessage";
		Map params = new HashMap<String, String>();
			
		HttpConnectionUtil conn = new HttpConnectionUtil(getActivity().getApplicationContext());
		MyFrgHandler handler = new MyFrgHandler(this, "read");
		// Example: two quick resumes send reads numbered 1 and 2. If reply 1 arrives after loadSeq
		// has become 2, it is ignored, so its rows are not added to all_data alongside reply 2's.
		handler.seq = ++loadSeq;
		conn.asyncConnect(url, HttpConnectionUtil.POST, params, handler);
		
	}
	
	static class MyFrgHandler extends Handler {

        WeakReference<SystemMsgFragment> mActivityReference;
        String type;
        /**
         * Set only for read requests. Delete handlers keep 0, and their branch never compares it.
         */
        int seq;
        MyFrgHandler(SystemMsgFragment activity, String tp) {
            mActivityReference = new WeakReference<SystemMsgFragment>(activity);
            type = tp;
        }

        @Override
        public void handleMessage(Message msg) {

        	SystemMsgFragment activity = mActivityReference.get();
            try {

                if (activity != null) {
                	
                	if("read".equalsIgnoreCase(type)){
	                    if (seq != activity.loadSeq)
	                    	return;
	                    String response = (String) msg.obj;
	                	RespData list = HttpConnectionUtil.parseDataStr(response);
	                	Log.d("systemMsg", "back");
	                	
	            		if(AppContext.Success.equalsIgnoreCase(list.status))	{
	            			if(list.body1List!=null && list.body1List.length()>0){
	            				for(int i=0; i<list.body1List.length(); i++){
	            					activity.all_data.add(list.body1List.getJSONObject(i));
	            				}
	                			// A new adapter is built on each non-empty reply, but it reads the
	                			// same all_data list.
	                			activity.adapter = activity.new SysMsgAdapter(activity.getActivity());
	                			
	                			activity.dlist.setAdapter(activity.adapter);
	                			activity.adapter.notifyDataSetChanged();
	            				
	            			}
	            		}
                	}else if ("deleteMsg".equalsIgnoreCase(type)){
                		
                		// A delete reply reloads whatever its content, so the list reflects the
                		// server state after the delete.
                		activity.loadData();
                	}
                }
            } catch (Exception e) {
            	Log.e("systemMsg", "handling reply failed", e);
            	// After a failure the current adapter is refreshed, so the list matches whatever
            	// rows all_data now holds.
            	if (activity != null && activity.adapter != null) {
            		activity.adapter.notifyDataSetChanged();
            	}
            }
        }
    }
	
	/**
	 * Holds the views of one sys_message_item row, stored as the row's tag for reuse.
	 */
	class ViewHolder {
		
		public RelativeLayout sysMsg;
		public ImageView logo;
		public TextView date;
		public TextView content;
		public LinearLayout action;
		public RelativeLayout viewDetail;
		public RelativeLayout delete;
		
	}

	class SysMsgAdapter extends BaseAdapter {

		private List<JSONObject> jsonList = all_data;
		private LayoutInflater mInflater;

		public SysMsgAdapter(Context context) {

			this.mInflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount() {
			return jsonList.size();
		}

		@Override
		public Object getItem(int position) {
			JSONObject object = null;
			try {
				// A negative position or any lookup failure yields null instead of an exception.
				if (position < 0)
					return object;
				object = jsonList == null ? null : jsonList.get(position);
			} catch (Exception e) {
			}
			return object;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			try {
				JSONObject item = jsonList.get(position);
				ViewHolder holder = new ViewHolder();
				if (convertView == null) {

					convertView = mInflater.inflate(R.layout.sys_message_item, null);
					holder.sysMsg = (RelativeLayout) convertView.findViewById(R.id.sysmsg_detail);
					holder.logo = (ImageView) convertView.findViewById(R.id.logo);
					holder.date = (TextView) convertView.findViewById(R.id.date);
					holder.content = (TextView) convertView.findViewById(R.id.content);
					holder.action = (LinearLayout) convertView.findViewById(R.id.action);
					holder.viewDetail = (RelativeLayout) convertView.findViewById(R.id.action_view);
					holder.delete = (RelativeLayout) convertView.findViewById(R.id.action_del);
					convertView.setTag(holder);

				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				
				// Rows are recycled, so the action bar is hidden on every bind. Without this, a
				// row could show the bar left open by the message it displayed before.
				holder.action.setVisibility(View.GONE);
				

				// Final copies let the click listeners below reach this row's views.
				final LinearLayout actionBar = holder.action;
				final RelativeLayout viewBtn = holder.viewDetail;
				final RelativeLayout deleteBtn = holder.delete;
				
				holder.date.setText(DateUtil.showMonthDayOrTime(JSONUtil.getStringValue(item, "datetime")));
				holder.content.setText(JSONUtil.getStringValue(item, "content"));
				
				// Values are read once per bind and captured by the listeners, so each button acts
				// on the message shown at bind time.
				final String msgId = JSONUtil.getStringValue(item, "id");
				final String msgType = JSONUtil.getStringValue(item, "type");
				final String resId = JSONUtil.getStringValue(item, "targetId");
				final String fromUserId = JSONUtil.getStringValue(item, "fromUserId");
				
				holder.sysMsg.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Each tap on the message body flips its action bar between shown and
						// hidden.
						if(actionBar.isShown())	{
							actionBar.setVisibility(View.GONE);
						}else{
							actionBar.setVisibility(View.VISIBLE);
						}
					}
				});
				
				viewBtn.setOnClickListener(new View.OnClickListener()
				{					
					@Override
					public void onClick(View v){
						
						// The message type picks the detail screen and the extra key that screen
						// expects. A type that matches none of the branches opens nothing but
						// still closes the action bar.
						if(AppContext.Type_LocRes.equalsIgnoreCase(msgType))
						{
							Intent i = new Intent(getActivity().getApplicationContext(),
									LocalResDetailActivity.class);
							i.putExtra("id", resId);
							startActivity(i);
							
						}else if(AppContext.Type_Activity.equalsIgnoreCase(msgType)){
							
							Intent i = new Intent(getActivity().getApplicationContext(),
									EventDetailActivity.class);
							i.putExtra("id", "" + resId);
							startActivity(i);
							
						}else if(AppContext.Type_Travel.equalsIgnoreCase(msgType)){
							
							Intent i = new Intent(getActivity().getApplicationContext(),
									TravelDetailActivity.class);
							i.putExtra("planId", "" + resId);
							startActivity(i);
							
							
						}else if(AppContext.Type_Scenery.equalsIgnoreCase(msgType)){
							
							Intent i = new Intent(getActivity().getApplicationContext(),
									SceneryReplyActivity.class);
							i.putExtra("id", "" + resId);
							startActivity(i);
							
							
						}else if(AppContext.Type_Add_Friend.equalsIgnoreCase(msgType)){
							
							Intent i = new Intent(getActivity().getApplicationContext(),
									ShowUserInfoActivity.class);
							// Friend requests open the sender's profile, keyed by fromUserId
							// rather than targetId.
							i.putExtra("showUserId", fromUserId);
							startActivity(i);
							
						}else if(AppContext.Type_Equipment.equalsIgnoreCase(msgType)){
							
							Intent i = new Intent(getActivity().getApplicationContext(),
									EquipmentDetailActivity.class);
							i.putExtra("equipId", "" + resId);
							startActivity(i);
							
						}
						
						actionBar.setVisibility(View.GONE);
						
					}
					
				});
				
				
				deleteBtn.setOnClickListener(new View.OnClickListener()
				{					
					@Override
					public void onClick(View v){
						
						String url = AppContext.URL_Host + "deleteSysMessage";
						Map params = new HashMap<String, String>();
						params.put("sysMessageId", "" + msgId);
							
						HttpConnectionUtil conn = new HttpConnectionUtil(getActivity().getApplicationContext());
						// The delete reply goes to a deleteMsg handler, which reloads the whole
						// list instead of removing the row locally.
						conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyFrgHandler(SystemMsgFragment.this, "deleteMsg"));
						
					}
					
				});

			} catch (Exception e) {
				e.printStackTrace();
				// If the bind fails, a bare inflated row is returned so the list still gets a
				// view.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.sys_message_item, null);
				}
				return convertView;
			}

			return convertView;
		}
		
	}
	
}
