/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), not the SDK itself: written from the
 * app's calls so the code builds and runs without the Weibo client. See StandInAccount.
 */
package com.sina.weibo.sdk.api.share;

/** Weibo's answer to a request: a WBConstants.ErrorCode and a message. */
public class BaseResponse {

	public int errCode;
	public String errMsg;
	public String transaction;
}
