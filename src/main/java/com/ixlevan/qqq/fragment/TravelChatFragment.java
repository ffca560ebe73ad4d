/*
 * Shows the chat thread for one travel plan and, while the plan is not completed, lets the user
 * post a reply. onCreateView reads planId and planStatus from the arguments before calling
 * initView, because initView uses the status to decide whether to wire the reply bar. The initial
 * load and each reply both go through MyHander, tagged load or chat. A chat reply triggers a full
 * reload and clears the input, and a load reply replaces the adapter with one over the returned
 * array.
 */
package com.ixlevan.qqq.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.DateUtil;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TravelChatFragment extends QQQBaseFragment {

	ListView dlist;
	TravelChatItemAdapter adapter;
	EditText relpyTxt;
	TextView replySubmit;
	RelativeLayout chatBar;
	
	/**
	 * These default to empty. A fragment created without arguments therefore requests the chat for
	 * an empty planId, and since an empty status is not the completed one, it still sets up the
	 * reply bar.
	 */
	String planId="", firstPicId = "", planStatus="";

	LayoutInflater layoutInflater;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = View.inflate(getActivity(), R.layout.fragment_travel_chat,
				null);
		
		Bundle data = getArguments();
		if(data!=null){
			planId = data.getString("planId");
			planStatus = data.getString("planStatus");
		}
		
		initView(view);
		
		loadTravelChat();
		Log.i("TravelChatFragment", "planId="+planId + ", planStatus=" + planStatus);
		return view;

	}


	private void initView(View v) {
		layoutInflater = LayoutInflater.from(this.getActivity()
				.getApplicationContext());

		dlist = (ListView) v.findViewById(R.id.travel_chat_list);
		chatBar = (RelativeLayout) v.findViewById(R.id.chatBar);
		
		// the reply bar is only set up while the plan is not completed
		if(!AppContext.Plan_Status_Completed.equalsIgnoreCase(planStatus)){
			chatBar.setVisibility(View.VISIBLE);
			replySubmit = (TextView) v.findViewById(R.id.chat_reply_btn);
			relpyTxt = (EditText) v.findViewById(R.id.chat_reply_txt);

			replySubmit
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Example: an input that is 620 characters after trimming is cut to
							// its first 500 before sending. Blank input sends nothing.
							String content = StringUtil.trim(((relpyTxt.getText().toString())));
							if (!StringUtil.isNullOrEmpty(content)) {
								if (content.length() > 500)
									content = content.substring(0, 500);

								String url = AppContext.URL_Host + "replyTravel";
								Map params = new HashMap<String, String>();

								params.put("planId", planId);
								// lushuId is sent empty for replies made from this screen.
								params.put("lushuId", "");
								params.put("content", content.trim());

								HttpConnectionUtil conn = new HttpConnectionUtil(
										getActivity().getApplicationContext());
								// The reply goes to a chat handler, whose reply reloads the whole
								// thread rather than appending the posted text.
								conn.asyncConnect(url,
										HttpConnectionUtil.POST, params,
										new MyHander(TravelChatFragment.this, "chat"));

							}
						}

					});
		}
		
	}

	
	private void loadTravelChat() {
		String url = AppContext.URL_Host + "getTravelChatList";
		Map params = new HashMap<String, String>();
		params.put("planId", planId);

		HttpConnectionUtil conn = new HttpConnectionUtil(getActivity().getApplicationContext());
		conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHander(this, "load"));

	}
	
	/**
	 * Static with a weak reference, so a pending request does not hold the fragment. Replies that
	 * arrive after the fragment is collected are dropped.
	 */
	static class MyHander extends Handler {

        WeakReference<TravelChatFragment> mActivityReference;
        String type;
        MyHander(TravelChatFragment activity, String tp) {
            mActivityReference = new WeakReference<TravelChatFragment>(activity);
            type = tp;
        }

        @Override
        public void handleMessage(Message msg) {
        	
        	TravelChatFragment activity = mActivityReference.get();
            try {

                if (activity != null) {

                	if("load".equalsIgnoreCase(type)){
	                    String response = (String) msg.obj;
	    	            RespData list = HttpConnectionUtil.parseDataStr(response);
	        			Log.i("loadTravelChat", "handler ");
	            		// A non-success status leaves the current adapter and list unchanged.
	            		if(AppContext.Success.equalsIgnoreCase(list.status))	{
	            			if(list.body1List!=null && list.body1List.length()>0){
	                			activity.adapter = activity.new TravelChatItemAdapter(activity.getActivity(), list.body1List);
	            			}else{
	            				// An empty reply still gets a fresh adapter over an empty array,
	            				// so earlier rows are cleared from the list.
	            				activity.adapter = activity.new TravelChatItemAdapter(activity.getActivity(), new JSONArray());
	            			}
	            			activity.dlist.setAdapter(activity.adapter);
	            			
		    	            activity.adapter.notifyDataSetChanged();
	
	            		}
                	}else if("chat".equalsIgnoreCase(type)){
                		
                		// relpyTxt is assigned only when the reply bar was set up, which is the
                		// only path that sends chat requests.
                		activity.loadTravelChat();
                		activity.relpyTxt.setText("");
                		
                	}
                }
            } catch (Exception e) {
            	// Any failure while handling is only logged. The list and the input stay as they
            	// were.
            	Log.e("TravelChatFragment", "handleMessage failed for type " + type, e);
            }
        }
    }

	class ViewHolder {
		public TextView tvUserName;
		public TextView tvSendTime;
		public TextView tvContent;
		public CircleImageView logo;
	}

	class TravelChatItemAdapter extends BaseAdapter {
		/**
		 * The array from the load reply, used as is. getCount treats null as no rows.
		 */
		private JSONArray jsonList;
		private LayoutInflater mInflater;
		Context context;

		public TravelChatItemAdapter(Context context, JSONArray array) {
			jsonList = array;
			mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public int getCount() {
			return jsonList == null ? 0 : jsonList.length();
		}

		@Override
		public Object getItem(int position) {
			Object item = null;
			try {
				if (jsonList != null)
					item = jsonList.get(position);
			} catch (Exception e) {
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {

				JSONObject item = jsonList.getJSONObject(position);

				ViewHolder holder = new ViewHolder();
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.chatting_item_travel, null);

					holder = new ViewHolder();
					holder.tvSendTime = (TextView) convertView
							.findViewById(R.id.tv_sendtime);
					holder.tvUserName = (TextView) convertView
							.findViewById(R.id.tv_username);
					holder.tvContent = (TextView) convertView
							.findViewById(R.id.tv_chatcontent);
					holder.logo = (CircleImageView) convertView
							.findViewById(R.id.iv_userhead);

					convertView.setTag(holder);

				} else {

					holder = (ViewHolder) convertView.getTag();
				}

				holder.tvUserName.setText(JSONUtil.getStringValue(item, "userName"));
				holder.tvSendTime.setText(DateUtil.showMonthDayOrTime(JSONUtil.getStringValue(item, "followdttm")));
				holder.tvContent.setText(JSONUtil.getStringValue(item, "followContent"));

				
				// Clears any compound drawables a recycled row view may carry.
				holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				String upid = JSONUtil.getStringValue(item, "userLogoId");
				
				// The logo is only requested for a non-empty id other than "0". Otherwise the view
				// is reset to the empty-id image so a recycled row drops the previous avatar.
				if (!StringUtil.isNullOrEmpty(upid) && !"0".equalsIgnoreCase(upid)) {
					// Example: userLogoId 42 loads URL_Host followed by loadpic?picId=42, using
					// the user image options.
					String url = AppContext.URL_Host + "loadpic?picId=" + upid;
					ImageLoader.getInstance().displayImage(url,holder.logo, QQQApplication.getInstance().optionForUser);
				} else {
					ImageLoader.getInstance().displayImage(null, holder.logo, QQQApplication.getInstance().optionForUser);
				}
				

			} catch (Exception e) {
				// A failed bind only logs, and the row view is returned as it stands, without this
				// row's data filled in.
				Log.e("TravelChatItemAdapter", e.getMessage());
				e.printStackTrace();
			}

			return convertView;
		}
	}

	
}
