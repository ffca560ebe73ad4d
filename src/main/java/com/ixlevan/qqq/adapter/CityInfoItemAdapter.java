/*
 * Binds a mixed home feed of JSON records to home_data_item rows in one of two modes. A record
 * whose topCity equals AppContext.Yes shows a header: an interest icon and action label chosen by
 * myInterest, a link to InitialPlanActivity, and a row of city logos built by
 * addCityToHScrollView. Every other record shows an info card whose title, counters, type icon and
 * tag depend on its type; tapping the card posts updateVisitNum and opens the matching detail
 * screen. Because rows are recycled through a ViewHolder tag, getView first hides both sections
 * and then shows only what this record needs.
 */
package com.ixlevan.qqq.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.CityInfoActivity;
import com.ixlevan.qqq.activity.EventDetailActivity;
import com.ixlevan.qqq.activity.InitialPlanActivity;
import com.ixlevan.qqq.activity.LocalResDetailActivity;
import com.ixlevan.qqq.activity.SceneryReplyActivity;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionCallback;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.util.DateUtil;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.QQQUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class CityInfoItemAdapter extends BaseAdapter
{
    
    /**
     * The empty list is replaced by the constructor argument and read live by getCount and
     * getView.
     */
    LinkedList<JSONObject> ALL_DATA = new LinkedList<JSONObject>();
    
    Context context;
    
    private LayoutInflater mInflater;
    
    public CityInfoItemAdapter(Context c, LinkedList<JSONObject> data)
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
     * Negative positions and lookups that throw both yield null rather than an exception.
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
     * The position itself serves as the row id.
     */
    public long getItemId(int position)
    {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The record is fetched through JSONUtil and then logged in full on every bind.
        final JSONObject data = JSONUtil.getJSONObject(ALL_DATA, position);
        Log.d("CityInfoItem_data", data.toString());
        ViewHolder holder = new ViewHolder();
        if (convertView == null)
        {
            // Inflated against parent without attaching, so the parent's layout params apply.
            convertView = mInflater.inflate(R.layout.home_data_item, parent, false);
            holder.item = (RelativeLayout)convertView.findViewById(R.id.homedata_item);
            
            holder.logo = (LinearLayout)convertView.findViewById(R.id.logo);
            holder.barimg = (ImageView)convertView.findViewById(R.id.barimg);
            holder.actionTxt = (TextView)convertView.findViewById(R.id.edittxt);
            holder.citybar = (HorizontalScrollView)convertView.findViewById(R.id.citybar);
            holder.citys = (LinearLayout)convertView.findViewById(R.id.citys);
            
            holder.info = (LinearLayout)convertView.findViewById(R.id.info);
            holder.userImgInfo = (RelativeLayout)convertView.findViewById(R.id.people_imgs);
            holder.img = (ImageView)convertView.findViewById(R.id.d_img);
            holder.title = (TextView)convertView.findViewById(R.id.titletxt);
            holder.resTypeImg = (ImageView)convertView.findViewById(R.id.d_type);
            holder.sceneryTag = (TextView)convertView.findViewById(R.id.scenery_tag);
            holder.date = (TextView)convertView.findViewById(R.id.data_date);
            holder.address = (TextView)convertView.findViewById(R.id.data_city);
            holder.visitedNum = (TextView)convertView.findViewById(R.id.visitnum);
            holder.replyImg = (ImageView)convertView.findViewById(R.id.replyimg);
            holder.replyNum = (TextView)convertView.findViewById(R.id.replynum);
            holder.joinNum = (TextView)convertView.findViewById(R.id.joinnum);
            
            convertView.setTag(holder);
        }
        else
        // Get holder back...much faster than inflate
            holder = (ViewHolder)convertView.getTag();
        
        // Both sections start hidden because a recycled row may have shown either mode last time.
        holder.logo.setVisibility(View.GONE);
        holder.info.setVisibility(View.GONE);
        
        String topCity = JSONUtil.getStringValue(data, "topCity");
        // Only a case-insensitive match with AppContext.Yes selects the header mode; any other
        // value, including empty, gives the info card.
        if (AppContext.Yes.equalsIgnoreCase(topCity))
        {
            holder.logo.setVisibility(View.VISIBLE);
            // Header rows drop the row listener so a recycled card's click handler cannot fire
            // here.
            holder.item.setOnClickListener(null);
            // myInterest picks between two pairs of icon and label: one for users who already have
            // interest cities, one asking them to add some.
            if (AppContext.Yes.equalsIgnoreCase(JSONUtil.getStringValue(data, "myInterest")))
            { // 已经有兴趣点
                holder.barimg.setImageDrawable(context.getResources().getDrawable(R.drawable.xinqudian));
                holder.actionTxt.setText("修改");
            }
            else
            { // 没有填过兴趣点
                holder.barimg.setImageDrawable(context.getResources().getDrawable(R.drawable.tjcs));
                holder.actionTxt.setText("添加兴趣城市");
            }
            // Both labels lead to the same InitialPlanActivity, started with NEW_TASK so a
            // non-Activity context also works.
            holder.actionTxt.setOnClickListener(new View.OnClickListener()
            {
                
                public void onClick(View v)
                {
                    Intent i = new Intent(context, InitialPlanActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            });
            // Rebuilds the city strip from this record's lists on every bind.
            addCityToHScrollView(data, holder);
        }
        else
        {
            holder.info.setVisibility(View.VISIBLE);
            
            // Resets every optional card widget, so later branches only need to turn on the ones
            // they use.
            holder.replyImg.setVisibility(View.GONE);
            holder.replyNum.setVisibility(View.GONE);
            holder.joinNum.setVisibility(View.GONE);
            holder.title.setVisibility(View.GONE);
            holder.sceneryTag.setVisibility(View.GONE);
            holder.resTypeImg.setVisibility(View.GONE);
            
            // The date string is formatted by DateUtil.showMonthDayOrTime and the address by
            // StringUtil.getShowAddress.
            holder.date.setText(DateUtil.showMonthDayOrTime(JSONUtil.getStringValue(data, "date")));
            holder.address.setText(StringUtil.getShowAddress(JSONUtil.getStringValue(data, "Address")));
            
            // type and itemId are final because the click listener below captures them.
            final String type = JSONUtil.getStringValue(data, "type");
            final String itemId = JSONUtil.getStringValue(data, "id");
            // The title is passed through StringUtil.getMaxString with a limit of 70 before any
            // status prefix is added.
            String title = StringUtil.getMaxString(JSONUtil.getStringValue(data, "title"), 70);
            // Same picture rule as the business list: firstPicId must be numeric and not "0".
            if (StringUtil.isNumericString(JSONUtil.getStringValue(data, "firstPicId"))
                    && !"0".equalsIgnoreCase(JSONUtil.getStringValue(data, "firstPicId")))
            {
                String url = AppContext.URL_Host + "loadpic?picId=" + JSONUtil.getStringValue(data, "firstPicId");
                ImageLoader.getInstance().displayImage(url, holder.img, QQQApplication.options);
                
            }
            else
            {
                // The pending load is cancelled and a default cover image is shown, so the card is
                // never blank and never shows an earlier record's photo.
                ImageLoader.getInstance().cancelDisplayTask(holder.img);
                holder.img.setImageResource(R.drawable.coverpage);
            }
            
            QQQUtil.setUserInfo(context, holder.userImgInfo, data);
            
            // Activity records show a status-prefixed title and an applicant count, but no reply
            // counters.
            if (AppContext.Type_Activity.equalsIgnoreCase(type))
            {
                // INVISIBLE keeps the icon's space in the layout, unlike the GONE set earlier.
                holder.resTypeImg.setVisibility(View.INVISIBLE);
                holder.title.setVisibility(View.VISIBLE);
                
                // Codes 01 to 04 map to their descriptions. Any other value, including an empty
                // one, falls through to the 05 description.
                String taskStatus = JSONUtil.getStringValue(data, "taskStatus");
                if (AppContext.ACTIVITY_STATUS_01.equalsIgnoreCase(taskStatus))
                {
                    taskStatus = AppContext.ACTIVITY_STATUS_01_DESC;
                }
                else if (AppContext.ACTIVITY_STATUS_02.equalsIgnoreCase(taskStatus))
                {
                    taskStatus = AppContext.ACTIVITY_STATUS_02_DESC;
                }
                else if (AppContext.ACTIVITY_STATUS_03.equalsIgnoreCase(taskStatus))
                {
                    taskStatus = AppContext.ACTIVITY_STATUS_03_DESC;
                }
                else if (AppContext.ACTIVITY_STATUS_04.equalsIgnoreCase(taskStatus))
                {
                    taskStatus = AppContext.ACTIVITY_STATUS_04_DESC;
                }
                else
                {
                    taskStatus = AppContext.ACTIVITY_STATUS_05_DESC;
                }
                
                // The result is the status description in brackets, a space, then the shortened
                // title.
                holder.title.setText("【" + taskStatus + "】 " + title);
                holder.visitedNum.setText(JSONUtil.getStringValue(data, "visitNum"));
                
                holder.joinNum.setVisibility(View.VISIBLE);
                holder.joinNum.setText("申请人数:" + JSONUtil.getStringValue(data, "totalApplied"));
                
            }
            else
            {
                // Every non-activity type shows the reply icon and count along with the visit
                // count.
                holder.replyImg.setVisibility(View.VISIBLE);
                holder.replyNum.setVisibility(View.VISIBLE);
                
                holder.replyNum.setText(JSONUtil.getStringValue(data, "replyNum"));
                holder.visitedNum.setText(JSONUtil.getStringValue(data, "visitNum"));
                // Local resources get a type icon chosen by resType.
                if (AppContext.Type_LocRes.equalsIgnoreCase(type))
                {
                    // 本地资源
                    String resType = JSONUtil.getStringValue(data, "resType");
                    
                    holder.resTypeImg.setVisibility(View.VISIBLE);
                    // Each known resType sets its own background drawable.
                    if (AppContext.Type_LocRes_car.equalsIgnoreCase(resType))
                    {
                        holder.resTypeImg.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.res_car));
                    }
                    else if (AppContext.Type_LocRes_food.equalsIgnoreCase(resType))
                    {
                        holder.resTypeImg.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.res_food));
                    }
                    else if (AppContext.Type_LocRes_guide.equalsIgnoreCase(resType))
                    {
                        holder.resTypeImg.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.res_guide));
                    }
                    else if (AppContext.Type_LocRes_house.equalsIgnoreCase(resType))
                    {
                        holder.resTypeImg.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.res_sleep));
                    }
                    else if (AppContext.Type_LocRes_job.equalsIgnoreCase(resType))
                    {
                        holder.resTypeImg.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.res_job));
                    }
                    else if (AppContext.Type_LocRes_volunteer.equalsIgnoreCase(resType))
                    {
                        holder.resTypeImg.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.res_volunteer));
                    }
                    else
                    {
                        // An unknown resType clears the background so a recycled row does not keep
                        // the previous icon.
                        holder.resTypeImg.setBackgroundDrawable(null);
                    }
                    holder.title.setVisibility(View.VISIBLE);
                    holder.title.setText(title);
                    holder.joinNum.setVisibility(View.VISIBLE);
                    holder.joinNum.setText("申请使用人数:" + JSONUtil.getStringValue(data, "totalApplied"));
                    
                }
                
                // The scenery check is separate from the local-resource check above; it shows the
                // title and, when present, the tag.
                if (AppContext.Type_Scenery.equalsIgnoreCase(type))
                {
                    // 美景门票
                    holder.title.setVisibility(View.VISIBLE);
                    holder.title.setText(title);
                    
                    // 美景门票标签
                    if (StringUtil.isNotEmpty(JSONUtil.getStringValue(data, "tag")))
                    {
                        holder.sceneryTag.setVisibility(View.VISIBLE);
                        holder.sceneryTag.setText(JSONUtil.getStringValue(data, "tag"));
                    }
                }
            }
            
            // On tap, the visit-count update is sent first and asynchronously, and its empty
            // callback ignores the reply. Navigation happens right away without waiting for it.
            holder.item.setOnClickListener(new View.OnClickListener()
            {
                
                public void onClick(View v)
                {
                    
                    String url = AppContext.URL_Host + "updateVisitNum";
                    
                    // The server receives the record's type and id as contentId.
                    Map<String, String> params = new HashMap<String, String>();
                    
                    params.put("type", type);
                    params.put("contentId", itemId);
                    
                    // A new HttpConnectionUtil is created for each tap.
                    HttpConnectionUtil conn = new HttpConnectionUtil(context);
                    
                    conn.asyncConnect(url, HttpConnectionUtil.POST, params, new HttpConnectionCallback()
                    {

                        @Override
                        public void execute(String result)
                        {
                            
                        }
                    });
                    
                    // The target screen is chosen by type: local resource, activity or scenery,
                    // each getting the id extra. Any other type only sends the visit update.
                    Intent i = null;
                    if (AppContext.Type_LocRes.equalsIgnoreCase(type))
                    {
                        i = new Intent(context, LocalResDetailActivity.class);
                        i.putExtra("id", itemId);
                    }
                    else if (AppContext.Type_Activity.equalsIgnoreCase(type))
                    {
                        i = new Intent(context, EventDetailActivity.class);
                        i.putExtra("id", itemId);
                    }
                    else if (AppContext.Type_Scenery.equalsIgnoreCase(type))
                    {
                        i = new Intent(context, SceneryReplyActivity.class);
                        i.putExtra("id", itemId);
                    }
                    if (i != null)
                    {
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    }
                }
            });
            
        }
        
        return convertView;
        
    }
    
    /**
     * Clears the strip, then splits cityName and cityLogo on commas and pairs them by index,
     * stopping at the shorter list. For example, "A,B,C" with "1,2" adds only A with logo 1 and B
     * with logo 2.
     */
    private void addCityToHScrollView(JSONObject data, ViewHolder holder)
    {
        // Removing old children first stops a recycled header from piling up cities from earlier
        // binds.
        holder.citys.removeAllViews();
        
        String[] cityNames = JSONUtil.getStringValue(data, "cityName").split(",");
        
        String[] logoIds = JSONUtil.getStringValue(data, "cityLogo").split(",");
        
        for (int i = 0; i < cityNames.length && i < logoIds.length; i++)
        {
            
            // Each city item is inflated without a parent and then added to the strip.
            View itemView = mInflater.inflate(R.layout.item_city_logo_name, null);
            
            TextView cityTxt = (TextView)itemView.findViewById(R.id.cityName);
            ImageView cityImg = (ImageView)itemView.findViewById(R.id.cityImg);
            
            // The raw city name is captured for the intent, while the label shows the display name
            // from QQQUtil.getCityShowName.
            final String cn = cityNames[i];
            cityTxt.setText(QQQUtil.getCityShowName(context, cityNames[i]));
            
            // The logo id is put into the same loadpic URL form used for the cover images.
            String url2 = AppContext.URL_Host + "loadpic?picId=" + logoIds[i];
            ImageLoader.getInstance().displayImage(url2, cityImg, QQQApplication.getInstance().options);
            
            holder.citys.addView(itemView);
            // Each city item opens CityInfoActivity with its raw name, using NEW_TASK for
            // non-Activity contexts.
            itemView.setOnClickListener(new View.OnClickListener()
            {
                
                public void onClick(View v)
                {
                    Intent i = new Intent(context, CityInfoActivity.class);
                    i.putExtra("cityName", cn);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            });
        }
        
    }
    
    /**
     * Holds the child views of both row modes, saved as the convertView tag.
     */
    class ViewHolder
    {
        
        public RelativeLayout item; // layout
        
        public LinearLayout logo; // layout
        
        public ImageView barimg;
        
        public TextView actionTxt;
        
        public HorizontalScrollView citybar;
        
        public LinearLayout citys;
        
        public LinearLayout info;
        
        public RelativeLayout userImgInfo;
        
        public ImageView img;
        
        public TextView date;
        
        public TextView address; /* 发布地 */
        
        public TextView visitedNum; /* 浏览人数 */
        
        public TextView replyNum; /* 回复数量 */
        
        public TextView joinNum; /* 参加人数 */
        
        public ImageView replyImg;
        
        public ImageView imgtype; // 资源类型图标
        
        public TextView title;
        
        public ImageView resTypeImg; // 本地资源图标
        
        public TextView sceneryTag; // 美景门票标签
        
    }
}
