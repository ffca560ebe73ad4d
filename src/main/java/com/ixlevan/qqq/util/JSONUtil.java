/*
 * Null-tolerant accessors and copies for org.json values, so callers can read server answers
 * without null checks or try blocks.
 */
package com.ixlevan.qqq.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Lenient readers for the server's JSON: a missing key, a JSON null or a null object gives "",
 * 0 or an empty array instead of an exception.
 */
public class JSONUtil {

	public static String getStringValue(JSONObject o, String key) {
		// isNull covers both a missing key and a JSON null.
		if (o == null || key == null || o.isNull(key)) {
			return "";
		}
		// Non-string values come back as their text, e.g. 5 gives "5" and true gives "true".
		return String.valueOf(o.opt(key));
	}

	public static double getDoubleValue(JSONObject o, String key) {
		if (o == null || key == null) {
			return 0;
		}
		return o.optDouble(key, 0);
	}

	public static int getIntValue(JSONObject o, String key) {
		if (o == null || key == null) {
			return 0;
		}
		return o.optInt(key, 0);
	}

	public static JSONObject getJSONObject(JSONArray a, int idx) {
		return a == null ? null : a.optJSONObject(idx);
	}

	public static JSONObject getJSONObject(List<JSONObject> l, int idx) {
		// An index outside the list, including any index on an empty list, gives null rather than
		// an exception.
		if (l == null || idx < 0 || idx >= l.size()) {
			return null;
		}
		return l.get(idx);
	}

	public static JSONArray getJSONArray(JSONObject o, String key) {
		JSONArray a = o == null ? null : o.optJSONArray(key);
		// Never null, so callers can loop over the result directly.
		return a == null ? new JSONArray() : a;
	}

	public static String getStringValueFromArray(JSONArray a, int idx, String key) {
		return getStringValue(getJSONObject(a, idx), key);
	}

	public static JSONArray cloneJSONArray(JSONArray a) {
		if (a == null) {
			return null;
		}
		try {
			// Copied by serialising and parsing again, so the copy shares no nested objects with
			// the source.
			return new JSONArray(a.toString());
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	public static JSONObject cloneJSONObject(JSONObject o) {
		if (o == null) {
			return null;
		}
		try {
			return new JSONObject(o.toString());
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	/** Same content; two nulls are the same, a null and an array are not. */
	public static boolean isArraySame(JSONArray a, JSONArray b) {
		if (a == null || b == null) {
			return a == b;
		}
		// Compares the serialised text of both arrays.
		return a.toString().equals(b.toString());
	}

	public static boolean isObjSame(JSONObject a, JSONObject b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a.toString().equals(b.toString());
	}
}
