/*
 * Stand-in for the Tencent QQ SDK (com.tencent.tauth, com.tencent.connect), not the SDK itself:
 * written from the app's calls so the code builds and runs without QQ. See
 * com.tencent.tauth.StandInAccount.
 */
package com.tencent.tauth;

/** The stand-in account (standin.StandInAccount) as QQ sees it: its id is the QQ openid. */
public class StandInAccount extends standin.StandInAccount {

	/** A fixed token lifetime, in seconds. */
	public static final long EXPIRES_IN = 90L * 24 * 3600;

	public static String token() {
		return "standin-qq-token-" + id();
	}
}
