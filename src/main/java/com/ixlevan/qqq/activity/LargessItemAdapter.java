/*
 * ListView adapter for donation records. Each JSON object in the supplied list becomes one row
 * showing the payment date with the donated coin value, the donor's note, and the donor's user
 * info filled by QQQUtil.setUserInfo. The list is held by reference, so a caller that appends to
 * it and then calls notifyDataSetChanged gets the new rows without building a new adapter.
 */
package com.ixlevan.qqq.activity;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.util.DateUtil;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.QQQUtil;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

class LargessItemAdapter extends BaseAdapter{
	private LayoutInflater mInflater; 
	private List<JSONObject> jsonList;
	Context context;
	Date startDate;
	Date endDate;
	
	public LargessItemAdapter(Context context,List<JSONObject> list) { 
		this.jsonList = list;
		mInflater = LayoutInflater.from(context); 
		this.context = context;
	}

	@Override
	public int getCount() {
		return this.jsonList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null, and getItemId returns 0, whatever the position; row data is reached only
		// through getView.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try{
			  JSONObject item = this.jsonList.get(position);
			  ViewHolder holder;  
			  // A row is inflated and its three views are looked up only once; recycled rows reuse
			  // the holder stored in the tag.
			  if (convertView == null){  
			   convertView = mInflater.inflate(R.layout.item_largess, null);
			   holder = new ViewHolder();  
		         holder.userRow = (RelativeLayout)convertView.findViewById(R.id.people_imgs);
		         holder.largessVal =   (TextView)convertView.findViewById(R.id.largessVal);
		         holder.largessNote = (TextView)convertView.findViewById(R.id.largessNote);
			   convertView.setTag(holder);  
			  }else {   
			   holder = (ViewHolder)convertView.getTag();         
			  }  
			  
	          // The date text comes from DateUtil.showYueRi applied to payDatetime, followed by
	          // the value field set inside the fixed Chinese label.
	          holder.largessVal.setText(DateUtil.showYueRi(JSONUtil.getStringValue(item, "payDatetime")) + "捐赠"+JSONUtil.getStringValue(item, "value")+"个金币");
	          holder.largessNote.setText("留言："+JSONUtil.getStringValue(item, "note"));
	          
	          QQQUtil.setUserInfo(context,holder.userRow,item);

		}catch(Exception e){
        	// Errors are logged, and the convertView, possibly unfilled or null, is still
        	// returned.
        	Log.e("LargessItemAdapter",e.getMessage());
        }
		return convertView;
	}
	
	class ViewHolder {  
		 RelativeLayout userRow;
		 TextView largessVal;
		 TextView largessNote;
	}
	

}
