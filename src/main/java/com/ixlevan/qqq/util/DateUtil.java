package com.ixlevan.qqq.util;

import com.ixlevan.qqq.common.AppContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dates as the server sends them: AppContext.Date_Format_Date (yyyy-MM-dd) and
 * AppContext.DateTime_Format (yyyy-MM-dd HH:mm:ss).
 */
public class DateUtil {

	/** Today at 00:00. */
	public static Date getSystemDate() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/** Above 0 when d1 is later than d2, 0 when equal. */
	public static int compareDates(Date d1, Date d2) {
		return d1.compareTo(d2);
	}

	/** Compares two dates or datetimes by their day (the first 10 characters). */
	public static int compareDates(String d1, String d2) {
		try {
			return compareDates(parseDay(d1), parseDay(d2));
		} catch (ParseException e) {
			return StringUtil.trim(d1).compareTo(StringUtil.trim(d2));
		}
	}

	/** Whole days from start to end. */
	public static int computeDurationDays(Date start, Date end) {
		long ms = dayStart(end).getTime() - dayStart(start).getTime();
		return (int) Math.round(ms / (24 * 3600 * 1000.0));
	}

	/** Today's datetime as its time part, any other day (or a date alone) as its month and day. */
	public static String showMonthDayOrTime(String dttm) {
		String s = StringUtil.trim(dttm);
		if (s.length() <= 10) {
			return showMonthDay(s);
		}
		String day = s.substring(0, 10);
		if (day.equals(new SimpleDateFormat(AppContext.Date_Format_Date).format(new Date()))) {
			return s.substring(10).trim();
		}
		return showMonthDay(day);
	}

	/** "2026-03-05" shows as "03-05". */
	public static String showMonthDay(String date) {
		return format(date, "MM-dd");
	}

	/** "2026-03-05" shows as "3月5日". */
	public static String showYueRi(String date) {
		return format(date, "M月d日");
	}

	/** "2026-03-05 10:00:00" shows as "2026-03-05". */
	public static String showYearMonthDay(String date) {
		return format(date, AppContext.Date_Format_Date);
	}

	public static int getYear(Date d) {
		return field(d, Calendar.YEAR);
	}

	/** 1 to 12. */
	public static int getMonth(Date d) {
		return field(d, Calendar.MONTH) + 1;
	}

	public static int getDay(Date d) {
		return field(d, Calendar.DAY_OF_MONTH);
	}

	private static int field(Date d, int f) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return c.get(f);
	}

	private static String format(String date, String pattern) {
		try {
			return new SimpleDateFormat(pattern).format(parseDay(date));
		} catch (ParseException e) {
			return StringUtil.trim(date);
		}
	}

	private static Date parseDay(String s) throws ParseException {
		String t = StringUtil.trim(s);
		return new SimpleDateFormat(AppContext.Date_Format_Date).parse(t.length() > 10 ? t.substring(0, 10) : t);
	}

	private static Date dayStart(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}
}
