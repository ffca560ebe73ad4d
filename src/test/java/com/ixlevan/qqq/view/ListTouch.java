package com.ixlevan.qqq.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;

/** Puts a view on screen in a plain activity and drags a finger across it, as a person would. */
class ListTouch {

	static Activity show(View v) {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		a.setContentView(v);
		idle();
		return a;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A slow drag from (x0, y0) to (x1, y1) in ten steps, then the finger lifts. */
	static void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		long now = t;
		for (int i = 1; i <= 10; i++) {
			now += 200;
			SystemClock.setCurrentTimeMillis(now);
			v.dispatchTouchEvent(MotionEvent.obtain(t, now, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
			idle();
		}
		now += 200;
		v.dispatchTouchEvent(MotionEvent.obtain(t, now, MotionEvent.ACTION_UP, x1, y1, 0));
		idle();
	}

	/** A tap at (x, y). */
	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}
}
