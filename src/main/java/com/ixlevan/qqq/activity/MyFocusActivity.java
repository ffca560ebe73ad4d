/*
 * Shows the user's saved (收藏) items as a paged list with a swipe-to-delete menu, and a header
 * popup filters that list by category. loadData posts the current page number and filter to
 * getUserFocusList. The static MyHandler parses the reply on the main thread and appends rows to
 * ALL_DATA, the same list the adapter is bound to. Choosing a filter resets d_page to 1, so
 * loadData clears the list and bumps loadGen, and replies from the old filter are then ignored.
 * Tapping a row's delete item posts an updateFocus request, and the row leaves ALL_DATA when that
 * request succeeds.
 */
package com.ixlevan.qqq.activity;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.adapter.FocusItemAdapter;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.OnRefreshListener;
import com.ixlevan.qqq.view.RefreshSwipeMenuListView;
import com.ixlevan.qqq.view.SwipeMenu;
import com.ixlevan.qqq.view.SwipeMenuCreator;
import com.ixlevan.qqq.view.SwipeMenuItem;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

/**
 * 我的收藏
 */
public class MyFocusActivity extends QQQActivity implements OnRefreshListener {
    /**
     * List with load-more paging and a swipe menu on each row; it and no_data are shown in turn,
     * and no_data appears only when the first page comes back empty.
     */
    RefreshSwipeMenuListView dataList;
    FocusItemAdapter adapter;
    RelativeLayout no_data;
    LinearLayout func1;
    LinearLayout func2;
    TextView title;
    ImageView func1Img, func2Img;
    TextView func1Txt, func2Txt;

    /**
     * Filter sent as the type parameter; empty means every category, which the popup marks with
     * the 全部 check. subType only narrows Type_LocRes, to h or j, and every other filter sets it
     * back to empty.
     */
    String type = "";
    String subType = "";
    /**
     * Rows from every page loaded so far under the current filter, in arrival order. The adapter
     * wraps this same list, so rows are added and removed in place and then notifyDataSetChanged
     * is called, rather than the list being replaced.
     */
    LinkedList<JSONObject> ALL_DATA = new LinkedList<JSONObject>();

    /**
     * Next page to request, starting at 1. It advances only after a non-empty page is appended,
     * and setting it back to 1 is what makes loadData start the list over.
     */
    int d_page = 1;

