/*
 * Binds local-resource rows from a list of JSONObjects into mylocalres_item views: a padded type
 * label, title, end date, a note prefixed by an address when one is available, a usage count that
 * depends on status, and a picture loaded through ImageLoader. Row views are cached in a
 * ViewHolder stored as the view's tag. A tap posts updateVisitNum for the row's id with
 * Type_LocRes, ignores the reply, and at once opens LocalResDetailActivity with the id.
 */
package com.ixlevan.qqq.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.ixlevan.qqq.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class HomeLocalresItemAdapter extends BaseAdapter {

    /**
     * The constructor replaces this empty list with the caller's list reference, so later edits to
     * that list are visible here.
     */
    LinkedList<JSONObject> ALL_DATA = new LinkedList<JSONObject>();

    Context context;
    private LayoutInflater mInflater;

    public HomeLocalresItemAdapter(Context c, LinkedList<JSONObject> data) {
        this.mInflater = LayoutInflater.from(c);
        this.context = c;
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
                object =  null == ALL_DATA? null: ALL_DATA.get(position);
            }catch(Exception e){}
        }
        return object;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not stay with a row across inserts or removals.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        final JSONObject data = JSONUtil.getJSONObject(ALL_DATA,position);


        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            // Inflated with a null root, so the row's root layout attributes from XML are not
            // applied.
            convertView = mInflater.inflate(R.layout.mylocalres_item, null);
            holder.item = (RelativeLayout)convertView.findViewById(R.id.item);
            holder.pic = (ImageView)convertView.findViewById(R.id.pic);
            holder.type = (TextView)convertView.findViewById(R.id.type);
            holder.title = (TextView)convertView.findViewById(R.id.title);
            holder.dt = (TextView)convertView.findViewById(R.id.date);
            holder.note = (TextView)convertView.findViewById(R.id.note);

            holder.newapply = (RelativeLayout)convertView.findViewById(R.id.newapply);
            holder.newnum = (TextView)convertView.findViewById(R.id.newnum);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both badges are hidden first because a recycled view may have shown them for an earlier
        // row.
        holder.newapply.setVisibility(View.GONE);
        holder.newnum.setVisibility(View.GONE);
        // The type is padded with one space on each side.
        holder.type.setText(" "+JSONUtil.getStringValue(data,"type")+" ");
        holder.title.setText(JSONUtil.getStringValue(data,"title"));
        holder.dt.setText(JSONUtil.getStringValue(data,"endDate"));
        String showAddr = StringUtil.getShowAddress(JSONUtil.getStringValue(data,"cityName"));
        // With a non-empty address the note reads as the address, two spaces, then the note passed
        // through StringUtil.getMaxString with 50.
        if(StringUtil.isNotEmpty(showAddr)){
            holder.note.setText(showAddr+"  "+StringUtil.getMaxString(JSONUtil.getStringValue(data,"note"),50));
        }else{
            holder.note.setText(StringUtil.getMaxString(JSONUtil.getStringValue(data,"note"),50));
        }

        // Only statuses Expired and Processed_Yes show the usage count, and only Processed_Yes can
        // also show newapply, when newApply matches AppContext.Yes.
        if(AppContext.Expired.equalsIgnoreCase(JSONUtil.getStringValue(data,"status"))){
            holder.newnum.setVisibility(View.VISIBLE);
            holder.newnum.setText("使用 "+JSONUtil.getIntValue(data,"usedNum"));
        }else if(AppContext.Processed_Yes.equalsIgnoreCase(JSONUtil.getStringValue(data,"status"))){
            holder.newnum.setVisibility(View.VISIBLE);
            holder.newnum.setText("使用 "+JSONUtil.getIntValue(data,"usedNum"));
            if(AppContext.Yes.equalsIgnoreCase(JSONUtil.getStringValue(data,"newApply"))){
                holder.newapply.setVisibility(View.VISIBLE);
            }
        }

        String url = AppContext.URL_Host + "loadpic?picId="+JSONUtil.getStringValue(data,"firstPicId");
        ImageLoader.getInstance().displayImage(url, holder.pic, QQQApplication.getInstance().options);

        // The id is captured once, so the listener sends the same value as contentId and as the
        // "id" extra.
        final String id = JSONUtil.getStringValue(data,"id");
        holder.item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = AppContext.URL_Host + "updateVisitNum";
                Map<String,String> params = new HashMap<String,String>();
                params.put("contentId", id);
                params.put("type", AppContext.Type_LocRes);
                HttpConnectionUtil conn = new HttpConnectionUtil(context);
                // The visit count is posted asynchronously and its response is ignored, so opening
                // the detail screen does not wait for it.
                conn.asyncConnect(url, HttpConnectionUtil.POST, params, new HttpConnectionCallback() {
                    @Override
                    public void execute(String response) {

                    }
                });
                Intent i = new Intent(context, LocalResDetailActivity.class);
                i.putExtra("id", id);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);

            }
        });
        return convertView;
    }

    class ViewHolder {
        public RelativeLayout item;

        public ImageView pic;
        public TextView type;
        public TextView title;
        public TextView dt;
        public TextView note;

        public RelativeLayout newapply;
        public TextView newnum;
    }
}
