/*
 * Binds a list of JSON records to rows of a popup list. Each row shows a user block filled by
 * QQQUtil.setUserInfo. When the record has a planId, the row also shows the plan's slogan, start
 * and end cities and a self-driving marker, and tapping the user block opens TravelDetailActivity
 * for that plan. getView inflates popup_traveler_item only for new rows and keeps the child views
 * in a SameTravelerView stored as the view tag. On every bind it resets visibility and the click
 * listener before filling, so a reused row never keeps the plan section or click target of an
 * earlier record.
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
import com.ixlevan.qqq.activity.TravelDetailActivity;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.QQQUtil;
import com.ixlevan.qqq.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The list given to the constructor is stored as the field itself, not copied, so getCount and
 * getView always read its current contents.
 */
public class AllSameTravelerAdapter extends BaseAdapter
{
    
    Context mContext;
    
    private List<JSONObject> jsonList;
    
    private LayoutInflater mInflater;
    
    Date d1;
    
    Date d2;
    
    SimpleDateFormat sdf = new SimpleDateFormat(AppContext.Date_Format_Date, Locale.CHINA);
    
    int showNameLength = 10;
    
    public AllSameTravelerAdapter(Context c, List<JSONObject> l)
    {
        this.mContext = c;
        this.jsonList = l;
        this.mInflater = LayoutInflater.from(c);
    }
    
    /**
     * Row count is the size of the held list, so the list must not be null when the adapter is
     * attached.
     */
    public int getCount()
    {
        return jsonList.size();
    }
    
    public Object getItem(int position)
    {
        return null;
    }
    
    public long getItemId(int position)
    {
        return 0;
    }
    
    /**
     * position indexes jsonList directly; the ListView only asks for positions below getCount.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Log.d("position", position + "");
        final JSONObject item = jsonList.get(position);
        
        // A fresh holder is built on every call, but for a recycled view it is replaced by the one
        // saved in the tag.
        SameTravelerView holder = new SameTravelerView();
        if (convertView == null)
        {
            // Inflated without a parent, so the ListView supplies layout params when it adds the
            // row.
            convertView = mInflater.inflate(R.layout.popup_traveler_item, null);
            holder.row = (RelativeLayout)convertView.findViewById(R.id.row);
            holder.people_imgs = (RelativeLayout)convertView.findViewById(R.id.people_imgs);
            holder.plancitys = (RelativeLayout)convertView.findViewById(R.id.plancitys);
            holder.planSlogan = (TextView)convertView.findViewById(R.id.planSlogan);
            holder.travel_from = (TextView)convertView.findViewById(R.id.travel_from);
            holder.travel_car = (ImageView)convertView.findViewById(R.id.travel_car);
            holder.travel_end = (TextView)convertView.findViewById(R.id.travel_end);
            convertView.setTag(holder);
        }
        else
        {
            holder = (SameTravelerView)convertView.getTag();
        }
        
        // Clearing the listener does not make the view unclickable again, so setClickable(false)
        // is needed too. Without both, a recycled row that last showed a plan would still open
        // that plan.
        holder.people_imgs.setOnClickListener(null);
        holder.people_imgs.setClickable(false);
        QQQUtil.setUserInfo(mContext, holder.people_imgs, item);
        
        // The plan section is hidden by default and shown again only when this record has a
        // planId.
        holder.planSlogan.setVisibility(View.GONE);
        holder.plancitys.setVisibility(View.GONE);
        
        // Kept final so the click listener below captures this record's id rather than reading the
        // item later.
        final String planId = JSONUtil.getStringValue(item, "planId");
        
        if (StringUtil.isNotEmpty(planId))
        {
            holder.planSlogan.setVisibility(View.VISIBLE);
            holder.plancitys.setVisibility(View.VISIBLE);
            
            holder.planSlogan.setText(JSONUtil.getStringValue(item, "planSlogan"));
            holder.travel_from.setText(StringUtil.getShowAddress(JSONUtil.getStringValue(item, "fromCity")));
            holder.travel_end.setText(StringUtil.getShowAddress(JSONUtil.getStringValue(item, "endCity")));
            
            // The constant is the receiver, so a missing or null planType simply hides the car
            // marker.
            if (AppContext.Plan_Type_SelfDriving.equalsIgnoreCase(JSONUtil.getStringValue(item, "planType")))
            {
                holder.travel_car.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.travel_car.setVisibility(View.GONE);
            }
            
            // The user block is made clickable only for plan records, and setOnClickListener turns
            // clickability back on.
            holder.people_imgs.setOnClickListener(new View.OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    Intent i = new Intent(mContext, TravelDetailActivity.class);
                    // NEW_TASK lets startActivity work even when mContext is not an Activity.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("planId", planId);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(i);
                }
            });
            
        }
        return convertView;
    }
    
    /**
     * Caches the row's child views so each bind skips the findViewById lookups.
     */
    class SameTravelerView
    {
        
        public RelativeLayout row;
        
        public RelativeLayout people_imgs;
        
        public RelativeLayout plancitys;
        
        public TextView planSlogan;
        
        public ImageView travel_car;
        
        public TextView travel_from;
        
        public TextView travel_end;
    }
}
