/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), not the SDK itself: written from the app's
 * calls so the code builds and runs without WeChat. See openapi.StandInWXAPI.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/** Sign-in: the app asks for a scope, WeChat answers with a code for WeChat's web API. */
public class SendAuth {

	public static final int TYPE = 1;

	private SendAuth() {
	}

	public static class Req extends BaseReq {

		public String scope;
		public String state;

		@Override
		public int getType() {
			return TYPE;
		}
	}

	public static class Resp extends BaseResp {

		public String code;
		public String state;

		@Override
		public int getType() {
			return TYPE;
		}
	}
}
