/*
 * Sets up process-wide state when the Android process starts. onCreate records the installed
 * version code, can repoint the server URLs from a system property, installs the crash handler,
 * creates folders on external storage, and configures the shared image loader and its display
 * option sets. Most of this state lives in public static fields that other code reads after
 * onCreate has run, so until then they hold their initial values. activityList is a shared
 * registry of open activities that exit finishes and empties, and isApkInstalled is a standalone
 * package lookup.
 */
package com.ixlevan.qqq.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.common.AppContext;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class QQQApplication extends Application {

	/**
	 * Set to the running application at the start of onCreate, and returned by getInstance.
	 */
	public static QQQApplication instance;
	public static String OS = "android";
	public static int version = 1;
	public static boolean stopUpgrade = false;
	public static String newApkPath = "";
	public static int downloadSize = 0;
	public static IWXAPI wxapi;
	/** 微信OPEN ID **/
	public static String WX_APP_ID = "";
	public static String WX_AppSecret = "";
	/** QQ OPEN ID **/
	public static Tencent mTencent;
	public static String QQ_APP_ID = "";
	public static String QQ_SCOPE = "all";
	/** 微博WEB OPEN ID **/
	public static AuthInfo SinaWeiBo_AuthInfo;
	public static String SinaWeiBo_APP_ID = "";
	public static String SinaWeiBo_Scope = "statuses_to_me_read,email,direct_messages_read,direct_messages_write";
	public static final String SinaWeiBo_EDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
	
	
	
	/**
	 * Other code registers activities here; onCreate clears it so a fresh process starts empty,
	 * and exit finishes every non-null entry before clearing it again.
	 */
	public static List<Activity> activityList = new LinkedList<Activity>();

	public Locale defaultLocale;

	public Map<String, String> appParam = new HashMap<String, String>();
	public String mapLevel = "p";

	public double gps_Altitude = 0.0;
	public double gps_Latitude = 0.0;
	public double gps_Longitude = 0.0;
	public double gps_Accuracy = 0.0;
	public String gps_fullAddress = "";
	public String gps_country = "";
	public String gps_adminAreaLevel1 = "";
	public String gps_adminAreaLevel2 = "";
	public String gps_adminAreaLevel3 = "";
	public String gps_adminAreaLevel4 = "";
	public String gps_adminAreaLevel5 = "";
	public String gps_CityName = "";
	public String gps_detailAddress = "";

	public String selected_country = "";
	public String selected_adminAreaLevel1 = "";
	public String selected_adminAreaLevel2 = "";
	public String selected_adminAreaLevel3 = "";
	public String selected_adminAreaLevel4 = "";
	public String selected_adminAreaLevel5 = "";

	public static String Fragment_nearby = "1";
	public static String Fragment_nearby2 = "2";
	public static String Fragment_LuShu = "3";
	public static String Fragment_LocalRes = "4";
	public static String Fragment_Job = "5";
	public static String Fragment_Tip = "6";

	/**
	 * Decoded once when the class loads, using Base64.DEFAULT; malformed input would make class
	 * initialisation fail with IllegalArgumentException.
	 */
	public static final byte pubKeyBytes[] = Base64
			.decode("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDVdlDiz7a/xf6esYDEAJh/dBJZQPq+LSwMBc5HNzA+k4GSEf295fB/QAcmdDpCzkM9xxBLnxai550CW4w4vi96GMy+Ysa4GTixVHgJ3MdIsgNDRxKKWPOTrFOK8t8LG6vZMeiCaSzBDbmGuCLTuRQ+gPajAWhaANUXWA8ayLUGCwIDAQAB",
					Base64.DEFAULT);

	/**
	 * All are built in onCreate and decode bitmaps as RGB_565; optionForUser shows the userlogo
	 * drawable while loading, for empty URIs and on failure, while options and optionNoCache show
	 * gray in those cases.
	 */
	public static DisplayImageOptions options, optionForUser,optionsRounded 
	,optionNoCache;

	/**********************存储路径*****************************/
	public static String RootPath = "";
	/**
	 * These paths stay empty strings unless onCreate finds external storage mounted, and CachePath
	 * is overwritten by the image loader's cache directory in either case.
	 */
	public static String ImageRootPath = "";
	public static String MapPath = "";
	public static String CachePath = "";
	public static boolean ExternalSDInstalled = false;

	public static QQQApplication getInstance() {
		if (instance == null) {
			instance = new QQQApplication();
		}
		return instance;
	}

	@Override
	public void onCreate() {
		Log.e("QQQApplication", "onCreate....");
		// Stored before anything else, so code reached from the later steps of onCreate, such as
		// the crash handler or getInstance, sees this object.
		instance = this;
		activityList.clear();
		
		defaultLocale = Locale.getDefault();
		// A run or test points the app at its server with -Dqqq.host=host:port; the URLs are
		// built from hostIp when AppContext loads, so they are rebuilt here.
		String host = java.lang.System.getProperty("qqq.host");
		// An unset or empty property leaves the AppContext defaults alone; for example, a value of
		// h:8080 builds URL_Host from the scheme, h:8080 and the mobile/ suffix.
		if (host != null && host.length() > 0) {
			AppContext.hostIp = host;
			AppContext.URL_Host = "http://" + host + "/mobile/";
			AppContext.URL_Host_Html = "http://" + host + "/";
		}
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			// Comes from the manifest; if the lookup throws, version falls back to 1, the same as
			// its initial value.
			version = info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
			version = 1;
		}
		super.onCreate();
		
		// Installed right after super.onCreate, so crashes in the rest of this setup already reach
		// the handler, which keeps the previously installed default handler.
		QQQExceptionHandler excepHandler = QQQExceptionHandler.getInstance();
		excepHandler.init(getApplicationContext());
		String state = Environment.getExternalStorageState();
		// Only a mounted card gets folders; otherwise ExternalSDInstalled stays false and the path
		// fields stay empty.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			ExternalSDInstalled = true;
			File sdcard = Environment.getExternalStorageDirectory();
			File QQQFolder = new File(sdcard, "QQQ");
			if (!QQQFolder.exists()) {
				QQQFolder.mkdirs();
			}
			// The map folder is created at the card root beside the QQQ folder, not inside it.
			File aMapFolder = new File(sdcard, "amap");
			if (!aMapFolder.exists()) {
				aMapFolder.mkdirs();
			}
			MapPath = aMapFolder.getAbsolutePath();

			RootPath = QQQFolder.getAbsolutePath();
			CachePath = RootPath + "/" + "cache";
			ImageRootPath = RootPath + "/" + "image";

			File ImgP = new File(QQQFolder, "image");
			File cacheP = new File(QQQFolder, "cache");
			if (!ImgP.exists()) {
				ImgP.mkdirs();
			}
			if (!cacheP.exists()) {
				cacheP.mkdirs();
			}
		}
		
		Log.d("o_RootPath", RootPath);
		Log.d("o_CachePath", CachePath);
		Log.d("o_ImageRootPath", ImageRootPath);
		Log.d("o_MapPath", MapPath);
		
		// Replaces the CachePath set above; StorageUtils resolves QQQ/cache under external storage
		// when it can and otherwise may fall back to an app-owned cache directory.
		File file = StorageUtils.getOwnCacheDirectory(this, "QQQ/cache");
		CachePath = file.getAbsolutePath();
		ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(
				getApplicationContext());
		// Loader threads run two steps below normal priority, with at most four working at once.
		configBuilder.threadPriority(Thread.NORM_PRIORITY - 2);
		configBuilder.threadPoolSize(4);
		configBuilder.denyCacheImageMultipleSizesInMemory();
		configBuilder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		// 50 * 1024 * 1024 is 52,428,800 bytes.
		configBuilder.diskCacheSize(50 * 1024 * 1024);
		try {
			// This explicit LRU cache supersedes the size and name generator set above; if it
			// throws IOException, an unlimited cache on the same directory is used instead, so no
			// size cap applies in that case.
			configBuilder.diskCache(new LruDiskCache(file, new Md5FileNameGenerator(), 50 * 1024 * 1024));
		} catch (IOException e) {
			e.printStackTrace();
			configBuilder.diskCache(new UnlimitedDiskCache(file));
		}
		// LIFO makes the most recently requested images load first.
		configBuilder.tasksProcessingOrder(QueueProcessingType.LIFO);
		// 1024 * 1024 * 10 is 10,485,760 bytes of decoded bitmaps kept in memory.
		int memCacheSize = 1024 * 1024 * 10;
		LruMemoryCache memCahce = new LruMemoryCache(memCacheSize);
		configBuilder.memoryCache(memCahce);
		ImageLoaderConfiguration config = configBuilder.build();
		ImageLoader.getInstance().init(config);

		optionForUser = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageOnLoading(R.drawable.userlogo)
				.showImageForEmptyUri(R.drawable.userlogo)
				.showImageOnFail(R.drawable.userlogo)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.cacheInMemory(true).cacheOnDisk(true).build();
		options = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565).showImageOnLoading(R.color.gray)
		.showImageForEmptyUri(R.color.gray)
		.showImageOnFail(R.color.gray)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).cacheInMemory(true)
		.cacheOnDisk(true).build();
		// Both caches are off, so every display fetches the image again from its source.
		optionNoCache = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565).showImageOnLoading(R.color.gray)
		.showImageForEmptyUri(R.color.gray)
		.showImageOnFail(R.color.gray)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).cacheInMemory(false)
		.cacheOnDisk(false).build();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.e("QQQApplication", "onTerminate....");
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.e("QQQApplication", "onLowMemory....");
	}

	/**
	 * 退出程序 ，杀掉所有为finish 的activity
	 */
	public static void exit() {
		// The try wraps the whole loop, so an exception from one finish skips the remaining
		// activities, but the clear below still runs.
		try {
			for (int activityIndex = 0; activityIndex < activityList.size(); activityIndex++) {
				Log.d("terminate ",
						(activityIndex + 1) + " :"
								+ activityList.get(activityIndex));
				// Null entries are skipped rather than finished.
				if (activityList.get(activityIndex) != null)
					activityList.get(activityIndex).finish();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		activityList.clear();

	}

	/**
	 * Returns true only when getApplicationInfo returns without throwing; flag 0 requests no extra
	 * data.
	 */
	public static final boolean isApkInstalled(Context context, String pckName) {
		boolean installed = false;
		try {
			PackageManager pm = context.getPackageManager();
			// Only installed packages match. Any exception,
			// such as an unknown name, leaves the result false.
			pm.getApplicationInfo(pckName, 0);
			installed = true;
		} catch (Exception e) {
		}
		return installed;
	}
	
	
}
