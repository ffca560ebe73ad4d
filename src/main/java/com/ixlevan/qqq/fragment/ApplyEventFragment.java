/*
 * Fetches the user's activity applications from the server one page at a time and shows them in a
 * grid inside an ElasticScrollView. loadData posts the current page, the activity type and the
 * host MyApplyActivity's status to getUserApplyList, and hands HttpConnectionUtil a MyHandler
 * stamped with the current requestSeq. The handler appends the returned rows to ALL_DATA, which
 * the adapter reads directly, creates the adapter on page 1 and advances d_page after each
 * non-empty page. The reload triggers, the bottom-of-scroll touch listener and the handler all
 * share d_page and ALL_DATA, and setting d_page to 1 before loadData is what makes a load replace
 * the list instead of extending it.
 */
package com.ixlevan.qqq.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.EventDetailActivity;
import com.ixlevan.qqq.activity.MyApplyActivity;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.DateUtil;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.ElasticScrollView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Lists the user's applications of type Type_Activity in a grid, one page at a time. It reloads
 * from page 1 on resume, when it becomes visible while resumed, and on every
 * "com.ixlevan.qqq.applyStatus" broadcast.
 */
public class ApplyEventFragment extends QQQBaseFragment {
	LinearLayout ll, loading;
	FrameLayout root;
	RelativeLayout noData;
	TextView noRecordTxt;
	ElasticScrollView dataList;
	GridView dlist;
	/**
	 * Rows in display order; the adapter keeps this same list object, so appending here and
	 * calling notifyDataSetChanged is how the grid grows.
	 */
	LinkedList<JSONObject> ALL_DATA = new LinkedList<>();
	ApplyEventItemAdapter adapter;
	StatusReceiver sReceiver;
	List<String> typeIds = new ArrayList<>();
	/**
	 * Next page to request; 1 means the next load replaces the rows, and only the handler
	 * increments it, after a page that returned rows.
	 */
	int d_page = 1;
	// Number of the latest request; replies from earlier requests are ignored.
	int requestSeq = 0;
	String processStatus = AppContext.Processed_Yes;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_grid_refresh, container,
				false);
		Log.d("ApplyTravelInfoFragment", "onCreateView...");
		root = (FrameLayout) view.findViewById(R.id.root);
		noData = (RelativeLayout) view.findViewById(R.id.no_data);
		noRecordTxt = (TextView) view.findViewById(R.id.popup_no_data_city);
		dataList = (ElasticScrollView) view.findViewById(R.id.datalist);
		ll = (LinearLayout) view.findViewById(R.id.ll);
		dlist = (GridView) view.findViewById(R.id.grid_list);
		loading = (LinearLayout) view.findViewById(R.id.loading);
		// On finger release this checks whether the scroll view sits exactly at its bottom, where
		// scrollY equals content height minus viewport height (content 2000 px in an 800 px
		// viewport gives 1200); only then it shows the loading row and asks for the next page.
		// Returning false lets the scroll view still handle the gesture.
		dataList.setOnTouchListener(new View.OnTouchListener() {
			private int lastY = 0;

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					lastY = dataList.getScrollY();
					if (lastY == (ll.getHeight() - dataList.getHeight())) {
						loading.setVisibility(View.VISIBLE);
						loadData();
					}
				}
				return false;
			}
		});
		dlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The grid adapter is backed by ALL_DATA with one cell per row, so the clicked
				// position indexes it directly.
				JSONObject obj = ALL_DATA.get(position);
				Intent i = new Intent(getActivity().getApplicationContext(),
						EventDetailActivity.class);
				i.putExtra("id", JSONUtil.getStringValue(obj, "targetId"));
				startActivity(i);
			}
		});

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// 注册一个广播接收器，用于活动申请后发消息来更新列表
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ixlevan.qqq.applyStatus");
		sReceiver = new StatusReceiver();
		// Registered here and unregistered in onStop, so a broadcast only triggers a reload while
		// the fragment is started.
		getActivity().registerReceiver(sReceiver, filter);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("ApplyTravelInfoFragment", "onResume...");
		// Back to page 1 so loadData clears the old rows and the handler rebuilds the adapter.
		d_page = 1;
		loadData();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Calls made before the fragment is resumed are skipped; onResume performs the load itself
		// in that case.
		if (isVisibleToUser && isResumed()) {
			Log.d("ApplyTravelInfoFragment", "setUserVisibleHint...");
			d_page = 1;
			loadData();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (null != sReceiver) {
			getActivity().unregisterReceiver(sReceiver);
			sReceiver = null;
		}
	}

	private void loadData() {

		// Clearing and notifying now removes the old rows from the grid before the first page's
		// reply arrives.
		if (1 == d_page) {
			ALL_DATA.clear(); // 清空上次加载的数据
			if (null != adapter) {
				adapter.notifyDataSetChanged();
			}
		}

		Map<String, String> param = new HashMap<String, String>();
		param.put("page", "" + d_page);
		param.put("type", AppContext.Type_Activity);
		// The host activity must be a MyApplyActivity, or this cast throws ClassCastException.
		param.put("status",
				((MyApplyActivity) getActivity()).status);
		final String url = AppContext.URL_Host + "getUserApplyList";
		// Incremented before the handler is created because MyHandler copies requestSeq in its
		// constructor; two quick reloads give handlers with 1 and 2, and only the reply carrying 2
		// is applied.
		++requestSeq;
		HttpConnectionUtil conn = new HttpConnectionUtil(getActivity());
		conn.asyncConnect(url, HttpConnectionUtil.POST, param, new MyHandler(
				this, "list"));
	}

	class ImageHolder {
		public ImageView pic;
		public TextView note;
		public TextView address;
		public TextView dt;
	};

	class ApplyEventItemAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private LinkedList<JSONObject> ALL_DATA;

		public ApplyEventItemAdapter(Context context, LinkedList<JSONObject> list) {
			this.mInflater = LayoutInflater.from(context);
			ALL_DATA = list;
		}

		@Override
		public int getCount() {
			return this.ALL_DATA.size(); // 返回数组的长度
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			try {
				JSONObject data = ALL_DATA.get(position);
				// A fresh holder is used only when a new cell is inflated; a recycled cell
				// replaces it with the holder stored in its tag.
				ImageHolder holder = new ImageHolder();
				// convertView为null的时候初始化convertView。
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.applyevent_item,
							null);
					holder.pic = (ImageView) convertView.findViewById(R.id.pic);
					holder.note = (TextView) convertView
							.findViewById(R.id.title);
					holder.address = (TextView) convertView
							.findViewById(R.id.address);
					holder.dt = (TextView) convertView.findViewById(R.id.date);
					convertView.setTag(holder);
				} else {
					holder = (ImageHolder) convertView.getTag();
				}
				// A numeric firstPicId other than "0" loads the server picture, so "15" requests
				// loadpic?picId=15, while "0" or a non-numeric value shows the local plan
				// drawable.
				if (StringUtil.isNumericString(JSONUtil.getStringValue(data,
						"firstPicId"))
						&& !"0".equalsIgnoreCase(JSONUtil.getStringValue(data,
								"firstPicId"))) {
					String url = AppContext.URL_Host + "loadpic?picId="
							+ data.getString("firstPicId");

					ImageLoader.getInstance().displayImage(url, holder.pic,
							QQQApplication.getInstance().options);
				} else {
					ImageLoader.getInstance().displayImage(
							"drawable://" + R.drawable.plan,
							holder.pic, QQQApplication.getInstance().options);
				}

				holder.note.setText(JSONUtil.getStringValue(data, "taskName"));
				holder.dt.setText("申请时间"
						+ DateUtil.showMonthDayOrTime(JSONUtil.getStringValue(
								data, "applyDate")));
				holder.address.setText(StringUtil.getShowAddress(JSONUtil
						.getStringValue(data, "cityName"))
						+ "  "
						+ JSONUtil.getStringValue(data, "detailAddress"));

				return convertView;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Holds the fragment weakly so a pending reply does not keep it alive, and remembers which
	 * request it belongs to through seq.
	 */
	static class MyHandler extends Handler {
		String type = "";
		WeakReference<ApplyEventFragment> mFragReference;
		int seq;

		MyHandler(ApplyEventFragment frg, String type) {
			mFragReference = new WeakReference<>(frg);
			this.type = type;
			this.seq = frg.requestSeq;
		}

		@Override
		public void handleMessage(Message msg) {
			ApplyEventFragment frag = mFragReference.get();
			try {
				// A reply is dropped when the fragment is gone or a newer loadData has raised
				// requestSeq since this handler was made.
				if (null != frag && seq == frag.requestSeq) {
					if ("list".equalsIgnoreCase(type)) {
						String response = (String) msg.obj;
						RespData list = HttpConnectionUtil.parseDataStr(response);
						if (AppContext.Success.equalsIgnoreCase(list.status)) {
							if (null != list.body1List
									&& list.body1List.length() > 0) {
								for (int i = 0; i < list.body1List.length(); i++) {
									frag.ALL_DATA.add(list.body1List
											.getJSONObject(i));
								}

								// Only a first page creates a new adapter over ALL_DATA and
								// attaches it to the grid; later pages reuse it.
								if (1 == frag.d_page) {
									frag.dataList.setVisibility(View.VISIBLE);
									frag.noData.setVisibility(View.GONE);
									frag.adapter = frag.new ApplyEventItemAdapter(
											frag.getActivity(), frag.ALL_DATA);
									frag.dlist.setAdapter(frag.adapter);
								}
								frag.adapter.notifyDataSetChanged();

								// Advanced only after a non-empty page, so the next
								// bottom-of-scroll load asks for the following page, while an
								// empty page leaves it unchanged.
								++frag.d_page;
							} else {
								// An empty page after page 1 means everything is shown and only a
								// toast appears; an empty first page shows the no-data panel.
								if (frag.d_page > 1) {
									Toast.makeText(frag.getActivity(),
											"已经显示全部了", Toast.LENGTH_SHORT).show();
								} else {
									frag.noData.setVisibility(View.VISIBLE);
									frag.noRecordTxt
											.setText("没有找到哦~~~");
								}
							}
						}
					}
					// This is reached for every reply to the latest request while the fragment
					// lives, unless an exception is thrown earlier.
					frag.loading.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class StatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing or empty "status" extra falls back to Processed_Yes.
			processStatus = intent.getStringExtra("status");
			if (StringUtil.isNullOrEmpty(processStatus)) {
				processStatus = AppContext.Processed_Yes;
			}
			d_page = 1;
			loadData();
		}
	}
}