    /**
     * Generation counter, bumped each time a page-1 load starts. Each load handler carries the
     * value that was current when it was sent, and a reply whose value no longer matches is
     * dropped. For example, a page-3 reply for 全部 sent at gen 1 is ignored if it arrives after
     * switching to 民宿 has raised the counter to 2.
     */
    int loadGen = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MyFocusActivity", "onCreate");
        setContentView(R.layout.activity_myfocus);
        // Views must be bound before loadData, because the load reply writes to dataList and
        // no_data.
        initView();
        currentActivity = MyFocusActivity.class;
        loadData();
    }


    /**
     * Binds the header (back button, title, filter button) and the list, then attaches a swipe
     * menu whose only item, at index 0, is the red 删除 button handled below.
     */
    private void initView() {
        root = (FrameLayout) findViewById(R.id.root);
        func1 = (LinearLayout) findViewById(R.id.h_func1);
        func1Img = (ImageView) findViewById(R.id.func1img);
        title = (TextView) findViewById(R.id.h_txt);
        func2 = (LinearLayout) findViewById(R.id.h_func2);
        func2Txt = (TextView) findViewById(R.id.func2txt);
        func2Img = (ImageView) findViewById(R.id.func2img);
        func1Img.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_previous));
        func2Img.setImageDrawable(this.getResources().getDrawable(R.drawable.down_orange));
        title.setText("我的收藏");
        func2Txt.setText("全部");

        func1.setVisibility(View.VISIBLE);
        func2.setVisibility(View.VISIBLE);
        func1.setOnClickListener(onClick);
        func2.setOnClickListener(onClick);

        dataList = (RefreshSwipeMenuListView) findViewById(R.id.datalist);
        no_data = (RelativeLayout) findViewById(R.id.no_data);
        func1.setOnClickListener(onClick);
        func2.setOnClickListener(onClick);
        dataList.setOnRefreshListener(this);

        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create the "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(dp2px(90));
                // set item title
                deleteItem.setTitle("删除");
                // set item title fontsize
                deleteItem.setTitleSize(18);
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        // set creator
        dataList.setMenuCreator(creator);

        // step 2. listener item click event
        dataList.setOnMenuItemClickListener(new RefreshSwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Index 0 is the delete item added by the menu creator. The request sends the
                // row's own type and targetId with action qf.
                switch (index) {
                    case 0:
                        JSONObject djson = ALL_DATA.get(position);
                        HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
                        Map<String, String> params = new HashMap<>();
                        params.put("type", JSONUtil.getStringValue(djson, "type"));
                        params.put("action", "qf");
                        params.put("targetId", JSONUtil.getStringValue(djson, "targetId"));
                        String url = AppContext.URL_Host + "updateFocus";
                        MyHandler updateHandler = new MyHandler(MyFocusActivity.this, "updateFocus");
                        // The handler keeps the row object itself, so that on success it removes
                        // exactly that entry from ALL_DATA.
                        updateHandler.target = djson;
                        conn.asyncConnect(url, HttpConnectionUtil.POST, params, updateHandler);
                        break;
                }
                return false;
            }
        });

        dataList.setSwipeDirection(1);
    }

    View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.h_func1:
                    MyFocusActivity.this.finish();
                    break;
                case R.id.h_func2:
                    // Builds a new filter popup on each tap. The current type and subType decide
                    // which option's check mark is shown, and picking an option rewrites the
                    // filter and reloads from page 1.
                    View popupView = layoutInflater.inflate(R.layout.popup_focus_filter, null);
                    mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    mPopupWindow.setFocusable(true);
                    mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
                    mPopupWindow.showAsDropDown(v);
                    RelativeLayout filter_all = (RelativeLayout) popupView.findViewById(R.id.filter_all);
                    RelativeLayout filter_house = (RelativeLayout) popupView.findViewById(R.id.filter_house);
                    RelativeLayout filter_job = (RelativeLayout) popupView.findViewById(R.id.filter_job);
                    RelativeLayout filter_event = (RelativeLayout) popupView.findViewById(R.id.filter_event);
                    RelativeLayout filter_travel = (RelativeLayout) popupView.findViewById(R.id.filter_travel);

                    ImageView all_selected = (ImageView) popupView.findViewById(R.id.all_selected);
                    ImageView house_selected = (ImageView) popupView.findViewById(R.id.house_selected);
                    ImageView job_selected = (ImageView) popupView.findViewById(R.id.job_selected);
                    ImageView event_selected = (ImageView) popupView.findViewById(R.id.event_selected);
                    ImageView travel_selected = (ImageView) popupView.findViewById(R.id.travel_selected);

                    // Checked in this order: empty type first, then Type_LocRes split by subType.
                    // A Type_LocRes filter with any other subType shows no check mark.
                    if (StringUtil.isNullOrEmpty(type)) {
                        all_selected.setVisibility(View.VISIBLE);
                    } else if (AppContext.Type_LocRes.equalsIgnoreCase(type) && "h".equalsIgnoreCase(subType)) {
                        house_selected.setVisibility(View.VISIBLE);
                    } else if (AppContext.Type_LocRes.equalsIgnoreCase(type) && "j".equalsIgnoreCase(subType)) {
                        job_selected.setVisibility(View.VISIBLE);
                    } else if (AppContext.Type_Activity.equalsIgnoreCase(type)) {
                        event_selected.setVisibility(View.VISIBLE);
                    } else if (AppContext.Type_Travel.equalsIgnoreCase(type)) {
                        travel_selected.setVisibility(View.VISIBLE);
                    }
                    if (filter_all != null) {
                        filter_all.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // d_page must be 1 before loadData runs, so that it clears
                                // ALL_DATA and advances loadGen instead of fetching a later page
                                // under the new filter.
                                d_page = 1;
                                type = "";
                                subType = "";
                                func2Txt.setText("全部");
                                closePopup();
                                loadData();

                            }
                        });
                    }
                    if (filter_house != null) {
                        filter_house.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                d_page = 1;
                                type = AppContext.Type_LocRes;
                                subType = "h";
                                func2Txt.setText("民宿");
                                closePopup();
                                loadData();

                            }
                        });
                    }

                    if (filter_job != null) {
                        filter_job.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                d_page = 1;
                                type = AppContext.Type_LocRes;
                                subType = "j";
                                func2Txt.setText("短工");
                                closePopup();
                                loadData();

                            }
                        });
                    }
                    if (filter_event != null) {
                        filter_event.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                d_page = 1;
                                type = AppContext.Type_Activity;
                                subType = "";
                                func2Txt.setText("活动");
                                closePopup();
                                loadData();

                            }
                        });
                    }
                    if (filter_travel != null) {
                        filter_travel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                d_page = 1;
                                type = AppContext.Type_Travel;
                                subType = "";
                                func2Txt.setText("旅程");
                                closePopup();
                                loadData();

                            }
                        });
                    }
                    break;
            }
        }
    };

    /**
     * Receives the reply to one request, either a list page (load) or a delete (updateFocus), as
     * chosen by type. It holds the activity only through a weak reference, so a finished activity
     * can be collected while a request is in flight, and the reply is then ignored.
     */
    static class MyHandler extends Handler {
        WeakReference<MyFocusActivity> mActivityReference;
        String type;
        JSONObject target;
        /**
         * Value of loadGen when this load was sent; it is not used for updateFocus replies.
         */
        int gen;

        MyHandler(MyFocusActivity activity, String type) {
            mActivityReference = new WeakReference<MyFocusActivity>(activity);
            this.type = type;
        }

        @Override
        public void handleMessage(Message msg) {
            final MyFocusActivity activity = mActivityReference.get();
            if (activity != null) {
                try {
                    String response = (String) msg.obj;
                    RespData list = HttpConnectionUtil.parseDataStr(response);
                    Log.d("focusHandler", "handler ");

                    if ("load".equalsIgnoreCase(type)) {
                        // A reply from an earlier filter or reset is discarded here, before it can
                        // hide the footer or touch ALL_DATA.
                        if (gen != activity.loadGen) {
                            return;
                        }
                        // The footer is hidden for every current load reply, whether or not its
                        // status is success.
                        activity.dataList.hideFooterView();
                        if (AppContext.Success.equalsIgnoreCase(list.status)) {
                            if (list.body1List != null && list.body1List.length() > 0) {
                                for (int i = 0; i < list.body1List.length(); i++) {
                                    activity.ALL_DATA.add(list.body1List.getJSONObject(i));
                                }
                                // A new adapter is created only for the first page; later pages
                                // reuse it, because it already wraps ALL_DATA.
                                if (activity.d_page == 1) {
                                    activity.adapter = new FocusItemAdapter(activity, activity.ALL_DATA);
                                    activity.dataList.setAdapter(activity.adapter);
                                }
                                activity.adapter.notifyDataSetChanged();
                                activity.d_page += 1;
                                activity.dataList.setVisibility(View.VISIBLE);
                                activity.no_data.setVisibility(View.GONE);
                            } else {
                                if (activity.d_page == 1) {//如果加载第一页无数据
                                    activity.dataList.setVisibility(View.GONE);
                                    activity.no_data.setVisibility(View.VISIBLE);
                                } else {
                                    Toast.makeText(activity, "已经显示全部了", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    } else if ("updateFocus".equalsIgnoreCase(type)) {
                        if (AppContext.Success.equalsIgnoreCase(list.status)) {
                            // The row leaves ALL_DATA only once the server confirms the removal.
                            activity.ALL_DATA.remove(target);
                            activity.adapter.notifyDataSetChanged();
                        }
                    }
                } catch (Exception jex) {
                    // Parse or JSON errors only print a stack trace, and the list is left as it
                    // was.
                    jex.printStackTrace();
                }
            }
        }
    }

    /**
     * Requests page d_page under the current type and subType. On page 1 it first empties ALL_DATA
     * and refreshes the adapter, so the old rows disappear at once and the new first page replaces
     * them instead of joining them.
     */
    private void loadData() {
        if (d_page == 1) {
            loadGen++;
            ALL_DATA.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        String url = AppContext.URL_Host + "getUserFocusList";
        Map<String, String> params = new HashMap<>();
        params.put("page", d_page + "");
        params.put("type", type);
        params.put("subType", subType);
        HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
        MyHandler loadHandler = new MyHandler(this, "load");
        loadHandler.gen = loadGen;
        conn.asyncConnect(url, HttpConnectionUtil.POST, params, loadHandler);
    }

    /**
     * Converts density-independent pixels to pixels for this screen, truncating the result; for
     * example, 90 dp on a density-2.0 display gives 180 px for the delete button width.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getApplicationContext().getResources().getDisplayMetrics());
    }

    @Override
    public void onLoadingMore() {
        loadData();
    }

    @Override
    public void showRefreshButtom(boolean show) {

    }
}
