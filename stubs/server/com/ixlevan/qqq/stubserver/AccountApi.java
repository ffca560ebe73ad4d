/*
 * Part of the stand-in backend (see StubServer): accounts. Registration (mobile, third party,
 * organisation), verify codes, login and logout, passwords, profiles and their pages,
 * certification, organisation members, customers and office pictures, app ids and version.
 */
package com.ixlevan.qqq.stubserver;

import static com.ixlevan.qqq.stubserver.StubServer.obj;
import static com.ixlevan.qqq.stubserver.StubServer.ok;
import static com.ixlevan.qqq.stubserver.StubServer.okRow;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Registers the account request handlers on a StubServer, each a lambda keyed by request name that
 * reads parameters through Req.p and answers with JSON built by StubServer's obj, ok and okRow.
 * All handlers share the server's Store: its accounts map, its named tables (errorFile, visit,
 * orgFocus, member, apply), its verify codes and its pictures. Code-checked steps need an earlier
 * getVerifyCode... request, since codeSent stores a code through Store.sendCode, and each later
 * handler accepts it only when Store.codeOk does and then removes it, so a code works once. Each
 * handler that registers, logs in or resets a password ends in loginAnswer, which opens a new
 * session.
 */
class AccountApi {

	/** Fields a profile answer never carries. */
	private static final String[] SECRET = { "password", "thirdAppId", "openid" };
	/** A person's fields others see only when showPrivacy is "1". */
	private static final String[] PRIVATE = { "birth", "mobileNum", "qqNum", "weixinNum", "weiboNum" };

