/*
 * Part of the stand-in backend (see StubServer): local resources (jobs, volunteering, guides,
 * transport, food, stays), events and tasks with their live records, business resources, paid
 * tasks and gifts, and equipment.
 */
package com.ixlevan.qqq.stubserver;

import static com.ixlevan.qqq.stubserver.StubServer.obj;
import static com.ixlevan.qqq.stubserver.StubServer.ok;
import static com.ixlevan.qqq.stubserver.StubServer.okRow;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class ResourceApi {

	static void register(final StubServer s) {
		final Store st = s.store;

		// ---------------------------------------------------------------- local resources

		s.on("createLocalRes", r -> {
			String place = Places.placeOf(r);
			if (place.isEmpty())
				return StubServer.fail("place");
			// the task screens (新建活动) send no title: what they publish is an event
			boolean event = !r.has("title");
			String type = event ? "0003" : "0004";
			String date = r.p("date");
			JSONObject rec = obj("id", st.nextId(), "type", type, "userId", r.myId(), "resType", r.p("tag"),
					"title", event ? firstLine(r.p("note")) : r.p("title"), "requirement", r.p("requirement"),
					"note", r.p("note"), "reward", r.p("reward"), "prepaid", r.p("prepaid"),
					"contactName", r.p("contactName"), "contactTel", r.p("contactTel"), "endDate", date,
					"place", place, "cityName", Places.city(place), "detailAddress", r.p("detailAddress"),
					"picIds", String.join(",", st.savePics(r)), "status", "Y", "createDate", Store.now(),
					"date", Store.now(), "visitNum", "0");
			Places.parts(rec, place);
			if (event) {
				String day = date.isEmpty() ? Store.today() : date;
				rec.put("planStartDt", day);
				rec.put("planEndDt", day);
				rec.put("applyEndDt", day);
				rec.put("eventType", "0");
				rec.put("detail", r.p("note"));
			}
			st.table(type).add(rec);
			return ok(new JSONArray().put(obj("id", rec.optString("id"), "type", type)));
		});

		s.on("getLocalRes", r -> {
			JSONObject rec = st.find("0004", "id", r.p("localResId"));
			return rec == null ? ok(new JSONArray()) : okRow(Feed.item(st, rec, r.myId()));
		});

		s.on("getWholeLocalRes", r -> {
			JSONObject rec = st.find("0004", "id", r.p("localResId"));
			if (rec == null)
				return ok(new JSONArray(), new JSONArray());
			JSONObject head = localResHead(st, rec, r.myId());
			JSONArray rows = new JSONArray();
			JSONObject c = Store.copy(head);
			c.put("type", "c");
			rows.put(c);
			for (String pid : AccountApi.split(rec.optString("picIds")))
				rows.put(obj("type", "p", "picId", pid));
			JSONObject a = Feed.people(st, users(st, "0004", rec.optString("id")), "a");
			a.put("myfocus", head.optString("myfocus"));
			rows.put(a);
			List<JSONObject> assess = st.where("assess", "localResId", rec.optString("id"));
			rows.put(obj("type", "fn", "nums", String.valueOf(assess.size()), "goodRate", head.optString("goodRate")));
			for (JSONObject as : assess) {
				JSONObject row = Feed.replyRow(st, obj("userId", as.optString("userId"), "content", as.optString("assessDesc"),
						"date", as.optString("date")));
				row.put("assessType", as.optString("assessType"));
				rows.put(row);
			}
			return ok(new JSONArray().put(head), rows);
		});

		s.on("applyLocalResUsage", r -> {
			JSONObject rec = st.find("0004", "id", r.p("localResId"));
			if (rec == null || Feed.expired(rec) || rec.optString("userId").equals(r.myId()))
				return StubServer.fail("closed");
			st.table("apply").removeAll(st.where("apply", "applyType", "0004", "targetId", rec.optString("id"),
					"fromUserId", r.myId()));
			SocialApi.apply(st, r.myId(), rec.optString("userId"), "0004", rec.optString("id"), r.p("note"));
			return ok();
		});

		s.on("terminateLocres", r -> {
			JSONObject rec = st.find("0004", "id", r.p("localResId"));
			if (rec == null || !rec.optString("userId").equals(r.myId()))
				return StubServer.fail("owner");
			rec.put("terminated", "Y");
			return ok();
		});

		s.on("giveLocalResAssess", r -> {
			JSONObject rec = st.find("0004", "id", r.p("localResId"));
			if (rec == null || !"Y".equals(usage(st, rec.optString("id"), r.myId())))
				return StubServer.fail("usage");
			st.table("assess").add(obj("localResId", rec.optString("id"), "userId", r.myId(),
					"assessType", r.p("assessType"), "assessDesc", r.p("assessDesc"), "date", Store.now()));
			SocialApi.notify(st, rec.optString("userId"), "0004", rec.optString("id"), r.myId(),
					r.me.optString("userName") + "评价了您的资源：" + r.p("assessDesc"));
			return ok();
		});

		s.on("createLocalResComplain", r -> {
			st.table("complain").add(obj("id", st.nextId(), "localResId", r.p("locResId"), "userId", r.myId(),
					"note", r.p("note"), "picIds", String.join(",", st.savePics(r)), "date", Store.now()));
			System.out.println("[complain] resource " + r.p("locResId") + ": " + r.p("note"));
			return ok();
		});

		s.on("showUserLocalRes", r -> {
			String owner = r.p("showUserId").isEmpty() ? r.myId() : r.p("showUserId");
			String want = r.p("locResStatus");
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject rec : Feed.all(st, "0004")) {
				if (!rec.optString("userId").equals(owner))
					continue;
				JSONObject row = Feed.item(st, rec, r.myId());
				if (!want.isEmpty() && !want.equals(row.optString("status")))
					continue;
				row.put("type", rec.optString("resType")); // the list's tag shows the resource type
				rows.add(row);
			}
			return ok(Store.page(rows, r.page(1)));
		});

		s.on("showLocalResForPlan", r -> {
			JSONObject plan = st.find("0009", "id", r.p("planId"));
			List<JSONObject> rows = new ArrayList<JSONObject>();
			if (plan != null)
				for (JSONObject rec : Feed.all(st, "0004")) {
					boolean in = false;
					for (String c : TravelApi.cities(plan))
						in |= Places.in(rec.optString("place"), c);
					JSONObject row = Feed.item(st, rec, r.myId());
					row.put("type", rec.optString("resType"));
					if (in && (r.p("locResStatus").isEmpty() || r.p("locResStatus").equals(row.optString("status"))))
						rows.add(row);
				}
			return ok(Store.page(rows, r.page(1)));
		});

		// ---------------------------------------------------------------- business resources

		s.on("getBusinessData", r -> {
			String city = Places.cityOf(r);
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject rec : Feed.all(st, "0004")) {
				if (Feed.expired(rec))
					continue;
				if (!businessType(r.p("resType")).equals(rec.optString("resType")) || !Places.in(rec.optString("place"), city))
					continue;
				JSONObject row = Feed.item(st, rec, r.myId());
				row.put("price", rec.optString("reward"));
				rows.add(row);
			}
			return ok(Store.page(rows, r.page(1)));
		});

		s.on("getWholeBusinessRes", r -> {
			JSONObject rec = st.find("0004", "id", r.p("localResId"));
			if (rec == null)
				return ok(new JSONArray(), new JSONArray());
			JSONObject head = localResHead(st, rec, r.myId());
			head.put("price", rec.optString("reward"));
			JSONArray rows = new JSONArray();
			for (String pid : AccountApi.split(rec.optString("picIds")))
				rows.put(obj("type", "p", "picId", pid));
			JSONObject c = Store.copy(head);
			c.put("type", "c");
			rows.put(c);
			return ok(new JSONArray().put(head), rows);
		});

		// ---------------------------------------------------------------- events and tasks

		s.on("getWholeActivity", r -> {
			JSONObject ev = st.find("0003", "id", r.p("eventId"));
			if (ev == null)
				return ok(new JSONArray(), new JSONArray());
			String id = ev.optString("id");
			JSONObject head = Feed.item(st, ev, r.myId());
			List<String> joined = users(st, "0003", id);
			JSONObject people = Feed.people(st, joined, "a");
			head.put("type", ev.optString("eventType", "0"));
			head.put("status", eventStatus(ev));
			head.put("applyStatus", signup(st, ev, r.myId()));
			head.put("myEvent", ev.optString("userId").equals(r.myId()) ? "Y" : "N");
			head.put("city", ev.optString("place"));
			head.put("detail", ev.optString("note"));
			head.put("picId", Feed.firstPic(ev));
			head.put("min", ev.optString("min"));
			head.put("max", ev.optString("max"));
			for (String k : new String[] { "nums", "userIds", "userLogos", "acctTypes" })
				head.put(k, people.optString(k));
			JSONArray rows = new JSONArray();
			JSONObject o = st.userRow(ev.optString("userId"));
			o.put("type", "o");
			rows.put(o);
			for (String pid : AccountApi.split(ev.optString("picIds")))
				rows.put(obj("type", "i", "picId", pid));
			rows.put(obj("type", "c", "detail", ev.optString("note")));
			rows.put(obj("type", "r", "requirement", ev.optString("requirement")));
			rows.put(obj("type", "p", "min", ev.optString("min"), "max", ev.optString("max")));
			rows.put(obj("type", "d", "planStartDt", ev.optString("planStartDt"), "planEndDt", ev.optString("planEndDt")));
			rows.put(obj("type", "l", "city", ev.optString("place"), "detailAddress", ev.optString("detailAddress")));
			people.put("myfocus", head.optString("myfocus"));
			rows.put(people);
			return ok(new JSONArray().put(head), rows);
		});

		s.on("signupForEvent", r -> {
			JSONObject ev = st.find("0003", "id", r.p("eventId"));
			if (ev == null || !"02".equals(eventStatus(ev)) || ev.optString("userId").equals(r.myId()))
				return StubServer.fail("closed");
			st.table("apply").removeAll(st.where("apply", "applyType", "0003", "targetId", ev.optString("id"),
					"fromUserId", r.myId()));
			SocialApi.apply(st, r.myId(), ev.optString("userId"), "0003", ev.optString("id"), r.p("note"));
			return ok();
		});

		s.on("quitEvent", r -> {
			st.table("apply").removeAll(st.where("apply", "applyType", "0003", "targetId", r.p("eventId"),
					"fromUserId", r.myId()));
			return ok();
		});

		s.on("getTaskListByUserId", r -> {
			String owner = r.p("showUserId").isEmpty() ? r.myId() : r.p("showUserId");
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject ev : Feed.all(st, "0003"))
				if (ev.optString("userId").equals(owner))
					rows.add(Feed.item(st, ev, r.myId()));
			return ok(Store.page(rows, r.page(1)));
		});

		s.on("uploadEventRealPic", r -> {
			JSONObject ev = st.find("0003", "id", r.p("eventId"));
			if (ev == null || r.files.isEmpty())
				return StubServer.fail("event");
			JSONObject rec = obj("id", st.nextId(), "type", "0100", "eventId", ev.optString("id"), "userId", r.myId(),
					"content", r.p("note"), "noteImgDate", r.p("date").isEmpty() ? Store.now() : r.p("date"),
					"place", Places.placeOf(r).isEmpty() ? ev.optString("place") : Places.placeOf(r),
					"picIds", String.join(",", st.savePics(r)), "createDate", Store.now());
			st.table("0100").add(rec);
			return ok();
		});

		s.on("getEventRealRecord", r -> {
			JSONArray a = new JSONArray();
			for (JSONObject rec : st.where("0100", "eventId", r.p("eventId"))) {
				JSONObject row = st.userRow(rec.optString("userId"));
				for (String k : new String[] { "id", "content", "noteImgDate", "picIds" })
					row.put(k, rec.optString(k));
				row.put("niId", rec.optString("id"));
				row.put("pids", rec.optString("picIds"));
				row.put("note", rec.optString("content"));
				a.put(row);
			}
			return ok(a);
		});

		s.on("getWholeNoteImage", r -> {
			JSONObject rec = st.find("0100", "id", r.p("noteImageId"));
			if (rec == null)
				return ok(new JSONArray(), new JSONArray());
			JSONObject who = st.account(rec.optString("userId"));
			List<String> likers = Feed.likers(st, rec);
			boolean liked = likers.contains(r.myId());
			JSONObject head = obj("id", rec.optString("id"), "type", "0100", "personName", who == null ? "" : who.optString("userName"),
					"niDate", rec.optString("noteImgDate"), "addr", rec.optString("place"), "content", rec.optString("content"),
					"picId", Feed.firstPic(rec), "goodnum", String.valueOf(likers.size()),
					"certInd", who != null && "Y".equals(who.optString("accreditedInd")) ? "1" : "0",
					"assessAble", liked || rec.optString("userId").equals(r.myId()) ? "N" : "Y", "status", "Y");
			JSONArray rows = new JSONArray();
			for (String pid : AccountApi.split(rec.optString("picIds")))
				rows.put(obj("type", "pic", "picId", pid));
			rows.put(obj("type", "content", "content", rec.optString("content")));
			for (JSONObject rep : Feed.replies(st, rec)) {
				JSONObject u = st.account(rep.optString("userId"));
				rows.put(obj("type", "reply", "personName", u == null ? "" : u.optString("userName"),
						"certInd", u != null && "Y".equals(u.optString("accreditedInd")) ? "1" : "0",
						"replyPersonLogoId", u == null ? "0" : u.optString("userLogoId"), "content", rep.optString("content"),
						"replyDt", rep.optString("date"), "userId", rep.optString("userId")));
			}
			return ok(new JSONArray().put(head), rows);
		});

		s.on("replyNoteImage", r -> {
			JSONObject rec = st.find("0100", "id", r.p("noteImageId"));
			if (rec == null)
				return StubServer.fail("record");
			if ("01".equals(r.p("type")))
				Feed.addGood(st, rec, r.myId());
			else if (!r.p("content").isEmpty())
				Feed.addReply(st, rec, r.myId(), r.p("content"));
			else
				return StubServer.fail("content");
			return ok();
		});

		// ---------------------------------------------------------------- paid tasks and gifts

		s.on("getTaskList", r -> {
			List<JSONObject> rows = st.where("paidTask", "type", r.p("type"), "targetId", r.p("targetId"));
			return ok(Store.page(rows, r.page(1)));
		});

		s.on("getLargessList", r -> {
			List<JSONObject> rows = st.where("largess", "type", r.p("type"), "targetId", r.p("targetId"));
			return ok(Store.page(rows, r.page(1)));
		});

		// ---------------------------------------------------------------- equipment

		s.on("addEquipment", r -> {
			if (r.files.isEmpty() && r.p("desc").isEmpty())
				return StubServer.fail("content");
			JSONObject rec = obj("id", st.nextId(), "type", "0120", "userId", r.myId(), "equipType", r.p("tag"),
					"note", r.p("desc"), "picIds", String.join(",", st.savePics(r)), "createDate", Store.now());
			st.table("0120").add(rec);
			return ok();
		});

		s.on("getUserEquipment", r -> {
			String owner = r.p("showUserId").isEmpty() ? r.myId() : r.p("showUserId");
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject rec : Feed.all(st, "0120"))
				if (rec.optString("userId").equals(owner))
					rows.add(equipment(st, rec));
			return ok(Store.page(rows, r.page(1)));
		});

		s.on("getEquipmentById", r -> {
			JSONObject rec = st.find("0120", "id", r.p("equipId"));
			return rec == null ? ok(new JSONArray()) : okRow(equipment(st, rec));
		});
	}

	// -------------------------------------------------------------------- helpers

	static String firstLine(String note) {
		String t = note.split("\n")[0].trim();
		return t.length() > 20 ? t.substring(0, 20) : t;
	}

	/** 02 sign-up open (before the sign-up end date, as the event screen checks), 03 under way, 04 over. */
	static String eventStatus(JSONObject ev) {
		String today = Store.today();
		if (today.compareTo(ev.optString("applyEndDt")) < 0)
			return "02";
		if (today.compareTo(ev.optString("planEndDt")) <= 0)
			return "03";
		return "04";
	}

	/**
	 * My sign-up for an event: P, Y or "". The app has no screen on which an organiser accepts a
	 * sign-up (the applicant list shows events' sign-ups without buttons), so a sign-up still
	 * pending when sign-up closes counts as accepted: the member may then post live photos.
	 */
	static String signup(Store st, JSONObject ev, String userId) {
		String s = usage(st, ev.optString("id"), userId, "0003");
		return "P".equals(s) && !"02".equals(eventStatus(ev)) ? "Y" : s;
	}

	/** My request on a resource (or event): P, Y, F or "". */
	static String usage(Store st, String id, String userId) {
		return usage(st, id, userId, "0004");
	}

	static String usage(Store st, String id, String userId, String type) {
		JSONObject last = null;
		for (JSONObject ap : st.where("apply", "applyType", type, "targetId", id, "fromUserId", userId))
			last = ap;
		return last == null ? "" : last.optString("status");
	}

	/** The people with a request on a resource or event (accepted first). */
	static List<String> users(Store st, String type, String id) {
		List<String> ids = new ArrayList<String>();
		for (JSONObject ap : st.where("apply", "applyType", type, "targetId", id, "status", "Y"))
			ids.add(ap.optString("fromUserId"));
		for (JSONObject ap : st.where("apply", "applyType", type, "targetId", id, "status", "P"))
			ids.add(ap.optString("fromUserId"));
		return ids;
	}

	static JSONObject localResHead(Store st, JSONObject rec, String me) throws Exception {
		String id = rec.optString("id");
		JSONObject head = Feed.item(st, rec, me);
		String usage = usage(st, id, me);
		List<JSONObject> assess = st.where("assess", "localResId", id);
		int good = 0;
		for (JSONObject a : assess)
			if (SocialApi.num(a.optString("assessType")) >= 3) // 3 of 3 balloons: 很好
				good++;
		JSONObject people = Feed.people(st, users(st, "0004", id), "a");
		head.put("picId", Feed.firstPic(rec));
		head.put("isFriend", SocialApi.friends(st, me, rec.optString("userId")) ? "Y" : "N");
		head.put("myLocalRes", rec.optString("userId").equals(me) ? "Y" : "N");
		head.put("myUsage", usage);
		head.put("assessAble", "Y".equals(usage) && st.first("assess", "localResId", id, "userId", me) == null ? "Y" : "N");
		head.put("status", rec.optString("status"));
		head.put("goodRate", assess.isEmpty() ? "" : (good * 100 / assess.size()) + "%");
		head.put("content", rec.optString("note"));
		for (String k : new String[] { "nums", "userIds", "userLogos", "acctTypes" })
			head.put(k, people.optString(k));
		return head;
	}

	/** The app's business categories and the resource types they list. */
	static String businessType(String resType) {
		if ("酒店".equals(resType))
			return "住宿";
		if ("租车".equals(resType))
			return "交通";
		return resType;
	}

	static JSONObject equipment(Store st, JSONObject rec) throws Exception {
		JSONObject o = st.userRow(rec.optString("userId"));
		for (String k : new String[] { "id", "type", "equipType", "note", "picIds", "createDate" })
			o.put(k, rec.optString(k));
		o.put("firstPicId", Feed.firstPic(rec));
		o.put("pid", Feed.firstPic(rec));
		return o;
	}
}
