/*
 * setImageResources builds one dot per URL and a fresh CyclePagerAdapter over mUrls;
 * startImageCycle sets isCycling and posts mCycle on mHandler, and mCycle advances the pager and
 * reposts itself. Touches, attaching and detaching only remove or repost that one runnable, so at
 * most one cycle is pending at a time. Page changes, whether from the timer or a swipe, update the
 * dots.
 */
package com.ixlevan.qqq.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixlevan.qqq.R;

import java.util.ArrayList;

/**
 * The home page's ad banner: one picture per URL, moving on by itself every few seconds (not
 * while a finger is on it), with a dot per picture. The listener loads each picture into its
 * ImageView and hears which one is tapped.
 */
public class ImageCycleView extends LinearLayout {

	public interface ImageCycleViewListener {
		void displayImage(String imageURL, ImageView imageView);

		void onImageClick(int position, View imageView);
	}

	private static final long CYCLE_DELAY = 3000;

	private ViewPager mPager;
	private LinearLayout mDots;
	private ArrayList<String> mUrls = new ArrayList<String>();
	private ImageCycleViewListener mListener;
	/**
	 * Once set it stays true; touch and reattach reschedule the cycle only when it is set.
	 */
	private boolean isCycling = false;
	private final Handler mHandler = new Handler();

	private final Runnable mCycle = new Runnable() {
		@Override
		public void run() {
			if (mUrls.size() > 1) {
				// The modulo wraps the last page to the first: with 3 URLs, page 2 moves to 0.
				// With 0 or 1 URL the timer keeps ticking without moving.
				mPager.setCurrentItem((mPager.getCurrentItem() + 1) % mUrls.size(), true);
			}
			// Reposting itself keeps the cycle alive until a removeCallbacks call stops it.
			mHandler.postDelayed(this, CYCLE_DELAY);
		}
	};

	public ImageCycleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.ad_cycle_view, this);
		mPager = (ViewPager) findViewById(R.id.adv_pager);
		mDots = (LinearLayout) findViewById(R.id.viewGroup);
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showDot(position);
			}
		});
	}

	/**
	 * Shows the pictures at urls (names are the pictures' captions; the home page passes none) and
	 * starts again from the first.
	 */
	public void setImageResources(ArrayList<String> urls, ArrayList<String> names, ImageCycleViewListener listener) {
		// A copy, so later changes to the caller's list cannot change getCount under the pager.
		mUrls = new ArrayList<String>(urls);
		mListener = listener;
		mDots.removeAllViews();
		// Dots are 8 dp with 4 dp margins: at density 2 that is 16 px dots and 8 px margins.
		int size = (int) (8 * getResources().getDisplayMetrics().density);
		int margin = (int) (4 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < mUrls.size(); i++) {
			ImageView dot = new ImageView(getContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.setMargins(margin, margin, margin, margin);
			mDots.addView(dot, lp);
		}
		mPager.setAdapter(new CyclePagerAdapter());
		mPager.setCurrentItem(0);
		showDot(0);
	}

	/** Starts moving on by itself (also before any picture is set). */
	public void startImageCycle() {
		isCycling = true;
		// Removing first keeps repeated calls from queueing two runnables, which would move pages
		// twice as often.
		mHandler.removeCallbacks(mCycle);
		mHandler.postDelayed(mCycle, CYCLE_DELAY);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (isCycling) {
			int action = ev.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				// A finger on the banner stops the timer; lifting it restarts a full 3 s delay.
				mHandler.removeCallbacks(mCycle);
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				mHandler.removeCallbacks(mCycle);
				mHandler.postDelayed(mCycle, CYCLE_DELAY);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (isCycling) {
			mHandler.removeCallbacks(mCycle);
			mHandler.postDelayed(mCycle, CYCLE_DELAY);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removed on detach so the handler stops posting; onAttachedToWindow restarts it only if
		// cycling was started.
		mHandler.removeCallbacks(mCycle);
		super.onDetachedFromWindow();
	}

	private void showDot(int position) {
		for (int i = 0; i < mDots.getChildCount(); i++) {
			((ImageView) mDots.getChildAt(i)).setImageResource(
					i == position ? R.drawable.banner_dian_focus : R.drawable.banner_dian_blur);
		}
	}

	class CyclePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mUrls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			ImageView image = new ImageView(getContext());
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the listener given to setImageResources, which therefore must not be
					// null.
					mListener.onImageClick(position, v);
				}
			});
			container.addView(image, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// Called each time the pager rebuilds a page after destroyItem, so the listener may
			// load the same URL more than once.
			mListener.displayImage(mUrls.get(position), image);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
