/*
 * Shows a paged, refreshable list of home-feed items for the current city, fetched from the
 * loadHomeData endpoint with a category chosen from a header filter bar. A click on a filter or
 * the refresh button resets the page counter and the collected items, then requests page zero;
 * scrolling to the end calls onLoadingMore, which asks for the next page. MainHander receives each
 * response on the main thread, skips items already seen by type and id, appends the rest to
 * ALL_DATA and advances d_page. A LocationReceiver registered from onResume to onStop keeps the
 * city label in step with location broadcasts.
 */
package com.ixlevan.qqq.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.adapter.CityInfoItemAdapter;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.OnRefreshListener;
import com.ixlevan.qqq.view.RefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OrgMainActivity extends QQQActivity implements OnRefreshListener{	
    RefreshListView nlist;
	/**
	 * Items shown by the list, in arrival order; the adapter built for page zero holds this same
	 * list, so it is cleared and refilled in place rather than replaced.
	 */
	LinkedList<JSONObject> ALL_DATA = new LinkedList<JSONObject> ();
	/**
	 * One key per item in ALL_DATA, formed as type followed by id, so that an item sent again on a
	 * later page is skipped; for example type "a" and id "7" give the key "a7".
	 */
	List<String> typeIds = new ArrayList<String>();
	CityInfoItemAdapter homeDataAdapter;
	RelativeLayout here, refresh;
	TextView currentCity;
	RelativeLayout h_func,
	               filter_dqg,	               
	               filter_travel,
	               filter_task,
	               filter_res, 
	               filter_fg;
	LocationReceiver locReceiver;
	View line1,line2,line3,line4,line5 ;
	LinearLayout filterBar;
	/**
	 * Sub-type sent as the resType parameter; when empty, loadHomeData sends only its default.
	 */
	String resType = "";
	
	boolean alertProcessed=false;
	/**
	 * Set in onStop and read in onResume; nothing in this class sets it back to false, so onResume
	 * loads data only until the first stop.
	 */
	boolean stoped=false;
	
	/**
	 * Index of the next page to request; zero means a fresh list, and MainHander increments it
	 * after each page that held items.
	 */
	int d_page=0;
	LayoutInflater layoutInflater ;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_org_main);
		Log.d("OrgMainActivity", "onCreate");
		currentActivity= OrgMainActivity.class ;
        initView();
        
        checkUpgrade();
	}
	
	public void onResume(){
		super.onResume();
		if(!stoped) {			
			stoped=false;
			loadHomeData();
		}
		
	    // A receiver is created and registered only when none is held, and onStop unregisters it
	    // and nulls the field, so repeated resumes never register twice.
	    if(locReceiver == null){
	    	IntentFilter f = new IntentFilter();
	    	f.addAction(AppContext.GPSLocationActionStr);
	    	locReceiver = new LocationReceiver();
	    	registerReceiver(locReceiver, f);
	    }
		
	}
	
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
           // Rereads the city name from the application each time the window regains focus, which
           // also covers broadcasts missed while the receiver was unregistered.
           currentCity.setText(QQQApplication.getInstance().gps_adminAreaLevel2);
		}
	}
	
	public void onStop(){
		super.onStop();
		stoped=true;
        if(locReceiver!=null){
        	  unregisterReceiver(locReceiver);
        	  locReceiver = null;
        }
	}
	
	public void finish(){
		super.finish();
		Log.d("OrgMainActivity", "finish");
		alertProcessed=false;
	}
	
	private void initView(){
		root = (FrameLayout) findViewById(R.id.root);		
		layoutInflater = LayoutInflater.from(this);
		here = (RelativeLayout) findViewById(R.id.heresec);
		nlist = (RefreshListView) findViewById(R.id.datalist);
		refresh = (RelativeLayout) findViewById(R.id.refresh);
		currentCity = (TextView)findViewById(R.id.m_current);
	    h_func = (RelativeLayout) findViewById(R.id.h_func);
	    filterBar = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.filter_bar, null);
	    line1 = filterBar.findViewById(R.id.line1);
	    line2 = filterBar.findViewById(R.id.line2);
	    line3 = filterBar.findViewById(R.id.line3);
	    line4 = filterBar.findViewById(R.id.line4);
	    line5 = filterBar.findViewById(R.id.line5);
	    filter_dqg = (RelativeLayout) filterBar.findViewById(R.id.filter_job);
	    filter_travel = (RelativeLayout) filterBar.findViewById(R.id.filter_travel);
	    filter_task = (RelativeLayout) filterBar.findViewById(R.id.filter_guide);
	    filter_res = (RelativeLayout) filterBar.findViewById(R.id.filter_res);
	    filter_fg = (RelativeLayout) filterBar.findViewById(R.id.filter_jijing);
		
		h_func.setOnClickListener(click);
		here.setOnClickListener(click);
		refresh.setOnClickListener(click);
		findViewById(R.id.f_4).setOnClickListener(click);
		findViewById(R.id.f_5).setOnClickListener(click);
		
		filter_dqg.setOnClickListener(filterClick);
		filter_travel.setOnClickListener(filterClick);
		filter_task.setOnClickListener(filterClick);
		filter_res.setOnClickListener(filterClick);
		filter_fg.setOnClickListener(filterClick);
		
		// Adding the filter bar as a header makes it scroll with the items; the listener set next
		// lets the list call onLoadingMore.
		nlist.addHeaderView(filterBar);
		nlist.setOnRefreshListener(this);
    }
	
