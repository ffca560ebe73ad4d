/*
 * Stand-in for the Tencent QQ SDK (com.tencent.tauth, com.tencent.connect), not the SDK itself:
 * written from the app's calls so the code builds and runs without QQ. See
 * com.tencent.tauth.StandInAccount.
 */
package com.tencent.tauth;

import android.os.Handler;
import android.os.Looper;

/**
 * The one account the stand-in signs in, read from the system property qqq.stub.account
 * ("id:nickname", e.g. u1001:Traveller). With no property set, sign-in answers as cancelled.
 */
public class StandInAccount {

	public static final String PROPERTY = "qqq.stub.account";

	/** A fixed token lifetime, in seconds. */
	public static final long EXPIRES_IN = 90L * 24 * 3600;

	/** The account id (its QQ openid), or null when no account is set. */
	public static String id() {
		String value = System.getProperty(PROPERTY);
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		value = value.trim();
		int colon = value.indexOf(':');
		String id = colon < 0 ? value : value.substring(0, colon).trim();
		return id.length() == 0 ? null : id;
	}

	/** The nickname, or the id when the property gives none. */
	public static String nickname() {
		String id = id();
		if (id == null) {
			return null;
		}
		String value = System.getProperty(PROPERTY).trim();
		int colon = value.indexOf(':');
		String nickname = colon < 0 ? "" : value.substring(colon + 1).trim();
		return nickname.length() == 0 ? id : nickname;
	}

	public static String token() {
		return "standin-qq-token-" + id();
	}

	/** Runs r on the main thread, as an SDK returns to the app. */
	public static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
