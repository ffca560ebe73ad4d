/*
 * A started service that requests the chat list between two users once per start request.
 * onStartCommand reads the two user ids and the token from the intent extras and POSTs them
 * asynchronously to the getChatList endpoint. When the reply arrives, callBack rebroadcasts the
 * raw response within this app's package, under ChatActivity's action, in the "data" extra.
 */
package com.ixlevan.qqq.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.ixlevan.qqq.activity.ChatActivity;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionCallback;
import com.ixlevan.qqq.network.HttpConnectionUtil;

import java.util.HashMap;
import java.util.Map;

public class ChatingService extends Service {
	
	public static final String ACTION = "com.ixlevan.qqq.service.ChatingService";
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding returns null, so the service can only be started, not bound.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("ChatingService", "onCreate");
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The start intent must carry extras, because getString is called on the result without a
		// null check.
		Bundle bundle = intent.getExtras();
		String urlStr = AppContext.URL_Host + "getChatList";
		Map<String,String> chattingParams = new HashMap<String, String>();
		chattingParams.put("withUserId", bundle.getString("withUserId"));
		chattingParams.put("userId", bundle.getString("userId"));
		chattingParams.put("token", bundle.getString("token"));
		Log.d("ChatingService", "withUserId="+bundle.getString("withUserId")
				+", userId="+bundle.getString("userId"));
		 
		HttpConnectionUtil conn = new HttpConnectionUtil();
		conn.asyncConnect(urlStr, HttpConnectionUtil.POST,chattingParams, callBack);
		// Not sticky: if the process is killed, the system does not restart the service to repeat
		// the request.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("ChatingService", "Service:onDestroy");
	}
	
	HttpConnectionCallback callBack = new HttpConnectionCallback() {
		@Override
		public void execute(String response) {
			try{
				Intent intent = new Intent();  
                intent.setAction(ChatActivity.action_str);  
                intent.setPackage(getPackageName());
                intent.putExtra("data", response);  
                sendBroadcast(intent); 
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