	/**
	 * Handlers only run later, when a request arrives, so each closes over st rather than reading
	 * s.store again.
	 */
	static void register(final StubServer s) {
		final Store st = s.store;

		// Answers a bare array of paramName/paramVal pairs, not wrapped by ok, with each value
		// taken from StubServer.conf.
		s.on("getAPPIDForQQWeiXinWeiBo", r -> {
			JSONArray a = new JSONArray();
			a.put(obj("paramName", "WXAppID", "paramVal", StubServer.conf("wxAppId", "wxqqqstub00000001")));
			a.put(obj("paramName", "WXAppSecret", "paramVal", StubServer.conf("wxAppSecret", "qqqstubsecret")));
			a.put(obj("paramName", "QQAppID", "paramVal", StubServer.conf("qqAppId", "1100000001")));
			a.put(obj("paramName", "SinaWeiBoAppID", "paramVal", StubServer.conf("weiboAppId", "2100000001")));
			return a;
		});

		// An empty ok array tells the client there is no upgrade; otherwise one row built by
		// upgrade carries the version, URL and size.
		s.on("checNewVersion", r -> {
			String v = StubServer.newerVersion(r.p("version"));
			if (v == null)
				return ok(new JSONArray());
			return okRow(upgrade(r, v));
		});

		// Each uploaded file becomes an errorFile row holding its whole content decoded as UTF-8
		// and is logged to standard output; the answer is ok even when no file came.
		s.on("uploadErrorFile", r -> {
			for (Req.Upload u : r.files) {
				st.table("errorFile").add(obj("id", st.nextId(), "name", u.fileName, "size", u.data.length,
						"date", Store.now(), "text", new String(u.data, "UTF-8")));
				System.out.println("[error-file] " + u.fileName + " (" + u.data.length + " bytes)");
			}
			return ok();
		});

		// ---------------------------------------------------------------- verify codes

		s.on("getVerifyCodeForReg", r -> {
			// Refusals carry an empty verifyCode; 003 here means the number already belongs to an
			// account.
			if (st.personByMobile(r.p("mobileNum")) != null)
				return obj("getCodeStatus", "003", "verifyCode", "");
			return codeSent(st, r.p("mobileNum"));
		});

		// A reset needs an existing account for the number, else 001.
		s.on("getVerifyCodeForReset", r -> {
			if (st.personByMobile(r.p("mobileNum")) == null)
				return obj("getCodeStatus", "001", "verifyCode", "");
			return codeSent(st, r.p("mobileNum"));
		});

		// Refused with 003 once five organisations use this number, the same limit orgRefusal
		// applies.
		s.on("getVerifyCodeForOrgReg", r -> {
			if (orgsOfTel(st, r.p("mobileNum")) >= 5)
				return obj("getCodeStatus", "003", "verifyCode", "");
			return codeSent(st, r.p("mobileNum"));
		});

		// 005 means a missing name or number, 999 that no organisation matches both; the code goes
		// to the contact number.
		s.on("getVerifyCodeForOrgLoginNum", r -> {
			if (r.p("orgFullName").isEmpty() || r.p("contactNum").isEmpty())
				return obj("getCodeStatus", "005", "verifyCode", "");
			if (org(st, r.p("orgFullName"), r.p("contactNum")) == null)
				return obj("getCodeStatus", "999", "verifyCode", "");
			return codeSent(st, r.p("contactNum"));
		});

		s.on("getVerifyCodeForMobileChange", r -> {
			JSONObject other = st.personByMobile(r.p("telNum"));
			// Only another user holding the number refuses with 003, so the caller can ask again
			// for a code to their own number.
			if (other != null && !other.optString("userId").equals(r.myId()))
				return obj("getCodeStatus", "003", "verifyCode", "");
			return codeSent(st, r.p("telNum"));
		});

		s.on("showOrgLoginNum", r -> {
			JSONObject o = org(st, r.p("orgFullName"), r.p("contactNum"));
			// The organisation's login number is its userId, revealed only once the code sent to
			// contactNum checks out; the code is then removed.
			if (o == null || !st.codeOk(r.p("contactNum"), r.p("checkCode")))
				return obj("status", "F", "reason", "checkCode", "orgLoginNum", "");
			st.codes.remove(r.p("contactNum"));
			return obj("status", "S", "reason", "", "orgLoginNum", o.optString("userId"));
		});

		// ---------------------------------------------------------------- registration and login

		s.on("createMobileUser", r -> {
			String mobile = r.p("mobilenum");
			// An empty or already held number refuses with reason 003.
			if (mobile.isEmpty() || st.personByMobile(mobile) != null)
				return obj("login", "N", "reason", "003");
			JSONObject a = newAccount(st, "p", "M");
			a.put("mobileNum", mobile);
			a.put("userName", r.p("userName"));
			// Only Store.credential of the password is kept, and login compares Store.credential
			// of the given password against it.
			a.put("password", Store.credential(r.p("password")));
			resident(a, "1", r.p("homeAddress"));
			return loginAnswer(st, r, a, "Y");
		});

		s.on("createUserForThirdParty", r -> {
			String type = r.p("userType");
			String openid = r.p("openid");
			// Only W, T and S are third-party user types; any other type or an empty openid
			// refuses.
			if (openid.isEmpty() || !("W".equals(type) || "T".equals(type) || "S".equals(type)))
				return obj("login", "N", "reason", "openid");
			JSONObject a = null;
			// The loop keeps the last account whose type and thirdAppId match, so a returning user
			// signs in to the existing account.
			for (JSONObject x : st.accounts.values())
				if (type.equals(x.optString("userType")) && openid.equals(x.optString("thirdAppId")))
					a = x;
			String created = "N";
			if (a == null) {
				a = newAccount(st, "p", type);
				a.put("thirdAppId", openid);
				a.put("userName", r.p("nickName"));
				a.put("sex", r.p("sex"));
				a.put("logoURL", r.p("logoURL"));
				// The first space becomes a hyphen so resident can split it, e.g. "China Beijing"
				// gives country China and Level1 Beijing.
				resident(a, "1", r.p("resident").replaceFirst(" ", "-"));
				created = "Y";
			}
			// createUser is Y only when this call created the account.
			return loginAnswer(st, r, a, created);
		});

		s.on("orgRegisterCheck", r -> {
			// noReg Y with an empty reason, or N with orgRefusal's code 1, 2 or 3.
			String reason = orgRefusal(st, r.p("orgFullName"), r.p("contactTel"));
			if (reason == null)
				return okRow(obj("noReg", "Y", "reason", ""));
			return okRow(obj("noReg", "N", "reason", reason));
		});

		s.on("createUserForOrganize", r -> {
			String tel = r.p("contactTel");
			// A refusal and a bad code both answer reason checkCode.
			if (orgRefusal(st, r.p("orgFullName"), tel) != null || !st.codeOk(tel, r.p("checkCode")))
				return obj("login", "N", "reason", "checkCode");
			st.codes.remove(tel);
			JSONObject a = newAccount(st, "o", "M");
			// The full name goes into userName, which is where org and orgRefusal look for it.
			a.put("userName", r.p("orgFullName"));
			a.put("shortName", r.p("orgShortName"));
			a.put("contactName", r.p("contactName"));
			a.put("mobileNum", tel);
			a.put("showContact", "1");
			a.put("password", Store.credential(r.p("password")));
			return loginAnswer(st, r, a, "Y");
		});

		s.on("login", r -> {
			String type = r.p("userType");
			JSONObject a;
			// Third-party types log in by userId alone, and thirdAppId is compared only when the
			// request carries it.
			if ("W".equals(type) || "T".equals(type) || "S".equals(type)) {
				a = st.account(r.p("userId"));
				if (a == null || !type.equals(a.optString("userType"))
						|| (r.has("thirdAppId") && !r.p("thirdAppId").equals(a.optString("thirdAppId"))))
					return obj("login", "N", "reason", "user");
			} else {
				if (!r.p("userId").isEmpty())
					a = st.account(r.p("userId"));
				else {
					// Without a userId the mobile number is tried first and then the same value as
					// a userId, so the login number showOrgLoginNum reveals can be entered where a
					// mobile number goes.
					a = st.personByMobile(r.p("mobileNum"));
					if (a == null)
						a = st.account(r.p("mobileNum"));
				}
				// An unknown account, a non-M user type and a wrong password all answer reason
				// password.
				if (a == null || !"M".equals(a.optString("userType"))
						|| !a.optString("password").equals(Store.credential(r.p("password"))))
					return obj("login", "N", "reason", "password");
			}
			return loginAnswer(st, r, a, "N");
		});

		s.on("logout", r -> {
			// Sessions are ended by both userId and token; the answer is ok whether or not any
			// matched.
			st.endSessions(r.p("userId"), r.p("token"));
			return ok();
		});

		s.on("resetUserPwd", r -> {
			String mobile = r.p("mobileNum");
			JSONObject a = st.personByMobile(mobile);
			// The account is looked up by mobile number and the code must have been sent to that
			// number.
			if (a == null || !st.codeOk(mobile, r.p("checkCode")))
				return obj("login", "N", "reason", "checkCode");
			st.codes.remove(mobile);
			a.put("password", Store.credential(r.p("password")));
			return loginAnswer(st, r, a, "N");
		});

		s.on("resetOrgUserPwd", r -> {
			String mobile = r.p("mobileNum");
			// An organisation is found by name and contact number together.
			JSONObject a = org(st, r.p("orgName"), mobile);
			if (a == null || !st.codeOk(mobile, r.p("checkCode")))
				return obj("login", "N", "reason", "checkCode");
			st.codes.remove(mobile);
			a.put("password", Store.credential(r.p("password")));
			return loginAnswer(st, r, a, "N");
		});

		s.on("changeUsrPwd", r -> {
			JSONObject a = r.me;
			// r.me is the caller's account; a wrong old password still answers status S, with
			// oldPwdError Y and the password unchanged.
			if (!a.optString("password").equals(Store.credential(r.p("oldPassword"))))
				return obj("status", "S", "reason", "", "oldPwdError", "Y");
			a.put("password", Store.credential(r.p("newPassword")));
			return obj("status", "S", "reason", "", "oldPwdError", "N");
		});

		// ---------------------------------------------------------------- location

		s.on("sendMylocation", r -> {
			// Each field goes onto the caller's account under a gps_ prefix, which profile strips
			// for every viewer but the owner.
			JSONObject a = r.me;
			for (String k : new String[] { "country", "adminAreaLevel1", "adminAreaLevel2", "adminAreaLevel3",
					"adminAreaLevel4", "adminAreaLevel5", "fullAddress", "latitude", "longitude", "altitude" })
				a.put("gps_" + k, r.p(k));
			a.put("gps_date", Store.now());
			String city = Places.cityOf(r);
			a.put("gps_city", city);
			// A visit row is added only when the city differs from the caller's last visit row,
			// e.g. reports from Beijing, Beijing, Shanghai add two rows; an empty city adds none.
			if (!city.isEmpty()) {
				JSONObject last = null;
				for (JSONObject v : st.where("visit", "userId", r.myId()))
					last = v;
				if (last == null || !city.equals(last.optString("cityName")))
					st.table("visit").add(obj("userId", r.myId(), "cityName", city, "visitDate", Store.now()));
			}
			return ok();
		});

		// ---------------------------------------------------------------- profiles

		s.on("showUserInfo", r -> {
			// An empty showUserId shows the caller's own profile; an unknown id answers an empty
			// array.
			String id = r.p("showUserId").isEmpty() ? r.myId() : r.p("showUserId");
			JSONObject a = st.account(id);
			if (a == null)
				return ok(new JSONArray());
			return okRow(profile(st, a, r.me));
		});

		s.on("uploadPersonalLogo", r -> {
			// Only the first saved picture becomes the logo; no picture fails with nofile.
			List<String> ids = st.savePics(r);
			if (ids.isEmpty())
				return StubServer.fail("nofile");
			r.me.put("userLogoId", ids.get(0));
			return obj("status", "S", "reason", "", "userLogoId", ids.get(0));
		});

		s.on("updatePersonalInfo", r -> {
			JSONObject a = r.me;
			String mobile = r.p("mobileNum");
			// A new number needs a code sent to it and no other account holding it; an empty or
			// unchanged number skips the check.
			if (!mobile.isEmpty() && !mobile.equals(a.optString("mobileNum"))) {
				JSONObject other = st.personByMobile(mobile);
				if ((other != null && other != a) || !st.codeOk(mobile, r.p("checkCode")))
					return StubServer.fail("checkCode");
				st.codes.remove(mobile);
				a.put("mobileNum", mobile);
			}
			// The remaining fields are overwritten from the request, so a parameter the request
			// leaves out overwrites its field too.
			a.put("userName", r.p("nickName"));
			for (String k : new String[] { "sex", "birth", "qqNum", "weixinNum", "weiboNum", "showPrivacy" })
				a.put(k, r.p(k));
			// Both residences come from parameters suffixed _1 and _2.
			for (String n : new String[] { "1", "2" }) {
				a.put("resident" + n + "country", r.p("country_" + n));
				a.put("resident" + n + "Level1", r.p("adminAreaLevel1_" + n));
				a.put("resident" + n + "Level2", r.p("adminAreaLevel2_" + n));
			}
			return ok();
		});

		s.on("updateOrgInfo", r -> {
			JSONObject a = r.me;
			String tel = r.p("contactTel");
			// A changed contact number needs a code sent to it, which is then removed.
			if (!tel.isEmpty() && !tel.equals(a.optString("mobileNum"))) {
				if (!st.codeOk(tel, r.p("checkCode")))
					return StubServer.fail("checkCode");
				st.codes.remove(tel);
				a.put("mobileNum", tel);
			}
			a.put("shortName", r.p("shortName"));
			a.put("contactName", r.p("contactName"));
			a.put("officeTel", r.p("officeTel"));
			a.put("officeAddress", r.p("officeAddr"));
			a.put("website", r.p("web"));
			a.put("email", r.p("email"));
			a.put("showContact", r.p("showContact"));
			return ok();
		});

		// Person and organisation certification share certify.
		s.on("updatePeopleCertInfo", r -> certify(st, r));
		s.on("updateOrgCertInfo", r -> certify(st, r));

		// ---------------------------------------------------------------- organisation pages

		s.on("showOrgOffice", r -> {
			String id = r.p("showUserId").isEmpty() ? r.myId() : r.p("showUserId");
			// An unknown id reaches office with null and answers empty picture fields.
			return office(st.account(id));
		});

		s.on("addOfficePic", r -> {
			// New picture ids are appended after the existing comma-separated list.
			List<String> ids = new ArrayList<String>(split(r.me.optString("officePics")));
			ids.addAll(st.savePics(r));
			r.me.put("officePics", String.join(",", ids));
			return office(r.me);
		});

		s.on("deleteOfficePic", r -> {
			List<String> ids = new ArrayList<String>(split(r.me.optString("officePics")));
			// The stored picture is removed only when its id was in this account's list.
			if (ids.remove(r.p("pid")))
				st.pics.remove(r.p("pid"));
			r.me.put("officePics", String.join(",", ids));
			return office(r.me);
		});

		s.on("updateOrgMemberFocus", r -> {
			String orgId = r.p("showUserId");
			String type = r.p("type");
			JSONObject o = st.account(orgId);
			if (o == null)
				return StubServer.fail("noorg");
			// af follows, qf unfollows, am asks to join through an 0040 application, qm leaves and
			// drops those applications; any other type changes nothing but still answers the
			// current statuses.
			if ("af".equals(type)) {
				if (st.first("orgFocus", "orgId", orgId, "userId", r.myId()) == null)
					st.table("orgFocus").add(obj("orgId", orgId, "userId", r.myId(), "date", Store.now()));
			} else if ("qf".equals(type)) {
				st.table("orgFocus").removeAll(st.where("orgFocus", "orgId", orgId, "userId", r.myId()));
			} else if ("am".equals(type)) {
				if (st.first("member", "orgId", orgId, "userId", r.myId()) == null)
					SocialApi.apply(st, r.myId(), orgId, "0040", orgId, r.p("note"));
			} else if ("qm".equals(type)) {
				st.table("member").removeAll(st.where("member", "orgId", orgId, "userId", r.myId()));
				st.table("apply").removeAll(st.where("apply", "applyType", "0040", "fromUserId", r.myId(), "targetId", orgId));
			}
			JSONObject row = obj("type", type, "focusStatus", focusStatus(st, orgId, r.myId()),
					"memberStatus", memberStatus(st, orgId, r.myId()));
			JSONObject answer = okRow(row);
			// The three statuses are put both in the row and at the top level of the answer.
			for (String k : new String[] { "type", "focusStatus", "memberStatus" })
				answer.put(k, row.optString(k));
			return answer;
		});

		s.on("showOrgMember", r -> {
			String orgId = r.p("showUserId").isEmpty() ? r.myId() : r.p("showUserId");
			JSONArray a = new JSONArray();
			// One user row per member row of the organisation, in the order where returns them.
			for (JSONObject m : st.where("member", "orgId", orgId))
				a.put(st.userRow(m.optString("userId")));
			return ok(a);
		});

		s.on("showCustomer", r -> {
			String orgId = r.p("showUserId").isEmpty() ? r.myId() : r.p("showUserId");
			JSONArray a = new JSONArray();
			for (String id : customers(st, orgId))
				a.put(st.userRow(id));
			return ok(a);
		});

		s.on("deleteMember", r -> {
			// The caller is the organisation, so it can remove only its own members and their join
			// applications.
			String orgId = r.myId();
			String userId = r.p("targetUserId");
			st.table("member").removeAll(st.where("member", "orgId", orgId, "userId", userId));
			st.table("apply").removeAll(st.where("apply", "applyType", "0040", "fromUserId", userId, "targetId", orgId));
			return ok();
		});

		s.on("getJoinedOrgs", r -> {
			JSONArray a = new JSONArray();
			for (JSONObject m : st.where("member", "userId", r.myId())) {
				JSONObject row = st.userRow(m.optString("orgId"));
				// joinDate is the date stored on the member row.
				row.put("joinDate", m.optString("date"));
				a.put(row);
			}
			return ok(a);
		});
	}

