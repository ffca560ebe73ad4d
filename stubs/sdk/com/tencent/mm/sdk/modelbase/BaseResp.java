/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), not the SDK itself: written from the app's
 * calls so the code builds and runs without WeChat. See openapi.StandInWXAPI.
 */
package com.tencent.mm.sdk.modelbase;

/** WeChat's answer to a request, of the request's type. */
public abstract class BaseResp {

	/** Result codes; compile-time constants, as the app switches on them. */
	public static class ErrCode {
		public static final int ERR_OK = 0;
		public static final int ERR_USER_CANCEL = -2;
	}

	public int errCode;
	public String errStr;
	public String transaction;
	public String openId;

	/** 1 for SendAuth, 2 for SendMessageToWX. */
	public abstract int getType();
}
