/*
 * Shows an event's live picture records as a list and keeps it current with the server. Each
 * resume posts the event id asynchronously, and MyHandler parses the reply on the main thread
 * through a weak reference to the screen. It refills ALL_DATA and builds a new
 * TaskLivePicItemAdapter only when the returned array differs from the last stored copy. Tapping a
 * row opens EventRealRecordDetailActivity with that record's picture ids, id and text, and a row's
 * reply icon opens NoteImageDetailActivity. The add button appears only when applyStatus matches
 * AppContext.Processed_Yes, and it opens the upload screen.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class EventLivePicturesActivity extends QQQActivity {
	/**
	 * Filled from intent extras in onCreate; getStringExtra returns null for a missing extra, so
	 * these initial empty strings do not survive an absent extra.
	 */
	String taskId="", taskName = "", applyStatus="";
	RelativeLayout prev, add, no_data;
	TextView title;
	ListView dlist;
	ImageView addImg;
	TaskLivePicItemAdapter adapter;
	ImageLoadingListener animateFirstListener;
	
	/**
	 * Rows in server order; both the adapter and the row click handler index this list by list
	 * position, so it must always hold exactly what the adapter shows.
	 */
	LinkedList<JSONObject> ALL_DATA = new LinkedList<JSONObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_livepic);
		
		Intent intent = getIntent();
		taskId = intent.getStringExtra("eventId");
		taskName = intent.getStringExtra("eventName");
		applyStatus = intent.getStringExtra("applyStatus");
		
		initView();
		currentActivity = EventLivePicturesActivity.class;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, so records added while another screen was open appear on
		// return; identical replies leave the list untouched (see MyHandler).
		loadinfo(taskId);
	}
	
	private void initView(){
		prev = (RelativeLayout) findViewById(R.id.h_previous);
		title = (TextView) findViewById(R.id.h_txt);
		dlist = (ListView)findViewById(R.id.real_data_list);
		no_data = (RelativeLayout) findViewById(R.id.no_data);
		title.setText(taskName);

		prev.setOnClickListener(click);
		// The constant is the receiver of equalsIgnoreCase, so a null applyStatus simply keeps the
		// add button hidden instead of throwing.
		if(AppContext.Processed_Yes.equalsIgnoreCase(applyStatus)) {
			add = (RelativeLayout) findViewById(R.id.h_func);
			addImg = (ImageView) findViewById(R.id.funcimg);
			addImg.setImageDrawable(getResources().getDrawable(R.drawable.add_orange));
			add.setVisibility(View.VISIBLE);
			add.setOnClickListener(click);
		}
		dlist.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1,
					int position, long arg3) {
				// The list has no header rows, so the click position maps straight onto ALL_DATA.
				JSONObject obj = ALL_DATA.get(position);
				
				Intent intent = new Intent(getApplicationContext(), EventRealRecordDetailActivity.class);
				intent.putExtra("pids", JSONUtil.getStringValue(obj, "picIds"));
				intent.putExtra("niId", JSONUtil.getStringValue(obj, "id"));
				intent.putExtra("note", JSONUtil.getStringValue(obj, "content"));
				startActivity(intent);
			}});
	}
	
	/**
	 * The request is built from the taskId field; the lushuId argument is not read.
	 */
	private void loadinfo(String lushuId) {
		String url = AppContext.URL_Host + "getEventRealRecord";

		Map<String, String> params = new HashMap<String, String>();
		params.put("eventId", taskId);

		// The reply string reaches MyHandler in msg.obj; the "load" tag selects the parsing
		// branch.
		new HttpConnectionUtil(getApplicationContext()).asyncConnect(url,
				HttpConnectionUtil.POST, params, new MyHandler(this, "load"));
	}
	
	View.OnClickListener click = new View.OnClickListener() {

		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.h_previous:
				finish();
				break;
			case R.id.h_func:
				intent = new Intent(getApplicationContext(), EventLivePictureUploadActivity.class);
				intent.putExtra("taskId", taskId);
				intent.putExtra("taskName", taskName);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Static with a WeakReference so a pending reply does not hold a finished screen in memory; if
	 * the screen is gone, the message is dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<EventLivePicturesActivity> mActivityReference;
		String type = "";

		MyHandler(EventLivePicturesActivity activity, String type) {
			mActivityReference = new WeakReference<EventLivePicturesActivity>(
					activity);
			this.type = type;
		}

		@Override
		public void handleMessage(Message msg) {
			final EventLivePicturesActivity activity = mActivityReference.get();
			RespData list = null;
			String v = "";
			// Any exception here, such as an unparsable reply, is caught below and the current
			// list stays as it was.
			try {
				if (activity != null) {
					// "reload" only issues a new request; only "load" reads msg.obj.
					if ("reload".equalsIgnoreCase(type)) {
						activity.loadinfo(activity.taskId);
					} else if ("load".equalsIgnoreCase(type)) {
						v = (String) msg.obj;
						list = HttpConnectionUtil.parseDataStr(v);
						Log.i("taskLiveRecord", "handler " );
						// Rebuilds only on a success status with a body unlike the stored
						// existedBody1, so a repeat reply on a later resume keeps the list and its
						// scroll position; a failure status leaves the old rows shown.
						if(AppContext.Success.equalsIgnoreCase(list.status) && !JSONUtil.isArraySame(list.body1List, activity.existedBody1)) {
							// A cloned copy is stored so later comparisons are not made against
							// the same JSON objects now placed in ALL_DATA.
							activity.existedBody1 = JSONUtil.cloneJSONArray(list.body1List);
							activity.ALL_DATA.clear();
							if(list.body1List != null && list.body1List.length() > 0) {
								for(int i = 0; i < list.body1List.length(); i++) {
									activity.ALL_DATA.add(list.body1List.getJSONObject(i));
								}
								activity.no_data.setVisibility(View.GONE);
								activity.dlist.setVisibility(View.VISIBLE);
								// A new adapter is set each time the data changes, which redraws
								// every row from the refilled ALL_DATA.
								activity.adapter = activity.new TaskLivePicItemAdapter(activity);
								activity.dlist.setAdapter(activity.adapter);
								activity.adapter.notifyDataSetChanged();
							} else {
								// A null or empty body swaps the list for the no-data panel.
								activity.no_data.setVisibility(View.VISIBLE);
								activity.dlist.setVisibility(View.GONE);
							}
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Reads the outer ALL_DATA directly, so it always reflects whatever MyHandler last loaded.
	 */
	class TaskLivePicItemAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private StringBuilder sb = new StringBuilder("");

		public TaskLivePicItemAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return ALL_DATA == null ? 0 : ALL_DATA.size();
		}

		@Override
		public Object getItem(int position) {
			JSONObject obj = null;
			try {
				// An out-of-range position yields null instead of throwing.
				obj = ALL_DATA == null ? null : ALL_DATA.get(position);
			} catch(Exception ex) {
			}
			return obj;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				JSONObject j = ALL_DATA.get(position);
				ViewHolder holder = null;

				// Rows are recycled: a new row is inflated and its child views cached in a
				// ViewHolder tag only when there is no view to reuse.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.task_live_item, null);
					holder = new ViewHolder();
					holder.left = (RelativeLayout) convertView
							.findViewById(R.id.tl_left);
					holder.right = (RelativeLayout) convertView
							.findViewById(R.id.tl_right);
					holder.tl_date = (TextView) convertView
							.findViewById(R.id.tl_date);
					holder.tl_content = (TextView) convertView
							.findViewById(R.id.tl_content);
					holder.pics = (LinearLayout) convertView
							.findViewById(R.id.tl_pics);
					holder.pic1 = (ImageView) convertView
							.findViewById(R.id.tl_pic1);
					holder.pic2 = (ImageView) convertView
							.findViewById(R.id.tl_pic2);
					holder.pic3 = (ImageView) convertView
							.findViewById(R.id.tl_pic3);
					holder.tl_reply = (ImageView) convertView
							.findViewById(R.id.tl_reply);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				holder.tl_date.setText(DateUtil.showMonthDayOrTime(JSONUtil.getStringValue(j, "noteImgDate")));
				// The record's own page: its likes and replies, and a report on this one record.
				final String niId = JSONUtil.getStringValue(j, "id");
				holder.tl_reply.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(), NoteImageDetailActivity.class);
						intent.putExtra("noteImageId", niId);
						intent.putExtra("taskId", taskId);
						intent.putExtra("title", taskName);
						startActivity(intent);
					}
				});
				
				String ids = JSONUtil.getStringValue(j, "picIds");
				String c = JSONUtil.getStringValue(j, "content");
				holder.tl_content.setText(c);
				// picIds is a comma-separated list and at most the first three are shown; for "12,
				// 34" pic1 loads loadpic?picId=12, pic2 loads 34 after trimming, and pic3 stays
				// hidden.
				if(StringUtil.isNullOrEmpty(ids)) {
					// INVISIBLE rather than GONE keeps the picture strip's space in the row.
					holder.pics.setVisibility(View.INVISIBLE);
				} else {
					String[] pics = ids.split(",");
					if(pics == null || pics.length < 1) {
						holder.pics.setVisibility(View.INVISIBLE);
					} else {
						holder.pics.setVisibility(View.VISIBLE);
						String url = AppContext.URL_Host + "loadpic?picId=" + pics[0].trim();
						ImageLoader.getInstance().displayImage(url, holder.pic1, QQQApplication.getInstance().options, animateFirstListener);
						holder.pic1.setTag(""+pics[0].trim());
						// Both extra slots are hidden first because a recycled row may still show
						// images from an earlier record that had more pictures.
						holder.pic2.setVisibility(View.INVISIBLE);
						holder.pic3.setVisibility(View.INVISIBLE);
						if(pics.length > 1) {
							url = AppContext.URL_Host + "loadpic?picId=" + pics[1].trim();
							ImageLoader.getInstance().displayImage(url, holder.pic2, QQQApplication.getInstance().options, animateFirstListener);
							holder.pic2.setVisibility(View.VISIBLE);
							holder.pic2.setTag(""+pics[1].trim());
						}
						if(pics.length > 2) {
							url = AppContext.URL_Host + "loadpic?picId=" + pics[2].trim();
							ImageLoader.getInstance().displayImage(url, holder.pic3, QQQApplication.getInstance().options, animateFirstListener);
							holder.pic3.setVisibility(View.VISIBLE);
							holder.pic3.setTag(""+pics[2].trim());
						}
					}
				}
			} catch (Exception ex) {
				Log.e("TaskLivePicItemAdapter_error", ex.getMessage());
			}
			return convertView;
		}

	}

	/**
	 * Child views of one task_live_item row, stored as the row view's tag so getView can reuse
	 * them.
	 */
	class ViewHolder {
		public RelativeLayout left;
		public RelativeLayout right;

		public TextView tl_date;
		public TextView tl_content;
		public LinearLayout pics;
		public ImageView pic1;
		public ImageView pic2;
		public ImageView pic3;
		
		public ImageView tl_reply;
		public ImageView tl_givegood_g;
		public ImageView tl_givegood_u;
		public TextView tl_goodnum;
	}

}