	// -------------------------------------------------------------------- helpers

	static JSONObject newAccount(Store st, String acctType, String userType) throws Exception {
		// The account goes into the accounts map before the caller fills in the rest, with
		// defaults such as logo "0", accreditation N and showPrivacy 1.
		String id = st.nextId();
		JSONObject a = obj("userId", id, "acctType", acctType, "userType", userType, "userLogoId", "0",
				"accreditedInd", "N", "creditAmount", "0", "activeLevel", "1", "showPrivacy", "1",
				"createDate", Store.now());
		st.accounts.put(id, a);
		return a;
	}

	/** Stores a "country-level1-level2" place as the account's residence n. */
	static void resident(JSONObject a, String n, String place) throws Exception {
		// "China-Beijing-Haidian" fills country, Level1 and Level2; fewer parts leave the rest
		// empty, and an empty place gives empty fields.
		String[] p = place.split("-");
		a.put("resident" + n + "country", p.length > 0 ? p[0].trim() : "");
		a.put("resident" + n + "Level1", p.length > 1 ? p[1].trim() : "");
		a.put("resident" + n + "Level2", p.length > 2 ? p[2].trim() : "");
	}

	static JSONObject codeSent(Store st, String mobile) throws Exception {
		// Status 000 with the code itself carried in verifyCode.
		return obj("getCodeStatus", "000", "verifyCode", st.sendCode(mobile));
	}

