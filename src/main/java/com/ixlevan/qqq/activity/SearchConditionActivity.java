/*
 * Shows the user's saved search conditions (family, interest and journey values) next to the
 * current GPS area, and links to the screens that edit each group. initView binds the views and
 * fills the GPS line once; onResume calls loadData on every resume, so values edited in the linked
 * screens are fetched again on return. loadData posts to the server and MyHandler receives the
 * response on the main thread, writing the first returned record into the views and showing or
 * hiding each slot by whether its value is empty.
 */
package com.ixlevan.qqq.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class SearchConditionActivity extends QQQActivity{
	RelativeLayout h_back;
	TextView h_title;
	TextView currentVal;
	TextView familyVal1;
	TextView familyVal2;
	TextView intrerestVal1;
	TextView intrerestVal2;
	TextView intrerestVal3;
	TextView journeyValFrom;
	TextView journeyValTo;
	TextView morePlace1;
	TextView morePlace2;
	TextView morePlace3;
	RelativeLayout journrySection;
	
	LinkedList<String> family;
	LinkedList<String> intrerest;
	LinkedList<String> journey;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_condition);
		initView();
	}
	

	/**
	 * loadData runs here rather than in onCreate so the display is refreshed after each linked
	 * edit screen is closed.
	 */
	@Override
	public void onResume() {
		Log.i("SearchConditionActivity", "onResume");
		super.onResume();
		loadData();
	}


	private void initView() {
		//appTitle
		h_back = (RelativeLayout) findViewById(R.id.h_back);
		h_title = (TextView) findViewById(R.id.h_txt);
		h_title.setText("我关注的城市");
		
		currentVal=(TextView) findViewById(R.id.s_line1_value);
		familyVal1=(TextView) findViewById(R.id.s_line2_value1);
		familyVal2=(TextView) findViewById(R.id.s_line2_value2);
		
		intrerestVal1=(TextView) findViewById(R.id.s_line3_value1);
		intrerestVal2=(TextView) findViewById(R.id.s_line3_value2);
		intrerestVal3=(TextView) findViewById(R.id.s_line3_value3);
		
		journrySection=(RelativeLayout) findViewById(R.id.section_journey);
		journeyValFrom=(TextView) findViewById(R.id.s_line4_from);
		journeyValTo=(TextView) findViewById(R.id.s_line4_to);
		
		// Filled once from the application singleton as level1, separator, level2; it is not
		// refreshed on resume like the other values.
		currentVal.setText(QQQApplication.getInstance().gps_adminAreaLevel1+AppContext.Addr_Separator+QQQApplication.getInstance().gps_adminAreaLevel2);
		
		morePlace1=(TextView) findViewById(R.id.s_line2_btn);
		morePlace2=(TextView) findViewById(R.id.s_line3_btn);
		morePlace3=(TextView) findViewById(R.id.s_line4_btn);
		
		morePlace1.setOnClickListener(menuClick);
		morePlace2.setOnClickListener(menuClick);
		morePlace3.setOnClickListener(menuClick);
		h_back.setOnClickListener(menuClick);
	}
	/**
	 * Shared by the back button and the three edit buttons; each edit button opens its screen with
	 * the same fade animations.
	 */
	View.OnClickListener menuClick =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			//-----------------------------------------------
			//title bar 
			//-----------------------------------------------
			case R.id.h_back:
				finish();
				break;
			case R.id.s_line2_btn:
			{
				Intent intent=new Intent(SearchConditionActivity.this, PersonalInfoActivity.class);
				SearchConditionActivity.this.startActivity(intent);
				// overridePendingTransition must follow startActivity to apply to the transition
				// it just started.
				SearchConditionActivity.this.overridePendingTransition(R.anim.alphain, R.anim.alphout);
				break;
			}
			case R.id.s_line3_btn:
			{
				Intent intent=new Intent(SearchConditionActivity.this, InterestActivity.class);
				SearchConditionActivity.this.startActivity(intent);
				SearchConditionActivity.this.overridePendingTransition(R.anim.alphain, R.anim.alphout);
				break;
			}
			case R.id.s_line4_btn:
			{
				Intent intent=new Intent(SearchConditionActivity.this, NewPlanActivity.class);
				SearchConditionActivity.this.startActivity(intent);
				SearchConditionActivity.this.overridePendingTransition(R.anim.alphain, R.anim.alphout);
				break;
			}
			default:
				break;
			}
		}
	};
	/**
	 * Sends an empty POST parameter map; the request is asynchronous, so the old values stay on
	 * screen until the handler runs.
	 */
	private void loadData() {
		String actionName=AppContext.URL_Host+"getSearchCondition";
		Map<String, String> paramMap=new HashMap<String, String>();
		
		HttpConnectionUtil connUtil=new HttpConnectionUtil(getApplicationContext());
		connUtil.asyncConnect(actionName, HttpConnectionUtil.POST, paramMap, new MyHandler(this));
	}
	/**
	 * Static with a weak reference so a pending response does not keep a finished activity alive;
	 * if the activity has been collected, the response is dropped.
	 */
	static class MyHandler extends Handler{  
        WeakReference<SearchConditionActivity > mActivityReference;  
        MyHandler(SearchConditionActivity activity) {  
            mActivityReference= new WeakReference<SearchConditionActivity>(activity);  
        }  
        @Override  
        public void handleMessage(Message msg){  
        	SearchConditionActivity activity=mActivityReference.get();
            if (activity!=null) {
            	try {
            		String rtnMsg=(String) msg.obj;
            		// msg.obj is expected to hold the raw response string, which parseDataStr
            		// turns into status and body lists.
            		RespData respData=HttpConnectionUtil.parseDataStr(rtnMsg);
            		// The comparison ignores case; on any other status the views keep their
            		// current values.
            		if (AppContext.Success.equalsIgnoreCase(respData.status)) {
	            		if (respData.body1List!=null && respData.body1List.length()>0){
	            			// Only the first record of body1List is used; an empty or null list
	            			// leaves the views unchanged.
	            			JSONObject data=(JSONObject) respData.body1List.get(0);
	            			// getString throws when a key is absent, which jumps to the catch and
	            			// skips every later field in this record.
	            			if (StringUtil.isNotEmpty(data.getString("family1"))){
	            				// A non-empty value shows the view. An empty value clears and
	            				// hides it.
	            				activity.familyVal1.setVisibility(View.VISIBLE);
	            				activity.familyVal1.setText(data.getString("family1"));
	            			} else { activity.familyVal1.setText(""); activity.familyVal1.setVisibility(View.GONE); }
	            			if (StringUtil.isNotEmpty(data.getString("family2"))){
	            				activity.familyVal2.setVisibility(View.VISIBLE);
	            				activity.familyVal2.setText(data.getString("family2"));
	            			} else { activity.familyVal2.setText(""); activity.familyVal2.setVisibility(View.GONE); }
	            			
	            			if (StringUtil.isNotEmpty(data.getString("intrerest1"))){
	            				activity.intrerestVal1.setVisibility(View.VISIBLE);
	            				activity.intrerestVal1.setText(data.getString("intrerest1"));
	            			} else { activity.intrerestVal1.setText(""); activity.intrerestVal1.setVisibility(View.GONE); }
	            			if (StringUtil.isNotEmpty(data.getString("intrerest2"))){
	            				activity.intrerestVal2.setVisibility(View.VISIBLE);
	            				activity.intrerestVal2.setText(data.getString("intrerest2"));
	            			} else { activity.intrerestVal2.setText(""); activity.intrerestVal2.setVisibility(View.GONE); }
	            			if (StringUtil.isNotEmpty(data.getString("intrerest3"))){
	            				activity.intrerestVal3.setVisibility(View.VISIBLE);
	            				activity.intrerestVal3.setText(data.getString("intrerest3"));
	            			} else { activity.intrerestVal3.setText(""); activity.intrerestVal3.setVisibility(View.GONE); }
	            			
	            			// "to" is shown only when "from" is non-empty. An empty "from" hides
	            			// the whole journey section, and a non-empty one shows it again.
	            			if (StringUtil.isNotEmpty(data.getString("from"))){
	            				activity.journrySection.setVisibility(View.VISIBLE);
	            				activity.journeyValFrom.setText(data.getString("from"));
	            				// The to value is written as received, even when empty.
	            				activity.journeyValTo.setText(data.getString("to"));
	            			}
	            			else{
	            				// The from and to views keep their previous text while hidden, so
	            				// the next non-empty from overwrites both.
	            				activity.journrySection.setVisibility(View.GONE);
	            			}
	            		}
	            	}
        		} catch (Exception e) {
					// Fields handled before the failing one keep their new values, so a partial
					// update can remain on screen.
					e.printStackTrace();
				}
            }
        }  
   }  
}
