package com.ixlevan.qqq.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

/**
 * A ScrollView whose content, dragged past its top or bottom, follows the finger at half speed
 * and springs back when it is let go.
 */
public class ElasticScrollView extends ScrollView {
	private View inner;
	private float lastY = -1;
	/** how far the content is pulled past its edge, in pixels (positive: down) */
	private float pulled = 0;

	public ElasticScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (getChildCount() > 0) {
			inner = getChildAt(0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (inner != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				float y = ev.getY();
				if (lastY < 0) {
					lastY = y;
				}
				float dy = y - lastY;
				lastY = y;
				int maxScroll = Math.max(0, inner.getHeight() - getHeight());
				boolean atTop = getScrollY() <= 0;
				boolean atBottom = getScrollY() >= maxScroll;
				if (pulled != 0 || (atTop && dy > 0) || (atBottom && dy < 0)) {
					float next = pulled + dy / 2;
					// The pull ends where it began: back at the edge the list scrolls again.
					if ((pulled > 0 && next < 0) || (pulled < 0 && next > 0)) {
						next = 0;
					}
					pulled = next;
					inner.setTranslationY(pulled);
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				lastY = -1;
				if (pulled != 0) {
					TranslateAnimation back = new TranslateAnimation(0, 0, pulled, 0);
					back.setDuration(200);
					inner.setTranslationY(0);
					inner.startAnimation(back);
					pulled = 0;
				}
				break;
			}
		}
		return super.onTouchEvent(ev);
	}
}