	static int orgsOfTel(Store st, String tel) {
		int n = 0;
		// Counts organisation accounts whose contact number equals tel.
		for (JSONObject a : st.accounts.values())
			if ("o".equals(a.optString("acctType")) && tel.equals(a.optString("mobileNum")))
				n++;
		return n;
	}

	static JSONObject org(Store st, String fullName, String tel) {
		// A null tel matches by name alone; the first match in the map's iteration order is
		// returned.
		for (JSONObject a : st.accounts.values())
			if ("o".equals(a.optString("acctType")) && fullName.equals(a.optString("userName"))
					&& (tel == null || tel.equals(a.optString("mobileNum"))))
				return a;
		return null;
	}

	/** Why an organisation can't register (orgRegisterCheck's reasons), or null. */
	static String orgRefusal(Store st, String fullName, String tel) {
		// Checks run in this order, so only the first reason is given: 1 an empty or taken name, 2
		// a number that is not 1 followed by ten digits (13800000000 passes), 3 five or more
		// organisations already on the number.
		if (fullName.isEmpty() || org(st, fullName, null) != null)
			return "1";
		if (!tel.matches("1\\d{10}"))
			return "2";
		if (orgsOfTel(st, tel) >= 5)
			return "3";
		return null;
	}

	/** The flat answer LoginCallBack reads, with a new session. */
	static JSONObject loginAnswer(Store st, Req r, JSONObject a, String createUser) throws Exception {
		String id = a.optString("userId");
		// newSession's first element is the token and its second the validTo value.
		String[] session = st.newSession(id);
		JSONObject o = obj("login", "Y", "userId", id, "token", session[0], "validTo", session[1],
				"userLogoId", a.optString("userLogoId"), "userName", a.optString("userName"),
				"userType", a.optString("userType"), "acctType", a.optString("acctType"), "acctId", id,
				"thirdAppId", a.optString("thirdAppId"), "accreditedInd", a.optString("accreditedInd"),
				"creditAmount", a.optString("creditAmount"), "activeLevel", a.optString("activeLevel"),
				"mobileNum", a.optString("mobileNum"), "createUser", createUser);
		// hasPlan is reported only for person accounts.
		if ("p".equals(a.optString("acctType")))
			o.put("hasPlan", TravelApi.openPlan(st, id) != null ? "Y" : "N");
		// With a newer version the upgrade fields are copied in; otherwise developVersion echoes
		// the client's own version.
		String v = StubServer.newerVersion(r.p("version"));
		if (v != null) {
			JSONObject u = upgrade(r, v);
			for (String k : new String[] { "developVersion", "url", "forceUpdate", "totalSize" })
				o.put(k, u.optString(k));
		} else {
			o.put("developVersion", r.p("version"));
		}
		return o;
	}

