/*
 * Activity holding behaviour shared by the app's screens. On create it records the network type,
 * starts an AMap location client, and picks a writable folder. Location results come back through
 * LocationHandler; when the user is logged in, it rewrites the GPS rows in the config table and,
 * for person accounts, posts them to the server. Login state comes from isLogin, which reads the
 * token and its expiry through getConfigValue; getConfigValue checks QQQApplication.appParam first
 * and then the config content provider. onResume registers two HTTP error receivers only when
 * logged in, and onPause unregisters them. The class also has helpers for group-chat maxId rows,
 * popups, loading dialogs, the keyboard, cropping and ImageView drawing caches.
 */
package com.ixlevan.qqq.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.contentprovider.DBContentProvider;
import com.ixlevan.qqq.listener.MyLocationListener;
import com.ixlevan.qqq.network.HttpConnectionCallback;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.QQQUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取定位信息,显示登陆状态等
 */
public class LocationNetWorkActivity extends FragmentActivity {

	/**
	 * Static, so each onCreate that builds a client replaces the listener held here, and code
	 * without an activity reference can still reach it.
	 */
	public static MyLocationListener locListener;
	
	/**
	 * Created in onCreate and released in onDestroy or on a confirmed exit; the null check in
	 * onCreate stops a second client from starting for the same instance.
	 */
	private AMapLocationClient locationClient = null;
	private AMapLocationClientOption locationOption = null;
	
	/**
	 * Set only by getScreenParameter; these stay zero until that method is called.
	 */
	public int screenWidth;
	public int screenHeight;
	public float density;
	public ContentResolver cResolver;
	/**
	 * Cursor shared by getConfigValue and getGroupChatInfo; each sets it to null after closing,
	 * and onDestroy closes one still open.
	 */
	public Cursor cr;
	public boolean networkInd = false;
	public boolean wifiInd = false;
	public boolean mobileNetWorkInd = false;
	public Fragment currentFg;
	public FragmentManager fgManager;
	public FragmentTransaction fgTransaction;
	/**
	 * Compared with NewMainActivity.class in onKeyDown to choose between finishing this screen and
	 * asking before leaving the app.
	 */
	public Class<?> currentActivity;
	/**
	 * Dismissed and cleared by closeProcessingDialog, which both error receivers call.
	 */
	public Dialog processingDialog;
	public PopupWindow mPopupWindow;
	public static SimpleDateFormat sdf = new SimpleDateFormat(AppContext.Date_Format_Date);
	/**
	 * Used by isLogin to parse the token expiry stored under Config_Token_Valid_To.
	 */
	public static SimpleDateFormat sdf_dttm = new SimpleDateFormat(AppContext.DateTime_Format);
	NetworkReceiver networkReceiver;
	ServerStatusReceiver statusReceiver;

	/**
	 * Request codes for startActivityForResult; within this class only PHOTO_REQUEST_CUT is used,
	 * by crop.
	 */
	public static int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
	public static int PHOTO_REQUEST_CAMERA = 3;// 从相机中选择
	public static int PHOTO_REQUEST_CUT = 4;// 从相册/相机中获取的图片进行裁剪
	public static int PHOTO_REQUEST_PUBLISH_GALLERY = 2;// 发布页-从相册中选择
	public static int PHOTO_REQUEST_PUBLISH_CAMERA = 3;// 发布页-从相机中选择
	public static int ADDRESS_REQUEST_FOR_PUBLISH = 1;// 发布页选择地址
	public static int ADDRESS_REQUEST_FOR_NEWREG = 1;// 注册时选择地址
	public static int ADDRESS_REQUEST_FOR_INTREREST = 2;// 注册\发布页时选择感兴趣的地址地址
	public static int ADDRESS_REQUEST_FOR_PLACE = 1;// 个人设置选择地址

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		Log.d("LocationNetWorkActivity", "create...");
		// Must be set before getWritableFolder and every config query, since they all go through
		// this resolver.
		cResolver = this.getContentResolver();
		
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when nothing is connected; then all three flags stay false and only the toast is
		// shown.
		NetworkInfo ninfo = cm.getActiveNetworkInfo();
		if (ninfo != null) {
			networkInd = true;
			// Other network types set only networkInd. These flags are set once here and not
			// updated afterwards.
			if (ninfo.getType() == ConnectivityManager.TYPE_MOBILE) {// mobile network
				mobileNetWorkInd = true;
			} else if (ninfo.getType() == ConnectivityManager.TYPE_WIFI) {
				wifiInd = true;
			}
		} else {
			Toast.makeText(this, "没有网络？你是不是去外太空旅游了？", Toast.LENGTH_LONG).show();
		}

