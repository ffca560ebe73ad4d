/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), not the SDK itself: written from the
 * app's calls so the code builds and runs without the Weibo client. See StandInAccount.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class WebpageObject extends BaseMediaObject {

	public String identify;
	public String title;
	public String description;
	public String actionUrl;
	public String defaultText;
	public Bitmap thumbImage;

	public void setThumbImage(Bitmap bitmap) {
		thumbImage = bitmap;
	}
}
