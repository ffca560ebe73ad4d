/*
 * Exercises DBContentProvider through the application's ContentResolver, the way the screens use
 * it. One test inserts a name/value row on the config URI, reads it back and deletes it. The other
 * test queries the place URI for a city row that already exists, since this test inserts nothing
 * there.
 */
package com.ixlevan.qqq.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The config rows and the seeded places, through a ContentResolver as the screens use them. */
@RunWith(RobolectricTestRunner.class)
public class DBContentProviderTest {

	/**
	 * Taken when each test instance is constructed, from the Robolectric application of that test.
	 */
	ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void configRowsAreStoredReadAndDeleted() {
		ContentValues cv = new ContentValues();
		cv.put("name", "token");
		cv.put("value", "abc");
		cr.insert(DBContentProvider.CONTENT_CONFIG_URI, cv);
		assertEquals("abc", value("token"));
		cr.delete(DBContentProvider.CONTENT_CONFIG_URI, "name=?", new String[] { "token" });
		assertEquals(null, value("token"));
	}

	@Test
	public void aSeededCityIsFoundByCountryProvinceAndCity() {
		// The selection is raw SQL. The empty admin3 limits the match to rows that have no third
		// level.
		Cursor c = cr.query(DBContentProvider.CONTENT_PLACE_URI, DBContentProvider.projection_place,
				"country='中国' and admin1='四川' and admin2='成都' and admin3=''", null, null);
		assertTrue(c.moveToFirst());
		assertEquals("成都市", c.getString(c.getColumnIndex("poiName")));
		// The 0.1-degree tolerance accepts any stored latitude close to the expected one.
		assertEquals(30.57, c.getDouble(c.getColumnIndex("latitude")), 0.1);
		c.close();
	}

	private String value(String name) {
		Cursor c = cr.query(DBContentProvider.CONTENT_CONFIG_URI, new String[] { "value" }, "name=?", new String[] { name }, null);
		// An empty cursor gives null, which is how the delete test tells that the row is gone.
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return v;
	}
}
