/*
 * Binds event rows from a list of JSONObjects into item_home_task views, showing a picture chosen
 * by firstPicId and a title passed through StringUtil.getShowAddress. Views are inflated only when
 * no recycled view is given and are cached in a ViewHolder stored as the view's tag. A tap posts
 * updateVisitNum for the row's "id" with Type_Activity, ignores the reply, and at once opens
 * EventDetailActivity with that id.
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
import com.ixlevan.qqq.activity.EventDetailActivity;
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

public class HomeTaskItemAdapter extends BaseAdapter {

    /**
     * The constructor replaces this empty list with the caller's list reference, so the adapter
     * reads whatever that list holds at bind time.
     */
    LinkedList<JSONObject> ALL_DATA = new LinkedList<JSONObject>();

    Context context;
    private LayoutInflater mInflater;

    public HomeTaskItemAdapter(Context c, LinkedList<JSONObject> data) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        final JSONObject data = JSONUtil.getJSONObject(ALL_DATA,position);


        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            // Passing parent with attachToRoot false applies the row's XML layout params while
            // leaving attachment to the list view.
            convertView = mInflater.inflate(R.layout.item_home_task, parent, false);
            holder.item = (RelativeLayout)convertView.findViewById(R.id.item);
            holder.img = (ImageView)convertView.findViewById(R.id.taskImg);
            holder.title = (TextView)convertView.findViewById(R.id.title);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Despite its name, this holds the row's "id" field, which is sent as contentId and passed
        // as the "id" extra.
        final String planId = JSONUtil.getStringValue(data, "id");

        // The picture is loaded only for a numeric id other than "0". Otherwise img is reset
        // to the cover picture, so a recycled row shows no earlier picture.
        if (StringUtil.isNumericString(JSONUtil.getStringValue(data, "firstPicId"))&&
                !"0".equalsIgnoreCase(JSONUtil.getStringValue(data, "firstPicId"))) {
            String url = AppContext.URL_Host + "loadpic?picId="
                    + JSONUtil.getStringValue(data, "firstPicId");
            ImageLoader.getInstance().displayImage(url, holder.img,
                    QQQApplication.options);
        } else {
            // Cancelling stops a load still pending for this recycled ImageView from later
            // replacing the placeholder.
            ImageLoader.getInstance().cancelDisplayTask(holder.img);
            holder.img.setImageResource(R.drawable.coverpage);
        }

        holder.title.setText(StringUtil.getShowAddress(JSONUtil.getStringValue(data,"title")));
        // The listener is replaced on every bind, so a recycled row opens the event it shows now.
        holder.item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = AppContext.URL_Host + "updateVisitNum";
                Map<String,String> params = new HashMap<String,String>();
                params.put("contentId", planId);
                params.put("type", AppContext.Type_Activity);
                HttpConnectionUtil conn = new HttpConnectionUtil(context);
                // The response is ignored and the activity starts without waiting for the
                // visit-count post to finish.
                conn.asyncConnect(url, HttpConnectionUtil.POST, params, new HttpConnectionCallback() {
                    @Override
                    public void execute(String response) {

                    }
                });
                Intent i = new Intent(context, EventDetailActivity.class);
                i.putExtra("id", planId);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);

            }
        });
        return convertView;
    }

    class ViewHolder {
        public RelativeLayout item;
        public ImageView img;
        public TextView title;
    }
}
