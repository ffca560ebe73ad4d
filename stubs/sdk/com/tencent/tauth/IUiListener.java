/*
 * Stand-in for the Tencent QQ SDK (com.tencent.tauth, com.tencent.connect), not the SDK itself:
 * written from the app's calls so the code builds and runs without QQ. See
 * com.tencent.tauth.StandInAccount.
 */
package com.tencent.tauth;

public interface IUiListener {

	/** response is a JSONObject. */
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
