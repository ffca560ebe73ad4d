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

import java.lang.reflect.Method;

/**
 * Sign-in and share through QQ. Sign-in answers go straight to the listener on the main thread.
 * A share returns, as QQ does, to the sharing activity's onActivityResult, and reaches the
 * listener when the app passes that result on to onActivityResult here.
 */
public class Tencent {

	/** The request codes QQ returns a share with. */
	private static final int REQUEST_QQ_SHARE = 10103;
	private static final int REQUEST_QZONE_SHARE = 10104;

	private QQToken mToken;

	/** The listener of the share that is waiting for QQ to return. */
	private IUiListener mShareListener;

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

	public String getOpenId() {
		return mToken.getOpenId();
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
		shared(activity, REQUEST_QQ_SHARE, listener);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		shared(activity, REQUEST_QZONE_SHARE, listener);
	}

	/** Every share is accepted: QQ returns RESULT_OK to the sharing activity's onActivityResult. */
	private void shared(final Activity activity, final int requestCode, IUiListener listener) {
		mShareListener = listener;
		StandInAccount.post(new Runnable() {
			@Override
			public void run() {
				try {
					Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
					m.setAccessible(true);
					m.invoke(activity, requestCode, Activity.RESULT_OK, new Intent());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	/** Answers the waiting share's listener when QQ's return is passed on; false for any other result. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode != REQUEST_QQ_SHARE && requestCode != REQUEST_QZONE_SHARE) || mShareListener == null) {
			return false;
		}
		IUiListener listener = mShareListener;
		mShareListener = null;
		listener.onComplete(new JSONObject());
		return true;
	}

	/** Nothing to do: answers reach the listeners directly. */
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		return false;
	}
}
