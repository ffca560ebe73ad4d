/*
 * Shared by the stand-ins for the Weibo, QQ and WeChat SDKs (stubs/sdk), not part of any SDK: the
 * one account their sign-in completes for.
 */
package standin;

import android.os.Handler;
import android.os.Looper;

/**
 * The one account the stand-ins sign in, read from the system property qqq.stub.account
 * ("id:nickname", e.g. u1001:Traveller). With no property set, sign-in answers as cancelled.
 */
public class StandInAccount {

	public static final String PROPERTY = "qqq.stub.account";

	/** The account id, or null when no account is set. */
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

	/** Runs r on the main thread, as an SDK returns to the app. */
	public static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
