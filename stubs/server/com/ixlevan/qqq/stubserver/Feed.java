/*
 * Part of the stand-in backend (see StubServer): what the app publishes, kept in tables named by
 * the app's type codes (0009 plans, 0019 diary pages, 0006 scenery posts, 0004 local resources,
 * 0003 events and tasks, 0120 equipment, 0100 live records), and the list row every feed, list and
 * adapter reads for one of them (one row carries the field names all of them use).
 */
package com.ixlevan.qqq.stubserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class Feed {

	static final String[] CONTENT = { "0009", "0004", "0003", "0006", "0019" };

	static String title(JSONObject rec) {
		String t = rec.optString("title");
		if (t.isEmpty())
			t = rec.optString("planName", rec.optString("name"));
		if (t.isEmpty())
			t = rec.optString("sceneryName");
		if (t.isEmpty()) {
			String c = rec.optString("content", rec.optString("note"));
			t = c.length() > 20 ? c.substring(0, 20) : c;
		}
		return t;
	}

	static String firstPic(JSONObject rec) {
		List<String> p = AccountApi.split(rec.optString("picIds"));
		if (!p.isEmpty())
			return p.get(0);
		String c = rec.optString("coverPageId");
		return c.isEmpty() ? "0" : c;
	}

	/** "j" for jobs and volunteering, "h" for the other resources (the app's focus subType). */
	static String subType(JSONObject rec) {
		if (!"0004".equals(rec.optString("type")))
			return "";
		String t = rec.optString("resType");
		return "短期工".equals(t) || "义工".equals(t) ? "j" : "h";
	}

	static int count(Store st, String table, JSONObject rec) {
		return st.where(table, "contentType", rec.optString("type"), "targetId", rec.optString("id")).size();
	}

	static List<JSONObject> replies(Store st, JSONObject rec) {
		return st.where("reply", "contentType", rec.optString("type"), "targetId", rec.optString("id"));
	}

	/** A resource's or event's expiry: its end date has passed, or its owner stopped it. */
	static boolean expired(JSONObject rec) {
		if ("Y".equals(rec.optString("terminated")))
			return true;
		String end = rec.optString("endDate");
		return !end.isEmpty() && end.compareTo(Store.today()) < 0;
	}

	/** The list row of a record, as seen by viewer. */
	static JSONObject item(Store st, JSONObject rec, String viewer) throws Exception {
		JSONObject o = Store.copy(rec);
		o.remove("cities");
		String type = rec.optString("type");
		String id = rec.optString("id");
		st.userFields(o, rec.optString("userId"));
		o.put("type", type);
		o.put("id", id);
		o.put("infoId", id);
		o.put("targetId", id);
		o.put("title", title(rec));
		o.put("firstPicId", firstPic(rec));
		o.put("picIds", rec.optString("picIds", rec.optString("coverPageId")));
		o.put("Address", rec.optString("place"));
		o.put("cityName", rec.optString("cityName"));
		o.put("date", rec.optString("date", rec.optString("createDate")));
		o.put("createdDttm", rec.optString("createDate"));
		o.put("visitNum", rec.optString("visitNum", "0"));
		o.put("replyNum", String.valueOf(replies(st, rec).size()));
		o.put("goodNum", String.valueOf(count(st, "good", rec)));
		o.put("focusNum", String.valueOf(st.where("focus", "type", type, "targetId", id).size()));
		o.put("myfocus", st.first("focus", "userId", viewer, "type", type, "targetId", id) != null ? "Y" : "");
		o.put("recommandType", type);
		if ("0009".equals(type)) {
			String status = TravelApi.status(rec);
			o.put("planId", id);
			o.put("planName", rec.optString("planName"));
			o.put("planSlogan", rec.optString("slogan"));
			o.put("planStatus", status);
			o.put("status", status);
			o.put("fromCity", TravelApi.fromCity(rec));
			o.put("endCity", TravelApi.endCity(rec));
			o.put("firstCity", TravelApi.fromCity(rec));
			o.put("lastCity", TravelApi.endCity(rec));
			o.put("currentLocation", TravelApi.curPos(st, rec));
			o.put("cityName", TravelApi.fromCity(rec));
			o.put("startDate", rec.optString("startDate"));
			o.put("coverPageId", rec.optString("coverPageId", "0"));
			o.put("totalApplied", String.valueOf(st.where("apply", "applyType", "0009", "targetId", id).size()));
			o.put("note", rec.optString("slogan"));
			o.put("myPlan", rec.optString("userId").equals(viewer) ? "Y" : "N");
			String joined = TravelApi.joinStatus(st, id, viewer);
			o.put("myJoinded", joined);
			o.put("myJoined", joined);
			o.put("myMember", "Y".equals(joined) ? "Y" : "N");
			o.put("myLeader", "N");
		} else if ("0004".equals(type) || "0003".equals(type)) {
			boolean expired = expired(rec);
			o.put("expired", expired ? "Y" : "N");
			o.put("endDate", rec.optString("endDate"));
			o.put("totalApplied", String.valueOf(st.where("apply", "applyType", type, "targetId", id).size()));
			o.put("usedNum", String.valueOf(st.where("apply", "applyType", type, "targetId", id, "status", "Y").size()));
			o.put("newApply", st.first("apply", "applyType", type, "targetId", id, "status", "P") != null ? "Y" : "N");
			o.put("content", rec.optString("note"));
			if ("0004".equals(type)) {
				o.put("status", expired ? "E" : rec.optString("status"));
				o.put("tag", rec.optString("resType"));
			} else {
				o.put("taskStatus", ResourceApi.eventStatus(rec));
				o.put("planStartDate", rec.optString("planStartDt"));
				o.put("tag", rec.optString("resType"));
			}
		} else if ("0006".equals(type)) {
			o.put("tag", rec.optString("tag"));
			o.put("sceneryName", rec.optString("name"));
			o.put("note", rec.optString("name"));
		} else if ("0019".equals(type)) {
			o.put("itemId", id);
		}
		return o;
	}

	/** Every content record, newest first. */
	static List<JSONObject> all(Store st, String... types) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (String t : types)
			out.addAll(st.table(t));
		out.sort((a, b) -> Long.compare(SocialApi.num(b.optString("id")), SocialApi.num(a.optString("id"))));
		return out;
	}

	/** A reply row ("fc") of a detail screen. */
	static JSONObject replyRow(Store st, JSONObject reply) throws Exception {
		JSONObject row = st.userRow(reply.optString("userId"));
		row.put("type", "fc");
		row.put("id", reply.optString("id"));
		row.put("content", reply.optString("content"));
		row.put("date", reply.optString("date"));
		row.put("followDt", reply.optString("date"));
		row.put("followdttm", reply.optString("date"));
		row.put("replyDt", reply.optString("date"));
		return row;
	}

	/** The likes row ("t"/"a") of a detail screen: count and the likers' ids, logos and account types. */
	static JSONObject people(Store st, List<String> ids, String rowType) throws Exception {
		StringBuilder logos = new StringBuilder(), users = new StringBuilder(), accts = new StringBuilder();
		for (String id : ids) {
			JSONObject a = st.account(id);
			if (a == null)
				continue;
			if (users.length() > 0) {
				logos.append(',');
				users.append(',');
				accts.append(',');
			}
			logos.append(a.optString("userLogoId", "0"));
			users.append(id);
			accts.append(a.optString("acctType"));
		}
		return StubServer.obj("type", rowType, "nums", String.valueOf(ids.size()), "userLogos", logos.toString(),
				"userIds", users.toString(), "acctTypes", accts.toString());
	}

	static List<String> likers(Store st, JSONObject rec) {
		List<String> ids = new ArrayList<String>();
		for (JSONObject g : st.where("good", "contentType", rec.optString("type"), "targetId", rec.optString("id")))
			ids.add(g.optString("userId"));
		return ids;
	}

	static void addReply(Store st, JSONObject rec, String userId, String content) throws Exception {
		st.table("reply").add(StubServer.obj("id", st.nextId(), "contentType", rec.optString("type"), "targetId",
				rec.optString("id"), "userId", userId, "content", content, "date", Store.now()));
		JSONObject who = st.account(userId);
		SocialApi.notify(st, rec.optString("userId"), notifyType(rec), notifyTarget(rec), userId,
				(who == null ? "" : who.optString("userName")) + "评论了您的" + kind(rec) + "：" + content);
	}

	/** Likes once per user; false when already liked. */
	static boolean addGood(Store st, JSONObject rec, String userId) throws Exception {
		if (st.first("good", "contentType", rec.optString("type"), "targetId", rec.optString("id"), "userId", userId) != null)
			return false;
		st.table("good").add(StubServer.obj("contentType", rec.optString("type"), "targetId", rec.optString("id"),
				"userId", userId, "date", Store.now()));
		JSONObject who = st.account(userId);
		SocialApi.notify(st, rec.optString("userId"), notifyType(rec), notifyTarget(rec), userId,
				(who == null ? "" : who.optString("userName")) + "喜欢您的" + kind(rec));
		return true;
	}

	static String notifyType(JSONObject rec) {
		return "0019".equals(rec.optString("type")) ? "0009" : rec.optString("type");
	}

	static String notifyTarget(JSONObject rec) {
		return "0019".equals(rec.optString("type")) ? rec.optString("planId") : rec.optString("id");
	}

	static String kind(JSONObject rec) {
		switch (rec.optString("type")) {
		case "0009":
			return "旅程";
		case "0019":
			return "旅行日记";
		case "0006":
			return "风光";
		case "0004":
			return "资源";
		case "0003":
			return "活动";
		default:
			return "内容";
		}
	}
}
