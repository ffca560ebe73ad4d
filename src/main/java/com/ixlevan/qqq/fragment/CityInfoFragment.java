/*
 * Shows a pull-to-load list of city information for the device's GPS location, from the server's
 * getCityInfoList endpoint. Page 1 sends the GPS administrative areas; its body1 holds top cities,
 * folded into one summary row, and its body2 holds info rows. Later pages, requested through
 * onLoadingMore, send cityIds captured from page 1; their body1 holds further info rows. Snapshots
 * of the last page 1 let an unchanged reply skip rebuilding. loadedPage remembers how far the list
 * had loaded, so d_page can return there.
 */
package com.ixlevan.qqq.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.adapter.CityInfoItemAdapter;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.OnRefreshListener;
import com.ixlevan.qqq.view.RefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CityInfoFragment extends QQQBaseFragment implements OnRefreshListener {

	RefreshListView dataList;
	FrameLayout root;

	CityInfoItemAdapter dataAdapter;
	LinkedList<JSONObject> ALL_DATA = new LinkedList<JSONObject>();
	/**
	 * Keys of rows already in ALL_DATA, built as id followed by type; e.g. id "12" with type "3"
	 * gives "123". Rows whose key is present are skipped.
	 */
	List<String> typeIds = new ArrayList<String>();

	/**
	 * d_page is the next page to request. loadedPage is copied from it after each non-empty reply.
	 */
	int d_page = 1;
	int loadedPage = 1;

	/**
	 * Comma-separated addressIds of the top cities from the latest page 1. It is empty
	 * until then and cleared on resume or when the fragment becomes visible.
	 */
	String cityIds = "";

	/**
	 * Copies of the body1 and body2 arrays from the last rebuilt page 1, compared against each new
	 * page 1.
	 */
	JSONArray existedBody1;
	JSONArray existedBody2;
	JSONArray existedBody3;
	JSONArray existedBody4;
	JSONArray existedBody5;
	JSONArray existedBody6;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_refresh_list, container, false);
		Log.d("CityInfoFragment", "onCreateView...");
		root = (FrameLayout) v.findViewById(R.id.root);

		dataList = (RefreshListView) v.findViewById(R.id.datalist);
		dataList.setOnRefreshListener(this);
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d("CityInfoFragment", "onResume...");
		// d_page restarts at 1 but loadedPage is kept, so an unchanged page 1 can jump back to it.
		d_page = 1;
		cityIds = "";
		loadData();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// 判断是否UI已加载好并且对用户可见
		if (isVisibleToUser && isResumed()) {
			Log.d("CityInfoFragment", "setUserVisibleHint...");
			d_page = 1;
			cityIds = "";
			loadData();
		}
	}
	
	private void loadData() {

		Map<String, String> params = new HashMap<String, String>();
		params.put("page", "" + d_page);
		// Page 1 is located by GPS; every later page is located by the top-city ids from page 1
		// instead.
		if (d_page == 1) {
			params.put("country", QQQApplication.getInstance().gps_country);
			params.put("adminAreaLevel1", QQQApplication.getInstance().gps_adminAreaLevel1);
			params.put("adminAreaLevel2", QQQApplication.getInstance().gps_adminAreaLevel2);
			params.put("adminAreaLevel3", QQQApplication.getInstance().gps_adminAreaLevel3);
			params.put("adminAreaLevel4", QQQApplication.getInstance().gps_adminAreaLevel4);
			params.put("adminAreaLevel5", QQQApplication.getInstance().gps_adminAreaLevel5);
		} else {
			 
			params.put("cityIds", cityIds);
		}

		String url =  AppContext.URL_Host + "getCityInfoList";
		HttpConnectionUtil conn = new HttpConnectionUtil(getActivity());
		conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(this, "list"));
	}

	@Override
	public void onLoadingMore() {
		Log.d("onLoadingMore", "onLoadingMore.....");
		loadData();
	}

	@Override
	public void showRefreshButtom(boolean show) {
		
	}

	static class MyHandler extends Handler {
		String type = "";
		WeakReference<CityInfoFragment> mFragReference;
		
		MyHandler(CityInfoFragment frag, String t) {
			mFragReference = new WeakReference<CityInfoFragment>(frag); 
			type = t;
		}

		@Override
		public void handleMessage(Message msg) {
			CityInfoFragment frag = mFragReference.get(); 
			try {
				if (frag != null) {
					// The footer is hidden for every reply, including a non-success status.
					frag.dataList.hideFooterView();
					
					if ("list".equalsIgnoreCase(this.type)) {
						String response = (String) msg.obj;
						RespData list = HttpConnectionUtil.parseDataStr(response);

						if (AppContext.Success.equalsIgnoreCase(list.status)) {
							if (list.body1List != null && list.body1List.length() > 0) {
								if (frag.d_page == 1) {
									// An unchanged page 1, while the list still has its adapter,
									// keeps the current rows and adapter. d_page returns to the
									// page after the last one loaded. The early return skips the
									// notify below.
									if (JSONUtil.isArraySame(frag.existedBody1, list.body1List) 
											&& JSONUtil.isArraySame(frag.existedBody2, list.body2List)
											&& frag.dataList.getAdapter() != null) {
										// same, don't refresh
										StringBuffer ids = new StringBuffer();
										// Rebuilds cityIds from the unchanged top cities; e.g.
										// addressIds 5 and 9 give "5,9," and the cut gives "5,9".
										// body1 is known to be non-empty here, so the cut never
										// goes out of range.
										for (int i=0; i<list.body1List.length(); i++) {
											ids.append(JSONUtil.getStringValue(list.body1List.getJSONObject(i), "addressId")).append(",");
										}
										frag.cityIds = ids.substring(0, ids.length()-1);
										frag.d_page = frag.loadedPage;
										Log.d("cityInfoFragment", "same");
										return;
									} else {
										// The snapshots are stored as clones made by
										// cloneJSONArray for the next comparison.
										frag.existedBody1 = JSONUtil.cloneJSONArray(list.body1List);
										frag.existedBody2 = JSONUtil.cloneJSONArray(list.body2List);
									}
									
									// A changed page 1 replaces all rows and keys.
									frag.ALL_DATA.clear();
									frag.typeIds.clear();

									// top city
									if (list.body1List != null && list.body1List.length() > 0) {
										StringBuffer cityNames = new StringBuffer();
										StringBuffer cityLogos = new StringBuffer();
										StringBuffer addressIds = new StringBuffer();
										String myInterest = AppContext.No;
										for (int i=0; i<list.body1List.length(); i++) {
											JSONObject jd = list.body1List.getJSONObject(i);
											
											cityNames.append(JSONUtil.getStringValue(jd, "cityName")).append(",");
											cityLogos.append(JSONUtil.getStringValue(jd, "cityLogoId")).append(",");
											addressIds.append(JSONUtil.getStringValue(jd, "addressId")).append(",");
											
											// The summary row is marked as an interest when any
											// top city carries a non-empty userId.
											if (StringUtil.isNotEmpty(JSONUtil.getStringValue(jd, "userId"))) {
												myInterest = AppContext.Yes;
											}
										}
										
										// One summary row stands for all top cities. Its names,
										// logos and ids are comma-joined with a trailing comma,
										// e.g. "5,9,".
										JSONObject citys = new JSONObject();
										citys.put("myInterest", myInterest);
										citys.put("topCity", AppContext.Yes);
										citys.put("cityName", cityNames.toString());
										citys.put("cityLogo", cityLogos.toString());
										citys.put("addressId", addressIds.toString());
										// cityIds drops that trailing comma for later page
										// requests.
										frag.cityIds = addressIds.toString().substring(0, addressIds.length()-1);
										frag.ALL_DATA.add(citys);
									}
									
									// city info
									if (list.body2List != null && list.body2List.length() > 0) {
										for (int i=0; i<list.body2List.length(); i++) {
											
											JSONObject obj = list.body2List.getJSONObject(i);
											
											String cid = JSONUtil.getStringValue(obj, "id");
											String type = JSONUtil.getStringValue(obj, "type");
											if (!frag.typeIds.contains(cid + type)) {
												frag.typeIds.add(cid + type);
												frag.ALL_DATA.add(obj);
											}
										}
									}

									// A new adapter is built on every page 1 rebuild, which is why
									// the unchanged path checks for an existing adapter.
									frag.dataAdapter = new CityInfoItemAdapter(frag.getActivity().getApplicationContext(), frag.ALL_DATA);
									frag.dataList.setAdapter(frag.dataAdapter);
								} else {
									// On later pages, body1 carries plain info rows, appended
									// under the same id-plus-type check.
									for (int i=0; i<list.body1List.length(); i++) {
										JSONObject obj = list.body1List.getJSONObject(i);
										String cid = JSONUtil.getStringValue(obj, "id");
										String type = JSONUtil.getStringValue(obj, "type");
										
										if (!frag.typeIds.contains(cid + type)) {
											frag.typeIds.add(cid + type);
											frag.ALL_DATA.add(obj);
										}
									}
								}

								frag.dataAdapter.notifyDataSetChanged();

								// E.g. after page 1, both values are 2; after page 2, both are 3.
								// A resume then resets d_page to 1, and an unchanged page 1
								// restores it to 3.
								frag.d_page ++;
								frag.loadedPage = frag.d_page;
								Log.d("cityInfoFragment", "d_page=" + frag.d_page);
							} else if (frag.d_page > 1) {
								Toast.makeText(frag.getActivity(), "已经显示全部了", Toast.LENGTH_SHORT).show();
							}
						}
					} 
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
