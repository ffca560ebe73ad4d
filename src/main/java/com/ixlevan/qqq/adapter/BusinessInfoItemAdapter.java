/*
 * Shows business resource records as rows with a detail address, a price, a title and an optional
 * picture loaded through Universal Image Loader. Tapping a row opens BusinessResDetailActivity
 * with the record's id and title. getView inflates business_data_item only for new views and keeps
 * the children in a ViewHolder tag. Every field is set again on each call, and the image is
 * cleared when the record has no usable picture, so a recycled row never shows another record's
 * photo.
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
import com.ixlevan.qqq.activity.BusinessResDetailActivity;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;

import org.json.JSONObject;

public class BusinessInfoItemAdapter extends BaseAdapter
{
    
    /**
     * The empty list is replaced by the constructor argument, which is held by reference.
     */
    LinkedList<JSONObject> ALL_DATA = new LinkedList<JSONObject>();
    
    Context context;
    
    private LayoutInflater mInflater;
    
    public BusinessInfoItemAdapter(Context c, LinkedList<JSONObject> data)
    {
        mInflater = LayoutInflater.from(c);
        this.context = c;
        this.ALL_DATA = data;
    }
    
    public int getCount()
    {
        return ALL_DATA.size();
    }
    
    /**
     * Returns null for a negative position or when the lookup throws, instead of passing the
     * exception on. For example, position 5 on a three-item list is caught and yields null.
     */
    public Object getItem(int position)
    {
        JSONObject object = null;
        if (position >= 0)
        {
            try
            {
                object = (ALL_DATA == null ? null : ALL_DATA.get(position));
            }
            catch (Exception e)
            {}
        }
        return object;
    }
    
    /**
     * The position itself serves as the row id, so ids follow list order rather than record
     * identity.
     */
    public long getItemId(int position)
    {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The record is looked up through JSONUtil rather than with a direct get.
        final JSONObject data = JSONUtil.getJSONObject(ALL_DATA, position);
        ViewHolder holder = new ViewHolder();
        if (convertView == null)
        {
            // Passing parent with false applies the parent's layout params without attaching the
            // row; the ListView attaches it itself.
            convertView = mInflater.inflate(R.layout.business_data_item, parent, false);
            holder.item = (RelativeLayout)convertView.findViewById(R.id.buzdata_item);
            holder.img = (ImageView)convertView.findViewById(R.id.d_img);
            holder.imgBack = (ImageView)convertView.findViewById(R.id.d_img_bg);
            holder.detailAddr = (TextView)convertView.findViewById(R.id.detailAddr_val);
            holder.price = (TextView)convertView.findViewById(R.id.price);
            holder.desc = (TextView)convertView.findViewById(R.id.desc);
            
            convertView.setTag(holder);
        }
        else
        // Get holder back...much faster than inflate
            holder = (ViewHolder)convertView.getTag();
        
        holder.detailAddr.setText(JSONUtil.getStringValue(data, "detailAddress"));
        // The price text is the yuan sign, a space, then the raw price string.
        holder.price.setText("￥ " + JSONUtil.getStringValue(data, "price"));
        holder.desc.setText(JSONUtil.getStringValue(data, "title"));
        
        JSONUtil.getStringValue(data, "id");
        // A picture is loaded only when firstPicId is numeric and not "0". For example, "123"
        // becomes URL_Host + "loadpic?picId=123", while "0" takes the else branch.
        if (StringUtil.isNumericString(JSONUtil.getStringValue(data, "firstPicId"))
                && !"0".equalsIgnoreCase(JSONUtil.getStringValue(data, "firstPicId")))
        {
            String url = AppContext.URL_Host + "loadpic?picId=" + JSONUtil.getStringValue(data, "firstPicId");
            
            ImageLoader.getInstance().displayImage(url, holder.img, QQQApplication.options);
            
        }
        
        else
        {
            // Cancelling first stops a load started for this recycled view's earlier record from
            // landing after the image is cleared.
            ImageLoader.getInstance().cancelDisplayTask(holder.img);
            holder.img.setImageDrawable(null);
        }
        
        // A new listener is set on every bind so it captures the current row's data.
        holder.item.setOnClickListener(new View.OnClickListener()
        {
            
            public void onClick(View v)
            {
                Intent i = new Intent(context, BusinessResDetailActivity.class);
                i.putExtra("id", JSONUtil.getStringValue(data, "id"));
                i.putExtra("name", JSONUtil.getStringValue(data, "title"));
                context.startActivity(i);
            }
        });
        return convertView;
        
    }
    
    /**
     * Holds one row's child views, saved as the convertView tag.
     */
    class ViewHolder
    {
        
        public RelativeLayout item; // layout
        
        public ImageView img;
        
        public ImageView imgBack;
        
        public TextView detailAddr;
        
        public TextView price;
        
        public TextView desc;
    }
}
