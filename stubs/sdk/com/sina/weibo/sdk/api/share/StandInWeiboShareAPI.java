/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), not the SDK itself: written from the
 * app's calls so the code builds and runs without the Weibo client. See StandInAccount.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.StandInAccount;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.constant.WBConstants;

/**
 * Every request is accepted: as the Weibo client does, the stand-in returns to the sending
 * activity with a new intent (onNewIntent) that carries the answer, ERR_OK, for
 * handleWeiboResponse to read.
 */
class StandInWeiboShareAPI implements IWeiboShareAPI {

	static final String EXTRA_ERR_CODE = "standin.weibo.errCode";
	static final String EXTRA_ERR_MSG = "standin.weibo.errMsg";
	static final String EXTRA_TRANSACTION = "standin.weibo.transaction";

	private String mAppKey;

	StandInWeiboShareAPI(String appKey) {
		mAppKey = appKey;
	}

	@Override
	public boolean registerApp() {
		return true;
	}

	@Override
	public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
		if (intent == null || handler == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
			return false;
		}
		BaseResponse resp = new BaseResponse();
		resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, WBConstants.ErrorCode.ERR_FAIL);
		resp.errMsg = intent.getStringExtra(EXTRA_ERR_MSG);
		resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
		handler.onResponse(resp);
		return true;
	}

	@Override
	public boolean sendRequest(final Activity activity, final BaseRequest request, AuthInfo authInfo, String token, WeiboAuthListener listener) {
		StandInAccount.post(new Runnable() {
			@Override
			public void run() {
				Intent back = new Intent(activity, activity.getClass());
				back.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				back.putExtra(EXTRA_ERR_CODE, WBConstants.ErrorCode.ERR_OK);
				back.putExtra(EXTRA_ERR_MSG, "");
				back.putExtra(EXTRA_TRANSACTION, request.transaction);
				activity.startActivity(back);
			}
		});
		return true;
	}
}
