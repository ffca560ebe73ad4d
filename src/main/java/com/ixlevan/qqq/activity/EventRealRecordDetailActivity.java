/*
 * Shows one live record's pictures full screen in a ViewPager, with the record's note below and a
 * "current/total" counter as the title. The ids, note and record id come from intent extras, and
 * onResume rebuilds the pager from them each time. The more button opens PopupMoreFuncView, and
 * the choice returns as a broadcast to MoreFuncReceiver. That receiver is registered in onResume
 * and unregistered in onStop or onDestroy. Share downloads the first picture to a temporary file
 * and opens ShareView, while report opens ExposeActivity for this record.
 */
package com.ixlevan.qqq.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionCallback;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.util.QQQUtil;
import com.ixlevan.qqq.util.StringUtil;
import com.ixlevan.qqq.view.PopupMoreFuncView;
import com.ixlevan.qqq.view.ShareView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventRealRecordDetailActivity extends QQQActivity {
	RelativeLayout page, prev, func;
	ImageView funcImg;
	TextView title, note;
	ViewPager vp;
	String picIds;
	String desc;
	String niId;
	/**
	 * Number of comma-separated ids; used as the counter's denominator.
	 */
	int totalPic = 0;
	int selectPosition = 0;
	/**
	 * Backs the pager's page count.
	 */
	ArrayList<String> allPicIds = new ArrayList<String>();
	LushuItemAdapter adapter;
	/**
	 * Pre-filled with one null per picture so instantiateItem can call get(position) for any page.
	 */
	List<ImageView> imageViews;
	LayoutInflater layoutInflater;
	MoreFuncReceiver receiver;
	String imgPath, firstPicId;
	Bitmap firstPic;
	String imageUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("EventRealRecordDetailActivity", "onCreate......");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_landscape);

		Intent intent = getIntent();
		picIds = intent.getStringExtra("pids");
		niId = intent.getStringExtra("niId");
		desc = intent.getStringExtra("note");

		initView();
		Log.d("onCreate", "picIds=" + picIds + ", niId=" + niId + ", desc="
				+ desc);
		currentActivity = EventRealRecordDetailActivity.class;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The null check keeps a single registration; onStop clears the field so the next resume
		// registers again.
		if (receiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(PopupMoreFuncView.actionStr);
			receiver = new MoreFuncReceiver();
			registerReceiver(receiver, filter);
		}
		note.setText(desc);
		// For "5,9,13" this gives totalPic 3, firstPicId "5" and a title of "1/3"; an empty string
		// splits to one empty id, which the share branch then skips.
		String[] plist = picIds.split(",");
		totalPic = plist.length;
		allPicIds.clear();
		firstPicId = plist[0];
		imageViews = new ArrayList<ImageView>();
		adapter = new LushuItemAdapter();
		for (int i = 0; i < totalPic; i++) {
			imageViews.add(null);
			allPicIds.add(plist[i]);
		}
		vp.setAdapter(adapter);
		title.setText("1/" + totalPic);

		// Keeps the counter in step as the user swipes.
		vp.setOnPageChangeListener(new PicChangeListener());

		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (imageViews != null) {
			imageViews.clear();
		}
		imageViews = null;
		releaseListImageMemory(imageViews);
		releaseImageMemory(vp);
		System.gc();
		// Also handled here in case onStop did not run; the null check avoids unregistering twice,
		// which Android rejects with IllegalArgumentException.
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	private void initView() {
		page = (RelativeLayout) findViewById(R.id.ls_page);
		prev = (RelativeLayout) findViewById(R.id.h_previous);
		title = (TextView) findViewById(R.id.h_txt);
		func = (RelativeLayout) findViewById(R.id.h_func);
		funcImg = (ImageView) findViewById(R.id.funcimg);
		funcImg.setImageDrawable(getResources().getDrawable(
				R.drawable.ic_more));
		vp = (ViewPager) findViewById(R.id.ls_pics);
		note = (TextView) findViewById(R.id.ls_note);
		note.setMovementMethod(ScrollingMovementMethod.getInstance());

		func.setOnClickListener(click);
		prev.setOnClickListener(click);
	}

	View.OnClickListener click = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.h_previous:
				finish();
				break;
			case R.id.h_func:
				new PopupMoreFuncView(EventRealRecordDetailActivity.this, page);
				break;

			default:
				break;
			}
		}
	};

	private class PicChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// Pages are zero-based, so selecting page 2 of 3 shows "3/3".
			title.setText((arg0 + 1) + "/" + totalPic);
		}
	}

	class LushuItemAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return allPicIds == null ? 0 : allPicIds.size();
		}

		// Get view at the specific position information
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {

			// A null slot means no view exists yet; a new one is created and its picture loaded
			// asynchronously by ImageLoader.
			ImageView imageView = imageViews.get(position);
			final String picId = allPicIds.get(position);
			if (imageView == null) {
				imageView = new ImageView(getApplicationContext());

				String url = AppContext.URL_Host + "loadpic?picId=" + picId;
				ImageLoader.getInstance().displayImage(url, imageView, QQQApplication.options);

				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				imageViews.add(imageView);
			}

			// Tapping any picture closes the screen.
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			((ViewPager) container).addView(imageView);

			return imageView;
		}

		/**
		 * Remove the view at the specified position
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the view itself as the page key, so an identity check is
			// enough.
			return arg0 == arg1;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// Nothing is saved; the pager is rebuilt from the intent extras in onResume.
			return null;
		}

	}

	class MoreFuncReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			// The option chosen in PopupMoreFuncView, carried in the broadcast's "funcSelected"
			// extra.
			String type = intent.getStringExtra("funcSelected");
			if (AppContext.MoreFunc_Share.equalsIgnoreCase(type)) {
				// Sharing needs a first picture; without one the choice does nothing.
				if (!StringUtil.isNullOrEmpty(firstPicId)) {
					getAppIDForThirdApp();
					QQQUtil.deleteAllTempFile();
					HttpConnectionUtil conn = new HttpConnectionUtil(getApplicationContext());
					Map<String, String> params = new HashMap<String, String>();
					// The millisecond timestamp gives each share its own file name after the old
					// temporary files are deleted.
					imgPath = QQQApplication.ImageRootPath + "/qqqtemp"
							+ String.valueOf(System.currentTimeMillis())
							+ ".jpg";
					params.put("filePath", imgPath);
					String url = AppContext.URL_Host + "loadpic?picId=" + firstPicId;
					conn.downloadFiles(url, HttpConnectionUtil.POST,
							params, new HttpConnectionCallback(){
								@Override
								public void execute(String result) {
								}});
					// ShareView receives imgPath at once, while the download runs separately with
					// an empty callback.
					new ShareView(getApplicationContext(), page,
							EventRealRecordDetailActivity.this,
							AppContext.Type_Activity_RealPic, niId, "氢气球  - 精彩瞬间", note
									.getText().toString(), imgPath);
				}
			} else if (AppContext.MoreFunc_Expose.equalsIgnoreCase(type)) {
				// The report names this record by type and id and leaves subDetailId empty.
				Intent intent_ = new Intent(EventRealRecordDetailActivity.this,
						ExposeActivity.class);
				intent_.putExtra("type", AppContext.Type_Activity_RealPic);
				intent_.putExtra("recordId", "" + niId);
				intent_.putExtra("subDetailId", "");
				startActivity(intent_);
			}
		}

	}
}
