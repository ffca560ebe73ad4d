/*
 * Checks, under Robolectric, the rules of three static helper classes. JSON reads turn missing
 * keys, JSON nulls and a null object into empty values, and reply arrays are cloned and compared.
 * Addresses, names and phone numbers are turned into display strings. Dates are compared, counted
 * and shown by day. Each test calls the helpers directly and asserts on their results.
 */
package com.ixlevan.qqq.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** The rules the screens rest on in JSONUtil, StringUtil and DateUtil. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

	@Test
	public void jsonReadsMissingKeysAndNullsAsEmpty() throws Exception {
		JSONObject o = new JSONObject("{\"a\":\"x\",\"n\":null,\"i\":7}");
		assertEquals("x", JSONUtil.getStringValue(o, "a"));
		assertEquals("", JSONUtil.getStringValue(o, "missing"));
		// A JSON null reads as empty, the same as a missing key.
		assertEquals("", JSONUtil.getStringValue(o, "n"));
		assertEquals("", JSONUtil.getStringValue(null, "a"));
		// A number comes back as its text, so string reads accept a value of any type.
		assertEquals("7", JSONUtil.getStringValue(o, "i"));
		assertEquals(0, JSONUtil.getIntValue(o, "missing"));
		assertEquals(0, JSONUtil.getJSONArray(o, "missing").length());
	}

	@Test
	public void jsonTellsAnUnchangedReplyFromANewOne() throws Exception {
		JSONArray first = new JSONArray("[{\"id\":\"1\"}]");
		JSONArray kept = JSONUtil.cloneJSONArray(first);
		// Sameness is by content: the clone and a freshly parsed array with the same objects count
		// as the same.
		assertTrue(JSONUtil.isArraySame(kept, new JSONArray("[{\"id\":\"1\"}]")));
		assertFalse(JSONUtil.isArraySame(kept, new JSONArray("[{\"id\":\"2\"}]")));
		assertTrue(JSONUtil.isArraySame(null, null));
		assertFalse(JSONUtil.isArraySame(null, first));
		assertNull(JSONUtil.cloneJSONArray(null));
	}

	@Test
	public void stringShowsAddressesAndNames() {
		assertEquals("成都", StringUtil.getShowAddress("中国-四川-成都"));
		// An empty last segment falls back to the segment before it.
		assertEquals("四川", StringUtil.getShowAddress("中国-四川-"));
		assertEquals("", StringUtil.getShowAddress(""));
		assertNull(StringUtil.parseAddress(null));
		assertEquals("中国-四川-成都", StringUtil.toFullAddress("中国", "四川", "成都", "", null, ""));
		// An 11-digit number keeps its first three and last four digits, and its middle four
		// become stars.
		assertEquals("138****5678", StringUtil.getShowName("13812345678"));
		assertEquals("小王", StringUtil.getShowName(" 小王 "));
		assertTrue(StringUtil.isValidMobileNum("13812345678"));
		assertFalse(StringUtil.isValidMobileNum("12812345678"));
		assertEquals("", StringUtil.trim(null));
		assertEquals("ab", StringUtil.getMaxString("abc", 2));
		assertEquals("03", StringUtil.formatForMD(3));
	}

	@Test
	public void dateDayArithmetic() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		Date today = DateUtil.getSystemDate();
		assertEquals(day.format(new Date()), day.format(today));
		assertEquals(0, DateUtil.compareDates(day.parse(day.format(new Date())), today));
		assertTrue(DateUtil.compareDates("2026-01-02 10:00:00", "2026-01-01") > 0);
		// The time is ignored, so 23:00 on a day compares equal to that day.
		assertEquals(0, DateUtil.compareDates("2026-01-01 23:00:00", "2026-01-01"));
		// Counts whole days across a month end: 30 March to 2 April gives 3.
		assertEquals(3, DateUtil.computeDurationDays(day.parse("2026-03-30"), day.parse("2026-04-02")));
		// A stamp from today shows its time, while an older stamp shows month and day, with or
		// without a time.
		assertEquals("10:20:30", DateUtil.showMonthDayOrTime(day.format(new Date()) + " 10:20:30"));
		assertEquals("05-06", DateUtil.showMonthDayOrTime("2025-05-06 10:20:30"));
		assertEquals("05-06", DateUtil.showMonthDayOrTime("2025-05-06"));
		assertEquals("5月6日", DateUtil.showYueRi("2025-05-06 10:20:30"));
		Calendar c = Calendar.getInstance();
		c.setTime(day.parse("2025-05-06"));
		// The month counts from 1, unlike Calendar.MONTH, which gives 4 for May.
		assertEquals(5, DateUtil.getMonth(c.getTime()));
	}
}
