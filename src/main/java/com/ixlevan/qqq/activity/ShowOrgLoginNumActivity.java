/*
 * Displays an organization's login number, looked up from the full name, contact number and check
 * code that the launching screen passes as extras. onCreate reads the extras, fills the fixed text
 * and wires the OK button, then posts the three values to the server. The handler stores and shows
 * the returned number. OK opens the login screen with that number and closes this one.
 */
package com.ixlevan.qqq.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.util.JSONUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ShowOrgLoginNumActivity extends Activity {
	private TextView title,orgFullName,loginNum,okBtn;
	private String orgName;
	private String telNum;
	private String checkcode;

	/**
	 * Filled only by a successful response. If OK is pressed before that, it stays null and is
	 * passed as null.
	 */
	private String loginId;
	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		this.setContentView(R.layout.activity_layout_show_orgnum);
		Intent intent=getIntent();
		orgName=intent.getStringExtra("orgFullName");
		telNum=intent.getStringExtra("contactNum");
		checkcode=intent.getStringExtra("checkCode");
		// The views must be bound before the request starts, because the response handler writes
		// into loginNum.
		initView();
		loadInfo();
	}
	private void initView(){
		title=(TextView) this.findViewById(R.id.h_txt);
		orgFullName=(TextView) this.findViewById(R.id.orgname);
		loginNum=(TextView) this.findViewById(R.id.loginnum);
		okBtn=(TextView) this.findViewById(R.id.ok_btn);
		
		title.setText("找回企业会员号");
		orgFullName.setText(orgName);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent netIntent=new Intent(getApplicationContext(),
						LoginOrRegisterActivity.class);
				netIntent.putExtra("orgLoginId", loginId);
				startActivity(netIntent);
				ShowOrgLoginNumActivity.this.finish();
			}
		});
		
	}
	private void loadInfo(){
		String url= AppContext.URL_Host+"showOrgLoginNum";
		HttpConnectionUtil conn=new HttpConnectionUtil(this.getApplicationContext());
		Map<String, String> params=new HashMap<String, String>();
		params.put("orgFullName",orgName);
		params.put("contactNum",telNum);
		params.put("checkCode",checkcode);
		conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(this));
	}
	/**
	 * Holds the activity weakly, so a late response after the activity has gone is ignored.
	 */
	static class MyHandler extends Handler {
		WeakReference<ShowOrgLoginNumActivity> mActivityReference; 
		MyHandler(ShowOrgLoginNumActivity activity) { 
			mActivityReference= new WeakReference<ShowOrgLoginNumActivity>(activity); 
		} 
		@Override 
		public void handleMessage(Message msg) { 
		  try{
			  ShowOrgLoginNumActivity activity=mActivityReference.get();
			  if (activity!=null) {
				  String response=(String) msg.obj;
				  // A non-JSON body, a missing field or a non-success status all lead to the same
				  // retry toast.
				  JSONObject data=new JSONObject(response);
				  String status=JSONUtil.getStringValue(data, "status");
				  if(AppContext.Success.equalsIgnoreCase(status)){
					  activity.loginId=JSONUtil.getStringValue(data,"orgLoginNum");
					  activity.loginNum.setText("企业号:"+activity.loginId);
				  }else{
					  Toast.makeText(activity,"服务器忙，请重试",Toast.LENGTH_SHORT).show();
				  }
			  }
		  }
		  catch (Exception e) {
			  ShowOrgLoginNumActivity activity=mActivityReference.get();
			  if (activity!=null) {
				  Toast.makeText(activity,"服务器忙，请重试",Toast.LENGTH_SHORT).show();
			  }
			  
		  } 
		} 
	}
}
