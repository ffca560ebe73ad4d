/*
 * Shows the detail of one business resource: the id and name arrive as intent extras, the name
 * becomes the header title, and every resume posts the id to the getWholeBusinessRes endpoint. The
 * reply comes back through MyHandler. MyHandler closes the loading dialog opened in onCreate,
 * hands the first entry of the first body list to setLocalresInfo and binds the second body list
 * to a new BuzItemAdapter on the list view. onCreate registers a LoadingReceiver for the network
 * error broadcast and onDestroy unregisters it, so those two calls must stay paired.
 */
package com.ixlevan.qqq.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.brocastreceiver.LoadingReceiver;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.PopupMoreFuncView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessResDetailActivity extends QQQActivity {

    RelativeLayout root;
    RelativeLayout prev;
    TextView title;
    RelativeLayout moreFunc;
    TextView content;

    ListView dList;
    BuzItemAdapter adapter;
    LoadingReceiver lc;
    /**
     * Taken from the "id" extra and sent as localResId on every load.
     */
    String businessResId;
    String firstPicId;
    String shopName;
    ImageView funcimg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_res);
        Intent i = getIntent();
        businessResId = i.getStringExtra("id");
        shopName = i.getStringExtra("name");
        initView();
        currentActivity = BusinessResDetailActivity.class;
        // The loading dialog shows until the first reply; on a network error lc dismisses it.
        processingDialog = createLoadingDialog(this, "加载中...");
        processingDialog.show();
        lc = new LoadingReceiver(processingDialog);
        // Registration happens only here and the matching unregister only in onDestroy; moving one
        // without the other would leave the receiver registered or unregister one that was never
        // added.
        registerReceiver(lc, new IntentFilter(HttpConnectionUtil.errorAction));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading runs on every resume, not once in onCreate, so coming back to the screen
        // refetches the data and rebuilds the list. The dialog from onCreate is shown only for the
        // first load.
        loadinfo(businessResId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // lc is null only if onCreate stopped before creating it; the guard keeps
        // unregisterReceiver from being called with null.
        if (lc != null) {
            unregisterReceiver(lc);
        }
    }

    View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.h_previous:
                    finish();
                    break;
                case R.id.h_func:
                    // Builds a PopupMoreFuncView from this activity and the root layout; the
                    // object is not kept.
                    new PopupMoreFuncView(BusinessResDetailActivity.this,root);
                    break;
            }
        }
    };

    /**
     * 自定义控件集合
     */
    private void initView() {
        root = (RelativeLayout) findViewById(R.id.lr_root);
        prev = (RelativeLayout) findViewById(R.id.h_previous);
        title = (TextView) findViewById(R.id.h_txt);
        moreFunc = (RelativeLayout) findViewById(R.id.h_func);
        funcimg = (ImageView) findViewById(R.id.funcimg);

        dList = (ListView) findViewById(R.id.b_content_list);

        // The shop name passes through StringUtil.getMaxString with a limit of 8 before it becomes
        // the title.
        title.setText(StringUtil.getMaxString(shopName,8));

        funcimg.setBackgroundResource(R.drawable.morefunc);

        prev.setOnClickListener(click);
        moreFunc.setOnClickListener(click);
    }

    /**
     * Posts localResId asynchronously; the reply is delivered to a MyHandler tagged "loadDetail".
     */
    private void loadinfo(String localResId) {
        String url = AppContext.URL_Host + "getWholeBusinessRes";
        Map<String, String> params = new HashMap();
        params.put("localResId", localResId);
        HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
        conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(this, "loadDetail"));
    }

    /**
     * Static and holding only a weak reference, so a reply that arrives after the activity is gone
     * is dropped instead of keeping the activity in memory.
     */
    static class MyHandler extends Handler {
        String type = "";
        WeakReference<BusinessResDetailActivity> mActivityReference;

        MyHandler(BusinessResDetailActivity activity, String t) {
            mActivityReference = new WeakReference<>(activity);
            this.type = t;
        }

        @Override
        public void handleMessage(Message msg) {
            final BusinessResDetailActivity activity = mActivityReference.get();
            if (activity != null) {
                String response = (String) msg.obj;
                try {
                    // The dialog is closed before parsing, so it also goes away when the status is
                    // not success or the reply fails to parse.
                    activity.closeProcessingDialog();
                    RespData list = HttpConnectionUtil.parseDataStr(response);
                    Log.i("businessResDetail", "handler ");
                    if (AppContext.Success.equalsIgnoreCase(list.status)) {
                        // A success reply must carry at least one entry in body1List. If that list
                        // is missing or empty, the exception is caught and logged, and the list
                        // keeps its old adapter.
                        JSONObject data1 = list.body1List.getJSONObject(0);
                        activity.setLocalresInfo(data1);
                        JSONArray data2 = list.body2List;
                        if (data2 != null) {
                            // Each reply builds a new adapter over the whole body2List rather than
                            // updating the old one. A null body2List leaves the current list as it
                            // is.
                            activity.adapter = activity.new BuzItemAdapter(activity.getApplicationContext(), data2);
                            activity.dList.setAdapter(activity.adapter);
                            activity.adapter.notifyDataSetChanged();
                        }
                    }
                } catch (Exception e) {
                    Log.e("", "" + e.getMessage());
                }
            }
        }
    }

    private void setLocalresInfo(JSONObject data1){

    }



    /**
     * Inner class, created from the static handler through activity.new; it reads rows straight
     * from the JSON array it was given.
     */
    class BuzItemAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private JSONArray jsonList;

        public BuzItemAdapter(Context context, JSONArray list) {
            jsonList = list;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return jsonList == null ? 0 : jsonList.length();
        }

        @Override
        public Object getItem(int i) {
            // Returns the raw array element, or null when the list is null or the lookup throws.
            Object username = null;
            try {
                if(jsonList != null)
                    username = jsonList.get(i);
            } catch (Exception e) {
            }
            return username;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            try {
                JSONObject detail = jsonList.getJSONObject(i);
                ViewHolder holder = new ViewHolder();
                Log.i("position", "->" + i);
                // A new row inflates the item layout and tags it with a fresh holder; a recycled
                // row reads its holder back from the tag.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.business_detail_item, null);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                String type = detail.getString("type");
                if("p".equalsIgnoreCase(type) || "c".equalsIgnoreCase(type) == false){

                }
            } catch (Exception e) {
                // Any JSON error, such as a row without a "type" key, is logged, and the view as
                // it stands is still returned.
                Log.e("localResDetailAdapter_error", e.getMessage());
            }
            return convertView;
        }

    }

    class ViewHolder {
        public RelativeLayout content;
        public TextView lr_desc;
        public ImageView lr_pic;
        public RelativeLayout lr_line;
        public TextView resType;
        public RelativeLayout goodrate;
        public TextView rateTxt;
        public TextView goodrateVal;
        public TextView city;
        public TextView toDate;
        public RelativeLayout reply;
    }
}
