/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), not the SDK itself: written from the
 * app's calls so the code builds and runs without the Weibo client. See StandInAccount.
 */
package com.sina.weibo.sdk.net;

import android.content.Context;

import com.sina.weibo.sdk.StandInAccount;
import com.sina.weibo.sdk.exception.WeiboException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs open-API requests. The stand-in answers users/show for the stand-in account (the uid it
 * signed in, with its token) and nothing else; every other request gets onWeiboException. Answers
 * come on the main thread.
 */
public class AsyncWeiboRunner {

	public AsyncWeiboRunner(Context context) {
	}

	public void requestAsync(final String url, final WeiboParameters params, String httpMethod, final RequestListener listener) {
		StandInAccount.post(new Runnable() {
			@Override
			public void run() {
				String uid = StandInAccount.uid();
				if (url != null && url.endsWith("/users/show.json") && uid != null
						&& uid.equals(params.get("uid"))
						&& StandInAccount.token().equals(params.get("access_token"))) {
					listener.onComplete(showUser(uid));
				} else {
					listener.onWeiboException(new WeiboException("not answered by the Weibo stand-in: " + url));
				}
			}
		});
	}

	/** The profile of the stand-in account; it gives no picture, sex or place. */
	private static String showUser(String uid) {
		try {
			JSONObject user = new JSONObject();
			user.put("idstr", uid);
			user.put("screen_name", StandInAccount.nickname());
			user.put("name", StandInAccount.nickname());
			user.put("profile_image_url", "");
			user.put("avatar_large", "");
			user.put("gender", "");
			user.put("province", "");
			user.put("location", "");
			return user.toString();
		} catch (JSONException e) {
			throw new WeiboException(e.getMessage());
		}
	}
}
