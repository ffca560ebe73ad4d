/*
 * Settings menu for an organisation account, where each row opens another screen. Every onResume
 * calls loadUserInfo, and its MyHandler stores the returned accreditedInd in the shared appParam
 * map. It shows that status's description in cert_val and makes cert_row clickable only for the
 * failed or not-processed states. The certification click handler then reads the stored value
 * again and opens OrgAuthorizeActivity only when the organisation is not already accredited.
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
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// 企业/组织设置
public class OrgSettingActivity extends QQQActivity {
	RelativeLayout prev, org_info_row, cert_row, member_row, customer_row, office_row, pwd_row;
	TextView title, cert_val;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_org_setting);
		Log.i("OrgSettingActivity", "onCreate");
		this.currentActivity = OrgSettingActivity.class;
		initAllFields();
	}

	protected void onResume() {
		super.onResume();
		loadUserInfo();
	}

	private void initAllFields() {
		prev 			= (RelativeLayout) findViewById(R.id.h_back);
		title 			= (TextView) findViewById(R.id.h_txt);
		title.setText("企业/组织设置");
		
		cert_val 		= (TextView) findViewById(R.id.cert_val);
		org_info_row 	= (RelativeLayout) findViewById(R.id.org_info_row);
		cert_row 		= (RelativeLayout) findViewById(R.id.cert_row);
		member_row 		= (RelativeLayout) findViewById(R.id.member_row);
		customer_row 	= (RelativeLayout) findViewById(R.id.customer_row);
		office_row 		= (RelativeLayout) findViewById(R.id.office_row);
		pwd_row 		= (RelativeLayout) findViewById(R.id.pwd_row);

		// cert_row gets no listener here; MyHandler attaches onClick once the loaded status allows
		// certification.
		prev.setOnClickListener(onClick);
		org_info_row.setOnClickListener(onClick);
		pwd_row.setOnClickListener(onClick);
		office_row.setOnClickListener(onClick);
		member_row.setOnClickListener(onClick);
		customer_row.setOnClickListener(onClick);
	}

	View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
				case R.id.org_info_row:
					intent = new Intent(OrgSettingActivity.this.getApplicationContext(), OrgInfoSettingActivity.class);
			    	startActivity(intent);
					overridePendingTransition(R.anim.alphain, R.anim.alphout);
					break;
				case R.id.cert_row:
					String authStatus = QQQApplication.getInstance().appParam.get("accreditedInd");
					if (!AppContext.Processed_Yes.equalsIgnoreCase(authStatus)) {
						Intent i = new Intent(OrgSettingActivity.this.getApplicationContext(), OrgAuthorizeActivity.class);
				    	startActivity(i);
						overridePendingTransition(R.anim.alphain, R.anim.alphout);
					}
					break;
				case R.id.pwd_row:
					intent = new Intent(OrgSettingActivity.this.getApplicationContext(), ChangePasswordActivity.class);
					Bundle data = new Bundle();
					// ChangePasswordActivity reads the logged-in user's id from this extras
					// bundle.
					data.putString("loginUsrId", QQQApplication.getInstance().appParam.get(AppContext.Config_UserId));
					intent.putExtras(data);
			    	startActivity(intent);
					overridePendingTransition(R.anim.alphain, R.anim.alphout);
					break;
				case R.id.member_row:
					intent = new Intent(OrgSettingActivity.this.getApplicationContext(), OrgMemberActivity.class);
			    	startActivity(intent);
					overridePendingTransition(R.anim.alphain, R.anim.alphout);
					break;
				case R.id.customer_row:
					intent = new Intent(OrgSettingActivity.this.getApplicationContext(), OrgCustomerActivity.class);
			    	startActivity(intent);
					overridePendingTransition(R.anim.alphain, R.anim.alphout);
					break;
				case R.id.office_row:
					intent = new Intent(OrgSettingActivity.this.getApplicationContext(), OrgOfficeActivity.class);
					// Passing the logged-in user's own id makes OrgOfficeActivity open in its
					// owner mode, with add and delete.
					intent.putExtra("showUserId", QQQApplication.getInstance().appParam.get(AppContext.Config_UserId));
			    	startActivity(intent);
					overridePendingTransition(R.anim.alphain, R.anim.alphout);
					break;
				case R.id.h_back:
					OrgSettingActivity.this.finish();
					break;
			}
		}
	};

	/**
	 * Requests the logged-in user's own info; the reply is handled by MyHandler on the main
	 * thread.
	 */
	private void loadUserInfo() {
		Map<String, String> params = new HashMap<String, String>();
		String url = AppContext.URL_Host + "showUserInfo";
		params.put("showAcctType", QQQApplication.getInstance().appParam.get(AppContext.Config_AcctType));
		params.put("showUserId", QQQApplication.getInstance().appParam.get(AppContext.Config_UserId));
		HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
		conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(this));
	}

	/**
	 * Maps the four known status codes, compared ignoring case, to their descriptions; any other
	 * value, null included, gives the unknown-status text.
	 */
	private String getAuthDesc(String authCode) {
		return AppContext.Processed_Yes.equalsIgnoreCase(authCode) ? AppContext.User_Accredited_Yes_Desc : 
			(AppContext.Processed_No.equalsIgnoreCase(authCode) ? AppContext.User_Accredited_No_Desc : 
				(AppContext.Processed_Fail.equalsIgnoreCase(authCode) ? AppContext.User_Accredited_Fail_Desc : 
					(AppContext.Processed_Processing.equalsIgnoreCase(authCode) ? AppContext.User_Accredited_Processing_Desc : "未知状态")));
	}

	private void showLoadError() {
		// Passing null selects the unknown-status text, so a failed load never shows an earlier
		// status.
		cert_val.setText(getAuthDesc(null));
		Toast.makeText(this, "加载认证状态失败", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Holds the activity weakly, so a reply that arrives after the activity is gone does nothing.
	 */
	static class MyHandler extends Handler {
		WeakReference<OrgSettingActivity> mActivityReference;

		MyHandler(OrgSettingActivity activity) {
			mActivityReference = new WeakReference<OrgSettingActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			OrgSettingActivity activity = mActivityReference.get();
			try {
				if (activity != null) {
					String response = (String) msg.obj;
					RespData list = HttpConnectionUtil.parseDataStr(response);
					Log.d("userHandler" ,"handler ");
					if (AppContext.Success.equalsIgnoreCase(list.status) && list.body1List != null && list.body1List.length() > 0) {
						JSONObject data = list.body1List.getJSONObject(0);
						String accreditedInd = JSONUtil.getStringValue(data, "accreditedInd");
						String userType = JSONUtil.getStringValue(data, "userType");
						// Storing the status in appParam lets the cert_row click handler check it
						// later without another request.
						QQQApplication.getInstance().appParam.put("accreditedInd", accreditedInd);
						
						activity.cert_val.setText(activity.getAuthDesc(QQQApplication.getInstance().appParam.get("accreditedInd")));
						// Only failed or not-yet-processed organisations can start certification;
						// for an accredited or in-process one, the row is made non-clickable.
						if (AppContext.Processed_Fail.equalsIgnoreCase(accreditedInd) || AppContext.Processed_No.equalsIgnoreCase(accreditedInd)) {
							activity.cert_row.setClickable(true);
							activity.cert_row.setOnClickListener(activity.onClick);
						} else {
							activity.cert_row.setClickable(false);
						}
					} else {
						// A non-success status or an empty body is treated the same as a parse
						// failure.
						activity.showLoadError();
					}
				}
			} catch (Exception e) {
				// A bad response, such as an unparseable body or a missing row, also ends in the
				// load-error text and toast.
				Log.e("userHandler", "handler", e);
				if (activity != null) {
					activity.showLoadError();
				}
			}
		}
	}
}
