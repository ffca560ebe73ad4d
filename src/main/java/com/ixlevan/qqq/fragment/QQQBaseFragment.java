/*
 * Base fragment that holds request codes and date formats shared by its subclasses, plus an
 * application context set in onCreate. releaseImageMemory walks a view tree and hands each image
 * view to releaseImageViewMemory, which recycles its bitmap. Every stop also clears the image
 * loader's memory cache.
 */
package com.ixlevan.qqq.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;

import org.json.JSONArray;

public class QQQBaseFragment extends Fragment {
	
	/**
	 * Holds the application context, so it outlives the activity; it stays null until onCreate
	 * runs.
	 */
	public Context ctx;
	
	public static int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
	public static int PHOTO_REQUEST_CAMERA = 3;// 从相机中选择
	public static int PHOTO_REQUEST_CUT = 4;// 结果
	/**
	 * These share their values with PHOTO_REQUEST_GALLERY and PHOTO_REQUEST_CAMERA, so a result
	 * check against one constant also matches the other.
	 */
	public static int PHOTO_REQUEST_PUBLISH_GALLERY = 2;// 从相册中选择
	public static int PHOTO_REQUEST_PUBLISH_CAMERA = 3;// 从相机中选择
	public static int ADDRESS_REQUEST_FOR_PUBLISH = 1;
	public static int ADDRESS_REQUEST_FOR_NEWREG = 1;
	public static int ADDRESS_REQUEST_FOR_INTREREST = 2;
	public static SimpleDateFormat sdf = new SimpleDateFormat(
			AppContext.Date_Format_Date);
	public static SimpleDateFormat sdf_dttm = new SimpleDateFormat(
			AppContext.DateTime_Format);
	public Dialog processingDialog;
	
	public JSONArray existedBody1;
	public JSONArray existedBody2;
	public JSONArray existedBody3;
	public JSONArray existedBody4;
	public JSONArray existedBody5;
	public JSONArray existedBody6;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = getActivity().getApplicationContext();
	}

	/**
	 * Recurses into nested groups, so images at any depth are reached; a null container is
	 * ignored.
	 */
	public void releaseImageMemory(ViewGroup container){
		if(container != null){
			int  count = container.getChildCount();
			for(int i = 0; i< count; i++){
				View view = container.getChildAt(i);	
			    if(view instanceof ImageView || view instanceof CircleImageView){
			    	releaseImageViewMemory((ImageView) view);
			    }else if(view instanceof ViewGroup){
			    	releaseImageMemory((ViewGroup) view);
			    }
			}
		}
	}
	
	public void releaseImageViewMemory(ImageView iv) {
		if (iv != null) {
			Drawable d = iv.getDrawable();
			if (d != null) {
				// Only BitmapDrawable contents are recycled. After recycling, the view needs a new
				// image before it is drawn again.
				if (d instanceof BitmapDrawable) {
					BitmapDrawable bd = (BitmapDrawable) d;
					Bitmap b = bd.getBitmap();
					try {
						// Skips bitmaps that are already recycled, so none is recycled twice.
						if(!b.isRecycled()){
							b.recycle();
							System.gc();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
    @Override
    public void onStop() {
        super.onStop();
		// Runs on every stop, so cached images come back only by loading them again.
		ImageLoader.getInstance().clearMemoryCache();
    }
	
}
