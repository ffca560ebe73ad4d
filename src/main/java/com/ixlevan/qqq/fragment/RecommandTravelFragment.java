/*
 * Shows a pull-to-refresh list of recommended travel plans, with an optional image-cycling ad
 * header, fetched page by page from the getHotTravel endpoint using the device's GPS location
 * fields. Each fetch posts the current d_page and hands the reply to MyHandler. On page 1 it
 * rebuilds the rows, header and adapter from four response sections; on later pages it appends
 * rows, skipping any whose planId is already listed. Page 1 is requested again whenever the
 * fragment resumes, or becomes visible while resumed, and the list's load-more callback requests
 * whatever page d_page holds. The loads share ALL_DATA with typeIds, the cached body arrays, and
 * the d_page/loadedPage counters.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.EventDetailActivity;
import com.ixlevan.qqq.activity.LocalResDetailActivity;
import com.ixlevan.qqq.activity.NewPlanActivity;
import com.ixlevan.qqq.activity.SceneryReplyActivity;
import com.ixlevan.qqq.activity.TravelDetailActivity;
import com.ixlevan.qqq.activity.WebViewActivity;
import com.ixlevan.qqq.adapter.RecommandItemAdapter;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.CustomAlertDialog;
import com.ixlevan.qqq.view.ImageCycleView;
import com.ixlevan.qqq.view.OnRefreshListener;
import com.ixlevan.qqq.view.RefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommandTravelFragment extends QQQBaseFragment  implements
        OnRefreshListener {


    RecommandItemAdapter dataAdapter;
    RefreshListView dataList;
    /**
     * Last page-1 reply sections, kept so the next page-1 reply can be compared against them;
     * existedBody2 also backs the ad click lookup by position.
     */
    JSONArray existedBody1, existedBody2, existedBody3,existedBody4,existedBody5,existedBody6;
    /**
     * Header view holding the ad cycler; inflated once, then removed from and re-added to the list
     * on each page-1 rebuild.
     */
    RelativeLayout adSection;
    /**
     * planId of the user's current plan from body4List, or "" when the reply has none; handed to
     * NewPlanActivity from the alert.
     */
    String planId="";
    /**
     * Set just before the plan alert is shown, so any instance shows it at most once however often
     * page 1 reloads.
     */
    boolean alertProcessed = false;
    ImageCycleView mAdView;
    /**
     * Rows shared with the adapter; typeIds holds the planId of each row in ALL_DATA and is
     * checked before every add to skip duplicates.
     */
    LinkedList<JSONObject> ALL_DATA = new LinkedList<JSONObject>();
    List<String> typeIds = new ArrayList<String>();
    /**
     * Next page to request; loadedPage records d_page after the last successful load, so an
     * unchanged page-1 reply can restore it.
     */
    int d_page =1;
    int loadedPage = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_recommand_travel, container, false);

        Log.d("RecommandTravelFragment", "onCreateView...");
        dataList = (RefreshListView) v.findViewById(R.id.datalist);
        dataList.setOnRefreshListener(this);
        // Inflated with no parent and attached to the list only when a page-1 reply sets hasAd.
        adSection = (RelativeLayout) inflater.inflate(R.layout.main_top, null);
        mAdView = (ImageCycleView) adSection.findViewById(R.id.ad_view);
        // Start image cycling:
        mAdView.startImageCycle();

        return v;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads only if already resumed; a fragment shown before resuming gets its load from
        // onResume instead.
        if (isVisibleToUser && isResumed()) {
            Log.d("RecommandTravelFragment", "setUserVisibleHint...");

            d_page = 1;
            loadData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("RecommandTravelFragment", "onResume...");

        // Every resume restarts at page 1; an unchanged reply then restores d_page from loadedPage
        // instead of rebuilding.
        d_page = 1;
        loadData();
    }

    private void loadData() {
        String url = "";

        url = AppContext.URL_Host + "getHotTravel";

        Map<String, String> params = new HashMap<String, String>();
        params.put("page", "" + d_page);

        // Location fields come from the application singleton as they are at call time; all six go
        // into the request whatever their values.
        params.put("country", QQQApplication.getInstance().gps_country);
        params.put("adminAreaLevel1", QQQApplication.getInstance().gps_adminAreaLevel1);

        params.put("adminAreaLevel2", QQQApplication.getInstance().gps_adminAreaLevel2);

        params.put("adminAreaLevel3", QQQApplication.getInstance().gps_adminAreaLevel3);
        params.put("adminAreaLevel4", QQQApplication.getInstance().gps_adminAreaLevel4);


        params.put("adminAreaLevel5", QQQApplication.getInstance().gps_adminAreaLevel5);
        HttpConnectionUtil conn = new HttpConnectionUtil(getActivity());
        // The reply arrives on the handler, which is tied to the thread that creates it here, and
        // is processed there under the "list" tag.
        conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(this, "list"));
    }


    /**
     * Holds the fragment weakly, so a pending reply does not keep a destroyed fragment alive; once
     * the fragment is gone the reply is dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<RecommandTravelFragment> mFragReference;
        String type = "";

        MyHandler(RecommandTravelFragment frag, String t) {
            mFragReference = new WeakReference<RecommandTravelFragment>(frag);
            this.type = t;

        }

        @Override
        public void handleMessage(final Message msg) {
            final RecommandTravelFragment frag = mFragReference.get();
            try {
                if (frag != null && "list".equalsIgnoreCase(type)) {
                    String response = (String) msg.obj;

                    RespData list = HttpConnectionUtil.parseDataStr(response);

                    // A non-success status skips all list changes but still reaches hideFooterView
                    // below.
                    if (AppContext.Success.equalsIgnoreCase(list.status)) {
                        if (list.body1List != null && list.body1List.length() > 0) {
                            if(frag.d_page==1) {
                                // A page-1 reply whose first four sections all match the cached
                                // ones, while the list still has its adapter, leaves the rows,
                                // header and adapter untouched. d_page returns to the page after
                                // the last one loaded, so load-more continues where it left off.
                                // This return also skips hideFooterView and
                                // notifyDataSetChanged.
                                if (JSONUtil.isArraySame(frag.existedBody1, list.body1List)
                                        && JSONUtil.isArraySame(frag.existedBody2, list.body2List)
                                        && JSONUtil.isArraySame(frag.existedBody3, list.body3List)
                                        && JSONUtil.isArraySame(frag.existedBody4, list.body4List)
                                        && frag.dataList.getAdapter() != null) {
                                    frag.d_page = frag.loadedPage;


                                    Log.d("RecommandTravelFragment", "same");
                                    return;
                                }
                                // Stored before the rebuild so the next page-1 reply is compared
                                // against this one.
                                frag.existedBody1 = JSONUtil.cloneJSONArray(list.body1List);
                                frag.existedBody2 = JSONUtil.cloneJSONArray(list.body2List);
                                frag.existedBody3 = JSONUtil.cloneJSONArray(list.body3List);
                                frag.existedBody4 = JSONUtil.cloneJSONArray(list.body4List);

                                // Page 1 starts from no rows and no plan; the header comes off
                                // here and goes back on only if hasAd is set.
                                frag.ALL_DATA.clear();
                                frag.typeIds.clear();
                                frag.planId = "";
                                frag.dataList.removeHeaderView(frag.adSection);
                                    // The hasAd, hasRecommand and hasPlan flags all come from the
                                    // first object in body1List.
                                    JSONObject data1 = list.body1List.getJSONObject(0);


                                    if (AppContext.Yes.equalsIgnoreCase(JSONUtil.getStringValue(data1, "hasAd"))) {

                                        if (list.body2List != null && list.body2List.length() > 0) {
                                            frag.existedBody2 = JSONUtil.cloneJSONArray(list.body2List);
                                            ArrayList<String> mImageUrl = new ArrayList<String>();
                                            ArrayList<String> mImageName = new ArrayList<String>();
                                            // One image per ad object, loaded through loadpic by
                                            // its firstPicId, with an empty caption; image
                                            // position i maps to existedBody2 index i in
                                            // onImageClick.
                                            for (int i = 0; i < list.body2List.length(); i++) {
                                                JSONObject jd = list.body2List.getJSONObject(i);
                                                mImageUrl.add(AppContext.URL_Host + "loadpic?picId=" + JSONUtil.getStringValue(jd, "firstPicId"));
                                                mImageName.add("");
                                            }
                                            frag.mAdView.setImageResources(mImageUrl, mImageName, frag.mAdCycleViewListener);


                                        }

                                        // The header is attached whenever hasAd is set, even if
                                        // body2List gave no images.
                                        frag.dataList.addHeaderView(frag.adSection);
                                    }



                                    if (AppContext.Yes.equalsIgnoreCase(JSONUtil.getStringValue(data1, "hasRecommand"))) {

                                        if (list.body3List != null && list.body3List.length() > 0) {

                                            // First occurrence wins: if two recommendations share
                                            // planId "7", only the first becomes a row.
                                            for (int i = 0; i < list.body3List.length(); i++) {

                                                JSONObject obj = list.body3List.getJSONObject(i);
                                                String planId = JSONUtil.getStringValue(obj, "planId");
                                                if (!frag.typeIds.contains(planId)) {
                                                    frag.typeIds.add(planId);
                                                    frag.ALL_DATA.add(obj);
                                                }
                                            }
                                        }
                                    }





                                    // Either branch broadcasts the plan id, with "" when there is
                                    // no plan, so receivers always learn the current state after a
                                    // rebuild.
                                    if (AppContext.Yes.equalsIgnoreCase(JSONUtil.getStringValue(data1, "hasPlan"))) {
                                        JSONObject data = list.body4List.getJSONObject(0);
                                        frag.planId = JSONUtil.getStringValue(data, "planId");
                                        Intent intent = new Intent();
                                        intent.setAction("com.ixlevan.qqq.myPlanId");
                                        intent.putExtra("planId", frag.planId);
                                        frag.getActivity().sendBroadcast(intent);


                                        if (!frag.alertProcessed) {
                                            // Alerts when the plan has started without movement or
                                            // the user is in a city outside the plan; if both
                                            // hold, the no-movement message is chosen.
                                            if (AppContext.Yes.equalsIgnoreCase(JSONUtil.getStringValue(data, "noMOve")) || StringUtil.isNotEmpty(JSONUtil.getStringValue(data, "cityOutOfPlan"))) {

                                                String desc = "";
                                                if (AppContext.Yes.equalsIgnoreCase(JSONUtil.getStringValue(data, "noMOve")))
                                                    desc = "您的旅行计划已经开始了，您还没有出发，需要现在修改旅游计划吗？";
                                                else
                                                    desc = "您走的路线和规划的不一样，需要现在修改旅游计划吗？";

                                                frag.alertProcessed = true;
                                                final CustomAlertDialog dialog = new CustomAlertDialog(frag.getActivity(), R.layout.popup_alert, "友情提醒", desc, "马上处理", "忽略不管");
                                                dialog.setOnPositiveListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {

                                                        dialog.dismiss();
                                                        // The positive choice opens NewPlanActivity on the
                                                        // current plan id.
                                                        Intent i = new Intent(frag.getActivity(), NewPlanActivity.class);
                                                        i.putExtra("planId", frag.planId);

                                                        frag.getActivity().startActivity(i);

                                                    }
                                                });

                                                dialog.setOnNegativeListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();

                                                    }
                                                });

                                                dialog.show();
                                            }
                                        }

                                    }
                                    else {
                                        Intent intent = new Intent();
                                        intent.setAction("com.ixlevan.qqq.myPlanId");
                                        intent.putExtra("planId", "");
                                        frag.getActivity().sendBroadcast(intent);


                                    }


                                // A fresh adapter over ALL_DATA is set on every page-1 rebuild.
                                frag.dataAdapter = new RecommandItemAdapter(frag.getActivity(), frag.ALL_DATA);

                                frag.dataList.setAdapter(frag.dataAdapter);
                            }
                            else {
                                // Later pages take their rows from body1List, not body3List, with
                                // the same planId check.
                                for (int i = 0; i < list.body1List.length(); i++) {
                                    JSONObject obj = list.body1List.getJSONObject(i);
                                    String planId = JSONUtil.getStringValue(obj, "planId");
                                    if (!frag.typeIds.contains(planId)) {
                                        frag.typeIds.add(planId);
                                        frag.ALL_DATA.add(obj);
                                    }
                                }
                            }




                            // Example: page 1 succeeds, so d_page and loadedPage become 2;
                            // load-more then requests page 2 and leaves both at 3.
                            frag.dataAdapter.notifyDataSetChanged();
                            frag.d_page++;
                            frag.loadedPage = frag.d_page;
                        } else {

                            // An empty body1List keeps the current rows; only a load-more reply
                            // shows the all-loaded toast, page 1 stays silent.
                            if(frag.d_page>1)
                                Toast.makeText(frag.getActivity(), "已经显示全部了", Toast.LENGTH_SHORT).show();


                        }
                    }
                    // Ends the load-more footer whether or not the status was success.
                    frag.dataList.hideFooterView();

                }
            } catch (Exception e) {
                // Any exception while parsing or building still ends the footer and redraws the
                // rows, showing a failure toast if the fragment is still attached.
                e.printStackTrace();
                if (frag != null && frag.dataList != null) {
                    frag.dataList.hideFooterView();
                    if (frag.dataAdapter != null)
                        frag.dataAdapter.notifyDataSetChanged();
                    if (frag.getActivity() != null)
                        Toast.makeText(frag.getActivity(), "加载失败", Toast.LENGTH_SHORT).show();
                }

            }
        }
    }


    /**
     * Opens the item behind a tapped ad: position indexes existedBody2 and its type picks the
     * screen. Travel items get the id under "planId" and the others under "id"; adverts open the
     * web view on the ad's url, and any other type does nothing.
     */
    private ImageCycleView.ImageCycleViewListener mAdCycleViewListener = new ImageCycleView.ImageCycleViewListener() {

        @Override
        public void onImageClick(int position, View imageView) {



            JSONObject ad = JSONUtil.getJSONObject(existedBody2, position);
            String type = JSONUtil.getStringValue(ad, "type");
            String contentId = JSONUtil.getStringValue(ad, "contentId");
            Intent i = null;
            if (AppContext.Type_LocRes.equalsIgnoreCase(type)) {
                i = new Intent(getActivity(), LocalResDetailActivity.class);
                i.putExtra("id", contentId);
            }
            else if (AppContext.Type_Activity.equalsIgnoreCase(type)) {
                i = new Intent(getActivity(), EventDetailActivity.class);
                i.putExtra("id", contentId);
            }

            else if (AppContext.Type_Travel.equalsIgnoreCase(type)) {
                i = new Intent(getActivity(), TravelDetailActivity.class);
                i.putExtra("planId", contentId);
            }

            else if (AppContext.Type_Scenery.equalsIgnoreCase(type)) {
                i = new Intent(getActivity(), SceneryReplyActivity.class);
                i.putExtra("id", contentId);
            }

            else if (AppContext.Type_Advertisment.equalsIgnoreCase(type)) {
                i = new Intent(getActivity(), WebViewActivity.class);
                i.putExtra("title", "广而告之");
                i.putExtra("url", JSONUtil.getStringValue(ad,"url"));
            }






            if (i != null)
                startActivity(i);

        }

        @Override
        public void displayImage(String imageURL, ImageView imageView) {

            // Images load through the shared ImageLoader with the application's display options.
            ImageLoader.getInstance().displayImage(imageURL, imageView, QQQApplication.options);

        }


    };

    @Override
    public void showRefreshButtom(boolean show) {

    }


    /**
     * Requests whatever page d_page holds; after a success that is the page following the last one
     * loaded.
     */
    @Override
    public void onLoadingMore() {

        Log.d("onLoadingMore", "onLoadingMore.....");

        loadData();
    }
}
