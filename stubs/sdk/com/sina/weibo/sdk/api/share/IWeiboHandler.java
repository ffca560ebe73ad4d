/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), not the SDK itself: written from the
 * app's calls so the code builds and runs without the Weibo client. See StandInAccount.
 */
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

	interface Response {
		void onResponse(BaseResponse baseResp);
	}
}
