/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), not the SDK itself: written from the
 * app's calls so the code builds and runs without the Weibo client. See StandInAccount.
 */
package com.sina.weibo.sdk.constant;

public class WBConstants {

	/** Result codes of a share; compile-time constants, as the app switches on them. */
	public static class ErrorCode {
		public static final int ERR_OK = 0;
		public static final int ERR_FAIL = 1;
	}
}
