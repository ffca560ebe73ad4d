/*
 * Shows a list of travel entries, one JSON object per row. getView inflates the row layout only
 * when no recycled view is given and caches its children in an ImageHolder stored as the view's
 * tag. It then fills the row with a picture through ImageLoader. It shows either a plan block
 * (start and end city, slogan, self-driving icon) or a dated note block, chosen by whether planId
 * is set.
 */
package com.ixlevan.qqq.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

public class TravelItemAdapter extends BaseAdapter {
	/**
	 * This is the caller's list itself, so getCount and getView read whatever the caller currently
	 * holds in it.
	 */
	private LinkedList<JSONObject> ALL_DATA;
	private LayoutInflater mInflater;

	public TravelItemAdapter(Context c,LinkedList<JSONObject> data) {
		mInflater = LayoutInflater.from(c);
		this.ALL_DATA = data;
	}

	@Override
	public int getCount() {
		return ALL_DATA.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try
    	{
			JSONObject row=ALL_DATA.get(position);
			// A fresh holder is built on every call, but it is kept only when a new view is
			// inflated; a recycled view swaps it for the one in its tag.
			ImageHolder ih = new ImageHolder();
			if(convertView==null){
				convertView=mInflater.inflate(R.layout.mylushu_item, null);
				ih.pic=(ImageView)convertView.findViewById(R.id.pic);
				ih.planNote=(RelativeLayout)convertView.findViewById(R.id.plancity);
				ih.travel_from=(TextView)convertView.findViewById(R.id.travel_from);
				ih.travel_end=(TextView)convertView.findViewById(R.id.travel_end);
				ih.travel_car=(ImageView)convertView.findViewById(R.id.travel_car);
				ih.slogan=(TextView)convertView.findViewById(R.id.slogan);
				ih.tips=(RelativeLayout)convertView.findViewById(R.id.tips);
				ih.dt=(TextView)convertView.findViewById(R.id.date);
				ih.note=(TextView)convertView.findViewById(R.id.note);
        		convertView.setTag(ih);
        	}else{
        		ih = (ImageHolder) convertView.getTag();
        	}
			
			// Recycled rows keep the visibility set for their previous item, so both optional
			// blocks are hidden first and only the matching one is shown again.
			ih.planNote.setVisibility(View.GONE);
			ih.tips.setVisibility(View.GONE);;
			
			// Only a numeric id other than "0" is fetched, e.g. firstPicId "123" loads URL_Host +
			// "loadpic?picId=123"; anything else shows the bundled plan drawable.
			if(StringUtil.isNumericString(JSONUtil.getStringValue(row, "firstPicId")) &&
					!"0".equalsIgnoreCase(JSONUtil.getStringValue(row, "firstPicId"))){
				String picurl=AppContext.URL_Host+"loadpic?picId="+row.getString("firstPicId");
				ImageLoader.getInstance().displayImage(picurl, ih.pic, QQQApplication.getInstance().options);			
			}else{
				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.plan, ih.pic, QQQApplication.getInstance().options);
			}
			
			if(StringUtil.isNotEmpty(JSONUtil.getStringValue(row, "planId"))){
				ih.planNote.setVisibility(View.VISIBLE);
				ih.travel_from.setText(StringUtil.getShowAddress(JSONUtil.getStringValue(row, "fromCity")));
				ih.travel_end.setText(StringUtil.getShowAddress(JSONUtil.getStringValue(row, "endCity")));
				// The slogan line falls back to planName when planSlogan is null or empty.
				if(StringUtil.isNullOrEmpty(JSONUtil.getStringValue(row, "planSlogan"))){
					ih.slogan.setText(JSONUtil.getStringValue(row, "planName"));
				}else{
					ih.slogan.setText(JSONUtil.getStringValue(row, "planSlogan"));
				}
				// The car icon is set in both branches because a recycled row may still show it
				// from an earlier item.
				if(AppContext.Plan_Type_SelfDriving.equalsIgnoreCase(JSONUtil.getStringValue(row, "planType"))){
					ih.travel_car.setVisibility(View.VISIBLE);
				}else{
					ih.travel_car.setVisibility(View.GONE);
				}
			}else{
				ih.tips.setVisibility(View.VISIBLE);
				ih.dt.setText(DateUtil.showMonthDayOrTime(JSONUtil.getStringValue(row, "createdDttm")));
				ih.note.setText(JSONUtil.getStringValue(row, "note"));
			}

			return convertView;
    	}catch(Exception e){
    		e.printStackTrace();
    		return null;
    	}
	}

    class ImageHolder {
    	public ImageView pic;
    	public RelativeLayout planNote;
    	public TextView travel_from;
    	public TextView travel_end;
    	public ImageView travel_car;
    	public TextView slogan;
    	public RelativeLayout tips;
    	public TextView dt;
    	public TextView note;
    }
}
