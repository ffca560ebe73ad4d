/*
 * Shows four message tabs (friends, group chat, user applications, system messages) in a pager and
 * puts a red dot on tabs the server reports as having new messages, using the checkNewMessage
 * endpoint. Switching tabs highlights the chosen tab, hides its dot and sends one check through
 * loadData, whose reply goes to MyHander. While the window has focus, getMsgRunnable repeats the
 * same request every 30 seconds and forwards each reply as a local broadcast that NewsReceiver
 * handles between onResume and onPause. Both paths end in showRedPoint, and the poll reuses
 * whatever request parameters loadData last stored in newsParams.
 */
package com.ixlevan.qqq.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.adapter.MyFragmentPagerAdapter;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.fragment.MyFriendFragment;
import com.ixlevan.qqq.fragment.MyGroupChatFragment;
import com.ixlevan.qqq.fragment.SystemMsgFragment;
import com.ixlevan.qqq.fragment.UserApplyFragment;
import com.ixlevan.qqq.network.HttpConnectionCallback;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.view.NoPreloadViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MessageActivity extends QQQActivity {

	RelativeLayout h_back;
	TextView title;

	/**
	 * Tab containers in page order: friends, group, request, system, matching indexes 0 to 3 used
	 * by fragList, chanageTab and the click switch.
	 */
	RelativeLayout msg_friends, msg_group, msg_request, msg_system;
	ImageView friend_red, group_red, request_red, system_red;
	TextView friend_txt, group_txt, request_txt, system_txt;
	View line1, line2, line3, line4;

	MyFragmentPagerAdapter adapter;

	NoPreloadViewPager vp;
	ArrayList<Fragment> fragList = new ArrayList<Fragment>();

	/**
	 * Index of the selected tab; showRedPoint reads it so the dot of the tab being viewed stays
	 * hidden.
	 */
	int currentPage = 0;

	NewsReceiver receiver;

	/**
	 * Last new-message flags from the server, compared with AppContext.Yes; loadData resets them
	 * to empty on every tab change.
	 */
	String n_friend = "", n_group = "", n_request = "", n_system = "";
	/**
	 * Shared by the broadcast sent in getMsgRunnable and the filter registered in onResume; both
	 * must use the same action or replies are never received.
	 */
	String action_str = "com.ixlevan.qqq.broadcast.newmessagecheck";

	/**
	 * Request body shared by loadData and the polling runnable; only loadData writes it, so polls
	 * send the values from the latest tab change.
	 */
	Map<String, String> newsParams = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);

		currentActivity = MessageActivity.class;

		initView();
		fgManager = getSupportFragmentManager();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.i("MessageActivity", "onresume");
		// The null check prevents double registration; onPause sets receiver back to null so each
		// resume registers exactly once.
		if (receiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(action_str);

			receiver = new NewsReceiver();
			LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			Log.i("MessageActivity", "onWindowFocusChanged");
			// keep a single polling loop when focus comes back
			getMsghandler.removeCallbacks(getMsgRunnable);
			// The first poll runs about 10 ms later on the main thread, after which the runnable
			// keeps rescheduling itself.
			getMsghandler.postDelayed(getMsgRunnable, 10);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops polling while paused; replies still in flight are broadcast after the receiver is
		// unregistered and are dropped.
		getMsghandler.removeCallbacks(getMsgRunnable);
		if (receiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
			receiver = null;
		}
	}

	private void initView() {

		root = (FrameLayout) findViewById(R.id.root);

		h_back = (RelativeLayout) findViewById(R.id.h_back);
		title = (TextView) findViewById(R.id.h_txt);
		title.setText("消息");

		msg_friends = (RelativeLayout) findViewById(R.id.msg_friends);
		msg_group = (RelativeLayout) findViewById(R.id.msg_group);
		msg_request = (RelativeLayout) findViewById(R.id.msg_request);
		msg_system = (RelativeLayout) findViewById(R.id.msg_system);

		friend_red = (ImageView) findViewById(R.id.friend_red);
		group_red = (ImageView) findViewById(R.id.group_red);
		request_red = (ImageView) findViewById(R.id.request_red);
		system_red = (ImageView) findViewById(R.id.system_red);

		friend_txt = (TextView) findViewById(R.id.friend_txt);
		group_txt = (TextView) findViewById(R.id.group_txt);
		request_txt = (TextView) findViewById(R.id.request_txt);
		system_txt = (TextView) findViewById(R.id.system_txt);

		line1 = findViewById(R.id.line1);
		line2 = findViewById(R.id.line2);
		line3 = findViewById(R.id.line3);
		line4 = findViewById(R.id.line4);

		h_back.setOnClickListener(onclick);
		msg_friends.setOnClickListener(onclick);
		msg_group.setOnClickListener(onclick);
		msg_request.setOnClickListener(onclick);
		msg_system.setOnClickListener(onclick);

		vp = (NoPreloadViewPager) findViewById(R.id.page_vp);

		// Insertion order sets the page index: 0 friends, 1 group, 2 request, 3 system.
		fragList.add(new MyFriendFragment());
		fragList.add(new MyGroupChatFragment());
		fragList.add(new UserApplyFragment());
		fragList.add(new SystemMsgFragment());

		adapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragList);
		vp.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		// Runs loadData once during onCreate, filling newsParams before the first poll; it is
		// called before the page-change listener is attached.
		chanageTab(0);

		/* Viewpager翻页时切换标签 */
		vp.setOnPageChangeListener(new NoPreloadViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int index) {
				chanageTab(index);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

		});

	}

	/**
	 * Sends a fresh check, resets all labels to black and all underlines to white, then colours
	 * only the selected tab orange and hides its dot; a position outside 0 to 3 leaves every tab
	 * unhighlighted.
	 */
	private void chanageTab(int pos) {

		currentPage = pos;

		loadData();

		friend_txt.setTextColor(getResources().getColor(R.color.black_txt));
		group_txt.setTextColor(getResources().getColor(R.color.black_txt));
		request_txt.setTextColor(getResources().getColor(R.color.black_txt));
		system_txt.setTextColor(getResources().getColor(R.color.black_txt));

		line1.setBackgroundColor(getResources().getColor(R.color.white));
		line2.setBackgroundColor(getResources().getColor(R.color.white));
		line3.setBackgroundColor(getResources().getColor(R.color.white));
		line4.setBackgroundColor(getResources().getColor(R.color.white));

		if (pos == 0) {
			friend_red.setVisibility(View.INVISIBLE);
			friend_txt.setTextColor(getResources().getColor(R.color.head_orange));
			line1.setBackgroundColor(getResources().getColor(R.color.head_orange));
		} else if (pos == 1) {
			group_red.setVisibility(View.INVISIBLE);
			group_txt.setTextColor(getResources().getColor(R.color.head_orange));

			line2.setBackgroundColor(getResources().getColor(R.color.head_orange));
		} else if (pos == 2) {
			request_red.setVisibility(View.INVISIBLE);
			request_txt.setTextColor(getResources().getColor(R.color.head_orange));

			line3.setBackgroundColor(getResources().getColor(R.color.head_orange));
		} else if (pos == 3) {
			system_red.setVisibility(View.INVISIBLE);
			system_txt.setTextColor(getResources().getColor(R.color.head_orange));

			line4.setBackgroundColor(getResources().getColor(R.color.head_orange));
		}

	}

	public View.OnClickListener onclick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.msg_friends:
				chanageTab(0);
				vp.setCurrentItem(0);
				break;
			case R.id.msg_group:
				chanageTab(1);
				vp.setCurrentItem(1);
				break;
			case R.id.msg_request:
				chanageTab(2);
				vp.setCurrentItem(2);
				break;
			case R.id.msg_system:
				chanageTab(3);
				vp.setCurrentItem(3);
				break;
			case R.id.h_back:
				finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Builds newsParams from the application's location fields and the group message ids, then
	 * sends one asynchronous request whose reply is handled by MyHander.
	 */
	private void loadData() {

		n_friend = "";
		n_group = "";
		n_request = "";
		n_system = "";

		// Reset to empty first so ids from an earlier call do not remain when no group entries are
		// returned.
		newsParams.put("groupAndMsgIds", "");
		newsParams.put("country", QQQApplication.getInstance().gps_country);
		newsParams.put("adminAreaLevel1", QQQApplication.getInstance().gps_adminAreaLevel1);
		newsParams.put("adminAreaLevel2", QQQApplication.getInstance().gps_adminAreaLevel2);
		newsParams.put("adminAreaLevel3", QQQApplication.getInstance().gps_adminAreaLevel3);
		newsParams.put("adminAreaLevel4", QQQApplication.getInstance().gps_adminAreaLevel4);
		newsParams.put("adminAreaLevel5", QQQApplication.getInstance().gps_adminAreaLevel5);

		List<JSONObject> groupMaxIds = this.getGroupChatInfo("", "");

		if (groupMaxIds != null && groupMaxIds.size() > 0) {

			StringBuilder sb = new StringBuilder("");

			// Each entry appends group, type, a colon, maxId and the separator; for example group
			// "12", type "1", maxId "300" gives "121:300#@@#", and entries are concatenated in
			// list order.
			for (JSONObject jo : groupMaxIds) {
				sb.append(JSONUtil.getStringValue(jo, "group"))
						.append(JSONUtil.getStringValue(jo, "type")).append(":")
						.append(JSONUtil.getStringValue(jo, "maxId")).append("#@@#");
			}

			newsParams.put("groupAndMsgIds", sb.toString());
		}

		String url = AppContext.URL_Host + "checkNewMessage";
		HttpConnectionUtil conn = new HttpConnectionUtil();
		conn.asyncConnect(url, HttpConnectionUtil.POST, newsParams, new MyHander(this));

	}

	/**
	 * Created while the activity is constructed on the main thread, so it is bound to the main
	 * looper and getMsgRunnable runs there.
	 */
	public Handler getMsghandler = new android.os.Handler();
	/**
	 * Each run sends one check with the current newsParams; removing the callbacks in onPause or
	 * onWindowFocusChanged is what ends or restarts the loop.
	 */
	public Runnable getMsgRunnable = new Runnable() {
		@Override
		public void run() {

			String url = AppContext.URL_Host + "checkNewMessage";
			HttpConnectionUtil conn = new HttpConnectionUtil();
			conn.asyncConnect(url, HttpConnectionUtil.POST, newsParams,
					new HttpConnectionCallback() {

						@Override
						public void execute(String response) {

							try {
								Intent intent = new Intent(); // Itent就是我们要发送的内容
								intent.setAction(action_str); // 设置你这个广播的action，只有和这个action一样的接受者才能接受者才能接收广播
								intent.putExtra("data", response);
								// LocalBroadcastManager delivers only within this process and
								// dispatches on the main thread, so NewsReceiver can update views
								// directly.
								LocalBroadcastManager.getInstance(MessageActivity.this).sendBroadcast(intent); // 发送广播

							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					});

			// Rescheduled right after sending, not after the reply, so polls keep a 30-second
			// rhythm even when replies are slow or missing.
			getMsghandler.postDelayed(this, 30000);
		}
	};

	/**
	 * Stores the four flags, hides every dot, then shows a dot for each other tab whose flag
	 * equals AppContext.Yes ignoring case; for example on page 2 with friend and request flags
	 * both set, only the friend dot appears.
	 */
	private void showRedPoint(JSONObject jo) {

		n_friend = JSONUtil.getStringValue(jo, "FriendMsg");
		n_group = JSONUtil.getStringValue(jo, "GroupMsg");
		n_request = JSONUtil.getStringValue(jo, "UserApply");
		n_system = JSONUtil.getStringValue(jo, "NewSysMsg");

		friend_red.setVisibility(View.INVISIBLE);
		group_red.setVisibility(View.INVISIBLE);
		request_red.setVisibility(View.INVISIBLE);
		system_red.setVisibility(View.INVISIBLE);

		// The current tab's own dot is never shown here; a currentPage outside 0 to 3 leaves all
		// four dots hidden.
		if (currentPage == 0) {

			if (AppContext.Yes.equalsIgnoreCase(n_group)) {
				group_red.setVisibility(View.VISIBLE);
			}

			if (AppContext.Yes.equalsIgnoreCase(n_request)) {
				request_red.setVisibility(View.VISIBLE);
			}

			if (AppContext.Yes.equalsIgnoreCase(n_system)) {
				system_red.setVisibility(View.VISIBLE);
			}

		} else if (currentPage == 1) {

			if (AppContext.Yes.equalsIgnoreCase(n_friend)) {
				friend_red.setVisibility(View.VISIBLE);
			}

			if (AppContext.Yes.equalsIgnoreCase(n_request)) {
				request_red.setVisibility(View.VISIBLE);
			}

			if (AppContext.Yes.equalsIgnoreCase(n_system)) {
				system_red.setVisibility(View.VISIBLE);
			}

		} else if (currentPage == 2) {

			if (AppContext.Yes.equalsIgnoreCase(n_friend)) {
				friend_red.setVisibility(View.VISIBLE);
			}

			if (AppContext.Yes.equalsIgnoreCase(n_group)) {
				group_red.setVisibility(View.VISIBLE);
			}

			if (AppContext.Yes.equalsIgnoreCase(n_system)) {
				system_red.setVisibility(View.VISIBLE);
			}

		} else if (currentPage == 3) {

			if (AppContext.Yes.equalsIgnoreCase(n_friend)) {
				friend_red.setVisibility(View.VISIBLE);
			}

			if (AppContext.Yes.equalsIgnoreCase(n_group)) {
				group_red.setVisibility(View.VISIBLE);
			}

			if (AppContext.Yes.equalsIgnoreCase(n_request)) {
				request_red.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * Static and holding only a weak reference, so a pending request does not keep the activity
	 * reachable; if the activity has been collected the reply is ignored.
	 */
	static class MyHander extends Handler {

		WeakReference<MessageActivity> mActivityReference = null;

		MyHander(MessageActivity activity) {

			mActivityReference = new WeakReference<MessageActivity>(activity);

		}

		@Override
		public void handleMessage(Message msg) {

			MessageActivity activity = mActivityReference.get();

			if (activity != null) {
				try {

					// Any parse or cast failure is caught and printed, leaving the dots as they
					// were.
					String response = (String) msg.obj;
					RespData list = HttpConnectionUtil.parseDataStr(response); // 解析返回JSON数据

					if (AppContext.Success.equalsIgnoreCase(list.status)) {

						// Only the first element of body1List carries the flags.
						if (list.body1List != null && list.body1List.length() > 0) {
							activity.showRedPoint(list.body1List.getJSONObject(0));
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

	}

	/**
	 * Inner class so it can call showRedPoint on the owning activity; it handles polling replies
	 * with the same status and first-element checks as MyHander.
	 */
	class NewsReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String data = intent.getStringExtra("data");
			RespData list = HttpConnectionUtil.parseDataStr(data); // 解析返回JSON数据

			if (AppContext.Success.equalsIgnoreCase(list.status)) {

				if (list.body1List != null && list.body1List.length() > 0) {
					showRedPoint(JSONUtil.getJSONObject(list.body1List, 0));
				}
			}
		}
	}
}
