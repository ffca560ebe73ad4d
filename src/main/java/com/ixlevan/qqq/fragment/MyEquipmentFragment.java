/*
 * Shows a user's equipment as a paged image grid, fetching one page at a time from the server. The
 * user comes from the activity intent, falling back to the logged-in user's id and nickname. Each
 * request bumps requestSeq. Its EquipmentFrgHander remembers that number, so only the newest reply
 * is applied. A matching reply appends its rows to ALL_DATA, refreshes the adapter and advances
 * d_page. Releasing a touch at the very bottom of the scroll view loads the next page, and tapping
 * a cell opens its detail screen with that row's JSON.
 */
package com.ixlevan.qqq.fragment;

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
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.EquipmentDetailActivity;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.ElasticScrollView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class MyEquipmentFragment extends QQQBaseFragment {

    GridView dlist;
    TextView title;
    RelativeLayout previous;
    LinearLayout loading;
    LinearLayout ll;
    ElasticScrollView dataList;
    EquipmenetAdapter sm_adapter;
    RelativeLayout noData;

    /**
     * The next page to request, starting at 1. It advances only after a non-empty page arrives, so
     * an empty or failed load asks for the same page again.
     */
    int d_page = 1;
    // Number of the latest request; replies from earlier requests are ignored.
    int requestSeq = 0;

    LayoutInflater layoutInflater;

    /**
     * Holds all rows from every page, in arrival order. The adapter and the item click both index
     * it by grid position.
     */
    LinkedList<JSONObject> ALL_DATA = new LinkedList<JSONObject>();

    String showUserId;
    String showUserName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fragment_grid_refresh, null);
        // An empty or missing extra falls back to the logged-in user's values from the application
        // parameters.
        Intent i = getActivity().getIntent();
        this.showUserId = i.getStringExtra("showUserId");
        this.showUserName = i.getStringExtra("showUserName");
        if( StringUtil.isNullOrEmpty(this.showUserId)){
            this.showUserId = QQQApplication.getInstance().appParam.get(AppContext.Config_UserId);
        }
        if(StringUtil.isNullOrEmpty(this.showUserName)){
            this.showUserName = QQQApplication.getInstance().appParam.get(AppContext.User_NickName);
        }
        initView(view);
        loadUserEquipment();
        return view;
    }

    private void initView(View v){
        layoutInflater = LayoutInflater.from(getActivity().getApplicationContext());
        dataList = (ElasticScrollView) v.findViewById(R.id.datalist);
        ll = (LinearLayout) v.findViewById(R.id.ll);
        dlist = (GridView) v.findViewById(R.id.grid_list);
        loading = (LinearLayout) v.findViewById(R.id.loading);
        noData = (RelativeLayout) v.findViewById(R.id.no_data);

        sm_adapter = new EquipmenetAdapter(getActivity().getApplicationContext());
        dlist.setAdapter(sm_adapter);
        // Returning false lets the scroll view keep handling the touch. This listener only watches
        // for the finger being lifted.
        dataList.setOnTouchListener(new View.OnTouchListener() {
            private int lastY = 0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch(action){
                    case MotionEvent.ACTION_UP:
                        lastY = MyEquipmentFragment.this.dataList.getScrollY();//获取到滚动的Y的位置
                        // True only when the view is scrolled exactly to the bottom. For example,
                        // content 2400 px tall in a 1600 px view triggers at scrollY 800. Each
                        // release there starts another load.
                        if(lastY == MyEquipmentFragment.this.ll.getHeight() - MyEquipmentFragment.this.dataList.getHeight()){
                            loading.setVisibility(View.VISIBLE);
                            loadUserEquipment();
                        }
                        break;
                }
                return false;
            }
        });
        dlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject obj = ALL_DATA.get(position);
                Intent i = new Intent(getActivity().getApplicationContext(), EquipmentDetailActivity.class);
                i.putExtra("equipment", obj.toString());
                startActivity(i);
            }
        });
    }

    private void loadUserEquipment(){
        String url = AppContext.URL_Host + "getUserEquipment";
        Map<String, String> params = new HashMap<String, String>();
        params.put("showUserId", this.showUserId);
        params.put("page", ""+this.d_page);
        // Incremented before the handler is built, so the handler records this request's number.
        // Replies to any earlier requests then fail the check in handleMessage.
        ++requestSeq;
        HttpConnectionUtil conn = new HttpConnectionUtil(getActivity().getApplicationContext());
        conn.asyncConnect(url, HttpConnectionUtil.POST, params, new EquipmentFrgHander(this));
    }

    class ImageHolder {
        public ImageView pic;
        public TextView note;
    }
    class EquipmenetAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public EquipmenetAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
        }
        @Override
        public int getCount() {
            return ALL_DATA.size();
        }
        @Override
        public Object getItem(int i) { return i; }
        @Override
        public long getItemId(int i) {
            return i;
        }
        @Override
        public View getView(int i, View v, ViewGroup vg) {
            try{
                JSONObject data = ALL_DATA.get(i);
                // A fresh holder is built each call. For a recycled view it is replaced by the one
                // stored in the view's tag.
                ImageHolder holder = new ImageHolder();
                if( v == null){
                    v = mInflater.inflate(R.layout.myequipment_item, null);
                    holder.pic = (ImageView)v.findViewById(R.id.pic);
                    holder.note = (TextView)v.findViewById(R.id.note);
                    v.setTag(holder);
                }else{
                    holder = (ImageHolder)v.getTag();
                }
                // Shows the type in 【】 brackets, then the note passed through
                // StringUtil.getMaxString with a limit of 33.
                holder.note.setText("【" + JSONUtil.getStringValue(data,"equipType") + "】" + ":" +
                        StringUtil.getMaxString(JSONUtil.getStringValue(data,"note"), 33));
                // The image is fetched from the server's loadpic endpoint by the row's firstPicId,
                // using the application's shared display options.
                String url = AppContext.URL_Host + "loadpic" + "?picId=" + JSONUtil.getStringValue(data,"firstPicId");
                ImageLoader.getInstance().displayImage(url, holder.pic, QQQApplication.getInstance().options);
                return v;
            }catch (Exception e){
                e.printStackTrace();
                try{
                    return null;
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
            return null;
        }
    }


    /**
     * Holds the fragment weakly, together with the request number it was created for.
     */
    static class EquipmentFrgHander extends android.os.Handler {
        WeakReference<MyEquipmentFragment> mActivityReference;
        int seq;
        EquipmentFrgHander(MyEquipmentFragment activity) {
            mActivityReference = new WeakReference<MyEquipmentFragment>(activity);
            seq = activity.requestSeq;
        }

        @Override
        public void handleMessage(Message msg) {
            MyEquipmentFragment activity = mActivityReference.get();
            try{
                // Skips the reply if the fragment is gone or a newer request was sent since. A
                // skipped reply leaves the loading bar as it is.
                if (activity != null && seq == activity.requestSeq) {
                    String response = (String) msg.obj;
                    RespData list = HttpConnectionUtil.parseDataStr(response);
                    Log.d("showUserEquipment","handler ");
                    activity.loading.setVisibility(View.GONE);
                    // A non-success status only hides the loading bar and leaves the list and page
                    // number unchanged.
                    if( AppContext.Success.equalsIgnoreCase(list.status)){
                          if(list.body1List != null && list.body1List.length() > 0){
                              for(int i=0;i< list.body1List.length();i++){
                                  activity.ALL_DATA.add(list.body1List.getJSONObject(i));
                              }
                              // On the first non-empty page, the empty view is swapped for the
                              // list.
                              if(activity.d_page == 1){
                                  activity.dataList.setVisibility(View.VISIBLE);
                                  activity.noData.setVisibility(View.GONE);
                              }
                              activity.sm_adapter.notifyDataSetChanged();
                              activity.d_page += 1;
                          }else{
                              // nothing on the first page: show the empty view
                              if( activity.d_page == 1){
                                  activity.noData.setVisibility(View.VISIBLE);
                                  activity.dataList.setVisibility(View.GONE);
                              }else{
                                  // On later pages, an empty reply means there is nothing more to
                                  // load. d_page is not advanced, so the next pull asks for the
                                  // same page again.
                                  Toast.makeText(activity.getActivity().getApplicationContext(), "已经显示全部了", Toast.LENGTH_SHORT).show();
                              }
                          }
                    }
                }
            }catch(Exception e){
                // Parse or JSON errors only hide the loading bar. Rows added before the error stay
                // in ALL_DATA, but the adapter is not notified.
                e.printStackTrace();
                if (activity != null) {
                    activity.loading.setVisibility(View.GONE);
                }
            }
        }
    }
}
