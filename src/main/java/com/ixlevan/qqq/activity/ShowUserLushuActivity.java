/*
 * Shows one user's travel plans or sceneries in a grid, loaded page by page from the server.
 * onCreate takes the user from the intent extras, or from config when no id is passed, and then
 * calls loadUserLushu. loadUserLushu posts showUserId and page to one of two endpoints, chosen by
 * showType. MyHander gets the reply, appends its rows to ALL_DATA, builds the adapter on page 1
 * and advances page. Switching tabs resets page to 1 and reloads, and lifting a finger at the very
 * bottom of the scroll view requests the next page.
 */
package com.ixlevan.qqq.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.adapter.TravelItemAdapter;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.ElasticScrollView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class ShowUserLushuActivity extends QQQActivity {
	GridView dlist;

	LinearLayout loading;
	RelativeLayout noData;
	TextView title;
	RelativeLayout previous;
	/**
	 * Page counter of this screen instance. onCreate and each
	 * tab switch reset it to 1, and the handler reads and advances it through the activity.
	 */
	int page = 1;
	TravelItemAdapter sm_adapter;
	View line1,line2;
	ElasticScrollView dataList;
	LinearLayout ll;
	String showUserId;
	String showUserName;
	RelativeLayout allPlan, allScenery;
	TextView allPlanTxt, allSceneryTxt;
	String showType = "";
	/**
	 * Rows behind the grid. The adapter built on page 1 wraps this same list, so later appends
	 * show after notifyDataSetChanged, and a grid position is used directly as an index here.
	 */
	LinkedList<JSONObject> ALL_DATA = new LinkedList<JSONObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userlushu);
		Intent i = this.getIntent();
		showUserId = i.getStringExtra("showUserId");
		showUserName = i.getStringExtra("showUserName");
		// With no showUserId extra, the screen shows the user id and nickname stored in config
		// instead.
		if(StringUtil.isNullOrEmpty(showUserId)){
			showUserId = this.getConfigValue(AppContext.Config_UserId);
			showUserName = this.getConfigValue(AppContext.User_NickName);
		}
		
	
		Log.d("ShowUserLushuActivity", "showUserId="+showUserId);
		
		initAllFields();
		currentActivity = ShowUserLushuActivity.class;
		
		// Start from the first page.
		page = 1;
		// The first request goes to the plan endpoint, since loadUserLushu picks the scenery URL
		// only for Type_Scenery.
		showType = AppContext.Type_Travel;
		loadUserLushu();
	}

	private void initAllFields() {
		previous = (RelativeLayout) findViewById(R.id.h_back);
		layoutInflater = LayoutInflater.from(this);
		title = (TextView) findViewById(R.id.h_txt);
		dataList = (ElasticScrollView) findViewById(R.id.datalist);
		ll = (LinearLayout) findViewById(R.id.ll);
		
		dlist = (GridView) findViewById(R.id.userls_list);
		loading = (LinearLayout) findViewById(R.id.loading);
		noData = (RelativeLayout) findViewById(R.id.no_data);
		allPlan = (RelativeLayout) findViewById(R.id.userls_plan);
		allScenery = (RelativeLayout) findViewById(R.id.userls_scenery);

		allPlanTxt = (TextView) findViewById(R.id.userls_plan_txt);
		allSceneryTxt = (TextView) findViewById(R.id.userls_scenery_txt);
		line1 = findViewById(R.id.line1);
		line2 = findViewById(R.id.line2);
		title.setText(StringUtil.getShowName(showUserName) + "的足迹");
		previous.setOnClickListener(onClick);
		allPlan.setOnClickListener(onClick);
		allScenery.setOnClickListener(onClick);
		

		dataList.setOnTouchListener(new View.OnTouchListener() {
			private int lastY = 0;

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Read on finger release, so the check below uses the scroll position at the
					// end of the gesture.
					lastY = dataList.getScrollY();

					// Bottom is reached when the scroll offset equals content height minus
					// viewport height. For example, with ll at 2000 px and dataList at 800 px,
					// only scrollY 1200 loads more, and 1199 does nothing.
					if (lastY == (ll.getHeight() - dataList.getHeight())) {
						loading.setVisibility(View.VISIBLE);
						loadUserLushu();
					}
				}
				// Returning false leaves the event to the scroll view, so normal scrolling still
				// works.
				return false;
			}

		});
		dlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject obj = ALL_DATA.get(position);
				Log.d("click", position + ", " +  obj.toString());
				
				String planId = JSONUtil.getStringValue(obj, "planId");
				// A row with no planId opens the scenery screen with its id, and any other row
				// opens the plan detail with its planId.
				if (StringUtil.isNullOrEmpty(planId)) {
					// 风景详情
					Intent i = new Intent(getApplicationContext(), SceneryReplyActivity.class);
					i.putExtra("id", JSONUtil.getStringValue(obj, "id"));
					
					startActivity(i);

				} else {
					Intent i = new Intent(getApplicationContext(), TravelDetailActivity.class);
					i.putExtra("planId", planId);
					
					startActivity(i);
					
				}
			}

		});


	}

	View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.h_back:
				ShowUserLushuActivity.this.finish();
				break;
			case R.id.userls_plan:
				// Only a real tab change reloads; tapping the active tab again does nothing.
				if (!AppContext.Type_Travel.equalsIgnoreCase(showType)) {
					allPlanTxt.setTextColor(getResources().getColor(R.color.head_orange));
					allSceneryTxt.setTextColor(getResources().getColor(R.color.black_txt));
					showType = AppContext.Type_Travel;
					line1.setBackgroundColor(getResources().getColor(R.color.head_orange));
					line2.setBackgroundColor(getResources().getColor(R.color.white));
					// Resetting to 1 makes loadUserLushu clear the old tab's rows before the new
					// request.
					page = 1;
					loadUserLushu();
				}
				break;
			case R.id.userls_scenery:
				if (!AppContext.Type_Scenery.equalsIgnoreCase(showType)) {
					allPlanTxt.setTextColor(getResources().getColor(R.color.black_txt));
					allSceneryTxt.setTextColor(getResources().getColor(R.color.head_orange));
					line2.setBackgroundColor(getResources().getColor(R.color.head_orange));
					line1.setBackgroundColor(getResources().getColor(R.color.white));
					
					showType = AppContext.Type_Scenery;
					page = 1;
					loadUserLushu();
				}
				break;

			default:
				break;
			}

		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ALL_DATA.clear();
		dataList = null;
	}

	private void loadUserLushu() {
		// On the first page the list is emptied and the adapter notified, so the grid is blank
		// until the reply arrives.
		if (page == 1) {
			ALL_DATA.clear();
			if (sm_adapter != null)
				sm_adapter.notifyDataSetChanged();
		}
		// The handler dismisses this dialog through closeProcessingDialog when the reply arrives.
		processingDialog = this.createLoadingDialog(this, "处理中。。。");
		processingDialog.show();

		Map<String, String> params = new HashMap<String, String>();
		params.put("showUserId", this.showUserId);
		
		params.put("page", "" + page);
		String urlAllLushu = AppContext.URL_Host + "showUserLushuAndFengGuang";
		
		String url = "";
		// The comparison ignores case; any showType other than Type_Scenery uses the plan
		// endpoint.
		if (showType.equalsIgnoreCase(AppContext.Type_Scenery)) {
			url = AppContext.URL_Host + "showUserScenery";
		} else {
			url = AppContext.URL_Host + "showUserLushu";
		}

		HttpConnectionUtil conn = new HttpConnectionUtil(this.getApplicationContext());
		// The reply is delivered to MyHander, which holds the activity only weakly.
		conn.asyncConnect(url, HttpConnectionUtil.POST, params,	new MyHander(this));
	}

	/**
	 * The weak reference lets a finished activity be collected while a request is pending, and a
	 * reply that arrives after that is ignored.
	 */
	static class MyHander extends Handler {

		WeakReference<ShowUserLushuActivity> mActivityReference;

		MyHander(ShowUserLushuActivity activity) {
			mActivityReference = new WeakReference<ShowUserLushuActivity>(activity);

		}
		@Override
		public void handleMessage(Message msg) {
			final ShowUserLushuActivity activity = mActivityReference.get();
			
			try {
				if (activity != null) {

					Log.d("showUserLushu", "handler ");
					activity.closeProcessingDialog();
					
					String response = (String) msg.obj;
					RespData list = HttpConnectionUtil.parseDataStr(response);

					activity.loading.setVisibility(View.GONE);
					// A non-success status only closes the dialog and hides the footer loader, and
					// leaves page and the grid unchanged.
					if (AppContext.Success.equalsIgnoreCase(list.status)) {
						if (list.body1List != null && list.body1List.length() > 0) {
							for (int i = 0; i < list.body1List.length(); i++) {

								activity.ALL_DATA.add(list.body1List.getJSONObject(i));
							}
							// The adapter is created only on page 1, and later pages rely on that
							// existing adapter.
							if (activity.page == 1) {
								activity.dataList.setVisibility(View.VISIBLE);
								activity.noData.setVisibility(View.GONE);
								
								activity.sm_adapter = new TravelItemAdapter(activity, activity.ALL_DATA);
								activity.dlist.setAdapter(activity.sm_adapter);
							}
							activity.sm_adapter.notifyDataSetChanged();

							// page grows only when rows arrive, so an empty later page keeps the
							// counter and the next pull at the bottom asks for the same page
							// again.
							activity.page++;
						} else {
							// An empty first page swaps the grid for the no-data view, and an
							// empty later page leaves the grid as it is.
							if (activity.page == 1) {
								activity.noData.setVisibility(View.VISIBLE);
								activity.dataList.setVisibility(View.GONE);
							}
						}
					}
				}
			} catch (Exception e) {
				// Parse or JSON failures end here; the dialog was already closed before parsing,
				// so only the footer loader is hidden and a retry toast shown.
				Log.e("showUserLushu", "failed to handle response", e);
				if (activity != null) {
					activity.loading.setVisibility(View.GONE);
					Toast.makeText(activity, "加载失败，请重试", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
