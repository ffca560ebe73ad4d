/*
 * Fades in a loaded image the first time its URI is shown, and counts every load that finishes.
 * The image loader calls these hooks for each request. A successful load with a bitmap, a failure
 * and a cancellation each add one to loadCompleted, so a caller can compare the count with the
 * number of requests it issued.
 */
package com.ixlevan.qqq.listener;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

    /**
     * Static, so the record of already-shown URIs is shared by every instance; the synchronized
     * wrapper lets loader threads call contains and add at the same time.
     */
    static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
    public AtomicInteger loadCompleted = new AtomicInteger(0);
	Context context=null;
	public AnimateFirstDisplayListener(Context context){
		this.context =context;
	}
    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    	
        if (loadedImage != null) {
        	Log.e("loadOK"," "+imageUri);
            ImageView imageView = (ImageView) view;
            // Only the first successful display of a URI gets the 500 ms fade; later displays of
            // the same URI appear at once.
            boolean firstDisplay = !displayedImages.contains(imageUri);
            if (firstDisplay) {
            	FadeInBitmapDisplayer.animate(imageView, 500);
                displayedImages.add(imageUri);
            }
            loadCompleted.incrementAndGet();//自增1
        }
    }

    @Override
    public void onLoadingStarted(String imageUri, View view){
        super.onLoadingStarted(imageUri, view);

    }
    
    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    	super.onLoadingFailed(imageUri, view, failReason);
        loadCompleted.incrementAndGet();
        Log.e("loadFail"," "+imageUri);
    }
    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    	super.onLoadingCancelled(imageUri, view);
        loadCompleted.incrementAndGet();
    }
}
