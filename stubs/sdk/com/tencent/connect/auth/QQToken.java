/*
 * Stand-in for the Tencent QQ SDK (com.tencent.tauth, com.tencent.connect), not the SDK itself:
 * written from the app's calls so the code builds and runs without QQ. See
 * com.tencent.tauth.StandInAccount.
 */
package com.tencent.connect.auth;

import android.text.TextUtils;

/** The app id, openid and access token of a QQ sign-in, with the time (ms) the token expires. */
public class QQToken {

	private String mAppId;
	private String mOpenId;
	private String mAccessToken;
	private long mExpireTime;

	public QQToken(String appId) {
		mAppId = appId;
	}

	public String getAppId() {
		return mAppId;
	}

	public String getOpenId() {
		return mOpenId;
	}

	public void setOpenId(String openId) {
		mOpenId = openId;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	/** expiresIn is in seconds from now. */
	public void setAccessToken(String token, String expiresIn) {
		mAccessToken = token;
		try {
			mExpireTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		} catch (NumberFormatException e) {
			mExpireTime = 0;
		}
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(mAccessToken) && mExpireTime > System.currentTimeMillis();
	}
}
