/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), not the SDK itself: written from the
 * app's calls so the code builds and runs without the Weibo client. See StandInAccount.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.StandInAccount;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * Authorises the app for the stand-in account. The answer goes straight to the listener on the
 * main thread: onComplete with uid, access_token and expires_in, or onCancel when no account is
 * set.
 */
public class SsoHandler {

	private Activity mActivity;
	private AuthInfo mAuthInfo;

	public SsoHandler(Activity activity, AuthInfo authInfo) {
		mActivity = activity;
		mAuthInfo = authInfo;
	}

	public void authorize(final WeiboAuthListener listener) {
		final String uid = StandInAccount.uid();
		StandInAccount.post(new Runnable() {
			@Override
			public void run() {
				if (uid == null) {
					listener.onCancel();
					return;
				}
				Bundle values = new Bundle();
				values.putString("uid", uid);
				values.putString("access_token", StandInAccount.token());
				values.putString("expires_in", String.valueOf(StandInAccount.EXPIRES_IN));
				listener.onComplete(values);
			}
		});
	}

	/** Nothing to do: authorize answers the listener directly. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
