/*
 * Stand-in for the Tencent QQ SDK (com.tencent.tauth, com.tencent.connect), not the SDK itself:
 * written from the app's calls so the code builds and runs without QQ. See
 * com.tencent.tauth.StandInAccount.
 */
package com.tencent.connect.share;

/** Keys and values of the Bundle given to Tencent.shareToQzone. */
public class QzoneShare {

	public static final String SHARE_TO_QZONE_KEY_TYPE = "standin.qzone.type";
	public static final String SHARE_TO_QQ_TITLE = "standin.qzone.title";
	public static final String SHARE_TO_QQ_SUMMARY = "standin.qzone.summary";
	public static final String SHARE_TO_QQ_TARGET_URL = "standin.qzone.targetUrl";
	public static final String SHARE_TO_QQ_IMAGE_URL = "standin.qzone.imageUrl";

	public static final int SHARE_TO_QZONE_TYPE_IMAGE_TEXT = 1;
}
