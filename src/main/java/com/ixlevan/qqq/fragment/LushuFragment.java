/*
 * Shows one plan's diary entries as a list. onCreateView reads planId and planStatus from the
 * arguments, binds views, then loadLushu posts planId to getLushuByPlanId. MyHander holds the
 * fragment only weakly. It takes the plan name from body1List, joins the itemIds of body2List into
 * pageIds and installs a fresh LushuItemAdapter. The adapter draws rows of type "l" with up to
 * three photos. Tapping a photo opens LargeImageActivity over every photo id, and tapping a row's
 * right side opens LushuPageActivity with the plan's ids and name.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.LargeImageActivity;
import com.ixlevan.qqq.activity.LushuPageActivity;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.DateUtil;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LushuFragment extends QQQBaseFragment {
	
	ListView dlist;
	LushuItemAdapter adapter;
	LayoutInflater layoutInflater;
	/**
	 * Bundle.getString returns null for an absent key, so planId and planStatus can become null
	 * despite these empty defaults.
	 */
	String planId = "";
	String planName = "";
	/**
	 * Set to the p1 of the first drawn "l" row whose p1 is non-empty; once set it is never
	 * overwritten.
	 */
	String firstPicId = "";
	/**
	 * Stays null until a load succeeds with at least one item.
	 */
	String pageIds;
	String planStatus = "";
	RelativeLayout noData;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = View.inflate(this.getActivity(), R.layout.fragment_lushu, null);

		Bundle data = getArguments();
		if(data != null) {
			planId = data.getString("planId");
			planStatus = data.getString("planStatus");
		}
		
		// Views must be bound before loadLushu, because the handler sets the adapter on dlist.
		initView(view);
		
		loadLushu();
		
		Log.i("LushuFragment", "planId=" + planId + ", planStatus=" + planStatus);
		
		return view;
	}
	
	private void initView(View v) {
		layoutInflater = LayoutInflater.from(getActivity().getApplicationContext());
		dlist = (ListView) v.findViewById(R.id.travel_content_list);
		noData = (RelativeLayout)v.findViewById(R.id.no_data);
	}
	
	/**
	 * Backs the list with the raw JSON rows; a null array gives a count of zero.
	 */
	class LushuItemAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private JSONArray jsonList;
		Context context;
		/**
		 * Built once in the constructor: each row adds its p1, p2 and p3 values, each followed by
		 * a comma. Two rows give six entries, as "a,b,c,d,e,f,", and rows of any type are
		 * included.
		 */
		private StringBuilder sb = new StringBuilder("");
		
		public LushuItemAdapter(Context ctx, JSONArray list) {
			this.jsonList = list;
			mInflater = LayoutInflater.from(ctx);
			context = ctx;
			// Every photo of the diary, for the full-screen pager that picClick opens.
			for (int i = 0; list != null && i < list.length(); i++)
				for (String p : new String[] { "p1", "p2", "p3" })
					sb.append(JSONUtil.getStringValueFromArray(list, i, p)).append(",");
		}

		@Override
		public int getCount() {
			return jsonList == null ? 0 : jsonList.length();
		}

		@Override
		public Object getItem(int position) {
			// An out-of-range position throws inside get and is swallowed, so the result is null.
			Object obj = null;
			try {
				if (jsonList != null)
					obj = jsonList.get(position);
			} catch (Exception e) {
			}

			return obj;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * One listener is shared by every photo; the view's tag holds the photo id of the tapped
		 * image.
		 */
		View.OnClickListener picClick = new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getActivity().getApplicationContext(), LargeImageActivity.class);
				intent.putExtra("pids", sb.toString());
				intent.putExtra("currentPicId", (String) v.getTag());
				startActivity(intent);
			}
		};

		@Override
		public View getView(int position, View cv, ViewGroup parent) {

			try {
				// Any failure while binding is logged and cv is returned in whatever state it
				// reached.
				final JSONObject detail = jsonList.getJSONObject(position);
				ViewHolder h;	
				final String itemId=JSONUtil.getStringValue(detail,"itemId");
				
				// Views are recycled through ViewHolder, so every branch below resets visibility
				// and background instead of relying on the inflated defaults.
				if (cv == null) {
					cv = mInflater.inflate(R.layout.lushu_item, null);

					h = new ViewHolder();
					h.lushuSection = (LinearLayout) cv.findViewById(R.id.lushu_item);
					h.left = (RelativeLayout) cv.findViewById(R.id.lushu_left);
					h.center = (RelativeLayout) cv.findViewById(R.id.lushu_center);
					h.right = (RelativeLayout) cv.findViewById(R.id.lushu_right);
					h.date = (TextView) cv.findViewById(R.id.lushu_date);
					h.city = (TextView) cv.findViewById(R.id.city);
					h.sceneryName = (TextView) cv.findViewById(R.id.scenery);
					h.content = (TextView) cv.findViewById(R.id.contenttxt);
					h.pics = (RelativeLayout) cv.findViewById(R.id.pics);
					h.p123 = (LinearLayout) cv.findViewById(R.id.p123);
					h.pic1 = (ImageView) cv.findViewById(R.id.pic1);
					h.pic2 = (ImageView) cv.findViewById(R.id.pic2);
					h.pic3 = (ImageView) cv.findViewById(R.id.pic3);
					h.goodNum = (TextView) cv.findViewById(R.id.goodnum);
					h.replyNum = (TextView) cv.findViewById(R.id.replynum);
					cv.setTag(h);
				} else {
					h = (ViewHolder) cv.getTag();
				}
				
				String type = JSONUtil.getStringValue(detail, "type");
				
				// Rows of any other type keep their list position but collapse to GONE. A recycled
				// view is therefore made VISIBLE again here.
				if ("l".equalsIgnoreCase(type)) {
					h.lushuSection.setVisibility(LinearLayout.VISIBLE);
					
					String dt=JSONUtil.getStringValue(detail, "date");
					if(StringUtil.isNotEmpty(dt)) {
						h.date.setBackgroundResource(R.drawable.circle_blue);
						h.date.setText(DateUtil.showMonthDayOrTime(dt));
						h.center.setVisibility(RelativeLayout.VISIBLE);
					}else {
						// With no date, the circle background and text are cleared and the center
						// column is hidden, but still takes space.
						h.date.setBackgroundResource(0);
						h.date.setText("");
						h.center.setVisibility(RelativeLayout.INVISIBLE);
					}
					
					h.city.setText(StringUtil.getShowAddress(JSONUtil.getStringValue(detail, "cityName")));
					
					h.sceneryName.setText(JSONUtil.getStringValue(detail, "sceneryName"));
					h.content.setText(JSONUtil.getStringValue(detail, "content"));
					h.goodNum.setText(JSONUtil.getStringValue(detail, "goodNum"));
					h.replyNum.setText(JSONUtil.getStringValue(detail,"replyNum"));

					if(StringUtil.isNullOrEmpty(firstPicId)) {
						firstPicId = JSONUtil.getStringValue(detail,"p1");
					}
						
					// The first photo is requested even when p1 is empty; only pic2 and pic3 are
					// hidden.
					String url = AppContext.URL_Host + "loadpic?picId="+JSONUtil.getStringValue(detail,"p1");
					ImageLoader.getInstance().displayImage(url, h.pic1, QQQApplication.getInstance().options);
					
					if(StringUtil.isNotEmpty(JSONUtil.getStringValue(detail, "p2"))) {
						h.pic2.setVisibility(RelativeLayout.VISIBLE);
						url = AppContext.URL_Host + "loadpic?picId="+JSONUtil.getStringValue(detail,"p2");
						ImageLoader.getInstance().displayImage(url, h.pic2, QQQApplication.getInstance().options);
						
						// p3 is checked only after p2, so a row with p3 but no p2 shows neither.
						if(StringUtil.isNotEmpty(JSONUtil.getStringValue(detail, "p3"))) {
							h.pic3.setVisibility(RelativeLayout.VISIBLE);
							url = AppContext.URL_Host + "loadpic?picId="+JSONUtil.getStringValue(detail,"p3");
							ImageLoader.getInstance().displayImage(url, h.pic3, QQQApplication.getInstance().options);
						}else {
							h.pic3.setVisibility(RelativeLayout.INVISIBLE);
						}
					}else {
						h.pic2.setVisibility(RelativeLayout.INVISIBLE);
						h.pic3.setVisibility(RelativeLayout.INVISIBLE);
					}
					
					// Each photo opens the full-screen pager on itself (picClick reads the tag).
					h.pic1.setTag(JSONUtil.getStringValue(detail, "p1"));
					h.pic2.setTag(JSONUtil.getStringValue(detail, "p2"));
					h.pic3.setTag(JSONUtil.getStringValue(detail, "p3"));
					h.pic1.setOnClickListener(picClick);
					h.pic2.setOnClickListener(picClick);
					h.pic3.setOnClickListener(picClick);

					// A new listener is set on each bind, capturing this row's final itemId; a
					// recycled view therefore never opens a stale item.
					h.right.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent i = new Intent(getActivity().getApplicationContext(),LushuPageActivity.class);
							i.putExtra("id", itemId);
							i.putExtra("pageIds", pageIds);
							i.putExtra("planId", planId);
							i.putExtra("planName", planName);
							startActivity(i);
						}
					});
					
				} else {
					h.lushuSection.setVisibility(LinearLayout.GONE);
				}

			} catch (Exception e0) {
				Log.e("LushuItemAdapter_error", e0.getMessage());
			}
			return cv;
		}
	}
	
	
	class ViewHolder {
		public LinearLayout lushuSection;
		public RelativeLayout left;
		public RelativeLayout center;
		public RelativeLayout right;
		public TextView date;
		public TextView city;
		public TextView sceneryName;
		public TextView content;
		public RelativeLayout pics;
		public LinearLayout p123;
		public ImageView pic1;
		public ImageView pic2;
		public ImageView pic3;
		public TextView goodNum;
		public TextView replyNum;
	}

	private void loadLushu() {
		String url = AppContext.URL_Host + "getLushuByPlanId";
		Map<String, String> params = new HashMap<String, String>();

		params.put("planId", planId);

		HttpConnectionUtil conn = new HttpConnectionUtil(getActivity().getApplicationContext());
		conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHander(this, "load"));

	}
	
	/**
	 * Static with a WeakReference so a pending request does not keep the fragment alive; once the
	 * fragment is collected, the response is ignored.
	 */
	static class MyHander extends Handler {

		WeakReference<LushuFragment> mActivityReference;
		String type = "load";

		MyHander(LushuFragment activity, String type) {
			mActivityReference = new WeakReference<LushuFragment>(activity);
			this.type = type;
		}

		@Override
		public void handleMessage(Message msg) {

			LushuFragment activity = mActivityReference.get();

			try {
				if (activity != null) {

					if ("load".equalsIgnoreCase(type)) {

						// The response is expected as a String in msg.obj.
						String response = (String) msg.obj;
						RespData list = HttpConnectionUtil.parseDataStr(response);
						Log.i("lushuListDetail",	"handler ");
						// A non-success status leaves the list and noData unchanged.
						if (AppContext.Success.equalsIgnoreCase(list.status)) {
							// The first body1List row's planSlogan becomes planName, which the row
							// click forwards to LushuPageActivity.
							activity.planName = JSONUtil.getStringValueFromArray(list.body1List, 0, "planSlogan");
							
							if(list.body2List != null && list.body2List.length() > 0) {
								StringBuffer sb = new StringBuffer();
								
								// Items 7 and 9 give pageIds "7,9,", with a trailing comma.
								for(int i=0;i<list.body2List.length();i++) {
									sb.append(JSONUtil.getStringValue(list.body2List.getJSONObject(i), "itemId"));
									sb.append(",");
								}
								
								activity.pageIds = sb.toString();
								
								// Built through the fragment instance because LushuItemAdapter is
								// an inner class that calls getActivity and startActivity on it.
								activity.adapter = activity.new LushuItemAdapter(activity.getActivity(), list.body2List);
															
							}else {
								// An empty array gives a list with zero rows; noData is not shown
								// in this case.
								activity.adapter = activity.new LushuItemAdapter(activity.getActivity(), new JSONArray());
							}
							activity.dlist.setAdapter(activity.adapter);
							activity.adapter.notifyDataSetChanged();
						}
						
					} else if ("chat".equalsIgnoreCase(type)) {

					}

				}
			} catch (Exception e0) {
				Log.e("LushuFragment", "failed to load lushu items", e0);
				// Only an exception while handling the response reveals the no-data view.
				activity.noData.setVisibility(View.VISIBLE);
			}
		}

	}
	
}
