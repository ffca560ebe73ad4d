/*
 * Part of the stand-in backend (see StubServer): people and messages. Requests (applies) and
 * their handling, friends, system notifications, one-to-one and group chat, the unread marks,
 * follows, reports and shared links.
 */
package com.ixlevan.qqq.stubserver;

import static com.ixlevan.qqq.stubserver.StubServer.obj;
import static com.ixlevan.qqq.stubserver.StubServer.ok;
import static com.ixlevan.qqq.stubserver.StubServer.okRow;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class SocialApi {

	static void register(final StubServer s) {
		final Store st = s.store;

		// ---------------------------------------------------------------- requests

		s.on("createUserApply", r -> {
			String to = r.p("targetUserId");
			if (st.account(to) == null || to.equals(r.myId()))
				return StubServer.fail("user");
			if ("0020".equals(r.p("type")) && friends(st, r.myId(), to))
				return ok();
			apply(st, r.myId(), to, r.p("type"), r.p("targetId"), r.p("note"));
			return ok();
		});

		s.on("getUserApplyList", r -> {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			String type = r.p("type");
			if (r.has("targetUserId")) {
				// requests addressed to me, still waiting for an answer
				for (JSONObject ap : st.where("apply", "targetUserId", r.myId(), "status", "P"))
					if (type.isEmpty() || type.equals(ap.optString("applyType")))
						rows.add(applyRow(st, ap, ap.optString("fromUserId")));
				Collections.reverse(rows);
				return ok(Store.all(rows));
			}
			if (r.has("targetId")) {
				// the requests on one of my plans, resources or events
				for (JSONObject ap : st.where("apply", "applyType", type, "targetId", r.p("targetId")))
					if (ap.optString("targetUserId").equals(r.myId()))
						rows.add(applyRow(st, ap, ap.optString("fromUserId")));
				return ok(Store.all(rows));
			}
			// my own requests, by type and status
			for (JSONObject ap : st.where("apply", "fromUserId", r.myId(), "applyType", type))
				if (r.p("status").isEmpty() || r.p("status").equals(ap.optString("status")))
					rows.add(myApplyRow(st, ap, r.me));
			Collections.reverse(rows);
			return ok(Store.page(rows, r.page(1)));
		});

		s.on("processUserApply", r -> {
			JSONObject ap = st.find("apply", "id", r.p("applyId"));
			if (ap == null || !ap.optString("targetUserId").equals(r.myId()))
				return StubServer.fail("apply");
			String answer = "Y".equals(r.p("type")) ? "Y" : "F";
			ap.put("status", answer);
			ap.put("answer", r.p("note"));
			ap.put("answerDate", Store.now());
			String type = ap.optString("applyType");
			String from = ap.optString("fromUserId");
			if ("Y".equals(answer)) {
				if ("0020".equals(type)) {
					if (!friends(st, from, r.myId()))
						st.table("friend").add(obj("userId", from, "friendId", r.myId(), "date", Store.now()));
				} else if ("0040".equals(type)) {
					if (st.first("member", "orgId", r.myId(), "userId", from) == null)
						st.table("member").add(obj("orgId", r.myId(), "userId", from, "date", Store.now()));
				}
			}
			String what = "0020".equals(type) ? "好友申请" : "0009".equals(type) ? "加入旅程的申请"
					: "0004".equals(type) ? "资源使用申请" : "0040".equals(type) ? "加入组织的申请" : "报名";
			notify(st, from, "0020".equals(type) || "0040".equals(type) ? "0020" : type,
					"0020".equals(type) || "0040".equals(type) ? r.myId() : ap.optString("targetId"), r.myId(),
					r.me.optString("userName") + ("Y".equals(answer) ? "同意了您的" : "拒绝了您的") + what
							+ (r.p("note").isEmpty() ? "" : "：" + r.p("note")));
			return ok();
		});

		s.on("deleteUserApply", r -> {
			JSONObject ap = st.find("apply", "id", r.p("applyId"));
			// an answered request stays for its addressee: the team or membership rests on it
			if (ap != null && (ap.optString("targetUserId").equals(r.myId()) && "P".equals(ap.optString("status"))
					|| ap.optString("fromUserId").equals(r.myId())))
				st.table("apply").remove(ap);
			return ok();
		});

		s.on("deleteUserApplyList", r -> {
			st.table("apply").removeAll(st.where("apply", "fromUserId", r.myId(), "applyType", r.p("type"),
					"targetId", r.p("contentId"), "status", "P"));
			return ok();
		});

		// ---------------------------------------------------------------- friends

		s.on("getMyFriend", r -> {
			JSONArray a = new JSONArray();
			for (String id : friendIds(st, r.myId())) {
				JSONObject row = st.userRow(id);
				row.put("newMessage", st.first("chat", "fromUserId", id, "toUserId", r.myId(), "read", "N") != null ? "Y" : "N");
				a.put(row);
			}
			return ok(a);
		});

		s.on("deleteFriend", r -> {
			String other = r.p("showUserId");
			List<JSONObject> gone = new ArrayList<JSONObject>(st.where("friend", "userId", r.myId(), "friendId", other));
			gone.addAll(st.where("friend", "userId", other, "friendId", r.myId()));
			st.table("friend").removeAll(gone);
			return ok();
		});

		// ---------------------------------------------------------------- system notifications

		s.on("readSysMessage", r -> {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject m : st.where("sysMsg", "toUserId", r.myId())) {
				rows.add(Store.copy(m));
				m.put("read", "Y");
			}
			Collections.reverse(rows);
			return ok(Store.all(rows));
		});

		s.on("deleteSysMessage", r -> {
			st.table("sysMsg").removeAll(st.where("sysMsg", "id", r.p("sysMessageId"), "toUserId", r.myId()));
			return ok();
		});

		// ---------------------------------------------------------------- chat

		s.on("getChatList", r -> ok(chat(st, r.myId(), r.p("withUserId"))));

		s.on("sendMsg", r -> {
			String to = r.p("toUserId");
			String content = r.p("content");
			if (st.account(to) == null)
				return StubServer.fail("user");
			if (!content.isEmpty())
				st.table("chat").add(obj("id", st.nextId(), "fromUserId", r.myId(), "toUserId", to,
						"content", content.length() > 500 ? content.substring(0, 500) : content,
						"dateTime", Store.now(), "read", "N"));
			return ok(chat(st, r.myId(), to));
		});

		s.on("getMyGroupChat", r -> {
			JSONArray a = new JSONArray();
			for (JSONObject g : groups(st, r.myId())) {
				// the group's last message: the list marks it when above the last its chat screen kept
				long max = 0;
				for (JSONObject m : st.where("groupMsg", "groupType", g.optString("type"), "groupId",
						groupId(r.me, g.optString("type"), g.optString("groupId"))))
					max = Math.max(max, num(m.optString("id")));
				g.put("maxId", String.valueOf(max));
				a.put(g);
			}
			return ok(a);
		});

		s.on("sendGroupMsg", r -> {
			String type = r.p("type");
			String group = groupId(r.me, type, r.p("groupId"));
			if (!members(st, type, group).contains(r.myId()))
				return StubServer.fail("group");
			if (!r.p("content").isEmpty())
				st.table("groupMsg").add(obj("id", st.nextId(), "groupType", type, "groupId", group,
						"fromUserId", r.myId(), "content", r.p("content"), "dateTime", Store.now()));
			long from = num(r.p("fromId"));
			JSONArray a = new JSONArray();
			for (JSONObject m : st.where("groupMsg", "groupType", type, "groupId", group)) {
				if (num(m.optString("id")) <= from)
					continue;
				seen(st, r.myId(), type, group, num(m.optString("id")));
				JSONObject row = st.userRow(m.optString("fromUserId"));
				row.put("id", m.optString("id"));
				row.put("type", m.optString("fromUserId").equals(r.myId()) ? "1" : "0");
				row.put("dateTime", m.optString("dateTime"));
				row.put("content", m.optString("content"));
				a.put(row);
			}
			return ok(a);
		});

		s.on("checkNewMessage", r -> {
			String me = r.myId();
			boolean friendMsg = st.first("chat", "toUserId", me, "read", "N") != null;
			boolean userApply = st.first("apply", "targetUserId", me, "status", "P") != null;
			boolean sysMsg = st.first("sysMsg", "toUserId", me, "read", "N") != null;
			Map<String, Long> seen = new HashMap<String, Long>();
			for (String e : r.p("groupAndMsgIds").split("#@@#")) {
				int colon = e.lastIndexOf(':');
				if (colon > 0)
					seen.put(e.substring(0, colon), num(e.substring(colon + 1)));
			}
			boolean groupMsg = false;
			for (JSONObject g : groups(st, me)) {
				String key = g.optString("groupId") + g.optString("type");
				String group = groupId(r.me, g.optString("type"), g.optString("groupId"));
				// the last id the app names, or the last its chat screen was handed (the service names none)
				long last = Math.max(seen.containsKey(key) ? seen.get(key) : 0, seen(st, me, g.optString("type"), group, 0));
				for (JSONObject m : st.where("groupMsg", "groupType", g.optString("type"), "groupId", group))
					if (!m.optString("fromUserId").equals(me) && num(m.optString("id")) > last)
						groupMsg = true;
			}
			return okRow(obj("FriendMsg", friendMsg ? "Y" : "N", "GroupMsg", groupMsg ? "Y" : "N",
					"UserApply", userApply ? "Y" : "N", "NewSysMsg", sysMsg ? "Y" : "N"));
		});

		// ---------------------------------------------------------------- follows

		s.on("updateFocus", r -> {
			String type = r.p("type");
			String id = r.p("targetId");
			List<JSONObject> mine = st.where("focus", "userId", r.myId(), "type", type, "targetId", id);
			if ("af".equals(r.p("action"))) {
				if (mine.isEmpty() && st.find(type, "id", id) != null)
					st.table("focus").add(obj("userId", r.myId(), "type", type, "subType", r.p("subType"),
							"targetId", id, "date", Store.now()));
			} else {
				st.table("focus").removeAll(mine);
			}
			return obj("status", "S", "reason", "", "action", r.p("action"));
		});

		s.on("getUserFocusList", r -> {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject f : st.where("focus", "userId", r.myId())) {
				if (!r.p("type").isEmpty() && !r.p("type").equals(f.optString("type")))
					continue;
				JSONObject rec = st.find(f.optString("type"), "id", f.optString("targetId"));
				if (rec == null)
					continue;
				if (!r.p("subType").isEmpty() && !r.p("subType").equals(Feed.subType(rec)))
					continue;
				JSONObject row = Feed.item(st, rec, r.myId());
				row.put("targetId", rec.optString("id"));
				rows.add(row);
			}
			Collections.reverse(rows);
			return ok(Store.page(rows, r.page(1)));
		});

		s.on("getFocusList", r -> {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject f : st.where("focus", "type", r.p("type"), "targetId", r.p("targetId")))
				rows.add(st.userRow(f.optString("userId")));
			return ok(Store.page(rows, r.page(1)));
		});

		// ---------------------------------------------------------------- reports and shares

		s.on("expose", r -> {
			st.table("expose").add(obj("id", st.nextId(), "userId", r.myId(), "type", r.p("type"),
					"recordId", r.p("recordId"), "subDetailId", r.p("subDetailId"), "exposeType", r.p("exposeType"),
					"exposeDesc", r.p("exposeDesc"), "date", Store.now()));
			System.out.println("[expose] " + r.p("type") + " " + r.p("recordId") + " " + r.p("exposeType"));
			return ok();
		});

		s.on("saveShareVal", r -> {
			if (r.p("hashVal").isEmpty())
				return StubServer.fail("hashVal");
			st.table("share").add(obj("hashVal", r.p("hashVal"), "userId", r.p("userId"), "sharedType",
					r.p("sharedType"), "sharedId", r.p("sharedId"), "date", Store.now()));
			return ok();
		});
	}

	// -------------------------------------------------------------------- helpers

	static JSONObject apply(Store st, String from, String to, String type, String targetId, String note) throws Exception {
		JSONObject pending = st.first("apply", "fromUserId", from, "targetUserId", to, "applyType", type, "targetId",
				targetId, "status", "P");
		if (pending != null)
			return pending;
		JSONObject ap = obj("id", st.nextId(), "fromUserId", from, "targetUserId", to, "applyType", type,
				"targetId", targetId, "note", note, "status", "P", "applyDate", Store.now());
		st.table("apply").add(ap);
		return ap;
	}

	/** A request as its addressee sees it: the request and the applicant's user row. */
	static JSONObject applyRow(Store st, JSONObject ap, String userId) throws Exception {
		JSONObject row = st.userRow(userId);
		for (String k : new String[] { "id", "applyType", "targetId", "note", "status", "applyDate" })
			row.put(k, ap.optString(k));
		return row;
	}

	/** One of my requests, with what it is for. */
	static JSONObject myApplyRow(Store st, JSONObject ap, JSONObject me) throws Exception {
		JSONObject row = new JSONObject();
		JSONObject rec = st.find(ap.optString("applyType"), "id", ap.optString("targetId"));
		if (rec != null)
			row = Feed.item(st, rec, me.optString("userId"));
		for (String k : new String[] { "id", "applyType", "targetId", "note", "status", "applyDate" })
			row.put(k, ap.optString(k));
		if (rec != null) {
			row.put("locResName", rec.optString("title"));
			row.put("locResType", rec.optString("resType"));
			row.put("taskName", rec.optString("title"));
		}
		return row;
	}

	static boolean friends(Store st, String a, String b) {
		return st.first("friend", "userId", a, "friendId", b) != null
				|| st.first("friend", "userId", b, "friendId", a) != null;
	}

	static Set<String> friendIds(Store st, String me) {
		Set<String> ids = new LinkedHashSet<String>();
		for (JSONObject f : st.where("friend", "userId", me))
			ids.add(f.optString("friendId"));
		for (JSONObject f : st.where("friend", "friendId", me))
			ids.add(f.optString("userId"));
		return ids;
	}

	/** A system notification to a user (type tells which screen opens it, targetId what). */
	static void notify(Store st, String to, String type, String targetId, String from, String content) throws Exception {
		if (to == null || to.isEmpty() || to.equals(from))
			return;
		st.table("sysMsg").add(obj("id", st.nextId(), "toUserId", to, "type", type, "targetId", targetId,
				"fromUserId", from, "content", content, "datetime", Store.now(), "read", "N"));
	}

	/** The conversation of two users, oldest first; my unread messages from the other become read. */
	static JSONArray chat(Store st, String me, String other) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject m : st.table("chat")) {
			boolean mine = m.optString("fromUserId").equals(me) && m.optString("toUserId").equals(other);
			boolean theirs = m.optString("fromUserId").equals(other) && m.optString("toUserId").equals(me);
			if (!mine && !theirs)
				continue;
			if (theirs)
				m.put("read", "Y");
			JSONObject row = st.userRow(m.optString("fromUserId"));
			row.put("id", m.optString("id"));
			row.put("type", mine ? "1" : "0");
			row.put("dateTime", m.optString("dateTime"));
			row.put("content", m.optString("content"));
			a.put(row);
		}
		return a;
	}

	/**
	 * The group a chat screen names: a plan's team (type 0009, the plan id), an organisation's
	 * members (type o, the organisation's id) or its customers (type o, "c" + its id; the
	 * organisation itself names that group "").
	 */
	static String groupId(JSONObject me, String type, String groupId) {
		if ("o".equals(type) && groupId.isEmpty() && "o".equals(me.optString("acctType")))
			return "c" + me.optString("userId");
		return groupId;
	}

	static Set<String> members(Store st, String type, String group) {
		Set<String> ids = new LinkedHashSet<String>();
		if ("0009".equals(type)) {
			JSONObject plan = st.find("0009", "id", group);
			if (plan != null) {
				ids.add(plan.optString("userId"));
				ids.addAll(TravelApi.joiners(st, group));
			}
		} else if ("o".equals(type) && group.startsWith("c")) {
			String org = group.substring(1);
			ids.add(org);
			ids.addAll(AccountApi.customers(st, org));
		} else if ("o".equals(type)) {
			if (st.account(group) != null)
				ids.add(group);
			for (JSONObject m : st.where("member", "orgId", group))
				ids.add(m.optString("userId"));
		}
		return ids;
	}

	/** The groups a user chats in: teams of plans owned or joined, organisations, customer groups. */
	static List<JSONObject> groups(Store st, String me) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject plan : st.table("0009")) {
			String id = plan.optString("id");
			if ("C".equals(TravelApi.status(plan)))
				continue;
			Set<String> team = members(st, "0009", id);
			if (team.size() > 1 && team.contains(me))
				out.add(obj("groupId", id, "type", "0009", "groupName", plan.optString("planName"),
						"userLogoId", plan.optString("coverPageId"), "teamSize", String.valueOf(team.size())));
		}
		JSONObject acct = st.account(me);
		boolean org = acct != null && "o".equals(acct.optString("acctType"));
		for (JSONObject a : st.accounts.values()) {
			if (!"o".equals(a.optString("acctType")))
				continue;
			String orgId = a.optString("userId");
			Set<String> team = members(st, "o", orgId);
			if (team.contains(me) && team.size() > 1)
				out.add(obj("groupId", orgId, "type", "o", "groupName", a.optString("userName"),
						"userLogoId", a.optString("userLogoId"), "teamSize", String.valueOf(team.size())));
			Set<String> customers = members(st, "o", "c" + orgId);
			if (customers.contains(me) && customers.size() > 1)
				out.add(obj("groupId", org && orgId.equals(me) ? "" : "c" + orgId, "type", "o",
						"groupName", a.optString("userName") + "的客户", "userLogoId", a.optString("userLogoId"),
						"teamSize", String.valueOf(customers.size())));
		}
		return out;
	}

	/** The last message of a group handed to a user, raised to id when it is higher; 0 when none. */
	static long seen(Store st, String userId, String type, String group, long id) throws Exception {
		JSONObject s = st.first("groupSeen", "userId", userId, "groupType", type, "groupId", group);
		if (s == null && id > 0)
			st.table("groupSeen").add(s = obj("userId", userId, "groupType", type, "groupId", group, "lastId", "0"));
		if (s != null && id > num(s.optString("lastId")))
			s.put("lastId", String.valueOf(id));
		return s == null ? 0 : num(s.optString("lastId"));
	}

	static long num(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** The page a shared link shows: what was shared, from the stored records. */
	static String sharedPage(StubServer s, String hash) {
		Store st = s.store;
		JSONObject sh = st.find("share", "hashVal", hash);
		StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>分享</title></head><body>");
		JSONObject rec = sh == null ? null : st.find(sh.optString("sharedType"), "id", sh.optString("sharedId"));
		if (rec == null) {
			b.append("<p>分享的内容不存在</p>");
		} else {
			String title = Feed.title(rec);
			b.append("<h3>").append(esc(title)).append("</h3>");
			String text = rec.optString("content", rec.optString("note"));
			b.append("<p>").append(esc(text)).append("</p>");
			for (String pid : AccountApi.split(rec.optString("picIds")))
				b.append("<img src=\"/mobile/loadpic?picId=").append(pid).append("\" width=\"300\"/><br/>");
			JSONObject owner = st.account(rec.optString("userId"));
			if (owner != null)
				b.append("<p>").append(esc(owner.optString("userName"))).append("</p>");
		}
		return b.append("</body></html>").toString();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
