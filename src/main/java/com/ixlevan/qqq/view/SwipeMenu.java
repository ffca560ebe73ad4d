package com.ixlevan.qqq.view;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu behind one row of a RefreshSwipeMenuListView: its items from left to right, as a
 * SwipeMenuCreator adds them.
 */
public class SwipeMenu {
	private List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

	public void addMenuItem(SwipeMenuItem item) {
		mItems.add(item);
	}

	public List<SwipeMenuItem> getMenuItems() {
		return mItems;
	}
}
