/*
 * Runs a phone-number or user-id login with an RSA-encrypted password and routes the user on by
 * the result. On submit the password is encrypted with the public key in
 * QQQApplication.pubKeyBytes and Base64-encoded. The credentials go into the shared appParam map
 * and are posted to the login endpoint without blocking, with a LoginCallBack built on actionStr.
 * LoginReceiver listens for that same action: it is registered once in onCreateView and
 * unregistered in onDestroy. The third-party icons only broadcast a thirdApp action carrying a
 * type extra, for a receiver elsewhere.
 */
package com.ixlevan.qqq.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.FindOrgLoginNumActivity;
import com.ixlevan.qqq.activity.LocationNetWorkActivity;
import com.ixlevan.qqq.activity.NewMainActivity;
import com.ixlevan.qqq.activity.OrgMainActivity;
import com.ixlevan.qqq.activity.ResetPasswordActivity;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.common.LoginCallBack;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.util.RSAUtils;
import com.ixlevan.qqq.util.StringUtil;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

public class LoginFragment extends QQQBaseFragment {

	TextView login_forget_orgNum,login_forget_password,login_submmit;
    EditText login_phonenum_input,login_password_input;
    ImageView weixinReg, qqReg,sinaWeiboReg;
    LoginReceiver receiver;
    /**
     * LoginCallBack gets this action and the receiver filter uses it too, so the two must stay
     * equal or the login result never reaches LoginReceiver.
     */
    static String actionStr = "com.ixlevan.qqq.loginFragment";
    /**
     * Created on each submit; LoginReceiver dismisses it and sets it to null, so a later broadcast
     * does not dismiss it again.
     */
    public Dialog processingDialog;
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i("LoginFragment","onActivityCreated");
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		
		View view = View.inflate(getActivity(), R.layout.fragment_login, null);
		
        login_forget_password = (TextView) view.findViewById(R.id.login_forget_password);
        login_forget_orgNum = (TextView) view.findViewById(R.id.login_forget_onum);
        login_submmit = (TextView) view.findViewById(R.id.login_submmit);
        login_phonenum_input = (EditText) view.findViewById(R.id.login_number_input);
        login_password_input = (EditText) view.findViewById(R.id.login_password_input);
        
        Intent intent=getActivity().getIntent();
        // Pre-fills the number field from the host activity's orgLoginId extra; onResume repeats
        // this check.
        if(StringUtil.isNotEmpty(intent.getStringExtra("orgLoginId"))) {
        	login_phonenum_input.setText(intent.getStringExtra("orgLoginId"));
        }
        
        weixinReg = (ImageView) view.findViewById(R.id.weixinReg);
		qqReg = (ImageView) view.findViewById(R.id.qqReg);
		sinaWeiboReg = (ImageView) view.findViewById(R.id.sinaWeiboReg);
		
		login_forget_orgNum.setOnClickListener(click);
		login_forget_password.setOnClickListener(click);
		login_submmit.setOnClickListener(click);
		weixinReg.setOnClickListener(click);
		qqReg.setOnClickListener(click);
		sinaWeiboReg.setOnClickListener(click);
		
		IntentFilter filter=new IntentFilter();  
    	filter.addAction(actionStr);
    	// The null check means the receiver is registered at most once per fragment instance, even
    	// if the view is rebuilt, matching the single unregister in onDestroy.
    	if(receiver == null) {
    	receiver=new LoginReceiver();
    	getActivity().registerReceiver(receiver,filter);
    	}
    		
