package com.ixlevan.qqq.util;

import com.ixlevan.qqq.common.AppContext;

/**
 * String helpers shared by the screens; every method accepts null.
 */
public class StringUtil {

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isNullOrEmpty(s);
	}

	/** null becomes "", anything else loses its leading and trailing blanks. */
	public static String trim(String s) {
		return s == null ? "" : s.trim();
	}

	/** At most max characters of s, without an ellipsis (the result is also sent to the server). */
	public static String getMaxString(String s, int max) {
		if (s == null) {
			return "";
		}
		return s.length() > max ? s.substring(0, max) : s;
	}

	/** Two digits for a month or a day: 3 gives "03". */
	public static String formatForMD(int v) {
		return v < 10 ? "0" + v : String.valueOf(v);
	}

	public static boolean isNumericString(String s) {
		return isNotEmpty(s) && s.matches("\\d+");
	}

	/** A mainland mobile number: 11 digits starting with 1 and 3 to 9. */
	public static boolean isValidMobileNum(String s) {
		return s != null && s.matches("1[3-9]\\d{9}");
	}

	/** A user name as shown: a name that is a mobile number shows as 138****5678. */
	public static String getShowName(String name) {
		String n = trim(name);
		if (isValidMobileNum(n)) {
			return n.substring(0, 3) + "****" + n.substring(7);
		}
		return n;
	}

	/** A stored address "country-province-city[-...]" shows as its last non-empty level. */
	public static String getShowAddress(String address) {
		String[] parts = parseAddress(address);
		if (parts == null) {
			return "";
		}
		for (int i = parts.length - 1; i >= 0; i--) {
			if (isNotEmpty(trim(parts[i]))) {
				return trim(parts[i]);
			}
		}
		return "";
	}

	/** The non-empty levels joined by AppContext.Addr_Separator. */
	public static String toFullAddress(String country, String a1, String a2, String a3, String a4, String a5) {
		StringBuilder sb = new StringBuilder();
		for (String s : new String[] { country, a1, a2, a3, a4, a5 }) {
			if (isNotEmpty(trim(s))) {
				if (sb.length() > 0) {
					sb.append(AppContext.Addr_Separator);
				}
				sb.append(trim(s));
			}
		}
		return sb.toString();
	}

	/** The levels of a stored address, or null for an empty one. */
	public static String[] parseAddress(String address) {
		if (isNullOrEmpty(trim(address))) {
			return null;
		}
		return address.split(AppContext.Addr_Separator);
	}
}
