/*
 * Edit form for the logged-in organization's own profile. onCreate first requests the current
 * values from "showUserInfo". MyHandler fills the form, records the loaded mobile number and
 * enables Save only after a successful load. On Save, the contact name and mobile are checked. A
 * changed mobile number first goes through VerifyCodeInputActivity, and onActivityResult calls
 * saveUserInfo once verification succeeds. An unchanged number is saved directly. saveUserInfo
 * posts the trimmed fields to "updateOrgInfo", and the activity closes when the reply reports
 * success.
 */
package com.ixlevan.qqq.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.SwitchView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OrgInfoSettingActivity extends QQQActivity {
	private RelativeLayout h_previous;
	private TextView title,fullname;
	private EditText shortName,contactName,contactTel,officeTel,officeAddr,web,email;

	private TextView save;
	
	private TextView opentxt;//文本
	private SwitchView openSwtich;
	
	/**
	 * Mobile number from the last successful load; Save compares the edited number with it to
	 * decide whether verification is required.
	 */
	private String originalMobileNum = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_org_info_set);
		// The request is sent before views are bound; this is harmless because MyHandler is
		// created on the main thread and cannot run until onCreate has returned.
		initData();
		initView();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseImageMemory(openSwtich);

	}

	private void initView() {
		h_previous = (RelativeLayout)findViewById(R.id.h_previous);
		title = (TextView)findViewById(R.id.h_txt);
		save = (TextView)findViewById(R.id.save_next);
		fullname = (TextView)findViewById(R.id.full_name_val);
		shortName = (EditText)findViewById(R.id.short_name_val);
		contactName = (EditText)findViewById(R.id.contact_name_val);
		contactTel = (EditText)findViewById(R.id.contact_tel_val);
		officeTel = (EditText)findViewById(R.id.office_tel_val);
		officeAddr = (EditText)findViewById(R.id.office_addr_val);
		web = (EditText)findViewById(R.id.org_web_val);;
		email = (EditText)findViewById(R.id.email_val);
		title.setText("编辑资料");
		save.setOnClickListener(menuClick);
		// Save stays disabled until the load reply succeeds, so the form cannot be submitted with
		// fields never filled from the server.
		save.setEnabled(false);
		h_previous.setOnClickListener(menuClick);
		
		opentxt = (TextView) findViewById(R.id.opentxt);		
		openSwtich = (SwitchView) findViewById(R.id.open_switch);	
		// The listener only recolors the label; the switch's checked state itself is read at save
		// time as the showContact flag.
		openSwtich.setOnCheckedChangeListener(new SwitchView.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(boolean isChecked) {
				if (isChecked) {
					opentxt.setTextColor(getResources().getColor(R.color.black_txt));
				} else {
					opentxt.setTextColor(getResources().getColor(R.color.gray_plus));
				}				
			}
		});		
			
	}

	private void initData() {
		Map<String, String> params = new HashMap<String, String>();
		String url = AppContext.URL_Host + "showUserInfo";
		params.put("showAcctType", QQQApplication.getInstance().appParam.get(AppContext.Config_AcctType));
		params.put("showUserId", QQQApplication.getInstance().appParam.get(AppContext.Config_UserId));
		HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
		conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(this, "initData"));

	}
	
	/**
	 * Request code that identifies the verification screen's result in onActivityResult.
	 */
	int Verify_Code_For_Change_Mobile = 3;
	/**
	 * Stays empty unless verification succeeded, and is sent with every save, so an
	 * unchanged-number save sends an empty code.
	 */
	private String checkCode = "";
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("PersonalInfoActivity", "onActivityResult");
		// A null data Intent, such as when the verification screen is backed out of, is ignored
		// and nothing is saved.
		if (requestCode == Verify_Code_For_Change_Mobile && data != null) {
			Log.d("verifyOK?", data.getStringExtra("verifyOK"));
			// Only an explicit yes proceeds to save; any other answer leaves the user on the form.
			if (AppContext.Yes.equalsIgnoreCase(data.getStringExtra("verifyOK"))) {
				checkCode = data.getStringExtra("checkCode");
				saveUserInfo();
			}
		}
	}

	View.OnClickListener menuClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.save_next:
				if (StringUtil.isNullOrEmpty(contactName.getText().toString())) {
					Toast.makeText(getApplicationContext(), "联系人不能为空", Toast.LENGTH_SHORT).show();
					return ;
				} else {
					// Checks run in order: a non-empty but invalid number, then an empty number,
					// then a changed number needing verification. For example, the loaded number
					// typed back with surrounding spaces trims to equal originalMobileNum and
					// saves without verification.
					String mobNum = StringUtil.trim(contactTel.getText().toString());
					if (StringUtil.isNotEmpty(mobNum) && !StringUtil.isValidMobileNum(mobNum)) {
						Toast.makeText(getApplicationContext(), "联系人手机号码错误", Toast.LENGTH_SHORT).show();
						return ;
					}
					if (StringUtil.isNullOrEmpty(mobNum)) {
						Toast.makeText(getApplicationContext(), "联系人手机号码不能为空", Toast.LENGTH_SHORT).show();
					} else if (!originalMobileNum.equalsIgnoreCase(mobNum)) {
						Intent verifyIntent = new Intent(OrgInfoSettingActivity.this, VerifyCodeInputActivity.class);		
						verifyIntent.putExtra("title", "更换手机号码");
						verifyIntent.putExtra("newtelnum", contactTel.getText().toString());
						startActivityForResult(verifyIntent, Verify_Code_For_Change_Mobile);
					} else {
						saveUserInfo();
					}
				}
				break;
			case R.id.h_previous:
				finish();
				break;
			}
		}
	};
	
	private void saveUserInfo() {
		String url = AppContext.URL_Host + "updateOrgInfo";
		Map<String, String> params = new HashMap<String, String>();
		params.put("shortName", StringUtil.trim(shortName.getText().toString()));
		params.put("contactName", StringUtil.trim(contactName.getText().toString()));
		params.put("contactTel", StringUtil.trim(contactTel.getText().toString()));
		params.put("officeTel", StringUtil.trim(officeTel.getText().toString()));
		params.put("officeAddr", StringUtil.trim(officeAddr.getText().toString()));
		params.put("web", StringUtil.trim(web.getText().toString()));
		params.put("email", StringUtil.trim(email.getText().toString()));
		// Encoded as "1" or "0", the same form the load reply uses for showContact.
		params.put("showContact", openSwtich.isChecked() ? "1" : "0");
		params.put("checkCode", checkCode);
		HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
		// The "updateResult" tag routes the reply to the branch that reads only the status and
		// closes on success.
		conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(this, "updateResult"));
	}

	/**
	 * One handler class serves both requests; the type tag chooses between filling the form and
	 * handling the save reply.
	 */
	static class MyHandler extends Handler{
		
		WeakReference<OrgInfoSettingActivity> mActivityReference;
		
		String type = "";

		MyHandler(OrgInfoSettingActivity activity, String t) {
			mActivityReference= new WeakReference<OrgInfoSettingActivity>(activity);
			type = t;
		}

		@Override
		public void handleMessage(Message msg) {
			
			final OrgInfoSettingActivity activity = mActivityReference.get();
			try{				

				if (activity != null) {
					if ("initData".equalsIgnoreCase(type)) {
						String resp = (String)msg.obj;
						RespData list =HttpConnectionUtil.parseDataStr(resp);
						if (AppContext.Success.equalsIgnoreCase(list.status)){
							// Only the first element is used; an empty array throws, the catch
							// shows the load failure toast, and Save stays disabled.
							JSONObject obj = list.body1List.getJSONObject(0);
							
							String mobile = JSONUtil.getStringValue(obj, "mobileNum");			
							String showContact = JSONUtil.getStringValue(obj, "showContact");
							activity.fullname.setText(JSONUtil.getStringValue(obj, "userName"));
							// Recorded from the same value written into the phone field, so saving
							// without editing the number skips verification.
							activity.originalMobileNum = mobile;
							activity.shortName.setText(JSONUtil.getStringValue(obj, "shortName"));
							activity.contactName.setText(JSONUtil.getStringValue(obj, "contactName"));						
							activity.contactTel.setText(mobile);							
							activity.officeTel.setText(JSONUtil.getStringValue(obj, "officeTel"));
							activity.officeAddr.setText(JSONUtil.getStringValue(obj, "officeAddress"));
							activity.web.setText(JSONUtil.getStringValue(obj, "website"));
							activity.email.setText(JSONUtil.getStringValue(obj, "email"));
							
							Log.d("showContact", "" + showContact);

							// Only "1" checks the switch; any other value, including a missing
							// key, leaves it unchecked.
							if ("1".equalsIgnoreCase(showContact)) {
								activity.openSwtich.setChecked(true);
								activity.opentxt.setTextColor(activity.getResources().getColor(R.color.black_txt));
							} else {
								activity.openSwtich.setChecked(false);
								activity.opentxt.setTextColor(activity.getResources().getColor(R.color.gray_plus));
							}
							// The switch becomes visible and Save becomes enabled only on this
							// success path.
							activity.openSwtich.setVisibility(View.VISIBLE);
							activity.save.setEnabled(true);
						} else {
							Toast.makeText(activity, "加载信息失败！", Toast.LENGTH_SHORT).show();
						}
					} else if ("updateResult".equalsIgnoreCase(type)) {
						String resp = (String)msg.obj;
						// The update response is parsed directly as JSON rather than through
						// parseDataStr, and only "status" is read. A missing key throws, and the
						// catch below shows the failure toast.
						JSONObject obj = new JSONObject(resp);
						if (AppContext.Success.equalsIgnoreCase(obj.getString("status"))) {
							// The toast is shown after finish; finish only schedules the activity
							// to close, so the activity can still serve as the toast's context.
							activity.finish();
							Toast.makeText(activity, "更新信息成功！", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(activity, "更新信息失败！", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}catch (Exception e) {
				if (activity != null) {
					// The message follows the handler's type, so a failed load and a failed save
					// each report their own error.
					Toast.makeText(activity, "initData".equalsIgnoreCase(type) ? "加载信息失败！" : "更新信息失败！", Toast.LENGTH_SHORT).show();
				}
			}

		}}

}
