package com.ixlevan.qqq.view;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ArrayAdapter;

import com.ixlevan.qqq.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The paged lists ask for the next page at their end, once, until the page has come. */
@RunWith(RobolectricTestRunner.class)
public class RefreshListViewTest {

	int loadMoreCalls = 0;

	@Test
	public void asksForMoreAtItsEndAndHidesItsFooterWhenThePageHasCome() {
		RefreshListView list = new RefreshListView(RuntimeEnvironment.getApplication(), null);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 40; i++) {
			rows.add("row " + i);
		}
		list.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1, rows));
		list.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onLoadingMore() {
				loadMoreCalls++;
			}

			@Override
			public void showRefreshButtom(boolean show) {
			}
		});
		ListTouch.show(list);
		View footer = list.findViewById(R.id.foot);
		float x = list.getWidth() / 2f;
		float h = list.getHeight();

		// Scrolling within the list asks for nothing.
		ListTouch.drag(list, x, h * 0.8f, x, h * 0.5f);
		assertEquals(0, loadMoreCalls);
		assertEquals(View.GONE, footer.getVisibility());

		// Down to the end: the footer shows and the next page is asked for.
		for (int i = 0; i < 10 && loadMoreCalls == 0; i++) {
			ListTouch.drag(list, x, h * 0.9f, x, h * 0.1f);
		}
		assertEquals(1, loadMoreCalls);
		assertEquals(View.VISIBLE, footer.getVisibility());

		// While that page is on its way, the end asks for nothing more.
		ListTouch.drag(list, x, h * 0.9f, x, h * 0.1f);
		assertEquals(1, loadMoreCalls);

		// The page came: the footer hides, and the end asks again.
		list.hideFooterView();
		assertEquals(View.GONE, footer.getVisibility());
		ListTouch.drag(list, x, h * 0.9f, x, h * 0.1f);
		assertEquals(2, loadMoreCalls);
	}
}
