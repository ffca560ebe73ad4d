/*
 * Shows a paged list of travelers planning to come to a city, fetched from
 * getAllTravelerPlanToHere. The city is the intent's "cityName" extra or, when that is null or
 * empty, a full address built from the GPS fields of QQQApplication, worked out again on every
 * load. loadData posts it with d_page; MyFrgHandler merges new rows into ALL_DATA by userId,
 * attaches the adapter on the first page and advances d_page, so load-more from RefreshListView
 * fetches the next page. The fragment and its handler share ALL_DATA, d_page and
 * allTravelerAdapter.
 */
package com.ixlevan.qqq.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.adapter.AllSameTravelerAdapter;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.OnRefreshListener;
import com.ixlevan.qqq.view.RefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TravelerPlanPassHereFragment extends QQQBaseFragment implements OnRefreshListener {

    FrameLayout root;
    RefreshListView dlist;
    RelativeLayout nodata;
    String cityName = "";
    /**
     * Next page to request; the handler raises it only after a page that brought rows.
     */
    int d_page = 1;
    /**
     * The list the adapter is built over on page 1; it is cleared only when page 1 is requested.
     */
    List<JSONObject> ALL_DATA = new ArrayList<>();
    AllSameTravelerAdapter allTravelerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = View.inflate(getActivity(), R.layout.fragment_plan_traveler, null);

        cityName = getActivity().getIntent().getStringExtra("cityName");
        initView(view);
        // A new view has no adapter yet, so the list starts again from page 1.
        d_page = 1;
        loadData();
        return view;
    }

    private void initView(View v) {
        root = (FrameLayout) v.findViewById(R.id.trvl_root);
        nodata = (RelativeLayout) v.findViewById(R.id.nodata);
        dlist = (RefreshListView) v.findViewById(R.id.trvl_list);
        dlist.setOnRefreshListener(this);
    }

    private void loadData() {

        String url = AppContext.URL_Host + "getAllTravelerPlanToHere";
        // A new map on each request, so the city is chosen again each time; if cityName is empty
        // and the GPS fields change, a later page is asked for with the new address.
        Map<String, String> params = new HashMap<String, String>();

        if (StringUtil.isNullOrEmpty(cityName)) {
            params.put("myCityName", StringUtil.toFullAddress(QQQApplication.getInstance().gps_country,
                QQQApplication.getInstance().gps_adminAreaLevel1,
                QQQApplication.getInstance().gps_adminAreaLevel2,
                QQQApplication.getInstance().gps_adminAreaLevel3,
                QQQApplication.getInstance().gps_adminAreaLevel4,
                QQQApplication.getInstance().gps_adminAreaLevel5));
        } else {
            params.put("myCityName", cityName);
        }
        // The page number is sent as text, for example "3" when d_page is 3.
        params.put("page", "" + d_page);
        // Page 1 starts from an empty list so rows from an earlier view are not kept.
        if (d_page == 1) {
            ALL_DATA.clear();
        }

        HttpConnectionUtil conn = new HttpConnectionUtil(getActivity().getApplicationContext());
        // The reply is handled on a new MyFrgHandler that holds this fragment only weakly.
        conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyFrgHandler(this));
    }

    @Override
    public void onLoadingMore() {
        // Load-more asks for d_page, already past the last page that brought rows.
        loadData();
    }

    @Override
    public void showRefreshButtom(boolean isToTop) {

    }

    /**
     * A weak reference lets a late reply be dropped once the fragment is gone.
     */
    static class MyFrgHandler extends Handler {
        WeakReference<TravelerPlanPassHereFragment> mActivityReference;
        MyFrgHandler(TravelerPlanPassHereFragment frag) {
            mActivityReference = new WeakReference<>(frag);
        }
        @Override
        public void handleMessage(Message msg) {
            TravelerPlanPassHereFragment frag = mActivityReference.get();
            if (frag != null) {
                try {
                    String response = (String)msg.obj;
                    RespData list = HttpConnectionUtil.parseDataStr(response);
                    // A status other than AppContext.Success leaves the rows, views and d_page as
                    // they are.
                    if (AppContext.Success.equalsIgnoreCase(list.status)) {

                        if (list.body1List != null && list.body1List.length() > 0) {
                            frag.dlist.setVisibility(View.VISIBLE);
                            frag.nodata.setVisibility(View.GONE);
                            for (int i = 0; i < list.body1List.length(); i++) {
                                JSONObject obj = list.body1List.getJSONObject(i);
                                boolean notIn = true;
                                // Rows whose userId matches a stored one, ignoring case, are
                                // skipped. Example: with "A7" stored, a page with "a7" and "B2"
                                // adds only "B2".
                                for (JSONObject eObj : frag.ALL_DATA) {
                                    if (JSONUtil.getStringValue(obj, "userId").
                                        equalsIgnoreCase(JSONUtil.getStringValue(eObj, "userId"))) {
                                        notIn = false;
                                    }
                                }
                                if (notIn) {
                                    frag.ALL_DATA.add(obj);
                                }
                            }
                            // Only the first page makes and attaches the adapter; later pages
                            // notify the same adapter over the same list.
                            if (frag.d_page == 1) {
                                frag.allTravelerAdapter = new AllSameTravelerAdapter(frag.getActivity(), frag.ALL_DATA);
                                frag.dlist.setAdapter(frag.allTravelerAdapter);
                            }
                            frag.allTravelerAdapter.notifyDataSetChanged();
                            // Raised only after rows arrived, so an empty page leaves it unchanged
                            // and a later load-more asks for that page again.
                            frag.d_page ++;
                        } else {
                            // 刚开始的时候就没数据
                            if (frag.d_page == 1) {
                                // An empty first page hides the list and shows the nodata layout.
                                frag.dlist.setVisibility(View.GONE);
                                frag.nodata.setVisibility(View.VISIBLE);
                            }
                            else {
                                // An empty later page keeps the shown rows and only tells the user
                                // that all are shown.
                                Toast.makeText(frag.getActivity(), "已经显示全部了", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Exceptions from parsing or from the views are printed and absorbed, so the
                    // footer below is still hidden.
                    e.printStackTrace();
                }
                // 隐藏更多
                frag.dlist.hideFooterView();
            }
        }
    }
}
