/*
 * Launches a QQ or Qzone share for one content item described by intent extras, then closes once
 * QQ reports back. onCreate makes a random key and posts it, with the user and content ids, to the
 * server's saveShareVal endpoint. The same key goes into the shared showSharedCotent link, so the
 * server can map the link back to the content. The Tencent instance is kept on the application
 * singleton, and onActivityResult forwards QQ's result to it for the listener before finishing the
 * activity.
 */
package com.ixlevan.qqq.shareActivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.ixlevan.qqq.activity.QQQActivity;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.ShareView;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class QQShareActivity extends QQQActivity {
	
	public static final String targetType_toQQ = "0";
	
	public static final String targetType_toQQZone = "1";
	
	String shareTarget ;
	
	String contentId ;
	
	String contentType ;
	
	String title ;
	
	String desc ;
	
	/**
	 * Receives the outcome that Tencent.onActivityResult delivers. Each case only shows a toast;
	 * the activity is closed by onActivityResult, not here.
	 */
	IUiListener listener = new IUiListener() {
        @Override
        public void onError(UiError e) {
        	Toast.makeText(QQShareActivity.this,"分享失败！",Toast.LENGTH_LONG).show();
        }
        @Override
        public void onComplete(Object response) {
        	Toast.makeText(QQShareActivity.this,"分享成功！",Toast.LENGTH_LONG).show();

        }
        @Override
        public void onCancel() {
        	Toast.makeText(QQShareActivity.this,"取消分享！",Toast.LENGTH_LONG).show();

        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The "toType" extra picks the target: "0" for QQ, "1" for Qzone. Any other value, or a
		// missing extra, starts no share, because "0".equalsIgnoreCase(null) is false.
		shareTarget = this.getIntent().getStringExtra("toType");
		contentId = this.getIntent().getStringExtra("contentId");
		contentType = this.getIntent().getStringExtra("contentType");
		title = this.getIntent().getStringExtra("title");
		desc = this.getIntent().getStringExtra("desc");
		// desc goes through StringUtil.getMaxString with 70 before it becomes the share summary.
		desc = StringUtil.getMaxString(desc, 70);
		Log.d("QQ App ID",QQQApplication.getInstance().QQ_APP_ID);
		QQQApplication.getInstance().mTencent = Tencent.createInstance(QQQApplication.getInstance().QQ_APP_ID, this);
		// A random UUID without its four hyphens gives a 32-character hex key, e.g.
		// 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567e89b12d3a456426614174000. It is
		// sent as hashVal and reused in the target URL.
		String objectVal = UUID.randomUUID().toString().replaceAll("-", "");
		String url = AppContext.URL_Host+"saveShareVal";
		Map<String,String> params = new HashMap<String,String>();
		params.put("userId", QQQApplication.getInstance().appParam.get(AppContext.Config_UserId));
		params.put("sharedType", contentType);
		params.put("sharedId", contentId);
		params.put("hashVal", objectVal);
		params.put("noNeedLogin", AppContext.Yes);
		HttpConnectionUtil conn = new HttpConnectionUtil(this.getApplicationContext());
		// The POST runs asynchronously, and the share below starts without waiting for its reply.
		conn.asyncConnect(url,HttpConnectionUtil.POST,params,new Handler());
		if(targetType_toQQ.equalsIgnoreCase(shareTarget)){
			shareToQQ(objectVal);
		}else if(targetType_toQQZone.equalsIgnoreCase(shareTarget)){
			shareToQQZone(objectVal);
		}
	}
	
	private void shareToQQ(String objectVal){
		Bundle params = new Bundle();
		params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
		params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
		params.putString(QQShare.SHARE_TO_QQ_SUMMARY, desc);
		params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, AppContext.URL_Host+"showSharedCotent?object="+objectVal);
		params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, ShareView.showPic);
		params.putString(QQShare.SHARE_TO_QQ_APP_NAME, "氢气球");
		params.putInt(QQShare.SHARE_TO_QQ_EXT_INT, QQShare.SHARE_TO_QQ_FLAG_QZONE_ITEM_HIDE);
		QQQApplication.getInstance().mTencent.shareToQQ(this, params, listener);
	}
	
	private void shareToQQZone(String objectVal){
        final Bundle params = new Bundle();
        // Qzone takes its image as a list, so the single ShareView.showPic path is wrapped in an
        // ArrayList.
        params.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);
        params.putString(QzoneShare.SHARE_TO_QQ_TITLE, title);
        params.putString(QzoneShare.SHARE_TO_QQ_SUMMARY, desc);
        params.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL, AppContext.URL_Host+"showSharedCotent?object="+objectVal);
        ArrayList<String> imgUrls = new ArrayList<String>();
        imgUrls.add(ShareView.showPic);
        params.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, imgUrls);
        QQQApplication.getInstance().mTencent.shareToQzone(this, params, listener);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// mTencent is null-checked because it lives on the application singleton. finish runs in
		// both cases, so the activity closes after any returned result.
		if(QQQApplication.getInstance().mTencent!=null){
	    	QQQApplication.getInstance().mTencent.onActivityResult(requestCode, resultCode, data);
		}
		finish();
	}
	
}
