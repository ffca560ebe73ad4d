/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), not the SDK itself: written from the
 * app's calls so the code builds and runs without the Weibo client. See StandInAccount.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject {

	public Bitmap image;

	public void setImageObject(Bitmap bitmap) {
		image = bitmap;
	}
}
