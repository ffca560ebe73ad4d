/*
 * Shows a paged list of travelers for the city passed in the activity intent under "cityName".
 * onCreateView splits that name into the country and up to five area levels, keeps them in params,
 * and loadData posts them with the page number to getRealPeopleByCity. Each reply comes back on
 * MyFrgHandler, which adds unseen rows to ALL_DATA, attaches the adapter on page 1 and advances
 * d_page, so the next load-more from RefreshListView asks for the following page. ALL_DATA, d_page
 * and the adapter are shared between the fragment and that handler.
 */
package com.ixlevan.qqq.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.adapter.AllSameTravelerAdapter;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.view.OnRefreshListener;
import com.ixlevan.qqq.view.RefreshListView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class TravelerHereFragment extends QQQBaseFragment implements OnRefreshListener {

    FrameLayout root;
    RefreshListView dlist;
    RelativeLayout nodata;
    /**
     * Rows the adapter shows, kept free of repeated userId values; the adapter built on page 1
     * holds this same list, so later pages only add to it and notify.
     */
    LinkedList<JSONObject> ALL_DATA = new LinkedList<>();
    AllSameTravelerAdapter adapter;
    /**
     * Next page to request; 1 means the list is being filled from scratch, and the handler raises
     * it only after a page that brought rows.
     */
    int d_page = 1;

    String cityName = "";
    /**
     * Request fields kept for the life of the view: "page" is overwritten on each load while the
     * area fields stay as set in onCreateView.
     */
    Map<String,String> params = new HashMap<String,String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = View.inflate(getActivity(), R.layout.fragment_here_traveler, null);
        initView(view);
        cityName = getActivity().getIntent().getStringExtra("cityName");
        // If the name has three parts, names has length 3: the country and levels 1 and 2 get
        // them, and levels 3 to 5 are sent as empty strings.
        String[] names = cityName.split(AppContext.Addr_Separator);
        params.put("country", names[0]);
        params.put("adminAreaLevel1", names.length > 1?names[1]:"");
        params.put("adminAreaLevel2", names.length > 2?names[2]:"");
        params.put("adminAreaLevel3", names.length > 3?names[3]:"");
        params.put("adminAreaLevel4", names.length > 4?names[4]:"");
        params.put("adminAreaLevel5", names.length > 5?names[5]:"");
        // The first page is asked for once the city is in params (the request reads them on its
        // own thread). A new view has no adapter yet, so the list starts again from page 1.
        d_page = 1;
        loadData();
        Log.i("TravelerHereFragment", "onCreateView done");
        return view;
    }

    private void initView(View v) {
        root = (FrameLayout) v.findViewById(R.id.trvl_root);
        dlist = (RefreshListView) v.findViewById(R.id.trvl_list);
        nodata = (RelativeLayout) v.findViewById(R.id.nodata);
        dlist.setOnRefreshListener(this);
    }

    private void loadData() {

        // Page 1 empties ALL_DATA before the request so old rows are not kept; each call makes a
        // new HttpConnectionUtil, and the reply goes to a new MyFrgHandler bound to this fragment.
        String url = AppContext.URL_Host + "getRealPeopleByCity";
        params.put("page", "" + d_page);
        if (d_page == 1) {
            ALL_DATA.clear();
        }
        HttpConnectionUtil conn = new HttpConnectionUtil(getActivity().getApplicationContext());
        conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyFrgHandler(this));
    }

    @Override
    public void onLoadingMore() {
        // Asks for d_page, which the handler has already moved past the last page that brought
        // rows.
        loadData();

    }

    @Override
    public void showRefreshButtom(boolean isToTop) {

    }


    /**
     * Holds the fragment weakly, so a reply that arrives after the fragment is gone is dropped and
     * does not keep the fragment alive.
     */
    static class MyFrgHandler extends Handler {
        WeakReference<TravelerHereFragment> mActivityReference;
        MyFrgHandler(TravelerHereFragment frag) {
            mActivityReference = new WeakReference<TravelerHereFragment>(frag);
        }
        @Override
        public void handleMessage(Message msg) {
            TravelerHereFragment frag = mActivityReference.get();
            if (frag != null) {
                // The catch logs and absorbs every exception, so after any outcome the load-more footer is
                // still hidden.
                try {
                    String response = (String)msg.obj;
                    RespData list = HttpConnectionUtil.parseDataStr(response);
                    Log.d("hereHandler", "handler ");
                    // A status other than AppContext.Success changes neither the rows, the views
                    // nor d_page.
                    if (AppContext.Success.equalsIgnoreCase(list.status)) {
                        if (list.body1List != null && list.body1List.length() > 0) 
                        {
                            frag.dlist.setVisibility(View.VISIBLE);
                            frag.nodata.setVisibility(View.GONE);
                            for (int i = 0; i < list.body1List.length(); i++) {
                                JSONObject obj = list.body1List.getJSONObject(i);
                                boolean notIn = true;
                                // Each incoming row is checked against every stored row, comparing
                                // userId without regard to case. Example: if ALL_DATA holds "A7"
                                // and the page brings "a7" and "B2", only "B2" is added.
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
                            // Only page 1 creates and attaches the adapter; later pages reuse it
                            // over the same ALL_DATA.
                            if (frag.d_page == 1) {
                                frag.adapter = new AllSameTravelerAdapter(frag.getActivity(), frag.ALL_DATA);
                                frag.dlist.setAdapter(frag.adapter);
                            }
                            frag.adapter.notifyDataSetChanged();
                            // Raised only after rows arrived, so an empty page keeps the number
                            // and a later load-more asks for that page again.
                            frag.d_page ++;
                        } 
                        else {
                            // 刚开始的时候就没数据
                            if (frag.d_page == 1) {
                                // An empty reply on the first page swaps the list for the nodata
                                // layout.
                                frag.dlist.setVisibility(View.GONE);
                                frag.nodata.setVisibility(View.VISIBLE);
                            }
                            else {
                                // An empty later page keeps the rows already shown and only tells
                                // the user that everything is shown.
                                Toast.makeText(frag.getActivity(), "已经显示全部了", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (Exception e) {
                    // d_page is still the page that was asked for, since it is only raised as the
                    // last step of a page with rows.
                    Log.e("hereHandler", "failed to load page " + frag.d_page, e);
                }
                // 隐藏更多
                frag.dlist.hideFooterView();
            }
        }
    }


}
