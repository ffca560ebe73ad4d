/*
 * Part of the stand-in backend (see StubServer): travel. Plans and their teams, diaries (lushu),
 * scenery posts, interest cities, travellers by place, search, and the home and city feeds.
 */
package com.ixlevan.qqq.stubserver;

import static com.ixlevan.qqq.stubserver.StubServer.obj;
import static com.ixlevan.qqq.stubserver.StubServer.ok;
import static com.ixlevan.qqq.stubserver.StubServer.okRow;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class TravelApi {

	static void register(final StubServer s) {
		final Store st = s.store;

		// ---------------------------------------------------------------- plans

		s.on("getJourneyAndPlan", r -> {
			JSONObject plan = r.p("planId").isEmpty() ? openPlan(st, r.myId()) : st.find("0009", "id", r.p("planId"));
			String owner = plan == null ? r.myId() : plan.optString("userId");
			// without a plan the planner starts from the person's interest cities
			JSONArray planned = plan == null ? interests(st, owner) : new JSONArray();
			JSONArray visited = new JSONArray();
			if (plan != null) {
				JSONArray cities = plan.optJSONArray("cities");
				for (int i = 0; cities != null && i < cities.length(); i++) {
					JSONObject c = cities.getJSONObject(i);
					JSONObject row = obj("cityName", cityName(c), "startDate", c.optString("startDate"),
							"endDate", c.optString("endDate"));
					Places.parts(row, cityName(c));
					planned.put(row);
				}
				for (JSONObject v : st.where("visit", "userId", owner))
					if (v.optString("visitDate").compareTo(plan.optString("createDate")) >= 0) {
						JSONObject row = obj("cityName", v.optString("cityName"), "visitDate", v.optString("visitDate"));
						Places.parts(row, v.optString("cityName"));
						visited.put(row);
					}
			}
			JSONObject head = obj("hasPlan", plan != null ? "Y" : "N", "hasJourney", visited.length() > 0 ? "Y" : "N",
					"hasInterest", st.first("interest", "userId", owner) != null ? "Y" : "N",
					"planId", plan == null ? "" : plan.optString("id"));
			if (plan != null) {
				for (String k : new String[] { "acceptType", "taskPrice", "planType", "slogan", "planName", "coverPageId" })
					head.put(k, plan.optString(k));
				head.put("startDt", plan.optString("startDate"));
				head.put("planStatus", status(plan));
				head.put("curPosition", curPos(st, plan));
			}
			return ok(new JSONArray().put(head), planned, visited);
		});

		s.on("createPlan", r -> savePlan(st, r));
		s.on("createPlanWithCoverPage", r -> savePlan(st, r));

		s.on("updatePlanDetail", r -> {
			JSONObject plan = st.find("0009", "id", r.p("originalPlanId"));
			if (plan == null || !plan.optString("userId").equals(r.myId()))
				return StubServer.fail("plan");
			planFields(plan, r);
			return ok();
		});

		s.on("closePlan", r -> {
			JSONObject plan = st.find("0009", "id", r.p("planId"));
			if (plan == null || !plan.optString("userId").equals(r.myId()))
				return StubServer.fail("plan");
			plan.put("closed", "Y");
			plan.put("closeDate", Store.now());
			return ok();
		});

		s.on("getTravelDetail", r -> {
			JSONObject plan = st.find("0009", "id", r.p("planId"));
			if (plan == null)
				return ok(new JSONArray());
			String id = plan.optString("id");
			JSONObject o = Feed.item(st, plan, r.myId());
			String joined = joinStatus(st, id, r.myId());
			o.put("myFocus", st.first("focus", "userId", r.myId(), "type", "0009", "targetId", id) != null ? "Y" : "");
			o.put("joinedPlanId", "Y".equals(joined) ? id : "");
			JSONObject mine = openPlan(st, r.myId());
			o.put("myPlanName", mine == null ? "" : mine.optString("planName"));
			o.put("cityLogoId", "0");
			o.put("curPos", curPos(st, plan));
			o.put("teamSize", String.valueOf(1 + joiners(st, id).size()));
			o.put("sameTravelerNum", String.valueOf(samePlans(st, plan, "").size()));
			return okRow(o);
		});

		s.on("getPlanJoiner", r -> {
			JSONObject plan = st.find("0009", "id", r.p("planId"));
			JSONArray a = new JSONArray();
			if (plan != null) {
				JSONObject lead = st.userRow(plan.optString("userId"));
				lead.put("planOwner", "Y");
				a.put(lead);
				for (String j : joiners(st, plan.optString("id"))) {
					JSONObject row = st.userRow(j);
					row.put("planOwner", "N");
					a.put(row);
				}
			}
			return ok(a);
		});

		s.on("applyJoinPlan", r -> {
			JSONObject plan = st.find("0009", "id", r.p("planId"));
			if (plan == null || "C".equals(status(plan)) || plan.optString("userId").equals(r.myId()))
				return StubServer.fail("plan");
			st.table("apply").removeAll(st.where("apply", "applyType", "0009", "targetId", plan.optString("id"),
					"fromUserId", r.myId()));
			SocialApi.apply(st, r.myId(), plan.optString("userId"), "0009", plan.optString("id"), r.p("note"));
			return ok();
		});

		s.on("cancelApplyJoinPlan", r -> {
			st.table("apply").removeAll(st.where("apply", "applyType", "0009", "targetId", r.p("planId"),
					"fromUserId", r.myId(), "status", "P"));
			return ok();
		});

		s.on("quitPlanJoin", r -> {
			st.table("apply").removeAll(st.where("apply", "applyType", "0009", "targetId", r.p("joinedPlanId"),
					"fromUserId", r.myId()));
			return ok();
		});

		s.on("getTravelChatList", r -> {
			JSONObject plan = st.find("0009", "id", r.p("planId"));
			JSONArray a = new JSONArray();
			if (plan != null)
				for (JSONObject rep : Feed.replies(st, plan)) {
					JSONObject row = Feed.replyRow(st, rep);
					row.put("followContent", rep.optString("content"));
					a.put(row);
				}
			return ok(a);
		});

		s.on("replyTravel", r -> {
			JSONObject rec = r.p("pageId").isEmpty() ? st.find("0009", "id", r.p("planId")) : st.find("0019", "id", r.p("pageId"));
			if (rec == null || r.p("content").isEmpty())
				return StubServer.fail("content");
			Feed.addReply(st, rec, r.myId(), r.p("content"));
			return ok();
		});

		s.on("get3SamePlanTravelers", r -> {
			JSONObject plan = st.find("0009", "id", r.p("planId"));
			if (plan == null)
				return ok(new JSONArray());
			JSONArray cities = new JSONArray();
			JSONArray same = new JSONArray();
			for (String city : cities(plan)) {
				JSONObject c = obj("cityName", city);
				Places.parts(c, city);
				cities.put(c);
				JSONArray people = new JSONArray();
				// Three to show, and a fourth when there are more (the app then offers "more").
				for (JSONObject p : samePlans(st, plan, city))
					if (people.length() < 4)
						people.put(Feed.item(st, p, r.myId()));
				same.put(obj(city, people));
			}
			return ok(new JSONArray().put(obj("planId", plan.optString("id"))), cities, same);
		});

		s.on("getAllSameTravelerByCity", r -> {
			JSONObject plan = st.find("0009", "id", r.p("myPlanId"));
			String city = Places.city(r.p("myCityName"));
			JSONArray a = new JSONArray();
			for (JSONObject p : Feed.all(st, "0009")) {
				if (plan != null && p.optString("id").equals(plan.optString("id")))
					continue;
				if (p.optString("userId").equals(r.myId()) || "C".equals(status(p)))
					continue;
				if (city.isEmpty() || passes(p, city))
					a.put(Feed.item(st, p, r.myId()));
			}
			return ok(a);
		});

		// ---------------------------------------------------------------- diaries and scenery

		s.on("createLushu", r -> {
			JSONObject plan = r.p("toPlanId").isEmpty() ? openPlan(st, r.myId()) : st.find("0009", "id", r.p("toPlanId"));
			if (r.p("desc").isEmpty() && r.files.isEmpty())
				return StubServer.fail("content");
			JSONObject rec = content(st, r, "0019");
			rec.put("planId", plan == null ? "" : plan.optString("id"));
			rec.put("content", r.p("desc"));
			rec.put("sceneryId", r.p("sceneryId"));
			rec.put("sceneryName", r.p("sceneryName"));
			rec.put("date", r.p("date").isEmpty() ? Store.now() : r.p("date"));
			return ok(new JSONArray().put(obj("id", rec.optString("id"))));
		});

		s.on("getLushuByPlanId", r -> {
			JSONObject plan = st.find("0009", "id", r.p("planId"));
			JSONArray items = new JSONArray();
			for (JSONObject page : st.where("0019", "planId", r.p("planId"))) {
				List<String> pics = AccountApi.split(page.optString("picIds"));
				items.put(obj("type", "l", "itemId", page.optString("id"), "date", page.optString("date"),
						"cityName", page.optString("cityName"), "sceneryName", page.optString("sceneryName"),
						"content", page.optString("content"), "goodNum", String.valueOf(Feed.count(st, "good", page)),
						"replyNum", String.valueOf(Feed.replies(st, page).size()), "p1", pics.size() > 0 ? pics.get(0) : "",
						"p2", pics.size() > 1 ? pics.get(1) : "", "p3", pics.size() > 2 ? pics.get(2) : ""));
			}
			JSONObject head = obj("planSlogan", plan == null ? "" : plan.optString("slogan"), "planName",
					plan == null ? "" : plan.optString("planName"));
			return ok(new JSONArray().put(head), items);
		});

		s.on("getLushuItemAndReply", r -> detail(st, st.find("0019", "id", r.p("pageId")), r.myId()));

		s.on("giveLushugood", r -> {
			JSONObject rec = st.find("0019", "id", r.p("pageId"));
			if (rec == null)
				return StubServer.fail("page");
			Feed.addGood(st, rec, r.myId());
			return ok();
		});

		s.on("createScenery", r -> {
			if (r.p("desc").isEmpty() && r.files.isEmpty())
				return StubServer.fail("content");
			JSONObject rec = content(st, r, "0006");
			rec.put("name", r.p("name"));
			rec.put("content", r.p("desc"));
			rec.put("tag", r.p("tag"));
			return ok(new JSONArray().put(obj("id", rec.optString("id"))));
		});

		s.on("getSceneryAndReply", r -> detail(st, st.find("0006", "id", r.p("sceneryId")), r.myId()));

		s.on("giveSceneryGood", r -> {
			JSONObject rec = st.find("0006", "id", r.p("sceneryId"));
			if (rec == null)
				return StubServer.fail("scenery");
			Feed.addGood(st, rec, r.myId());
			// reload=Y asks for the post again: the screen redraws itself from this answer.
			return "Y".equals(r.p("reload")) ? detail(st, rec, r.myId()) : ok();
		});

		s.on("replyScenery", r -> {
			JSONObject rec = st.find("0006", "id", r.p("sceneryId"));
			if (rec == null || r.p("content").isEmpty())
				return StubServer.fail("content");
			Feed.addReply(st, rec, r.myId(), r.p("content"));
			return "Y".equals(r.p("reload")) ? detail(st, rec, r.myId()) : ok();
		});

		s.on("showUserLushu", r -> ok(Store.page(items(st, r, r.p("showUserId"), "0009"), r.page(1))));
		s.on("showUserScenery", r -> ok(Store.page(items(st, r, r.p("showUserId"), "0006"), r.page(1))));
		s.on("showUserLushuAndFengGuang", r -> ok(Store.page(items(st, r, r.p("showUserId"), "0009", "0006"), r.page(1))));

		// ---------------------------------------------------------------- interests

		s.on("getIntrerest", r -> ok(interests(st, r.myId())));

		s.on("updateInterest", r -> {
			List<String> cities = new ArrayList<String>();
			if (r.has("cityNames")) {
				for (String c : r.p("cityNames").split("#@#@"))
					if (!c.trim().isEmpty())
						cities.add(Places.city(c.trim()));
			} else {
				for (String n : new String[] { "_1", "_2", "_3" })
					if (!Places.cityOf(r, n).isEmpty())
						cities.add(Places.cityOf(r, n));
			}
			st.table("interest").removeAll(st.where("interest", "userId", r.myId()));
			for (String c : new LinkedHashSet<String>(cities))
				st.table("interest").add(obj("userId", r.myId(), "cityName", c, "date", Store.now()));
			return ok();
		});

		s.on("getHotAndInterest", r -> {
			JSONArray hot = new JSONArray();
			for (String c : hotCities(st))
				hot.put(cityRow(c));
			return ok(new JSONArray(), hot, interests(st, r.myId()));
		});

		s.on("getSameIntrerester", r -> {
			JSONArray cities = new JSONArray();
			JSONArray people = new JSONArray();
			for (JSONObject i : st.where("interest", "userId", r.myId())) {
				String city = i.optString("cityName");
				cities.put(cityRow(city));
				JSONArray ps = new JSONArray();
				for (JSONObject o : st.table("interest"))
					if (o.optString("cityName").equals(city) && !o.optString("userId").equals(r.myId())) {
						JSONObject row = st.userRow(o.optString("userId"));
						row.put("cityName", city);
						row.put("anywhere", "Y");
						row.put("startDate", "");
						row.put("endDate", "");
						ps.put(row);
					}
				for (JSONObject p : st.table("0009"))
					if (!"C".equals(status(p)) && !p.optString("userId").equals(r.myId()) && passes(p, city)) {
						JSONObject row = st.userRow(p.optString("userId"));
						JSONObject c = cityOfPlan(p, city);
						row.put("cityName", city);
						row.put("planId", p.optString("id"));
						row.put("anywhere", "N");
						row.put("startDate", c == null ? p.optString("startDate") : c.optString("startDate", p.optString("startDate")));
						row.put("endDate", c == null ? "" : c.optString("endDate"));
						ps.put(row);
					}
				people.put(obj(city, ps));
			}
			return ok(cities, people);
		});

		s.on("getSearchCondition", r -> {
			JSONObject me = r.me;
			JSONObject plan = openPlan(st, r.myId());
			JSONArray in = interests(st, r.myId());
			return okRow(obj("family1", Places.full(me.optString("resident1country"), me.optString("resident1Level1"),
					me.optString("resident1Level2")), "family2", Places.full(me.optString("resident2country"),
					me.optString("resident2Level1"), me.optString("resident2Level2")),
					"from", plan == null ? "" : fromCity(plan), "to", plan == null ? "" : endCity(plan),
					"intrerest1", in.length() > 0 ? in.getJSONObject(0).optString("cityName") : "",
					"intrerest2", in.length() > 1 ? in.getJSONObject(1).optString("cityName") : "",
					"intrerest3", in.length() > 2 ? in.getJSONObject(2).optString("cityName") : ""));
		});

		// ---------------------------------------------------------------- places and people there

		s.on("searchSceneryOrPlace", r -> {
			String k = r.p("keyword");
			JSONArray a = new JSONArray();
			if (k.isEmpty())
				return ok(a);
			Set<String> cities = knownCities(st);
			cities.addAll(Places.shipped());
			for (String c : cities)
				if (c.contains(k))
					a.put(obj("cityName", c, "showName", Places.city(c).replaceAll(".*-", ""), "sceneryName", "",
							"englishName", "", "sceneryId", ""));
			for (JSONObject sc : st.table("0006"))
				if (sc.optString("name").contains(k))
					a.put(obj("cityName", sc.optString("cityName"), "showName", "", "sceneryName", sc.optString("name"),
							"englishName", "", "sceneryId", sc.optString("id")));
			return ok(a);
		});

		s.on("getRealPeopleNumByCity", r -> okRow(obj("nums", String.valueOf(peopleHere(st, Places.cityOf(r)).size()))));

		s.on("getRealPeopleByCity", r -> {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject a : peopleHere(st, Places.cityOf(r))) {
				JSONObject row = st.userRow(a.optString("userId"));
				row.put("cityName", Places.city(a.optString("gps_city")));
				row.put("date", a.optString("gps_date"));
				rows.add(row);
			}
			return ok(Store.page(rows, r.page(1)));
		});

		s.on("getAllTravelerPlanToHere", r -> {
			String city = Places.city(r.p("myCityName"));
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject p : Feed.all(st, "0009"))
				if (!"C".equals(status(p)) && passes(p, city))
					rows.add(Feed.item(st, p, r.myId()));
			return ok(Store.page(rows, r.page(1)));
		});

		s.on("getPlaceAllInterestor", r -> {
			String city = Places.cityOf(r);
			JSONArray a = new JSONArray();
			for (JSONObject i : st.table("interest"))
				if (Places.in(i.optString("cityName"), city))
					a.put(st.userRow(i.optString("userId")));
			return ok(a);
		});

		// ---------------------------------------------------------------- feeds

		s.on("updateVisitNum", r -> {
			JSONObject rec = st.find(r.p("type"), "id", r.p("contentId"));
			if (rec != null)
				rec.put("visitNum", String.valueOf(SocialApi.num(rec.optString("visitNum", "0")) + 1));
			return ok();
		});

		s.on("loadHomeData", r -> {
			String filter = r.p("filterSelected");
			String resType = r.p("resType");
			String city = Places.cityOf(r);
			List<JSONObject> rows = new ArrayList<JSONObject>();
			String[] types = "0003".equals(filter) ? new String[] { "0003", "0004" }
					: filter.isEmpty() ? Feed.CONTENT : new String[] { filter };
			for (JSONObject rec : Feed.all(st, types)) {
				if ("0019".equals(rec.optString("type")))
					continue;
				if ("0009".equals(rec.optString("type")) ? !passes(rec, city) : !Places.in(rec.optString("place"), city))
					continue;
				if ("0003".equals(filter) && "0004".equals(rec.optString("type"))
						&& !(resType.isEmpty() ? "短期工" : resType).equals(rec.optString("resType")))
					continue;
				if ("0004".equals(filter) && !resType.isEmpty()) {
					boolean match = "j".equals(resType) ? "j".equals(Feed.subType(rec)) : resType.equals(rec.optString("resType"));
					if (!match)
						continue;
				}
				if ("0009".equals(rec.optString("type")) && "C".equals(status(rec)))
					continue;
				rows.add(Feed.item(st, rec, r.myId()));
			}
			return ok(Store.page(rows, r.page(1)));
		});

		s.on("getHotTravel", r -> {
			int page = r.page(1);
			List<JSONObject> plans = new ArrayList<JSONObject>();
			for (JSONObject p : Feed.all(st, "0009"))
				if (!"C".equals(status(p)) && !p.optString("userId").equals(r.myId()))
					plans.add(Feed.item(st, p, r.myId()));
			if (page > 0)
				return ok(Store.page(plans, page));
			JSONArray ads = new JSONArray();
			for (JSONObject rec : Feed.all(st, "0006", "0004", "0003"))
				if (ads.length() < 5 && !"0".equals(Feed.firstPic(rec)))
					ads.put(obj("type", rec.optString("type"), "contentId", rec.optString("id"),
							"firstPicId", Feed.firstPic(rec), "url", ""));
			JSONObject mine = openPlan(st, r.myId());
			JSONArray b4 = new JSONArray();
			if (mine != null) {
				String here = Places.cityOf(r);
				b4.put(obj("planId", mine.optString("id"), "noMOve", "N", "cityOutOfPlan",
						here.isEmpty() || passes(mine, here) ? "" : here));
			}
			JSONObject head = obj("hasAd", ads.length() > 0 ? "Y" : "N", "hasRecommand", plans.isEmpty() ? "N" : "Y",
					"hasPlan", mine != null ? "Y" : "N");
			return ok(new JSONArray().put(head), ads, Store.page(plans, 0), b4);
		});

		s.on("getCityInfoList", r -> {
			List<String> cities = new ArrayList<String>();
			for (JSONObject i : st.where("interest", "userId", r.myId()))
				cities.add(i.optString("cityName"));
			String here = Places.cityOf(r);
			if (!here.isEmpty() && !cities.contains(here))
				cities.add(0, here);
			List<JSONObject> rows = new ArrayList<JSONObject>();
			// the list's rows (CityInfoItemAdapter) show events, local resources and scenery only
			for (JSONObject rec : Feed.all(st, "0004", "0003", "0006")) {
				boolean in = false;
				for (String c : cities)
					in |= Places.in(rec.optString("place"), c);
				if (in)
					rows.add(Feed.item(st, rec, r.myId()));
			}
			int page = r.page(1);
			if (page > 0)
				return ok(Store.page(rows, page));
			JSONArray head = new JSONArray();
			for (String c : cities) {
				boolean mine = st.first("interest", "userId", r.myId(), "cityName", c) != null;
				head.put(obj("cityName", c, "cityLogoId", "0", "addressId", c, "userId", mine ? r.myId() : ""));
			}
			return ok(head, Store.page(rows, 0));
		});

		s.on("showWellChosen", r -> {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject rec : Feed.all(st, "0009", "0004")) {
				if ("0009".equals(rec.optString("type")) ? "C".equals(status(rec)) : Feed.expired(rec))
					continue;
				JSONObject row = Feed.item(st, rec, r.myId());
				row.put("localResId", "0004".equals(rec.optString("type")) ? rec.optString("id") : "");
				rows.add(row);
			}
			rows.sort((a, b) -> Long.compare(SocialApi.num(b.optString("visitNum")) + SocialApi.num(b.optString("focusNum")),
					SocialApi.num(a.optString("visitNum")) + SocialApi.num(a.optString("focusNum"))));
			return ok(Store.page(rows, r.page(1)));
		});
	}

	// -------------------------------------------------------------------- plans

	/** N not started, S started, C closed. */
	static String status(JSONObject plan) {
		if ("Y".equals(plan.optString("closed")))
			return "C";
		String start = plan.optString("startDate");
		return !start.isEmpty() && start.compareTo(Store.today()) <= 0 ? "S" : "N";
	}

	static JSONObject openPlan(Store st, String userId) {
		JSONObject last = null;
		for (JSONObject p : st.where("0009", "userId", userId))
			if (!"C".equals(status(p)))
				last = p;
		return last;
	}

	/** A plan city as the app sends it: a map place (admin1, admin2) or the GPS city (adminAreaLevel1, 2). */
	static String cityName(JSONObject c) {
		String full = Places.full(c.optString("country"), c.optString("adminAreaLevel1", c.optString("admin1")),
				c.optString("adminAreaLevel2", c.optString("admin2")));
		return full.isEmpty() ? Places.city(c.optString("cityName")) : full;
	}

	static List<String> cities(JSONObject plan) {
		List<String> l = new ArrayList<String>();
		JSONArray a = plan.optJSONArray("cities");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject c = a.optJSONObject(i);
			if (c != null && !cityName(c).isEmpty())
				l.add(cityName(c));
		}
		return l;
	}

	static JSONObject cityOfPlan(JSONObject plan, String city) {
		JSONArray a = plan.optJSONArray("cities");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject c = a.optJSONObject(i);
			if (c != null && Places.in(cityName(c), city))
				return c;
		}
		return null;
	}

	static String fromCity(JSONObject plan) {
		List<String> l = cities(plan);
		return l.isEmpty() ? "" : l.get(0);
	}

	static String endCity(JSONObject plan) {
		List<String> l = cities(plan);
		return l.isEmpty() ? "" : l.get(l.size() - 1);
	}

	/** Whether a plan passes through the city ("" matches every plan). */
	static boolean passes(JSONObject plan, String city) {
		if (city == null || city.isEmpty())
			return true;
		for (String c : cities(plan))
			if (Places.in(c, city))
				return true;
		return false;
	}

	/** Where the plan's owner is: the last place it sent, else the plan's first city. */
	static String curPos(Store st, JSONObject plan) {
		JSONObject owner = st.account(plan.optString("userId"));
		String here = owner == null ? "" : owner.optString("gps_city");
		return here.isEmpty() ? fromCity(plan) : here;
	}

	/** The accepted members of a plan's team (the owner not counted). */
	static List<String> joiners(Store st, String planId) {
		List<String> l = new ArrayList<String>();
		for (JSONObject ap : st.where("apply", "applyType", "0009", "targetId", planId, "status", "Y"))
			l.add(ap.optString("fromUserId"));
		return l;
	}

	/** My request to join a plan: P, Y, F or "". */
	static String joinStatus(Store st, String planId, String userId) {
		JSONObject last = null;
		for (JSONObject ap : st.where("apply", "applyType", "0009", "targetId", planId, "fromUserId", userId))
			last = ap;
		return last == null ? "" : last.optString("status");
	}

	/** Other people's open plans that share a city with this plan (or pass through the given city). */
	static List<JSONObject> samePlans(Store st, JSONObject plan, String city) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject p : Feed.all(st, "0009")) {
			if (p == plan || p.optString("userId").equals(plan.optString("userId")) || "C".equals(status(p)))
				continue;
			boolean same = false;
			for (String c : city.isEmpty() ? cities(plan) : java.util.Collections.singletonList(city))
				same |= passes(p, c);
			if (same)
				out.add(p);
		}
		return out;
	}

	static void planFields(JSONObject plan, Req r) throws Exception {
		plan.put("startDate", r.p("startDate"));
		plan.put("planName", r.p("planName"));
		plan.put("slogan", r.p("slogan"));
		plan.put("planType", "Y".equals(r.p("sdVal")) ? "SD" : "");
		plan.put("acceptType", r.p("acceptType"));
		plan.put("taskPrice", r.p("taskPrice"));
	}

	static Object savePlan(Store st, Req r) throws Exception {
		JSONObject plan = st.find("0009", "id", r.p("originalPlanId"));
		if (plan == null || !plan.optString("userId").equals(r.myId()) || "C".equals(status(plan)))
			plan = openPlan(st, r.myId());
		if (plan == null) {
			plan = obj("id", st.nextId(), "type", "0009", "userId", r.myId(), "createDate", Store.now(), "visitNum", "0",
					"coverPageId", "0");
			st.table("0009").add(plan);
		}
		planFields(plan, r);
		JSONArray cities = new JSONArray();
		try {
			cities = new JSONArray(r.p("cities"));
		} catch (Exception e) {
			cities = new JSONArray();
		}
		if (cities.length() > 0)
			plan.put("cities", cities);
		List<String> pics = st.savePics(r);
		if (!pics.isEmpty())
			plan.put("coverPageId", pics.get(0));
		else if (!r.p("coverPageId").isEmpty())
			plan.put("coverPageId", r.p("coverPageId"));
		plan.put("picIds", plan.optString("coverPageId"));
		JSONObject row = obj("planId", plan.optString("id"));
		JSONObject answer = ok(new JSONArray().put(row));
		answer.put("planId", plan.optString("id"));
		return answer;
	}

	// -------------------------------------------------------------------- posts

	/** A new diary page or scenery post from a publish request: place, pictures, owner. */
	static JSONObject content(Store st, Req r, String type) throws Exception {
		String place = Places.placeOf(r);
		JSONObject rec = obj("id", st.nextId(), "type", type, "userId", r.myId(), "place", place,
				"cityName", Places.city(place), "detailAddress", r.p("detailAddress"), "createDate", Store.now(),
				"date", Store.now(), "visitNum", "0", "picIds", String.join(",", st.savePics(r)));
		Places.parts(rec, place);
		st.table(type).add(rec);
		return rec;
	}

	/** A diary page's or scenery post's detail: b1 its header, b2 the rows o, c, p, t, fn, fc. */
	static JSONObject detail(Store st, JSONObject rec, String me) throws Exception {
		if (rec == null)
			return ok(new JSONArray(), new JSONArray());
		String owner = rec.optString("userId");
		boolean mine = owner.equals(me);
		boolean liked = st.first("good", "contentType", rec.optString("type"), "targetId", rec.optString("id"), "userId", me) != null;
		JSONObject head = Feed.item(st, rec, me);
		head.put("createdBy", owner);
		head.put("address", rec.optString("detailAddress"));
		head.put("myLushu", mine ? "Y" : "N");
		head.put("myScenery", mine ? "Y" : "N");
		head.put("assessAble", !mine && !liked ? "Y" : "N");
		JSONArray rows = new JSONArray();
		JSONObject o = st.userRow(owner);
		o.put("type", "o");
		rows.put(o);
		rows.put(obj("type", "c", "cityName", rec.optString("cityName"), "address", rec.optString("detailAddress"),
				"detailAddress", rec.optString("detailAddress"), "date", rec.optString("date"),
				"content", rec.optString("content")));
		for (String pid : AccountApi.split(rec.optString("picIds")))
			rows.put(obj("type", "p", "picId", pid));
		rows.put(Feed.people(st, Feed.likers(st, rec), "t"));
		List<JSONObject> replies = Feed.replies(st, rec);
		rows.put(obj("type", "fn", "nums", String.valueOf(replies.size())));
		for (JSONObject rep : replies)
			rows.put(Feed.replyRow(st, rep));
		return ok(new JSONArray().put(head), rows);
	}

	static List<JSONObject> items(Store st, Req r, String userId, String... types) throws Exception {
		String owner = userId.isEmpty() ? r.myId() : userId;
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject rec : Feed.all(st, types))
			if (rec.optString("userId").equals(owner))
				rows.add(Feed.item(st, rec, r.myId()));
		return rows;
	}

	// -------------------------------------------------------------------- cities and people

	static JSONObject cityRow(String city) throws Exception {
		JSONObject o = obj("cityName", city);
		Places.parts(o, city);
		return o;
	}

	static JSONArray interests(Store st, String userId) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject i : st.where("interest", "userId", userId))
			a.put(cityRow(i.optString("cityName")));
		return a;
	}

	/** Cities the data names, most named first. */
	static List<String> hotCities(Store st) {
		Map<String, Integer> n = new LinkedHashMap<String, Integer>();
		for (String c : knownCityList(st))
			n.merge(c, 1, Integer::sum);
		List<String> l = new ArrayList<String>(n.keySet());
		l.sort((a, b) -> n.get(b) - n.get(a));
		return l.size() > 10 ? l.subList(0, 10) : l;
	}

	static Set<String> knownCities(Store st) {
		return new LinkedHashSet<String>(knownCityList(st));
	}

	private static List<String> knownCityList(Store st) {
		List<String> l = new ArrayList<String>();
		for (JSONObject p : st.table("0009"))
			l.addAll(cities(p));
		for (JSONObject i : st.table("interest"))
			l.add(i.optString("cityName"));
		for (String t : new String[] { "0004", "0003", "0006", "0019" })
			for (JSONObject rec : st.table(t))
				l.add(rec.optString("cityName"));
		for (JSONObject a : st.accounts.values()) {
			l.add(Places.full(a.optString("resident1country"), a.optString("resident1Level1"), a.optString("resident1Level2")));
			l.add(Places.city(a.optString("gps_city")));
		}
		l.removeIf(c -> c == null || c.isEmpty());
		return l;
	}

	/** Accounts whose last sent position lies in the city. */
	static List<JSONObject> peopleHere(Store st, String city) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject a : st.accounts.values())
			if (!a.optString("gps_city").isEmpty() && Places.in(a.optString("gps_city"), city))
				l.add(a);
		return l;
	}
}
