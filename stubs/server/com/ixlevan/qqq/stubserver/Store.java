/*
 * Part of the stand-in backend (see StubServer): everything it keeps, in memory, while it runs.
 * Accounts, sessions, verify codes and pictures have their own maps; every other kind of record
 * (plans, diaries, posts, resources, events, applies, friends, messages, follows, ...) is a JSON
 * object in a named table. Callers hold the Store's lock (StubServer synchronizes on it).
 */
package com.ixlevan.qqq.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class Store {

	static final int PAGE_SIZE = 10;
	static final long TOKEN_DAYS = 7;

	private long seq = 10000;
	private final SecureRandom random = new SecureRandom();

	final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();
	/** token -> {userId, valid-to millis} */
	final Map<String, Object[]> sessions = new HashMap<String, Object[]>();
	/** mobile number -> the last code sent to it */
	final Map<String, String> codes = new HashMap<String, String>();
	final Map<String, byte[]> pics = new HashMap<String, byte[]>();
	final Map<String, List<JSONObject>> tables = new HashMap<String, List<JSONObject>>();

	String nextId() {
		return String.valueOf(++seq);
	}

	// ------------------------------------------------------------------ time

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	// ------------------------------------------------------------------ accounts and sessions

	JSONObject account(String userId) {
		return userId == null ? null : accounts.get(userId);
	}

	/** The personal account registered with this mobile number. */
	JSONObject personByMobile(String mobile) {
		for (JSONObject a : accounts.values())
			if ("p".equals(a.optString("acctType")) && "M".equals(a.optString("userType"))
					&& mobile.equals(a.optString("mobileNum")))
				return a;
		return null;
	}

	/** The account of a valid session, or null. */
	JSONObject session(String userId, String token) {
		Object[] s = sessions.get(token);
		if (s == null || !s[0].equals(userId))
			return null;
		if ((Long) s[1] < System.currentTimeMillis()) {
			sessions.remove(token);
			return null;
		}
		return accounts.get(userId);
	}

	/** A new session: {token, validTo}. */
	String[] newSession(String userId) {
		String token = UUID.randomUUID().toString().replace("-", "");
		long to = System.currentTimeMillis() + TOKEN_DAYS * 24 * 3600 * 1000L;
		sessions.put(token, new Object[] { userId, to });
		return new String[] { token, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(to)) };
	}

	void endSessions(String userId, String token) {
		if (token != null && !token.isEmpty()) {
			Object[] s = sessions.get(token);
			if (s != null && s[0].equals(userId))
				sessions.remove(token);
			return;
		}
		sessions.values().removeIf(s -> s[0].equals(userId));
	}

	/** An opaque credential: the Base64 text the app sends, without its line breaks. */
	static String credential(String base64) {
		return base64 == null ? "" : base64.replaceAll("\\s", "");
	}

	// ------------------------------------------------------------------ verify codes

	/** "Sends" a code: prints it (the SMS gateway is outside the project) and keeps it. */
	String sendCode(String mobile) {
		String code = String.valueOf(100000 + random.nextInt(900000));
		codes.put(mobile, code);
		System.out.println("[sms] " + mobile + " code " + code);
		return String.valueOf(code.hashCode());
	}

	boolean codeOk(String mobile, String code) {
		return code != null && !code.isEmpty() && code.equals(codes.get(mobile));
	}

	// ------------------------------------------------------------------ pictures

	String savePic(byte[] data) {
		String id = nextId();
		pics.put(id, data);
		return id;
	}

	/** Stores every uploaded file of the request; their picIds in upload order. */
	List<String> savePics(Req r) {
		List<String> ids = new ArrayList<String>();
		for (Req.Upload u : r.files)
			ids.add(savePic(u.data));
		return ids;
	}

	// ------------------------------------------------------------------ tables

	List<JSONObject> table(String name) {
		List<JSONObject> t = tables.get(name);
		if (t == null) {
			t = new ArrayList<JSONObject>();
			tables.put(name, t);
		}
		return t;
	}

	JSONObject find(String table, String key, String value) {
		for (JSONObject o : table(table))
			if (value != null && value.equals(o.optString(key)))
				return o;
		return null;
	}

	/** Rows whose fields equal the given key, value pairs. */
	List<JSONObject> where(String table, String... kv) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject o : table(table)) {
			boolean all = true;
			for (int i = 0; i + 1 < kv.length; i += 2)
				if (!kv[i + 1].equals(o.optString(kv[i])))
					all = false;
			if (all)
				out.add(o);
		}
		return out;
	}

	JSONObject first(String table, String... kv) {
		List<JSONObject> l = where(table, kv);
		return l.isEmpty() ? null : l.get(0);
	}

	/** One page of rows (pageIndex 0 is the first). */
	static JSONArray page(List<JSONObject> rows, int pageIndex) {
		JSONArray a = new JSONArray();
		for (int i = pageIndex * PAGE_SIZE; i < rows.size() && i < (pageIndex + 1) * PAGE_SIZE; i++)
			a.put(rows.get(i));
		return a;
	}

	static JSONArray all(List<JSONObject> rows) {
		JSONArray a = new JSONArray();
		for (JSONObject o : rows)
			a.put(o);
		return a;
	}

	// ------------------------------------------------------------------ user rows

	/** The fields a user row shows (QQQUtil.setUserInfo and the lists beside it). */
	JSONObject userFields(JSONObject into, String userId) throws Exception {
		JSONObject a = account(userId);
		into.put("userId", userId == null ? "" : userId);
		if (a == null)
			return into;
		String name = a.optString("userName");
		into.put("userName", name);
		into.put("userLogoId", a.optString("userLogoId", "0"));
		into.put("logoId", a.optString("userLogoId", "0"));
		into.put("sex", a.optString("sex"));
		into.put("accreditedInd", a.optString("accreditedInd"));
		into.put("acctType", a.optString("acctType"));
		into.put("shortName", a.optString("shortName"));
		into.put("activeLevel", a.optString("activeLevel"));
		into.put("creditAmount", a.optString("creditAmount"));
		return into;
	}

	JSONObject userRow(String userId) throws Exception {
		return userFields(new JSONObject(), userId);
	}

	/** A copy of a record (answers never hand out the stored object itself). */
	static JSONObject copy(JSONObject o) throws Exception {
		return new JSONObject(o.toString());
	}

	static String s(JSONObject o, String key) {
		return o == null ? "" : o.optString(key);
	}
}
