/*
 * Shows the installed app version and asks the server whether a newer build exists. It offers the
 * update row only when the reported build number is higher than the installed one. Tapping that
 * row opens a progress dialog and downloads an APK to a fresh path. Before the system installer is
 * launched, the file's package name and signer set are checked against the installed app. Both
 * handlers hold the activity through a weak reference, and they share download state with the rest
 * of the app through static fields on QQQApplication: newApkPath, downloadSize and stopUpgrade.
 */
package com.ixlevan.qqq.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

public class AboutActivity extends QQQActivity{

	RelativeLayout root, previous, update, usercontract;
	TextView title, updateTxt, currentVersion;
	
	//for update
	private Dialog mDownloadDialog;
	/**
	 * Created in showDownloadDialog and updated by UpgradeHandler, so they are only valid once the
	 * download dialog has been built.
	 */
	private ProgressBar mProgress;
	private TextView prate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// Records this screen in the currentActivity field inherited from QQQActivity.
		currentActivity = AboutActivity.class;
		initAllFields();
		//check update
		String url = AppContext.URL_Host+"checNewVersion";
		Map<String, String> params = new HashMap<String, String>();
		HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
		params.put("noNeedLogin", AppContext.Yes);
		// The check runs asynchronously, and its reply reaches MyHandler. Any type other than "f"
		// takes the version branch, so "v" selects version handling.
		conn.asyncConnect(url, HttpConnectionUtil.POST, params, new MyHandler(this,"v"));
	}
	
	private void initAllFields() {
		root = (RelativeLayout) findViewById(R.id.root);
		previous = (RelativeLayout)findViewById(R.id.h_back);
		title = (TextView) findViewById(R.id.h_txt);
		currentVersion = (TextView)findViewById(R.id.version_txt);
		update = (RelativeLayout)findViewById(R.id.update);
		updateTxt = (TextView)findViewById(R.id.update_txt);
		usercontract = (RelativeLayout)findViewById(R.id.usercontract);
		
		title.setText("关于氢气球");
		
		//set version
		try{
			// Any failure while reading package info is swallowed, which leaves the version view
			// with its layout text.
			PackageManager packageManager = getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			currentVersion.setText("V "+packInfo.versionName);
		}catch(Exception e){
			
		}
	
		// The update row gets no listener here; MyHandler attaches one only when a newer build is
		// reported, so the R.id.update case below is unreachable until then.
		previous.setOnClickListener(onClick);
		usercontract.setOnClickListener(onClick);
	}
	
	View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.h_back:
				finish();
				break;
			case R.id.update:
				showDownloadDialog();
				break;
			case R.id.usercontract:
				Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
				intent.putExtra("page",  "html/QQQRegPolicy.html");
				intent.putExtra("title",  "使用条款和隐私政策");
				startActivity(intent);
				break;
			}
		}
	};
	
	/**
	 * Decodes one server reply on the main thread, with type choosing between the feedback reply
	 * ("f") and the version-check reply.
	 */
	static class MyHandler extends Handler{
		WeakReference<AboutActivity> mActivityReference;
		String type;
		MyHandler(AboutActivity activity,String type){
			mActivityReference= new WeakReference<AboutActivity>(activity);
			this.type = type;
		}
		@Override
        public void handleMessage(Message msg) {
			final AboutActivity activity = mActivityReference.get();
			// If the activity has already been collected, the reply is dropped without any UI
			// change.
			if (activity != null) {
				try {
					// Only a reply whose status equals AppContext.Success shows a toast; any other
					// reply is ignored silently.
					if("f".equalsIgnoreCase(type)){
						String response = (String)msg.obj;
						JSONObject json = null;
						json = new JSONObject(response);
						if(json.has("status") && AppContext.Success.equalsIgnoreCase(json.getString("status"))){
							Toast.makeText(activity, "发送成功，再次感谢您的意见", Toast.LENGTH_SHORT).show();
						}
					}else{
						String response = (String)msg.obj;
						RespData resp = HttpConnectionUtil.parseDataStr(response);
						// A non-success status leaves updateTxt unchanged, so no update text and
						// no listener are set.
						if(AppContext.Success.equalsIgnoreCase(resp.status)){
							if(resp.body1List!=null && resp.body1List.length()>0){
								JSONObject data = resp.body1List.getJSONObject(0);
								PackageManager packageManager = activity.getPackageManager();
								PackageInfo packInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
								// The server's developVersion is a double and is compared with the
								// integer versionCode. For example, 12 against installed 11 offers
								// the update, while 11 or lower marks the row as already latest.
								double newest = JSONUtil.getDoubleValue(data, "developVersion");
								if(newest > packInfo.versionCode){
									// Both the forced and the normal update text attach the same
									// click listener; forceUpdate only changes the wording.
									if(AppContext.Yes.equalsIgnoreCase(data.getString("forceUpdate"))){
										activity.updateTxt.setText("重大升级,请立即更新!");
									}else{
										activity.updateTxt.setText("点击更新(V"+data.getString("releaseVersion")+")");
									}
									activity.update.setOnClickListener(activity.onClick);
								}else{
									activity.updateTxt.setText("已是最新");
								}
							}else{
								// Reached only when the success reply carries no body entries.
								activity.updateTxt.setText("已是最新");
							}
						}
					}
				} catch (Exception e) {
					// Malformed JSON, a missing key or a package lookup failure ends here, and the
					// row stays as it was.
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 显示软件下载对话框
	 */
	private void showDownloadDialog(){

		// 构造软件下载对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("正在下载");
		// 给下载对话框增加进度条
		final LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		View v = inflater.inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar)v.findViewById(R.id.update_progress);
		prate = (TextView)v.findViewById(R.id.prate);
		// The bar's maximum is appParam's totalSize parsed as a double and truncated to int, so
		// QQQApplication.downloadSize is measured against that same scale.
		builder.setView(v);
		
		//max
		mProgress.setMax((int)Double.parseDouble(QQQApplication.getInstance().appParam.get("totalSize")));
		
		// 取消更新
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dismissing only closes the dialog; the running download is signalled through the
				// shared static stopUpgrade flag.
				dialog.dismiss();
				//停止下载线程
				QQQApplication.stopUpgrade = true;
			}
		});
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
		Map<String, String> params = new HashMap<String, String>();
		
		// The current milliseconds go into the file name, so each attempt writes a new file. The
		// path is kept in a static field because UpgradeHandler reads it back when the status is
		// "Done".
		QQQApplication.newApkPath = QQQApplication.RootPath+"/qqq"+String.valueOf(System.currentTimeMillis())+".apk";
		params.put("filePath", QQQApplication.newApkPath);
		params.put("showDownloadProcess", AppContext.Yes);
		// The download source URL is appParam's url entry; progress and completion come back as
		// status strings to UpgradeHandler.
		conn.downloadFiles(QQQApplication.getInstance().appParam.get("url"), HttpConnectionUtil.POST, params, new UpgradeHandler(this));
	}
	
	/**
	 * Reacts to the download status strings: "Downloading" refreshes progress, "Done" verifies and
	 * installs, and anything else just closes the dialog.
	 */
	static class UpgradeHandler extends Handler {
		WeakReference<AboutActivity> mActivityReference;

		UpgradeHandler(AboutActivity activity) {
			mActivityReference = new WeakReference<AboutActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final AboutActivity activity = mActivityReference.get();
			if (activity != null) {
				String status = (String) msg.obj;
				if("Downloading".equalsIgnoreCase(status)){
					//downloading. so progress bar shall be updated.
					activity.mProgress.setProgress(QQQApplication.downloadSize);
					// Integer percent computed from the shared byte count. For example,
					// downloadSize 512 with totalSize "2048" gives 512*100/2048 = 25, shown as
					// "25%".
					activity.prate.setText((QQQApplication.downloadSize * 100) / (int)Double.parseDouble(QQQApplication.getInstance().appParam.get("totalSize"))+"%");
				}else if("Done".equalsIgnoreCase(status)){
					// 取消下载对话框显示
					activity.mDownloadDialog.dismiss();
					// 安装文件
					File apkfile = new File(QQQApplication.newApkPath);
					// The dialog is already dismissed, so a missing file simply ends the flow with
					// no message.
					if (!apkfile.exists()) {
					    return;
					}
					// A file that fails the package and signer check is deleted and never handed
					// to the installer.
					if (!matchesInstalledPackage(activity.getPackageManager(), apkfile, activity.getPackageName())) {
						apkfile.delete();
						return;
					}
					
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
					activity.startActivity(intent);
				}else{
					//download did not complete. So hide the progress dialog
					activity.mDownloadDialog.dismiss();
				}
			}
		}
	}

	/**
	 * Returns true only when the archive parses, has the same package name, and both it and the
	 * installed app report non-empty signer arrays whose sets are equal. Any exception gives
	 * false.
	 */
	private static boolean matchesInstalledPackage(PackageManager pm, File apkfile, String packageName) {
		try {
			PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || !packageName.equals(archive.packageName)
					|| archive.signatures == null || archive.signatures.length == 0) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			// The arrays are compared as sets, so order and duplicates are ignored. For example,
			// archive [A,B] and installed [B,A] match, while [A] against [A,B] does not.
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception e) {
			return false;
		}
	}
}
