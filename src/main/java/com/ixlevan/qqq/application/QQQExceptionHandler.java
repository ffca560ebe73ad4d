/*
 * Becomes the process's default uncaught-exception handler once init is called with a context. On
 * a crash, handleException writes a text report with the version, stack traces, the cause chain
 * and device Build fields under QQQApplication.ImageRootPath, uploads it to the server's
 * uploadErrorFile endpoint and shows a toast from a helper thread. uncaughtException then waits
 * 2.5 seconds, deletes temp files, finishes open activities and kills the process. init must run
 * before any crash, because handleException reads mContext.
 */
package com.ixlevan.qqq.application;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.util.QQQUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QQQExceptionHandler implements Thread.UncaughtExceptionHandler {

	public static final String TAG = "QQQExceptionHandler"; 
    
    /**
     * The handler that was installed before init; it is consulted only when handleException
     * returns false.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler; 
    
    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static QQQExceptionHandler INSTANCE = new QQQExceptionHandler();
    
    private Context mContext;
    
    private QQQApplication qqqApp; 
    
    private QQQExceptionHandler(){} 
    
    public static QQQExceptionHandler getInstance() { 
        return INSTANCE; 
    } 
    
    public void init(Context context) { 
        mContext = context; 
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler(); 
        Thread.setDefaultUncaughtExceptionHandler(this); 
    } 
    
    @Override 
    public void uncaughtException(Thread thread, Throwable ex) {
    	Log.e("QQQException", "uncaughtException.coming..");
    	ex.printStackTrace();
        // handleException returns false only for a null throwable, so the saved handler runs only
        // then; otherwise the 2.5 second sleep gives the toast and the upload time to start.
        if (!handleException(ex) && mDefaultHandler != null) { 
        	mDefaultHandler.uncaughtException(thread, ex); 
        } else { 
            try {
                Thread.sleep(2500);
            } catch (InterruptedException e) { } 
        }
        // Cleanup and shutdown run on both paths, including after the saved handler returns.
        QQQUtil.deleteAllCacheTempFile();
        QQQUtil.deleteAllTempFile();
        QQQApplication.getInstance();
        QQQApplication.exit();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
        
    } 
    
    private boolean handleException(Throwable ex) { 
        if (ex == null) { 
            return false; 
        } 
        
        try { 
        	Date now = new Date();
        	String lineSeparator = System.getProperty("line.separator");
        	// The millisecond timestamp gives each crash its own file; for example, time 12345
        	// gives qqqtemp_err_12345.txt in the image folder.
        	String newFileName = QQQApplication.ImageRootPath + "/qqqtemp_err_"+now.getTime() + ".txt";
        	File newFile = new File(newFileName);
            if(newFile.exists()) {
            	newFile.delete();
            }
            FileOutputStream fos = new FileOutputStream(newFile); 
            PrintWriter printWriter = new PrintWriter(fos);
            PackageManager pm = mContext.getPackageManager(); 
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES); 
            if (pi != null) { 
                String versionName = pi.versionName == null ? "null" : pi.versionName; 
                String versionCode = pi.versionCode + ""; 
                printWriter.write("versionName : " + versionName);
                printWriter.write(lineSeparator, 0, lineSeparator.length());
                printWriter.write("versionCode : " + versionCode);
                printWriter.write(lineSeparator, 0, lineSeparator.length());
            } 
            
            // printStackTrace already includes Caused by sections, so the loop below writes each
            // cause again in full.
            ex.printStackTrace(printWriter);
            
            Throwable cause = ex.getCause(); 
            while (cause != null) { 
            	cause.printStackTrace(printWriter);
                cause = cause.getCause(); 
            } 
            
            // exceptions without a message still get reported
            String message = ex.getLocalizedMessage();
            if (message != null) {
            	printWriter.write(message, 0, message.length());
            }
            printWriter.write(lineSeparator, 0, lineSeparator.length());
            // Only the frames of the top exception, one per line.
            StackTraceElement[] element = ex.getStackTrace();
            for (int i= 0 ; i<element.length ; i++) {
            	printWriter.write(element[i].toString(), 0, element[i].toString().length());
            	printWriter.write(lineSeparator, 0, lineSeparator.length());
            }
            
            // Every field declared by Build; setAccessible allows non-public ones to be read, and
            // get(null) reads them as static fields.
            final Field[] fields = Build.class.getDeclaredFields(); 
            for (final Field field : fields) {
            	 field.setAccessible(true);
            	 printWriter.write(field.getName() +" : "+field.get(null));
            	 printWriter.write(lineSeparator, 0, lineSeparator.length());
			}
            
            printWriter.flush();
			printWriter.close();
			fos.flush();
			fos.close();
			
			
			// Sent with noNeedLogin set to AppContext.Yes, so the upload carries that flag rather
			// than depending on a logged-in session.
			String url = AppContext.URL_Host + "uploadErrorFile";
    	    
    	    Map<String, String> params = new HashMap<String, String>();
    	    params.put("noNeedLogin", AppContext.Yes);
    	    
    	    List<String> files = new ArrayList<String>();
    	    files.add(newFileName);
    	    HttpConnectionUtil hUtil = new HttpConnectionUtil(mContext);
    	    // The handler is bound to the main looper, so any crashing thread can build it.
    	    hUtil.uploadFiles(url, params, files, new Handler(Looper.getMainLooper()));
            
        } catch (Exception e) { 
        } 
        
        // The crashing thread may have no Looper, so the toast is shown from a new thread that
        // prepares one and keeps looping to let the toast display.
        new Thread() { 
            @Override 
            public void run(){ 
            	Looper.prepare();
                Toast.makeText(mContext, "\u5f88\u62b1\u6b49,\u7a0b\u5e8f\u51fa\u73b0\u5f02\u5e38,\u5373\u5c06\u9000\u51fa.", Toast.LENGTH_LONG).show(); 
            	Looper.loop();
            } 
        }.start(); 
        
            
        return true; 
    }
	
}
