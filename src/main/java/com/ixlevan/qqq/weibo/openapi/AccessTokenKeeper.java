/*
 * Stores a Weibo token's uid, token string and expiry time in a private SharedPreferences file,
 * and rebuilds a token from it. Writing and reading use the same three keys, so a read returns
 * what the last write committed.
 */
package com.ixlevan.qqq.weibo.openapi;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * 在 SharedPreferences 中保存和读取微博 Token（uid、access_token、过期时间）
 */
public class AccessTokenKeeper {

	private static final String PREFERENCES_NAME = "qqq_weibo_token";

	private static final String KEY_UID = "uid";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_EXPIRES_TIME = "expires_time";

	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(KEY_UID, token.getUid());
		editor.putString(KEY_ACCESS_TOKEN, token.getToken());
		editor.putLong(KEY_EXPIRES_TIME, token.getExpiresTime());
		// commit writes synchronously, so a readAccessToken right after this sees the new values.
		editor.commit();
	}

	/**
	 * 没有保存过 Token 时返回 null
	 */
	public static Oauth2AccessToken readAccessToken(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Only the token key decides whether a token was saved; a missing uid or expiry then reads
		// as the default given below.
		if (!pref.contains(KEY_ACCESS_TOKEN)) {
			return null;
		}
		Oauth2AccessToken token = new Oauth2AccessToken();
		token.setUid(pref.getString(KEY_UID, ""));
		token.setToken(pref.getString(KEY_ACCESS_TOKEN, ""));
		token.setExpiresTime(pref.getLong(KEY_EXPIRES_TIME, 0));
		return token;
	}

}
