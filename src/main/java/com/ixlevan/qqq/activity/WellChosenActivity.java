/*
 * Shows a paged list of recommended entries fetched by POST from the host's showWellChosen
 * endpoint, and appends each page to one list that the adapter reads directly. loadData sends the
 * page number held in d_page and records a MainHander as pendingHandler. That handler ignores any
 * response whose handler is no longer pending, appends the rows, binds the adapter on page 1 and
 * then advances d_page. The refresh tile resets to page 1, scrolling to the end asks for the next
 * page, and onResume loads only while page 1 is still due. Rows are drawn in one of two ways
 * according to recommandType, and a tap opens a detail screen.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.QQQUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.OnRefreshListener;
import com.ixlevan.qqq.view.RefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class WellChosenActivity extends QQQActivity implements
		OnRefreshListener {
	/**
	 * Row data, shared by reference with the adapter, so clearing or appending here changes what
	 * the list shows once the adapter is notified.
	 */
	LinkedList<JSONObject> ALL_DATA = new LinkedList<>();
	List<String> typeIds = new ArrayList<String>();
	TextView title;
	/**
	 * Next page to request. It starts at 1 and rises by one only after a successful, non-empty
	 * response, so a failed or empty page is asked for again next time.
	 */
	int d_page = 1;
	RefreshListView nlist;
	/**
	 * Reused for every request. Only the page key is set, and each call overwrites the previous
	 * value.
	 */
	Map<String, String> params = new HashMap<>();
	RelativeLayout refresh;
	LinearLayout func1;
	ImageView func1Img;
	TextView func1Txt;
	LinearLayout func2;
	ImageView func2Img;
	TextView func2Txt;
	RecommandItemAdapter dataAdapter;
	/**
	 * Handler of the request in flight, or null when none is pending. Responses arriving at any
	 * other handler are dropped.
	 */
	MainHander pendingHandler;

	/**
	 * The refresh tile drops cached images from memory and restarts from page 1. The first header
	 * button closes the screen.
	 */
	View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.refresh:
					ImageLoader.getInstance().clearMemoryCache();
					d_page = 1;
					typeIds.clear();
					ALL_DATA.clear();
					loadData();
					break;
				case R.id.h_func1:
					finish();
					break;
				default:
					break;
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cityinfo);
		Log.d("WellChosenActivity", "onCreate");
		currentActivity = WellChosenActivity.class;
		// Must run here so nlist and refresh exist before onResume triggers the first load.
		initView();
	}

	@Override
	public void onResume() {
		Log.d("WellChosenActivity", "onResume");
		super.onResume();
		// This runs on every resume, but only loads while the first page has not been loaded yet.
		if (this.d_page == 1) {
			loadData();
		}
	}

	private void initView() {
		this.func1 = ((LinearLayout) findViewById(R.id.h_func1));
		this.func1Img = ((ImageView) findViewById(R.id.func1img));
		this.func1Txt = ((TextView) findViewById(R.id.func1txt));
		this.title = ((TextView) findViewById(R.id.h_txt));
		this.func2 = ((LinearLayout) findViewById(R.id.h_func2));
		// func1 becomes a back button: it gets the previous icon, is shown, and is wired to finish
		// through click. func2 is hidden.
		this.func1Img.setImageDrawable(getResources().getDrawable(
				R.drawable.ic_previous));
		this.func1.setVisibility(View.VISIBLE);
		this.func2.setVisibility(View.GONE);
		this.nlist = (RefreshListView) findViewById(R.id.datalist);
		this.refresh = ((RelativeLayout) findViewById(R.id.refresh));
		this.func1.setOnClickListener(click);
		this.refresh.setOnClickListener(click);
		this.nlist.setOnRefreshListener(this);
		this.title.setText("热门精选");
	}

	/**
	 * Each call requests the page in d_page, unless a later page is asked for while a request is
	 * still pending. Page 1 first empties the shared list and tells the
	 * adapter, so a fresh load never mixes with old rows.
	 */
	private void loadData() {
		// While a request is pending, later-page requests such as repeated load-more calls are
		// dropped. A page-1 request still goes out and replaces pendingHandler. For example, a
		// refresh during a page-3 load sets d_page to 1 and sends a new request, and the page-3
		// reply is then ignored because it no longer matches pendingHandler.
		if (this.pendingHandler != null && this.d_page != 1) {
			return;
		}
		if (this.d_page == 1) {
			this.ALL_DATA.clear();
			this.typeIds.clear();
			if (dataAdapter != null) {
				dataAdapter.notifyDataSetChanged();
			}
		}

		params.put("page", d_page + "");
		String url = AppContext.URL_Host + "showWellChosen";
		HttpConnectionUtil conn = new HttpConnectionUtil(
				getApplicationContext());
		// Stored so handleMessage can tell this request's response from older ones.
		this.pendingHandler = new MainHander(this, "list");
		conn.asyncConnect(url, HttpConnectionUtil.POST, this.params,
				this.pendingHandler);
	}

	/**
	 * Passes through the same pending guard, so scrolling repeatedly while a page loads sends only
	 * one request.
	 */
	@Override
	public void onLoadingMore() {
		// 加载更多
		loadData();
	}

	@Override
	public void showRefreshButtom(boolean show) {
		if (show) {
			this.refresh.setVisibility(View.VISIBLE);
		} else {
			this.refresh.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the activity's list directly rather than a copy. The constructor replaces the initial
	 * empty list with the one passed in.
	 */
	class RecommandItemAdapter extends BaseAdapter {
		LinkedList<JSONObject> ALL_DATA = new LinkedList<>();
		private LayoutInflater mInflater;
		Context context;

		public RecommandItemAdapter(Context c, LinkedList<JSONObject> data) {
			mInflater = LayoutInflater.from(c);
			this.context = c;
			this.ALL_DATA = data;
		}

		@Override
		public int getCount() {
			return ALL_DATA.size();
		}

		/**
		 * Any index that the list access throws on yields null.
		 */
		@Override
		public Object getItem(int position) {
			JSONObject object = null;

			if (position < 0) {
				object = null;
			} else {
				try {
					object = ALL_DATA == null ? null : ALL_DATA.get(position);
				} catch (Exception e) {
				}
			}
			return object;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final JSONObject data = JSONUtil.getJSONObject(ALL_DATA, position);
			Log.d("recommandData", data.toString());
			// A new holder is built on every call but is replaced by the tagged one when a
			// recycled view comes in. Only freshly inflated views look up their children.
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_recommand,
						parent, false);

				holder.recommandSection = (LinearLayout) convertView
						.findViewById(R.id.itemRow);
				holder.recommandTxt = (TextView) convertView
						.findViewById(R.id.recommandTxt);

				holder.img1 = (ImageView) convertView.findViewById(R.id.img1);
				holder.line2 = convertView.findViewById(R.id.line2);
				holder.img2 = (ImageView) convertView.findViewById(R.id.img2);
				holder.line3 = convertView.findViewById(R.id.line3);
				holder.img3 = (ImageView) convertView.findViewById(R.id.img3);
				holder.status = (TextView) convertView.findViewById(R.id.status);
				holder.people_imgs = (RelativeLayout) convertView
						.findViewById(R.id.people_imgs);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Travel entries show the slogan, or the plan name when the slogan is empty, plus a
			// status label.
			if (AppContext.Type_Travel.equalsIgnoreCase(JSONUtil
					.getStringValue(data, "recommandType"))) {
				// picIds is a comma-separated list, and at most three ids are shown. With "a,b",
				// img1 is stretched FIT_XY, img2 is shown, and line3 and img3 are hidden. With "a"
				// alone, img1 is centered and the rest are hidden. A fourth id is ignored.
				String[] pics = JSONUtil.getStringValue(data, "picIds").split(
						",");
				holder.recommandTxt.setText(StringUtil.isNotEmpty(JSONUtil
						.getStringValue(data, "planSlogan")) ? JSONUtil
						.getStringValue(data, "planSlogan") : JSONUtil
						.getStringValue(data, "planName"));
				String url = AppContext.URL_Host + "loadpic?picId=" + pics[0];
				ImageLoader.getInstance().displayImage(url, holder.img1,
						QQQApplication.options);

				if (pics.length > 1) {
					holder.img1
							.setScaleType(ImageView.ScaleType.FIT_XY);
					// Visibility is set both ways in every branch because recycled rows keep
					// whatever a previous item left visible.
					holder.line2.setVisibility(View.VISIBLE);
					holder.img2.setVisibility(View.VISIBLE);
					url = AppContext.URL_Host + "loadpic?picId=" + pics[1];
					ImageLoader.getInstance().displayImage(url, holder.img2,
							QQQApplication.options);

					if (pics.length > 2) {
						holder.line3.setVisibility(View.VISIBLE);
						holder.img3.setVisibility(View.VISIBLE);
						url = AppContext.URL_Host + "loadpic?picId=" + pics[2];
						ImageLoader.getInstance().displayImage(url,
								holder.img3, QQQApplication.options);
					} else {
						holder.line3.setVisibility(View.GONE);
						holder.img3.setVisibility(View.GONE);
					}

				} else {
					holder.img1.setScaleType(ImageView.ScaleType.CENTER);
					holder.line2.setVisibility(View.GONE);
					holder.img2.setVisibility(View.GONE);
					holder.line3.setVisibility(View.GONE);
					holder.img3.setVisibility(View.GONE);
				}

				final String planId = JSONUtil.getStringValue(data, "planId");
				final String myPlan = JSONUtil.getStringValue(data, "myPlan");
				final String myJoinded = JSONUtil.getStringValue(data,
						"myJoinded");
				final String myLeader = JSONUtil.getStringValue(data,
						"myLeader");
				final String myMember = JSONUtil.getStringValue(data,
						"myMember");
				String planStatus = JSONUtil.getStringValue(data, "planStatus");

				// Any status other than completed, including an empty one, gets the in-progress
				// label.
				if (AppContext.Plan_Status_Completed
						.equalsIgnoreCase(planStatus)) {
					holder.status.setText("已结束");
				} else {
					holder.status.setText("旅行中...");
				}
				QQQUtil.setUserInfo(context, holder.people_imgs, data);
				// planId is captured as a final local so each row's listener opens its own plan.
				holder.recommandSection.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(context,
								TravelDetailActivity.class);
						i.putExtra("planId", planId);
						context.startActivity(i);
					}
				});

			} else if (AppContext.Type_LocRes.equalsIgnoreCase(JSONUtil
					.getStringValue(data, "recommandType"))) {
				String[] pics = JSONUtil.getStringValue(data, "picIds").split(
						",");
				final String localResId = JSONUtil.getStringValue(data,
						"localResId");
				holder.recommandTxt.setText(JSONUtil.getStringValue(data,
						"title"));
				// Status is blanked because a recycled view may still hold a travel row's label.
				holder.status.setText("");

				String url = AppContext.URL_Host + "loadpic?picId=" + pics[0];
				ImageLoader.getInstance().displayImage(url, holder.img1,
						QQQApplication.options);

				if (pics.length > 1) {
					holder.img1
							.setScaleType(ImageView.ScaleType.FIT_XY);
					holder.line2.setVisibility(View.VISIBLE);
					holder.img2.setVisibility(View.VISIBLE);
					url = AppContext.URL_Host + "loadpic?picId=" + pics[1];
					ImageLoader.getInstance().displayImage(url, holder.img2,
							QQQApplication.options);

					if (pics.length > 2) {
						holder.line3.setVisibility(View.VISIBLE);
						holder.img3.setVisibility(View.VISIBLE);
						url = AppContext.URL_Host + "loadpic?picId=" + pics[2];
						ImageLoader.getInstance().displayImage(url,
								holder.img3, QQQApplication.options);
					} else {
						holder.line3.setVisibility(View.GONE);
						holder.img3.setVisibility(View.GONE);
					}

				} else {
					holder.img1.setScaleType(ImageView.ScaleType.CENTER);
					holder.line2.setVisibility(View.GONE);
					holder.img2.setVisibility(View.GONE);
					holder.line3.setVisibility(View.GONE);
					holder.img3.setVisibility(View.GONE);
				}
				QQQUtil.setUserInfo(context, holder.people_imgs, data);
				// Opens the resource detail screen, passing localResId under the key id.
				holder.recommandSection.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(context,
								LocalResDetailActivity.class);
						i.putExtra("id", localResId);
						context.startActivity(i);
					}
				});

			}

			return convertView;
		}

		class ViewHolder {
			public LinearLayout recommandSection;
			public TextView recommandTxt;
			public ImageView img1;
			public View line2;
			public ImageView img2;
			public View line3;
			public ImageView img3;
			public TextView status;
			public RelativeLayout people_imgs;
		}
	}

	/**
	 * Holds the activity weakly so a slow request does not keep a closed screen reachable. When
	 * the referent is gone, the response is dropped.
	 */
	static class MainHander extends Handler {
		WeakReference<WellChosenActivity> mActivityReference;
		String type = "";

		MainHander(WellChosenActivity activity, String t) {

			this.mActivityReference = new WeakReference<WellChosenActivity>(
					activity);
			this.type = t;
		}

		@Override
		public void handleMessage(Message msg) {
			WellChosenActivity activity = mActivityReference.get();

			try {
				if (activity != null && activity.pendingHandler == this
						&& "list".equalsIgnoreCase(this.type)) {
					// Cleared first so a new load can start even if parsing below throws.
					activity.pendingHandler = null;
					String response = (String) msg.obj;
					RespData list = HttpConnectionUtil.parseDataStr(response);
					if (AppContext.Success.equalsIgnoreCase(list.status)) {
						// An empty body ends paging: d_page stays put, and a toast says there is
						// nothing to show on page 1, or that everything is already shown on later
						// pages.
						if (list.body1List != null && list.body1List.length() > 0) {
							for (int i = 0; i < list.body1List.length(); i++) {
								activity.ALL_DATA.add(list.body1List
										.getJSONObject(i));
							}

							// A fresh adapter is bound on page 1, so a refresh rebinds the list.
							// Later pages only notify the existing adapter.
							if (activity.d_page == 1) {
								activity.dataAdapter = Objects.requireNonNull(
										activity).new RecommandItemAdapter(
										activity, activity.ALL_DATA);
								activity.nlist
										.setAdapter(activity.dataAdapter);
							}
							activity.dataAdapter.notifyDataSetChanged();
							activity.d_page += 1;

						} else {
							if (activity.d_page == 1) {
								Toast.makeText(activity, "没东西可看",
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(activity, "已经显示全部了",
										Toast.LENGTH_SHORT).show();
							}
						}
					}
					// The footer is hidden whether or not the status was a success, but this step
					// is skipped when an exception is thrown above.
					activity.nlist.hideFooterView();
				}
			} catch (Exception e) {e.printStackTrace();}
		}
	}
}
