/*
 * Renders each travel application from the fragment's shared list as a grid cell. A cell shows a
 * picture, the start and end cities, the slogan or else the plan name, the apply date, and a car
 * icon for self-driving plans. Inflated cells are reused through a tag holder, so each view is
 * looked up only once per cell.
 */
package com.ixlevan.qqq.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.util.DateUtil;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;

import org.json.JSONObject;

class ApplyTravelItemAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	/**
	 * Not a copy: it is the caller's list, so the count follows its changes.
	 */
	private LinkedList<JSONObject> ALL_DATA;

	public ApplyTravelItemAdapter(Context c, LinkedList<JSONObject> list) {
		mInflater = LayoutInflater.from(c);

		this.ALL_DATA = list;
	}

	public int getCount() {
		return ALL_DATA.size();
	}

	/**
	 * Returns the position, not the row. The fragment reads ALL_DATA itself on click.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			JSONObject data = ALL_DATA.get(position);

			// When convertView is recycled, this fresh holder is replaced by the stored one.
			ImageHolder holder = new ImageHolder();

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.applytravel_item, null);

				holder.pic = (ImageView)convertView.findViewById(R.id.pic);
				holder.travel_from = (TextView)convertView.findViewById(R.id.travel_from);
				holder.travel_end = (TextView)convertView.findViewById(R.id.travel_end);
				holder.travel_car = (ImageView)convertView.findViewById(R.id.travel_car);
				holder.slogan = (TextView)convertView.findViewById(R.id.slogan);
				holder.dt = (TextView)convertView.findViewById(R.id.date);
				holder.note = (TextView)convertView.findViewById(R.id.note);

				convertView.setTag(holder);

			} else {
				holder = (ImageHolder)convertView.getTag();
			}

			// A server picture is used only when firstPicId is numeric and not "0"; e.g. "57"
			// loads loadpic?picId=57. An empty id or "0" shows the bundled plan drawable.
			if (StringUtil.isNumericString(JSONUtil.getStringValue(data, "firstPicId")) && !"0".equalsIgnoreCase(JSONUtil.getStringValue(data, "firstPicId"))) {
				String url = AppContext.URL_Host + "loadpic?picId=" + data.getString("firstPicId");
					ImageLoader.getInstance().displayImage(url, holder.pic, QQQApplication.getInstance().options);
			} else {
				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.plan, holder.pic, QQQApplication.getInstance().options);
			}

			holder.travel_from.setText(StringUtil.getShowAddress(JSONUtil.getStringValue(data, "fromCity")) );
			holder.travel_end.setText(StringUtil.getShowAddress(JSONUtil.getStringValue(data, "endCity")) );
			// An empty slogan falls back to the plan name.
			if (StringUtil.isNullOrEmpty(JSONUtil.getStringValue(data, "planSlogan"))) {
				holder.slogan.setText(JSONUtil.getStringValue(data, "planName"));
			} else {
				holder.slogan.setText(JSONUtil.getStringValue(data, "planSlogan"));
			}
			holder.dt.setText("申请时间" + DateUtil.showMonthDayOrTime(JSONUtil.getStringValue(data, "applyDate")) );

			// Both branches set visibility because a recycled cell keeps whatever its previous row
			// left.
			if (AppContext.Plan_Type_SelfDriving.equalsIgnoreCase(JSONUtil.getStringValue(data, "planType"))) {
				holder.travel_car.setVisibility(View.VISIBLE);
			} else {
				holder.travel_car.setVisibility(View.GONE);
			}

			return convertView;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	class ImageHolder {
		public ImageView pic;
		public TextView travel_from;
		public TextView travel_end;
		public ImageView travel_car;
		public TextView slogan;
		public TextView dt;
		public TextView note;
	}

}
