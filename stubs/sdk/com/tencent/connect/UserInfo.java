/*
 * Stand-in for the Tencent QQ SDK (com.tencent.tauth, com.tencent.connect), not the SDK itself:
 * written from the app's calls so the code builds and runs without QQ. See
 * com.tencent.tauth.StandInAccount.
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.StandInAccount;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The QQ profile of the signed-in account. For the stand-in account it has the nickname and
 * empty picture, sex and place fields; for any other token the answer is an error.
 */
public class UserInfo {

	private QQToken mToken;

	public UserInfo(Context context, QQToken token) {
		mToken = token;
	}

	public void getUserInfo(final IUiListener listener) {
		final String id = StandInAccount.id();
		final boolean signedIn = id != null && mToken != null && mToken.isSessionValid()
				&& id.equals(mToken.getOpenId()) && StandInAccount.token().equals(mToken.getAccessToken());
		StandInAccount.post(new Runnable() {
			@Override
			public void run() {
				if (!signedIn) {
					listener.onError(new UiError(-1, "not signed in to the QQ stand-in", null));
					return;
				}
				try {
					JSONObject user = new JSONObject();
					user.put("nickname", StandInAccount.nickname());
					user.put("figureurl_qq_2", "");
					user.put("figureurl_qq_1", "");
					user.put("figureurl_1", "");
					user.put("gender", "");
					user.put("province", "");
					user.put("city", "");
					listener.onComplete(user);
				} catch (JSONException e) {
					listener.onError(new UiError(-1, e.getMessage(), null));
				}
			}
		});
	}
}
