/*
 * Hosts the two home pages in a swipe pager, travel at index 0 and local at index 1, and sends the
 * header and bottom-bar buttons to other screens. showPage only recolours the two tab labels, so
 * every path that changes the page calls it to keep the labels in step with the pager: a swipe, a
 * tab click or the static fragInd request. While the screen is in front, MainReceiver listens for
 * location, plan and new-message broadcasts. onResume registers it and starts
 * NewMessageCheckService, whose answer comes back to it and shows or hides the message badges.
 */
package com.ixlevan.qqq.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.adapter.MyFragmentPagerAdapter;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.fragment.CityInfoFragment;
import com.ixlevan.qqq.fragment.RecommandTravelFragment;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.service.NewMessageCheckService;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.view.NoPreloadViewPager;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 个人用户主页: the travel page (RecommandTravelFragment) and the local page (CityInfoFragment),
 * with the bottom bar to favourites, publishing, messages and my page.
 */
public class NewMainActivity extends QQQActivity {

	/** "2" opens the local-resource page once, e.g. after a resource is published. */
	public static String fragInd = "";

	NoPreloadViewPager vp;
	TextView travel, localres, cityName;
	ImageView newscoming, redpoint;
	ArrayList<Fragment> fragList = new ArrayList<Fragment>();
	/**
	 * Sent to PublishTypeActivity as "planId"; it stays "" until a "com.ixlevan.qqq.myPlanId"
	 * broadcast brings a value.
	 */
	String myPlanId = "";
	/**
	 * Non-null exactly while registered; onResume and onPause test it so the receiver is
	 * registered at most once at a time.
	 */
	MainReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newmain);
		currentActivity = NewMainActivity.class;

		travel = (TextView) findViewById(R.id.travel);
		localres = (TextView) findViewById(R.id.localres);
		cityName = (TextView) findViewById(R.id.cityName);
		newscoming = (ImageView) findViewById(R.id.newscoming);
		redpoint = (ImageView) findViewById(R.id.redpoint);
		travel.setOnClickListener(click);
		localres.setOnClickListener(click);
		findViewById(R.id.news).setOnClickListener(click);
		findViewById(R.id.f_1).setOnClickListener(click);
		findViewById(R.id.f_2).setOnClickListener(click);
		findViewById(R.id.f_3).setOnClickListener(click);
		findViewById(R.id.f_4).setOnClickListener(click);
		findViewById(R.id.f_5).setOnClickListener(click);
		findViewById(R.id.here).setOnClickListener(click);
		findViewById(R.id.search).setOnClickListener(click);
		findViewById(R.id.function).setOnClickListener(click);

		vp = (NoPreloadViewPager) findViewById(R.id.mainpage);
		fragList.add(new RecommandTravelFragment());
		fragList.add(new CityInfoFragment());
		vp.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragList));
		// Swipes reach onPageSelected, which recolours the tab labels for the new page.
		vp.setOnPageChangeListener(new NoPreloadViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				showPage(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		showPage(0);

		checkUpgrade();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The request is cleared before switching, so the local page opens once and not on every
		// later resume.
		if ("2".equals(fragInd)) {
			fragInd = "";
			vp.setCurrentItem(1);
			showPage(1);
		}
		// Refreshed on each resume because location broadcasts sent while paused are not received.
		cityName.setText(QQQApplication.getInstance().gps_adminAreaLevel2);
		if (receiver == null) {
			IntentFilter f = new IntentFilter();
			f.addAction(AppContext.GPSLocationActionStr);
			f.addAction("com.ixlevan.qqq.myPlanId");
			f.addAction("com.ixlevan.qqq.broadcast.newmessagecheck");
			receiver = new MainReceiver();
			registerReceiver(receiver, f);
		}
		// Runs on every resume, so the badges are checked again each time the screen returns to
		// the front.
		checkNewMessage();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (receiver != null) {
			// Nulling the field lets the next onResume register a fresh receiver.
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	/** NewMessageCheckService asks the server once and broadcasts its answer to MainReceiver. */
	private void checkNewMessage() {
		QQQApplication app = QQQApplication.getInstance();
		// A user who is not logged in gets no check, and the badges keep whatever state they had.
		if (!isLogin()) {
			return;
		}
		Intent i = new Intent(this, NewMessageCheckService.class);
		i.putExtra("fromUserId", app.appParam.get(AppContext.Config_UserId));
		// The sender and the user id both carry the logged-in user's id from appParam.
		i.putExtra("userId", app.appParam.get(AppContext.Config_UserId));
		i.putExtra("token", app.appParam.get(AppContext.Config_Token));
		i.putExtra("country", app.gps_country);
		i.putExtra("adminAreaLevel1", app.gps_adminAreaLevel1);
		i.putExtra("adminAreaLevel2", app.gps_adminAreaLevel2);
		i.putExtra("adminAreaLevel3", app.gps_adminAreaLevel3);
		i.putExtra("adminAreaLevel4", app.gps_adminAreaLevel4);
		i.putExtra("adminAreaLevel5", app.gps_adminAreaLevel5);
		startService(i);
	}

	private void showPage(int position) {
		travel.setTextColor(getResources().getColor(position == 0 ? R.color.white : R.color.gray));
		localres.setTextColor(getResources().getColor(position == 1 ? R.color.white : R.color.gray));
	}

	View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.travel:
			case R.id.f_1:
				// The tab colours are set here directly as well as through the page listener.
				vp.setCurrentItem(0);
				showPage(0);
				break;
			case R.id.localres:
				vp.setCurrentItem(1);
				showPage(1);
				break;
			case R.id.f_2:
				startActivity(new Intent(NewMainActivity.this, MyFocusActivity.class));
				break;
			case R.id.f_3: {
				Intent i = new Intent(NewMainActivity.this, PublishTypeActivity.class);
				i.putExtra("planId", myPlanId);
				startActivity(i);
				break;
			}
			case R.id.news:
			case R.id.f_4:
				startActivity(new Intent(NewMainActivity.this, MessageActivity.class));
				break;
			case R.id.f_5:
				startActivity(new Intent(NewMainActivity.this, MyActivity.class));
				break;
			case R.id.here: {
				// Travellers planning to pass through, or interested in, the current city: the
				// plan tab reads cityName, the interest tab the city's parts.
				QQQApplication app = QQQApplication.getInstance();
				Intent i = new Intent(NewMainActivity.this, TravlerPlaceActivity.class);
				i.putExtra("cityName", app.gps_CityName);
				i.putExtra("country", app.gps_country);
				i.putExtra("adminAreaLevel1", app.gps_adminAreaLevel1);
				i.putExtra("adminAreaLevel2", app.gps_adminAreaLevel2);
				startActivity(i);
				break;
			}
			case R.id.search:
				startActivity(new Intent(NewMainActivity.this, NewHotInfoActivity.class).putExtra("cityName", QQQApplication.getInstance().gps_CityName));
				break;
			case R.id.function:
				startActivity(new Intent(NewMainActivity.this, TakeMeActivity.class));
				break;
			// Unknown ids return early, so no transition animation is applied.
			default:
				return;
			}
			// Reached after every handled button, including the two that only switch pages.
			overridePendingTransition(R.anim.alphain, R.anim.alphout);
		}
	};

	class MainReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (AppContext.GPSLocationActionStr.equals(action)) {
				cityName.setText(QQQApplication.getInstance().gps_adminAreaLevel2);
			} else if ("com.ixlevan.qqq.myPlanId".equals(action)) {
				myPlanId = intent.getStringExtra("planId");
			} else {
				RespData rs = HttpConnectionUtil.parseDataStr(intent.getStringExtra("data"));
				// When the answer holds no first object, jo is null, every flag reads as "", and
				// news ends up false.
				JSONObject jo = JSONUtil.getJSONObject(rs.body1List, 0);
				// One flag equal to AppContext.Yes, in any letter case, is enough; for example
				// FriendMsg "y" with the other three "N" shows the badges.
				boolean news = AppContext.Yes.equalsIgnoreCase(JSONUtil.getStringValue(jo, "FriendMsg"))
						|| AppContext.Yes.equalsIgnoreCase(JSONUtil.getStringValue(jo, "GroupMsg"))
						|| AppContext.Yes.equalsIgnoreCase(JSONUtil.getStringValue(jo, "UserApply"))
						|| AppContext.Yes.equalsIgnoreCase(JSONUtil.getStringValue(jo, "NewSysMsg"));
				Log.d("NewMainActivity", "new message: " + news);
				// INVISIBLE rather than GONE keeps the badges' space in the layout.
				newscoming.setVisibility(news ? View.VISIBLE : View.INVISIBLE);
				redpoint.setVisibility(news ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}
}
