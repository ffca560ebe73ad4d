/*
 * Revokes the current Weibo OAuth2 authorization by sending an asynchronous POST, carrying only
 * the app key, to the revoke endpoint; the outcome reaches the given listener.
 */
package com.ixlevan.qqq.weibo.openapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

/**
 * 退出接口 
 */
public class LogoutAPI extends AbsOpenAPI {

	private static final String REVOKE_OAUTH_URL = "https://api.weibo.com/oauth2/revokeoauth2";

	public LogoutAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
		super(context, appKey, accessToken);
	}

	public void logout(RequestListener listener) {
		WeiboParameters params = new WeiboParameters(mAppKey);
		requestAsync(REVOKE_OAUTH_URL,	params, "POST", listener);
	}

}
