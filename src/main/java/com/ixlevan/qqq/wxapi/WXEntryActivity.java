/*
 * Completes a WeChat sign-in and sends the user to the next screen. The WeChat SDK passes each
 * intent to onReq or onResp. A successful auth reply starts three asynchronous requests in a row:
 * the code is traded for an access token, the token for the user profile, and the profile is sent
 * to this app's server, whose LoginCallBack is given actionStr. LoginReceiver, registered for that
 * action from onCreate until onDestroy, then opens the next screen on a "yes" result, or shows a
 * failure toast. Token or profile failures end in a toast and finish().
 */
package com.ixlevan.qqq.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.InitialPlanActivity;
import com.ixlevan.qqq.activity.LocationNetWorkActivity;
import com.ixlevan.qqq.activity.NewMainActivity;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.common.LoginCallBack;
import com.ixlevan.qqq.network.HttpConnectionCallback;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.network.HttpsConnectionUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WXEntryActivity extends LocationNetWorkActivity implements IWXAPIEventHandler {
	/**
	 * Broadcast action shared by the receiver registration and the LoginCallBack built in
	 * MyHandler; both must use the same string.
	 */
	static String actionStr = "com.ixlevan.qqq.loginWeixin";
	LoginReceiver loginReceiver;
	class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
            	String login = intent.getStringExtra("login");
            	if (AppContext.Yes.equalsIgnoreCase(login)){
            		// A server flag in appParam picks the next screen: a newly created user goes
            		// to InitialPlanActivity with a title, anyone else to NewMainActivity.
            		if (AppContext.Yes.equalsIgnoreCase(QQQApplication.getInstance().appParam.get("createUser"))){
	            		Intent netIntent = new Intent(WXEntryActivity.this.getApplicationContext(), InitialPlanActivity.class);
	            		netIntent.putExtra("title","最想走的旅行线路");
						WXEntryActivity.this.startActivity(netIntent);
            		}else {
        				Intent netIntent = new Intent(WXEntryActivity.this.getApplicationContext(), NewMainActivity.class);
        				WXEntryActivity.this.startActivity(netIntent);
            		}
    				WXEntryActivity.this.finish();
            	}else{
            		Toast.makeText(WXEntryActivity.this.getApplicationContext(), "认证失败，请稍后重试.", Toast.LENGTH_SHORT).show();
            	}
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
	@Override
	protected void onCreate(Bundle arg0) {
		Log.d("WXEntryActivity", "onCreate....");
		super.onCreate(arg0);
		getWindow().setContentView(R.layout.activity_splash);
		QQQApplication.getInstance();
		// Dispatches the WeChat intent to onReq or onResp on this activity.
		QQQApplication.wxapi.handleIntent(getIntent(), this);
		IntentFilter f = new IntentFilter();
        f.addAction(actionStr);
        loginReceiver = new LoginReceiver();
        // Registered after handleIntent; the broadcast only comes once the network chain ends, so
        // it cannot arrive earlier.
        registerReceiver(loginReceiver, f);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Guarded because onCreate can fail before the receiver exists.
		if (loginReceiver != null){
			unregisterReceiver(loginReceiver);
		}
	}

	//微信发送请求到第三方应用时，会回调到该方法
	@Override
	public void onReq(BaseReq req) {
		Log.d("WXEntryActivity", "onReq...."+req.getType());
		switch (req.getType()) {
		default:
			break;
		}
	}

	//第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
	@Override
	public void onResp(BaseResp resp) {
		Log.d("WXEntryActivity", resp.errCode+","+resp.errStr+","+resp.openId+","+resp.transaction);
		switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				// Type 1 is the auth reply, which is why the cast to SendAuth.Resp holds only in
				// this branch.
				if (resp.getType() == 1){
					String code = ((SendAuth.Resp) resp).code;
					String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid="+QQQApplication.WX_APP_ID+"&secret="+QQQApplication.WX_AppSecret+"&code="+code+"&grant_type=authorization_code";
					HttpsConnectionUtil conn = new HttpsConnectionUtil();
					// MyHandler receives the token reply as a String in msg.obj.
					conn.asyncConnect(url, null, null, new MyHandler(this));
				}
				// Any other successful reply type leaves the activity open.
				if (resp.getType() == 2){
					finish();
				}
				break;
			// Other error codes neither finish nor toast, so the splash layout stays.
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("WXEntryActivity", "onNewIntent...");
		super.onNewIntent(intent);
		// Keeps getIntent() returning the latest intent when the activity is reused.
		this.setIntent(intent);
		QQQApplication.getInstance();
		QQQApplication.wxapi.handleIntent(intent, this);
	}
	/**
	 * Holds the activity weakly, so a pending network reply does not keep a destroyed activity
	 * alive; if it has been collected, the reply is dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<WXEntryActivity> mActivityReference;
		MyHandler(WXEntryActivity activity) {
			mActivityReference = new WeakReference<WXEntryActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			final WXEntryActivity activity = mActivityReference.get();
			if (activity != null) {
				try{
					String resp = (String)msg.obj;
					JSONObject j = new JSONObject(resp);
					Log.i("WeiXin", "openid=" + j.optString("openid"));
	      	    	// getString throws when access_token or openid is missing, which sends an
	      	    	// error reply to the catch below.
	      	    	String url = "https://api.weixin.qq.com/sns/userinfo?access_token=" + j.getString("access_token") + "&openid=" + j.getString("openid") + "&lang=zh_CN";
	      	    	HttpsConnectionUtil conn = new HttpsConnectionUtil();
	      	    	conn.asyncConnect(url, null, null, new HttpConnectionCallback(){
						@Override
						public void execute(final String resp){
							try{
								JSONObject j = new JSONObject(resp);
								String url = AppContext.URL_Host+"createUserForThirdParty";
								Map<String,String> params = new HashMap<String, String>();
								params.put("userType", AppContext.UserType_WeiXin);
								params.put("openid", j.getString("openid"));
								params.put("noNeedLogin", AppContext.Yes);
								// getString also throws for an absent nickname, headimgurl,
								// country, province or city, which ends the chain in the inner
								// catch.
								if (!StringUtil.isNullOrEmpty(j.getString("nickname"))){
									params.put("nickName", j.getString("nickname"));
								}else {
									params.put("nickName", "");
								}
								if (!StringUtil.isNullOrEmpty(j.getString("headimgurl"))){
									params.put("logoURL", j.getString("headimgurl"));
								}else {
									params.put("logoURL", "");
								}
								// For China the resident value joins country, province and city
								// with the separator, e.g. "CN", sep, "Guangdong", sep,
								// "Shenzhen"; if either part is empty, no resident entry is sent
								// at all, while other countries send an empty string.
								if ("CN".equalsIgnoreCase(j.getString("country")) || "中国".equalsIgnoreCase(j.getString("country") )){
									if (!StringUtil.isNullOrEmpty(j.getString("province")) && !StringUtil.isNullOrEmpty(j.getString("city"))){
										params.put("resident", j.getString("country")+AppContext.Addr_Separator+j.getString("province")+AppContext.Addr_Separator+j.getString("city"));
									}
								}else {
									params.put("resident","");
								}
								// Records the user type before the server call, so it is set
								// whatever LoginCallBack later does.
								QQQApplication.getInstance().appParam.put(AppContext.Config_UserType, AppContext.UserType_WeiXin);
								HttpConnectionUtil conn = new HttpConnectionUtil(activity);
								// The callback is given actionStr, the action LoginReceiver
								// listens for.
								LoginCallBack callBack = new LoginCallBack(activity, actionStr);
								conn.asyncConnect(url, HttpConnectionUtil.POST, params, callBack);
							}catch(Exception e){
								e.printStackTrace();
								// No profile (an error reply, or no reply): ended below, on the main thread.
								sendEmptyMessage(0);
							}
						}
	      	    	});
				}catch(Exception e){
					// No token or profile: an error reply, or none (HttpsConnectionUtil then sends an empty message).
					Toast.makeText(activity.getApplicationContext(), "认证失败，请稍后重试.", Toast.LENGTH_SHORT).show();
					activity.finish();
				}
			}
		}
	}
}