		// Battery_Saving mode with address lookup on, so admin areas can be filled; the interval
		// is 60 * 1000 = 60000 ms between fixes.
		if (locationClient == null) {
			locationClient = new AMapLocationClient(getApplicationContext());
			locationOption = new AMapLocationClientOption();
			locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
			locationOption.setNeedAddress(true);
			// 设置定位间隔,单位毫秒
			locationOption.setInterval(60 * 1000);
			// 地址和位置信息监听器
			locListener = new MyLocationListener(new LocationHandler(this, "location"),getApplicationContext());
			locationClient.setLocationListener(locListener);
			// 设置定位参数
			locationClient.setLocationOption(locationOption);
			// 启动定位
			locationClient.startLocation();
		}

		// Runs after cResolver is set, because it queries the media store through it.
		getWritableFolder();

	}

	@SuppressWarnings("rawtypes")
	static class LocationHandler extends Handler {
		WeakReference<LocationNetWorkActivity> mActivityReference;
		String type;

		@SuppressWarnings("unchecked")
		LocationHandler(LocationNetWorkActivity activity, String t) {
			mActivityReference = new WeakReference<LocationNetWorkActivity>(activity);
			type = t;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			final LocationNetWorkActivity activity = mActivityReference.get();
			// Any exception, such as a JSON parse error or a wrong type in msg.obj, is logged and
			// the message is ignored.
			try {
				if (activity != null) {
					if ("location".equalsIgnoreCase(type)) {
						String recode = (String) msg.obj;
						Log.d("Location_LocHandler", recode);
						// Only a success code stores anything. The location itself is read from
						// the gps fields of QQQApplication, not from the message.
						if (AppContext.Success.equalsIgnoreCase(recode)) {

							// isLogin reads the token from config; when it returns false, nothing
							// is saved or sent.
							if (!activity.isLogin()) {
								return;
							}

							Log.d("LocationNetWorkActivity", "save new location");
							// Each key's rows are deleted before the insert below, so the table
							// keeps at most one row per GPS key written here.
							activity.cResolver.delete(DBContentProvider.CONTENT_CONFIG_URI, "name='" + AppContext.GPS_Country + "'", null);
							activity.cResolver.delete(DBContentProvider.CONTENT_CONFIG_URI, "name='" + AppContext.GPS_AdminLevel1 + "'", null);
							activity.cResolver.delete(DBContentProvider.CONTENT_CONFIG_URI, "name='" + AppContext.GPS_AdminLevel2 + "'", null);
							activity.cResolver.delete(DBContentProvider.CONTENT_CONFIG_URI, "name='" + AppContext.GPS_AdminLevel3 + "'", null);
							activity.cResolver.delete(DBContentProvider.CONTENT_CONFIG_URI, "name='" + AppContext.GPS_AdminLevel4 + "'", null);
							activity.cResolver.delete(DBContentProvider.CONTENT_CONFIG_URI, "name='" + AppContext.GPS_AdminLevel5 + "'", null);

							// One ContentValues object is reused, and each pair of puts overwrites
							// name and value before the next insert. The country is stored as it
							// is, while a null admin level is stored as an empty string.
							ContentValues cv = new ContentValues();
							cv.put("name", AppContext.GPS_Country);
							cv.put("value", QQQApplication.getInstance().gps_country);
							activity.cResolver.insert(DBContentProvider.CONTENT_CONFIG_URI, cv);

							cv.put("name",AppContext.GPS_AdminLevel1);
							cv.put("value",QQQApplication.getInstance().gps_adminAreaLevel1 == null ? "" : QQQApplication.getInstance().gps_adminAreaLevel1);
							activity.cResolver.insert(DBContentProvider.CONTENT_CONFIG_URI, cv);

							cv.put("name",AppContext.GPS_AdminLevel2);
							cv.put("value",QQQApplication.getInstance().gps_adminAreaLevel2 == null ? "" : QQQApplication.getInstance().gps_adminAreaLevel2);
							activity.cResolver.insert(DBContentProvider.CONTENT_CONFIG_URI, cv);

							cv.put("name",AppContext.GPS_AdminLevel3);
							cv.put("value",QQQApplication.getInstance().gps_adminAreaLevel3 == null ? "" : QQQApplication.getInstance().gps_adminAreaLevel3);
							activity.cResolver.insert(DBContentProvider.CONTENT_CONFIG_URI, cv);

							cv.put("name",AppContext.GPS_AdminLevel4);
							cv.put("value",QQQApplication.getInstance().gps_adminAreaLevel4 == null ? "" : QQQApplication.getInstance().gps_adminAreaLevel4);
							activity.cResolver.insert(DBContentProvider.CONTENT_CONFIG_URI, cv);

							cv.put("name",AppContext.GPS_AdminLevel5);
							cv.put("value",QQQApplication.getInstance().gps_adminAreaLevel5 == null ? "" : QQQApplication.getInstance().gps_adminAreaLevel5);
							activity.cResolver.insert(DBContentProvider.CONTENT_CONFIG_URI, cv);

							// The account type comes from appParam; isLogin has just called
							// getConfigValue(Config_AcctType), which caches the value there when
							// the table has it.
							if (AppContext.AcctType_Person.equalsIgnoreCase(QQQApplication.getInstance().appParam.get(AppContext.Config_AcctType))) {
								// Numbers are made into strings by concatenation, and null admin
								// levels are passed as they are. The callback only logs the
								// response.
								String url = AppContext.URL_Host + "sendMylocation";
								HttpConnectionUtil conn = new HttpConnectionUtil(activity);
								Map<String, String> params = new HashMap<String, String>();
								params.put("country",QQQApplication.getInstance().gps_country);
								params.put("adminAreaLevel1",QQQApplication.getInstance().gps_adminAreaLevel1);
								params.put("adminAreaLevel2",QQQApplication.getInstance().gps_adminAreaLevel2);
								params.put("adminAreaLevel3",QQQApplication.getInstance().gps_adminAreaLevel3);
								params.put("adminAreaLevel4",QQQApplication.getInstance().gps_adminAreaLevel4);
								params.put("adminAreaLevel5",QQQApplication.getInstance().gps_adminAreaLevel5);
								params.put("fullAddress",QQQApplication.getInstance().gps_fullAddress);
								params.put("latitude", ""+ QQQApplication.getInstance().gps_Latitude);
								params.put("longitude",""+ QQQApplication.getInstance().gps_Longitude);
								params.put("altitude", ""+ QQQApplication.getInstance().gps_Altitude);
								conn.asyncConnect(url, HttpConnectionUtil.POST, params,
										new HttpConnectionCallback() {
											@Override
											public void execute(String response) {
												Log.d("sendLocation", response);
											}
								});
							}
						}

					} else {
						// 获取app_id\app_secret
						String resp = (String) msg.obj;
						// Otherwise the response is parsed as a JSON array of objects with
						// paramName and paramVal; NO_Data_Found leaves the static ids as they
						// were.
						if (!AppContext.NO_Data_Found.equalsIgnoreCase(resp)) {
							JSONArray list = new JSONArray(resp);
							for (int i = 0; i < list.length(); i++) {
								JSONObject jo = (JSONObject) list.get(i);
								String name = jo.getString("paramName");
								String val = jo.getString("paramVal");
								// Names match without regard to case. QQAppKey and
								// SinaWeiBoAppSecret are recognised but not kept, and other names
								// are skipped.
								if ("WXAppID".equalsIgnoreCase(name)) {
									QQQApplication.WX_APP_ID = val;
								} else if ("WXAppSecret".equalsIgnoreCase(name)) {
									QQQApplication.WX_AppSecret = val;
								} else if ("QQAppID".equalsIgnoreCase(name)) {
									QQQApplication.QQ_APP_ID = val;
								} else if ("QQAppKey".equalsIgnoreCase(name)) {
									// 不保存
								} else if ("SinaWeiBoAppID".equalsIgnoreCase(name)) {
									QQQApplication.SinaWeiBo_APP_ID = val;
								} else if ("SinaWeiBoAppSecret".equalsIgnoreCase(name)) {
									// 不保存
								}
							}

						}
					}
				}
			} catch (Exception e) {
				Log.e("LocationNetWorkActivity", "handleMessage failed", e);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("LocationNetWorkActivity", "onResume...");

		// Together with the nulling in onPause, this null check gives one registration per resume.
		// If the user is not logged in at resume time, nothing is registered until a later resume.
		if (networkReceiver == null) {
			if (isLogin()) {
				Log.d("networkReceiver", "create");
				IntentFilter networkFilter = new IntentFilter();
				// errorAction broadcasts go to NetworkReceiver, which shows the error text as a
				// toast.
				networkFilter.addAction(HttpConnectionUtil.errorAction);
				networkReceiver = new NetworkReceiver();
				registerReceiver(networkReceiver, networkFilter);
			}
		}
		
		if (statusReceiver == null) {
			if (isLogin()) {
				Log.d("statusReceiver", "create");
				IntentFilter statusFilter = new IntentFilter();
				// serverError broadcasts go to ServerStatusReceiver, which sends the user back to
				// login on code 0001.
				statusFilter.addAction(HttpConnectionUtil.serverError);
				statusReceiver = new ServerStatusReceiver();
				registerReceiver(statusReceiver, statusFilter);
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("LocationNetWorkActivity", "onPause...");
		
		hideInputKeyboard();
		
		// Each receiver is set to null after unregistering so the next onResume registers it
		// afresh; the null check skips receivers that were never registered.
		if (networkReceiver != null) {
			Log.d("networkReceiver", "unreg");
			unregisterReceiver(networkReceiver);
			networkReceiver = null;
		}
		
		if (statusReceiver != null) {
			Log.d("statusReceiver", "unreg");
			unregisterReceiver(statusReceiver);
			statusReceiver = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key's down event is handled here; every other key goes straight to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// On any screen other than NewMainActivity, back just finishes this screen; on that
			// screen, a dialog asks before the app exits.
			if (currentActivity != NewMainActivity.class) {
				this.finish();
				return super.onKeyDown(keyCode, event);
			} else {
				new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle("确定要退出氢气球？")
						.setPositiveButton("是的，退出", new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								// The exit order is: stop location, delete temp and cache files,
								// clear the image memory cache, call QQQApplication.exit, bring
								// the home screen to the front, wait, then kill the package's
								// background processes and this process.
								if (locationClient != null) {
									locationClient.onDestroy();
									locationClient = null;
									locationOption = null;
								}
								QQQUtil.deleteAllTempFile();
								QQQUtil.deleteAllCacheTempFile();
								ImageLoader.getInstance().clearMemoryCache();
								QQQApplication.exit();

								Intent intent = new Intent(Intent.ACTION_MAIN);
								intent.addCategory(Intent.CATEGORY_HOME);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);

								try {
									// Blocks the UI thread for 1000 ms before the kill calls
									// below.
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									// dummy catch
								}

								ActivityManager activityMgr = (ActivityManager) LocationNetWorkActivity.this.getSystemService(Context.ACTIVITY_SERVICE);
								activityMgr.killBackgroundProcesses(LocationNetWorkActivity.this.getPackageName());

								android.os.Process.killProcess(android.os.Process.myPid());
								System.exit(0);
							}

						}).setNegativeButton("不", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
				// Returning true consumes the key, so the activity stays open while the dialog is
				// showing.
				return true;
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.e("LocationNetWorkActivity", "onStop() release ImageLoaderMemory cache");
		// Runs on every stop, so images held only in the memory cache must be loaded again when
		// the screen returns.
		ImageLoader.getInstance().clearMemoryCache();
	}

	@Override
	protected void onDestroy() {
		Log.d("onDestory", "......");
		super.onDestroy();
		// Closes the shared cursor if a query left it open.
		if (cr != null) {
			cr.close();
			cr = null;
		}
		if (locationClient != null) {
			locationClient.onDestroy();
			locationClient = null;
			locationOption = null;
		}
		ImageLoader.getInstance().clearMemoryCache();
		System.gc();
	}

	/**
	 * Must be called before screenWidth, screenHeight or density are read. For example, a 1080 by
	 * 1920 display at density 3.0 sets them to 1080, 1920 and 3.0.
	 */
	public void getScreenParameter() {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		density = dm.density;
		Log.d("screen", "w=" + screenWidth + ", h=" + screenHeight + ", d="	+ density);
	}

	// 获取一次系统目录，供之后使用
	public void getWritableFolder() {
		if (!StringUtil.isNotEmpty(QQQApplication.RootPath)) {
			if (QQQApplication.ExternalSDInstalled == false) {
				Log.d("base", "no sd");
				Cursor mCursor = cResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
				if (mCursor.moveToNext()) {
					String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
					if (0 == 0) {
						Log.d("FirstImageFullPath", path);
						File pf = new File(path).getParentFile();
						Log.d("imgpath", pf.getPath());
						// Stops at the root "/" or at the first ancestor whose path no longer
						// contains "DCIM"; that test is case-sensitive, unlike the comparison with
						// "/".
						while (!pf.getPath().equalsIgnoreCase("/")&& pf.getPath().contains("DCIM")) {
							pf = pf.getParentFile();
						}
						Log.d("imgpath2", pf.getPath());
						File QQQRoot = new File(pf.getAbsolutePath(),"QQQ");
						File aMapRoot = new File(pf.getAbsolutePath(),"amap");
						if (!QQQRoot.exists()) {
							QQQRoot.mkdirs();
						}
						if (!aMapRoot.exists()) {
							aMapRoot.mkdirs();
						}

						// ImageRootPath is built as a string, and imgDir below is made with File;
						// both name the same QQQ/image folder.
						QQQApplication.RootPath = QQQRoot.getAbsolutePath();
						QQQApplication.ImageRootPath = QQQApplication.RootPath + "/image";
						QQQApplication.MapPath = aMapRoot.getAbsolutePath();

						File imgDir = new File(QQQRoot, "image");
						if (!imgDir.exists()) {
							imgDir.mkdirs();
						}
					}
				}
				Log.d("QQQRootPath", QQQApplication.RootPath);
				Log.d("QQQRootPathImage", QQQApplication.ImageRootPath);
				Log.d("QQQRootPathMap", QQQApplication.MapPath);
				mCursor.close();
			} else {
				Log.d("base", "have sd ");
			}
		}
	}

	/**
	 * 系统配置参数表
	 * 
	 * @param configName
	 *            the config name
	 * @return string
	 */
	public String getConfigValue(String configName) {
		// Lookup order is the appParam memory cache, then the config table by name; a value found
		// in the table is cached. An empty cached value also falls through to the table, and a
		// missing name gives "" with nothing cached, so the result is never null.
		String val = "";

		// 先从内存读取
		if (QQQApplication.getInstance().appParam != null) {
			val = QQQApplication.getInstance().appParam.get(configName);
			if (StringUtil.isNotEmpty(val)) {
				return val == null ? "" : val;
			}
		}

		String[] projection = { "_id", "name", "value" };
		String selection = "name=?";
		String[] selectArgs = { configName };

		// The cursor is closed once its value has been read.
		cr = cResolver.query(DBContentProvider.CONTENT_CONFIG_URI, projection, selection, selectArgs, null);
		if (cr != null && cr.moveToFirst()) {
			val = cr.getString(cr.getColumnIndex("value"));
			QQQApplication.getInstance().appParam.put(configName, val);
		}
		if (cr != null) {
			cr.close();
			cr = null;
		}

		return val == null ? "" : val;

	}

	/**
	 * 删除记录,参数为空时删除全部
	 * 
	 * @param group
	 * @param type
	 */
	public void deleteGroupChat(String group, String type) {
		// Both arguments are trimmed first. If either is empty after trimming, every group-chat
		// row is deleted, as the javadoc says.
		group = StringUtil.trim(group);
		type = StringUtil.trim(type);

		if (!StringUtil.isNullOrEmpty(group) && !StringUtil.isNullOrEmpty(type)) {
			String selection = "groupId=? and  type=?";
			String[] selectArgs = { group, type };
			cResolver.delete(DBContentProvider.GroupChat_CONFIG_URI, selection, selectArgs);
			Log.d("deleteGroupChat", group + "-" + type);
		} else {
			cResolver.delete(DBContentProvider.GroupChat_CONFIG_URI, "", null);
			Log.d("deleteGroupChat", "all");
		}
	}

	/**
	 * 插入maxId数据
	 * 
	 * @param group
	 * @param type
	 * @param val
	 */
	public void insertGroupChat(String group, String type, String val) {
		// A row is inserted only when group, type and value are all non-empty after trimming;
		// otherwise the call does nothing.
		group = StringUtil.trim(group);
		type = StringUtil.trim(type);
		val = StringUtil.trim(val);

		if (!StringUtil.isNullOrEmpty(group) && !StringUtil.isNullOrEmpty(type) && !StringUtil.isNullOrEmpty(val)) {

			ContentValues cv = new ContentValues();
			cv.put("groupId", group);
			cv.put("type", type);
			cv.put("value", val);
			cResolver.insert(DBContentProvider.GroupChat_CONFIG_URI, cv);
			Log.d("insertGroupChat", group + ":" + type + ":" + val);

		}

	}

	/**
	 * Returns the maxId of the first row that getGroupChatInfo finds. It returns "0" when either
	 * argument is empty, when no row matches, or when the lookup returned null because of an
	 * error.
	 */
	public String getGroupChatMaxId(String group, String type) {

		if (StringUtil.isNotEmpty(group) && StringUtil.isNotEmpty(type)) {

			List<JSONObject> list = getGroupChatInfo(group, type);

			if (list != null && list.size() > 0) {

				return JSONUtil.getStringValue(list.get(0), "maxId");

			}
		}

		return "0";

	}

	/**
	 * Trims both arguments; if either is then empty, all rows are read. Each row becomes a JSON
	 * object whose maxId key holds the value column, alongside group and type.
	 */
	public List<JSONObject> getGroupChatInfo(String group, String type) {
		group = StringUtil.trim(group);
		type = StringUtil.trim(type);
		String[] projection = { "_id", "groupId", "type", "value" };
		if (StringUtil.isNotEmpty(group) && StringUtil.isNotEmpty(type)) {
			String selection = "groupId=? and type=?";
			String[] selectArgs = { group, type };
			cr = cResolver.query(DBContentProvider.GroupChat_CONFIG_URI,
					projection, selection, selectArgs, null);
		} else {
			cr = cResolver.query(DBContentProvider.GroupChat_CONFIG_URI,
					projection, null, null, null);
		}

		List<JSONObject> result = new ArrayList<JSONObject>();
		try {
			if (cr != null) {
				// On an empty cursor, moveToFirst leaves isAfterLast true, so the loop is skipped
				// and an empty list is returned.
				cr.moveToFirst();
				while (!cr.isAfterLast()) {
					String groupValue = cr.getString(cr
							.getColumnIndex("groupId"));
					String typeValue = cr.getString(cr.getColumnIndex("type"));
					String value = cr.getString(cr.getColumnIndex("value"));
					JSONObject json = new JSONObject();
					json.put("group", groupValue);
					json.put("type", typeValue);
					json.put("maxId", value);
					result.add(json);
					cr.moveToNext();
				}
			} else {
				Log.d("groupchat", "nofound");
			}
			cr.close();
			cr = null;
		} catch (Exception e) {
			// On any failure the cursor is closed and null is returned rather than a partial list;
			// getGroupChatMaxId reads null as "0".
			if (cr != null) {
				cr.close();
				cr = null;
			}
			e.printStackTrace();
			return null;
		}
		Log.d("groupchat", "found" + result.size());
		return result;
	}

	/**
	 * 关闭poupWindow
	 */
	public View.OnClickListener closePopup = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			closePopup();
		}

	};

	public void closePopup() {
		// Dismisses the popup and clears the field, so later calls do nothing until a new popup is
		// assigned.
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
	}

	/**
	 * 是否已登陆且登陆未过期
	 */
	public boolean isLogin() {

		// True only when the token is non-empty and Config_Token_Valid_To parses with sdf_dttm to
		// a time later than now. For example, an expiry one hour ahead gives true, while a past or
		// unparseable expiry gives false.
		String token = getConfigValue(AppContext.Config_Token);

		if (StringUtil.isNotEmpty(token)) {
			String validTo = getConfigValue(AppContext.Config_Token_Valid_To);
			if (StringUtil.isNotEmpty(validTo)) {
				try {
					Log.d("LocationNetWorkActivity", "validTo " + validTo);
					Date toDt = sdf_dttm.parse(validTo);
					if (Calendar.getInstance().getTimeInMillis() < toDt.getTime()) {
						Log.d("LocationNetWorkActivity", "isLogin?  true");
						// The results are discarded; these calls load user id and account type
						// into appParam, so later reads such as the account check in
						// LocationHandler come from memory.
						getConfigValue(AppContext.Config_UserId);
						getConfigValue(AppContext.Config_AcctType);
						
						return true;
					}
				} catch (Exception e) {
					Log.e(" ", e.getMessage());
					e.printStackTrace();
				}
			}
		}
		Log.d("LocationNetWorkActivity", "isLogin?  false");
		return false;
	}

	/**
	 * Every broadcast closes the loading dialog, but only error "0001" (trimmed, in any case)
	 * shows the toast, opens LoginOrRegisterActivity and finishes this screen.
	 */
	class ServerStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			closeProcessingDialog();
			String error = intent.getStringExtra("error");
			if (StringUtil.isNotEmpty(error)) {
				if ("0001".equalsIgnoreCase(error.trim())) {
					Toast.makeText(context, "您的账号异常，请重新登陆", Toast.LENGTH_SHORT)
							.show();
					Intent i = new Intent(getApplicationContext(),	LoginOrRegisterActivity.class);
					startActivity(i);
					finish();
				}
			}
		}

	}

	
	/**
	 * Unlike ServerStatusReceiver, this one closes the dialog and shows the error text only when
	 * the error extra is non-empty.
	 */
	class NetworkReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String error = intent.getStringExtra("error");
			if (StringUtil.isNotEmpty(error)) {
				closeProcessingDialog();
				Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
			}
		}
	}

	
	/**
	 * Static, so it can be used without an activity. The dialog is returned unshown; the caller
	 * shows it and can keep it in processingDialog so the error receivers can close it.
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.load_dialog, null);// 得到加载view
		// Only the inner dialog_view layout becomes the dialog's content, and the animation is
		// started before the dialog is shown.
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
		ImageView loadingImage = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字
		// 加载动画
		Animation loadingAnimation = AnimationUtils.loadAnimation(
				context, R.anim.loading_animation);
		// 使用ImageView显示动画
		loadingImage.startAnimation(loadingAnimation);
		tipTextView.setText(msg);// 设置加载信息

		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog

		loadingDialog.setCancelable(true);// 可以用“返回键”取消
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
		return loadingDialog;
	}

	public void closeProcessingDialog() {
		if (processingDialog != null) {
			processingDialog.dismiss();
			processingDialog = null;
		}
	}

	/**
	 * 隐藏键盘
	 */
	public void hideInputKeyboard() {
		// peekDecorView gives null when the window has no decor yet; then nothing is hidden.
		View view = this.getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputmanger != null) {
				inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	/**
	 * 请求第三方APPID
	 */
	public void getAppIDForThirdApp() {
		// Sends a request only while WX_APP_ID is empty. The noNeedLogin flag goes with the
		// request, and the response reaches a LocationHandler of type "appid", which fills the
		// static ids.
		if (!StringUtil.isNotEmpty(QQQApplication.WX_APP_ID)) {
			HttpConnectionUtil conn = new HttpConnectionUtil(this.getApplicationContext());
			Map<String, String> params = new HashMap<String, String>();
			params.put("noNeedLogin", AppContext.Yes);
			conn.asyncConnect(AppContext.URL_Host + "getAPPIDForQQWeiXinWeiBo",		HttpConnectionUtil.POST, params,
							new LocationHandler(this, "appid"));
		}
	}

	/**
	 * 裁剪图片
	 * 
	 * @param uri
	 */
	public void crop(Uri uri) {
		// Asks for a 1:1 crop scaled to 250 by 250 JPEG with face detection off. Because
		// return-data is true, the bitmap comes back in the result data under request code
		// PHOTO_REQUEST_CUT (4).
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 250);
		intent.putExtra("outputY", 250);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}
	
	/**
	 * @param vp
	 * 释放掉图片内存空间
	 */
	public void releaseListImageMemory(List<ImageView> vp) {
		// A null list does nothing; each element goes through releaseImageViewMemory.
		if (vp != null) {
			int childCount = vp.size();
			for (int i = 0; i < childCount; i++) {
				ImageView v = vp.get(i);
				releaseImageViewMemory(v);
			}
		}
	}
	
	/**
	 * @param vp
	 * 释放掉图片内存空间
	 */
	public void releaseImageMemory(ViewGroup vp) {
		// Walks the child views recursively: image views are released, nested ViewGroups are
		// descended into, and other views are skipped.
		if (vp != null) {
			int childCount = vp.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View v = vp.getChildAt(i);
				if (v instanceof ImageView || v instanceof CircleImageView) {
					releaseImageViewMemory((ImageView) v);
				} else if (v instanceof ViewGroup) {
					releaseImageMemory((ViewGroup) v);
				}
			}
		}
	}
	
	/**
	 * @param img
	 * 释放掉图片占用的空间
	 */
	public void releaseImageViewMemory(ImageView img) {
		try {
			// Acts only when a drawing cache already exists: it recycles that bitmap if it is not
			// recycled yet, then turns caching off. Exceptions are printed and ignored.
			if (img != null && img.getDrawingCache() != null) {
				img.setDrawingCacheEnabled(true);
				Bitmap bmp = img.getDrawingCache();
				if (bmp != null) {
					if (!bmp.isRecycled()) {
						bmp.recycle();
					}
					img.setDrawingCacheEnabled(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
