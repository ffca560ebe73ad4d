/*
 * Displays a read-only profile of one organization whose id is passed in the "showUserId" intent
 * extra. onCreate binds the views first and then sends a "showUserInfo" request. MyHandler fills
 * the text fields from the first object of the reply. A failed status or any exception while
 * reading the reply shows the same error toast.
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
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OrgInfoActivity extends QQQActivity {
	private RelativeLayout h_previous;
	private TextView title,fullname,shortName,contactName,contactTel,officeTel,officeAddr,web,email;

	String showUserId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_org_info);
		// getStringExtra returns null when the extra is absent, replacing the empty default, and
		// that value is sent as the request parameter.
		this.showUserId = getIntent().getStringExtra("showUserId");
		
		// Views are bound before the request is sent, so the handler finds every field it writes
		// to already assigned.
		initView();
		initData();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initView() {
		h_previous = (RelativeLayout)findViewById(R.id.h_previous);
		title = (TextView)findViewById(R.id.h_txt);
		fullname = (TextView)findViewById(R.id.full_name_val);
		shortName = (TextView)findViewById(R.id.short_name_val);
		contactName = (TextView)findViewById(R.id.contact_name_val);
		contactTel = (TextView)findViewById(R.id.contact_tel_val);
		officeTel = (TextView)findViewById(R.id.office_tel_val);
		officeAddr = (TextView)findViewById(R.id.office_addr_val);
		web = (TextView)findViewById(R.id.org_web_val);;
		email = (TextView)findViewById(R.id.email_val);
		title.setText("组织/企业资料");
		h_previous.setOnClickListener(menuClick);
	}

	private void initData() {
		Map<String, String> params = new HashMap<String, String>();
		String url = AppContext.URL_Host + "showUserInfo";
		// The account type is always the organization type, regardless of the logged-in account's
		// type.
		params.put("showAcctType", AppContext.AcctType_Organize);
		params.put("showUserId", this.showUserId);
		HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
		conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(this, "initData"));

	}

	View.OnClickListener menuClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.h_previous:
				finish();
				break;
			}
		}
	};
	
	/**
	 * The type string passed at construction selects which reply format handleMessage expects;
	 * only "initData" is used in this class.
	 */
	static class MyHandler extends Handler{
		WeakReference<OrgInfoActivity> mActivityReference;
		
		String type = "";

		MyHandler(OrgInfoActivity activity, String t) {
			mActivityReference= new WeakReference<OrgInfoActivity>(activity);
			type = t;
		}

		@Override
		public void handleMessage(Message msg) {
			final OrgInfoActivity activity = mActivityReference.get();
			if (activity != null) {
				try {
					// A handler built with any other type ignores its message entirely.
					if ("initData".equalsIgnoreCase(type)) {
						String resp = (String)msg.obj;
						RespData list =HttpConnectionUtil.parseDataStr(resp);
						if (AppContext.Success.equalsIgnoreCase(list.status)){
							// Only the first element of body1List is shown. An empty array throws,
							// the catch below shows an error toast, and the fields stay blank.
							JSONObject obj = list.body1List.getJSONObject(0);
							// Server keys differ from field names: "userName" feeds the full name,
							// "mobileNum" the contact phone, "officeAddress" the address and
							// "website" the web field.
							activity.fullname.setText(JSONUtil.getStringValue(obj, "userName"));
							activity.shortName.setText(JSONUtil.getStringValue(obj, "shortName"));
							activity.contactName.setText(JSONUtil.getStringValue(obj, "contactName"));
							activity.contactTel.setText(JSONUtil.getStringValue(obj, "mobileNum"));
							activity.officeTel.setText(JSONUtil.getStringValue(obj, "officeTel"));
							activity.officeAddr.setText(JSONUtil.getStringValue(obj, "officeAddress"));;
							activity.web.setText(JSONUtil.getStringValue(obj, "website"));;
							activity.email.setText(JSONUtil.getStringValue(obj, "email"));;
						} else {
							Toast.makeText(activity, "组织/企业资料加载失败", Toast.LENGTH_SHORT).show();
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(activity, "组织/企业资料加载失败", Toast.LENGTH_SHORT).show();
				}
			}

		}}

}
