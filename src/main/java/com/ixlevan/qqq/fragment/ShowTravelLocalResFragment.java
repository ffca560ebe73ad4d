/*
 * Shows a paged list of local resources for one plan, fetched from the showLocalResForPlan
 * endpoint and appended page by page. onCreateView reads the plan id from the arguments, wires the
 * list and requests page 1. Each reply arrives on LocalResFrgHander, which appends rows to
 * ALL_DATA and advances d_page, and the list's load-more callback requests the next page. Tapping
 * a row opens the detail screen for the matching entry in ALL_DATA.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.LocalResDetailActivity;
import com.ixlevan.qqq.adapter.LocalResItemAdapter;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.view.OnRefreshListener;
import com.ixlevan.qqq.view.RefreshListView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class ShowTravelLocalResFragment extends QQQBaseFragment implements OnRefreshListener {

	RelativeLayout refresh, previous;
	RefreshListView dataList;
	LocalResItemAdapter sm_adapter;
	TextView title;
	/**
	 * Next page to request. It starts at 1 and grows by one only after a reply that brings at
	 * least one row, so an empty or failed reply makes the next load-more ask for the same page
	 * again.
	 */
	int d_page = 1;
	String showUserId ;
	
	/**
	 * Rows from every page received so far, in arrival order. The adapter is built over this list,
	 * so later pages only need a notify to appear.
	 */
	LinkedList<JSONObject> ALL_DATA = new LinkedList<JSONObject>();
	String showPlanId = "";
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = View.inflate(getActivity(), R.layout.fragment_travellocalres, null);
		Bundle data = getArguments();
		if(data!=null){
			// Without arguments showPlanId stays empty, and that empty value is sent as the planId
			// parameter.
			showPlanId = data.getString("planId");
		}
		initView(view);
		loadUserLocalres();
		Log.i("ShowTravelLocalResFragment", "showPlanId="+showPlanId);
		return view;

	}


	private void initView(View v) {

		dataList = (RefreshListView) v.findViewById(R.id.datalist);
		refresh = (RelativeLayout) v.findViewById(R.id.refresh);
		dataList.setOnRefreshListener(this);
		dataList.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The click position indexes ALL_DATA directly, and only the row's id is passed on
				// to the detail screen.
				JSONObject obj = ALL_DATA.get(position);
				Intent i = new Intent(getActivity().getApplicationContext(),
						LocalResDetailActivity.class);
				i.putExtra("id", JSONUtil.getStringValue(obj, "id"));
				startActivity(i);
			}
			
		});
	}

	private void loadUserLocalres() {
		String url = AppContext.URL_Host + "showLocalResForPlan";
		Map params = new HashMap<String, String>();
		params.put("page", d_page + "");
		// Only resources with the processed status set in AppContext are requested.
		params.put("locResStatus", AppContext.Processed_Yes);
		params.put("planId", showPlanId);
		
		HttpConnectionUtil conn = new HttpConnectionUtil(getActivity().getApplicationContext());
		conn.asyncConnect(url, HttpConnectionUtil.POST, params, new LocalResFrgHander(this));

	}
	
	
	 /**
	  * The handler is static and holds the fragment only weakly, so a pending request does not
	  * keep a destroyed fragment alive, and a reply arriving after the fragment is collected is
	  * dropped.
	  */
	 static class LocalResFrgHander extends Handler {

        WeakReference<ShowTravelLocalResFragment> mActivityReference;

        LocalResFrgHander(ShowTravelLocalResFragment activity) {
            mActivityReference = new WeakReference<ShowTravelLocalResFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

        	ShowTravelLocalResFragment activity = mActivityReference.get();
            try {

                if (activity != null) {
                    String response = (String) msg.obj;
                	RespData list = HttpConnectionUtil.parseDataStr(response);
                	Log.d("showTravelLocalRes", "handler ");
                	// The footer is hidden before the status check, so it also goes away on a
                	// non-success reply.
                	activity.dataList.hideFooterView();
                	
            		if(AppContext.Success.equalsIgnoreCase(list.status))	{
            			if(list.body1List!=null && list.body1List.length()>0){
            				for(int i=0; i<list.body1List.length(); i++){
            					activity.ALL_DATA.add(list.body1List.getJSONObject(i));
            				}
            				Log.d("ALL_DATA", "size="+activity.ALL_DATA.size());
            				// The adapter is created and attached only for the first page. Later
            				// pages add to ALL_DATA, which the existing adapter already reads, and
            				// then only notify it.
            				if(activity.d_page == 1){
                				activity.sm_adapter = new LocalResItemAdapter(activity.getActivity().getApplicationContext(),activity.ALL_DATA);
                				activity.dataList.setAdapter(activity.sm_adapter);
                				
            				}
                			activity.sm_adapter.notifyDataSetChanged();
            				activity.d_page++;
            			}else{
            				// An empty first page hides the whole list. An empty later page means
            				// the end was reached, so a short toast is shown instead.
            				if(activity.d_page == 1){
                				activity.dataList.setVisibility(View.GONE);
            				}else{
            					Toast.makeText(activity.getActivity().getApplicationContext(), "已经显示全部了", Toast.LENGTH_SHORT).show();
            				}
            			}
            		}
                }
            } catch (Exception e) {
                Log.e("showTravelLocalRes", "handler failed", e);
                // On a parse or JSON error the footer is hidden and a failure toast is shown, but
                // only while the fragment is still attached to an activity.
                if (activity != null && activity.getActivity() != null) {
                    activity.dataList.hideFooterView();
                    Toast.makeText(activity.getActivity().getApplicationContext(), "加载失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


	@Override
	public void onLoadingMore() {
		// Each load-more asks for d_page, which the handler has already advanced past the last
		// page received.
		loadUserLocalres();
		
	}


	@Override
	public void showRefreshButtom(boolean show) {
		// Shows or hides the refresh layout found in initView, as the list requests.
		if(show){
			refresh.setVisibility(View.VISIBLE);
		}else{
			refresh.setVisibility(View.GONE);
		}
		
	}

}