		return view;
	}

	View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.login_submmit:
				
				String phoneNum = StringUtil.trim(login_phonenum_input.getText().toString());
				String pwd = StringUtil.trim(login_password_input.getText().toString());
				
				// Blank input returns before any dialog is shown or request is sent.
				if(StringUtil.isNullOrEmpty(phoneNum) || StringUtil.isNullOrEmpty(pwd))
					return;
				
				processingDialog = LocationNetWorkActivity.createLoadingDialog(getActivity(), "处理中。。。");  
				processingDialog.show();
				
				 try {
						// 从公钥字节数组得到公钥对象.
						KeyFactory keyFactory = KeyFactory.getInstance("RSA");
						// The key bytes are read as an X.509 public key; a bad key or any later
						// failure falls into the catch, which only logs.
						X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(QQQApplication.pubKeyBytes);
						RSAPublicKey pubkey = (RSAPublicKey) keyFactory.generatePublic(pubKeySpec);

						// Base64.DEFAULT inserts line breaks, and the output can contain '+', '/'
						// and '='. This is why the form value is URL-encoded again below.
						String enPwd = Base64.encodeToString(RSAUtils.encryptData(pwd.trim().getBytes(), pubkey), Base64.DEFAULT);
						
						// The credentials are stored before the server answers, so appParam holds
						// them whether the login succeeds or not.
						QQQApplication.getInstance().appParam.put(AppContext.Config_UserType, AppContext.UserType_Mobile);
						QQQApplication.getInstance().appParam.put(AppContext.Config_UserId, phoneNum.trim());
						QQQApplication.getInstance().appParam.put(AppContext.Config_Password, enPwd);

						String url = AppContext.URL_Host + "login";
						Map<String, String> params = new HashMap<String, String>();

						// Digits only count as a mobile number: "13800000000" fills mobileNum,
						// while "abc01" fills userId and sends an empty mobileNum.
						if (StringUtil.isNumericString(phoneNum)) {
							params.put("userId", "");
							params.put("mobileNum", phoneNum);
						} else {
							params.put("userId", phoneNum);
							params.put("mobileNum", "");
						}

						params.put("userType", AppContext.UserType_Mobile);
						params.put("password", URLEncoder.encode(enPwd, "UTF-8"));

						params.put("noNeedLogin", AppContext.Yes);

						// Both helpers get the application context, not the activity.
						HttpConnectionUtil conn = new HttpConnectionUtil(getActivity().getApplicationContext());
						LoginCallBack callBack=new LoginCallBack(getActivity().getApplicationContext(),actionStr);
						conn.asyncConnect(url, HttpConnectionUtil.POST, params,callBack);
						
				 	}catch (Exception e) {
					Log.e("loginOrRegister", e.getMessage());
				 }
			break;
			case R.id.login_forget_password:
				intent = new Intent(getActivity(), ResetPasswordActivity.class);
				startActivity(intent);
			break;
			case R.id.login_forget_onum:
				intent = new Intent(getActivity(), FindOrgLoginNumActivity.class);
				startActivity(intent);
			break;
			case R.id.weixinReg:
				// The icon only broadcasts when the package is installed; otherwise a toast
				// appears. The sinaWeiboReg branch below skips this check.
				boolean weixinOK=QQQApplication.isApkInstalled(getActivity().getApplicationContext(), AppContext.WeiXin_PackageName);
				if(weixinOK) {
					Intent weiXinIntent = new Intent();
					weiXinIntent.setAction("com.ixlevan.qqq.login.thirdApp");
					weiXinIntent.putExtra("type", "weixin");
					getActivity().sendBroadcast(weiXinIntent);
				}else {
					Toast.makeText(getActivity().getApplicationContext(), "微信客户端未安装，请确认", Toast.LENGTH_SHORT).show();
				}
			break;
			case R.id.qqReg:
				boolean qqInstalled=QQQApplication.isApkInstalled(getActivity().getApplicationContext(), AppContext.QQ_PackageName);
				if(qqInstalled) {
					Intent qqIntent = new Intent();
					qqIntent.setAction("com.ixlevan.qqq.login.thirdApp");
					qqIntent.putExtra("type", "qq");
					getActivity().sendBroadcast(qqIntent);
				}else {
					Toast.makeText(getActivity().getApplicationContext(), "QQ客户端未安装，请确认", Toast.LENGTH_SHORT).show();
				}
			break;
			case R.id.sinaWeiboReg:
				Intent weiboIntent = new Intent();
				weiboIntent.setAction("com.ixlevan.qqq.login.thirdApp");
				weiboIntent.putExtra("type", "weibo");
				getActivity().sendBroadcast(weiboIntent);
			break;
			}

		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(receiver != null) {
			// This undoes the registration from onCreateView.
			getActivity().unregisterReceiver(receiver);
		}
		
		releaseImageViewMemory(qqReg);
		releaseImageViewMemory(weixinReg);
		releaseImageViewMemory(sinaWeiboReg);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d("LoginFragment","onResume");
		// Runs again on each resume, so a changed orgLoginId extra on the host intent refills the
		// field.
		Intent intent=getActivity().getIntent();
        if(StringUtil.isNotEmpty(intent.getStringExtra("orgLoginId"))) {
        	login_phonenum_input.setText(intent.getStringExtra("orgLoginId"));
        }
	}

	/**
	 * Handles the login result broadcast on actionStr.
	 */
	class LoginReceiver extends BroadcastReceiver {  
		@Override  
		public void onReceive(Context context, Intent intent) { 
			try {
				if(processingDialog != null) {
					processingDialog.dismiss();
					processingDialog = null;
				}
				
				String login=intent.getStringExtra("login");
				// Only a "login" extra equal to AppContext.Yes (any case) counts as success; a
				// missing or other value shows the error toast.
				if(AppContext.Yes.equalsIgnoreCase(login)) {
					Intent netIntent = null;
					// The account type comes from appParam, not from the intent. Any value other
					// than AcctType_Person, including none, opens OrgMainActivity.
					if (AppContext.AcctType_Person.equalsIgnoreCase(QQQApplication.getInstance().appParam.get(AppContext.Config_AcctType))) {
						netIntent = new Intent(getActivity().getApplicationContext(), NewMainActivity.class);
						netIntent.putExtra("title", "最想走的旅行线路");
					} else {
						netIntent = new Intent(getActivity().getApplicationContext(), OrgMainActivity.class);
					}
	
					getActivity().startActivity(netIntent);
					// Finishing the host activity keeps Back from returning to the login screen.
					getActivity().finish();
				}else {
					Toast.makeText(getActivity().getApplicationContext(), "用户名或者密码输入错误.",Toast.LENGTH_SHORT).show();
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}  
	}

}
