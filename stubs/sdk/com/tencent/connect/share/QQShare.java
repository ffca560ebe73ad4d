/*
 * Stand-in for the Tencent QQ SDK (com.tencent.tauth, com.tencent.connect), not the SDK itself:
 * written from the app's calls so the code builds and runs without QQ. See
 * com.tencent.tauth.StandInAccount.
 */
package com.tencent.connect.share;

/** Keys and values of the Bundle given to Tencent.shareToQQ. */
public class QQShare {

	public static final String SHARE_TO_QQ_KEY_TYPE = "standin.qq.type";
	public static final String SHARE_TO_QQ_TITLE = "standin.qq.title";
	public static final String SHARE_TO_QQ_SUMMARY = "standin.qq.summary";
	public static final String SHARE_TO_QQ_TARGET_URL = "standin.qq.targetUrl";
	public static final String SHARE_TO_QQ_IMAGE_LOCAL_URL = "standin.qq.imageLocalUrl";
	public static final String SHARE_TO_QQ_APP_NAME = "standin.qq.appName";
	public static final String SHARE_TO_QQ_EXT_INT = "standin.qq.extInt";

	public static final int SHARE_TO_QQ_TYPE_DEFAULT = 1;
	public static final int SHARE_TO_QQ_FLAG_QZONE_ITEM_HIDE = 2;
}
