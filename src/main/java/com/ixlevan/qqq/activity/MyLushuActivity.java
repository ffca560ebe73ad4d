/*
 * Lists the signed-in user's travel plans or scenery posts in a grid, fetched from the server one
 * page at a time, with two tabs choosing which endpoint is queried. onResume and tab switches set
 * page to 1 and call loadUserData. It clears ALL_DATA for a first page, shows a loading dialog and
 * posts showUserId and page asynchronously. MyHander then appends the returned rows, builds the
 * adapter on the first page and advances page. A touch released at the bottom of the scroll view
 * requests the next page. Tapping a row opens a detail screen chosen by whether the row carries a
 * planId.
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
import android.widget.FrameLayout;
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

/**
 * Shows a user's travel plans (行程) and scenery posts, switchable by tab.
 *
 */
public class MyLushuActivity extends QQQActivity {

	RelativeLayout previous, allPlan, allScenery, noData;
	TextView title, allPlanTxt, allSceneryTxt;
	ElasticScrollView dataList;
	GridView dlist;
	LinearLayout loading, ll;
	TravelItemAdapter sm_adapter;
	View line1, line2;

	/**
	 * showType selects the endpoint in loadUserData and the empty-state prompt in the handler; it
	 * is always compared case-insensitively against the AppContext type constants.
	 */
	String showUserId = "", showType = "";	// showType = Type_Travel / Type_Scenery

	/**
	 * Rows gathered across all loaded pages; grid positions are used directly as indexes into this
	 * list in onItemClick.
	 */
	LinkedList<JSONObject> ALL_DATA = new LinkedList<JSONObject>();

