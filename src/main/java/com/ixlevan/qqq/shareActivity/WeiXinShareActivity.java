/*
 * Sends a webpage share of one content item to WeChat, either to a chat or to the Moments
 * timeline, then closes straight away. onCreate reads the content from intent extras and registers
 * the app with a WeChat API kept on the application singleton. It also posts a fresh random key to
 * saveShareVal, and the shared link points to showSharedCotent with that same key. Both share
 * methods build the same webpage message and differ only in the scene. Both finish the activity
 * right after sendReq, so no result is awaited here.
 */
package com.ixlevan.qqq.shareActivity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.ixlevan.qqq.activity.QQQActivity;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.util.QQQUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.ShareView;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class WeiXinShareActivity extends QQQActivity {
	
	public static final String targetType_toWeiXin = "0";
	
	public static final String targetType_toZone = "1";
	
	String toType;
	
	String contentId ;
	
	String contentType ;
	
	String title ;
	
	String desc ;
	
	Bitmap showPic ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toType = this.getIntent().getStringExtra("toType");
		contentId = this.getIntent().getStringExtra("contentId");
		contentType = this.getIntent().getStringExtra("contentType");
		title = this.getIntent().getStringExtra("title");
		desc = this.getIntent().getStringExtra("desc");
		desc = StringUtil.getMaxString(desc, 70);
		Log.d("WeiXinShareActivity","toType ="+toType+",contentId="+contentId+",contentType="+contentType
				+",title="+title+",desc="+desc);
		// The API object is created and registered on every launch, and replaces any previous one
		// stored on QQQApplication.
		QQQApplication.getInstance().wxapi = WXAPIFactory.createWXAPI(this, QQQApplication.getInstance().WX_APP_ID);
		QQQApplication.getInstance().wxapi.registerApp(QQQApplication.getInstance().WX_APP_ID);
		String objectVal = UUID.randomUUID().toString().replaceAll("-", "");
		String url = AppContext.URL_Host+"saveShareVal";
		Map<String,String> params = new HashMap<String,String>();
		params.put("userId", QQQApplication.getInstance().appParam.get(AppContext.Config_UserId));
		params.put("sharedType", contentType);
		params.put("sharedId", contentId);
		params.put("hashVal", objectVal);
		params.put("noNeedLogin", AppContext.Yes);
		HttpConnectionUtil conn = new HttpConnectionUtil(this.getApplicationContext());
		conn.asyncConnect(url,HttpConnectionUtil.POST,params,new Handler());
		// toType "0" shares to a chat and "1" to the timeline. A null or other value starts no
		// share, and finish is not called.
		if(targetType_toWeiXin.equalsIgnoreCase(toType)){
			shareToWeiXin(objectVal);
		}else if(targetType_toZone.equalsIgnoreCase(toType)){
			shareToZone(objectVal);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("WeiXinShareActivity","onActivityResult..."+requestCode);
	}
	
	
	private void shareToZone(String objectVal){
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = AppContext.URL_Host+"showSharedCotent?object="+objectVal;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = desc;
		msg.setThumbImage(QQQUtil.getSmallBitmapForShare(ShareView.showPic));

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// WXSceneTimeline posts to the Moments timeline, while shareToWeiXin uses WXSceneSession
		// for a chat.
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		QQQApplication.getInstance().wxapi.sendReq(req);
		this.finish();
	}
	
	
	private void shareToWeiXin(String objectVal){
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = AppContext.URL_Host+"showSharedCotent?object="+objectVal;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = desc;
		Bitmap showImg = QQQUtil.getSmallBitmapForShare(ShareView.showPic);
		msg.setThumbImage(showImg);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession;
		QQQApplication.getInstance().wxapi.sendReq(req);
		this.finish();
	}
	
	/**
	 * Builds a transaction id by appending the current time in milliseconds to type, e.g.
	 * "webpage" at 12345 ms gives "webpage12345". A null type yields just the number, and two
	 * calls in the same millisecond produce the same id.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

}
