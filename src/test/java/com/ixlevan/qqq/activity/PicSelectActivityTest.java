/*
 * Checks under Robolectric that the picture picker lists the pictures the media provider reports,
 * and returns no more paths than it was asked for. The @Before step fills the static
 * AppDriver.Photos.paths and registers AppDriver.Photos for the MediaStore authority, so it has to
 * run before open builds the activity. open passes maxSelected in the launching intent, tapPicture
 * clicks one grid cell and drains the main looper, and the test then reads the result that the OK
 * button set.
 */
package com.ixlevan.qqq.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;

import com.ixlevan.qqq.AppDriver;
import com.ixlevan.qqq.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The picker gives back at most maxSelected paths, in the Bundle the screens read. */
@RunWith(RobolectricTestRunner.class)
public class PicSelectActivityTest {

	/**
	 * Three paths, one more than the limit the test opens with, so the third tap has to be
	 * refused.
	 */
	static final String[] PICS = { "/sdcard/DCIM/Camera/a.jpg", "/sdcard/DCIM/Camera/b.jpg", "/sdcard/Pictures/c.jpg" };

	@Before
	public void devicePictures() {
		// The list is static, so it is cleared first to keep paths from other tests out of the
		// provider.
		AppDriver.Photos.paths.clear();
		AppDriver.Photos.paths.addAll(Arrays.asList(PICS));
		Robolectric.setupContentProvider(AppDriver.Photos.class, MediaStore.AUTHORITY);
	}

	private PicSelectActivity open(int max) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PicSelectActivity.class);
		i.putExtra("maxSelected", max);
		return Robolectric.buildActivity(PicSelectActivity.class, i).setup().get();
	}

	private void tapPicture(PicSelectActivity a, int position) {
		GridView grid = (GridView) a.findViewById(R.id.id_gridView);
		// getChildAt(position) needs all three cells to be laid-out children after setup. Idling
		// the main looper lets work posted by the click finish before the next tap.
		grid.performItemClick(grid.getChildAt(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void returnsAtMostMaxSelectedPaths() {
		PicSelectActivity a = open(2);
		assertEquals(3, ((GridView) a.findViewById(R.id.id_gridView)).getAdapter().getCount());
		tapPicture(a, 0);
		tapPicture(a, 2);
		tapPicture(a, 1); // a third one is refused
		a.findViewById(R.id.h_ok).performClick();

		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The paths sit in a Bundle stored under picSelected, and that Bundle is an extra with the
		// same name.
		ArrayList<String> paths = shadowOf(a).getResultIntent().getBundleExtra("picSelected").getStringArrayList("picSelected");
		// Only the first and third pictures are expected; the refused second tap leaves nothing in
		// the result.
		assertEquals(Arrays.asList(PICS[0], PICS[2]), paths);
	}
}
