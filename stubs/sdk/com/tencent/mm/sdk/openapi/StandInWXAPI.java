/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), not the SDK itself: written from the app's
 * calls so the code builds and runs without WeChat. See openapi.StandInWXAPI.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/**
 * Answers the app as the WeChat app would: it starts the app's <package>.wxapi.WXEntryActivity
 * with an intent carrying the response, which handleIntent turns back into a BaseResp for
 * IWXAPIEventHandler.onResp.
 * <p>
 * Sign-in (SendAuth) answers ERR_OK with a code for the one stand-in account, read from the
 * system property qqq.stub.account ("id:nickname", e.g. u1001:Traveller), or ERR_USER_CANCEL when
 * no account is set. The app then takes the code to WeChat's web API, which is not stood in for.
 * Share (SendMessageToWX) always answers ERR_OK.
 */
class StandInWXAPI implements IWXAPI {


	static final String EXTRA_TYPE = "standin.wx.type";
	static final String EXTRA_ERR_CODE = "standin.wx.errCode";
	static final String EXTRA_TRANSACTION = "standin.wx.transaction";
	static final String EXTRA_CODE = "standin.wx.code";
	static final String EXTRA_STATE = "standin.wx.state";

	private Context mContext;
	private String mAppId;

	StandInWXAPI(Context context, String appId) {
		mContext = context.getApplicationContext();
		mAppId = appId;
	}

	@Override
	public boolean registerApp(String appId) {
		mAppId = appId;
		return true;
	}

	@Override
	public boolean sendReq(BaseReq req) {
		final Intent answer = new Intent();
		answer.setClassName(mContext.getPackageName(), mContext.getPackageName() + ".wxapi.WXEntryActivity");
		answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		answer.putExtra(EXTRA_TYPE, req.getType());
		answer.putExtra(EXTRA_TRANSACTION, req.transaction);
		if (req instanceof SendAuth.Req) {
			String id = standin.StandInAccount.id();
			if (id == null) {
				answer.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
			} else {
				answer.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
				answer.putExtra(EXTRA_CODE, "standin-wx-code-" + id);
			}
			answer.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
		} else if (req instanceof SendMessageToWX.Req) {
			answer.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
		} else {
			return false;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mContext.startActivity(answer);
			}
		});
		return true;
	}

	@Override
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		if (intent == null || handler == null || !intent.hasExtra(EXTRA_TYPE)) {
			return false;
		}
		BaseResp resp;
		int type = intent.getIntExtra(EXTRA_TYPE, 0);
		if (type == SendAuth.TYPE) {
			SendAuth.Resp auth = new SendAuth.Resp();
			auth.code = intent.getStringExtra(EXTRA_CODE);
			auth.state = intent.getStringExtra(EXTRA_STATE);
			resp = auth;
		} else if (type == SendMessageToWX.TYPE) {
			resp = new SendMessageToWX.Resp();
		} else {
			return false;
		}
		resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
		resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
		handler.onResp(resp);
		return true;
	}
}
