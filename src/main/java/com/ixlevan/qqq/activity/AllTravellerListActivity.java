/*
 * Shows the travellers who match a given plan and city. onCreate binds the header and list, reads
 * planId, cityName and title from the launching Intent, and then loadData posts the two ids to the
 * server endpoint getAllSameTravelerByCity. The reply arrives on MyHandler, which copies each JSON
 * object of body1List into ALL_DADA and attaches a fresh ItemAdapter. The adapter reads ALL_DADA
 * by position to build one row per traveller, and a tap on a row that carries a plan opens
 * TravelDetailActivity.
 */
package com.ixlevan.qqq.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.QQQUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AllTravellerListActivity extends QQQActivity {
	RelativeLayout previous;
	TextView title;
	ListView dlist;

	String planId = "";
	String cityName = "";
	/**
	 * Row data shared by MyHandler, which fills it, and ItemAdapter, which reads it by position;
	 * it is cleared before each reply is copied in.
	 */
	List<JSONObject> ALL_DADA = new ArrayList<JSONObject>();
	ItemAdapter allTravelerAdapter;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_userlist);
		currentActivity = AllTravellerListActivity.class;

		// Views must be bound before the extras are read, because the next lines write into title.
		initView();

		Intent i = getIntent();
		planId = i.getStringExtra("planId");
		cityName = i.getStringExtra("cityName");
		// The header is the passed title, a dash, and the city as formatted by
		// StringUtil.getShowAddress; if the title extra is missing, Java string concatenation
		// shows it as the text null.
		title.setText(i.getStringExtra("title") + " - " + StringUtil.getShowAddress(cityName));

		loadData();
	}

	protected void onDestroy() {
		super.onDestroy();
		Log.d("UserListActivity_onDestroy", "");
		// Passes the list view to the inherited releaseImageMemory when the screen is torn down.
		releaseImageMemory(dlist);
	}

	private void initView() {
		previous = (RelativeLayout) findViewById(R.id.h_back);
		title = (TextView) findViewById(R.id.h_txt);
		dlist = (ListView) findViewById(R.id.user_list);

		previous.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AllTravellerListActivity.this.finish();
			}
		});
	}

	private void loadData() {
		String url = AppContext.URL_Host + "getAllSameTravelerByCity";
		Map<String, String> params = new HashMap<String, String>();
		params.put("myPlanId", planId);
		params.put("myCityName", cityName);
		HttpConnectionUtil conn = new HttpConnectionUtil(this.getApplicationContext());
		// The request runs asynchronously and the response string arrives as msg.obj on MyHandler,
		// so the list stays empty until then.
		conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(this));
	}

	/**
	 * Static and holding only a weak reference, so a request still in flight does not keep the
	 * activity alive; if the activity is already gone, the reply is dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<AllTravellerListActivity> mActivityReference;

		MyHandler(AllTravellerListActivity activity) {
			mActivityReference = new WeakReference<AllTravellerListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			final AllTravellerListActivity activity = mActivityReference.get();

			if (activity != null) {
				try {
					String response = (String) msg.obj;

					RespData list = HttpConnectionUtil.parseDataStr(response);
					// Cleared before the status check, so old rows are removed from the data
					// whatever the reply holds.
					activity.ALL_DADA.clear();
					// Rows are added only when the status equals Success, ignoring case, and
					// body1List has at least one entry.
					if (AppContext.Success.equalsIgnoreCase(list.status) && list.body1List != null && list.body1List.length() > 0) {
						for (int i = 0; i < list.body1List.length(); i++) {
							activity.ALL_DADA.add(list.body1List.getJSONObject(i));
						}

						// A new adapter is created and set for each successful reply rather than
						// reusing the old one.
						activity.allTravelerAdapter = activity.new ItemAdapter();
						activity.dlist.setAdapter(activity.allTravelerAdapter);
						activity.allTravelerAdapter.notifyDataSetChanged();

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

	};

	class ItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return ALL_DADA == null ? 0 : ALL_DADA.size();
		}

		@Override
		public Object getItem(int position) {
			// A position outside the list is caught here and yields null instead of throwing.
			Object o = null;
			try {
				o = ALL_DADA.get(position);
			} catch (Exception e) {

			}
			return o;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			try {
				final JSONObject data = ALL_DADA.get(position);

				// A fresh holder is built on each call; for a recycled row it is replaced by the
				// one stored in the view's tag, so the findViewById lookups run only when a row is
				// inflated.
				ViewHolder h = new ViewHolder();
				if (cv == null) {
					cv = LayoutInflater.from(AllTravellerListActivity.this.getApplicationContext()).inflate(R.layout.item_traveller, null);
					h.info = (RelativeLayout) cv.findViewById(R.id.info1);
					h.logo = (CircleImageView) cv.findViewById(R.id.people_logo);
					h.cert = (ImageView) cv.findViewById(R.id.people_user_cert);
					h.people_name = (TextView) cv.findViewById(R.id.people_name);
					h.sex = (ImageView) cv.findViewById(R.id.people_seximg);
					h.planSlogan = (TextView) cv.findViewById(R.id.planSlogan);
					h.plancitys = (RelativeLayout) cv.findViewById(R.id.plancitys);

					h.travel_from = (TextView) cv.findViewById(R.id.travel_from);
					h.travel_car = (ImageView) cv.findViewById(R.id.travel_car);
					h.travel_end = (TextView) cv.findViewById(R.id.travel_end);
					cv.setTag(h);
				} else {
					h = (ViewHolder) cv.getTag();
				}

				// Fills the row's user-info block from the same JSON object.
				QQQUtil.setUserInfo(AllTravellerListActivity.this.getApplicationContext(), h.info, data);

				final String planId = JSONUtil.getStringValue(data, "planId");
				// A row with a planId shows its slogan, its from and end cities, and the car icon
				// only when planType matches the self-driving type; tapping the info block opens
				// that plan's details.
				if (StringUtil.isNotEmpty(planId)) {
					h.plancitys.setVisibility(View.VISIBLE);
					h.planSlogan.setText(JSONUtil.getStringValue(data, "planSlogan"));
					h.travel_from.setText(StringUtil.getShowAddress(JSONUtil.getStringValue(data, "fromCity")));
					h.travel_end.setText(StringUtil.getShowAddress(JSONUtil.getStringValue(data, "endCity")));
					if (AppContext.Plan_Type_SelfDriving.equalsIgnoreCase(JSONUtil.getStringValue(data, "planType"))) {
						h.travel_car.setVisibility(View.VISIBLE);
					} else {
						h.travel_car.setVisibility(View.GONE);
					}
					h.info.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							Intent i = new Intent(getApplicationContext(), TravelDetailActivity.class);
							i.putExtra("planId", planId);
							startActivity(i);
						}
					});
				} else {
					// Without a plan the route block is hidden and the slogan shows a fixed label.
					h.plancitys.setVisibility(View.GONE);
					h.planSlogan.setText("兴趣地");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return cv;
		}


		/**
		 * Child views of one row, stored as the row view's tag so that recycled rows skip the
		 * lookups.
		 */
		class ViewHolder {

			public CircleImageView logo;
			public ImageView cert;
			public RelativeLayout info;
			public TextView people_name;
			public ImageView sex;
			public TextView planSlogan;
			public RelativeLayout plancitys;
			public TextView travel_from;
			public ImageView travel_car;
			public TextView travel_end;
		}
	}
}
