/*
 * Hosts the login and mobile-registration screens and starts third-party sign-in through Sina
 * Weibo, QQ and WeChat. onCreate shows one of two fragments in the loginorreg container and
 * registers two receivers. ThirdLoginReceiver starts a provider's auth flow when a broadcast names
 * that provider. LoginReceiver routes to the next screen once a login result is broadcast on
 * actionStr. For QQ and Weibo, listener chains turn the provider's profile into form parameters
 * and post them to createUserForThirdParty with a LoginCallBack built on actionStr, while static
 * flags record which flow is active so onActivityResult can forward results to the matching SDK.
 */
package com.ixlevan.qqq.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.common.LoginCallBack;
import com.ixlevan.qqq.fragment.LoginFragment;
import com.ixlevan.qqq.fragment.MobileRegisterFragment;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.weibo.openapi.UsersAPI;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginOrRegisterActivity extends LocationNetWorkActivity implements View.OnClickListener{
	
	RelativeLayout login;
	RelativeLayout register;
	TextView loginTxt;
	ImageView loginImg;
	TextView regTxt;
	ImageView regImg;
	
	LoginFragment loginFg;
	MobileRegisterFragment mobileRegFg;
	
	LoginReceiver loginReceiver;
	ThirdLoginReceiver thirdLoginReceiver;
	/**
	 * ThirdLoginReceiver sets exactly one of these three flags true for each recognised type, and
	 * because they are static they keep their values across instances of this activity.
	 */
	static boolean QQLoginInd = false;
	static boolean SinaWeiBoLoginInd = false;
	static boolean WeiXinLoginInd = false;
	/**
	 * Action for login-result broadcasts: LoginReceiver listens on it, and both profile uploads
	 * pass it to LoginCallBack.
	 */
	static String actionStr = "com.ixlevan.qqq.loginThirdApp";
	
	/**
	 * Created only on the Weibo branch of ThirdLoginReceiver, which is why onActivityResult checks
	 * it for null before forwarding.
	 */
	SsoHandler mSinaSsoHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("LoginOrRegisterActivity.onCreate","onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_login);
		initView();
		
		// Both receivers are registered here and unregistered in onDestroy, so they only react
		// while this activity exists.
		IntentFilter intent = new IntentFilter();
		intent.addAction(actionStr);
    	
    	loginReceiver = new LoginReceiver();
		registerReceiver(loginReceiver, intent);
		
		IntentFilter intent2 = new IntentFilter();
		intent2.addAction("com.ixlevan.qqq.login.thirdApp");
    	
    	thirdLoginReceiver = new ThirdLoginReceiver();
		registerReceiver(thirdLoginReceiver, intent2);
		
		getAppIDForThirdApp();
		// An extra equal to AppContext.Yes, compared case-insensitively, opens on the registration
		// fragment; any other value, or no extra, opens on login.
		String showMobileRegPage = getIntent().getStringExtra("showMobileRegPage");
		// fgManager is assigned inside initView, so initView has to run before this transaction
		// begins.
		fgTransaction = fgManager.beginTransaction();
		if(AppContext.Yes.equalsIgnoreCase(showMobileRegPage)){
			loginImg.setVisibility(View.INVISIBLE);
			regImg.setVisibility(View.VISIBLE);
			mobileRegFg = new MobileRegisterFragment();
			fgTransaction.replace(R.id.loginorreg, mobileRegFg);
			currentFg = mobileRegFg;
		}else{
			loginImg.setVisibility(View.VISIBLE);
			regImg.setVisibility(View.INVISIBLE);
			loginFg = new LoginFragment();
			fgTransaction.replace(R.id.loginorreg, loginFg);
			currentFg = loginFg;
		}
		// commitAllowingStateLoss lets the commit go through even after state has been saved, at
		// the cost that this change may not be restored.
		fgTransaction.commitAllowingStateLoss();
		
		currentActivity = LoginOrRegisterActivity.class;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// QQ takes priority: when QQLoginInd is set, the result goes to the Tencent SDK with
		// QQloginListener, and the Weibo handler only receives it when that flag is clear.
		if (QQLoginInd) {
            Tencent.onActivityResultData(requestCode, resultCode, intent, QQloginListener); 
		}else if(SinaWeiBoLoginInd && mSinaSsoHandler != null){
			mSinaSsoHandler.authorizeCallBack(requestCode, resultCode, intent);
		}
    }
	
	@Override
	protected void onNewIntent(Intent newInent) {
		super.onNewIntent(newInent);
		// Merges the new intent's extras into the original intent so that later getIntent() reads
		// see them; the showMobileRegPage check in onCreate is not run again.
		this.getIntent().putExtras(newInent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(loginReceiver != null) unregisterReceiver(loginReceiver);
		if(thirdLoginReceiver != null) unregisterReceiver(thirdLoginReceiver);
		releaseImageViewMemory(loginImg);
    	releaseImageViewMemory(regImg);
	}
	
	private void initView() {
		login = (RelativeLayout)findViewById(R.id.r_login);
		register = (RelativeLayout)findViewById(R.id.r_register);
		loginTxt = (TextView)findViewById(R.id.logintxt);
		loginImg = (ImageView)findViewById(R.id.triple1);
		regTxt = (TextView)findViewById(R.id.regtxt);
		regImg = (ImageView)findViewById(R.id.triple2);
		fgManager = getSupportFragmentManager();
		
		login.setOnClickListener(this);
		register.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.r_login:
			// A tab tap only swaps fragments when the current one is of a different type, so
			// repeated taps do not recreate it; each switch builds a fresh fragment instead of
			// reusing the old field.
			if(currentFg == null || !(currentFg instanceof LoginFragment)){
				loginImg.setVisibility(View.VISIBLE);
				regImg.setVisibility(View.INVISIBLE);
				fgTransaction = fgManager.beginTransaction();
				loginFg = new LoginFragment();
				fgTransaction.replace(R.id.loginorreg, loginFg);
				fgTransaction.commitAllowingStateLoss();
				currentFg = loginFg;
			}
			break;
		case R.id.r_register:
			if(currentFg == null || !(currentFg instanceof MobileRegisterFragment)){
				loginImg.setVisibility(View.INVISIBLE);
				regImg.setVisibility(View.VISIBLE);
				fgTransaction = fgManager.beginTransaction();
				mobileRegFg = new MobileRegisterFragment();
				fgTransaction.replace(R.id.loginorreg,mobileRegFg);
				fgTransaction.commitAllowingStateLoss();
				currentFg = mobileRegFg;
			}
			break;
		}
	}
	
	@SuppressWarnings("unused")
	private void getQQUserInfo(final String openId){
		// Does nothing unless a valid QQ session exists; otherwise it requests the profile, and
		// the listener's onComplete does the upload.
		if (QQQApplication.mTencent != null && QQQApplication.mTencent.isSessionValid()){
            IUiListener listener = new IUiListener() {
                @Override
                public void onError(UiError e) {
                }
                @Override
                public void onComplete(final Object response) {
                	// Profile mapping and the POST are started on a new thread rather than on the
                	// thread that delivered the SDK callback.
                	new Thread(){
                		@Override
	            		public void run(){
	            			JSONObject json = (JSONObject)response;
	            			Log.d("QQUserInfo", json.toString());
	            			try {
	            				String url = AppContext.URL_Host + "createUserForThirdParty";
	        					Map<String, String> params = new HashMap<String, String>();
	        					params.put("userType", AppContext.UserType_QQ);
			        			params.put("noNeedLogin", AppContext.Yes);
			        			params.put("openid", openId);
			        			// org.json getString throws when a key is absent, so any missing
			        			// field jumps to the catch and no request is sent.
			        			if(!StringUtil.isNullOrEmpty(json.getString("nickname")))
			        				params.put("nickName",json.getString("nickname"));
			        			else
			        				params.put("nickName","");
			        			// The logo URL falls back through three image fields in order,
			        			// then to an empty string.
			        			if(!StringUtil.isNullOrEmpty(json.getString("figureurl_qq_2")))
			        				params.put("logoURL",json.getString("figureurl_qq_2"));
			        			else if(!StringUtil.isNullOrEmpty(json.getString("figureurl_qq_1")))
			        				params.put("logoURL",json.getString("figureurl_qq_1"));
			        			else if(!StringUtil.isNullOrEmpty(json.getString("figureurl_1")))
			        				params.put("logoURL",json.getString("figureurl_1"));
			        			else
			        				params.put("logoURL", "");
			        			// Gender text that matches either literal maps to the app's sex
			        			// codes; any other value sends an empty sex.
			        			if("男".equalsIgnoreCase(json.getString("gender"))){
			        				params.put("sex",AppContext.User_Sex_Male);
			        			}else if("女".equalsIgnoreCase(json.getString("gender"))){
			        				params.put("sex",AppContext.User_Sex_Female);
			        			}else{
			        				params.put("sex", "");
			        			}
			        			// Resident is only filled when both province and city are
			        			// non-empty; for example, province P and city C give the country
			        			// prefix, then P, Addr_Separator and C.
			        			if(!StringUtil.isNullOrEmpty(json.getString("province")) && !StringUtil.isNullOrEmpty(json.getString("city"))){
			        				params.put("resident","中国 " + json.getString("province") + AppContext.Addr_Separator + json.getString("city"));
			        			}else{
			        				params.put("resident", "");
			        			}
			        			// The user type is stored in appParam before the request goes out,
			        			// so it is set whatever the server replies.
			        			QQQApplication.getInstance().appParam.put(AppContext.Config_UserType, AppContext.UserType_QQ);
			        			HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
			        			// The callback is given actionStr, the same action that
			        			// LoginReceiver listens for.
			        			LoginCallBack callBack = new LoginCallBack(getApplicationContext(), actionStr);
			        			conn.asyncConnect(url, HttpConnectionUtil.POST, params, callBack);
	            			}catch(Exception e){
	        					e.printStackTrace();
	        				}
	        			
	            			
	            		}
                	}.start();
                	
                }
                @Override
                public void onCancel() {   
                	
                }
            };
            mInfo = new UserInfo(this,QQQApplication.mTencent.getQQToken());
            mInfo.getUserInfo(listener);

        }
	}
	
	/**
	 * Reassigned on each getQQUserInfo call that finds a valid session, replacing the previous
	 * request object.
	 */
	UserInfo mInfo;
	
	
	 
	/**
	 * Base QQ listener: onComplete filters out an empty JSON object and hands anything else to
	 * doComplete, which subclasses override. Errors are only logged, and cancel is ignored.
	 */
	class BaseUiListener implements IUiListener {
        
		@Override
        public void onComplete(Object response) {
            JSONObject jsonResponse = (JSONObject) response;
            Log.d("QQreturn", jsonResponse.toString());
            // A zero-length object is treated as a failed login, so processing stops here.
            if (null != jsonResponse && jsonResponse.length() == 0) {
                Log.e("QQLogin","error");
                return;
            }
            doComplete((JSONObject)response);
        }
		
        protected void doComplete(JSONObject values) {

        }
 
        @Override
        public void onError(UiError e) {
        	Log.e("QQError2",e.errorCode + " " + e.errorDetail + "," + e.errorMessage);
        }
 
        @Override
        public void onCancel() {
        }
    }
	
	/**
	 * Receives the QQ login result, both from Tencent.login and through onActivityResult.
	 */
	IUiListener QQloginListener = new BaseUiListener() {
	        @Override
	        protected void doComplete(JSONObject values) {
	        	try {
		        	Log.d("QQopenId",values.getString("openid"));
	        		String openId = values.getString("openid");
	                String token = values.getString("access_token");
	                String expires = values.getString("expires_in");
	                // The token and openid are stored on the shared Tencent instance only if all
	                // three values are non-empty. getQQUserInfo is still called afterwards, and it
	                // proceeds only if that instance reports a valid session.
	                if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
	                        && !TextUtils.isEmpty(openId)) {
	                	QQQApplication.mTencent.setAccessToken(token, expires);
	                	QQQApplication.mTencent.setOpenId(openId);
	                    
	                }
	        		getQQUserInfo(openId);
	        	}catch(Exception e){}
	        	
	        }
	};
		 
	/**
	 * Weibo auth step: parses the returned bundle into a token, then requests the user's profile
	 * with it, using the uid parsed as a long.
	 */
	class SinaWeiBoAuthListener implements WeiboAuthListener{
		@Override
		public void onComplete(Bundle values) {
			Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(values);
			UsersAPI usersAPI = new UsersAPI(getApplicationContext(), QQQApplication.SinaWeiBo_APP_ID, token);
			usersAPI.show(Long.parseLong(token.getUid()), new WeiBoUserRequstListener());
		}	
		@Override
		public void onCancel() {
		}
		@Override
		public void onWeiboException(WeiboException e) {
			Log.e("weiboE",e.getMessage());
		}
	}
	
	/**
	 * Maps the Weibo profile JSON onto the same createUserForThirdParty parameters as the QQ path;
	 * a null or empty response sends nothing.
	 */
	class WeiBoUserRequstListener implements RequestListener{
		@Override
		public void onComplete(String response) {
			if(!StringUtil.isNullOrEmpty(response)){
				try{
					JSONObject obj = new JSONObject(response);
					Log.d("weiboUserInfo",obj.toString());
					try {
						String url = AppContext.URL_Host + "createUserForThirdParty";
						Map<String, String> params = new HashMap<String, String>();
						params.put("userType", AppContext.UserType_SinaWeiBo);
						params.put("noNeedLogin", AppContext.Yes);
    				
						// The string form of the user id is sent as the openid.
						params.put("openid", obj.getString("idstr") + "");
    				
						// The nickname prefers screen_name, then name, else an empty string.
						if(!StringUtil.isNullOrEmpty(obj.getString("screen_name")))
							params.put("nickName",obj.getString("screen_name"));
						else if(!StringUtil.isNullOrEmpty(obj.getString("name")))
							params.put("nickName",obj.getString("name"));
						else
							params.put("nickName","");
    				
						// The logo prefers profile_image_url, then avatar_large, else an empty
						// string.
						if(!StringUtil.isNullOrEmpty(obj.getString("profile_image_url")))
							params.put("logoURL",obj.getString("profile_image_url"));
						else if(!StringUtil.isNullOrEmpty(obj.getString("avatar_large")))
							params.put("logoURL",obj.getString("avatar_large"));
						else if(!StringUtil.isNullOrEmpty(obj.getString("profile_image_url")))
							params.put("logoURL",obj.getString("profile_image_url"));
						else
							params.put("logoURL", "");
    				
						// Weibo's single-letter gender codes are matched case-insensitively; any
						// other value sends an empty sex.
						if("m".equalsIgnoreCase(obj.getString("gender"))){
							params.put("sex",AppContext.User_Sex_Male);
						}else if("f".equalsIgnoreCase(obj.getString("gender"))){
							params.put("sex",AppContext.User_Sex_Female);
						}else{
							params.put("sex", "");
						}
    				
						// Province values 400 and 100 give an empty resident; otherwise a
						// non-empty location is sent with the same country prefix used on the QQ
						// path.
						if(!"400".equalsIgnoreCase(obj.getString("province")) && !"100".equalsIgnoreCase(obj.getString("province"))){
							if(!StringUtil.isNullOrEmpty(obj.getString("location")))
								params.put("resident","中国 " + obj.getString("location"));
							else
								params.put("resident","");
						}else{
							params.put("resident", "");
						}
    				
						// As on the QQ path, the user type is recorded before the request is sent.
						QQQApplication.getInstance().appParam.put(AppContext.Config_UserType, AppContext.UserType_SinaWeiBo);
						HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
						LoginCallBack callBack = new LoginCallBack(getApplicationContext(), LoginOrRegisterActivity.actionStr);
						conn.asyncConnect(url, HttpConnectionUtil.POST, params, callBack);
					}catch(Exception e){
						e.printStackTrace();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		@Override
		public void onWeiboException(WeiboException e) {
		}
		
	}
	
	/**
	 * Handles the login-result broadcast: on success it picks the next screen from appParam and
	 * finishes this activity, while any other login value shows a failure toast and leaves the
	 * user here.
	 */
	class LoginReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String login = intent.getStringExtra("login");
			if(AppContext.Yes.equalsIgnoreCase(login)){
				// Person accounts go to InitialPlanActivity when appParam marks the user as just
				// created, otherwise to NewMainActivity; every other account type goes to
				// OrgMainActivity.
				if(AppContext.AcctType_Person.equalsIgnoreCase(QQQApplication.getInstance().appParam.get(AppContext.Config_AcctType))){
					if(AppContext.Yes.equalsIgnoreCase(QQQApplication.getInstance().appParam.get("createUser"))){
						Intent netIntent = new Intent(getApplicationContext(),InitialPlanActivity.class);
		        		netIntent.putExtra("title", "最想走的旅行线路");
		        		startActivity(netIntent);
					}else{
						Intent netIntent = new Intent(getApplicationContext(), NewMainActivity.class);
						startActivity(netIntent);
					}
				}else{
					Intent netIntent = new Intent(getApplicationContext(), OrgMainActivity.class);
					startActivity(netIntent);
				}
				// finish runs after each of the three success routes, so this screen closes once
				// the next one starts.
				finish();
			}else{
				Toast.makeText(getApplicationContext(), "认证失败，请稍后重试.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
	/**
	 * Starts a provider's sign-in when the broadcast's type extra is weibo, qq or weixin, compared
	 * case-insensitively; other values do nothing and leave the flags unchanged.
	 */
	class ThirdLoginReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context arg0, Intent intent) {
			String useAPP = intent.getStringExtra("type");
			if("weibo".equalsIgnoreCase(useAPP)){
				// A new AuthInfo and SsoHandler are built for every Weibo request, and the handler
				// is kept in mSinaSsoHandler so onActivityResult can pass it the result.
				QQQApplication.SinaWeiBo_AuthInfo = new AuthInfo(getApplicationContext(), 
						QQQApplication.SinaWeiBo_APP_ID, "https://api.weibo.com/oauth2/default.html", QQQApplication.SinaWeiBo_Scope);
				SinaWeiBoLoginInd = true;
				QQLoginInd = false;
				WeiXinLoginInd = false;
				mSinaSsoHandler = new SsoHandler(LoginOrRegisterActivity.this, QQQApplication.SinaWeiBo_AuthInfo);
				mSinaSsoHandler.authorize(new SinaWeiBoAuthListener());
			}else if("qq".equalsIgnoreCase(useAPP)){
				SinaWeiBoLoginInd = false;
				QQLoginInd = true;
				WeiXinLoginInd = false;

				// A new Tencent instance replaces the shared one on every QQ request. Without a
				// valid session it runs the login UI; with one, it goes straight to fetching the
				// profile with the stored openid.
				QQQApplication.mTencent = Tencent.createInstance(QQQApplication.QQ_APP_ID, getApplicationContext());
				if (!QQQApplication.mTencent.isSessionValid()){
					QQQApplication.mTencent.login(LoginOrRegisterActivity.this, QQQApplication.QQ_SCOPE, QQloginListener);
				}else{
					getQQUserInfo(QQQApplication.mTencent.getOpenId());
				}
			}else if("weixin".equalsIgnoreCase(useAPP)){
				SinaWeiBoLoginInd = false;
				QQLoginInd = false;
				WeiXinLoginInd = true;
				// The WeChat branch only registers the API and sends the auth request; no WeChat
				// result is handled in this class, and onActivityResult does not read
				// WeiXinLoginInd.
				QQQApplication.getInstance().wxapi = WXAPIFactory.createWXAPI(LoginOrRegisterActivity.this, QQQApplication.getInstance().WX_APP_ID, false);
				QQQApplication.getInstance().wxapi.registerApp(QQQApplication.getInstance().WX_APP_ID);
				SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "wechat_example_qqq_demo_test";
                QQQApplication.getInstance().wxapi.sendReq(req);
			}
			
		}
		
	}

}
