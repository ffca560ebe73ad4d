/*
 * Shows a paged list of travel items for one place, requested from loadHomeData with the travel
 * filter. onCreate fills params with the country and admin levels, taken from the passed place
 * name or, when it is empty, from the app's GPS fields. onResume and setUserVisibleHint reset
 * d_page to 1 and call loadData, which clears the list on the first page and posts params
 * asynchronously. MyHandler appends items whose type-and-id key is new, advances d_page and
 * switches between the list and the no-data view, and also on failure.
 */
package com.ixlevan.qqq.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.SceneryReplyActivity;
import com.ixlevan.qqq.adapter.CityTravelItemAdapter;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CityTravelFragment extends QQQBaseFragment implements
        OnRefreshListener {
    /**
     * The items on screen, in the order they arrived. It is cleared on a page-1 load, extended by
     * MyHandler, and indexed by position when an item is clicked.
     */
    LinkedList<JSONObject> ALL_DATA = new LinkedList<JSONObject>();
    /**
     * Holds one type-plus-id key per item in ALL_DATA, which lets MyHandler drop items already
     * received. It is cleared with ALL_DATA.
     */
    List<String> typeIds = new ArrayList<String>();


    RelativeLayout data, noData;
    RefreshListView dataList;
    TextView noRecordTxt;
    CityTravelItemAdapter adapter;

    /**
     * This is the page the next request asks for. It starts at 1, is reset to 1 by onResume and
     * setUserVisibleHint, and is raised only after a page that returned entries.
     */
    int d_page = 1;// page number
    /**
     * A single request map is shared by all loads. The location entries are fixed in onCreate, and
     * page and filterSelected are replaced before each request.
     */
    Map<String, String> params = new HashMap<String, String>();

    FrameLayout root;
    String passedInCityName="";

    /**
     * Only cityName goes into the arguments, so no resType is ever sent from this fragment.
     */
    public static CityTravelFragment newInstance(String cityName) {
        CityTravelFragment frag = new CityTravelFragment();
        Bundle bundle = new Bundle();
        bundle.putString("cityName", cityName);
        frag.setArguments(bundle);
        return (frag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            passedInCityName = arguments.getString("cityName");
            if (StringUtil.isNotEmpty(passedInCityName)) {
                // The split uses Addr_Separator as a regular expression and maps the parts, in
                // order, to a country and admin levels 1 to 5. Parts past the sixth are dropped.
                // For example, four parts leave levels 4 and 5 as empty strings.
                String[] addrs = passedInCityName.split(AppContext.Addr_Separator);
                params.put("country", addrs[0]);
                params.put("adminAreaLevel1", addrs.length > 1 ? addrs[1] : "");
                params.put("adminAreaLevel2", addrs.length > 2 ? addrs[2] : "");
                params.put("adminAreaLevel3", addrs.length > 3 ? addrs[3] : "");
                params.put("adminAreaLevel4", addrs.length > 4 ? addrs[4] : "");
                params.put("adminAreaLevel5", addrs.length > 5 ? addrs[5] : "");
            } else {
                //set current user location
                params.put("country", QQQApplication.getInstance().gps_country);
                // The GPS values are copied into params once, at creation, and are not refreshed
                // on later loads.
                params.put("adminAreaLevel1", QQQApplication.getInstance().gps_adminAreaLevel1);
                params.put("adminAreaLevel2", QQQApplication.getInstance().gps_adminAreaLevel2);
                params.put("adminAreaLevel3", QQQApplication.getInstance().gps_adminAreaLevel3);
                params.put("adminAreaLevel4", QQQApplication.getInstance().gps_adminAreaLevel4);
                params.put("adminAreaLevel5", QQQApplication.getInstance().gps_adminAreaLevel5);

            }

        }
    }

    public CityTravelFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_refresh_list, container, false);
        Log.d("CityTravelFragment", "onCreateView...");
        root = v.findViewById(R.id.root);
        data = v.findViewById(R.id.data);
        noData = v.findViewById(R.id.no_data);
        noRecordTxt = v.findViewById(R.id.popup_no_data_city);
        dataList = v.findViewById(R.id.datalist);
        // Registers this fragment so the list can call onLoadingMore.
        dataList.setOnRefreshListener(this);
        // The adapter is given ALL_DATA, and each change to that list is followed by
        // notifyDataSetChanged.
        adapter = new CityTravelItemAdapter(ctx, ALL_DATA);
        dataList.setAdapter(adapter);
        dataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position from the click is used as the index into ALL_DATA.
                JSONObject obj = ALL_DATA.get(position);
                //go to detail
                Intent i = new Intent(ctx, SceneryReplyActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The detail screen receives the item's id and title, read through JSONUtil.
                i.putExtra("id", JSONUtil.getStringValue(obj, "id"));
                i.putExtra("title", JSONUtil.getStringValue(obj, "title"));
                startActivity(i);
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // load data
        Log.d("CityTravelFragment", "onResume...");
        // Each time the fragment resumes, it throws away the loaded pages and fetches page 1
        // again.
        d_page = 1;
        loadData();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The reload runs only while the fragment is resumed. Before that point, onResume makes
        // the first load.
        super.setUserVisibleHint(isVisibleToUser);
        // If one fragment is visible, do reload
        if (isVisibleToUser && isResumed()) {
            // Refresh tab data
            Log.d("CityTravelFragment", "setUserVisibleHint...");
            d_page = 1;
            loadData();
        }
    }


    private void loadData() {
        // Clearing on page 1 keeps a reload from mixing old and new results. The adapter is null
        // until onCreateView has run.
        if (d_page == 1) {
            ALL_DATA.clear();
            typeIds.clear();
            if (adapter != null) adapter.notifyDataSetChanged();
        }

        // The page number goes out as a decimal string, so 2 becomes "2".
        params.put("page", d_page + "");

        String url = AppContext.URL_Host + "loadHomeData";
        // select which filter
        params.put("filterSelected", AppContext.Type_Travel);
        // The request is asynchronous, and the reply lands in MyHandler, which holds this fragment
        // only weakly.
        HttpConnectionUtil conn = new HttpConnectionUtil(getActivity());
        conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(this, "list"));
    }

    @Override
    public void onLoadingMore() {
        // Relies on MyHandler having already raised d_page, so this call fetches the page after
        // the last one with items.
        Log.d("CitySceneryFragment", "onLoadingMore...");
        loadData();
    }

    @Override
    public void showRefreshButtom(boolean b) {

    }


    // use static to avoid memory leak
    static class MyHandler extends Handler {
        /**
         * A weak reference, so an outstanding request does not keep a finished fragment in memory.
         * If the fragment has been collected, the reply is ignored.
         */
        WeakReference<CityTravelFragment> mFragReference;
        /**
         * Selects how the reply is handled. loadData always passes "list".
         */
        String type = "";

        MyHandler(CityTravelFragment frag, String t) {
            mFragReference = new WeakReference<CityTravelFragment>(frag);
            type = t;
        }

        @Override
        public void handleMessage(Message msg) {
            final CityTravelFragment frag = mFragReference.get();
            if (frag != null) {
                try {
                    // The footer is hidden first, so it disappears on success, on an empty page,
                    // on a failing status and on an exception.
                    frag.dataList.hideFooterView();
                    if ("list".equalsIgnoreCase(type)) {
                        String response = (String) msg.obj;
                        RespData list = HttpConnectionUtil.parseDataStr(response);
                        // A status other than AppContext.Success (compared ignoring case) leaves
                        // everything as it was.
                        if (AppContext.Success.equalsIgnoreCase(list.status)) {
                            if (list.body1List != null && list.body1List.length() > 0) {

                                for (int i = 0; i < list.body1List.length(); i++) {
                                    JSONObject obj = list.body1List.getJSONObject(i);
                                    // Inside the loop, this local type hides the handler's field
                                    // and holds the item's own type.
                                    String type = JSONUtil.getStringValue(obj, "type");
                                    String contentId = JSONUtil.getStringValue(obj, "id");
                                    // The key is type followed by id, so type "c" with id "5"
                                    // gives "c5". A key already in typeIds means the item was
                                    // added before and is skipped.
                                    if (!frag.typeIds.contains(type + contentId)) {
                                        frag.typeIds.add(type + contentId);
                                        frag.ALL_DATA.add(obj);
                                    }
                                }
                                frag.data.setVisibility(View.VISIBLE);
                                frag.noData.setVisibility(View.GONE);

                                frag.adapter.notifyDataSetChanged();

                                // The counter advances after any page with entries, even if every
                                // entry was a duplicate.
                                frag.d_page++;

                            } else {
                                // An empty page after the first keeps the list and shows a toast
                                // that all items are displayed. An empty first page shows the
                                // no-data view.
                                if (frag.d_page > 1) {
                                    Toast.makeText(frag.getActivity(), "已经显示全部了", Toast.LENGTH_SHORT).show();
                                } else {
                                    //show no data page
                                    frag.data.setVisibility(View.GONE);
                                    frag.noData.setVisibility(View.VISIBLE);

                                }

                            }
                        }

                    }
                } catch (Exception e) {
                    // Exceptions are printed. Items added before the failure stay in the list and
                    // are shown; an empty list shows the no-data view.
                    e.printStackTrace();
                    // d_page is not advanced on this path, so the next onLoadingMore requests the
                    // same page again. The null checks cover views that have not been created yet.
                    if (frag.adapter != null) frag.adapter.notifyDataSetChanged();
                    if (frag.ALL_DATA.isEmpty() && frag.data != null && frag.noData != null) {
                        frag.data.setVisibility(View.GONE);
                        frag.noData.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }


}
