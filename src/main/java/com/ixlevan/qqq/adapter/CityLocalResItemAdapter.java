/*
 * Binds a list of local-resource JSON records to list rows and opens the detail screen when a row
 * is tapped. Each row shows poster info, a title, a picture, an address, counters and an expired
 * marker. The constructor keeps the caller's list, and getCount, getItem and getView all read that
 * same list by position. getView inflates a row or reuses a recycled one, rebinds every field, and
 * installs a click listener. That listener first posts a visit report and then starts the detail
 * activity with the record id.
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
import com.ixlevan.qqq.activity.LocalResDetailActivity;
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

public class CityLocalResItemAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	/**
	 * After the constructor runs, this holds the caller's list itself, not a copy, so the empty
	 * list created here is discarded.
	 */
	LinkedList<JSONObject> ALL_DATA = new LinkedList<JSONObject>();
	Context context;
	public CityLocalResItemAdapter(Context c, LinkedList<JSONObject> data) {
		this.mInflater=LayoutInflater.from(c);
		context=c;
		ALL_DATA = data;
		
	}
	
	@Override
	public int getCount() {
		return this.ALL_DATA.size();
	}

	/**
	 * Returns null instead of throwing for a negative position, a null list, or any failure from
	 * LinkedList.get; for example, position 5 on a 3-item list gives null.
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
		// A null convertView means no recycled row is available, so the layout is inflated and its
		// children are cached in a ViewHolder stored as the tag. A recycled row skips these
		// lookups and reuses its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_home_help, parent, false);
			holder = new ViewHolder();
			holder.item=(RelativeLayout) convertView.findViewById(R.id.homedata_item);
			holder.userImgInfo=(RelativeLayout) convertView.findViewById(R.id.people_imgs);
			holder.img = (ImageView) convertView.findViewById(R.id.d_img);
			holder.typeImg = (ImageView) convertView.findViewById(R.id.d_type);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.address = (TextView) convertView.findViewById(R.id.detailaddress);
			holder.status = (TextView) convertView.findViewById(R.id.res_status);
			holder.visitedNum = (TextView) convertView.findViewById(R.id.visitnum);
			holder.replyImg = (ImageView) convertView.findViewById(R.id.replyimg);
			holder.replyNum = (TextView) convertView.findViewById(R.id.replynum);
			holder.applynum = (TextView) convertView.findViewById(R.id.applynum);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}	
		QQQUtil.setUserInfo(context, holder.userImgInfo, data);

		String title=StringUtil.getMaxString(JSONUtil.getStringValue(data, "title"), 15);
		holder.title.setText(title);
		
		String url = AppContext.URL_Host+"loadpic?picId="+JSONUtil.getStringValue(data, "firstPicId");
		ImageLoader.getInstance().displayImage(url,holder.img,QQQApplication.options);
		// Hidden on every bind, because a recycled row keeps whatever visibility it had last;
		// INVISIBLE still reserves its space in the layout.
		holder.typeImg.setVisibility(View.INVISIBLE);
		// Joins the address shown for Address and the raw detailAddress with two spaces; for
		// example, X and Y become "X  Y".
		String address =StringUtil.getShowAddress(JSONUtil.getStringValue(data, "Address"))+"  "+JSONUtil.getStringValue(data, "detailAddress");
		holder.address.setText(address);
		
		// Captured as final so the listener built below keeps this row's id and type; each bind
		// installs a new listener, replacing the one left from the row's previous position.
		final String infoId=JSONUtil.getStringValue(data, "id");
		final String type=JSONUtil.getStringValue(data, "type");
		holder.replyNum.setText(JSONUtil.getStringValue(data, "replyNum"));
		holder.visitedNum.setText(JSONUtil.getStringValue(data, "visitNum"));
		holder.applynum.setText("申请人数:"+JSONUtil.getStringValue(data, "totalApplied"));

		// Matches AppContext.Yes without regard to case. Both branches set visibility, so a
		// recycled row that showed the expired label loses it when its new record is not expired.
		if(AppContext.Yes.equalsIgnoreCase(JSONUtil.getStringValue(data, "expired"))){
			holder.status.setVisibility(View.VISIBLE);
			holder.status.setText("已过期");
		}else{
			holder.status.setVisibility(View.GONE);
		}
		
		holder.item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// report the visit; the response is ignored
				String url = AppContext.URL_Host + "updateVisitNum";
				Map<String, String> params = new HashMap<String, String>();
				params.put("contentId", infoId);
				params.put("type", type);
				HttpConnectionUtil conn = new HttpConnectionUtil(context);
				// The post is asynchronous and its callback is empty, so the detail screen opens
				// at once whether or not the report succeeds.
				conn.asyncConnect(url, HttpConnectionUtil.POST, params, new HttpConnectionCallback() {
					@Override
					public void execute(String ret) {
				
					}
				});
				
				Intent intent=new Intent(context,LocalResDetailActivity.class);
				intent.putExtra("id", infoId);
				// FLAG_ACTIVITY_NEW_TASK lets startActivity work from the stored context even when
				// it is not an Activity, such as an application context.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
		
		return convertView;
	}

	/**
	 * Holds the row's child views found once at inflation, so rebinding a recycled row needs no
	 * findViewById calls.
	 */
	class ViewHolder {
		public RelativeLayout item;
		public RelativeLayout userImgInfo;
		public TextView address;
		public ImageView img;
		public ImageView typeImg;
		public TextView title;
		public TextView status;
		public TextView visitedNum;
		public TextView replyNum;
		public TextView applynum;
		public ImageView replyImg;

	}
}
