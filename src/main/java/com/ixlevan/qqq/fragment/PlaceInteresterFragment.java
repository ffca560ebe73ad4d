/*
 * Shows every user interested in one place, where the place is a country plus five administrative
 * levels taken from the host activity's intent. onCreateView reads the extras, finds the views and
 * sends a single POST to getPlaceAllInterestor with them. The reply reaches a static MyFrgHandler
 * that holds the fragment weakly. That handler copies the rows into ALL_DATA and shows them
 * through a fresh UserInfoAdapter, or shows the no-data view when the array is empty or missing.
 * Data loads once per view creation, with no polling.
 */
package com.ixlevan.qqq.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.adapter.UserInfoAdapter;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class PlaceInteresterFragment extends QQQBaseFragment {

    UserInfoAdapter allInteresterAdapter;
    FrameLayout root;
    ListView dlist;
    RelativeLayout nodata;
    static int showNameLength = 10;

    PopupWindow mPopupWindow;


    /**
     * These empty defaults are overwritten in onCreateView, and getStringExtra returns null for
     * any extra the intent lacks.
     */
    String country = "";
    String level1 = "";
    String level2 = "";
    String level3 = "";
    String level4 = "";
    String level5 = "";
    LinkedList<JSONObject> ALL_DATA = new LinkedList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(this.getActivity(), R.layout.fragment_place_interester, null);
        // The place comes from the host activity's intent, not from fragment arguments.
        Intent i = getActivity().getIntent();
        country = i.getStringExtra("country");
        level1 = i.getStringExtra("adminAreaLevel1");
        level2 = i.getStringExtra("adminAreaLevel2");
        level3 = i.getStringExtra("adminAreaLevel3");
        level4 = i.getStringExtra("adminAreaLevel4");
        level5 = i.getStringExtra("adminAreaLevel5");
        initView(view);
        // loadData runs after initView because the reply handler writes to dlist and nodata.
        loadData();
        return view;
    }

    private void initView(View v) {
        this.root = v.findViewById(R.id.trvl_root);
        this.nodata = v.findViewById(R.id.nodata);
        dlist = v.findViewById(R.id.trvl_list);
    }

    private void loadData() {
        String url = AppContext.URL_Host + "getPlaceAllInterestor";
        Map<String, String> params = new HashMap<String, String>();
        // All six values are sent as given, including nulls for absent extras.
        params.put("country", country);
        params.put("adminAreaLevel1", level1);
        params.put("adminAreaLevel2", level2);
        params.put("adminAreaLevel3", level3);
        params.put("adminAreaLevel4", level4);
        params.put("adminAreaLevel5", level5);

        HttpConnectionUtil conn = new HttpConnectionUtil(this.getActivity().getApplicationContext());
        // The reply is handed to the weakly held handler, so a fragment collected before it
        // arrives gets no update.
        conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyFrgHandler(this));
    }

    //////////////////////////////////// Handler Section /////////////////////////////////////////////////////
    static class MyFrgHandler extends Handler {
        WeakReference<PlaceInteresterFragment> mActivityReference;

        MyFrgHandler(PlaceInteresterFragment activity) {
            mActivityReference = new WeakReference<PlaceInteresterFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final PlaceInteresterFragment activity = mActivityReference.get();
            if (activity != null) {
                try {
                    String response = (String) msg.obj;

                    RespData list = HttpConnectionUtil.parseDataStr(response);
                    // A non-success status leaves both views in whatever visibility the layout or
                    // an earlier reply set.
                    if (AppContext.Success.equalsIgnoreCase(list.status)) {
                        // A null or zero-length array falls to the else branch and shows the
                        // no-data view.
                        if (list.body1List != null && list.body1List.length() > 0) {
                            activity.dlist.setVisibility(View.VISIBLE);
                            activity.nodata.setVisibility(View.GONE);
                            // Rows replace any earlier contents of ALL_DATA.
                            activity.ALL_DATA.clear();
                            for (int i = 0; i < list.body1List.length(); i++) {
                                activity.ALL_DATA.add(list.body1List.getJSONObject(i));
                            }
                            // A new adapter is built on each successful reply, over the same
                            // ALL_DATA list that was just refilled.
                            activity.allInteresterAdapter = new UserInfoAdapter(activity.getActivity(), activity.ALL_DATA);
                            activity.dlist.setAdapter(activity.allInteresterAdapter);
                            activity.allInteresterAdapter.notifyDataSetChanged();

                        } else {
                            activity.dlist.setVisibility(View.GONE);
                            activity.nodata.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception ex1) {
                    // Parse or JSON errors are logged, and the views keep their state from before
                    // this reply.
                    ex1.printStackTrace();

                }
            }
        }
    }

}
