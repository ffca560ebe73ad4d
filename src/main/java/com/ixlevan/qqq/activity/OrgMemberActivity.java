/*
 * Lists the members of the signed-in user's organization, requesting the showOrgMember endpoint
 * with the stored user id on every resume. MyHandler receives the response and, when the body list
 * has entries, builds a MemberAdapter over it and shows the list; an empty list shows the no-data
 * view instead. The header button opens a group chat whose group id is that same user id.
 */
package com.ixlevan.qqq.activity;

import android.content.Context;
import android.content.Intent;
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
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.QQQUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrgMemberActivity extends QQQActivity {
   RelativeLayout prev,chat,no_data;
   TextView title;
   ImageView chatImg;
   ListView  dlist;  
   MemberAdapter adapter;
   
	
   @Override
   protected void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     setContentView(R.layout.activity_org_member);
	     Log.i("OrgSettingActivity", "onCreate");
	     currentActivity= OrgMemberActivity.class ;
	     initAllFields();
   }
   
   @Override
   protected void onResume(){
	   super.onResume();
	   // Loading here refetches the members each time the screen returns to the foreground, and
	   // each successful response installs a new adapter.
	   loadData();
   }
   
   private void initAllFields(){
	   prev =(RelativeLayout)findViewById(R.id.h_previous);
	   title=(TextView)findViewById(R.id.h_txt);
	   chat = (RelativeLayout)findViewById(R.id.h_func);
	   chatImg = (ImageView)findViewById(R.id.funcimg);
	   chatImg.setBackgroundResource(R.drawable.groupchat);
	   no_data = (RelativeLayout) findViewById(R.id.no_data);
	   title.setText("企业/组织成员");
	   dlist = (ListView) findViewById(R.id.dlist);
	   prev.setOnClickListener(onClick);
	   chat.setOnClickListener(onClick);
	 }

   View.OnClickListener onClick = new View.OnClickListener() {
	   public void onClick(View v) {
		  switch(v.getId()){	      
		     case R.id.h_previous:
		    	 OrgMemberActivity.this.finish();
			     break;
		     case R.id.h_func:
		    	//与该组织聊天
    			   Intent i = new Intent(OrgMemberActivity.this.getApplicationContext(), GroupChatActivity.class);
    			   i.putExtra("type", AppContext.AcctType_Organize);
    			   // The group id is the signed-in user's id from the application settings, the
    			   // same value sent as showUserId when loading members.
    			   i.putExtra("groupId", QQQApplication.getInstance().appParam.get(AppContext.Config_UserId));	    			   
    			   OrgMemberActivity.this.startActivity(i);
    		       OrgMemberActivity.this.overridePendingTransition(R.anim.alphain, R.anim.alphout);
			      break;     
		  }
		}
	};
	
 	
	private void loadData()
	{ 
    	Map<String, String> params = new HashMap<String, String>();
        String url = AppContext.URL_Host + "showOrgMember";
        params.put("showUserId", QQQApplication.getInstance().appParam.get(AppContext.Config_UserId));
			
        HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
        conn.asyncConnect(url, HttpConnectionUtil.POST,  params, new MyHandler(this));	    	    	  
	}
	
	
	static class MyHandler extends Handler{
			WeakReference<OrgMemberActivity> mActivityReference;
			MyHandler(OrgMemberActivity activity){mActivityReference= new WeakReference<OrgMemberActivity>(activity);}
			public void handleMessage(Message msg){
			 final OrgMemberActivity activity = mActivityReference.get();
			 // The try wraps everything, so a malformed response or missing field is caught and
			 // ignored without any message to the user.
			 try{
			  if(activity != null){
	                String response=(String) msg.obj;
	                RespData list = HttpConnectionUtil.parseDataStr(response);
	                Log.d("userHandler", "handler "  );
	                // A status other than success changes neither view, so whatever was shown
	                // before stays.
	                if(AppContext.Success.equalsIgnoreCase(list.status)){
	    	            if(list.body1List!= null && list.body1List.length() > 0) {
	    	            	activity.dlist.setVisibility(View.VISIBLE);	    	            	
	    	            	activity.no_data.setVisibility(View.GONE);
	    	    		    // MemberAdapter is an inner class, so it is constructed through the
	    	    		    // activity instance.
	    	    		    activity.adapter = activity.new MemberAdapter(activity, list.body1List);
	    	    		    
	    	    		    activity.dlist.setAdapter(activity.adapter);
	    	    		    activity.adapter.notifyDataSetChanged();	    	    		    
	    	    	    }else{
	    	    	    	activity.dlist.setVisibility(View.GONE);
	    	    	    	activity.no_data.setVisibility(View.VISIBLE);
	    	    	    }
	                }  
			  }
			}catch(Exception e){
				
			}
		  }
		}
	
	/**
	 * Child views of one row, kept as the row's tag so a recycled row needs no new findViewById
	 * calls.
	 */
	class ViewHolder{
		RelativeLayout userRow;
		TextView joindt;		
	}
	
	class MemberAdapter extends BaseAdapter{
		private JSONArray jsonList;
		private LayoutInflater mInflater;
		Context context;

		public MemberAdapter(Context c, JSONArray l) {
			jsonList = l;
			mInflater = LayoutInflater.from(c);
			context = c;
		}

		@Override
		public int getCount() {
			// The count comes straight from the JSON array, so jsonList must not be null here,
			// although getItem checks for null.
			return jsonList.length();
		}

		@Override
		public Object getItem(int position) {
		    // Returns null for a negative position, a null array, or an index the array cannot
		    // read.
		    Object o = null;
            if(position >= 0) {
		    	try{
			        if (jsonList != null) o = jsonList.get(position);		            
		        }catch(Exception e){}
		    }
			    return o;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			   JSONObject obj;
			   try{
				     obj = jsonList.getJSONObject(position);
				     ViewHolder holder = new ViewHolder();
				     // Only a new row is inflated and tagged; a recycled row takes its holder from
				     // the tag, and the holder created above goes unused.
				     if (convertView == null) {
					      convertView = mInflater.inflate(R.layout.org_member_item, null);					   
					      holder.userRow = (RelativeLayout) convertView.findViewById(R.id.people_imgs);
					      holder.joindt = (TextView) convertView.findViewById(R.id.joindt);
					      convertView.setTag(holder);
				     } else {
					      holder = (ViewHolder) convertView.getTag();
				     }
				     // Fills the user's details into the row's people_imgs container from the JSON
				     // object; joindt is looked up but not written here.
				     QQQUtil.setUserInfo(getApplicationContext(), holder.userRow, obj);
				     return convertView;
			   }catch(Exception e){
				   e.printStackTrace();
			   }
		       // After any exception the trace is printed and null is returned in place of a row
		       // view.
		       return null;
		}
	}
	
}
