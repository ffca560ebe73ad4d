/*
 * Binds scenery JSON records to list rows and, on tap, reports a visit and opens the reply screen
 * for that item. The constructor keeps the caller's list, which getCount, getItem and getView read
 * by position. getView reuses or inflates a row with a cached ViewHolder. It then sets the picture
 * or a default cover, shows the poster block only when a user name exists, and fills the title,
 * tag and three counters. Every field is set on every bind, so recycled rows carry nothing over.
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
import com.ixlevan.qqq.activity.SceneryReplyActivity;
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

public class CitySceneryItemAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	LinkedList<JSONObject> ALL_DATA = new LinkedList<JSONObject>();
	Context context;
	
	public CitySceneryItemAdapter(Context c, LinkedList<JSONObject> data) {
		mInflater=LayoutInflater.from(c);
		this.context=c;
		// Keeps the caller's list by reference; later changes to it appear once the adapter is
		// told the data changed.
		ALL_DATA = data;
	}
	
	@Override
	public int getCount() {
		return this.ALL_DATA.size();
	}

	/**
	 * Gives null for a negative position, a null list, or any exception from get, instead of
	 * failing the caller.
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
		// Inflation happens only when no recycled row is offered; otherwise the ViewHolder saved
		// as the tag supplies the views.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.city_scenery_item, parent, false);
			holder = new ViewHolder();
			holder.item=(RelativeLayout)convertView.findViewById(R.id.homedata);
			holder.title = (TextView) convertView.findViewById(R.id.titletxt);
			holder.tagtxt = (TextView) convertView.findViewById(R.id.tagtxt);
			holder.img=(ImageView)convertView.findViewById(R.id.d_img);
			holder.people_imgs=(RelativeLayout)convertView.findViewById(R.id.people_imgs);
			holder.visitedNum = (TextView) convertView.findViewById(R.id.visitnum);
			holder.replyNum = (TextView) convertView.findViewById(R.id.replynum);
			holder.goodNum = (TextView) convertView.findViewById(R.id.goodnum);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}	
		
		final String type=JSONUtil.getStringValue(data, "type");
		final String itemId=JSONUtil.getStringValue(data, "id");
		
		final String infoId=JSONUtil.getStringValue(data, "infoId");

		// A picture is requested only for a numeric id other than "0"; for example, "123" loads
		// loadpic?picId=123, while "0", "abc" or an empty value show the default cover.
		if(StringUtil.isNumericString(JSONUtil.getStringValue(data, "firstPicId"))&&!"0".equalsIgnoreCase(JSONUtil.getStringValue(data, "firstPicId"))){
			String url = AppContext.URL_Host+"loadpic?picId="+JSONUtil.getStringValue(data, "firstPicId");
			ImageLoader.getInstance().displayImage(url, holder.img, QQQApplication.options);
		}else{
			// Cancels any load still pending for this ImageView from an earlier row, so a late
			// image cannot overwrite the default cover set next.
			ImageLoader.getInstance().cancelDisplayTask(holder.img);
			holder.img.setImageResource(R.drawable.coverpage);
		}
		
		// The poster block is filled only when userName is non-empty; otherwise it is made
		// INVISIBLE, so the row keeps its height.
		if(StringUtil.isNotEmpty(JSONUtil.getStringValue(data, "userName"))){
			holder.people_imgs.setVisibility(ViewGroup.VISIBLE);
			QQQUtil.setUserInfo(context, holder.people_imgs, data);
		}else{
			holder.people_imgs.setVisibility(ViewGroup.INVISIBLE);
		}

		// The value passed through getMaxString with limit 12 is also the title sent to the reply
		// screen, so both show the same text.
		final String title=StringUtil.getMaxString(JSONUtil.getStringValue(data, "title"), 12);
		holder.title.setText(title);
		holder.tagtxt.setText(JSONUtil.getStringValue(data, "tag"));
		// Prefixing "" turns the int into a String; TextView.setText(int) would treat the number
		// as a string resource id.
		holder.replyNum.setText(""+JSONUtil.getIntValue(data, "replyNum"));
		holder.visitedNum.setText(""+JSONUtil.getIntValue(data, "visitNum"));
		holder.goodNum.setText(""+JSONUtil.getIntValue(data, "goodNum"));
		
		
		// The listener uses the final itemId, type and title captured for this bind, so a recycled
		// row opens its current item.
		holder.item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// report the visit; the response is ignored
				String url = AppContext.URL_Host + "updateVisitNum";
				Map<String, String> params = new HashMap<String, String>();
				params.put("contentId", itemId);
				params.put("type", type);
				HttpConnectionUtil conn = new HttpConnectionUtil(context);
				conn.asyncConnect(url, HttpConnectionUtil.POST, params, new HttpConnectionCallback() {
					@Override
					public void execute(String ret) {
				
					}
				});
				
				// Opens the reply screen after firing the visit report without waiting; the
				// new-task flag allows starting from a non-Activity context.
				Intent intent=new Intent(context,SceneryReplyActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("id", itemId);
				intent.putExtra("title",title);
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	class ViewHolder {
		public RelativeLayout item;
		public TextView tagtxt;
		public RelativeLayout people_imgs;
		public TextView title;
		public ImageView img;
		public TextView visitedNum;
		public TextView replyNum;
		public TextView goodNum;
	}
	
}
