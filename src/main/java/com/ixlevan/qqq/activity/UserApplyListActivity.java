/*
 * Shows the application list for one target. The type and targetId passed in the Intent are posted
 * to the getUserApplyList endpoint, and the response comes back on MyHandler. The handler fills
 * ALL_DATA from the response's body1List and binds it to a new UserApplyAdapter, or shows the
 * no_data view when that list is empty. Handlers built with the type "agree" or "disagree" just
 * call loadData again, so the list is fetched anew.
 */
package com.ixlevan.qqq.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.adapter.UserApplyAdapter;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class UserApplyListActivity extends QQQActivity{
	RelativeLayout h_back,no_data;
	TextView h_txt;
	FrameLayout root;
    ListView dlist;
    UserApplyAdapter adapter;
    String type = "";
    String targerId = "";
    /**
     * Backing list for the adapter; it is cleared and refilled on each successful load.
     */
    LinkedList<JSONObject> ALL_DATA = new LinkedList<JSONObject>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_localres_usage);
        Intent i = getIntent();
        // Both extras go straight into the request parameters, and each is null if missing from
        // the Intent.
        type = i.getStringExtra("type");
        targerId = i.getStringExtra("targetId");
        initView();
        loadData();
    }

    private void initView() {
        h_back = (RelativeLayout) findViewById(R.id.h_back);
        h_txt = (TextView) findViewById(R.id.h_txt);
        root = (FrameLayout) findViewById(R.id.localresuser_root);
        dlist = (ListView) findViewById(R.id.localresuser_list);
        no_data = (RelativeLayout)findViewById(R.id.no_data);
        h_txt.setText("申请名单");
        h_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                UserApplyListActivity.this.finish();
            }
        });
    }

    private void loadData() {
        String url = AppContext.URL_Host + "getUserApplyList";
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", type);
        params.put("targetId",targerId);
        // The request runs asynchronously, and its result arrives at MyHandler tagged "load"
        // rather than being returned here.
        new HttpConnectionUtil(this.getApplicationContext()).asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(UserApplyListActivity.this, "load"));
    }

    /**
     * Static and holding only a WeakReference, so a pending response does not keep a finished
     * activity alive; if the activity is gone, the message is ignored.
     */
    static class MyHandler extends Handler {
        WeakReference<UserApplyListActivity> mActivityReference;
        /**
         * Tag that decides how handleMessage treats the response: "load", "agree" or "disagree",
         * compared case-insensitively.
         */
        String type;

        MyHandler(UserApplyListActivity activity, String t) {
            mActivityReference = new WeakReference<UserApplyListActivity>(activity);
            type = t;
        }

        @Override
        public void handleMessage(Message msg) {
            final UserApplyListActivity activity = mActivityReference.get();
            if (activity != null) {
                String response = (String) msg.obj;
                try {
                	if("load".equalsIgnoreCase(type))
                	{
                        RespData list = HttpConnectionUtil.parseDataStr(response);
                        Log.d("getLocalResUsage", "handler ");
                        // Any status other than Success leaves the current list and views
                        // unchanged.
                        if (AppContext.Success.equalsIgnoreCase(list.status)) {
                            activity.ALL_DATA.clear();
                            // 重新加载
                            if (list.body1List != null && list.body1List.length() > 0) {
                                for (int i = 0; i < list.body1List.length(); i++) {
                                    activity.ALL_DATA.add(list.body1List.getJSONObject(i));
                                }
                                // A new adapter is built on each load instead of updating the
                                // previous one.
                                activity.adapter = new UserApplyAdapter(activity, activity.ALL_DATA);
                                activity.dlist.setAdapter(activity.adapter);
                                activity.adapter.notifyDataSetChanged();
                            } else {
                            	// An empty or missing body1List shows the no_data view, with
                            	// ALL_DATA left empty by the clear above.
                            	activity.no_data.setVisibility(View.VISIBLE);
                            }
                        }
                	}else if("agree".equalsIgnoreCase(type))
                	{
                		// After an agree or disagree response, the list is reloaded through a new
                		// request tagged "load".
                		activity.loadData();
                	}else if("disagree".equalsIgnoreCase(type))
                	{
                		activity.loadData();
                	}
                	
                } catch (Exception e) {
                	// Any parse or JSON error is only logged, so the screen keeps whatever it
                	// showed before.
                	Log.e("", ""+e.getMessage());
                }
            }
        }
    }
}
