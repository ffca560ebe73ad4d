/*
 * Shows the current user's travel applications in a grid, fetched page by page from the server's
 * getUserApplyList endpoint. loadData posts the page number d_page, the travel type and the
 * hosting MyApplyActivity's status. MyHandler appends the returned rows to ALL_DATA, which the
 * adapter reads directly, and then advances d_page. The list restarts from page 1 on resume, on
 * becoming visible while resumed, on reload and on the status broadcast. Releasing a finger at the
 * bottom of the scroll view asks for the next page. requestSeq stamps each request, and its
 * handler keeps that stamp so that only the newest reply is applied.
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
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.MyApplyActivity;
import com.ixlevan.qqq.activity.TravelDetailActivity;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.ElasticScrollView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ApplyTravelInfoFragment extends QQQBaseFragment {

	ElasticScrollView dataList;
	FrameLayout root;
	LinearLayout ll;
	LinearLayout loading;
	GridView dlist;
	RelativeLayout noData;
	TextView noRecordTxt;
	StatusReceiver sReceiver;

	ApplyTravelItemAdapter adapter;
	/**
	 * The adapter receives this same list instance, so rows added or cleared here appear once
	 * notifyDataSetChanged runs. A grid position is an index into this list.
	 */
	LinkedList<JSONObject> ALL_DATA = new LinkedList<JSONObject>();
	List<String> typeIds = new ArrayList<String>();

	/**
	 * Next page to request. It is reset to 1 to restart the list, and MyHandler increments it only
	 * after a non-empty page.
	 */
	int d_page = 1;
	// Number of the latest request; replies from earlier requests are ignored.
	int requestSeq = 0;

	/**
	 * Set by StatusReceiver from the broadcast's "status" extra, falling back to Processed_Yes
	 * when the extra is null or empty.
	 */
	String processStatus = AppContext.Processed_Yes;;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_grid_refresh, container, false);
		Log.d("ApplyTravelInfoFragment", "onCreateView...");
		root = (FrameLayout) v.findViewById(R.id.root);
		noData = (RelativeLayout) v.findViewById(R.id.no_data);
		noRecordTxt = (TextView) v.findViewById(R.id.popup_no_data_city);
		dataList = (ElasticScrollView) v.findViewById(R.id.datalist);
		ll = (LinearLayout) v.findViewById(R.id.ll);
		dlist = (GridView) v.findViewById(R.id.grid_list);
		loading = (LinearLayout) v.findViewById(R.id.loading);

		dataList.setOnTouchListener(new View.OnTouchListener() {
			private int lastY = 0;
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()== MotionEvent.ACTION_UP) {
					// The bottom is reached when the scroll offset equals the content height minus
					// the viewport height; e.g. ll 2000 px high in an 800 px view gives 1200. Only
					// an exact match loads more.
					lastY = dataList.getScrollY();
					// 当滚动到最底部时
					if (lastY == (ll.getHeight() - dataList.getHeight())) {
						loading.setVisibility(View.VISIBLE);
						loadData();
					}
				}
				// Returning false lets the scroll view still handle the touch itself.
				return false;
			}
		});


		dlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions line up with ALL_DATA because the adapter builds one cell per list
				// entry in order. The entry's "targetId" is passed on as "planId".
				JSONObject obj = ALL_DATA.get(position);
				Intent i = new Intent(getActivity().getApplicationContext(), TravelDetailActivity.class);
				i.putExtra("planId", JSONUtil.getStringValue(obj, "targetId"));  
				startActivity(i);
			}
		});

		return v;
	}


	@Override
	public void onResume() {
		super.onResume();
		Log.d("ApplyTravelInfoFragment", "onResume...");
		d_page = 1;
		loadData();
	}

	public void reload() {
		d_page = 1;
		loadData();
	}


	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// 判断是否UI已加载好并且对用户可见
		if (isVisibleToUser && isResumed()) {
			Log.d("ApplyTravelInfoFragment", "setUserVisibleHint...");
			d_page = 1;
			loadData();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter f = new IntentFilter();
		f.addAction("com.ixlevan.qqq.applyStatus");
		sReceiver = new StatusReceiver();
		// Any broadcast with action "com.ixlevan.qqq.applyStatus" restarts the list from page
		// 1.
		getActivity().registerReceiver(sReceiver, f);
	}

	@Override
	public void onStop() {
		super.onStop();

		if (sReceiver != null) {
			// Pairs with the registration in onStart. Clearing the field means a second onStop
			// will not unregister the same receiver again.
			getActivity().unregisterReceiver(sReceiver);
			sReceiver = null;
		}
	}

	private void loadData() {
		// A restart empties the list and notifies right away, so stale rows vanish while the first
		// page is fetched.
		if (d_page == 1) {
			ALL_DATA.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("page", "" + d_page);

		params.put("type", AppContext.Type_Travel);

		// Requires the fragment to be hosted by MyApplyActivity, whose status field filters the
		// list.
		params.put("status", ((MyApplyActivity)getActivity()).status);

		String url =  AppContext.URL_Host + "getUserApplyList";
		// Incremented before the handler is built, so the handler captures this request's number.
		++requestSeq;
		HttpConnectionUtil conn = new HttpConnectionUtil(getActivity());
		conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(this, "list"));
	}


	/**
	 * Static, with a weak reference, so a pending reply does not keep the fragment alive.
	 */
	static class MyHandler extends Handler {
		String type = "";
		WeakReference<ApplyTravelInfoFragment> mFragReference;
		int seq;

		MyHandler(ApplyTravelInfoFragment frag, String t) {
			mFragReference = new WeakReference<ApplyTravelInfoFragment>(frag); 
			type = t;
			seq = frag.requestSeq;
		}

		@Override
		public void handleMessage(Message msg) {
			ApplyTravelInfoFragment frag = mFragReference.get(); 
			try {
				// Drops a reply if the fragment is gone or a newer request was sent. E.g. a scroll
				// load sends request 3, then onResume clears the list and sends 4; the reply to 3
				// is ignored, so its rows are not appended to the fresh list. The loading bar is
				// then left to the newer reply.
				if (frag != null && seq == frag.requestSeq) {
					if ("list".equalsIgnoreCase(this.type)) {
						String response = (String) msg.obj;
						RespData list = HttpConnectionUtil.parseDataStr(response);

						if (AppContext.Success.equalsIgnoreCase(list.status)) {
							if (list.body1List != null && list.body1List.length() > 0) {
								for (int i=0; i<list.body1List.length(); i++) {
									frag.ALL_DATA.add(list.body1List.getJSONObject(i));
								}

					          	// The adapter is created only for page 1; later pages reuse it and
					          	// just notify.
					          	if (frag.d_page == 1) {
					          		frag.dataList.setVisibility(View.VISIBLE);
					          		frag.noData.setVisibility(View.GONE);
					          		frag.adapter = new ApplyTravelItemAdapter(frag.getActivity(), frag.ALL_DATA);
					          		frag.dlist.setAdapter(frag.adapter);
					          	}
				          		frag.adapter.notifyDataSetChanged();

								frag.d_page ++;
							} else if (frag.d_page > 1) {
								Toast.makeText(frag.getActivity(), "已经显示全部了", Toast.LENGTH_SHORT).show();
							} else {
								frag.noData.setVisibility(View.VISIBLE);
								frag.noRecordTxt.setText("没有找到哦~~~");
							}
						}
					}

					// Reached for every current reply, including a non-success status, unless
					// parsing threw first.
					frag.loading.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class StatusReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// Any broadcast restarts the list; an empty status falls back to Processed_Yes.
			processStatus = intent.getStringExtra("status");
			if (StringUtil.isNullOrEmpty(processStatus)) {
				processStatus = AppContext.Processed_Yes;
			}
			d_page = 1;
			loadData();
		}
	}
}
