/*
 * Shows a city's page: a header with a back button and a live visitor count, five tab headers with
 * underline bars, and a pager of five fragments built for the passed-in city name. The city comes
 * from the "cityName" extra, split into a country and up to five admin levels, or else from the
 * GPS fields of QQQApplication; either way it fills params. Tab clicks and pager swipes both go
 * through chanageTab, so the red underline follows the visible page. Each onResume posts params to
 * the server, and MainHander puts the returned count into the header or hides that button.
 */
package com.ixlevan.qqq.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.adapter.MyFragmentPagerAdapter;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.fragment.CityResourceFragment;
import com.ixlevan.qqq.fragment.CitySceneryFragment;
import com.ixlevan.qqq.fragment.CityTravelFragment;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.NoPreloadViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CityInfoActivity extends QQQActivity {

	LinearLayout func1, func2;
	TextView title, func2Txt, func1Txt;
	ImageView func1Img;
	RelativeLayout filter_jijing,filter_mingsu,filter_job,filter_travel,filter_guide;
	View line1,line2,line3,line4,line5;

	NoPreloadViewPager vp;
	MyFragmentPagerAdapter adapter;

	/**
	 * Pages in tab order; index i here must match the i that the click listener passes to
	 * chanageTab and setCurrentItem.
	 */
	ArrayList<Fragment> fragList = new ArrayList<Fragment>();


	String planId = "";

	/**
	 * Location fields posted by loadData; they are filled once in onCreate, so every resume sends
	 * the same location.
	 */
	Map<String, String> params = new HashMap<>();

	String passedInCityName = "";
	/**
	 * Page to open first, from the "showPos" extra; it is 0 when the extra is absent.
	 */
	int showPos = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cityinfo);
		Log.d("CityInfoActivity", "onCreate");
		currentActivity = CityInfoActivity.class;

		Intent i = getIntent();
		showPos = i.getIntExtra("showPos",0);
		passedInCityName = i.getStringExtra("cityName");

		Log.d("CityInfoActivity", "showPos="+showPos+", passedInCityName="+passedInCityName);
		// String.split takes a regular expression and drops trailing empty parts. A name of two
		// parts gives names.length 2, so country and adminAreaLevel1 are filled and levels 2 to 5
		// become empty strings.
		if(StringUtil.isNotEmpty(passedInCityName)) {//被传入了cityName
			String[] names = passedInCityName.split(AppContext.Addr_Separator);
			params.put("country", names[0]);
			params.put("adminAreaLevel1", names.length > 1 ? names[1] : "");
			params.put("adminAreaLevel2", names.length > 2 ? names[2] : "");
			params.put("adminAreaLevel3", names.length > 3 ? names[3] : "");
			params.put("adminAreaLevel4", names.length > 4 ? names[4] : "");
			params.put("adminAreaLevel5", names.length > 5 ? names[5] : "");
		}else{
			params.put("country", QQQApplication.getInstance().gps_country);
			params.put("adminAreaLevel1", QQQApplication.getInstance().gps_adminAreaLevel1);
			params.put("adminAreaLevel2", QQQApplication.getInstance().gps_adminAreaLevel2);
			params.put("adminAreaLevel3", QQQApplication.getInstance().gps_adminAreaLevel3);
			params.put("adminAreaLevel4", QQQApplication.getInstance().gps_adminAreaLevel4);
			params.put("adminAreaLevel5", QQQApplication.getInstance().gps_adminAreaLevel5);
		}

		// initView reads passedInCityName and showPos, so it runs after the intent is read.
		initView();
	}

	@Override
	public void onResume() {
		Log.d("CityInfoActivity", "onResume");
		super.onResume();
		// Fetches on every resume, so the count is refreshed when the user comes back from the
		// traveller list.
		loadData();
	}

	private void initView() {
		func1 = (LinearLayout) findViewById(R.id.h_func1);
		func1Img = (ImageView) findViewById(R.id.func1img);
		func1Txt = (TextView) findViewById(R.id.func1txt);
		title = (TextView) findViewById(R.id.h_txt);
		func2 = (LinearLayout) findViewById(R.id.h_func2);
		func2Txt = (TextView) findViewById(R.id.func2txt);
		title.setText(StringUtil.getShowAddress(passedInCityName));
		Drawable record =  getResources().getDrawable(R.drawable.ic_previous);
		func1Img.setImageDrawable(record);
		func1.setVisibility(View.VISIBLE);
		func2.setVisibility(View.VISIBLE);

		filter_jijing = (RelativeLayout)findViewById(R.id.filter_jijing);
		filter_mingsu = (RelativeLayout)findViewById(R.id.filter_res);
		filter_job = (RelativeLayout)findViewById(R.id.filter_job);
		filter_travel = (RelativeLayout)findViewById(R.id.filter_travel);
		filter_guide = (RelativeLayout)findViewById(R.id.filter_guide);

		line1= findViewById(R.id.line1);
		line2= findViewById(R.id.line2);
		line3= findViewById(R.id.line3);
		line4= findViewById(R.id.line4);
		line5= findViewById(R.id.line5);


		func1.setOnClickListener(click);
		func2.setOnClickListener(click);
		filter_jijing.setOnClickListener(click);
		filter_mingsu.setOnClickListener(click);
		filter_job.setOnClickListener(click);
		filter_travel.setOnClickListener(click);
		filter_guide.setOnClickListener(click);


		vp = (NoPreloadViewPager)findViewById(R.id.page_vp);
		fragList.add(CitySceneryFragment.newInstance(passedInCityName));
		fragList.add(CityResourceFragment.newInstance(passedInCityName, "住宿"));
		fragList.add(CityResourceFragment.newInstance(passedInCityName, "j"));
		fragList.add(CityTravelFragment.newInstance(passedInCityName));
		fragList.add(CityResourceFragment.newInstance(passedInCityName, "伴游"));

		// setAdapter comes before setCurrentItem below, because the pager can only jump to a page
		// once it has pages.
		adapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragList);
		vp.setAdapter(adapter);


		adapter.notifyDataSetChanged();

		// The underline is set here as well as in onPageSelected, so the starting tab is marked
		// before any page change happens.
		chanageTab(showPos);
		vp.setCurrentItem(showPos);
		vp.setOnPageChangeListener(new NoPreloadViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				chanageTab(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

	}

	View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each tab id selects the page with the same index in fragList. h_func1 closes the
			// screen, and h_func2 opens the city's travellers with the same cityName.
			switch (v.getId()) {
				case R.id.filter_jijing:
					chanageTab(0);
					vp.setCurrentItem(0);
					break;
				case R.id.filter_res:
					chanageTab(1);
					vp.setCurrentItem(1);
					break;
				case R.id.filter_job:
					chanageTab(2);
					vp.setCurrentItem(2);
					break;
				case R.id.filter_travel:
					chanageTab(3);
					vp.setCurrentItem(3);
					break;
				case R.id.filter_guide:
					chanageTab(4);
					vp.setCurrentItem(4);
					break;
				case R.id.h_func1:
					finish();
					break;
				case R.id.h_func2:		//这个城市的旅人
					Intent i=new Intent(getApplicationContext(),LocalTravellerInfoActivity.class);
					i.putExtra("cityName", passedInCityName);
					startActivity(i);
					break;

			}
		}
	};

	/**
	 * Paints all five bars white, then the bar at pos red; a pos outside 0 to 4 leaves every bar
	 * white.
	 */
	private void chanageTab(int pos) {
		line1.setBackgroundColor(getResources().getColor(R.color.white));
		line2.setBackgroundColor(getResources().getColor(R.color.white));
		line3.setBackgroundColor(getResources().getColor(R.color.white));
		line4.setBackgroundColor(getResources().getColor(R.color.white));
		line5.setBackgroundColor(getResources().getColor(R.color.white));

		if (pos == 0) {
			line1.setBackgroundColor(getResources().getColor(R.color.head_red));
		} else if (pos == 1) {
			line2.setBackgroundColor(getResources().getColor(R.color.head_red));
		} else if (pos == 2) {
			line3.setBackgroundColor(getResources().getColor(R.color.head_red));
		} else if (pos == 3) {
			line4.setBackgroundColor(getResources().getColor(R.color.head_red));
		} else if (pos == 4) {
			line5.setBackgroundColor(getResources().getColor(R.color.head_red));
		}

	}

	/**
	 * Posts the six location params; the reply reaches MainHander with type "list".
	 */
	private void loadData() {
		String url = AppContext.URL_Host + "getRealPeopleNumByCity";

		HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
		conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MainHander(this, "list"));
	}

	/**
	 * Holds the activity weakly, so a late reply does not keep a closed screen alive; if the
	 * activity is gone, the message is ignored. It is created on the main thread in onResume, so
	 * the reply is handled on that thread, where views may be changed.
	 */
	static class MainHander extends Handler {
		WeakReference<CityInfoActivity> mActivityReference;
		String type = "";

		MainHander(CityInfoActivity activity, String type) {
			mActivityReference = new WeakReference<>(activity);
			this.type = type;
		}

		@Override
		public void handleMessage(Message msg) {
			final CityInfoActivity activity = mActivityReference.get();
			try {
				if (activity != null) {
					if ("list".equalsIgnoreCase(type)) {

						String response = (String) msg.obj;
						RespData list = HttpConnectionUtil.parseDataStr(response);
						// Only a success status changes the header; any other status leaves it as
						// laid out.
						if (AppContext.Success.equalsIgnoreCase(list.status)) {

							// The count is read from "nums" of the first row, so nums 12 shows
							// "这有12人". An empty or missing list hides the traveller button
							// instead.
							if(list.body1List != null && list.body1List.length() > 0){
								JSONObject obj = list.body1List.getJSONObject(0);
								activity.func2Txt.setText("这有"+JSONUtil.getIntValue(obj, "nums")+"人");
							}else{
								activity.func2.setVisibility(View.GONE);
							}
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

}
