/*
 * A started service that asks the server for new messages once per start request. onStartCommand
 * copies the sender and user ids, the token, the country and five administrative area levels from
 * the intent extras into a POST to the checkNewMessage endpoint. HttpConnectionUtil sends the
 * request asynchronously and passes the reply to callBack. callBack rebroadcasts it within this
 * app's package under action_str, with the raw text in the "data" extra.
 */
package com.ixlevan.qqq.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionCallback;
import com.ixlevan.qqq.network.HttpConnectionUtil;

import java.util.HashMap;
import java.util.Map;

public class NewMessageCheckService extends Service {
	
	public static final String ACTION = "com.ixlevan.qqq.service.NewMessageCheckService";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("NewMessageCheckService", "onCreate");
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A missing key only puts a null value into the map, but a start intent with no extras at
		// all fails here.
		Bundle bundle = intent.getExtras();
		String urlStr = AppContext.URL_Host + "checkNewMessage";
		Map<String,String> newsParams = new HashMap<String, String>();
		newsParams.put("fromUserId", bundle.getString("fromUserId"));
		newsParams.put("userId", bundle.getString("userId"));
		newsParams.put("token", bundle.getString("token"));
		newsParams.put("country", bundle.getString("country"));
		newsParams.put("adminAreaLevel1", bundle.getString("adminAreaLevel1"));
		newsParams.put("adminAreaLevel2", bundle.getString("adminAreaLevel2"));
		newsParams.put("adminAreaLevel3", bundle.getString("adminAreaLevel3"));
		newsParams.put("adminAreaLevel4", bundle.getString("adminAreaLevel4"));
		newsParams.put("adminAreaLevel5", bundle.getString("adminAreaLevel5"));
		
		Log.d("NewMessageCheckService", "fromUserId="+bundle.getString("fromUserId")
				+", userId="+bundle.getString("userId"));
		 
		HttpConnectionUtil conn = new HttpConnectionUtil();
		conn.asyncConnect(urlStr, HttpConnectionUtil.POST,newsParams, callBack);
		// Not sticky, so a killed process does not replay this check.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("NewMessageCheckService", "Service:onDestroy");
	}
	
	/**
	 * Receivers must register for this exact action string to get the reply.
	 */
	String action_str = "com.ixlevan.qqq.broadcast.newmessagecheck";
	Map<String,String> newsParams = new HashMap<String, String>();
	HttpConnectionCallback callBack = new HttpConnectionCallback() {
		@Override
		public void execute(String response) {
			try{
				Intent intent = new Intent();  
                intent.setAction(action_str);  
                intent.setPackage(getPackageName());
                intent.putExtra("data", response);  
                sendBroadcast(intent); 
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
