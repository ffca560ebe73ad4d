/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), not the SDK itself: written from the app's
 * calls so the code builds and runs without WeChat. See openapi.StandInWXAPI.
 */
package com.tencent.mm.sdk.modelbase;

/** A request the app sends to WeChat. */
public abstract class BaseReq {

	public String transaction;

	/** 1 for SendAuth, 2 for SendMessageToWX. */
	public abstract int getType();
}
