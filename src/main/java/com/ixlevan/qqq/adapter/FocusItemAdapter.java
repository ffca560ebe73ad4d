/*
 * Binds followed-item JSON records to list rows and, on tap, opens the detail screen that matches
 * the record's type. The constructor keeps the caller's list, and getView reads it by position.
 * Each row gets a ViewHolder, a title, a poster block and a picture, and the city block is shown
 * only for travel records. The whole bind runs inside one try block, so a failure is logged and
 * the row is returned as far as it was bound.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.EventDetailActivity;
import com.ixlevan.qqq.activity.LocalResDetailActivity;
import com.ixlevan.qqq.activity.TravelDetailActivity;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.QQQUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class FocusItemAdapter extends BaseAdapter {
	Context context;
	Date d1, d2;
	private List<JSONObject> jsonList;
	private LayoutInflater mInflater;

	public FocusItemAdapter(Context c, List<JSONObject> l) {
		jsonList = l;
		mInflater = LayoutInflater.from(c);
		context = c;
	}

	@Override
	public int getCount() {
		return jsonList.size();
	}

	/**
	 * Always returns null, and getItemId always returns 0, so callers cannot look up a record or a
	 * stable id through the adapter.
	 */
	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			JSONObject item = jsonList.get(position);
			final ViewHolder holder;
			if (convertView == null) {
				// Passing null as the parent means the layout's root parameters are not taken from
				// the list, unlike the other adapters, which inflate against parent without
				// attaching.
				convertView = mInflater.inflate(R.layout.item_focus, null);
				holder = new ViewHolder();
				holder.itemRow = (RelativeLayout) convertView.findViewById(R.id.itemRow);
				holder.userInfo = (RelativeLayout) convertView.findViewById(R.id.people_imgs);
				holder.pic = (ImageView) convertView.findViewById(R.id.pic);
				holder.desc = (TextView) convertView.findViewById(R.id.desc);
				holder.plancitys = (RelativeLayout) convertView.findViewById(R.id.plancitys);
				holder.travel_from = (TextView) convertView.findViewById(R.id.travel_from);
				holder.travel_end = (TextView) convertView.findViewById(R.id.travel_end);
				holder.travel_car = (ImageView) convertView.findViewById(R.id.travel_car);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Hidden first so a recycled travel row does not keep its city block when it is
			// rebound to another type.
			holder.plancitys.setVisibility(View.GONE);
			
			final String focusType = JSONUtil.getStringValue(item, "type");
			final String targetId=JSONUtil.getStringValue(item, "targetId");
			holder.desc.setText(JSONUtil.getStringValue(item, "title"));
			// Only travel records show and fill the from and end cities; other types leave the
			// block hidden.
			if(AppContext.Type_Travel.equalsIgnoreCase(focusType))
			{
				holder.plancitys.setVisibility(View.VISIBLE);

				holder.travel_from.setText(StringUtil.getShowAddress(JSONUtil.getStringValue(item, "fromCity")));

				holder.travel_end.setText(StringUtil.getShowAddress(JSONUtil.getStringValue(item, "endCity")));
			}

			QQQUtil.setUserInfo(context, holder.userInfo, item);
			
			// The picture is always requested from firstPicId, with no check on the value; an
			// empty id still builds a loadpic URL.
			String firstPicId=JSONUtil.getStringValue(item, "firstPicId");
			String url2 = AppContext.URL_Host + "loadpic?picId=" + firstPicId;
			ImageLoader.getInstance().displayImage(url2, holder.pic, QQQApplication.getInstance().options);
			
			
			// Routes by the type captured at bind time: travel opens TravelDetailActivity with
			// planId, activity opens EventDetailActivity with id, and local resource opens
			// LocalResDetailActivity with id. Any other type does nothing on tap.
			holder.itemRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(AppContext.Type_Travel.equalsIgnoreCase(focusType)){
						Intent intent = new Intent(context, TravelDetailActivity.class);
						intent.putExtra("planId", targetId);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}else if(AppContext.Type_Activity.equalsIgnoreCase(focusType)){
						Intent intent=new Intent(context,EventDetailActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("id", targetId);
						context.startActivity(intent);
					}else if(AppContext.Type_LocRes.equalsIgnoreCase(focusType)){
						Intent intent=new Intent(context,LocalResDetailActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("id", targetId);
						context.startActivity(intent);
					}
				}
			});

		} catch (Exception e) {
			// Any exception during binding is logged under the adapter's tag and then swallowed,
			// so the list keeps drawing.
			Log.e("FocusItemAdapter", e.getMessage());
		}

		// May return a partly bound row when binding failed after the holder was set up.
		return convertView;
	}

	class ViewHolder {
		public RelativeLayout itemRow;

		public RelativeLayout userInfo;
		public RelativeLayout plancitys;
		public ImageView travel_car;
		public TextView travel_from;
		public TextView travel_end;
		
		
		public ImageView pic;

		public TextView desc;
	}

}
