/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), not the SDK itself: written from the app's
 * calls so the code builds and runs without WeChat. See openapi.StandInWXAPI.
 */
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public class WXMediaMessage {

	/** The common type of the media a message can carry (here a web page). */
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public Bitmap thumbImage;
	public IMediaObject mediaObject;

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	public void setThumbImage(Bitmap bitmap) {
		thumbImage = bitmap;
	}
}
