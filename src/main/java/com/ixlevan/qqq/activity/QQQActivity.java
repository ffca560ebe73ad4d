/*
 * Base activity that other screens extend: it keeps a pending temp file path across activity
 * recreation, starts a re-login on resume when no user id is loaded in memory, and can log out by
 * clearing the stored credentials. It also runs the upgrade flow. checkUpgrade compares the server
 * version in QQQApplication.appParam with the app's own version and shows a prompt. Accepting the
 * prompt opens a progress dialog and starts the download. UpgradeHandler then updates that dialog
 * from QQQApplication.downloadSize and opens the package installer on the saved newApkPath once
 * the download reports Done.
 */
package com.ixlevan.qqq.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.common.LoginCallBack;
import com.ixlevan.qqq.contentprovider.DBContentProvider;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.util.StringUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class QQQActivity extends LocationNetWorkActivity {
    public String filterSelected = "";//过滤条件
    public LayoutInflater layoutInflater;
    public FrameLayout root;
    public JSONArray existedBody1, existedBody2, existedBody3, existedBody4, existedBody5, existedBody6;

    /**
     * Static, so one list is shared by every instance and lives as long as the process does, not
     * just one activity.
     */
    public static ArrayList<String> fileList_newName = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("QQQActivity", "oncreate...");
        // The bundle is null on a first launch, so tempFilePath is restored only when the activity
        // is recreated, under the same key written in onSaveInstanceState.
        if (savedInstanceState != null) {
            tempFilePath = savedInstanceState.getString("tempFilePath");
        }
        layoutInflater = LayoutInflater.from(this);
        // onCreate replaces all six arrays with empty ones, so none of them is null after it runs.
        existedBody1 = new JSONArray();
        existedBody2 = new JSONArray();
        existedBody3 = new JSONArray();
        existedBody4 = new JSONArray();
        existedBody5 = new JSONArray();
        existedBody6 = new JSONArray();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tempFilePath", tempFilePath);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This reads only the in-memory appParam, not the stored config; an empty value means the
        // process state holds no logged-in user.
        String userId = QQQApplication.getInstance().appParam.get(AppContext.Config_UserId);
        Log.d("QQQActivity", "onResume. userId=" + userId);
        if (StringUtil.isNullOrEmpty(userId)) {
            // An empty action string is handed on to LoginCallBack.
            reLogin("");
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                //ignore
            }

        }
    }

    /**
     * 获取当前界面所有控件    （或者父控件）
     */
    public List<View> getAllChildViews() {
        View view = this.getWindow().getDecorView();
        return getAllChildViews(view);
    }

    /**
     * Depth-first, parent before children, and the starting view itself is never included. For
     * example, decor → A(B, C) gives [A, B, C]. A view that is not a ViewGroup yields an empty
     * list.
     */
    private List<View> getAllChildViews(View view) {
        List<View> allChildren = new ArrayList<View>();
        if (view instanceof ViewGroup) {
            ViewGroup vp = (ViewGroup) view;
            for (int i = 0; i < vp.getChildCount(); i++) {
                View viewchild = vp.getChildAt(i);
                allChildren.add(viewchild);
                //遍历所有子view
                allChildren.addAll(getAllChildViews(viewchild));

            }
        }
        return allChildren;
    }


    //重新登录
    public void reLogin(String action) {
        Log.i("QQQActivity", "do_reLogin ");
        // Both values come from the persisted config rather than appParam, so a re-login can work
        // after process state is lost.
        String userType = this.getConfigValue(AppContext.Config_UserType);
        String userId = this.getConfigValue(AppContext.Config_UserId);
        // Without a stored type or id there is nothing to log in with, so the user is sent to the
        // login screen and this activity finishes.
        if (StringUtil.isNullOrEmpty(userType) || StringUtil.isNullOrEmpty(userId)) {
            Toast.makeText(getApplicationContext(), "请重新登录", Toast.LENGTH_SHORT).show();
            Intent i1 = new Intent(getApplicationContext(), LoginOrRegisterActivity.class);
            startActivity(i1);
            this.finish();
        } else {
            String password = "";
            if (AppContext.UserType_Mobile.equalsIgnoreCase(userType)) {
                password = this.getConfigValue(AppContext.Config_Password);
            }
            if (StringUtil.isNullOrEmpty(userId) || StringUtil.isNullOrEmpty(userType)) {
                Intent netIntent = new Intent(getApplicationContext(), LoginOrRegisterActivity.class);
                startActivity(netIntent);
                finish();
            } else {
                try {
                    String url = AppContext.URL_Host + "login";
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("userId", userId);
                    params.put("userType", userType);
                    // Only mobile-type users send a password, URL-encoded as UTF-8; every other
                    // user type sends an empty password.
                    if (AppContext.UserType_Mobile.equalsIgnoreCase(userType)) {
                        params.put("password", URLEncoder.encode(password, "UTF-8"));
                    } else {
                        params.put("password", "");
                    }
                    HttpConnectionUtil conn = new HttpConnectionUtil(this.getApplicationContext());
                    LoginCallBack callBack = new LoginCallBack(getApplicationContext(), action);
                    // The login request runs asynchronously, so reLogin returns before the server
                    // answers; the result is handled by LoginCallBack with the given action.
                    conn.asyncConnect(url, HttpConnectionUtil.POST, params, callBack);

                } catch (Exception e) {
                    Log.e("login", e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Prefers the in-memory appParam value and falls back to the stored config when it is empty.
     */
    public String getLoginUserId() {
        String uid = "";
        if (StringUtil.isNotEmpty(QQQApplication.getInstance().appParam.get(AppContext.Config_UserId))) {
            uid = QQQApplication.getInstance().appParam.get(AppContext.Config_UserId);
        } else {
            uid = this.getConfigValue(AppContext.Config_UserId);
        }
        return uid;

    }

    /**
     * Converts a size in the given TypedValue unit to raw pixels for this screen; for example,
     * COMPLEX_UNIT_DIP with 10 at density 2.0 gives 20.
     */
    public float getRawSize(int unit, float value) {
        Resources res = this.getResources();
        return TypedValue.applyDimension(unit, value, res.getDisplayMetrics());
    }

    /**
     * 退出
     */
    public void doLogout() {
        // Removes the six credential rows one by one from the config provider before the app
        // exits. A later reLogin then finds no user type or id and goes straight to the login
        // screen.
        this.cResolver.delete(DBContentProvider.CONTENT_CONFIG_URI, "name='" + AppContext.Config_UserId + "'", null);
        this.cResolver.delete(DBContentProvider.CONTENT_CONFIG_URI, "name='" + AppContext.Config_Token + "'", null);
        this.cResolver.delete(DBContentProvider.CONTENT_CONFIG_URI, "name='" + AppContext.Config_Token_Valid_To + "'", null);
        this.cResolver.delete(DBContentProvider.CONTENT_CONFIG_URI, "name='" + AppContext.Config_UserType + "'", null);
        this.cResolver.delete(DBContentProvider.CONTENT_CONFIG_URI, "name='" + AppContext.Config_Password + "'", null);
        this.cResolver.delete(DBContentProvider.CONTENT_CONFIG_URI, "name='" + AppContext.Config_AcctType + "'", null);
        this.deleteGroupChat("", "");
        QQQApplication.getInstance().exit();
        Intent i = new Intent(getApplicationContext(), LoginOrRegisterActivity.class);
        startActivity(i);
        finish();

    }

    /**
     * Only tempFilePath is carried through onSaveInstanceState; tempFile is not.
     */
    File tempFile;
    String tempFilePath;


    /**
     * Offers the upgrade that the login answer announces (developVersion, forceUpdate, url,
     * totalSize in appParam) when it is newer than this app.
     */
    public void checkUpgrade() {
        Log.d("versioncheck" , "mobileVer=" + QQQApplication.version  + ", serverVersion=" + QQQApplication.getInstance().appParam.get("developVersion"));
        if(StringUtil.isNotEmpty(QQQApplication.getInstance().appParam.get("developVersion"))){
        	    // Versions compare as doubles: a server "1.3" against an app version of 1.2 shows
        	    // the prompt, while an equal version does not. A non-numeric value makes
        	    // parseDouble throw NumberFormatException.
        	    if(Double.parseDouble(QQQApplication.getInstance().appParam.get("developVersion")) > QQQApplication.version){
        		   // forceUpdate changes only the message text; both branches show the same
        		   // dialog, including its later button.
        		   if(AppContext.Yes.equalsIgnoreCase( QQQApplication.getInstance().appParam.get("forceUpdate"))){
        			   Log.e("do_update", "Foroce update from " + QQQApplication.version);
        			   showUpgradeDialog("有重大升级，请立即更新.");
        		   }else{
        			   Log.e("do_update", "update from " + QQQApplication.version);
        			   showUpgradeDialog("有新版本，立即更新吗？");
        		   }
        	    } 
        }
    }

	/**
	 * These three views are set in showDownloadDialog before the download starts and are then read
	 * by UpgradeHandler on every message.
	 */
	private Dialog mDownloadDialog;
    private ProgressBar mProgress;
    private TextView prate ;
	private void showUpgradeDialog(String msg){		
    	// The positive button dismisses this prompt and opens the download dialog; the negative
    	// button only dismisses it.
    	new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
    	.setTitle(msg)
		.setPositiveButton("立即更新", new DialogInterface.OnClickListener() 
		{
		  public void onClick(DialogInterface dialog, int which) 
		  {
		     dialog.dismiss();
		     showDownloadDialog();
	      }
		})
		.setNegativeButton("以后在说", new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int which) 
		    {
		        dialog.dismiss();
		    }
	     })
	    .show();
	}
	
	private void showDownloadDialog() 
	{
		 // 构造软件下载对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("正在下载");
        // 给下载对话框增加进度条
        final LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View v = inflater.inflate(R.layout.softupdate_progress, null);
        mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
        prate =(TextView)v.findViewById(R.id.prate);
        builder.setView(v);
        // totalSize is truncated to an int here. The same value is the divisor for the percent
        // text in UpgradeHandler, so the bar and the text stay in step.
        mProgress.setMax((int) Double.parseDouble(QQQApplication.getInstance().appParam.get("totalSize")));
        // 取消更新
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() 
        {
	            @Override
	            public void onClick(DialogInterface dialog, int which) 
	            {
	                        dialog.dismiss();
	                        // 设置取消状态
	                        QQQApplication.stopUpgrade = true;
	            }
         });
        mDownloadDialog = builder.create();
	    // The dialog is shown before the download starts, so the handler's first message already
	    // finds mDownloadDialog and mProgress set.
	    mDownloadDialog.show();
	    HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
       
        Map<String, String> params = new HashMap<String, String>();
    	// The timestamp gives each attempt its own file name. The path is kept in a static field
    	// so UpgradeHandler can find the file after the download.
    	QQQApplication.newApkPath = QQQApplication.RootPath +"/qqq" + String.valueOf(System.currentTimeMillis()) +".apk";
		params.put("filePath", QQQApplication.newApkPath);
		params.put("showDownloadProcess", AppContext.Yes);
		conn.downloadFiles(QQQApplication.getInstance().appParam.get("url"), HttpConnectionUtil.POST, 
 				params, new UpgradeHandler(this));
	}
  
    /**
     * Static, and it holds the activity only weakly, so a pending download does not keep a
     * finished activity alive; once the activity is collected, messages are dropped.
     */
    static class UpgradeHandler extends Handler{
		WeakReference<QQQActivity> mActivityReference;
		UpgradeHandler(QQQActivity activity){mActivityReference= new WeakReference<QQQActivity>(activity);}
		public void handleMessage(Message msg){
		 final QQQActivity activity = mActivityReference.get();
		 if(activity != null){            	
	        	  // msg.obj carries a status string, matched without regard to case:
	        	  // "Downloading", "Done", or anything else.
	        	  String status=(String) msg.obj;
	        	  if("Downloading".equalsIgnoreCase(status)){
	        		  activity.mProgress.setProgress(QQQApplication.downloadSize);
	        		  // Integer percent: downloadSize 2500 with totalSize "10000" gives 250000 /
	        		  // 10000 = 25, shown as "25%". A totalSize below 1 truncates to 0, and the
	        		  // division throws ArithmeticException.
	        		  activity.prate.setText( QQQApplication.downloadSize*100/ (int)(Double.parseDouble(QQQApplication.getInstance().appParam.get("totalSize"))) + "%");
	              } else if("Done".equalsIgnoreCase(status)){
	            	  activity.mDownloadDialog.dismiss();
		              //启动新的程序
		              File apkfile = new File(QQQApplication.newApkPath);
		              // If the file is missing, the method returns quietly; the dialog has already
		              // been dismissed.
		              if (!apkfile.exists()){ 
		            	  return; 
		              }
		              Intent i = new Intent(Intent.ACTION_VIEW);
		              // ACTION_VIEW with the package-archive MIME type hands the downloaded file
		              // to the system installer.
		              i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
		              activity.startActivity(i);                            
		          } else{
	        	      // Any status other than Downloading or Done closes the dialog with no
	        	      // message.
	        	      activity.mDownloadDialog.dismiss();                            	
	        	  }
		  }
		} 
	}

}