	static JSONObject upgrade(Req r, String version) throws Exception {
		// The size is in kilobytes and at least 1, so an APK under 1024 bytes still reports 1; the
		// download URL uses the host the request came to.
		int kb = Math.max(1, StubServer.apk().length / 1024);
		return obj("developVersion", version, "releaseVersion", StubServer.conf("releaseVersion", version),
				"forceUpdate", StubServer.conf("forceUpdate", "N"), "url", "http://" + r.host + "/mobile/downloadApk",
				"totalSize", String.valueOf(kb));
	}

	/** An account's profile as seen by viewer, with the viewer's relations to it. */
	static JSONObject profile(Store st, JSONObject a, JSONObject viewer) throws Exception {
		JSONObject p = Store.copy(a);
		// SECRET's keys are removed from p before anything is added.
		for (String k : SECRET)
			p.remove(k);
		p.put("logoId", a.optString("userLogoId"));
		String id = a.optString("userId");
		// A null viewer counts as an empty id for every check below.
		String me = viewer == null ? "" : viewer.optString("userId");
		boolean self = id.equals(me);
		// Other viewers lose the gps_ fields; persons with showPrivacy 0 have PRIVATE fields
		// blanked rather than removed, and organisations with showContact 0 their contact fields.
		if (!self)
			for (String k : new java.util.ArrayList<String>(p.keySet()))
				if (k.startsWith("gps_"))
					p.remove(k);
		if (!self && "p".equals(a.optString("acctType")) && "0".equals(a.optString("showPrivacy")))
			for (String k : PRIVATE)
				p.put(k, "");
		if (!self && "o".equals(a.optString("acctType")) && "0".equals(a.optString("showContact"))) {
			p.put("contactName", "");
			p.put("mobileNum", "");
		}
		p.put("myFriend", SocialApi.friends(st, me, id) ? "Y" : "N");
		// Pending (P) friend applications in each direction; applyId prefers the viewer's own
		// request.
		JSONObject mine = st.first("apply", "applyType", "0020", "fromUserId", me, "targetUserId", id, "status", "P");
		JSONObject theirs = st.first("apply", "applyType", "0020", "fromUserId", id, "targetUserId", me, "status", "P");
		p.put("friendRequest", mine != null ? "Y" : "N");
		p.put("applyFriend", theirs != null ? "Y" : "N");
		p.put("applyId", mine != null ? mine.optString("id") : theirs != null ? theirs.optString("id") : "");
		// isMember asks whether the viewed account belongs to the viewer's organisation.
		p.put("isMember", st.first("member", "orgId", me, "userId", id) != null ? "Y" : "N");
		if ("o".equals(a.optString("acctType"))) {
			p.put("memberStatus", memberStatus(st, id, me));
			p.put("focusStatus", focusStatus(st, id, me));
		}
		return p;
	}

