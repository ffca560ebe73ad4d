/*
 * Shows one image full screen and closes when it is tapped. The image id comes from the intent,
 * and onResume builds a loadpic URL from it and loads the image with Universal Image Loader, using
 * the application's shared display options. onDestroy hands the ImageView to the inherited
 * releaseImageViewMemory.
 */
package com.ixlevan.qqq.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 描述: 图片全屏；点击图片，关闭图片。
 * 
 */
public class FullPicActivity extends LocationNetWorkActivity {

	private ImageView img;
	String imgId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fullpic);
		currentActivity =FullPicActivity.class;
		img = (ImageView) findViewById(R.id.fullpic);
		imgId = this.getIntent().getStringExtra("imgId");

		img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FullPicActivity.this.finish();

			}
		});
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloaded on every resume; a missing imgId extra is concatenated as the text "null".
		String url = AppContext.URL_Host + "loadpic?picId=" + imgId;
		ImageLoader.getInstance().displayImage(url, img, QQQApplication.getInstance().options);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("FullPicActivity", "onDestroy...");
		releaseImageViewMemory(img);
	}
}
