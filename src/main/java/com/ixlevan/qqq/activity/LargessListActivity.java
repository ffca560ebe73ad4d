/*
 * Paged list of donations for one target, requested from getLargessList with the type and targetId
 * passed in the intent. loadData sends the current d_page. MyHandler appends the returned objects
 * to ALL_DATA, creates the LargessItemAdapter over that same list on page 1, and advances d_page,
 * so each load-more from RefreshListView fetches the next page. An empty first page or a failure
 * on the first page shows the empty panel, while an empty later page only shows a toast saying
 * everything is already shown.
 */
package com.ixlevan.qqq.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.OnRefreshListener;
import com.ixlevan.qqq.view.RefreshListView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class LargessListActivity extends QQQActivity implements OnRefreshListener{

	RelativeLayout prev;
	RelativeLayout moreFunc;
	TextView title;
	ImageView funcImg;
	RefreshListView dataList;
	LargessItemAdapter adapter;
	RelativeLayout refresh;
    RelativeLayout no_data;
    
    String type = "";
    String targetId="";

	/**
	 * Shared with the adapter by reference; it builds up every page received so far.
	 */
	LinkedList<JSONObject> ALL_DATA = new LinkedList<JSONObject>();
    /**
     * Page number of the next request; it starts at 1 and is advanced only after a page with data
     * arrives.
     */
    int d_page =1;

    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        Log.d("LargessListActivity", "onCreate");
        setContentView(R.layout.activity_largess_list);
        initView();
              
        // Read after initView but before loadData, which puts both values into the request.
        type=this.getIntent().getStringExtra("type");
        targetId=this.getIntent().getStringExtra("targetId");

        currentActivity =  LargessListActivity.class;

        loadData();
    }  


    private void initView(){
		 prev = (RelativeLayout)findViewById(R.id.h_previous);
		 title = (TextView)findViewById(R.id.h_txt);
		 moreFunc = (RelativeLayout)findViewById(R.id.h_func);
    	 funcImg = (ImageView)findViewById(R.id.funcimg);
		 dataList = (RefreshListView)findViewById(R.id.datalist);
		 refresh = (RelativeLayout)findViewById(R.id.refresh);
		 no_data =  (RelativeLayout)findViewById(R.id.no_data);
		 
        title.setText("捐赠者名单");
		 prev.setOnClickListener(onClick);
		 dataList.setOnRefreshListener(this);
		 
    }
	 
	View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
	        case R.id.h_previous: 
	        	LargessListActivity.this.finish();		        		
	        	break;
			default:
				break;
			 }
		}
   };
   
   
    private void loadData(){
    	// Page 1 starts from an empty list so a reload does not append to old rows.
    	if(d_page == 1){
			ALL_DATA.clear();
			if(adapter!= null) adapter.notifyDataSetChanged();
		}
    	     String url=AppContext.URL_Host+"getLargessList";
	    Map<String,String>	params= new HashMap<String,String>();
 	    		// A missing or empty type falls back to AppContext.Type_Travel; targetId is sent
 	    		// as received.
 	    		params.put("type", StringUtil.isNullOrEmpty(type) ? AppContext.Type_Travel : type);
 	    		params.put("targetId",targetId);
 	    		params.put("page",""+ d_page);
		HttpConnectionUtil	conn = new  HttpConnectionUtil(getApplicationContext());
		conn.asyncConnect( url, HttpConnectionUtil.POST, params, new MyHandler(LargessListActivity.this));
    }
    
    
    @Override
	public void onLoadingMore() {
		 // Uses d_page as the handler has already advanced it; e.g. after pages 1 and 2 have
		 // loaded, d_page is 3.
		 loadData();

	}
	@Override
	public void showRefreshButtom(boolean show) {
		// Called by RefreshListView to show or hide the refresh panel.
		if(show){
			refresh.setVisibility(View.VISIBLE);
		}else{
			refresh.setVisibility(View.GONE);
		}
	}
    
    
	static class MyHandler extends Handler{
		 WeakReference<LargessListActivity> mActivityReference;
		 MyHandler(LargessListActivity activity) {
			 mActivityReference= new WeakReference<LargessListActivity>(activity);
		 }
		 @Override
	     public void handleMessage(Message msg) {
			 LargessListActivity activity = mActivityReference.get();
		  	 if(activity != null){
		  		
		  		try{
		  			String response =(String) msg.obj;
		  			RespData list= HttpConnectionUtil.parseDataStr(response);
			  		Log.d("focusHandler", "handler ");
			  		// A reply without the success status changes nothing, and d_page stays where
			  		// it is, so the next load asks for the same page again.
			  		if (AppContext.Success.equalsIgnoreCase(list.status)) {
			  			 
			  			if(list.body1List != null && list.body1List.length() > 0){
			  				for(int i =0;i< list.body1List.length();i++){
			  					activity.ALL_DATA.add(list.body1List.getJSONObject(i));
			  				}
			  				
			  				// The adapter is created only for the first page; later pages depend
			  				// on it already existing and sharing ALL_DATA.
			  				if(activity.d_page == 1){
			  					activity.adapter = new LargessItemAdapter(activity,activity.ALL_DATA);
				 			    activity.dataList.setAdapter(activity.adapter);
			  				}
			  				activity.adapter.notifyDataSetChanged();
							activity.d_page++;
							activity.dataList.setVisibility(View.VISIBLE);
							activity.no_data.setVisibility(View.GONE);

			  			}else{
			  				// For an empty reply on a later page, the existing rows stay and only
			  				// a toast appears; on page 1 the empty panel replaces the list.
			  				if(activity.d_page != 1){
			  					Toast.makeText(activity,"已经显示全部了", Toast.LENGTH_SHORT).show();
			  				}else{
			  					activity.dataList.setVisibility(View.GONE);
			  					activity.no_data.setVisibility(View.VISIBLE);
			  				}
			  			}
			  		}
		  		}catch(Exception e){
		  			e.printStackTrace();
		  			// A failure on a later page keeps the rows already shown.
		  			if(activity.d_page == 1){
		  				activity.dataList.setVisibility(View.GONE);
		  				activity.no_data.setVisibility(View.VISIBLE);
		  			}
		  		}
		  	 }
	     }	
	}
}