	static String focusStatus(Store st, String orgId, String userId) {
		return st.first("orgFocus", "orgId", orgId, "userId", userId) != null ? "Y" : "N";
	}

	/** Y a member, P asked, F refused, "" neither. */
	static String memberStatus(Store st, String orgId, String userId) {
		// Without membership the status is that of the latest 0040 application, e.g. applied then
		// refused gives F.
		if (st.first("member", "orgId", orgId, "userId", userId) != null)
			return "Y";
		JSONObject last = null;
		for (JSONObject ap : st.where("apply", "applyType", "0040", "fromUserId", userId, "targetId", orgId))
			last = ap;
		return last == null ? "" : last.optString("status");
	}

	/** An organisation's customers: its followers and the people it accepted on its resources and events. */
	static Set<String> customers(Store st, String orgId) {
		// The ordered set drops duplicates while keeping followers first, then senders of accepted
		// applications other than joining (0040) and friendship (0020).
		Set<String> ids = new LinkedHashSet<String>();
		for (JSONObject f : st.where("orgFocus", "orgId", orgId))
			ids.add(f.optString("userId"));
		for (JSONObject ap : st.where("apply", "targetUserId", orgId, "status", "Y"))
			if (!"0040".equals(ap.optString("applyType")) && !"0020".equals(ap.optString("applyType")))
				ids.add(ap.optString("fromUserId"));
		return ids;
	}

	static Object certify(Store st, Req r) throws Exception {
		// Certification always goes to pending P and the picture list is replaced, even with no
		// pictures.
		List<String> ids = st.savePics(r);
		r.me.put("certType", r.p("type"));
		r.me.put("certPicIds", String.join(",", ids));
		r.me.put("accreditedInd", "P");
		return ok();
	}

	static JSONObject office(JSONObject org) throws Exception {
		String pics = org == null ? "" : org.optString("officePics");
		// pid is the first picture id, empty when there are none.
		return okRow(obj("officePics", pics, "pid", pics.isEmpty() ? "" : pics.split(",")[0]));
	}

	static List<String> split(String csv) {
		List<String> l = new ArrayList<String>();
		// Blank entries are dropped, so "a, ,b" gives [a, b] and an empty string gives an empty
		// list.
		for (String x : csv.split(","))
			if (!x.trim().isEmpty())
				l.add(x.trim());
		return l;
	}
}