//call back	
	View.OnClickListener click = new View.OnClickListener() {
	    public void onClick(View v) {
	    	switch(v.getId()){
	    	    case R.id.refresh:
	    	    	// Clearing the image cache and resetting page, keys and items makes the
	    	    	// following load start again from page zero, which also builds a new adapter.
	    	    	ImageLoader.getInstance().clearMemoryCache();
        			d_page = 0;
        			typeIds.clear();
        			ALL_DATA.clear();
        			loadHomeData();
	    	    	break;
	    	    case R.id.h_func:
	    	    case R.id.f_4:
	    	    	startActivity(new Intent(getApplicationContext(), OrgMessageActivity.class));
	    	    	break;
	    	    case R.id.f_5:
	    	    	startActivity(new Intent(getApplicationContext(), MyOrgActivity.class));
	    	    	break;
	    	    case R.id.heresec:
	    	    	Intent i = new Intent(getApplicationContext(), LocalTravellerInfoActivity.class);
	    	    	i.putExtra("fromMainPage", true);
	    	    	i.putExtra("cityName", currentCity.getText().toString());
	    	    	startActivity(i);
	    	    	break;
	    	}
	    }
	};
	
	View.OnClickListener filterClick = new View.OnClickListener() {
	    public void onClick(View v) {
	    	ImageLoader.getInstance().clearMemoryCache();
	    	// The filters of a city's page: scenery, stays, short-term work (the default below),
	    	// trips and guides.
	    	int id = v.getId();
	    	// Example mapping: filter_res gives Type_LocRes with resType Type_LocRes_house,
	    	// filter_guide gives Type_LocRes with Type_LocRes_guide, filter_jijing gives
	    	// Type_Scenery with no resType, and filter_job gives an empty filter that loadHomeData
	    	// replaces with its default.
	    	filterSelected = id == R.id.filter_jijing ? AppContext.Type_Scenery : id == R.id.filter_travel ? AppContext.Type_Travel
	    			: id == R.id.filter_job ? "" : AppContext.Type_LocRes;
	    	resType = id == R.id.filter_res ? AppContext.Type_LocRes_house : id == R.id.filter_guide ? AppContext.Type_LocRes_guide : "";
			d_page = 0;
			typeIds.clear();
			ALL_DATA.clear();
			loadHomeData();
		}
	};

	private void loadHomeData(){
		// On page zero the old items are dropped and the adapter notified at once, so the list
		// empties before the response arrives.
		if(d_page == 0){
		    ALL_DATA.clear();
		    typeIds.clear();
		    if(homeDataAdapter!=null) {
    		    	homeDataAdapter.notifyDataSetChanged();
    		}
		}
		
		String url = AppContext.URL_Host + "loadHomeData";
		Map<String, String> params = new HashMap<String, String>();
		params.put("page", d_page + "");
		
		// An empty filter falls back to the short-term-work default and sends the matching
		// resType; a non-empty resType chosen by a filter click then overwrites that parameter.
		if(StringUtil.isNullOrEmpty(filterSelected)){
			filterSelected="0003";//0003 为短期工
		    params.put("resType", "短期工");
		}		
		params.put("filterSelected", filterSelected);
		if(StringUtil.isNotEmpty(resType)){
		    params.put("resType", resType);
		}
		
		HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
		// The request runs asynchronously and its result is delivered to MainHander with the type
		// "list".
		conn.asyncConnect(url, HttpConnectionUtil.POST,  params, new MainHander(this, "list"));
	}
	
	static class MainHander extends Handler{
		/**
		 * The activity is held weakly so a pending response does not keep a finished activity
		 * alive; if it has been collected the message is ignored.
		 */
		WeakReference<OrgMainActivity> mActivityReference;
		String type ="";
		MainHander(OrgMainActivity activity, String t){
			mActivityReference= new WeakReference<OrgMainActivity>(activity); 
			type = t;
		}
		public void handleMessage(Message msg){
			final OrgMainActivity activity = mActivityReference.get();
			if(activity != null){
			try{
	    	if("list".equalsIgnoreCase(type)) {
	    	    Log.d("loadHomeData", "back");
		    	try{	                
	                String response=(String) msg.obj;
	                RespData list = HttpConnectionUtil.parseDataStr(response);                                
	                if(AppContext.Success.equalsIgnoreCase(list.status)){                               
	                   if(list.body1List!= null && list.body1List.length() > 0){	                    	  
	                	     for(int i=0; i<list.body1List.length(); i++){
	                	    	 JSONObject obj = list.body1List.getJSONObject(i);
	                	    	 // This local type shadows the handler's type field inside the
	                	    	 // loop.
	                	    	 String type = obj.getString("type");
	                	    	 String contentId = obj.getString("id");
	                	    	 // Only items whose type-plus-id key is new are kept, so
	                	    	 // overlapping pages add no duplicates.
	                	    	 if(!activity.typeIds.contains(type+contentId)){
	                	    		 activity.typeIds.add(type+contentId);
	                	    		 activity.ALL_DATA.add(obj);
	                	    	 }
	                	     }
	                	     // An adapter is created only for the first page; later pages reuse it
	                	     // and just notify it, because it already shares ALL_DATA.
	                	     if(activity.d_page == 0){
	                	    	 activity.homeDataAdapter = new CityInfoItemAdapter(activity, activity.ALL_DATA);
	                	    	 activity.nlist.setAdapter(activity.homeDataAdapter);
	                	     }
	                	     activity.homeDataAdapter.notifyDataSetChanged();
	                	     // The counter advances only when the page held items, so after an
	                	     // empty page the next scroll asks for the same page again.
	                	     activity.d_page++;
	                    }else{
	                    	  // With no items, the toast says there is nothing to show on page
	                    	  // zero, or that everything is already shown on later pages.
	                    	  if(activity.d_page == 0){
	                    	      Toast.makeText(activity, "没东西可看", Toast.LENGTH_SHORT).show();
	    	    		      } else {
	    	    			      Toast.makeText(activity, "已经显示全部了", Toast.LENGTH_SHORT).show();
	    	    		      }
	                    }
	                }
                } catch(Exception e1) {                   
                	Log.e("loadHomeData", "parse error", e1);
                	Toast.makeText(activity, "数据加载失败", Toast.LENGTH_SHORT).show();
	            }
		    	// The loading footer is hidden after both a parsed response and a parse failure;
		    	// any other exception is caught and ignored by the outer catch.
		    	activity.nlist.hideFooterView();
	    	 } 
			}catch(Exception e){}
		  }
	   }
	}
	
	
	/**
	 * Called by the list when the user scrolls to the end; it loads page d_page, which is above
	 * zero once a page has been appended.
	 */
	public void onLoadingMore(){
		loadHomeData();
	}
	
	class LocationReceiver extends BroadcastReceiver{
	    public void onReceive(Context context, Intent intent){
	    	Log.d("mainActivity", "get Location...");
	    	if(currentCity!=null)
	    	                currentCity.setText(QQQApplication.getInstance().gps_adminAreaLevel2);
	    }
	}
	
	/**
	 * Parses the response as plain JSON and shows a success toast only when status equals
	 * AppContext.Success ignoring case; another status or a parse error shows nothing.
	 */
	static class SOSHandler extends Handler{
		WeakReference<OrgMainActivity> mActivityReference;
		SOSHandler(OrgMainActivity activity){mActivityReference= new WeakReference<OrgMainActivity>(activity);}
		public void handleMessage(Message msg){
		 final OrgMainActivity activity = mActivityReference.get();
		 if(activity != null){
			  try{
				String response=(String) msg.obj;
                JSONObject h = new JSONObject(response);
                if(h.has("status") && AppContext.Success.equalsIgnoreCase(h.getString("status")))
                { 
                	Toast.makeText(activity, "发送成功", Toast.LENGTH_SHORT).show();                   	
                
                } 
			  }catch(Exception e){}
		  }
		} 
	}
//upgrade	
	public void showRefreshButtom(boolean show){
		// Hiding uses GONE, so the button also gives up its layout space.
		if(show){
			refresh.setVisibility(View.VISIBLE);
		}else{
			refresh.setVisibility(View.GONE);
		}
	}

}
