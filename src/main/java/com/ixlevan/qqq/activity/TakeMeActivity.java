/*
 * Shows a list of cities where other users share the current user's interests, with up to three of
 * those users per city. Each time the screen resumes, loadData posts the location fields held by
 * QQQApplication to the server. MyFrgHandler receives the reply and builds a TravelerItemAdapter
 * from two parallel arrays: city entries, and per-city objects holding each city's traveler list.
 * initView must run before any reply arrives, because the handler writes into the dlist and
 * adapter fields. Rows link to city details, user profiles and a full traveler list, and the
 * header button opens InterestActivity.
 */
package com.ixlevan.qqq.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.adapter.AllSameTravelerAdapter;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.DateUtil;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TakeMeActivity extends QQQActivity {
	/**
	 * Replaced with a new instance on every successful load rather than updated in place, so the
	 * list always reflects the latest reply only.
	 */
	TravelerItemAdapter adapter;
	AllSameTravelerAdapter allTravelerAdapter;
	ListView dlist;
	RelativeLayout prev, set;
	TextView title;
	JSONArray ALL_DATA = new JSONArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("TakeMeActivity", "onCreate");
		setContentView(R.layout.activity_takeme);
		initView();
		currentActivity = TakeMeActivity.class;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here rather than in onCreate refetches the list every time the screen returns
		// to the foreground, including after the header button's InterestActivity closes. onCreate
		// has already run initView by then, so dlist is ready for the handler.
		loadData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseImageMemory(dlist);
	}

	/**
	 * Binds the header and list views and wires the back and settings buttons. It also sets the
	 * header title, which reads "people with the same interests".
	 */
	private void initView() {
		root = (FrameLayout) findViewById(R.id.trvl_root);
		prev = (RelativeLayout) this.findViewById(R.id.h_back);
		title = (TextView) findViewById(R.id.h_txt);
		set = (RelativeLayout) this.findViewById(R.id.h_func);
		title.setText("相同兴趣的人");
		dlist = (ListView) this.findViewById(R.id.trvl_list);
		prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		set.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TakeMeActivity.this, InterestActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.alphain, R.anim.alphout);
			}
		});
	}

	/**
	 * Sends all six location fields, even when some are unset, and hands the reply to a
	 * MyFrgHandler tagged "load". That tag selects the only branch handleMessage acts on.
	 */
	private void loadData() {
		String url = AppContext.URL_Host + "getSameIntrerester";
		Map<String, String> params = new HashMap<String, String>();
		params.put("country", QQQApplication.getInstance().gps_country);
		params.put("adminAreaLevel1", QQQApplication.getInstance().gps_adminAreaLevel1);
		params.put("adminAreaLevel2", QQQApplication.getInstance().gps_adminAreaLevel2);
		params.put("adminAreaLevel3", QQQApplication.getInstance().gps_adminAreaLevel3);
		params.put("adminAreaLevel4", QQQApplication.getInstance().gps_adminAreaLevel4);
		params.put("adminAreaLevel5", QQQApplication.getInstance().gps_adminAreaLevel5);

		new HttpConnectionUtil(getApplicationContext()).asyncConnect(url, HttpConnectionUtil.POST, params, new MyFrgHandler(this, "load"));
	}

	/**
	 * Row i reads entry i of both cityNameList and sameTravlerList. The two arrays must stay
	 * aligned and equally long, or a row's lookup fails inside getView.
	 */
	class TravelerItemAdapter extends BaseAdapter {
		private JSONArray cityNameList, sameTravlerList;
		private LayoutInflater mInflater;
		Context context;
		private Date d1, d2;

		public TravelerItemAdapter(Context ctx, JSONArray cityNameListValue, JSONArray sameTravlerListValue) {
			this.cityNameList = cityNameListValue;
			this.sameTravlerList = sameTravlerListValue;
			mInflater = LayoutInflater.from(ctx);
			context = ctx;
		}

		public int getCount() {
			// The count comes from the city array alone, so a shorter traveler array makes the
			// extra rows throw. getView catches that and returns the view partly bound.
			return cityNameList == null ? 0 : cityNameList.length();
		}

		public Object getItem(int i) {
			Object obj = null;
			try {
				if (cityNameList != null) {
					// An out-of-range index or a wrong type ends in the empty catch, so callers
					// get null instead of an exception.
					obj = cityNameList.get(i);
				}
			} catch (Exception e) {
			}
			return obj;
		}

		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			try {
				Log.d("position", position + "");
				// A fresh holder is filled only when a row is inflated. For a recycled row it is
				// discarded and replaced by the one stored in the view's tag.
				holder = new ViewHolder();

				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.same_intrerest_item, null);
					holder.cityName = (TextView) convertView.findViewById(R.id.intr_place_city);
					holder.trvl_left = (RelativeLayout) convertView.findViewById(R.id.intr_place_left);
					holder.userLogo1 = (CircleImageView) convertView.findViewById(R.id.intr_place_logo1);
					holder.userLogo2 = (CircleImageView) convertView.findViewById(R.id.intr_place_logo2);
					holder.userLogo3 = (CircleImageView) convertView.findViewById(R.id.intr_place_logo3);
					holder.p1_name = (TextView) convertView.findViewById(R.id.intr_place_p1_name);
					holder.p2_name = (TextView) convertView.findViewById(R.id.intr_place_p2_name);
					holder.p3_name = (TextView) convertView.findViewById(R.id.intr_place_p3_name);
					holder.p1_arrival = (TextView) convertView.findViewById(R.id.intr_place_p1_arrival);
					holder.p2_arrival = (TextView) convertView.findViewById(R.id.intr_place_p2_arrival);
					holder.p3_arrival = (TextView) convertView.findViewById(R.id.intr_place_p3_arrival);
					holder.p1_stay = (TextView) convertView.findViewById(R.id.intr_place_p1_stay);
					holder.p2_stay = (TextView) convertView.findViewById(R.id.intr_place_p2_stay);
					holder.p3_stay = (TextView) convertView.findViewById(R.id.intr_place_p3_stay);

					holder.noPeople = (RelativeLayout) convertView.findViewById(R.id.intr_place_no_people);
					holder.peoples = (LinearLayout) convertView.findViewById(R.id.intr_place_peoples);
					holder.p1 = (RelativeLayout) convertView.findViewById(R.id.intr_place_p1);
					holder.p2 = (RelativeLayout) convertView.findViewById(R.id.intr_place_p2);
					holder.p3 = (RelativeLayout) convertView.findViewById(R.id.intr_place_p3);
					holder.line1 = (RelativeLayout) convertView.findViewById(R.id.intr_place_line1);
					holder.line2 = (RelativeLayout) convertView.findViewById(R.id.intr_place_line2);
					holder.more = (RelativeLayout) convertView.findViewById(R.id.intr_place_more);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				JSONObject jo = cityNameList.getJSONObject(position);
				JSONObject sameTravelers = sameTravlerList.getJSONObject(position);
				Log.d("position", "position=" + position + ", citNameList.length()=" + cityNameList.length());

				final String fullName = StringUtil.trim(JSONUtil.getStringValue(jo, "cityName"));
				// Only the last separator-delimited segment is displayed; for example, a
				// three-segment name shows only its third part. The untrimmed-by-segment fullName
				// is still used as the lookup key and passed on click.
				String names[] = fullName.split(AppContext.Addr_Separator);
				if (names != null && names.length > 0) {
					holder.cityName.setText(names[names.length - 1]);
				}
				holder.cityName.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(context, CityInfoActivity.class);
						i.putExtra("cityName", fullName);
						i.putExtra("myHotSearch", false);
						startActivity(i);
					}
				});
				// Both groups are hidden first because recycled rows keep their previous
				// visibility. If the key exists but its array is empty, both groups stay hidden
				// and the row shows neither people nor the no-people view.
				holder.noPeople.setVisibility(View.GONE);
				holder.peoples.setVisibility(View.GONE);
				// The length check on the raw string rejects short placeholders before parsing as
				// an array. For example, "[]" (2 chars) or "null" (4 chars) fall to the no-people
				// branch.
				if (sameTravelers.has(fullName) && sameTravelers.getString(fullName).length() > 5) {
					JSONArray trs = sameTravelers.getJSONArray(fullName);
					if (trs != null && trs.length() > 0) {
						holder.noPeople.setVisibility(View.GONE);
						holder.peoples.setVisibility(View.VISIBLE);
						JSONObject jp = trs.getJSONObject(0);
						String upid = JSONUtil.getStringValue(jp, "userLogoId");
						// A numeric picture id other than "0" loads the avatar from the server's
						// loadpic endpoint with the user-image options. Anything else shows the
						// bundled default avatar without caching.
						if (StringUtil.isNumericString(upid) && !"0".equalsIgnoreCase(upid)) {
							String url2 = AppContext.URL_Host + "loadpic?picId=" + upid;
							ImageLoader.getInstance().displayImage(url2, holder.userLogo1, QQQApplication.getInstance().optionForUser);
						} else {
							ImageLoader.getInstance().displayImage("drawable://" + R.drawable.userlogo, holder.userLogo1,
									QQQApplication.getInstance().optionNoCache);
						}
						holder.p1_name.setText(StringUtil.getShowName(JSONUtil.getStringValue(jp, "userName")));
						// Stay length in days is derived from the parsed start and end dates via
						// DateUtil. d1 and d2 are adapter fields reused across every row, not
						// per-row state.
						int du = 0;
						if (StringUtil.isNotEmpty(JSONUtil.getStringValue(jp, "startDate")) && StringUtil.isNotEmpty(JSONUtil.getStringValue(jp, "endDate"))) {
							d1 = LocationNetWorkActivity.sdf.parse(JSONUtil.getStringValue(jp, "startDate"));
							d2 = LocationNetWorkActivity.sdf.parse(JSONUtil.getStringValue(jp, "endDate"));
							du = DateUtil.computeDurationDays(d1, d2);
							holder.p1_arrival.setText(DateUtil.showMonthDay(JSONUtil.getStringValue(jp, "startDate")) + "到");
							holder.p1_stay.setText("停留" + du + "天");
						} else {
							if (AppContext.Yes.equalsIgnoreCase(JSONUtil.getStringValue(jp, "anywhere"))) {
								holder.p1_arrival.setText("去哪都行");
							} else {
								holder.p1_arrival.setText("想来，时间不定");
							}
							holder.p1_stay.setText("");
						}
						// Captured as a final local so each row's click listener opens the profile
						// of the user bound at this moment, not whatever a recycled row shows
						// later.
						final String travelerUserId1 = JSONUtil.getStringValue(jp, "userId");
						holder.p1.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent i = new Intent(context, ShowUserInfoActivity.class);
								i.putExtra("showUserId", travelerUserId1);
								startActivity(i);
							}
						});
						// Slots two and three, their separators and the more link are reset to
						// hidden, then revealed by count. With one traveler only p1 shows; with
						// two, line1 and p2 also show.
						holder.line1.setVisibility(View.GONE);
						holder.p2.setVisibility(View.GONE);
						holder.line2.setVisibility(View.GONE);
						holder.p3.setVisibility(View.GONE);
						holder.more.setVisibility(View.GONE);
						// Each nested level repeats the first slot's binding for the next array
						// index. The count thresholds decide how many slots appear.
						if (trs.length() >= 2) {
							holder.line1.setVisibility(View.VISIBLE);
							holder.p2.setVisibility(View.VISIBLE);
							jp = trs.getJSONObject(1);
							holder.p2_name.setText(StringUtil.getShowName(JSONUtil.getStringValue(jp, "userName")));
							upid = JSONUtil.getStringValue(jp, "userLogoId");
							if (StringUtil.isNumericString(upid) && !"0".equalsIgnoreCase(upid)) {
								String url2 = AppContext.URL_Host + "loadpic?picId=" + upid;
								ImageLoader.getInstance().displayImage(url2, holder.userLogo2, QQQApplication.getInstance().optionForUser);
							} else {
								ImageLoader.getInstance().displayImage("drawable://" + R.drawable.userlogo, holder.userLogo2,
										QQQApplication.getInstance().optionNoCache);
							}
							if (StringUtil.isNotEmpty(JSONUtil.getStringValue(jp, "startDate")) && StringUtil.isNotEmpty(JSONUtil.getStringValue(jp, "endDate"))) {
								d1 = LocationNetWorkActivity.sdf.parse(JSONUtil.getStringValue(jp, "startDate"));
								d2 = LocationNetWorkActivity.sdf.parse(JSONUtil.getStringValue(jp, "endDate"));
								du = DateUtil.computeDurationDays(d1, d2);
								holder.p2_arrival.setText(DateUtil.showMonthDay(JSONUtil.getStringValue(jp, "startDate")) + "到");
								holder.p2_stay.setText("停留" + du + "天");
							} else {
								if (AppContext.Yes.equalsIgnoreCase(JSONUtil.getStringValue(jp, "anywhere"))) {
									holder.p2_arrival.setText("去哪都行");
								} else {
									holder.p2_arrival.setText("想来，时间不定");
								}
								holder.p2_stay.setText("");
							}
							final String travelerUserId2 = JSONUtil.getStringValue(jp, "userId");
							holder.p2.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent i = new Intent(context, ShowUserInfoActivity.class);
									i.putExtra("showUserId", travelerUserId2);
									startActivity(i);
								}
							});
							// A third traveler reveals line2 and p3. This level reads the dates
							// with jp.getString instead of JSONUtil, which is safe only because
							// the preceding isNotEmpty checks already passed.
							if (trs.length() >= 3) {
								holder.line2.setVisibility(View.VISIBLE);
								holder.p3.setVisibility(View.VISIBLE);
								jp = trs.getJSONObject(2);
								holder.p3_name.setText(StringUtil.getShowName(JSONUtil.getStringValue(jp, "userName")));
								upid = JSONUtil.getStringValue(jp, "userLogoId");
								if (StringUtil.isNumericString(upid) && !"0".equalsIgnoreCase(upid)) {
									String url2 = AppContext.URL_Host + "loadpic?picId=" + upid;
									ImageLoader.getInstance().displayImage(url2, holder.userLogo3, QQQApplication.getInstance().optionForUser);
								} else {
									ImageLoader.getInstance().displayImage("drawable://" + R.drawable.userlogo, holder.userLogo3,
											QQQApplication.getInstance().optionNoCache);
								}
								if (StringUtil.isNotEmpty(JSONUtil.getStringValue(jp, "startDate")) && StringUtil.isNotEmpty(JSONUtil.getStringValue(jp, "endDate"))) {
									d1 = LocationNetWorkActivity.sdf.parse(jp.getString("startDate"));
									d2 = LocationNetWorkActivity.sdf.parse(jp.getString("endDate"));
									du = DateUtil.computeDurationDays(d1, d2);
									holder.p3_arrival.setText(DateUtil.showMonthDay(jp.getString("startDate")) + "到");
									holder.p3_stay.setText("停留" + du + "天");
								} else {
									if (AppContext.Yes.equalsIgnoreCase(JSONUtil.getStringValue(jp, "anywhere"))) {
										holder.p3_arrival.setText("去哪都行");
									} else {
										holder.p3_arrival.setText("时间不定");
									}
									holder.p3_stay.setText("");
								}
								final String travelerUserId3 = JSONUtil.getStringValue(jp, "userId");
								holder.p3.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent i = new Intent(context, ShowUserInfoActivity.class);
										i.putExtra("showUserId", travelerUserId3);
										startActivity(i);
									}
								});
								// The more link appears only beyond three travelers; for example,
								// five travelers show three slots plus more. It opens
								// AllTravellerListActivity filtered by the full city name, with an
								// empty planId and the same title as this screen.
								if (trs.length() > 3) {
									holder.more.setVisibility(View.VISIBLE);
									final JSONObject targetObj = new JSONObject();
									targetObj.put("myCityName", fullName);
									holder.more.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent i = new Intent(context, AllTravellerListActivity.class);
											i.putExtra("planId", "");
											i.putExtra("cityName", fullName);
											i.putExtra("title", "相同兴趣的人");
											startActivity(i);
										}
									});
								}// if more
							}// if trs>=3
						}// if trs>=2
					}
				} else {
					holder.noPeople.setVisibility(View.VISIBLE);
					holder.peoples.setVisibility(View.GONE);
				} // if else
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("TravelerItemAdapter_error", e.getMessage());
			}
			return convertView;
		}

		class ViewHolder {
			public TextView cityName, p1_name, p2_name, p3_name, p1_arrival, p1_stay, p2_arrival, p2_stay, p3_arrival, p3_stay;
			public RelativeLayout trvl_left, noPeople, p1, p2, p3, line1, line2, more;
			public LinearLayout peoples;
			public CircleImageView userLogo1, userLogo2, userLogo3;
		}

	}// end of inner class

	/**
	 * Holds the activity only weakly, so a pending request does not keep a destroyed screen alive.
	 * A reply that arrives after the activity is collected is dropped.
	 */
	static class MyFrgHandler extends Handler {
		WeakReference<TakeMeActivity> mActivityReference;
		String type;

		MyFrgHandler(TakeMeActivity activity, String t) {
			mActivityReference = new WeakReference<TakeMeActivity>(activity);
			type = t;

		}

		@Override
		public void handleMessage(Message msg) {
			final TakeMeActivity activity = mActivityReference.get();
			if (activity != null) {
				try {
					if ("load".equalsIgnoreCase(type)) {
						String resp = (String) msg.obj;
						// The response string is parsed into status plus two arrays. The list is
						// replaced only when the status matches AppContext.Success and body2List
						// is non-empty; otherwise the previous adapter stays, and parse errors are
						// silently ignored.
						final RespData list = HttpConnectionUtil.parseDataStr(resp);
						Log.d("getSameIntrerester", "handler ");
						if (AppContext.Success.equalsIgnoreCase(list.status)) {
							if (list.body2List != null && list.body2List.length() > 0) {
								// The qualified activity.new form is required because
								// TravelerItemAdapter is a non-static inner class. It needs the
								// outer activity to call startActivity from its click listeners.
								activity.adapter = activity.new TravelerItemAdapter(activity, list.body1List, list.body2List);
								activity.dlist.setAdapter(activity.adapter);
								activity.adapter.notifyDataSetChanged();
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}

	}// end of hanlder

}// end of Activity
