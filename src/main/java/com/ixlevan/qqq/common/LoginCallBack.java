/*
 * Handles the JSON reply to a login request and then broadcasts the outcome under the action given
 * to the constructor. On a successful login it copies the user, token and account fields into the
 * application's appParam map and rewrites the matching rows of the config table through the
 * content provider. getConfigValue reads a setting from appParam first, falls back to the config
 * table, and caches what it finds there. execute relies on it to recover values whose rows it has
 * just deleted.
 */
package com.ixlevan.qqq.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.contentprovider.DBContentProvider;
import com.ixlevan.qqq.network.HttpConnectionCallback;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;

import org.json.JSONObject;

public class LoginCallBack implements HttpConnectionCallback {

	Context context;
	ContentResolver cResolver;
	/**
	 * Broadcast action for the outcome; when it is null or empty, no broadcast is sent on either
	 * the success or the failure path.
	 */
	String actionStr;
	
	public LoginCallBack(Context c, String action) {
		super();
		this.context = c;
		cResolver = context.getContentResolver();
		this.actionStr = action;
	}
	
	@Override
	public void execute(String jsonData) {
		try {
			// Malformed jsonData makes this constructor throw, which lands in the catch block and
			// reports AppContext.No.
			JSONObject obj = new JSONObject(jsonData);
			String login = JSONUtil.getStringValue(obj, "login");
			// The match ignores case; any other value skips all storage but still reaches the
			// broadcast below.
			if (AppContext.Yes.equalsIgnoreCase(login)) {
				String userId = JSONUtil.getStringValue(obj, "userId");
				String token = JSONUtil.getStringValue(obj, "token");
				String validTo = JSONUtil.getStringValue(obj, "validTo");
				String logoId = JSONUtil.getStringValue(obj, "userLogoId");
				String nickName = JSONUtil.getStringValue(obj, "userName");
				String userType = JSONUtil.getStringValue(obj, "userType");
				String acctType = JSONUtil.getStringValue(obj, "acctType");
				String acctId = JSONUtil.getStringValue(obj, "acctId");
				String thirdAppId = JSONUtil.getStringValue(obj, "thirdAppId");
				String accreditedInd = JSONUtil.getStringValue(obj, "accreditedInd");
				String creditAmount = JSONUtil.getStringValue(obj, "creditAmount");
				String activeLevel = JSONUtil.getStringValue(obj, "activeLevel");
				String mobileNum = JSONUtil.getStringValue(obj, "mobileNum");
				String developVersion = JSONUtil.getStringValue(obj, "developVersion");
				String url = JSONUtil.getStringValue(obj, "url");
				String forceUpdate = JSONUtil.getStringValue(obj, "forceUpdate");
				String totalSize = JSONUtil.getStringValue(obj, "totalSize");
				String createUser = JSONUtil.getStringValue(obj, "createUser");
				
				// hasPlan is refreshed only for person accounts; for other account types, whatever
				// appParam already held stays in place.
				if (AppContext.AcctType_Person.equalsIgnoreCase(acctType)) {
					String hasPlan = JSONUtil.getStringValue(obj, "hasPlan");
					QQQApplication.getInstance().appParam.put("hasPlan", hasPlan);
				}
				QQQApplication.getInstance().appParam.put(AppContext.Config_UserId, userId);
				QQQApplication.getInstance().appParam.put(AppContext.Config_UserType, userType);
				QQQApplication.getInstance().appParam.put(AppContext.Config_Token, token);
				QQQApplication.getInstance().appParam.put(AppContext.Config_Token_Valid_To, validTo);
				QQQApplication.getInstance().appParam.put(AppContext.Config_AcctType, acctType);
				QQQApplication.getInstance().appParam.put(AppContext.Config_ThirdAppId, thirdAppId);
				QQQApplication.getInstance().appParam.put("createUser", createUser);
				QQQApplication.getInstance().appParam.put("acctId", acctId);
				QQQApplication.getInstance().appParam.put("accreditedInd", accreditedInd);
				QQQApplication.getInstance().appParam.put("mobileNum", mobileNum);
				// Empty or null fields get defaults here: an empty creditAmount is stored as "0",
				// activeLevel as "1", userLogoId as "0" and developVersion as "1".
				QQQApplication.getInstance().appParam.put("creditAmount", StringUtil.isNullOrEmpty(creditAmount) ? "0" : creditAmount);
				QQQApplication.getInstance().appParam.put("activeLevel", StringUtil.isNullOrEmpty(activeLevel) ? "1" : activeLevel);
				QQQApplication.getInstance().appParam.put("userLogoId", StringUtil.isNullOrEmpty(logoId) ? "0" : logoId);
				QQQApplication.getInstance().appParam.put("developVersion", StringUtil.isNullOrEmpty(developVersion) ? "1" : developVersion);
				QQQApplication.getInstance().appParam.put("url", url);
				QQQApplication.getInstance().appParam.put("forceUpdate", forceUpdate);
				QQQApplication.getInstance().appParam.put("totalSize", totalSize);
				
				// Each delete removes every config row with that name, so the inserts below leave
				// one row per name. The password row is deleted as well and is written back
				// further down only for mobile users.
				cResolver.delete(DBContentProvider.CONTENT_CONFIG_URI, DBContentProvider.Config_Column_name+"='"+AppContext.Config_UserId+"'", null);
				cResolver.delete(DBContentProvider.CONTENT_CONFIG_URI, DBContentProvider.Config_Column_name+"='"+AppContext.Config_UserType+"'", null);
				cResolver.delete(DBContentProvider.CONTENT_CONFIG_URI, DBContentProvider.Config_Column_name+"='"+AppContext.Config_Token+"'", null);
				cResolver.delete(DBContentProvider.CONTENT_CONFIG_URI, DBContentProvider.Config_Column_name+"='"+AppContext.Config_Token_Valid_To+"'", null);
				cResolver.delete(DBContentProvider.CONTENT_CONFIG_URI, DBContentProvider.Config_Column_name+"='"+AppContext.Config_Password+"'", null);
				cResolver.delete(DBContentProvider.CONTENT_CONFIG_URI, DBContentProvider.Config_Column_name+"='"+AppContext.Config_AcctType+"'", null);
				cResolver.delete(DBContentProvider.CONTENT_CONFIG_URI, DBContentProvider.Config_Column_name+"='"+AppContext.Config_ThirdAppId+"'", null);
				
				// One ContentValues is reused; every block puts both the name and the value key,
				// which replaces the previous pair before each insert.
				ContentValues cv = new ContentValues();
				cv.put(DBContentProvider.Config_Column_name, AppContext.Config_UserId);
				// getConfigValue finds userId in appParam, where it was stored above, so the row
				// deleted a moment ago does not matter. Only an empty userId sends the lookup to
				// the table, where no row is left.
				cv.put(DBContentProvider.Config_Column_value, this.getConfigValue(AppContext.Config_UserId));
				cResolver.insert(DBContentProvider.CONTENT_CONFIG_URI, cv);
				
				cv.put(DBContentProvider.Config_Column_name, AppContext.Config_UserType);
				cv.put(DBContentProvider.Config_Column_value, userType);
				cResolver.insert(DBContentProvider.CONTENT_CONFIG_URI, cv);
				
				cv.put(DBContentProvider.Config_Column_name, AppContext.Config_Token);
				cv.put(DBContentProvider.Config_Column_value, token);
				cResolver.insert(DBContentProvider.CONTENT_CONFIG_URI, cv);
				
				cv.put(DBContentProvider.Config_Column_name, AppContext.Config_Token_Valid_To);
				cv.put(DBContentProvider.Config_Column_value, validTo);
				cResolver.insert(DBContentProvider.CONTENT_CONFIG_URI, cv);
				
				cv.put(DBContentProvider.Config_Column_name, AppContext.Config_AcctType);
				cv.put(DBContentProvider.Config_Column_value, acctType);
				cResolver.insert(DBContentProvider.CONTENT_CONFIG_URI, cv);
				
				cv.put(DBContentProvider.Config_Column_name, AppContext.Config_ThirdAppId);
				cv.put(DBContentProvider.Config_Column_value, thirdAppId);
				cResolver.insert(DBContentProvider.CONTENT_CONFIG_URI, cv);
				
				// The nickname is kept in memory only and is not written to the config table.
				QQQApplication.getInstance().appParam.put(AppContext.User_NickName, nickName);
				
				
				if (AppContext.UserType_Mobile.equalsIgnoreCase(userType)) {
					// The password row was deleted above, so this value can only come from
					// appParam. If appParam holds no password, the table lookup finds nothing and
					// no password row is written back.
					if (StringUtil.isNotEmpty(this.getConfigValue(AppContext.Config_Password))) {
						cv.put(DBContentProvider.Config_Column_name, AppContext.Config_Password);
						cv.put(DBContentProvider.Config_Column_value, this.getConfigValue(AppContext.Config_Password));
						cResolver.insert(DBContentProvider.CONTENT_CONFIG_URI, cv);
					}
				}
				
				Log.d("LoginCallBack", "OK");
			}
			// Sent after both an accepted and a refused login, carrying the server's login value
			// so the receiver can tell the two apart.
			if (!StringUtil.isNullOrEmpty(actionStr)) {
				Intent intent = new Intent();
				intent.setAction(actionStr);
				intent.putExtra("login", login);
				context.sendBroadcast(intent);
			}
			
		} catch (Exception e) {
			Log.e("loginFail",String.valueOf(e.getMessage()));
			if (!StringUtil.isNullOrEmpty(actionStr)) {
				Log.d("callback", "333   "+actionStr);
				Intent intent = new Intent();
				intent.setAction(actionStr);
				intent.putExtra("login", AppContext.No);
				context.sendBroadcast(intent);
			}
		}
	}
	
	/**
	 * Returns the in-memory value when it is non-empty; otherwise it queries the config table by
	 * name and caches any value found. With no row, the result is whatever appParam held, or an
	 * empty string when appParam is null.
	 */
	public String getConfigValue(String configName) {
		String val = "";
		if (QQQApplication.getInstance().appParam != null) {
			val = QQQApplication.getInstance().appParam.get(configName);
			if (!StringUtil.isNullOrEmpty(val)) {
				return val;
			}
		}
		String[] projection = {DBContentProvider.KEY_ID,
								DBContentProvider.Config_Column_name,
								DBContentProvider.Config_Column_value};
		String selection = DBContentProvider.Config_Column_name +"=?";
		String[] selectArgs = {configName};
		Cursor cr = cResolver.query(DBContentProvider.CONTENT_CONFIG_URI, projection, selection, selectArgs, null);
		// moveToFirst is false for an empty result; if several rows share the name, only the first
		// is read.
		if (cr != null && cr.moveToFirst()) {
			val = cr.getString(cr.getColumnIndex(DBContentProvider.Config_Column_value));
			QQQApplication.getInstance().appParam.put(configName, val);
			
		}
		if (cr != null) {
			cr.close();
		}
		return val;
	}

}