	/**
	 * Next page number to request. Being static, it is shared by every instance of this activity.
	 * The handler increments it only after a non-empty page arrives, so an empty, failed or
	 * non-success response leaves it unchanged.
	 */
	static int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mylushu);

		showUserId = getConfigValue(AppContext.Config_UserId);
		Log.d(MyLushuActivity.class.getSimpleName(), "showUserId=" + showUserId);

		initAllFields();
		currentActivity = MyLushuActivity.class;
		// Reset here because the static value can still hold the count left by an earlier
		// instance.
		page = 1;
		showType = AppContext.Type_Travel;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// reload the data from the first page each time the activity resumes
		page = 1;
		// onResume also runs right after onCreate, so the first load of each visit happens here
		// rather than in onCreate.
		loadUserData();
	}

	private void initAllFields() {
		root = (FrameLayout) findViewById(R.id.root);
		previous = (RelativeLayout) findViewById(R.id.h_back);
		layoutInflater = LayoutInflater.from(this);

		title = (TextView) findViewById(R.id.h_txt);
		dataList = (ElasticScrollView) findViewById(R.id.datalist);
		ll = (LinearLayout) findViewById(R.id.ll);
		dlist = (GridView) findViewById(R.id.myls_list);
		loading = (LinearLayout) findViewById(R.id.loading);

		allPlan = (RelativeLayout) findViewById(R.id.myls_plan);
		allScenery = (RelativeLayout) findViewById(R.id.myls_scenery);
		allPlanTxt = (TextView) findViewById(R.id.myls_plan_txt);
		allSceneryTxt = (TextView) findViewById(R.id.myls_scenery_txt);
		line1 = findViewById(R.id.line1);
		line2 = findViewById(R.id.line2);
		// shown instead of the list when there is no data
		noData = (RelativeLayout) findViewById(R.id.no_data);

		title.setText("我的足迹");
		previous.setOnClickListener(onClick);
		allPlan.setOnClickListener(onClick);
		allScenery.setOnClickListener(onClick);
		dataList.setOnTouchListener(new View.OnTouchListener() {
			private int lastY = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					lastY = dataList.getScrollY();
					// scrolled to the bottom: load the next page
					if ((int) lastY == (int) (ll.getHeight() - dataList.getHeight())) {
						loading.setVisibility(View.VISIBLE);
						loadUserData();
					}
				}
				// Returning false lets the scroll view still handle the touch itself, so scrolling
				// keeps working.
				return false;
			}
		});
		dlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked position indexes ALL_DATA, which holds every page loaded so far in
				// arrival order.
				JSONObject obj = ALL_DATA.get(position);
				Log.d("click", position + ", " + obj.toString());
				String planId = JSONUtil.getStringValue(obj, "planId");
				Intent i;
				if (StringUtil.isNullOrEmpty(planId)) {
					// planId does not exist it is a 'Scenery'
					i = new Intent(getApplicationContext(), SceneryReplyActivity.class);
					// JSONObject id is called 'id'
					i.putExtra("id", JSONUtil.getStringValue(obj, "id"));
				} else {
					i = new Intent(getApplicationContext(), TravelDetailActivity.class);
					i.putExtra("planId", planId);
				}
				startActivity(i);
			}
		});
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		ALL_DATA.clear();
		dataList = null;
	}

	private void loadUserData() {
		// Clearing before the request makes the grid empty right away when switching tabs or
		// resuming, before the first page comes back.
		if (page == 1) {
			ALL_DATA.clear();
			if (sm_adapter != null)
				sm_adapter.notifyDataSetChanged();
		}

		// The handler closes this dialog as soon as any response arrives for a live activity.
		processingDialog = createLoadingDialog(MyLushuActivity.this, "加载中...");
		processingDialog.show();
		Map<String, String> params = new HashMap<String, String>();
		params.put("showUserId", showUserId);
		params.put("page", "" + page);

		String url = "";
		if (AppContext.Type_Travel.equalsIgnoreCase(showType))
			url = AppContext.URL_Host + "showUserLushu";
		else url = AppContext.URL_Host + "showUserScenery";

		HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
		// The response is delivered to a new MyHander, which holds only a weak reference to this
		// activity.
		conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHander(this));
	}

	View.OnClickListener onClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.myls_plan:
				// Clicking the tab that is already active does nothing, so no reload or reset
				// happens.
				if (!AppContext.Type_Travel.equalsIgnoreCase(showType)) {
					allPlanTxt.setTextColor(getResources().getColor(R.color.head_orange));
					allSceneryTxt.setTextColor(getResources().getColor(R.color.black_txt));
					line1.setBackgroundColor(getResources().getColor(R.color.head_orange));
					line2.setBackgroundColor(getResources().getColor(R.color.white));
					showType = AppContext.Type_Travel;
					page =1;
					loadUserData();
				}
				break ;
			case R.id.myls_scenery:
				if (!AppContext.Type_Scenery.equalsIgnoreCase(showType)) {
					allPlanTxt.setTextColor(getResources().getColor(R.color.black_txt));
					allSceneryTxt.setTextColor(getResources().getColor(R.color.head_orange));
					line1.setBackgroundColor(getResources().getColor(R.color.white));
					line2.setBackgroundColor(getResources().getColor(R.color.head_orange));
					showType = AppContext.Type_Scenery;
					page =1;
					loadUserData();
				}
				break ;
			case R.id.h_back:
				finish();
				break ;
			default:
				break ;
			}
		}
	};
	
	/**
	 * Static and holding a WeakReference, so a pending request does not keep a destroyed activity
	 * reachable. If the activity has been collected, the response is ignored.
	 */
	static class MyHander extends Handler {
		WeakReference<MyLushuActivity> mActivityReference;
		MyHander(MyLushuActivity activity) {
			mActivityReference = new WeakReference<MyLushuActivity>(activity);
		}
		
		public void handleMessage(android.os.Message msg) {
			final MyLushuActivity activity = mActivityReference.get();
			try {
				if (activity != null) {
					Log.d("showUserLushu", "handler ");
					activity.closeProcessingDialog();
					String response = (String) msg.obj;
					RespData list = HttpConnectionUtil.parseDataStr(response);
					activity.loading.setVisibility(View.GONE);
					// A status other than Success only hides the footer spinner; no rows are added
					// and page stays the same.
					if (AppContext.Success.equalsIgnoreCase(list.status)) {
						if (list.body1List != null && list.body1List.length() > 0){
							for (int i=0; i<list.body1List.length(); i++)
								activity.ALL_DATA.add(list.body1List.getJSONObject(i));

							// The adapter is created only for the first page. Later pages append
							// to the same ALL_DATA and rely on notifyDataSetChanged below.
							if (MyLushuActivity.page == 1) {
								activity.dataList.setVisibility(View.VISIBLE);
								activity.noData.setVisibility(View.GONE);
								activity.sm_adapter = new TravelItemAdapter(activity, activity.ALL_DATA);
								activity.dlist.setAdapter(activity.sm_adapter);
							}
							activity.sm_adapter.notifyDataSetChanged();
							MyLushuActivity.page++;
						} else if (MyLushuActivity.page == 1) {
							activity.noData.setVisibility(View.VISIBLE);
							activity.dataList.setVisibility(View.GONE);
							TextView popup_no_data_city2 = (TextView) activity.findViewById(R.id.popup_no_data_city2);
							if (AppContext.Type_Travel.equalsIgnoreCase(activity.showType)) {
								popup_no_data_city2.setText("点这规划旅程吧~");
							}
							else if (AppContext.Type_Scenery.equalsIgnoreCase(activity.showType)) {
								popup_no_data_city2.setText("点这发一篇吧~");
							}
							else popup_no_data_city2.setText(" ");
							
							popup_no_data_city2.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// showType is read when the prompt is tapped, not when the
									// listener was set, so the target screen follows the tab
									// active at tap time.
									if (AppContext.Type_Travel.equalsIgnoreCase(activity.showType)) {
										Intent i = new Intent(activity, NewPlanActivity.class);
										activity.startActivity(i);
									}
									else if (AppContext.Type_Scenery.equalsIgnoreCase(activity.showType)) {
										Intent i = new Intent(activity, PublishSceneryActivity.class);
										i.putExtra("publishType", AppContext.Type_Scenery);
										activity.startActivity(i);
									}
								}
							});
						} else {
							Toast.makeText(activity, "已显示全部", Toast.LENGTH_SHORT).show();
						}
					}
				}
			} catch (Exception e) {
				// Covers parse and JSON errors thrown above: the footer is hidden and a failure
				// toast is shown unless the activity is finishing.
				Log.e("showUserLushu", "handler", e);
				if (activity != null) {
					activity.loading.setVisibility(View.GONE);
					if (!activity.isFinishing())
						Toast.makeText(activity, "加载失败", Toast.LENGTH_SHORT).show();
				}
			}
		};
	};

}
