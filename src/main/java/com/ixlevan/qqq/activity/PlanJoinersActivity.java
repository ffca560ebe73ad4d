/*
 * Shows the people who have joined a plan, fetched again from the server each time the screen
 * resumes. onCreate reads the plan id and a team flag from the launching intent and sets up the
 * header. onResume empties ALL_DATA and calls loadData, which posts planId asynchronously and
 * hands the reply to MyHander. The handler fills ALL_DATA from the response body and attaches a
 * new PlanJoinerAdapter, or shows the empty-state view when the body has no rows. The group-chat
 * button appears only when the team flag contains AppContext.Yes, and it opens GroupChatActivity
 * for this plan.
 */
package com.ixlevan.qqq.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.adapter.PlanJoinerAdapter;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

/**
 * 所有的队友
 *
 */
public class PlanJoinersActivity extends QQQActivity {
	RelativeLayout h_back;
	TextView h_txt;
	RelativeLayout tj_chat;
	ImageView funcImg;
	FrameLayout root;

	ListView dlist;
	PlanJoinerAdapter adapter;
	String planId = "";
	RelativeLayout no_data;
	String myTeam;

	/**
	 * Rows behind the list, shared between onResume, which empties it, and the handler, which
	 * fills it.
	 */
	LinkedList<JSONObject> ALL_DATA = new LinkedList<JSONObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_travel_joiner);

		Intent i = getIntent();
		planId = i.getStringExtra("planId");
		myTeam = i.getStringExtra("myTeam");
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Emptying the list before each reload keeps rows from doubling on every resume, and
		// notifying the adapter stops old rows from showing while the request runs.
		ALL_DATA.clear();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		loadData();
	}

	private void initView() {
		this.h_back = (RelativeLayout) findViewById(R.id.h_previous);
		this.h_txt = (TextView) findViewById(R.id.h_txt);
		this.tj_chat = (RelativeLayout) findViewById(R.id.h_func);
		this.funcImg = (ImageView) findViewById(R.id.funcimg);
		this.root = (FrameLayout) findViewById(R.id.tj_root);
		this.dlist = (ListView) findViewById(R.id.tj_list);
		no_data = (RelativeLayout) findViewById(R.id.no_data);

		this.h_txt.setText("全部队友");
		// The flag is null-checked before contains; when it is absent or lacks AppContext.Yes, the
		// chat button is hidden.
		if (StringUtil.isNotEmpty(myTeam)&&myTeam.contains(AppContext.Yes)) {
			funcImg.setImageResource(R.drawable.groupchat2);	
		}else{
			this.tj_chat.setVisibility(View.GONE);
		}

		this.h_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		this.tj_chat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						GroupChatActivity.class);
				i.putExtra("type", AppContext.Type_Travel);
				i.putExtra("groupId", planId);
				startActivity(i);
				overridePendingTransition(R.anim.alphain, R.anim.alphout);
			}
		});
	}

	private void loadData() {
		String url = AppContext.URL_Host + "getPlanJoiner";
		Map<String, String> params = new HashMap<String, String>();
		params.put("planId", planId);
		// get all joiners from server side
		new HttpConnectionUtil(getApplicationContext()).asyncConnect(url,
				HttpConnectionUtil.POST, params, new MyHander(this));
	}

	/**
	 * The handler is static and holds the activity weakly, so a pending reply does not keep a
	 * closed screen alive; if the activity is gone, the reply is dropped.
	 */
	static class MyHander extends Handler {
		WeakReference<PlanJoinersActivity> mActivityReference;

		MyHander(PlanJoinersActivity activity) {
			mActivityReference = new WeakReference<PlanJoinersActivity>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			PlanJoinersActivity activity = mActivityReference.get();
			if (activity != null) {
				String response = (String) msg.obj;
				try {
					RespData list = HttpConnectionUtil
							.parseDataStr(response);
					Log.d("getTravelJoiner", "handler ");
					// A reply whose status is not success changes neither the list nor the
					// empty-state view.
					if (AppContext.Success.equalsIgnoreCase(list.status)) {
						if (null != list.body1List && list.body1List.length() > 0) {
							for (int i = 0; i < list.body1List.length(); i++) {
								activity.ALL_DATA.add(list.body1List.getJSONObject(i));
							}
							// Every successful reply builds a new adapter over the same ALL_DATA
							// list.
							activity.adapter = new PlanJoinerAdapter(activity,
									activity.ALL_DATA);
							activity.dlist.setAdapter(activity.adapter);
							activity.adapter.notifyDataSetChanged();
						} else {
							activity.no_data.setVisibility(View.VISIBLE);
						}
					}

				} catch (Exception e) {
					// Parse or JSON failures are only logged, so the screen stays as it was.
					Log.e("", "" + e.getMessage());
				}
			}
		}
	}

}
