package com.ixlevan.qqq.view;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A row slid far enough sideways is reported as removed, with its direction and index. */
@RunWith(RobolectricTestRunner.class)
public class SlideCutListViewTest {

	List<String> removed = new ArrayList<String>();

	@Test
	public void reportsTheRowSlidAway() {
		SlideCutListView list = new SlideCutListView(RuntimeEnvironment.getApplication(), null);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 5; i++) {
			rows.add("apply " + i);
		}
		list.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1, rows));
		list.setRemoveListener(new SlideCutListView.RemoveListener() {
			@Override
			public void removeItem(SlideCutListView.RemoveDirection direction, int position) {
				removed.add(direction + " " + position);
			}
		});
		ListTouch.show(list);
		float w = list.getWidth();

		// A short slide puts the row back.
		ListTouch.drag(list, w * 0.1f, rowY(list, 2), w * 0.25f, rowY(list, 2));
		assertEquals(0, removed.size());
		assertEquals(0f, list.getChildAt(2).getTranslationX(), 0.01f);

		ListTouch.drag(list, w * 0.1f, rowY(list, 2), w * 0.9f, rowY(list, 2));
		ListTouch.drag(list, w * 0.9f, rowY(list, 4), w * 0.1f, rowY(list, 4));
		assertEquals(2, removed.size());
		assertEquals("RIGHT 2", removed.get(0));
		assertEquals("LEFT 4", removed.get(1));
	}

	static float rowY(SlideCutListView list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		return (row.getTop() + row.getBottom()) / 2f;
	}
}
