package com.ixlevan.qqq.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import com.ixlevan.qqq.R;

/**
 * A ListView that works with an OnRefreshListener.
 * <ul>
 * <li>When the last row comes into view it shows its "loading" footer and calls onLoadingMore()
 * once; the screen calls hideFooterView() when the page has arrived, which allows the next call.</li>
 * <li>Pulling the list down while it is at its top calls showRefreshButtom(true), so the screen
 * shows its refresh control; scrolling away from the top calls showRefreshButtom(false).</li>
 * </ul>
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {
	private OnRefreshListener mOnRefreshListener;
	private View footerView;
	private View footerContent;
	/** true from onLoadingMore() until hideFooterView() */
	private boolean isLoadingMore = false;
	/** last value passed to showRefreshButtom */
	private boolean refreshShown = false;
	private float downY = -1;
	private int touchSlop;

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		footerView = LayoutInflater.from(context).inflate(R.layout.footer, this, false);
		footerContent = footerView.findViewById(R.id.foot);
		addFooterView(footerView, null, false);
		super.setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	/**
	 * Hides the loading footer; the next time the end is reached, onLoadingMore() is called again.
	 */
	public void hideFooterView() {
		footerContent.setVisibility(View.GONE);
		isLoadingMore = false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_FLING) {
			checkLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (firstVisibleItem > 0 && refreshShown) {
			showRefresh(false);
		}
	}

	/**
	 * Asks for the next page when the last row is visible and no load is pending. The hidden
	 * footer has no height, so the last row, not the footer, tells that the end is reached.
	 */
	void checkLoadMore() {
		if (mOnRefreshListener == null || isLoadingMore || getAdapter() == null) {
			return;
		}
		// Only the footer: no rows yet, nothing to add to.
		if (getCount() <= getHeaderViewsCount() + getFooterViewsCount()) {
			return;
		}
		if (getLastVisiblePosition() >= getCount() - 1 - getFooterViewsCount()) {
			isLoadingMore = true;
			footerContent.setVisibility(View.VISIBLE);
			setSelection(getCount() - 1);
			mOnRefreshListener.onLoadingMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (downY < 0) {
				downY = ev.getY();
			}
			if (ev.getY() - downY > touchSlop && isAtTop()) {
				showRefresh(true);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			downY = -1;
			break;
		}
		return super.onTouchEvent(ev);
	}

	private boolean isAtTop() {
		if (getFirstVisiblePosition() > 0) {
			return false;
		}
		View first = getChildAt(0);
		return first == null || first.getTop() >= getPaddingTop();
	}

	private void showRefresh(boolean show) {
		if (refreshShown == show) {
			return;
		}
		refreshShown = show;
		if (mOnRefreshListener != null) {
			mOnRefreshListener.showRefreshButtom(show);
		}
	}
}
