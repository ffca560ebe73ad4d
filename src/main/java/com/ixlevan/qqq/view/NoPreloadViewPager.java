package com.ixlevan.qqq.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the tabbed screens (CityInfoActivity, MessageActivity, MyApplyActivity,
 * NewMainActivity). The support library's ViewPager does the paging. Like it, this pager builds
 * the pages next to the one shown in advance (its smallest offscreen limit is 1); the
 * FragmentPagerAdapter tells each fragment whether it is the page shown (setUserVisibleHint),
 * which the tab fragments use to reload the page that comes into view.
 */
public class NoPreloadViewPager extends ViewPager {

	/** The screens' page listener; the pager reports scrolling, selection and scroll state. */
	public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
	}

	public NoPreloadViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
