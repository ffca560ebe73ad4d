package com.ixlevan.qqq.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A row swiped open shows its menu; a tap on a menu item reports the row and the item. */
@RunWith(RobolectricTestRunner.class)
public class RefreshSwipeMenuListViewTest {

	List<String> taps = new ArrayList<String>();

	@Test
	public void aMenuTapReportsPositionAndIndex() {
		final RefreshSwipeMenuListView list = new RefreshSwipeMenuListView(RuntimeEnvironment.getApplication(), null);
		list.setMenuCreator(new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				for (String title : new String[] { "置顶", "删除" }) {
					SwipeMenuItem item = new SwipeMenuItem(RuntimeEnvironment.getApplication());
					item.setBackground(new ColorDrawable(Color.RED));
					item.setWidth(80);
					item.setTitle(title);
					item.setTitleSize(14);
					item.setTitleColor(Color.WHITE);
					menu.addMenuItem(item);
				}
			}
		});
		list.setOnMenuItemClickListener(new RefreshSwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				taps.add(position + " " + index + " " + menu.getMenuItems().get(index).getTitle());
				return false;
			}
		});
		list.setSwipeDirection(1);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 5; i++) {
			rows.add("focus " + i);
		}
		list.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1, rows));
		ListTouch.show(list);
		float w = list.getWidth();
		View row = list.getChildAt(3);
		float y = (row.getTop() + row.getBottom()) / 2f;

		// A tap where the menu would be, on a closed row, is no menu tap.
		ListTouch.tap(list, w - 40, y);
		assertEquals(0, taps.size());

		// Swiped left, the row uncovers its two items (80 px each) at its right end.
		ListTouch.drag(list, w - 20, y, w - 220, y);
		ListTouch.tap(list, w - 40, y);
		assertEquals(1, taps.size());
		assertEquals("3 1 删除", taps.get(0));

		// The tap closed the row; opened again, its first item reports index 0.
		ListTouch.drag(list, w - 20, y, w - 220, y);
		ListTouch.tap(list, w - 120, y);
		assertEquals("3 0 置顶", taps.get(1));
	}
}
