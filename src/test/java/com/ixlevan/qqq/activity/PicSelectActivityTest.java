package com.ixlevan.qqq.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;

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

	static final String[] PICS = { "/sdcard/DCIM/Camera/a.jpg", "/sdcard/DCIM/Camera/b.jpg", "/sdcard/Pictures/c.jpg" };

	/** The device's picture index, as MediaStore answers it. */
	public static class Pictures extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			for (String p : PICS) {
				c.addRow(new Object[] { p });
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void devicePictures() {
		Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
	}

	private PicSelectActivity open(int max) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PicSelectActivity.class);
		i.putExtra("maxSelected", max);
		return Robolectric.buildActivity(PicSelectActivity.class, i).setup().get();
	}

	private void tapPicture(PicSelectActivity a, int position) {
		GridView grid = (GridView) a.findViewById(R.id.id_gridView);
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
		ArrayList<String> paths = shadowOf(a).getResultIntent().getBundleExtra("picSelected").getStringArrayList("picSelected");
		assertEquals(Arrays.asList(PICS[0], PICS[2]), paths);
	}
}
