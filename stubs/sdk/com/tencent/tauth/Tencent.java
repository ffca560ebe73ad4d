/*
 * Stand-in for the Tencent QQ SDK (com.tencent.tauth, com.tencent.connect), not the SDK itself:
 * written from the app's calls so the code builds and runs without QQ. See
 * com.tencent.tauth.StandInAccount.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in and share through QQ. Answers go straight to the listener on the main thread, so the
 * onActivityResult methods have nothing to do.
 */
public class Tencent {

	private QQToken mToken;

	private Tencent(String appId) {
		mToken = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public boolean isSessionValid() {
		return mToken.isSessionValid();
	}

	public QQToken getQQToken() {
		return mToken;
	}

	/** expiresIn is in seconds from now. */
	public void setAccessToken(String token, String expiresIn) {
		mToken.setAccessToken(token, expiresIn);
	}

	public void setOpenId(String openId) {
		mToken.setOpenId(openId);
	}

	/**
	 * Signs in the stand-in account: onComplete with openid, access_token and expires_in, or
	 * onCancel when no account is set.
	 */
	public void login(Activity activity, String scope, final IUiListener listener) {
		final String openId = StandInAccount.id();
		StandInAccount.post(new Runnable() {
			@Override
			public void run() {
				if (openId == null) {
					listener.onCancel();
					return;
				}
				try {
					JSONObject values = new JSONObject();
					values.put("openid", openId);
					values.put("access_token", StandInAccount.token());
					values.put("expires_in", String.valueOf(StandInAccount.EXPIRES_IN));
					listener.onComplete(values);
				} catch (JSONException e) {
					listener.onError(new UiError(-1, e.getMessage(), null));
				}
			}
		});
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		shared(listener);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		shared(listener);
	}

	/** Every share is accepted. */
	private void shared(final IUiListener listener) {
		StandInAccount.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(new JSONObject());
			}
		});
	}

	/** Nothing to do: answers reach the listeners directly. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** Nothing to do: answers reach the listeners directly. */
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		return false;
	}
}
