/*
 * Shows a paged, pull-to-load list of businesses for one location, switchable between three
 * categories: 酒店, 美食 and 租车. The location comes from a "cityName" extra split into country and up
 * to five admin levels, or from the GPS fields on QQQApplication when the extra is empty. It is
 * stored once in params, and each loadData call only overwrites page and resType. d_page tracks
 * the next page to request: page 1 clears ALL_DATA, and each non-empty response appends rows and
 * increments it. MyHandler remembers the category and page it was created for and ignores replies
 * that no longer match.
 */
package com.ixlevan.qqq.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.adapter.BusinessInfoItemAdapter;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.OnRefreshListener;
import com.ixlevan.qqq.view.RefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

/**
 * 商家
 * 
 * 
 */
public class BusinessListActivity extends QQQActivity implements OnRefreshListener{
	RelativeLayout previous;
	TextView title;
	
	BusinessInfoItemAdapter adapter;
	RefreshListView nlist;
	RelativeLayout refresh;
	
	RelativeLayout msg_zhusu;
	RelativeLayout msg_car;
	RelativeLayout msg_food;
	
	TextView zhusu_txt;
	TextView car_txt;
	TextView food_txt;
	View line1;
	View line2;
	View line3;
	
	/**
	 * Current category; it also decides which tab chanageTab highlights.
	 */
	String resType = "酒店";
	String cityName = "";
	/**
	 * Next page to request; it is reset to 1 on resume, on tab switch and on refresh.
	 */
	int d_page = 1;
	/**
	 * Reused for every request, so the location keys set in onCreate stay, while page and resType
	 * are replaced per call.
	 */
	Map<String, String> params = new HashMap<String, String>();
	/**
	 * Backing list shared with the adapter and filled in by MyHandler.
	 */
	LinkedList<JSONObject> ALL_DATA = new LinkedList<JSONObject>();
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_list);
        currentActivity = BusinessListActivity.class;
        
        cityName = getIntent().getStringExtra("cityName");
        //取该用户gps所在城市
        
        if(StringUtil.isNotEmpty(cityName)){
        	// For example, three parts A, B and C give country A, level 1 B, level 2 C, and levels
        	// 3 to 5 as empty strings. Index 0 is always present because the string is non-empty.
        	String[] names = cityName.split(AppContext.Addr_Separator);
        	params.put("country", names[0]);
			params.put("adminAreaLevel1", names.length > 1 ? names[1] : "");
			params.put("adminAreaLevel2", names.length > 2 ? names[2] : "");
			params.put("adminAreaLevel3", names.length > 3 ? names[3] : "");
			params.put("adminAreaLevel4", names.length > 4 ? names[4] : "");
			params.put("adminAreaLevel5", names.length > 5 ? names[5] : "");
        }
        else{
	        params.put("country", QQQApplication.getInstance().gps_country);
			params.put("adminAreaLevel1", QQQApplication.getInstance().gps_adminAreaLevel1);
			params.put("adminAreaLevel2", QQQApplication.getInstance().gps_adminAreaLevel2);
			params.put("adminAreaLevel3", QQQApplication.getInstance().gps_adminAreaLevel3);
			params.put("adminAreaLevel4", QQQApplication.getInstance().gps_adminAreaLevel4);
			params.put("adminAreaLevel5", QQQApplication.getInstance().gps_adminAreaLevel5);
        }
        
        initView();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Every resume reloads from the first page, dropping rows loaded earlier.
    	chanageTab();
    	d_page = 1;
    	loadData();
    }
    
    private void initView(){
    	previous = (RelativeLayout) findViewById(R.id.h_previous);
		title = (TextView) findViewById(R.id.h_txt);
		if(StringUtil.isNullOrEmpty(cityName))
			title.setText("商家");
		else
			title.setText(StringUtil.getShowAddress(cityName) + "的商家");
		msg_zhusu = (RelativeLayout) findViewById(R.id.res_zhusu);
		msg_food = (RelativeLayout) findViewById(R.id.res_food);
		msg_car = (RelativeLayout) findViewById(R.id.res_car);
		nlist = (RefreshListView) findViewById(R.id.datalist);
		refresh = (RelativeLayout) findViewById(R.id.refresh);
		
		zhusu_txt = (TextView) findViewById(R.id.zhusu_txt);
		food_txt = (TextView) findViewById(R.id.food_txt);
		car_txt = (TextView) findViewById(R.id.car_txt);
		line1 = findViewById(R.id.line1);
		line2 = findViewById(R.id.line2);
		line3 = findViewById(R.id.line3);
		
		msg_food.setOnClickListener(onclick);
		msg_zhusu.setOnClickListener(onclick);
		msg_car.setOnClickListener(onclick);
		previous.setOnClickListener(onclick);
		refresh.setOnClickListener(onclick);

		nlist.setOnRefreshListener(this);
    }
    
    //tab item onclick
    public View.OnClickListener onclick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.res_zhusu:
				// Tapping the tab that is already selected does nothing, so the list is not
				// reloaded.
				if(!"酒店".equalsIgnoreCase(resType)){
					resType = "酒店";
					d_page = 1;
					loadData();
				}
				break;
			case R.id.res_food:
				if(!"美食".equalsIgnoreCase(resType)){
					resType = "美食";
					d_page = 1;
					loadData();
				}
				break;
			case R.id.res_car:
				if(!"租车".equalsIgnoreCase(resType)){
					resType = "租车";
					d_page = 1;
					loadData();
				}
				break;
			case R.id.refresh:
				// Clears cached images as well, so that the reload fetches pictures again.
				ImageLoader.getInstance().clearMemoryCache();
				d_page = 1;
				loadData();
				break;
			case R.id.h_previous:
				finish();
				break;
			}
			
			// Runs after every click, including back and refresh, to keep the tab colours matching
			// resType.
			chanageTab();
		}
    };
    
    /**
     * Highlights the text and underline of the selected tab in head_blue and resets the other two;
     * a resType outside the three categories changes nothing.
     */
    private void chanageTab(){
    	if("酒店".equalsIgnoreCase(resType)){
			zhusu_txt.setTextColor(getResources().getColor(R.color.head_blue));
			food_txt.setTextColor(getResources().getColor(R.color.black_txt));
			car_txt.setTextColor(getResources().getColor(R.color.black_txt));
			
			line1.setBackgroundColor(getResources().getColor(R.color.head_blue));
			line2.setBackgroundColor(getResources().getColor(R.color.white));
			line3.setBackgroundColor(getResources().getColor(R.color.white));
		}
		else if("美食".equalsIgnoreCase(resType)){
			zhusu_txt.setTextColor(getResources().getColor(R.color.black_txt));
			food_txt.setTextColor(getResources().getColor(R.color.head_blue));
			car_txt.setTextColor(getResources().getColor(R.color.black_txt));
			
			line1.setBackgroundColor(getResources().getColor(R.color.white));
			line2.setBackgroundColor(getResources().getColor(R.color.head_blue));
			line3.setBackgroundColor(getResources().getColor(R.color.white));
		}
		else if("租车".equalsIgnoreCase(resType)){
			zhusu_txt.setTextColor(getResources().getColor(R.color.black_txt));
			food_txt.setTextColor(getResources().getColor(R.color.black_txt));
			car_txt.setTextColor(getResources().getColor(R.color.head_blue));
			
			line1.setBackgroundColor(getResources().getColor(R.color.white));
			line2.setBackgroundColor(getResources().getColor(R.color.white));
			line3.setBackgroundColor(getResources().getColor(R.color.head_blue));
		}
    }
    
    private void loadData(){
    	// A first-page load empties the list and refreshes the adapter at once, so old rows vanish
    	// before the reply arrives.
    	if(d_page == 1){
    		ALL_DATA.clear();
    		if(adapter != null)
    			adapter.notifyDataSetChanged();
    	}
    	//取信息列表
		String url = AppContext.URL_Host + "getBusinessData";
		//请求参数
		params.put("page", "" + d_page);
		params.put("resType", resType);
		//设置参数及请求方式
		HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
		// The handler is created here, capturing the current resType and d_page for the staleness
		// check.
		conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(BusinessListActivity.this));
    }
    
    /**
     * implements OnRefreshListener
     */
    
    //加载更多
	@Override
	public void onLoadingMore() {
		// Requests the page in d_page, which the previous successful response has already
		// advanced.
		loadData();
	}

	//刷新到最上面
	@Override
	public void showRefreshButtom(boolean show) {
		// The refresh button is visible only when the list asks for it through this callback.
		if(show){
			refresh.setVisibility(View.VISIBLE);
		}
		else{
			refresh.setVisibility(View.GONE);
		}
	}
    
    /**
     * put the async logic
     * 
     */

    static class MyHandler extends Handler {
    	WeakReference<BusinessListActivity> mActivityReference;
    	String reqType;
    	int reqPage;
    	
    	MyHandler(BusinessListActivity activity) {
            mActivityReference = new WeakReference<BusinessListActivity>(activity);
            // The category and page are captured at request time; for example, if the user
            // switches from 酒店 to 美食 before page 1 arrives, reqType no longer matches and the
            // reply is ignored.
            reqType = activity.resType;
            reqPage = activity.d_page;
        }
    	
        @Override
    	public void handleMessage(Message msg) {
            BusinessListActivity activity = mActivityReference.get();
            if (activity != null) {
	            	try{
	                String response = ((String) msg.obj);
	                RespData list = HttpConnectionUtil.parseDataStr(response);

	                if(AppContext.Success.equalsIgnoreCase(list.status)
	                		&& reqType.equals(activity.resType) && reqPage == activity.d_page){
	                	if(list.body1List != null && list.body1List.length() > 0){
	                		for(int i=0; i<list.body1List.length(); i++){
	                			activity.ALL_DATA.add(list.body1List.getJSONObject(i));
	                		}
	                		// The adapter is created only for page 1; later pages rely on it
	                		// already existing.
	                		if(activity.d_page == 1){
	                			activity.adapter = new BusinessInfoItemAdapter(activity, activity.ALL_DATA);
	                			activity.nlist.setAdapter(activity.adapter);
	                		}
	                		activity.adapter.notifyDataSetChanged();
	                		// Advances only when rows arrived, so an empty page leaves d_page in
	                		// place and another load-more asks for the same page again.
	                		activity.d_page ++;
	                	}
	                	else{
	                		// An empty first page means there are no results at all, while an
	                		// empty later page means everything has already been shown.
	                		if(activity.d_page == 1)
	           					Toast.makeText(activity, "没东西可看", Toast.LENGTH_SHORT).show();
	           				else
	                			Toast.makeText(activity, "已经显示全部了", Toast.LENGTH_SHORT).show();
	                	}
	                }
	            	} catch (Exception e) {
	            		Toast.makeText(activity, "数据加载失败", Toast.LENGTH_SHORT).show();
	            	}
					// The loading footer is hidden after every reply, including ignored or failed
					// ones.
					activity.nlist.hideFooterView();
            }
        }
    }
}
