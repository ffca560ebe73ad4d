/*
 * TableLayout subclass, built from XML through its (Context, AttributeSet) constructor, that keeps
 * the context it was created with.
 */
package com.ixlevan.qqq.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableLayout;

public class MapTableLayout extends TableLayout {
	Context mContext;
	boolean zoom = false;
	float newDis;
	float oriDis;
	int startX;
	int startY;

	public MapTableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
}
