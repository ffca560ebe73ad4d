/*
 * Shows a paged list of followers for a target whose id and type arrive in the intent. loadData
 * posts targetId, type and the current page, and the handler appends returned rows to ALL_DATA,
 * builds the adapter on the first page and moves d_page on. An empty first page shows the no-data
 * view, while an empty later page only shows a toast. RefreshListView calls onLoadingMore to fetch
 * the next page and showRefreshButtom to toggle the refresh view.
 */
package com.ixlevan.qqq.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.adapter.UserInfoAdapter;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.view.OnRefreshListener;
import com.ixlevan.qqq.view.RefreshListView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

/**
 * 关注名单
 * 
 */
public class FocusActivity extends QQQActivity implements OnRefreshListener {

	RefreshListView dataList;
	UserInfoAdapter adapter;
	RelativeLayout no_data, refresh;
	TextView title;
	RelativeLayout prev;
	RelativeLayout moreFunc;
	ImageView funcImg;
	String type = "";
	String targetId = "";

	/**
	 * The adapter is built over this same list, so rows appended here appear after
	 * notifyDataSetChanged.
	 */
	LinkedList<JSONObject> ALL_DATA = new LinkedList<JSONObject>();
	/**
	 * The next page to request; it moves on only after a successful, non-empty reply.
	 */
	int d_page = 1;

	View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.h_previous:
				FocusActivity.this.finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("FocusActivity", "onCreate");
		setContentView(R.layout.activity_focus_list);
		initView();
		type = getIntent().getStringExtra("type");
		targetId = getIntent().getStringExtra("targetId");
		currentActivity = FocusActivity.class;

		loadData();
	}

	private void initView() {

		prev = (RelativeLayout) findViewById(R.id.h_previous);
		title = (TextView) findViewById(R.id.h_txt);
		moreFunc = (RelativeLayout) findViewById(R.id.h_func);
		funcImg = (ImageView) findViewById(R.id.funcimg);
		dataList = (RefreshListView) findViewById(R.id.datalist);
		refresh = (RelativeLayout) findViewById(R.id.refresh);
		no_data = (RelativeLayout) findViewById(R.id.no_data);
		title.setText("关注者名单");

		prev.setOnClickListener(onClick);

		dataList.setOnRefreshListener(this);
	}

	static class MyHandler extends Handler {
		WeakReference<FocusActivity> mActivityReference;

		MyHandler(FocusActivity activity) {
			mActivityReference = new WeakReference<FocusActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final FocusActivity activity = mActivityReference.get();
			if (activity != null) {
				try {
					String response = (String) msg.obj;
					RespData list = HttpConnectionUtil.parseDataStr(response);
					Log.d("focusHandler", "handler ");
					// On any other status nothing changes and d_page stays put, so the next load
					// asks for the same page again.
					if (AppContext.Success.equalsIgnoreCase(list.status)) {
						if (list.body1List != null && list.body1List.length() > 0) {
							for (int i = 0; i < list.body1List.length(); i++) {
								activity.ALL_DATA.add(list.body1List.getJSONObject(i));
							}
							// The adapter is created only for the first page; a later page is
							// reached only after that, so the adapter is never null below.
							if (activity.d_page == 1) {
								activity.adapter = new UserInfoAdapter(activity, activity.ALL_DATA);
								activity.dataList.setAdapter(activity.adapter);

							}
							activity.adapter.notifyDataSetChanged();
							activity.d_page++;// 开始下一个下载 准备
							activity.dataList.setVisibility(View.VISIBLE);
							activity.no_data.setVisibility(View.GONE);
						} else {
							if (activity.d_page == 1) {
								activity.dataList.setVisibility(View.GONE);
								activity.no_data.setVisibility(View.VISIBLE);
							} else {
								Toast.makeText(activity, "已经显示全部了", Toast.LENGTH_SHORT).show();
							}
						}

					}

				} catch (Exception e1) {
					// Rows added before a parse failure stay in ALL_DATA, but d_page is not
					// advanced.
					e1.printStackTrace();
				}

			}

		}
	}

	private void loadData() {
		// Requesting the first page clears old rows first and refreshes any existing adapter so it
		// does not show them.
		if (d_page == 1) {

			ALL_DATA.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

		}
		String url = AppContext.URL_Host + "getFocusList";
		Map<String, String> params = new HashMap<String, String>();
		// Missing intent extras are sent as empty strings.
		params.put("targetId", targetId != null ? targetId : "");
		params.put("type", type != null ? type : "");
		params.put("page", d_page + "");
		HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
		conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(FocusActivity.this));

	}

	@Override
	public void onLoadingMore() {
		loadData();
	}

	@Override
	public void showRefreshButtom(boolean show) {
		if (show) {
			refresh.setVisibility(View.VISIBLE);
		} else {
			refresh.setVisibility(View.GONE);

		}
	}

}
