/*
 * Shows the list of users returned by the server's "showCustomer" call for the logged-in account.
 * The request is sent again on every onResume, so the list refreshes whenever the screen comes
 * back to the foreground. The reply arrives in MyHandler, which builds a new CustomerAdapter over
 * the JSON array and swaps the list view for the "no data" panel when the array is empty. Each row
 * is filled by handing its JSON object to QQQUtil.setUserInfo.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.QQQUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrgCustomerActivity extends QQQActivity {

	ListView dlist;
	RelativeLayout prev;
	TextView title;
	RelativeLayout func;
	RelativeLayout no_data;
	
	CustomerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_org_customer);
		Log.i("OrgSettingActivity", "onCreate");
		currentActivity = OrgCustomerActivity.class;
		initAllFields();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Loading here rather than in onCreate means each return to this screen issues a fresh
		// request and rebuilds the adapter.
		loadData();
	}

	private void initAllFields() {

		prev = (RelativeLayout)findViewById(R.id.h_previous);
		title = (TextView)findViewById(R.id.h_txt);
		func = (RelativeLayout)findViewById(R.id.h_func);

		title.setText("关注者");
		dlist = (ListView)findViewById(R.id.dlist);
		no_data = (RelativeLayout)findViewById(R.id.no_data);
		
		prev.setOnClickListener(onClick);
		
	}

	private void loadData() {

		Map<String, String> params = new HashMap<String, String>();
		String url = AppContext.URL_Host + "showCustomer";
		// Account type and user id come from the application-wide appParam map, so the list is
		// always for the currently logged-in account.
		params.put("showAcctType", QQQApplication.getInstance().appParam.get(AppContext.Config_AcctType));
		params.put("showUserId", QQQApplication.getInstance().appParam.get(AppContext.Config_UserId));
		HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
		// The response is delivered to MyHandler, not returned here; this method only starts the
		// request.
		conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(this));

	}	

	/**
	 * Caches the looked-up row container on the row view's tag, so a recycled row skips
	 * findViewById.
	 */
	class ViewHolder {
		public RelativeLayout userRow;
		public TextView agreeBtn;
	}

	/**
	 * Adapts a JSONArray whose elements are JSON objects, one per row; the handler only constructs
	 * it with a non-null, non-empty array.
	 */
	class CustomerAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private JSONArray jsonList;
		Context context;

		public CustomerAdapter(Context c, JSONArray l) {
			this.jsonList = l;
			mInflater = LayoutInflater.from(c);
			context = c;
		}


		@Override
		public int getCount() {
			return this.jsonList.length();
		}

		@Override
		public Object getItem(int position) {
			Object o = null;
			try {
				// JSONArray.get throws for an index out of range; the exception is swallowed and
				// null is returned instead.
				o = (jsonList !=null) ? this.jsonList.get(position) : null;
			} catch (Exception e) {
			}
			return o;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			try{
				JSONObject item = this.jsonList.getJSONObject(position);
				// The fresh holder is only kept for a newly inflated row; for a recycled row it is
				// replaced by the one stored in the tag.
				ViewHolder holder = new ViewHolder();;

				if (convertView == null) {  
					convertView = mInflater.inflate(R.layout.org_member_item, null);
					holder.userRow = (RelativeLayout)convertView.findViewById(R.id.people_imgs);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				QQQUtil.setUserInfo(getApplicationContext(), holder.userRow, item);

				return convertView;

			}catch (Exception e) {
				// Any failure, such as an element that is not a JSON object, is printed and null
				// is returned for that row.
				e.printStackTrace();
				return null;
			}

		}



	}



	/**
	 * Static with a weak reference so a pending network reply does not keep a finished activity
	 * alive; if the activity is gone the message is dropped.
	 */
	static class MyHandler extends Handler{
		WeakReference<OrgCustomerActivity> mActivityReference;

		MyHandler(OrgCustomerActivity activity) {
			mActivityReference= new WeakReference<OrgCustomerActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			final OrgCustomerActivity activity = mActivityReference.get();
			try {
				if (activity != null) {
					String response = (String)msg.obj;
					RespData list =HttpConnectionUtil.parseDataStr(response);
					Log.d("userHandler", "handler ");
					// A non-success status changes nothing on screen, and any exception in parsing
					// or view updates is silently ignored.
					if (AppContext.Success.equalsIgnoreCase(list.status)){
						if (list.body1List !=null && list.body1List.length() >0) {
							// A new adapter is created for every load, replacing the previous one
							// rather than updating its data.
							activity.adapter = activity.new CustomerAdapter(
									activity, list.body1List);
							activity.dlist.setAdapter(activity.adapter);
							activity.adapter.notifyDataSetChanged();
							activity.dlist.setVisibility(View.VISIBLE);
							activity.no_data.setVisibility(View.GONE);
						}else {
							activity.dlist.setVisibility(View.GONE);		
							activity.no_data.setVisibility(View.VISIBLE);		
						}
					}
				}

			}catch (Exception e) {
			}
		}}


	/**
	 * h_func opens GroupChatActivity for an organization with an empty groupId and a fade
	 * transition; h_previous closes this screen.
	 */
	View.OnClickListener onClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent  = null;
			switch (v.getId()) {
			case R.id.h_func:
				intent = new Intent(getApplicationContext(), GroupChatActivity.class);		
				intent.putExtra("type", AppContext.AcctType_Organize);
				intent.putExtra("groupId", "");
				startActivity(intent);
				overridePendingTransition(R.anim.alphain, R.anim.alphout);
				break;
			case R.id.h_previous:
				finish();
				break;
			}
		}
	};



}
