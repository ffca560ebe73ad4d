/*
 * Base adapter whose rows all allow swiping unless a subclass overrides getSwipEnableByPosition.
 */
package com.ixlevan.qqq.view;

import android.widget.BaseAdapter;

/**
 * SwipMenuListView的标准BaseAdapter
 */
public abstract class BaseSwipListAdapter extends BaseAdapter {
	public boolean getSwipEnableByPosition(int position) {
		return true;
	}
}
