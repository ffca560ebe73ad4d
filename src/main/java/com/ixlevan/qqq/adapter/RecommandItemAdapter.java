/*
 * Binds recommended travel plans to item_recommand rows. Each row has a headline, up to three
 * pictures from the comma-separated picIds, start and end cities, a self-driving icon, a
 * finished-or-traveling label and user info. Tapping a row opens TravelDetailActivity with the
 * plan's planId. The adapter keeps the caller's list by reference and caches child views in a
 * ViewHolder tag.
 */
package com.ixlevan.qqq.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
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
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.QQQUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;

import org.json.JSONObject;

public class RecommandItemAdapter extends BaseAdapter {
	Context context;
	LinkedList<JSONObject> ALL_DATA = new LinkedList<JSONObject>();
	private LayoutInflater mInflater;

	public RecommandItemAdapter(Context ctx, LinkedList<JSONObject> data) {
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
		// data is logged through toString straight away, so each position counted by getCount
		// needs a non-null object here.
		final JSONObject data = JSONUtil.getJSONObject(ALL_DATA, position);
		
		Log.d("recommdData",data.toString());
		ViewHolder holder = new ViewHolder();
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_recommand, parent,
					false);

			holder.itemRow = (LinearLayout) convertView
					.findViewById(R.id.itemRow);
			holder.recommandTxt = (TextView) convertView
					.findViewById(R.id.recommandTxt);
			holder.img1 = (ImageView) convertView.findViewById(R.id.img1);
			holder.line2 = convertView.findViewById(R.id.line2);
			holder.img2 = (ImageView) convertView.findViewById(R.id.img2);
			holder.line3 = convertView.findViewById(R.id.line3);
			holder.img3 = (ImageView) convertView.findViewById(R.id.img3);

			holder.status = (TextView) convertView.findViewById(R.id.status);
			holder.travel_car = (ImageView) convertView
					.findViewById(R.id.travel_car);
			holder.fromCity = (TextView) convertView
					.findViewById(R.id.travel_from);
			holder.endCity = (TextView) convertView.findViewById(R.id.travel_end);
			
			holder.people_imgs = (RelativeLayout) convertView.findViewById(R.id.people_imgs);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Splitting an empty string gives one empty element, so pics[0] is "" and the cover
		// drawable is used. "11,22,33" gives three ids.
		String[] pics = JSONUtil.getStringValue(data, "picIds").split(",");

		// planSlogan is preferred, and planName is shown when the slogan is empty.
		holder.recommandTxt.setText(StringUtil.isNotEmpty(JSONUtil.getStringValue(data, "planSlogan"))?JSONUtil
				.getStringValue(data, "planSlogan"):JSONUtil.getStringValue(data, "planName"));
		
		
		// Built before the check below, but only loaded when the first id is non-empty and not
		// "0".
		String url = AppContext.URL_Host + "loadpic?picId=" + pics[0];
	
		if(StringUtil.isNotEmpty(pics[0])&&!"0".equalsIgnoreCase(pics[0])){
			ImageLoader.getInstance().displayImage(url, holder.img1,
					QQQApplication.options);
		}else{
			// The bundled cover page is shown when there is no usable first picture id.
			holder.img1.setImageDrawable(context.getResources().getDrawable(R.drawable.coverpage));
		}

		holder.fromCity.setText(StringUtil.getShowAddress(JSONUtil
				.getStringValue(data, "fromCity")));
		holder.endCity.setText(StringUtil.getShowAddress(JSONUtil.getStringValue(data, "endCity")));
		// The car icon appears only for the self-driving plan type, compared without regard to
		// case.
		if (AppContext.Plan_Type_SelfDriving.equalsIgnoreCase(JSONUtil
				.getStringValue(data, "planType"))) {

			holder.travel_car.setVisibility(View.VISIBLE);
		} else {
			holder.travel_car.setVisibility(View.GONE);
		}

		
		// One id shows only img1. Two ids also show line2 and img2. Three or more show line3 and
		// img3 as well, and any ids after the third are ignored. Each branch sets both visible and
		// gone states, so recycled rows are reset.
		if (pics.length > 1) {
			holder.line2.setVisibility(View.VISIBLE);
			holder.img2.setVisibility(View.VISIBLE);
			url = AppContext.URL_Host + "loadpic?picId=" + pics[1];

			ImageLoader.getInstance().displayImage(url, holder.img2,
					QQQApplication.options);

			if (pics.length > 2) {
				holder.line3.setVisibility(View.VISIBLE);
				holder.img3.setVisibility(View.VISIBLE);
				url = AppContext.URL_Host + "loadpic?picId=" + pics[2];
				ImageLoader.getInstance().displayImage(url, holder.img3,
						QQQApplication.options);
			} else {
				holder.line3.setVisibility(View.GONE);
				holder.img3.setVisibility(View.GONE);
			}
		} else {
			// CENTER_CROP is applied to the first image only when there is a single picture.
			holder.img1.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			holder.line2.setVisibility(View.GONE);
			holder.img2.setVisibility(View.GONE);
			holder.line3.setVisibility(View.GONE);
			holder.img3.setVisibility(View.GONE);
		}

		// status
		final String planId = JSONUtil.getStringValue(data, "planId");
		String planStatus = JSONUtil.getStringValue(data, "planStatus");
		// Any status other than Plan_Status_Completed, including an empty one, shows the traveling
		// label instead of the finished one.
		if (AppContext.Plan_Status_Completed.equalsIgnoreCase(planStatus)) {
			holder.status.setText("已结束");
		} else {
			holder.status.setText("旅行中...");
		}
		
		QQQUtil.setUserInfo(context, holder.people_imgs, data);

		// Rebinding installs a new listener with this row's planId, so a click on a recycled row
		// opens the plan it currently shows.
		holder.itemRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, TravelDetailActivity.class);
				i.putExtra("planId", planId);
				// NEW_TASK allows the start from a context that may not be an Activity.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		});
		return convertView;
	}

	class ViewHolder {
		public LinearLayout itemRow;
		public TextView recommandTxt;
		public ImageView img1;
		public View line2;
		public ImageView img2;
		public View line3;
		public ImageView img3;
		
		public TextView status;
		public ImageView travel_car;
		public TextView fromCity;
		public TextView endCity;
		public RelativeLayout people_imgs;
	}

}
