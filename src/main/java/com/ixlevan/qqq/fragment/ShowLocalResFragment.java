/*
 * Lists local resource entries, either one user's or those attached to a plan as chosen by the
 * fragment arguments, and pages through them in a RefreshListView. onCreateView reads the
 * arguments, wires the views and loads page 1, and each load-more request fetches d_page again.
 * LocalResFrgHander appends each page to ALL_DATA, which the adapter and the item click handler
 * both read. An empty first page swaps the list for a no-data panel.
 */
package com.ixlevan.qqq.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.LocalResDetailActivity;
import com.ixlevan.qqq.activity.PublishLocalresActivity;
import com.ixlevan.qqq.adapter.LocalResItemAdapter;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.OnRefreshListener;
import com.ixlevan.qqq.view.RefreshListView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class ShowLocalResFragment extends QQQBaseFragment implements OnRefreshListener {
	TextView title, popup_no_data_city2;
	RelativeLayout refresh, noData, data, previous;
	int d_page = 1;
	RefreshListView dataList;
	LocalResItemAdapter sm_adapter;
	LinkedList<JSONObject> ALL_DATA = new LinkedList<JSONObject>();
	/**
	 * Replaced by the argument whenever arguments exist; a missing key makes it null, and then no
	 * status filter is sent.
	 */
	String locResStatus = AppContext.Processed_Yes;
	String showUserId,  showPlanId="", showCityName = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.fragment_mylocalres, null);
		Bundle data = getArguments();
		if (data != null) {
			this.locResStatus = data.getString("locResStatus");
			this.showUserId = data.getString("showUserId");
			this.showPlanId = data.getString("planId");
			this.showCityName =data.getString("cityName");
		}
		initView(view);


		// Starts from page 1 with no rows, so a recreated view does not append to rows from an
		// earlier one.
		d_page = 1;
		ALL_DATA.clear();
		loadUserLocalres();

		Log.i("MyLocalResFragment", "locResStatus=" + locResStatus);
		return view;
	}

	private void initView(View v) {



		noData = (RelativeLayout) v.findViewById(R.id.no_data);
		data = (RelativeLayout) v.findViewById(R.id.data);
		popup_no_data_city2 = (TextView) v.findViewById(R.id.popup_no_data_city2);
		dataList = (RefreshListView) v.findViewById(R.id.datalist);
		refresh = (RelativeLayout) v.findViewById(R.id.refresh);
		dataList.setOnRefreshListener(this);
		dataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The position indexes ALL_DATA directly, and the entry's "id" goes to the detail
				// screen.
				JSONObject obj = ALL_DATA.get(position);
				Intent i = new Intent(getActivity().getApplicationContext(), LocalResDetailActivity.class);
				i.putExtra("id", JSONUtil.getStringValue(obj, "id"));
				startActivity(i);
			}
		});

	}

	private void loadUserLocalres() {
		String url = "";

		Map<String, String> params = new HashMap<String, String>();
		params.put("page", "" + d_page);
		if (StringUtil.isNotEmpty(this.locResStatus)) {
			params.put("locResStatus", this.locResStatus);

		}

		// A user id takes precedence, so the plan id is used only when no user id is given.
		if (StringUtil.isNotEmpty(this.showUserId)) {
			url = AppContext.URL_Host + "showUserLocalRes";
			params.put("showUserId", this.showUserId);

		}

		else if (StringUtil.isNotEmpty(this.showPlanId)) {
			url = AppContext.URL_Host + "showLocalResForPlan";
			params.put("planId", this.showPlanId);

		}




		HttpConnectionUtil conn = new HttpConnectionUtil(getActivity().getApplicationContext());
		conn.asyncConnect(url, HttpConnectionUtil.POST, params, new LocalResFrgHander(this));

	}

	/**
	 * Shows or hides the refresh panel as the list requests.
	 */
	@Override
	public void showRefreshButtom(boolean show) {
		if (show) {
			refresh.setVisibility(View.VISIBLE);
		} else {
			refresh.setVisibility(View.GONE);
		}

	}

	@Override
	public void onLoadingMore() {
		loadUserLocalres();

	}

	/**
	 * Holds the fragment weakly, so a reply that arrives after the fragment is gone is ignored.
	 */
	static class LocalResFrgHander extends Handler {
		WeakReference<ShowLocalResFragment> mActivityReference;

		LocalResFrgHander(ShowLocalResFragment activity) {
			mActivityReference = new WeakReference<ShowLocalResFragment>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			final ShowLocalResFragment activity = mActivityReference.get();
			if (activity != null) {
				try {
					String response = (String) msg.obj;

					RespData list = HttpConnectionUtil.parseDataStr(response);

					Log.d("showUserLocalRes", "handler ");

					// The load-more footer is hidden before the reply is examined, so it ends even
					// when the status is not success.
					activity.dataList.hideFooterView();

					if (AppContext.Success.equalsIgnoreCase(list.status)) {
						if (list.body1List != null && list.body1List.length() > 0) {
							// Every row is appended as received, with no duplicate check.
							for (int i = 0; i < list.body1List.length(); i++) {
								activity.ALL_DATA.add(list.body1List.getJSONObject(i));
							}
							Log.d("ALL_DATA", "size=" + activity.ALL_DATA.size());
							// The adapter is created only for page 1; later pages reuse it and
							// just redraw.
							if (activity.d_page == 1) {
								activity.data.setVisibility(View.VISIBLE);
								activity.noData.setVisibility(View.GONE);
								activity.sm_adapter = new LocalResItemAdapter(
										activity.getActivity().getApplicationContext(), activity.ALL_DATA);
								activity.dataList.setAdapter(activity.sm_adapter);

								
							}

							activity.sm_adapter.notifyDataSetChanged();
							// Example: after pages 1 and 2 load, d_page is 3, which the next
							// load-more requests.
							activity.d_page++;

						} else {
							if (activity.d_page == 1) {
								activity.noData.setVisibility(View.VISIBLE);
								activity.data.setVisibility(View.GONE);

								// Only the owner of the list gets the shortcut to publish a new entry
								if (activity.showUserId != null && activity.showUserId.equalsIgnoreCase(QQQApplication.getInstance().appParam
										.get(AppContext.Config_UserId))) {
									activity.popup_no_data_city2.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											Intent i = new Intent(activity.getActivity().getApplicationContext(), PublishLocalresActivity.class);
											 i.putExtra("localResType", AppContext.Type_LocRes_job);
											 activity.startActivity(i);

										}
									});

								} else {
									activity.popup_no_data_city2.setVisibility(View.GONE);
								}

							} else {
								// A later page with no rows keeps the list and only shows the
								// all-loaded toast.
								Toast.makeText(activity.getActivity().getApplicationContext(), "已经显示全部了", Toast.LENGTH_SHORT).show();
							}

						}
					}

				} catch (Exception e) {
					// On a failed parse the list keeps its rows and d_page stays unchanged, so the
					// next load-more asks for the same page.
					e.printStackTrace();
					activity.dataList.hideFooterView();

				}
			}
		}
	}

}
