/*
 * Binds a list of travel-plan JSON objects to list rows that show a cover image, user info, and
 * the first and last city. Tapping a row posts a visit-count update to the server and then opens
 * TravelDetailActivity for that plan. The adapter keeps the caller's list by reference, so changes
 * the caller makes appear after the list view refreshes. getView inflates item_home_travel only
 * when no recycled row is offered, and caches the child views in a ViewHolder stored as the row's
 * tag.
 */
package com.ixlevan.qqq.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.TravelDetailActivity;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionCallback;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.QQQUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class HomeTravelItemAdapter extends BaseAdapter {
	Context context;
	/**
	 * The constructor replaces this initial empty list with the caller's list, so getCount and
	 * getView both read the caller's data.
	 */
	LinkedList<JSONObject> ALL_DATA = new LinkedList<JSONObject>();
	private LayoutInflater mInflater;

	public HomeTravelItemAdapter(Context ctx, LinkedList<JSONObject> data) {
		mInflater = LayoutInflater.from(ctx);
		this.context = ctx;
		this.ALL_DATA = data;
	}

	@Override
	public int getCount() {
		return ALL_DATA.size();
	}

	@Override
	public Object getItem(int position) {
		JSONObject object = null;
		// A negative position returns null without touching the list. A position past the end also
		// returns null, because the exception from get is caught.
		if (position >= 0) {
			try {
				object = ALL_DATA == null ? null : ALL_DATA.get(position);
			} catch (Exception e) {
				object = null;
			}

		}
		return object;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject data = JSONUtil.getJSONObject(ALL_DATA, position);
		// A new holder is built on every call, but it is discarded when a recycled row supplies
		// its own tagged holder.
		ViewHolder holder = new ViewHolder();
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_home_travel, parent,
					false);

			holder.item = (LinearLayout) convertView.findViewById(R.id.item);
			holder.userInfo = (RelativeLayout) convertView
					.findViewById(R.id.userinfo);
			holder.img = (ImageView) convertView.findViewById(R.id.travelImg);
			holder.cityFrom = (TextView) convertView
					.findViewById(R.id.travelfrom);
			holder.cityTo = (TextView) convertView.findViewById(R.id.travelto);
			holder.peopleName = (TextView) convertView
					.findViewById(R.id.people_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final String planId = JSONUtil.getStringValue(data, "id");
		// The server image is used only when firstPicId is numeric and not "0". For example, "123"
		// loads URL_Host + "loadpic?picId=123", while "0" or a non-numeric value shows the bundled
		// plan drawable.
		if (StringUtil.isNumericString(JSONUtil
				.getStringValue(data, "firstPicId"))
				&& !"0".equalsIgnoreCase(JSONUtil.getStringValue(data,
						"firstPicId"))) {
			String url = AppContext.URL_Host + "loadpic?picId="
					+ JSONUtil.getStringValue(data, "firstPicId");

			ImageLoader.getInstance().displayImage(url, holder.img,
					QQQApplication.options);
		} else {
			ImageLoader.getInstance().displayImage(
					"drawable://" + R.drawable.plan, holder.img,
					QQQApplication.options);
		}

		// Fills the user block in the row from the same JSON object.
		QQQUtil.setUserInfo(context, holder.userInfo, data);

		holder.cityFrom.setText(StringUtil.getShowAddress(JSONUtil
				.getStringValue(data, "firstCity")));
		holder.cityTo.setText(StringUtil.getShowAddress(JSONUtil
				.getStringValue(data, "lastCity")));

		// Set on every bind, because a recycled row keeps whatever text colour it had last.
		holder.peopleName.setTextColor(context.getResources()
				.getColor(R.color.white));

		// The listener captures this row's final planId. Rebinding a recycled row installs a new
		// listener, so a click always opens the plan currently shown in that row.
		holder.item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 访问量加一
				String url = AppContext.URL_Host + "updateVisitNum";
				Map<String, String> params = new HashMap<String, String>();

				params.put("contentId", planId);
				params.put("type", AppContext.Type_Travel);
				HttpConnectionUtil conn = new HttpConnectionUtil(context);
				// The visit-count POST is fire-and-forget: the callback ignores the result, and
				// navigation does not wait for the request.
				conn.asyncConnect(url, HttpConnectionUtil.POST, params,
						new HttpConnectionCallback() {
							@Override
							public void execute(String result) {
							}
						});

				Intent i = new Intent(context, TravelDetailActivity.class);
				i.putExtra("planId", planId);
				// NEW_TASK is needed because context may not be an Activity, and starting an
				// activity from a non-Activity context without this flag throws.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		});
		return convertView;
	}

	/**
	 * Holds the row's child views so findViewById runs only when a row is first inflated.
	 */
	class ViewHolder {
		public LinearLayout item;
		public RelativeLayout userInfo;
		public ImageView img;
		public TextView cityFrom;
		public TextView cityTo;
		public TextView peopleName;
	}

}
