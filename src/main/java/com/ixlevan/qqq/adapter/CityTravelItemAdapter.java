/*
 * Binds travel-plan JSON records to list rows and, on tap, reports a visit and opens the plan's
 * detail screen. The constructor keeps the caller's list, which getCount, getItem and getView read
 * by position. getView reuses or inflates a row with a cached ViewHolder. It then fills the poster
 * block, location, picture, slogan, start and end cities, a status line, counters, the
 * self-driving icon and the participant count. The click listener captures this bind's id and
 * type, posts the visit report asynchronously, and starts the detail activity with the id as
 * planId.
 */
package com.ixlevan.qqq.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.TravelDetailActivity;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionCallback;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.util.DateUtil;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.QQQUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class CityTravelItemAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	/**
	 * Replaced by the caller's list in the constructor; the adapter reads that list directly
	 * rather than a copy.
	 */
	LinkedList<JSONObject> ALL_DATA = new LinkedList<JSONObject>();
	Context context;
	public CityTravelItemAdapter(Context c, LinkedList<JSONObject> data) {
		this.mInflater=LayoutInflater.from(c);
		context=c;
		ALL_DATA = data;
		
	}
	
	@Override
	public int getCount() {
		return this.ALL_DATA.size();
	}

	/**
	 * Returns null for a negative position, a null list, or any exception from LinkedList.get,
	 * such as an index at or past the list size.
	 */
	@Override
	public Object getItem(int position) {
		JSONObject object = null;
		if (position >= 0) {
			try {
				object = (ALL_DATA == null) ? null : ALL_DATA.get(position);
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
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject data = JSONUtil.getJSONObject(ALL_DATA, position);
		final ViewHolder holder;
		// A row is inflated only when convertView is null; a recycled row brings its ViewHolder as
		// the tag, skipping the findViewById lookups below.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.city_travel_item, parent, false);
			holder = new ViewHolder();
			holder.item=(RelativeLayout) convertView.findViewById(R.id.homedata_item);
			holder.userImgInfo=(RelativeLayout) convertView.findViewById(R.id.people_imgs);
			holder.address = (TextView) convertView.findViewById(R.id.data_city);
			holder.img = (ImageView) convertView.findViewById(R.id.d_img);
			holder.slogen = (TextView) convertView.findViewById(R.id.slogen);
			holder.travelFrom = (TextView) convertView.findViewById(R.id.travel_from);
			holder.travelEnd = (TextView) convertView.findViewById(R.id.travel_end);
			holder.status = (TextView) convertView.findViewById(R.id.travel_status);
			holder.car = (ImageView) convertView.findViewById(R.id.travel_car);
			holder.visitedNum = (TextView) convertView.findViewById(R.id.visitnum);
			holder.replyImg = (ImageView) convertView.findViewById(R.id.replyimg);
			holder.replyNum = (TextView) convertView.findViewById(R.id.replynum);
			holder.joinNum = (TextView) convertView.findViewById(R.id.joinnum);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}	
		// Reset before binding because a recycled row may still show the icon from a self-driving
		// plan; it becomes visible again only if this record's planType matches.
		holder.car.setVisibility(View.GONE);
		final String itemId=JSONUtil.getStringValue(data, "id");
		final String type=JSONUtil.getStringValue(data, "type");
		// Fills the poster block from this record; the location line uses currentLocation passed
		// through getShowAddress.
		QQQUtil.setUserInfo(context, holder.userImgInfo, data);
		holder.address.setText(StringUtil.getShowAddress(JSONUtil.getStringValue(data, "currentLocation")));

		// prefer the cover picture, then the first picture, else the default cover
		if(StringUtil.isNumericString(JSONUtil.getStringValue(data, "coverPageId"))&&!"0".equalsIgnoreCase(JSONUtil.getStringValue(data, "coverPageId"))){
			// For example, coverPageId "0" with firstPicId "57" skips this branch and loads
			// picId=57 below; both ids must be numeric and not "0" to be used.
			String url = AppContext.URL_Host+"loadpic?picId="+JSONUtil.getStringValue(data, "coverPageId");
			ImageLoader.getInstance().displayImage(url,holder.img,QQQApplication.options);
		}else if(StringUtil.isNumericString(JSONUtil.getStringValue(data, "firstPicId"))&&!"0".equalsIgnoreCase(JSONUtil.getStringValue(data, "firstPicId"))){
			String url = AppContext.URL_Host+"loadpic?picId="+JSONUtil.getStringValue(data, "firstPicId");
			ImageLoader.getInstance().displayImage(url,holder.img,QQQApplication.options);
		}else{
			// Used when neither id qualifies, for example both empty, so the row shows the bundled
			// cover image instead of a remote picture.
			holder.img.setImageDrawable(context.getResources().getDrawable(R.drawable.coverpage));
		}

		// The slogan goes through getMaxString with a limit of 15 before display.
		String slogen=StringUtil.getMaxString(JSONUtil.getStringValue(data, "planSlogan"), 15);
		holder.slogen.setText(slogen);
		
		String fromCity =StringUtil.getShowAddress(JSONUtil.getStringValue(data, "fromCity"));
		holder.travelFrom.setText(fromCity);
		
		String endCity =StringUtil.getShowAddress(JSONUtil.getStringValue(data, "endCity"));
		holder.travelEnd.setText(endCity);
		
		// Checked in order: a completed plan shows the ended label, a started plan shows the
		// travelling label, and any other value, including empty, shows the month and day of
		// startDate followed by a departure suffix.
		String planStatus=JSONUtil.getStringValue(data, "planStatus");
		if(AppContext.Plan_Status_Completed.equalsIgnoreCase(planStatus)){
			holder.status.setText("已结束");
		}else if(AppContext.Plan_Status_Started.equalsIgnoreCase(planStatus)){
			holder.status.setText("旅行中");
		}else {
			holder.status.setText(DateUtil.showMonthDay(JSONUtil.getStringValue(data, "startDate"))+"出发");
		}
		
		// Counters are shown as the raw strings from the record, without parsing.
		holder.replyNum.setText(JSONUtil.getStringValue(data, "replyNum"));
		holder.visitedNum.setText(JSONUtil.getStringValue(data, "visitNum"));
		
		// Compared case-insensitively with AppContext.Plan_Type_SelfDriving; together with the
		// reset above, this makes the icon depend only on the current record.
		if(AppContext.Plan_Type_SelfDriving.equalsIgnoreCase(JSONUtil.getStringValue(data, "planType"))){
			holder.car.setVisibility(View.VISIBLE);
		}

		// Made visible on every bind, then filled with a label followed by the raw totalApplied
		// value.
		holder.joinNum.setVisibility(View.VISIBLE);
		holder.joinNum.setText("参加人数:"+JSONUtil.getStringValue(data, "totalApplied"));
		
		holder.item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// report the visit; the response is ignored
				String url = AppContext.URL_Host + "updateVisitNum";
				Map<String, String> params = new HashMap<String, String>();
				params.put("contentId", itemId);
				params.put("type", type);
				HttpConnectionUtil conn = new HttpConnectionUtil(context);
				// Fire-and-forget: the empty callback ignores the response, and the detail screen
				// starts without waiting for it.
				conn.asyncConnect(url, HttpConnectionUtil.POST, params, new HttpConnectionCallback() {
					@Override
					public void execute(String ret) {
				
					}
				});
				
				// The detail activity receives the id under the key planId, while the other
				// adapters use id.
				Intent intent=new Intent(context,TravelDetailActivity.class);
				intent.putExtra("planId", itemId);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
		
		return convertView;
	}

	/**
	 * Caches the child views looked up at inflation so rebinding a recycled row needs no
	 * findViewById calls.
	 */
	class ViewHolder {
		public RelativeLayout item;
		public RelativeLayout userImgInfo;
		public TextView address;
		public ImageView img;
		public TextView slogen;
		public TextView travelFrom;
		public TextView travelEnd;
		public TextView status;
		public ImageView car;
		public ImageView replyImg;
		public TextView visitedNum;
		public TextView replyNum;
		public TextView joinNum;

	}
}
