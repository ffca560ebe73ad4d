/*
 * Shows the organisations the current user has joined, fetched from the server's getJoinedOrgs
 * endpoint each time the screen resumes. onCreate binds the header, list and empty-state views
 * once. onResume then calls loadData, which posts an empty parameter map asynchronously and hands
 * the reply to MyHandler. The handler parses the reply and either builds a fresh MemberAdapter
 * over the returned JSON array and shows the list, or hides the list and shows the empty-state
 * panel. Each row is filled by QQQUtil.setUserInfo from one JSON object.
 */
package com.ixlevan.qqq.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.QQQUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JoinedOrgActivity extends QQQActivity{
	
   	ImageView chatImg;
   	RelativeLayout prev;
	TextView title;
    RelativeLayout no_data;
	MemberAdapter adapter;
	ListView dlist;
	
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.activity_org_member);
        
        Log.i("JoinedOrgActivity", "onCreate");
        
        currentActivity = JoinedOrgActivity.class;
        // Views must be bound before onResume runs loadData, because MyHandler writes straight
        // into dlist and no_data.
        initAllFields();
    }  
  
    
    @Override  
    protected void onResume() {  
        super.onResume(); 
        // Loading here rather than in onCreate means the list is fetched again on every return to
        // this screen, and each successful reply replaces the adapter.
        loadData();
    }  

    
    private void initAllFields(){
    	
 		prev = (RelativeLayout)findViewById(R.id.h_previous);
 		title = (TextView)findViewById(R.id.h_txt);
 		no_data =  (RelativeLayout)findViewById(R.id.no_data);
 
 		title.setText("加入的企业/组织");
 		dlist = (ListView)findViewById(R.id.dlist);
 		
 		prev.setOnClickListener(onClick);
    }
    

    private void loadData(){
    	Map<String,String> params= new HashMap<String,String>();
 		String url=AppContext.URL_Host+"getJoinedOrgs";
 		HttpConnectionUtil conn = new  HttpConnectionUtil(getApplicationContext());
 		// The handler holds only a weak reference, so a reply that arrives after the activity is
 		// gone is dropped instead of touching its views.
 		conn.asyncConnect( url, HttpConnectionUtil.POST, params, new MyHandler(JoinedOrgActivity.this));
    }
    

    class ViewHolder {
    	RelativeLayout userRow;
    	TextView agreeBtn;
    }
    
    class MemberAdapter extends BaseAdapter{
    	private LayoutInflater mInflater; 
    	private JSONArray jsonList;
    	Context context;
    	public MemberAdapter(Context context,JSONArray list) { 
    		this.jsonList = list;
			mInflater = LayoutInflater.from(context); 
			this.context = context;
		}

		@Override
		public int getCount() {
			return this.jsonList.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns null when the list is null or when JSONArray.get throws for an out-of-range
			// position, since the exception is swallowed.
			Object item = null;
			try{
      		  if(this.jsonList != null){
      			item = this.jsonList.get(position);
      		  }
			}catch(Exception e){
				
			}

			return item;
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, because rows carry no key of their own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try{
				  JSONObject item = this.jsonList.getJSONObject(position);
				  ViewHolder holder;  
				  // Rows are recycled: a new row is inflated only when the ListView offers none,
				  // and the holder kept in the tag spares repeated findViewById calls.
				  if (convertView == null){  
					  
				   convertView = mInflater.inflate(R.layout.org_member_item, null);
				   holder = new ViewHolder();  
				   holder.userRow = (RelativeLayout)convertView.findViewById(R.id.people_imgs);
				  
				   convertView.setTag(holder);  
				  }else {   
				   holder = (ViewHolder)convertView.getTag();  
				  }  
				  
				  // Runs for both new and recycled rows, so a reused row is overwritten with the
				  // current item's user info.
				  QQQUtil.setUserInfo(getApplicationContext(), holder.userRow,item);
			}catch(Exception e){
	        	e.printStackTrace();
	        	return null;
	        }
			return convertView;
		}
    	
    }
    

	static class MyHandler extends Handler{
		 WeakReference<JoinedOrgActivity> mActivityReference;
		 MyHandler(JoinedOrgActivity activity) {
			 mActivityReference= new WeakReference<JoinedOrgActivity>(activity);
		 }
		 @Override
	     public void handleMessage(Message msg) {
			JoinedOrgActivity activity = mActivityReference.get();
			try{
		  		if(activity != null){
		  			
		  			String response =(String) msg.obj;
		  			RespData list= HttpConnectionUtil.parseDataStr(response);
			  		Log.d("userHandler", "handler ");
			  		
			  		// A reply whose status is not the success value leaves the current list or
			  		// empty panel as it was, as does any exception, which is swallowed below.
			  		if (AppContext.Success.equalsIgnoreCase(list.status)) {
			  			
			  			// Example: an empty array or a missing body1List takes the else branch and
			  			// shows no_data, while a two-element array shows two rows.
			  			if(list.body1List != null && list.body1List.length() > 0){
			  				activity.dlist.setVisibility(View.VISIBLE);
			  				activity.no_data.setVisibility(View.GONE);
			  				// Created through activity.new because MemberAdapter is a non-static
			  				// inner class and needs an enclosing activity instance.
			  				activity.adapter = activity.new MemberAdapter(activity,list.body1List);
				            activity.dlist.setAdapter(activity.adapter);
				            activity.adapter.notifyDataSetChanged();
			  			}else{
		  					activity.no_data.setVisibility(View.VISIBLE);
		  					activity.dlist.setVisibility(View.GONE);
		  				}
			  			
			  		}
		  		}
			}catch(Exception e){
				
			}
	     }	
	}
     
     
 	View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
	        case R.id.h_previous: 
	        	// Only the back button is registered with this listener.
	        	JoinedOrgActivity.this.finish();		        		
	        	break;
			default:
				break;
			 }
		}
    };
}
