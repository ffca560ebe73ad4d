/*
 * Fetches the user's local-resource applications page by page and shows them in a RefreshListView
 * whose footer drives further loading. loadData posts the current page, the local-resource type
 * and the host MyApplyActivity's status to getUserApplyList, with a MyHandler as the callback. The
 * handler hides the footer, appends the returned rows to ALL_DATA, creates the adapter on page 1
 * and advances d_page after each non-empty page. Resume, becoming visible and the status broadcast
 * all reset d_page to 1 before loading, while onLoadingMore loads from wherever d_page stands.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.LocalResDetailActivity;
import com.ixlevan.qqq.activity.MyApplyActivity;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.DateUtil;
import com.ixlevan.qqq.util.JSONUtil;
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

import org.json.JSONObject;

/**
 * Lists the user's local-resource applications (Type_LocRes) in a RefreshListView. Its footer
 * callback loads further pages, and it reloads from page 1 on resume, when it becomes visible
 * while resumed, and on every "com.ixlevan.qqq.applyStatus" broadcast.
 */
public class ApplyLocalResFragment extends QQQBaseFragment implements
		OnRefreshListener {
	RelativeLayout data, noData;
	FrameLayout root;
	TextView noRecordTxt;
	RefreshListView dataList;
	/**
	 * Shared with the adapter as the same list object, so rows appended by the handler show up
	 * after notifyDataSetChanged.
	 */
	LinkedList<JSONObject> ALL_DATA = new LinkedList<>();
	ApplyLocalResItemAdapter adapter;
	StatusReceiver sReceiver;
	List<String> typeIds = new ArrayList<>();
	int d_page = 1;
	String processStatus = AppContext.Processed_Yes;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_mylocalres, container,
				false);
		Log.d("ApplyLocalResFragment", "onCreateView...");
		root = (FrameLayout) view.findViewById(R.id.root);
		noData = (RelativeLayout) view.findViewById(R.id.no_data);
		data = (RelativeLayout) view.findViewById(R.id.data);
		noRecordTxt = (TextView) view.findViewById(R.id.popup_no_data_city);
		dataList = (RefreshListView) view.findViewById(R.id.datalist);
		// This fragment receives the RefreshListView callbacks onLoadingMore and
		// showRefreshButtom.
		dataList.setOnRefreshListener(this);
		dataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The clicked position is used as a direct index into ALL_DATA.
				JSONObject obj = ALL_DATA.get(position);
				Intent i = new Intent(getActivity().getApplicationContext(),
						LocalResDetailActivity.class);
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
		// Paired with the unregister in onStop, so reloads from the broadcast happen only while
		// the fragment is started.
		getActivity().registerReceiver(sReceiver, filter);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("ApplyLocalResFragment", "onResume...");
		d_page = 1;
		loadData();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Calls made before the fragment is resumed are skipped; onResume loads in that case.
		if (isVisibleToUser && isResumed()) {
			Log.d("ApplyLocalResFragment", "setUserVisibleHint...");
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

		// On page 1 the old rows are removed and the list notified before the new request goes
		// out.
		if (1 == d_page) {
			ALL_DATA.clear(); // 清空上次加载的数据
			if (null != adapter) {
				adapter.notifyDataSetChanged();
			}
		}

		Map<String, String> param = new HashMap<String, String>();
		param.put("page", "" + d_page);
		param.put("type", AppContext.Type_LocRes);
		// The host activity must be a MyApplyActivity, or this cast throws ClassCastException.
		param.put("status",
				((MyApplyActivity) getActivity()).status);
		final String url = AppContext.URL_Host + "getUserApplyList";
		HttpConnectionUtil conn = new HttpConnectionUtil(getActivity());
		conn.asyncConnect(url, HttpConnectionUtil.POST, param, new MyHandler(
				this, "list"));
	}

	@Override
	public void onLoadingMore() {
		Log.d("applyLocalres", "onLoadingMore...");
		loadData();
	}

	@Override
	public void showRefreshButtom(boolean hasMore) {
	}

	/**
	 * Holds the fragment weakly so a pending reply does not keep it alive; each reply whose
	 * fragment still exists is applied.
	 */
	static class MyHandler extends Handler {
		String type = "";
		WeakReference<ApplyLocalResFragment> mFragReference;

		MyHandler(ApplyLocalResFragment frag, String type) {
			mFragReference = new WeakReference<>(frag);
			this.type = type;
		}

		@Override
		public void handleMessage(Message msg) {
			ApplyLocalResFragment frag = mFragReference.get();
			// When the fragment has been collected, the whole reply, including hiding the footer,
			// is skipped.
			if (null != frag)
				try {
					// Hidden before parsing, so the footer also disappears when the reply is
					// empty, unsuccessful or throws during parsing.
					frag.dataList.hideFooterView();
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

								// Only a first page shows the data panel, creates a new adapter
								// over ALL_DATA and attaches it.
								if (1 == frag.d_page) {
									frag.data.setVisibility(View.VISIBLE);
									frag.noData.setVisibility(View.GONE);
									frag.adapter = frag.new ApplyLocalResItemAdapter(
											frag.getActivity(), frag.ALL_DATA);
									frag.dataList.setAdapter(frag.adapter);
								}
								frag.adapter.notifyDataSetChanged();

								// Advanced only after a page with rows, so the next onLoadingMore
								// requests the following page.
								++frag.d_page;
							} else {
								// An empty page after page 1 only shows a toast; an empty first
								// page hides the data panel and shows the no-data text.
								if (frag.d_page > 1) {
									Toast.makeText(frag.getActivity(),
											"已经显示全部了", Toast.LENGTH_SHORT).show();
								} else {
									frag.data.setVisibility(View.GONE);
									frag.noData.setVisibility(View.VISIBLE);
									frag.noRecordTxt
											.setText("没有找到哦~~~");
								}
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}

	class ApplyLocalResItemAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private LinkedList<JSONObject> list;

		public ApplyLocalResItemAdapter(Context context,
				LinkedList<JSONObject> items) {
			this.mInflater = LayoutInflater.from(context);
			list = items;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			JSONObject o = null;
			// Position 0 yields null, as does any index that throws; other positions return that
			// row.
			if (position == 0) {

			} else {
				try {
					o = list == null ? null : list.get(position);
				} catch (Exception e) {
				}
			}
			return o;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				JSONObject data = list.get(position);
				ImageHolder holder = new ImageHolder();
				// convertView为null的时候初始化convertView。
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.applylocalres_item,
							null);
					holder.pic = (ImageView) convertView.findViewById(R.id.pic);
					holder.type = (TextView) convertView.findViewById(R.id.type);
					holder.date = (TextView) convertView.findViewById(R.id.applydate);
					holder.note = (TextView) convertView.findViewById(R.id.note);
					holder.address = (TextView) convertView
							.findViewById(R.id.address);
					convertView.setTag(holder);
				} else {
					holder = (ImageHolder) convertView.getTag();
				}
				
				// The resource type is padded with one space on each side.
				holder.type.setText(" " + JSONUtil.getStringValue(data, "locResType") + " ");
				
				holder.date.setText("申请时间"
						+ DateUtil.showMonthDayOrTime(JSONUtil.getStringValue(
								data, "applyDate")));
				
				holder.note
						.setText(JSONUtil.getStringValue(data, "locResName"));
				holder.address.setText(StringUtil.getShowAddress(JSONUtil
						.getStringValue(data, "cityName"))
						+ "  "
						+ JSONUtil.getStringValue(data, "detailAddress"));
				
				// The picture URL uses firstPicId as given, so "15" requests loadpic?picId=15.
				String url = AppContext.URL_Host + "loadpic?picId="
						+ JSONUtil.getStringValue(data, "firstPicId");
				ImageLoader.getInstance().displayImage(url, holder.pic,
						QQQApplication.getInstance().options);
				
				return convertView;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		class ImageHolder {
			public ImageView pic;
			public TextView type;
			public TextView date;
			public TextView note;
			public TextView address;
			public TextView title;
		};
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
