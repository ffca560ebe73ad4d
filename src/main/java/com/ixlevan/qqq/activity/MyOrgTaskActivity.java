/*
 * Shows a paged grid of the activities belonging to the user whose id arrives in the intent,
 * fetched by POST from the getTaskListByUserId endpoint. onCreate reads the extras, wires the
 * views, shows a processing dialog and requests page 1. Each reply goes to a MyHander, which
 * appends rows to ALL_DATA, creates or refreshes TaskItemAdapter and advances d_page. Scrolling to
 * the very bottom requests the next page, and tapping a cell opens the event detail for that row.
 * ALL_DATA and d_page are the state that the touch listener, the loader, the handler and the
 * adapter all share.
 */
package com.ixlevan.qqq.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.DateUtil;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.view.ElasticScrollView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class MyOrgTaskActivity extends QQQActivity {
    TextView title;
    ImageView funcImg;
    RelativeLayout previous,noData,moreFunc;
    ElasticScrollView dataList;
    GridView dlist;
    TaskItemAdapter adapter;
    LinearLayout loading, ll;

    /**
     * Both defaults are replaced in onCreate by the intent extras, so a missing extra leaves null
     * here.
     */
    String showUserId="";
    String showUserName="";

    /**
     * Rows in server order; a grid position is used directly as an index into this list.
     */
    LinkedList<JSONObject> ALL_DATA = new LinkedList<JSONObject>();
    /**
     * Next page to request; it starts at 1 and only the handler advances it.
     */
    int d_page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myorgtask);

        Log.d("MyOrgTaskActivity", "onCreate...");

        // The showUserId extra must be present, since initAllFields calls equalsIgnoreCase on it.
        this.showUserId = this.getIntent().getStringExtra("showUserId");
        this.showUserName = this.getIntent().getStringExtra("showUserName");

        initAllFields();
        currentActivity=MyOrgTaskActivity.class;
        // The dialog stays up until the first reply reaches MyHander, which closes it whatever the
        // status.
        this.processingDialog = this.createLoadingDialog(this,"处理中。。。");
        processingDialog.show();
        this.loadMyTask();
    }

    private void initAllFields(){
        this.previous = (RelativeLayout)findViewById(R.id.h_previous);
        this.layoutInflater=LayoutInflater.from(this);
        this.title = (TextView)findViewById(R.id.h_txt);
        this.moreFunc = (RelativeLayout)findViewById(R.id.h_func);
        this.funcImg = (ImageView)findViewById(R.id.funcimg);
        this.dataList = (ElasticScrollView)findViewById(R.id.datalist);
        this.dlist = (GridView)findViewById(R.id.tls_list);
        this.noData = (RelativeLayout)findViewById(R.id.no_data);
        this.ll = (LinearLayout)findViewById(R.id.ll);
        this.loading = (LinearLayout)findViewById(R.id.loading);

        this.previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyOrgTaskActivity.this.finish();
            }
        });

        this.title.setText("组织的活动");

        // Only when the shown user is the logged-in user does the header get the add icon, a
        // name-based title and a link to PublishTaskActivity; otherwise the generic title stays.
        if(this.showUserId.equalsIgnoreCase(
                QQQApplication.getInstance()
                        .appParam.get(AppContext.Config_UserId))){
            this.funcImg.setImageResource(R.drawable.add_white);
            title.setText(showUserName+"的活动");
            this.moreFunc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getApplicationContext(), PublishTaskActivity.class));
                }
            });
        }

        //滑动事件
        this.dataList.setOnTouchListener(new View.OnTouchListener() {
            private int lastY = 0;

            // Returns false so the touch still reaches the scroll view.
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    lastY = dataList.getScrollY();
                    // Bottom test: with content height 2000 and viewport 800, the next page loads
                    // only when the finger lifts at scrollY exactly 1200.
                    if(lastY ==ll.getHeight()-dataList.getHeight()){
                        loading.setVisibility(View.VISIBLE);
                        loadMyTask();
                    }
                }
                return false;
            }
        });

        this.dlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This works only while ALL_DATA and the adapter keep the same order.
                JSONObject obj = ALL_DATA.get(position);
                Intent intent = new Intent(getApplicationContext(),EventDetailActivity.class);
                intent.putExtra("id",JSONUtil.getStringValue(obj,"id"));
                startActivity(intent);
            }
        });
    }

    private void loadMyTask(){
        // Page 1 starts from an empty list, so a first load never appends to stale rows.
        if(d_page == 1){
            ALL_DATA.clear();
        }

        String url = AppContext.URL_Host+"getTaskListByUserId";
        Map<String,String> params = new HashMap<>();
        params.put("showUserId",this.showUserId);
        params.put("page",d_page+"");

        HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
        // A new handler per request, so each one snapshots the page that was asked for.
        conn.asyncConnect(url, HttpConnectionUtil.POST,params,new MyHander(this));

    }

    /**
     * Static, and it holds the activity only weakly, so a pending request does not keep a closed
     * screen alive; a reply that arrives after the activity is collected is ignored.
     */
    static class MyHander extends Handler{
        WeakReference<MyOrgTaskActivity> mActivityReference;
        int page;
        MyHander(MyOrgTaskActivity activity) {
            mActivityReference = new WeakReference(activity);
            // Example: two bottom swipes before any reply both capture page 2; the first reply
            // appends and moves d_page to 3, so the second fails the check below.
            page = activity.d_page;
        }
        @Override
        public void handleMessage(Message msg) {
            final MyOrgTaskActivity activity = mActivityReference.get();
            try{
            if (activity != null) {
                // The dialog and footer spinner are hidden for every reply, failed or not, before
                // the status is examined.
                activity.closeProcessingDialog();
                String str = (String)msg.obj;

                RespData list =HttpConnectionUtil.parseDataStr(str);
                Log.d("showMyOrgTask","handler ");
                activity.loading.setVisibility(View.GONE);
                // A second reply for a page an earlier reply already appended is dropped.
                if(AppContext.Success.equalsIgnoreCase(list.status) && page == activity.d_page){
                    if(list.body1List!=null && list.body1List.length()>0){
                        for (int i=0;i<list.body1List.length();i++){
                            activity.ALL_DATA.add(list.body1List.getJSONObject(i));
                        }

                        // The adapter is created only once the first page has rows; later pages
                        // just notify it.
                        if(activity.d_page == 1){
                            activity.dataList.setVisibility(View.VISIBLE);
                            activity.noData.setVisibility(View.GONE);
                            activity.adapter = activity.new TaskItemAdapter(activity);
                            activity.dlist.setAdapter(activity.adapter);
                        }
                        activity.adapter.notifyDataSetChanged();

                       // d_page advances only after a non-empty page, so an empty later page lets
                       // the next swipe ask for the same page again.
                       activity.d_page ++;

                    }else if(activity.d_page == 1){
                        activity.noData.setVisibility(View.VISIBLE);
                        activity.dataList.setVisibility(View.GONE);
                    }
                }
            }
            }catch(Exception e){
                // Parse or JSON errors end up here: they are logged and the spinner is hidden,
                // with nothing appended.
                Log.e("showMyOrgTask", "load task list failed", e);
                if (activity != null) {
                    activity.loading.setVisibility(View.GONE);
                }
            }
        }
    }

    class TaskItemAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public TaskItemAdapter(Context context){
            this.mInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            // The count reads the outer list live, so notifyDataSetChanged picks up appended rows.
            return MyOrgTaskActivity.this.ALL_DATA.size();
        }
        @Override
        public Object getItem(int position) {
            // Returns the position itself; callers read row data from ALL_DATA instead.
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            try{
                JSONObject data = ALL_DATA.get(position);
            ImageHolder holder = new ImageHolder();

            // Only new views are inflated and tagged with their holder; recycled ones reuse the
            // holder.
            if(convertView == null){
                convertView = this.mInflater.inflate(R.layout.mytask_item, null);
                holder.pic = (ImageView)convertView.findViewById(R.id.pic);
                holder.note=(TextView) convertView.findViewById(R.id.note);
                holder.dt = (TextView)convertView.findViewById(R.id.date);
                convertView.setTag(holder);
            }else{
                holder = (ImageHolder)convertView.getTag();
            }

                holder.note.setText(JSONUtil.getStringValue(data,"title"));
                holder.dt.setText(DateUtil.showMonthDay(JSONUtil.getStringValue(data,"planStartDate")));

                // 展示图片
                if(!"0".equalsIgnoreCase(JSONUtil.getStringValue(data,"firstPicId"))&&
                        !"".equalsIgnoreCase(JSONUtil.getStringValue(data,"firstPicId"))){
                    String url = AppContext.URL_Host+"loadpic?picId="+JSONUtil.getStringValue(data,"firstPicId");
                    ImageLoader.getInstance().displayImage(url, holder.pic, QQQApplication.getInstance().options);
                }else{
                    // A recycled view may still have a pending load from its previous row, so it
                    // is cancelled before the picture is cleared.
                    ImageLoader.getInstance().cancelDisplayTask(holder.pic);
                    holder.pic.setImageDrawable(null);
                }

            return convertView;

            }catch(Exception e){
                e.printStackTrace();
            }
            return null;
        }
    }

    class ImageHolder{
        public ImageView pic;
        public TextView note;
        public TextView dt;

    }
}
