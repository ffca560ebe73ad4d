/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), not the SDK itself: written from the
 * app's calls so the code builds and runs without the Weibo client. See StandInAccount.
 */
package com.sina.weibo.sdk;

/**
 * The stand-in account (standin.StandInAccount) as Weibo sees it. Weibo uids are numbers: a
 * numeric id is the uid itself, any other id is mapped to a number.
 */
public class StandInAccount extends standin.StandInAccount {

	/** A fixed token lifetime, in seconds. */
	public static final long EXPIRES_IN = 30L * 24 * 3600;

	/** The Weibo uid of the account, or null when no account is set. */
	public static String uid() {
		String id = id();
		if (id == null) {
			return null;
		}
		if (id.matches("[0-9]{1,18}")) {
			return String.valueOf(Long.parseLong(id));
		}
		return String.valueOf(id.hashCode() & 0x7fffffffL);
	}

	public static String token() {
		return "standin-weibo-token-" + uid();
	}
}
