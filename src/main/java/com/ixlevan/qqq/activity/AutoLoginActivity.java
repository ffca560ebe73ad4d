/*
 * Shows a splash screen and, two seconds after the window first gains focus, decides where the
 * user goes next. If a session already exists it fetches the user's profile through MyHandler.
 * Otherwise it sends a login request built from stored config values, and the result comes back as
 * a broadcast on actionStr that SplashReceiver handles. Both paths read and write the shared
 * QQQApplication.appParam map and end by opening a main screen or the login/register screen and
 * finishing this activity. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.ixlevan.qqq.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.common.LoginCallBack;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AutoLoginActivity extends LocationNetWorkActivity{
	ImageView startImg;
	SplashReceiver receiver;
	/**
	 * Broadcast action the SplashReceiver listens on; the same string is handed to LoginCallBack
	 * so that the login result reaches this screen.
	 */
	static String actionStr = "com.ixlevan.qqq.loginSplash";
	/**
	 * Runs the delayed login; any pending posts are cancelled when the activity pauses or focus
	 * returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set only inside the delayed runnable, so focus changes during the two-second wait restart
	 * the timer instead of being ignored.
	 */
	private boolean loginStarted;
	
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
		Log.d("AutoLoginActivity", "onCreate");
        super.onCreate(savedInstanceState);
		
		final Window window = getWindow();
		window.setContentView(R.layout.activity_splash);
        
        IntentFilter f = new IntentFilter();
        f.addAction(actionStr);
        receiver = new SplashReceiver();
        registerReceiver(receiver, f);
        
        startImg = (ImageView) findViewById(R.id.startpic);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && !loginStarted) {
			Log.d("AutoLoginActivity", "onWindowFocusChanged hasFocus=" + hasFocus);
			// Drops any earlier pending start so that repeated focus gains never queue more than
			// one login.
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loginStarted = true;
					doLogin();
				}
			}, 2000);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacksAndMessages(null);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("AutoLoginActivity", "onDestroy");
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		releaseImageViewMemory(startImg);
	}
    
	/**
	 * Chooses between loading the profile of an already logged-in user and logging in with stored
	 * credentials. Every branch either starts an async request whose callback moves on, or jumps
	 * straight to LoginOrRegisterActivity and finishes.
	 */
	public void doLogin() {
		if(isLogin()){
			//取用户信息
			String url = AppContext.URL_Host + "showUserInfo";
			Map<String, String> params = new HashMap<String, String>();
			// Account type and user id come from appParam, which the logged-in state is expected
			// to have filled.
			params.put("showAcctType", QQQApplication.getInstance().appParam.get(AppContext.Config_AcctType));
			params.put("showUserId", QQQApplication.getInstance().appParam.get(AppContext.Config_UserId));
			HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
			//设置回调方法
			conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(AutoLoginActivity.this,"loadUser"));
		}
		else{
			Log.d("AutoLoginActivity", "do login ");
			
			String userType = getConfigValue(AppContext.Config_UserType);
			String userId = getConfigValue(AppContext.Config_UserId);
			String thirdAppId = getConfigValue(AppContext.Config_ThirdAppId);
			// Both userId and userType must be stored; if either is missing the user is sent to
			// the login/register screen.
			if(StringUtil.isNotEmpty(userId) && StringUtil.isNotEmpty(userType)){
				String password = "";
				// Mobile accounts need a stored password; for example, a mobile user whose saved
				// password is empty goes to the login screen without any request being made.
				if(AppContext.UserType_Mobile.equalsIgnoreCase(userType)){
					password = getConfigValue(AppContext.Config_Password);
					if(StringUtil.isNullOrEmpty(password)){
						Intent netIntent = new Intent(getApplicationContext(), LoginOrRegisterActivity.class);
						startActivity(netIntent);
						finish();
						return;
					}
				}
				try{
					String url = AppContext.URL_Host + "login";
					Map<String, String> params = new HashMap<String, String>();
					params.put("userId", userId);
					params.put("userType", userType);
					// Mobile accounts send the URL-encoded password, and every other user type
					// sends thirdAppId instead.
					if(AppContext.UserType_Mobile.equalsIgnoreCase(userType))
						params.put("password", URLEncoder.encode(password, "UTF-8"));
					else
						params.put("thirdAppId", thirdAppId);
					
					HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
					LoginCallBack callBack = new LoginCallBack(getApplicationContext(), actionStr);
					//设置回调方法
					conn.asyncConnect(url, HttpConnectionUtil.POST, params, callBack);
				}catch(Exception e){
					Log.e("autoLogin", e.getMessage());
					e.printStackTrace();
				}
			}
			else{
				Intent netIntent = new Intent(getApplicationContext(), LoginOrRegisterActivity.class);
				startActivity(netIntent);
				finish();
			}
		}
	}
	
	private void simulateLogin(){
		Log.d("AutoLoginActivity", "do simulateLogin ");
		try{
			String url = AppContext.URL_Host + "login";
			Map<String, String> params = new HashMap<String, String>();
			params.put("userId", "");
			params.put("userType", "");
			params.put("password", "");
			
			HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
			LoginCallBack callBack = new LoginCallBack(getApplicationContext(), actionStr);
			//设置回调方法
			conn.asyncConnect(url, HttpConnectionUtil.POST, params, callBack);
		}catch(Exception e){
			Log.e("autoLogin", e.getMessage());
			e.printStackTrace();
		}
	}
	
	private void readCallLog(){
	    Cursor cursor = getApplicationContext().getContentResolver().query(android.provider.CallLog.Calls.CONTENT_URI,  null,  null,   null, null);

	    if (cursor.moveToFirst()) {
    		do{
    			for(int i=0; i<cursor.getColumnCount(); i++){
    				Log.d("callLog", "i=" +i+", name =" + cursor.getColumnName(i) + ", val=" + cursor.getString(i));
    			}
    		}while (cursor.moveToNext());
	    }
	}

	private void readPhoneInfo(){
    	TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    	Log.d("phoneInfo", "DeviceId(IMEI) = " + tm.getDeviceId());
      Log.d("phoneInfo", "DeviceSoftwareVersion = " + tm.getDeviceSoftwareVersion());
    	Log.d("phoneInfo", "Line1Number = " + tm.getLine1Number());
      Log.d("phoneInfo", "NetworkCountryIso = " + tm.getNetworkCountryIso());
    	Log.d("phoneInfo", "NetworkOperator = " + tm.getNetworkOperator());
    	Log.d("phoneInfo", "NetworkOperatorName = " + tm.getNetworkOperatorName());
      Log.d("phoneInfo", "NetworkType = " + tm.getNetworkType());
    	Log.d("phoneInfo", "PhoneType = " + tm.getPhoneType());

      Log.d("phoneInfo", "SimCountryIso = " + tm.getSimCountryIso());
    	Log.d("phoneInfo", "SimOperator = " + tm.getSimOperator());
    	Log.d("phoneInfo", "SimOperatorName = " + tm.getSimOperatorName());
      Log.d("phoneInfo", "SimSerialNumber = " + tm.getSimSerialNumber());
    	Log.d("phoneInfo", "SimState = " + tm.getSimState());
    	Log.d("phoneInfo", "SubscriberId(IMSI) = " + tm.getSubscriberId());
      Log.d("phoneInfo", "VoiceMailNumber = " + tm.getVoiceMailNumber());
	}
	
    // 自定义的广播接收器
    class SplashReceiver extends BroadcastReceiver {
		
		/**
		 * Routes on the "login" extra: a value equal to AppContext.Yes opens NewMainActivity for
		 * person accounts and OrgMainActivity for any other account type, including a missing one.
		 * Any other value, or no extra at all, opens the login/register screen, and the splash
		 * finishes in every case.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String login = intent.getStringExtra("login"); 
			
			if(AppContext.Yes.equalsIgnoreCase(login)){
				if(AppContext.AcctType_Person.equalsIgnoreCase(
						QQQApplication.getInstance().appParam.get(AppContext.Config_AcctType))){
					Intent netIntent = new Intent(getApplicationContext(), NewMainActivity.class);
					startActivity(netIntent);
				}
				else{
					Intent netIntent = new Intent(getApplicationContext(), OrgMainActivity.class);
					startActivity(netIntent);
				}
			}
			else{
				Intent netIntent = new Intent(getApplicationContext(), LoginOrRegisterActivity.class);
				startActivity(netIntent);
			}
			finish();
    	}
    };
    
    /**
     * put the async logic
     * 
     */

    static class MyHandler extends Handler {
    	/**
    	 * Weak reference, so a response arriving after the activity is gone does not keep it
    	 * alive, and the message is then dropped.
    	 */
    	WeakReference<AutoLoginActivity> mActivityReference;
    	/**
    	 * Selects the response kind; only "loadUser" is handled here.
    	 */
    	String type = "";
    	
    	MyHandler(AutoLoginActivity activity, String t) {
            mActivityReference = new WeakReference<AutoLoginActivity>(activity);
            type = t;
        }
    	
        @Override
    	public void handleMessage(Message msg) {
            // Null when the activity has already been collected; in that case nothing is started
            // at all.
            AutoLoginActivity activity = mActivityReference.get();
            String reason = null;
            try{
	            if (activity != null) {
				if("loadUser".equalsIgnoreCase(type)){
					String response = ((String) msg.obj);
					RespData list = HttpConnectionUtil.parseDataStr(response);
					reason = list.reason;
					Log.d("userHandler", "handler ");
					// On success with at least one row, the first row's profile fields are copied
					// into appParam before the main screen opens.
					if(AppContext.Success.equalsIgnoreCase(list.status)){
						if(list.body1List != null && list.body1List.length() > 0){
							JSONObject data = list.body1List.getJSONObject(0);
    						String nickName = JSONUtil.getStringValue(data, "userName");
    						String accreditedInd = JSONUtil.getStringValue(data, "accreditedInd");
    						String creditAmt = JSONUtil.getStringValue(data, "creditAmount");
								String activeLvl = JSONUtil.getStringValue(data, "activeLevel");
								String logoId = JSONUtil.getStringValue(data, "userLogoId");
								String mobileNum = JSONUtil.getStringValue(data, "mobileNum");
    						
    						// Empty credit amount and logo id default to "0" and empty active
    						// level to "1"; non-empty values are trimmed first.
    						QQQApplication.getInstance().appParam.put(AppContext.User_NickName, nickName);
    						QQQApplication.getInstance().appParam.put("accreditedInd", accreditedInd);
								QQQApplication.getInstance().appParam.put("mobileNum", mobileNum);
    						QQQApplication.getInstance().appParam.put("creditAmount", StringUtil.isNullOrEmpty(creditAmt)?"0":creditAmt.trim());
								QQQApplication.getInstance().appParam.put("activeLevel", StringUtil.isNullOrEmpty(activeLvl)?"1":activeLvl.trim());
								QQQApplication.getInstance().appParam.put("userLogoId", StringUtil.isNullOrEmpty(logoId)?"0":logoId.trim());
    						//登录成功: an organisation's main screen is OrgMainActivity, as after a login
    						Intent netIntent = new Intent(activity, AppContext.AcctType_Organize.equalsIgnoreCase(QQQApplication.getInstance().appParam.get(AppContext.Config_AcctType)) ? OrgMainActivity.class : NewMainActivity.class);
    						// Finishing here makes isFinishing() true, so the fallback below does
    						// not also open the login screen.
    						activity.startActivity(netIntent);
    						activity.finish();
						}
					}
				}
	            }
            }catch(Exception e){
            	// A parse or JSON failure is only logged; control still reaches the fallback
            	// below.
            	Log.e("userHandler", "load user failed", e);
            }
            // "0001" is sent to the login screen by the server status receiver.
            if (activity != null && !activity.isFinishing() && !"0001".equalsIgnoreCase(reason)) {
            	// Reached on a non-success status, an empty body or an exception.
            	activity.startActivity(new Intent(activity, LoginOrRegisterActivity.class));
            	activity.finish();
            }
        }
    }

}
