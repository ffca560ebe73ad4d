/*
 * Shares one content item to Sina Weibo as an image plus webpage message, with SSO authorization
 * run alongside. onCreate posts a random key to saveShareVal and creates the share API and
 * AuthInfo, keeping the AuthInfo on the application singleton. It then starts SSO authorization,
 * registers the app and immediately sends the share request, whose webpage link carries the key.
 * The SSO result returns through onActivityResult to SinaWeiBoAuthListener, which saves the token
 * with AccessTokenKeeper. The share result comes through onNewIntent, or onCreate after
 * recreation, into onResponse, which toasts and finishes.
 */
package com.ixlevan.qqq.shareActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.util.QQQUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.ShareView;
import com.ixlevan.qqq.weibo.openapi.AccessTokenKeeper;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.constant.WBConstants;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class WeiboShareActivity extends Activity implements IWeiboHandler.Response{
	
    /** SSO 授权处理器 */  
    private SsoHandler mSsoHandler;
    
    /**
     * Set in onCreate. sendMultiMessage sends through it, and onNewIntent hands Weibo's reply to
     * it.
     */
    private IWeiboShareAPI mWeiboShareAPI;
    
    /** 微博授权信息  */
    private AuthInfo mAuthInfo;

    /** 微博访问令牌  */
    private Oauth2AccessToken mAccessToken;
    
    String contentId ;
	
	String contentType ;
	
	String title ;
	
	String desc ;
	
	/**
	 * Random 32-character key, sent as hashVal to saveShareVal and built into the webpage
	 * actionUrl so both refer to the same share.
	 */
	String objectVal;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("WeiboShareActivity","onCreate...");
		super.onCreate(savedInstanceState);
		contentId = this.getIntent().getStringExtra("contentId");
		contentType = this.getIntent().getStringExtra("contentType");
		title = this.getIntent().getStringExtra("title");
		desc = this.getIntent().getStringExtra("desc");
		// desc goes through StringUtil.getMaxString with 135, a larger figure than the 70 used by
		// the QQ and WeChat share activities.
		desc = StringUtil.getMaxString(desc,135);
		objectVal = UUID.randomUUID().toString().replaceAll("-", "");
		String url = AppContext.URL_Host+"saveShareVal";
		Map<String,String> params = new HashMap<String,String>();
		params.put("userId", QQQApplication.getInstance().appParam.get(AppContext.Config_UserId));
		params.put("sharedType", contentType);
		params.put("sharedId", contentId);
		params.put("hashVal", objectVal);
		params.put("noNeedLogin", AppContext.Yes);
		Context context = this.getApplicationContext();
		HttpConnectionUtil conn = new HttpConnectionUtil(context);
		conn.asyncConnect(url,HttpConnectionUtil.POST,params,new Handler());
	    // 创建微博分享接口实例  
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, QQQApplication.getInstance().SinaWeiBo_APP_ID);
		// AuthInfo combines the app id, the fixed redirect URL and the scope from QQQApplication;
		// both SsoHandler and sendRequest use it.
		mAuthInfo = new AuthInfo(this, QQQApplication.getInstance().SinaWeiBo_APP_ID, "https://api.weibo.com/oauth2/default.html",
				QQQApplication.getInstance().SinaWeiBo_Scope);
		// sendMultiMessage reads this AuthInfo back from the singleton, so this assignment must
		// come before sendMessage.
		QQQApplication.getInstance().SinaWeiBo_AuthInfo = mAuthInfo;
		authSinaWeibo();    // 客户端授权，获取 Token      
        mWeiboShareAPI.registerApp();               // 将应用注册到微博客户端  
        if (savedInstanceState != null) {      // 如果是重建        
           mWeiboShareAPI.handleWeiboResponse(getIntent(), this); // Activity 重建时处理微博返回的结果      
        } 
        // 选择要发送的消息      
		sendMessage(false,true,true,false,false,false); 
        
    }
    
    /**
     * The authorization result comes back through onActivityResult, which passes it to mSsoHandler
     * and on to SinaWeiBoAuthListener.
     */
    private void authSinaWeibo(){
	    mSsoHandler = new SsoHandler(this, mAuthInfo);
	    mSsoHandler.authorize(new SinaWeiBoAuthListener());
    }
    
    /**
     * Handles the SSO result from authSinaWeibo. A valid token is saved, so later reads in
     * sendMultiMessage find it; cancelling does nothing.
     */
    class SinaWeiBoAuthListener implements WeiboAuthListener {  
        @Override  
        public void onComplete(Bundle values) {
        	Log.d("WeiboShareActivity","SinaWeiBoAuthListener...");
            // 从 Bundle 中解析 Token  
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);  
            mAccessToken.getPhoneNum();  
            if (mAccessToken.isSessionValid()) {  
                // 保存 Token  
                AccessTokenKeeper.writeAccessToken(WeiboShareActivity.this, mAccessToken);  
            } else {  
                // An invalid session may still carry an authorization code, which is appended to
                // the failure toast when present.
                String code = values.getString("code");  
                String message = "授权失败！";  
                if (!TextUtils.isEmpty(code)) {  
                    message = message + "\nObtained the code: " + code;  
                }  
                Toast.makeText(WeiboShareActivity.this, message, Toast.LENGTH_LONG).show();  
            }  
        }  
  
        @Override  
        public void onCancel() {  
        }  
  
        @Override  
        public void onWeiboException(WeiboException e) {  
        	Toast.makeText(WeiboShareActivity.this,"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
        } 
    }  
    
    
    /**
     * 
     * @param hasText 代表分享的内容是否有文本
     * @param hasImage 代表分享的内容是否有图片
     * @param hasWebpage 代表分享的内容是否有网页
     * @param hasMusic 代表分享的内容是否有音乐
     * @param hasVideo 代表分享的内容是否有视频
     * @param hasVoice 代表分享的内容是否有音频
     */
    private void sendMessage(boolean hasText, boolean hasImage, boolean hasWebpage,  
    		boolean hasMusic, boolean hasVideo, boolean hasVoice) { 
    	// 发送请求消息到微博，唤起微博分享界面
    	sendMultiMessage(hasText, hasImage, hasWebpage, hasMusic, hasVideo, hasVoice); 
    }
    
    
    @Override
	public void onResponse(BaseResponse baseResp) {
		Log.d("WeiboShareActivity","onResponse..."+baseResp.errCode);
	   // ERR_OK and ERR_FAIL each show a toast. Any other code shows nothing, and every case ends
	   // the activity.
	   switch (baseResp.errCode) {        
	      case WBConstants.ErrorCode.ERR_OK:            
	      	Toast.makeText(this, "分享成功!", Toast.LENGTH_LONG).show();            
	      	break;         
	      case WBConstants.ErrorCode.ERR_FAIL:           
	         Toast.makeText(this, "分享失败,请稍后再试" + "Error Message: " + baseResp.errMsg, Toast.LENGTH_LONG).show();            
	         break;        
	      default:
	         break;
	       }  
	     this.finish();
	}
	
	/**
	 * Image and webpage are attached only when their flags are true. The request goes out with
	 * whatever token AccessTokenKeeper holds at this moment, or an empty string when none is
	 * stored. A token returned through the callback is saved, and cancelling that authorization
	 * finishes the activity.
	 */
	private void sendMultiMessage(boolean hasText, boolean hasImage, boolean hasWebpage,  
            boolean hasMusic, boolean hasVideo, boolean hasVoice) {  
  
        // 1. 初始化微博的分享消息（文本总是附带）  
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();  
        weiboMessage.textObject = getTextObj();  
        if (hasImage) {  
            weiboMessage.imageObject = getImageObj();  
        }  
        if (hasWebpage) {  
            weiboMessage.mediaObject = getWebpageObj();  
        }  
        
        // 2. 初始化从第三方到微博的消息请求  
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();  
        // 用transaction唯一标识一个请求  
        request.transaction = String.valueOf(System.currentTimeMillis());  
        request.multiMessage =weiboMessage;  
        
        // 读取已保存的 Token  
        mAccessToken = AccessTokenKeeper.readAccessToken(getApplicationContext());
        String token = "";
  		if(mAccessToken!=null){
  			token =  mAccessToken.getToken(); 
  		}
        mWeiboShareAPI.sendRequest(this, request, QQQApplication.getInstance().SinaWeiBo_AuthInfo, token, new WeiboAuthListener() {  
  
          // Exceptions here are ignored; the activity stays open until onResponse or a cancel
          // finishes it.
          @Override  
          public void onWeiboException( WeiboException arg0 ) {  
          }  
  
          @Override  
          public void onComplete( Bundle bundle ) {  
          	Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);  
             AccessTokenKeeper.writeAccessToken(getApplicationContext(), newToken);  
          }  
  
          @Override  
          public void onCancel() {
        	  WeiboShareActivity.this.finish();
          }  
        });  
 
    } 

    
    /** 
     * 创建文本消息对象。 
     *  
     * @return 文本消息对象。 
     */  
    private TextObject getTextObj() {  
        TextObject textObject = new TextObject();  
        // Carries desc as set in onCreate after getMaxString; the title goes only into the webpage
        // object.
        textObject.text = desc ;  
        return textObject;  
    }
    
    
    /**
     * 创建多媒体（网页）消息对象。
     * 
     * @return 多媒体（网页）消息对象。
     */
    private WebpageObject getWebpageObj() {
        WebpageObject mediaObject = new WebpageObject();
        // identify gets a fresh GUID for each webpage object, while actionUrl reuses objectVal so
        // the link opens the content registered in onCreate.
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = title;
        mediaObject.description = desc;
        // The same small bitmap from ShareView.showPic serves both as this thumbnail and as the
        // picture in getImageObj.
        mediaObject.setThumbImage(QQQUtil.getSmallBitmapForShare(ShareView.showPic));
        mediaObject.actionUrl = AppContext.URL_Host+"showSharedCotent?object="+objectVal;
        mediaObject.defaultText = title;
        return mediaObject;
    }
    
    /** 
     * 创建图片消息对象。 
     * @return 图片消息对象。 
     */  
    private ImageObject getImageObj() {  
        ImageObject imageObject = new ImageObject();  
        imageObject.setImageObject(QQQUtil.getSmallBitmapForShare(ShareView.showPic));  
        return imageObject;  
    }
    
    
    @Override  
    protected void onNewIntent(Intent intent) {  
        Log.d("WeiboShareActivity","onNewIntent...");
    	super.onNewIntent(intent);  
        // 接收微博客户端返回的分享结果  
        mWeiboShareAPI.handleWeiboResponse(intent, this);  
    } 
    @Override  
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {  
    	Log.d("WeiboShareActivity","onActivityResult...");
    	super.onActivityResult(requestCode, resultCode, data);  
        // SSO 授权回调  
        if (mSsoHandler != null) {
        	mSsoHandler.authorizeCallBack(requestCode, resultCode, data);  
        }  
    }
    
    
}
