/*
 * Shows a message screen with three tabs (group chat, user applications, system messages), one
 * fragment at a time in R.id.dlist. Every resume and every click sends the latest message id per
 * group chat to the checkNewMessage endpoint. MyHander reads the reply into three flags, and
 * showRedPoint turns on red dots for tabs other than the current one. NewsReceiver is registered
 * in onResume and dropped in onPause, and reads broadcast payloads the same way. currentFg,
 * fgManager and fgTransaction are fields of the parent class, shared by the lifecycle methods and
 * the click listener.
 */
package com.ixlevan.qqq.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.fragment.MyGroupChatFragment;
import com.ixlevan.qqq.fragment.SystemMsgFragment;
import com.ixlevan.qqq.fragment.UserApplyFragment;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OrgMessageActivity extends QQQActivity {

	RelativeLayout previous, msg_group, msg_request, msg_system;
	ImageView group_red, request_red, system_red;
	TextView title, group_txt, request_txt, system_txt;
	View line2, line3, line4;

	MyGroupChatFragment group;
	UserApplyFragment apply;
	SystemMsgFragment system;

	/**
	 * Flags start empty, so no dot shows until a reply sets one to AppContext.Yes, compared
	 * ignoring case.
	 */
	String n_group = "", n_request = "", n_system = "";
	NewsReceiver orgRec;
	/**
	 * Only broadcasts with this exact action reach NewsReceiver.
	 */
	String action_str = "com.ixlevan.qqq.broadcast.newmessagecheck";

	/**
	 * Reused for every request; loadData resets "groupAndMsgIds" first so ids from an earlier call
	 * never leak into the next.
	 */
	Map<String, String> newsParams = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_org_message);
		currentActivity = OrgMessageActivity.class;
		initView();
		// onResume relies on fgManager, and onResume always runs after onCreate, so setting it
		// here is early enough.
		fgManager = getSupportFragmentManager();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("orgMessageActivity", "onresume");
		// Only the first resume installs the group tab; later resumes keep whichever tab the user
		// picked.
		if (currentFg == null) {
			fgTransaction = fgManager.beginTransaction();
			group = new MyGroupChatFragment();
			fgTransaction.replace(R.id.dlist, group);
			currentFg = group;
			// Allows the commit even after state was saved, at the cost of the change being lost
			// if the activity is restored.
			fgTransaction.commitAllowingStateLoss();
		}
		{
			// The null check prevents a double registration, and onPause resets it to null so the
			// next resume registers a new receiver.
			if (orgRec == null) {
				IntentFilter f = new IntentFilter();
				f.addAction(action_str);
				orgRec = new NewsReceiver();
				registerReceiver(orgRec, f);
			}
		}
		// Runs on every resume, so a new-message check goes out each time the screen comes back to
		// the foreground.
		chanageTab();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (orgRec != null) {
			// While paused no broadcasts are seen; the check sent on the next resume makes up for
			// them.
			unregisterReceiver(orgRec);
			orgRec = null;
		}
	}

	private void initView() {
		previous = (RelativeLayout) findViewById(R.id.h_previous);
		title = (TextView) findViewById(R.id.h_txt);
		title.setText("消息");
		msg_group = (RelativeLayout) findViewById(R.id.msg_group);
		msg_request = (RelativeLayout) findViewById(R.id.msg_request);
		msg_system = (RelativeLayout) findViewById(R.id.msg_system);

		group_red = (ImageView) findViewById(R.id.group_red);
		request_red = (ImageView) findViewById(R.id.request_red);
		system_red = (ImageView) findViewById(R.id.system_red);

		group_txt = (TextView) findViewById(R.id.group_txt);
		request_txt = (TextView) findViewById(R.id.request_txt);
		system_txt = (TextView) findViewById(R.id.system_txt);

		line2 = findViewById(R.id.line2);
		line3 = findViewById(R.id.line3);
		line4 = findViewById(R.id.line4);

		msg_group.setOnClickListener(onclick);
		msg_request.setOnClickListener(onclick);
		msg_system.setOnClickListener(onclick);
		previous.setOnClickListener(onclick);
	}

	private void chanageTab() {
		// refresh the new-message flags on every tab change
		loadData();

		// The selected tab gets head_blue text and underline, while the others get gray_plus text
		// and a white underline.
		if (currentFg instanceof MyGroupChatFragment) {
			group_txt.setTextColor(this.getResources().getColor(R.color.head_blue));
			request_txt.setTextColor(this.getResources().getColor(R.color.gray_plus));
			system_txt.setTextColor(this.getResources().getColor(R.color.gray_plus));

			line2.setBackgroundColor(this.getResources().getColor(R.color.head_blue));
			line3.setBackgroundColor(this.getResources().getColor(R.color.white));
			line4.setBackgroundColor(this.getResources().getColor(R.color.white));
		} else if (currentFg instanceof UserApplyFragment) {
			group_txt.setTextColor(this.getResources().getColor(R.color.gray_plus));
			request_txt.setTextColor(this.getResources().getColor(R.color.head_blue));
			system_txt.setTextColor(this.getResources().getColor(R.color.gray_plus));

			line2.setBackgroundColor(this.getResources().getColor(R.color.white));
			line3.setBackgroundColor(this.getResources().getColor(R.color.head_blue));
			line4.setBackgroundColor(this.getResources().getColor(R.color.white));
		} else if (currentFg instanceof SystemMsgFragment) {
			group_txt.setTextColor(this.getResources().getColor(R.color.gray_plus));
			request_txt.setTextColor(this.getResources().getColor(R.color.gray_plus));
			system_txt.setTextColor(this.getResources().getColor(R.color.head_blue));

			line2.setBackgroundColor(this.getResources().getColor(R.color.white));
			line3.setBackgroundColor(this.getResources().getColor(R.color.white));
			line4.setBackgroundColor(this.getResources().getColor(R.color.head_blue));
		}
	}

	/**
	 * Each entry is group and type joined with no separator, then ":" and maxId, then "#@@#", the
	 * last entry included. For example group "12", type "1" and maxId "345" give "121:345#@@#".
	 */
	private void loadData() {
		newsParams.put("groupAndMsgIds", "");
		List<JSONObject> groupMaxIds = getGroupChatInfo("", "");

		// A null or empty list leaves the empty value set just above.
		if (groupMaxIds != null && groupMaxIds.size() > 0) {
			StringBuilder sb = new StringBuilder("");
			for (JSONObject jo : groupMaxIds) {
				sb.append(JSONUtil.getStringValue(jo, "group") + JSONUtil.getStringValue(jo, "type") + ":"
						+ JSONUtil.getStringValue(jo, "maxId") + "#@@#");
			}
			newsParams.put("groupAndMsgIds", sb.toString());
		}

		String url = AppContext.URL_Host + "checkNewMessage";
		HttpConnectionUtil conn = new HttpConnectionUtil();
		// The handler holds the activity only weakly, so a reply that arrives after the activity
		// is gone is dropped.
		conn.asyncConnect(url, HttpConnectionUtil.POST, newsParams, new MyHander(this));
	}

	/**
	 * The current tab's dot is hidden, while the other dots are only ever switched on here, so a
	 * dot stays visible until its tab is selected.
	 */
	private void showRedPoint() {
		if (currentFg instanceof MyGroupChatFragment) {
			group_red.setVisibility(View.INVISIBLE);
			if (AppContext.Yes.equalsIgnoreCase(n_request)) {
				request_red.setVisibility(View.VISIBLE);
			}
			if (AppContext.Yes.equalsIgnoreCase(n_system)) {
				system_red.setVisibility(View.VISIBLE);
			}
		} else if (currentFg instanceof UserApplyFragment) {
			request_red.setVisibility(View.INVISIBLE);
			if (AppContext.Yes.equalsIgnoreCase(n_group)) {
				group_red.setVisibility(View.VISIBLE);
			}
			if (AppContext.Yes.equalsIgnoreCase(n_system)) {
				system_red.setVisibility(View.VISIBLE);
			}
		} else if (currentFg instanceof SystemMsgFragment) {
			system_red.setVisibility(View.INVISIBLE);
			if (AppContext.Yes.equalsIgnoreCase(n_group)) {
				group_red.setVisibility(View.VISIBLE);
			}
			if (AppContext.Yes.equalsIgnoreCase(n_request)) {
				request_red.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * After any click, chanageTab refreshes the highlight and sends a new check.
	 */
	public View.OnClickListener onclick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.h_previous:
				finish();
				break;
			case R.id.msg_group:
				// Re-clicking the current tab does nothing, while each real switch builds a new
				// fragment, so a tab's fragment state is not kept across switches.
				if (currentFg == null || !(currentFg instanceof MyGroupChatFragment)) {
					fgTransaction = fgManager.beginTransaction();
					group = new MyGroupChatFragment();
					fgTransaction.replace(R.id.dlist, group);
					currentFg = group;
					fgTransaction.commitAllowingStateLoss();
				}
				break;
			case R.id.msg_request:
				if (currentFg == null || !(currentFg instanceof UserApplyFragment)) {
					fgTransaction = fgManager.beginTransaction();
					apply = new UserApplyFragment();
					fgTransaction.replace(R.id.dlist, apply);
					currentFg = apply;
					fgTransaction.commitAllowingStateLoss();
				}
				break;
			case R.id.msg_system:
				if (currentFg == null || !(currentFg instanceof SystemMsgFragment)) {
					fgTransaction = fgManager.beginTransaction();
					system = new SystemMsgFragment();
					fgTransaction.replace(R.id.dlist, system);
					currentFg = system;
					fgTransaction.commitAllowingStateLoss();
				}
				break;
			}
			chanageTab();
		}
	};

	/**
	 * Runs on the main thread because it is registered without a handler, so it can touch the
	 * views directly.
	 */
	class NewsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String data = intent.getStringExtra("data");
			RespData list = HttpConnectionUtil.parseDataStr(data);
			Log.d("OrgMessage", "newsReceiver");
			// Needs a Success status and a non-empty body1List, and reads only its first element.
			// The keys GroupMsg, UserApply and NewSysMsg fill n_group, n_request and n_system.
			if (AppContext.Success.equalsIgnoreCase(list.status) && list.body1List != null && list.body1List.length() > 0) {
				JSONObject d1 = JSONUtil.getJSONObject(list.body1List, 0);
				n_group = JSONUtil.getStringValue(d1, "GroupMsg");
				n_request = JSONUtil.getStringValue(d1, "UserApply");
				n_system = JSONUtil.getStringValue(d1, "NewSysMsg");

				showRedPoint();
			}
		}
	}

	/**
	 * Static, so a pending request holds only the weak reference below and not the activity
	 * itself.
	 */
	static class MyHander extends Handler {
		WeakReference<OrgMessageActivity> mActivityReference;

		MyHander(OrgMessageActivity activity) {
			mActivityReference = new WeakReference<OrgMessageActivity>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			OrgMessageActivity activity = mActivityReference.get();
			if (activity != null) {
				// Any failure is swallowed, such as msg.obj not being a String or the first
				// element not being a JSON object, and the flags keep their old values.
				try {
					String response = (String) msg.obj;
					RespData list = HttpConnectionUtil.parseDataStr(response);
					if (AppContext.Success.equalsIgnoreCase(list.status) && list.body1List != null && list.body1List.length() > 0) {
						// Unlike the receiver, this uses getJSONObject, which throws on a
						// non-object element instead of returning a value.
						JSONObject jo = list.body1List.getJSONObject(0);
						activity.n_group = JSONUtil.getStringValue(jo, "GroupMsg");
						activity.n_request = JSONUtil.getStringValue(jo, "UserApply");
						activity.n_system = JSONUtil.getStringValue(jo, "NewSysMsg");
						activity.showRedPoint();
					}
				} catch (Exception e) {
				}
			}
		}
	}
}
