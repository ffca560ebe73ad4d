/*
 * Shows a paged list of tasks fetched from the server for the type and target passed in the
 * launching intent. loadData posts a request for page d_page, and MyHandler appends each returned
 * task to ALL_DATA, which TaskItemAdapter reads by reference. Only a first-page response creates
 * and attaches the adapter, and each non-empty response advances d_page, so the next load-more
 * through onLoadingMore asks for the following page. An empty first page swaps the list for the
 * no-data view, while an empty later page only shows a toast. Each row shows the task's value,
 * type, shortened requirement, a status picked by comparing two party times, and the first party's
 * profile.
 */
package com.ixlevan.qqq.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.DateUtil;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.QQQUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.CircleImageView;
import com.ixlevan.qqq.view.OnRefreshListener;
import com.ixlevan.qqq.view.RefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class TaskListActivity extends QQQActivity implements OnRefreshListener {
    RelativeLayout prev;
    TextView title;
    RelativeLayout moreFunc;
    ImageView funcImg;
    RefreshListView dataList;
    String type = "";
    String targetId = "";
    TaskItemAdapter adapter;

    /**
     * Backing list shared with the adapter; rows are appended in server order across pages, and a
     * page-1 request clears it first.
     */
    LinkedList<JSONObject> ALL_DATA = new LinkedList<JSONObject>();
    /**
     * Next page number to request, starting at 1; it only advances after a successful response
     * that carried at least one task, so a failed or empty fetch is retried with the same page.
     */
    int d_page = 1;
    RelativeLayout refresh;
    RelativeLayout no_data;
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("TaskListActivity", "onCreate");
        setContentView(R.layout.activity_largess_list);
        initView();
        // The extras are read after initView but before loadData, which needs them for the request
        // parameters.
        type = this.getIntent().getStringExtra("type");
        targetId = this.getIntent().getStringExtra("targetId");
        // currentActivity is an inherited field, set here to this class.
        currentActivity = TaskListActivity.class;
        loadData();
    }

    private void initView() {
        prev = (RelativeLayout) findViewById(R.id.h_previous);
        title = (TextView) findViewById(R.id.h_txt);
        moreFunc = (RelativeLayout) findViewById(R.id.h_func);
        funcImg = (ImageView) findViewById(R.id.funcimg);
        dataList = (RefreshListView) findViewById(R.id.datalist);
        refresh = (RelativeLayout) findViewById(R.id.refresh);
        no_data = (RelativeLayout) findViewById(R.id.no_data);
        title.setText("任务列表");
        prev.setOnClickListener(onClick);
        dataList.setOnRefreshListener(this);
    }

    private void loadData()
    {
        // A first-page load starts over: the old rows are dropped and the adapter, if one exists,
        // is told right away so the list does not draw rows that are no longer in ALL_DATA.
        if (d_page == 1)
        {
            ALL_DATA.clear();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        String url = AppContext.URL_Host + "getTaskList";
        Map<String, String> params = new HashMap<String, String>();
        // A missing or empty type falls back to AppContext.Type_Travel; targetId is sent as
        // received, even when absent.
        params.put("type", StringUtil.isNullOrEmpty(type) ? AppContext.Type_Travel : type);
        params.put("targetId", targetId);
        params.put("page", "" + d_page);
        HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
        // The response arrives on a new MyHandler, which holds only a weak reference to this
        // activity.
        conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(this));
    }

    /**
     * Receives the response string in msg.obj and updates the activity's list; the weak reference
     * lets a closed activity be collected, in which case the response is simply dropped.
     */
    static class MyHandler extends Handler {

        WeakReference<TaskListActivity>  mActivityReference;

        MyHandler(TaskListActivity activity) {

            mActivityReference = new WeakReference<TaskListActivity>(activity);

        }



        @Override

        public void handleMessage(Message msg) {

            final TaskListActivity activity = mActivityReference.get();
            if (activity != null) {

                try{
                    String response = (String)msg.obj;
                    RespData list = HttpConnectionUtil.parseDataStr(response);
                    Log.d("focusHandler", "handler ");
                    // Any status other than success leaves the list, the page counter and the
                    // views unchanged.
                    if (AppContext.Success.equalsIgnoreCase(list.status))
                    {
                        if (list.body1List != null && list.body1List.length() > 0)
                        {
                            for (int i = 0; i < list.body1List.length(); i ++)
                            {
                                activity.ALL_DATA.add(list.body1List.getJSONObject(i));
                            }

                            // Only the first page builds the adapter; later pages rely on it
                            // already being attached and only notify it, since it reads ALL_DATA
                            // directly.
                            if (activity.d_page == 1) {
                                activity.adapter = Objects.requireNonNull(activity).new TaskItemAdapter(activity, activity.ALL_DATA);
                                activity.dataList.setAdapter(activity.adapter);
                            }
                            activity.adapter.notifyDataSetChanged();
                            // Example: after page 1 returns tasks, d_page becomes 2, so the next
                            // onLoadingMore requests page 2.
                            activity.d_page = activity.d_page + 1;
                            activity.dataList.setVisibility(View.VISIBLE);
                            activity.no_data.setVisibility(View.GONE);
                        }
                        else{
                            // An empty page 1 means there are no tasks at all, so the list is
                            // hidden in favor of the no-data view; an empty later page means every
                            // task is already shown.
                            if (activity.d_page == 1)
                            {
                                activity.dataList.setVisibility(View.GONE);
                                activity.no_data.setVisibility(View.VISIBLE);
                            }
                            else{
                                Toast.makeText(activity,"已经显示全部了", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

            }
        }
    }

    View.OnClickListener onClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // Only the back button is registered with this listener, and it closes the activity.
            int viewId = v.getId();
            switch (viewId)
            {
                case R.id.h_previous:{
                    finish();
                    break;
                }
                default: break;
            }
        }
    };

    /**
     * Binds one task JSON object per row from the shared list; getItem and getItemId return fixed
     * placeholders, so callers must read rows from ALL_DATA by position.
     */
    class TaskItemAdapter extends BaseAdapter {
        private List<JSONObject> jsonList;
        private LayoutInflater mInflater;
        Context context;
        public TaskItemAdapter(Context context, List<JSONObject> items) {
            jsonList = items;

            mInflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount() {
            return jsonList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reused by every getView call for the two parsed times; they are overwritten before each
         * comparison.
         */
        Date d1=null, d2 = null;
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                JSONObject item = jsonList.get(position);
                ViewHolder holder;

                // Holder reuse: a new row inflates item_task and caches its child views in the
                // tag, and a recycled row reads them back, so every branch below must set each
                // view it touches or values from another task remain.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.item_task, null);
                    holder = new ViewHolder();
                    holder.userRow = (RelativeLayout) convertView.findViewById(R.id.people_imgs);
                    holder.taskVal = (TextView) convertView.findViewById(R.id.taskVal);
                    holder.taskType = (TextView) convertView.findViewById(R.id.taskType);
                    holder.taskDesc = (TextView) convertView.findViewById(R.id.taskDesc);
                    holder.taskStatus= (TextView) convertView.findViewById(R.id.taskStatus);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // Fills the shared user row first; the lines below then look up its sub-views and
                // set name, logo, age or sex, and cert from the PartA fields.
                QQQUtil.setUserInfo(context, holder.userRow, item);

                holder.taskType.setText("["+ JSONUtil.getStringValue(item, "taskType")+"]");
                // Joins the pay date, as formatted by DateUtil.showYueRi, with the task's coin
                // value.
                holder.taskVal.setText(DateUtil.showYueRi(JSONUtil.getStringValue(item, "payDatetime"))+"派发， 价值"+JSONUtil.getStringValue(item, "value") +"个金币");
                // The requirement is shortened by StringUtil.getMaxString with a limit of 40.
                holder.taskDesc.setText(StringUtil.getMaxString(JSONUtil.getStringValue(item, "requirement"), 40));

                // If partAtime is earlier than partBtime, the status comes from partBStatus.
                // Otherwise, including equal times, it comes from partAStatus. A time that cannot
                // be parsed clears the status, and the rest of the row is still bound.
                try {
                    d1 = LocationNetWorkActivity.sdf_dttm.parse(JSONUtil.getStringValue(item, "partAtime"));
                    d2 = LocationNetWorkActivity.sdf_dttm.parse(JSONUtil.getStringValue(item, "partBtime"));
                    if(d1.compareTo(d2) < 0){
                        holder.taskStatus.setText(JSONUtil.getStringValue(item, "partBStatus"));
                    }else{
                        holder.taskStatus.setText(JSONUtil.getStringValue(item, "partAStatus"));
                    }
                } catch (Exception e) {
                    holder.taskStatus.setText("");
                }

                CircleImageView userLogo = (CircleImageView)holder.userRow.findViewById(R.id.people_logo);
                ImageView certImg = (ImageView)holder.userRow.findViewById(R.id.people_user_cert);
                TextView username = (TextView)holder.userRow.findViewById(R.id.people_name);
                TextView userSex = (TextView)holder.userRow.findViewById(R.id.people_sex);
                ImageView sexImg = (ImageView)holder.userRow.findViewById(R.id.people_seximg);

                String tname = StringUtil.getShowName(JSONUtil.getStringValue(item, "PartAUserName"));
                String acctType = JSONUtil.getStringValue(item, "PartAUserAcctType");
                // Personal accounts always show the display name; other account types prefer the
                // short name and fall back to the display name when the short name is empty.
                if(AppContext.AcctType_Person.equalsIgnoreCase(acctType)) {
                    username.setText(tname);
                }else {
                    if(StringUtil.isNullOrEmpty(JSONUtil.getStringValue(item, "PartAUserShortName"))) {
                        username.setText(tname);
                    }else {
                        username.setText(JSONUtil.getStringValue(item, "PartAUserShortName"));
                    }
                }

                String upid = JSONUtil.getStringValue(item, "PartAUserLogoId");
                // Only a numeric logo id other than "0" is loaded from the server's loadpic
                // endpoint; any other value shows the bundled default logo through the same image
                // loader options.
                if(StringUtil.isNumericString(upid) && !"0".equalsIgnoreCase(upid)) {
                    String picUrl = AppContext.URL_Host+"loadpic?picId="+upid;
                    ImageLoader.getInstance().displayImage(picUrl, userLogo, QQQApplication.getInstance().optionForUser);
                }else {
                    ImageLoader.getInstance().displayImage("drawable://" + R.drawable.userlogo, userLogo, QQQApplication.getInstance().optionForUser);
                }

                String ageStr = JSONUtil.getStringValue(item, "PartAUserAge");
                // With a usable age (numeric and not "0") the age badge replaces the sex icon, its
                // background chosen by sex: "1" gets the male badge and every other value,
                // including a missing one, the female badge.
                if(StringUtil.isNumericString(ageStr) && !"0".equalsIgnoreCase(ageStr)) {
                    if(sexImg!=null) {
                        sexImg.setVisibility(View.GONE);
                    }
                    if("1".equalsIgnoreCase(JSONUtil.getStringValue(item, "PartAUserSex"))) {
                        userSex.setVisibility(View.VISIBLE);
                        userSex.setText(ageStr);
                        userSex.setBackgroundResource(R.drawable.male_age);
                    }else {
                        userSex.setVisibility(View.VISIBLE);
                        userSex.setText(ageStr);
                        userSex.setBackgroundResource(R.drawable.female_age);
                    }
                }else {
                    // Without an age, the sex icon shows male for "1" and female for "0", and is
                    // hidden for any other value.
                    userSex.setVisibility(View.GONE);
                    if(sexImg!=null) {
                        if("1".equalsIgnoreCase(JSONUtil.getStringValue(item, "PartAUserSex"))) {
                            sexImg.setVisibility(View.VISIBLE);
                            sexImg.setBackgroundResource(R.drawable.male);
                        }else if("0".equalsIgnoreCase(JSONUtil.getStringValue(item, "PartAUserSex"))){
                            sexImg.setVisibility(View.VISIBLE);
                            sexImg.setBackgroundResource(R.drawable.female);
                        }else {
                            sexImg.setVisibility(View.GONE);
                        }
                    }
                }

                // INVISIBLE rather than GONE keeps the cert icon's space in the layout when the
                // user is not accredited.
                if(AppContext.Processed_Yes.equalsIgnoreCase(JSONUtil.getStringValue(item, "PartAUserAccreditedInd"))) {
                    certImg.setVisibility(View.VISIBLE);
                }else {
                    certImg.setVisibility(View.INVISIBLE);
                }

            }catch(Exception e) {
                Log.e("PeopleInfoAdapter", e.getMessage());
            }
            return convertView;
        }

        class ViewHolder {
            public RelativeLayout userRow;
            public TextView taskVal;
            public TextView taskType;
            public TextView taskDesc;
            public TextView taskStatus;
        }
    }

    @Override
    public void onLoadingMore() {
        loadData();
    }

    @Override
    public void showRefreshButtom(boolean show) {
        if (show)
            refresh.setVisibility(View.VISIBLE);
        else
            refresh.setVisibility(View.GONE);
    }
}
