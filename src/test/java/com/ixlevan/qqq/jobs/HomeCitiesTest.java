/*
 * Robolectric tests that drive the home feed, city, map, search and interest screens against a
 * backend reached through AppDriver. Each test first builds data under one or more newly
 * registered accounts: plans, interest cities and scenery posts, sent through the helpers below.
 * It then signs in the account under test and taps through its screens, waiting on each list until
 * the expected row appears. signIn calls AppDriver.reset before it registers, so data that a test
 * means another account to see is posted while the earlier account is signed in, and only then
 * does the reading account sign in. tap and list are the two building blocks: one clicks and
 * follows to the screen that opens, the other polls for a list by id and adapter class until a
 * given row shows.
 */
package com.ixlevan.qqq.jobs;

import static com.ixlevan.qqq.AppDriver.at;
import static com.ixlevan.qqq.AppDriver.layout;
import static com.ixlevan.qqq.AppDriver.photo;
import static com.ixlevan.qqq.AppDriver.row;
import static com.ixlevan.qqq.AppDriver.session;
import static com.ixlevan.qqq.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Poi;
import com.ixlevan.qqq.AppDriver;
import com.ixlevan.qqq.JobTest;
import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.AllTravellerListActivity;
import com.ixlevan.qqq.activity.CityInfoActivity;
import com.ixlevan.qqq.activity.InitialPlanActivity;
import com.ixlevan.qqq.activity.InterestActivity;
import com.ixlevan.qqq.activity.LocalTravellerInfoActivity;
import com.ixlevan.qqq.activity.NewHotInfoActivity;
import com.ixlevan.qqq.activity.NewMainActivity;
import com.ixlevan.qqq.activity.NewPlanActivity;
import com.ixlevan.qqq.activity.SceneryReplyActivity;
import com.ixlevan.qqq.activity.SearchActivity;
import com.ixlevan.qqq.activity.SearchConditionActivity;
import com.ixlevan.qqq.activity.ShowUserInfoActivity;
import com.ixlevan.qqq.activity.TakeMeActivity;
import com.ixlevan.qqq.activity.TravelDetailActivity;
import com.ixlevan.qqq.activity.TravlerPlaceActivity;
import com.ixlevan.qqq.activity.WellChosenActivity;
import com.ixlevan.qqq.adapter.CityInfoItemAdapter;
import com.ixlevan.qqq.adapter.CitySceneryItemAdapter;
import com.ixlevan.qqq.adapter.CityTravelItemAdapter;
import com.ixlevan.qqq.adapter.RecommandItemAdapter;
import com.ixlevan.qqq.adapter.UserInfoAdapter;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home feed, cities, maps and interests. */
@RunWith(RobolectricTestRunner.class)
public class HomeCitiesTest extends JobTest {

	/** Taps a view and returns the screen it opens. */
	private static <T extends Activity> T tap(Activity a, View v) throws Exception {
		// The click runs first so that the screen it starts exists before AppDriver.follow looks
		// for it, with 3000 as the limit given to follow.
		v.performClick();
		return AppDriver.follow(a, 3000);
	}

	private static <T extends Activity> T tap(Activity a, int id) throws Exception {
		// findViewById returns null when the id is not in this screen's layout, and the overload
		// above would then fail on performClick.
		return tap(a, a.findViewById(id));
	}

	private static void inLijiang() {
		// Shared by the tests set in Lijiang, so each one passes the same province, city and
		// coordinates.
		at("云南省", "丽江市", 26.87, 100.23);
	}

	/** A new account signed in through the login screen; returns its main screen. */
	private static NewMainActivity signIn(String mobile, String name) throws Exception {
		// The password is always "pw" plus the mobile, so 13708000006 gets pw13708000006, which
		// anUnchangedFeedIsNotRedrawn repeats when it logs back in.
		AppDriver.reset();
		AppDriver.register(mobile, "pw" + mobile, name);
		NewMainActivity main = AppDriver.login(mobile, "pw" + mobile);
		// the home pages' first loads answer before a test changes what they show: the app draws
		// whichever answer comes last
		AppDriver.waitFor(() -> false, 700);
		return main;
	}

	/** The signed-in account's plan through the cities ("中国-云南-丽江", ...), as the plan screen saves it. */
	private static void plan(String name, String... cities) throws Exception {
		// Each city string must split on "-" into at least three parts, or p[2] throws; "中国-云南-丽江"
		// becomes {"country":"中国","adminAreaLevel1":"云南","adminAreaLevel2":"丽江"}.
		JSONArray a = new JSONArray();
		for (String c : cities) {
			String[] p = c.split("-");
			a.put(new JSONObject().put("country", p[0]).put("adminAreaLevel1", p[1]).put("adminAreaLevel2", p[2]));
		}
		// The name and the JSON array are URL-encoded because both are appended to the session's
		// query string. The start date is fixed, so every plan a test makes has the same start.
		AppDriver.post("createPlan", session() + "&startDate=2030-05-01&planName=" + URLEncoder.encode(name, "UTF-8")
				+ "&cities=" + URLEncoder.encode(a.toString(), "UTF-8"));
	}

	/** The signed-in account's interest cities, as the map screen saves them. */
	private static void interest(String... cities) throws Exception {
		// Cities are joined with "#@#@" and the separator is appended once more, so ("a", "b") is
		// sent as "a#@#@b#@#@" and a single city still ends with it.
		AppDriver.post("updateInterest", session() + "&cityNames=" + URLEncoder.encode(String.join("#@#@", cities) + "#@#@", "UTF-8"));
	}

	/** A scenery post with one photo, sent with the app's own upload as the publish screen sends it. */
	private static void scenery(String name, String city) throws Exception {
		// A fresh temp file is passed to photo, and the returned path is the only entry in the
		// upload list.
		String f = photo(File.createTempFile("scenery", ".jpg"), 32, 24, 0);
		String[] c = city.split("-");
		Map<String, String> p = new HashMap<String, String>();
		p.put("name", name);
		p.put("desc", name);
		p.put("country", c[0]);
		p.put("adminAreaLevel1", c[1]);
		p.put("adminAreaLevel2", c[2]);
		// A one-element array lets the anonymous Handler store the reply, which a plain local
		// could not hold.
		String[] answer = new String[1];
		new HttpConnectionUtil(RuntimeEnvironment.getApplication()).uploadFiles(AppContext.URL_Host + "createScenery", p,
				Collections.singletonList(f), new Handler(Looper.getMainLooper()) {
					public void handleMessage(Message m) {
						answer[0] = String.valueOf(m.obj);
					}
				});
		// String.valueOf turns even a null m.obj into "null", so any message at all ends the wait;
		// the reply's content is not checked.
		assertTrue(AppDriver.waitFor(() -> answer[0] != null, 8000));
	}

	/** The shown list with this id whose rows the adapter class draws (any when null), once it has a row whose view id shows the text. */
	private static ListView list(Activity a, int id, Class<?> adapter, int rowId, String text) {
		ListView[] l = new ListView[1];
		// l[0] is reassigned on every poll, so a list that is rebuilt after a reload is picked up.
		// The assertion fails with "no row" and the text if no such row appears within 8000.
		assertTrue("no row " + text, AppDriver.waitFor(() -> (l[0] = AppDriver.list(a.getWindow().getDecorView(), id, adapter)) != null
				&& row(layout(l[0]), rowId, text) != null, 8000));
		return l[0];
	}

	/** The home's local page: its first row holds the interest cities bar. */
	private static View cityBar(NewMainActivity main, String city) {
		main.findViewById(R.id.localres).performClick();
		// The city argument only picks the label to wait for: "修改" when it is "修改", otherwise
		// "添加兴趣城市", so cityBar(main, "") expects an account with no interest cities yet.
		ListView l = list(main, R.id.datalist, CityInfoItemAdapter.class, R.id.edittxt, "修改".equals(city) ? "修改" : "添加兴趣城市");
		// getChildAt counts views that are on screen, so skipping the header count yields the
		// first data row only while the list is at its top.
		return l.getChildAt(l.getHeaderViewsCount());
	}

	/** The chip of the interest cities bar that names the city. */
	private static View chip(View bar, String city) {
		ViewGroup citys = (ViewGroup) bar.findViewById(R.id.citys);
		// The first chip whose R.id.cityName text equals the city wins. null when none matches,
		// which the tests check with assertNotNull.
		for (int i = 0; i < citys.getChildCount(); i++)
			if (text(citys.getChildAt(i), R.id.cityName).equals(city))
				return citys.getChildAt(i);
		return null;
	}

	@Test
	public void chooseInterestCitiesOnTheMap() throws Exception {
		NewMainActivity main = signIn("13708000001", "小周");
		at("浙江省", "杭州市", 30.27, 120.15);
		// The bar's edit label opens the map screen in which interest cities are picked.
		InitialPlanActivity map = tap(main, cityBar(main, "").findViewById(R.id.edittxt));
		assertTrue(AppDriver.waitFor(() -> text(map, R.id.cityNum).equals("1"), 5000)); // the current city
		// Tapping a point of interest for a second city raises the count from 1 to 2.
		map.onPOIClick(new Poi("丽江市", new LatLng(26.87, 100.23), "p1"));
		assertEquals("2", text(map, R.id.cityNum));

		map.findViewById(R.id.wp_search).performClick();
		// The started search screen is opened by hand, and its result is later fed back with
		// receiveResult, because Robolectric does not run the screen or return its result itself.
		Intent si = AppDriver.nextIntent(map);
		SearchActivity search = AppDriver.open(si);
		((EditText) search.findViewById(R.id.sp_searchtxt)).setText("成都");
		ListView found = list(search, R.id.sp_search_data, null, R.id.country, "四川");
		row(found, R.id.country, "四川").findViewById(R.id.row).performClick();
		// The search result is handed back as the answer to the same intent, which adds the third
		// city.
		shadowOf(map).receiveResult(si, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		assertEquals("3", text(map, R.id.cityNum));

		// h_func saves the selection and returns to the home screen, whose toast is then checked.
		NewMainActivity home = tap(map, R.id.h_func);
		assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
		View bar = cityBar(home, "修改");
		for (String c : new String[] { "杭州", "丽江", "成都" })
			assertNotNull(c, chip(bar, c));
		// The plan screen should then count the three saved cities.
		NewPlanActivity plan = AppDriver.open(new Intent(home, NewPlanActivity.class)); // no plan yet: it starts from them
		assertTrue(AppDriver.waitFor(() -> text(plan, R.id.cityNum).equals("3"), 5000));
	}

	@Test
	public void fewerThanTwoInterestCitiesAreRefused() throws Exception {
		NewMainActivity main = signIn("13708000002", "小吴");
		at("浙江省", "杭州市", 30.27, 120.15);
		InitialPlanActivity map = tap(main, cityBar(main, "").findViewById(R.id.edittxt));
		assertTrue(AppDriver.waitFor(() -> text(map, R.id.cityNum).equals("1"), 5000));
		// With only the current city picked, saving is refused.
		map.findViewById(R.id.h_func).performClick();
		assertEquals("请至少选择2个地点", ShadowToast.getTextOfLatestToast());
		map.onPOIClick(new Poi("杭州市", new LatLng(30.27, 120.15), "p2")); // a second tap takes the city off
		assertEquals("0", text(map, R.id.cityNum));
		// The toast is reset so that the same refusal text below has to come from the second tap,
		// not from the first.
		ShadowToast.reset();
		map.findViewById(R.id.h_func).performClick();
		assertEquals("请至少选择2个地点", ShadowToast.getTextOfLatestToast());
		// No intent was started, so no screen was left.
		assertNull(AppDriver.nextIntent(map));
		// A home screen opened again still offers the add label, so nothing was saved.
		assertNotNull(cityBar(AppDriver.open(new Intent(main, NewMainActivity.class)), "").findViewById(R.id.edittxt));
	}

	@Test
	public void browseTheHomeFeed() throws Exception {
		// The first account's Hangzhou plan and scenery post are what the second account's feed
		// must show.
		signIn("13708000003", "阿杭");
		at("浙江省", "杭州市", 30.27, 120.15);
		plan("西湖骑行", "中国-浙江-杭州", "中国-云南-丽江");
		scenery("断桥残雪", "中国-浙江-杭州");
		NewMainActivity main = signIn("13708000004", "小林");
		plan("川西自驾", "中国-四川-成都", "中国-四川-康定");
		at("浙江省", "杭州市", 30.27, 120.15); // off my own route: the feed asks to revise the plan
		main.findViewById(R.id.localres).performClick();
		// Switching to the local page and back makes the travel page load its feed.
		main.findViewById(R.id.travel).performClick();
		ListView feed = list(main, R.id.datalist, RecommandItemAdapter.class, R.id.recommandTxt, "西湖骑行");
		View ride = row(feed, R.id.recommandTxt, "西湖骑行");
		// From and end are expected to be the plan's first and last cities.
		assertEquals("杭州", text(ride, R.id.travel_from));
		assertEquals("丽江", text(ride, R.id.travel_end));
		android.app.Dialog[] alert = new android.app.Dialog[1];
		assertTrue(AppDriver.waitFor(() -> {
			// Every shown dialog is scanned, and the last one that is still showing and has an
			// R.id.content view is kept as the alert.
			for (android.app.Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && d.findViewById(R.id.content) != null)
					alert[0] = d;
			return alert[0] != null;
		}, 3000));
		assertEquals("您走的路线和规划的不一样，需要现在修改旅游计划吗？", text(alert[0].getWindow().getDecorView(), R.id.content));
		// Confirming the alert starts the plan screen.
		alert[0].findViewById(R.id.popup_confirm).performClick();
		assertEquals(NewPlanActivity.class.getName(), AppDriver.nextIntent(main).getComponent().getClassName());

		// The ad pager sits inside the feed list, so it is looked up from the list, not from the
		// screen.
		ViewPager ads = (ViewPager) feed.findViewById(R.id.adv_pager);
		ads.getChildAt(0).performClick();
		Intent ad = AppDriver.nextIntent(main);
		assertEquals(SceneryReplyActivity.class.getName(), ad.getComponent().getClassName());
		ride.findViewById(R.id.itemRow).performClick();
		assertEquals(TravelDetailActivity.class.getName(), AppDriver.nextIntent(main).getComponent().getClassName());

		main.findViewById(R.id.localres).performClick();
		ListView local = list(main, R.id.datalist, CityInfoItemAdapter.class, R.id.titletxt, "断桥残雪");
		View bridge = row(local, R.id.titletxt, "断桥残雪");
		// The scenery post starts with no visits counted.
		assertEquals("0", text(bridge, R.id.visitnum));
		SceneryReplyActivity post = tap(main, bridge.findViewById(R.id.homedata_item));
		assertNotNull(post);
		main.findViewById(R.id.travel).performClick();
		main.findViewById(R.id.localres).performClick(); // back on the page: the visit is counted
		assertTrue(AppDriver.waitFor(() -> {
			// The list is looked up again on each poll because the page is redrawn when it is
			// shown once more.
			View r = row(layout(AppDriver.list(main.getWindow().getDecorView(), R.id.datalist, CityInfoItemAdapter.class)), R.id.titletxt, "断桥残雪");
			return r != null && text(r, R.id.visitnum).equals("1");
		}, 5000));
	}

	@Test
	public void anUnchangedFeedIsNotRedrawn() throws Exception {
		signIn("13708000005", "阿峰");
		plan("黄山看云", "中国-安徽-黄山");
		NewMainActivity main = signIn("13708000006", "小胡");
		ListView feed = list(main, R.id.datalist, RecommandItemAdapter.class, R.id.recommandTxt, "黄山看云");
		// The adapter object is kept so its identity can show whether the feed was rebuilt.
		ListAdapter before = feed.getAdapter();
		main.findViewById(R.id.localres).performClick();
		main.findViewById(R.id.travel).performClick(); // the page asks again and gets the same answer
		// The condition is always false, so this is a fixed 1500 wait for the repeated request to
		// finish.
		AppDriver.waitFor(() -> false, 1500);
		// The same adapter object means the identical answer did not redraw the list.
		assertSame(before, feed.getAdapter());

		// A third account adds a plan, which changes what the feed will return.
		signIn("13708000007", "阿松");
		plan("黄山日出", "中国-安徽-黄山");
		// After reset, the same account logs back in; main is still the screen opened earlier.
		AppDriver.reset();
		AppDriver.login("13708000006", "pw13708000006");
		main.findViewById(R.id.localres).performClick();
		main.findViewById(R.id.travel).performClick(); // a changed answer is drawn anew
		list(main, R.id.datalist, RecommandItemAdapter.class, R.id.recommandTxt, "黄山日出");
		// A new adapter object shows that the changed answer rebuilt the list.
		assertTrue(before != feed.getAdapter());
	}

	@Test
	public void exploreACity() throws Exception {
		signIn("13708000008", "阿丽");
		inLijiang();
		plan("古城慢游", "中国-云南-丽江", "中国-云南-大理");
		scenery("玉龙雪山", "中国-云南-丽江");
		NewMainActivity main = signIn("13708000009", "小鹿");
		inLijiang();
		// The account has no interest cities, yet its bar is expected to hold a chip for 丽江.
		CityInfoActivity city = tap(main, chip(cityBar(main, ""), "丽江"));
		assertEquals("丽江", text(city, R.id.h_txt));
		ListView spots = list(city, R.id.datalist, CitySceneryItemAdapter.class, R.id.titletxt, "玉龙雪山");
		assertEquals(SceneryReplyActivity.class, tap(city, row(spots, R.id.titletxt, "玉龙雪山").findViewById(R.id.homedata)).getClass());
		// The travel filter switches the city screen from scenery to trips.
		city.findViewById(R.id.filter_travel).performClick();
		ListView trips = list(city, R.id.datalist, CityTravelItemAdapter.class, R.id.travel_end, "大理");
		assertEquals(TravelDetailActivity.class, tap(city, row(trips, R.id.travel_end, "大理").findViewById(R.id.homedata_item)).getClass());

		// The pattern needs the count to start with 2 to 9: "这有2人" or "这有25人" match, "这有1人" and
		// "这有10人" do not.
		assertTrue(AppDriver.waitFor(() -> text(city, R.id.func2txt).matches("这有[2-9]\\d*人"), 5000));
		LocalTravellerInfoActivity people = tap(city, R.id.h_func2);
		// Both the first account and the one signed in are expected among the city's travellers.
		list(people, R.id.trvl_list, null, R.id.people_name, "阿丽");
		list(people, R.id.trvl_list, null, R.id.people_name, "小鹿");
	}

	@Test
	public void aCitysListsShowOnlyThatCity() throws Exception {
		signIn("13708000010", "阿宁");
		scenery("青城山", "中国-四川-成都");
		scenery("泸沽湖", "中国-云南-丽江");
		plan("蓉城美食", "中国-四川-成都");
		NewMainActivity main = signIn("13708000011", "小宁");
		// With interest cities saved, the bar shows the edit label, so cityBar is asked for "修改".
		interest("中国-四川-成都", "中国-云南-丽江");
		inLijiang();
		View bar = cityBar(main, "修改");
		CityInfoActivity lijiang = tap(main, chip(bar, "丽江"));
		ListView spots = list(lijiang, R.id.datalist, CitySceneryItemAdapter.class, R.id.titletxt, "泸沽湖");
		// The absence is checked only after the expected row has shown, so the list is known to be
		// loaded.
		assertNull(row(spots, R.id.titletxt, "青城山"));
		// The Chengdu screen opens from the home screen while the Lijiang screen stays open.
		CityInfoActivity chengdu = tap(main, chip(bar, "成都"));
		spots = list(chengdu, R.id.datalist, CitySceneryItemAdapter.class, R.id.titletxt, "青城山");
		assertNull(row(spots, R.id.titletxt, "泸沽湖"));
		lijiang.findViewById(R.id.filter_travel).performClick();
		AppDriver.waitFor(() -> false, 1500);
		// After a fixed 1500 wait, the trips list may not exist at all; either no list or no row
		// with the Chengdu plan's slogan passes.
		ListView trips = AppDriver.list(lijiang.getWindow().getDecorView(), R.id.datalist, CityTravelItemAdapter.class);
		assertTrue(trips == null || row(layout(trips), R.id.slogen, "蓉城美食") == null);
	}

	@Test
	public void searchACityOrASceneryspot() throws Exception {
		signIn("13708000012", "阿理");
		scenery("苍山洱海", "中国-云南-大理");
		NewMainActivity main = signIn("13708000013", "小理");
		// The home search button opens the map screen, and its search button opens the text
		// search.
		NewHotInfoActivity map = tap(main, R.id.search);
		SearchActivity search = tap(map, R.id.wp_search);
		((EditText) search.findViewById(R.id.sp_searchtxt)).setText("重庆"); // a city the app ships, named by no one yet
		list(search, R.id.sp_search_data, null, R.id.placename, "重庆");
		((EditText) search.findViewById(R.id.sp_searchtxt)).setText("洱海");
		ListView found = list(search, R.id.sp_search_data, null, R.id.placename, "苍山洱海");
		// The country column shows province and city without the country.
		assertEquals("云南-大理", text(row(found, R.id.placename, "苍山洱海"), R.id.country));
		CityInfoActivity city = tap(search, row(found, R.id.placename, "苍山洱海").findViewById(R.id.row));
		assertEquals("大理", text(city, R.id.h_txt));
		// The city screen gets the full three-part name as its extra.
		assertEquals("中国-云南-大理", city.getIntent().getStringExtra("cityName"));
	}

	@Test
	public void hotPlacesOnAMap() throws Exception {
		NewMainActivity main = signIn("13708000014", "小图");
		at("广西壮族自治区", "桂林市", 25.2, 110.2);
		NewHotInfoActivity map = tap(main, R.id.search);
		// onMapLoaded is called directly because no map is drawn under Robolectric.
		map.onMapLoaded();
		assertEquals(25.2736, map.myLocation.latitude, 0.0001); // the map centres on the city, not the phone
		// A point of interest near the city opens the city screen, with its full name and page
		// position as extras.
		map.onPOIClick(new Poi("桂林市", new LatLng(25.27, 110.29), "p3"));
		Intent city = AppDriver.nextIntent(map);
		assertEquals(CityInfoActivity.class.getName(), city.getComponent().getClassName());
		assertEquals("中国-广西-桂林", city.getStringExtra("cityName"));
		assertEquals(3, city.getIntExtra("showPos", -1)); // the travel page
		// A place unknown to the app only shows a toast and starts nothing.
		map.onPOIClick(new Poi("无名村", new LatLng(1, 1), "p4"));
		assertEquals("此地暂无资讯", ShadowToast.getTextOfLatestToast());
		assertNull(AppDriver.nextIntent(map));
	}

	@Test
	public void peopleWithTheSameInterests() throws Exception {
		// The first account saves 桂林 as an interest and plans and posts there, so it can be listed
		// as a match.
		signIn("13708000015", "阿桂");
		at("广西壮族自治区", "桂林市", 25.27, 110.29);
		interest("中国-广西-桂林");
		plan("漓江漂流", "中国-广西-桂林");
		scenery("象鼻山", "中国-广西-桂林");
		NewMainActivity main = signIn("13708000016", "小桂");
		at("广西壮族自治区", "桂林市", 25.27, 110.29);
		TakeMeActivity take = tap(main, R.id.function);
		InterestActivity wish = tap(take, R.id.h_func);
		TextView[] guilin = new TextView[1];
		// The hot tiles i_hot_1 to i_hot_9 are looked up by resource name on every poll until one
		// reads 桂林.
		assertTrue(AppDriver.waitFor(() -> {
			for (int k = 1; k <= 9 && guilin[0] == null; k++) {
				TextView h = (TextView) wish.findViewById(wish.getResources().getIdentifier("i_hot_" + k, "id", "com.ixlevan.qqq"));
				// A tile that does not match sets null, which keeps the loop going to the next
				// tile.
				guilin[0] = "桂林".equals(h.getText().toString()) ? h : null;
			}
			return guilin[0] != null;
		}, 5000));
		guilin[0].performClick();
		// Tapping the hot tile fills the first selection slot.
		assertEquals("桂林", text(wish, R.id.i_select_1));
		NewMainActivity home = tap(wish, R.id.save);
		assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());

		take = tap(home, R.id.function);
		// The screen reached from the function button lists each interest city with people who
		// share it.
		ListView rows = list(take, R.id.trvl_list, null, R.id.intr_place_city, "桂林");
		View row = row(rows, R.id.intr_place_city, "桂林");
		assertEquals("阿桂", text(row, R.id.intr_place_p1_name));
		assertEquals("去哪都行", text(row, R.id.intr_place_p1_arrival));
		assertEquals("想来，时间不定", text(row, R.id.intr_place_p2_arrival)); // 阿桂's plan through 桂林, which has no end date
		assertEquals(ShowUserInfoActivity.class, tap(take, row.findViewById(R.id.intr_place_p1)).getClass());
		CityInfoActivity city = tap(take, row.findViewById(R.id.intr_place_city));
		assertEquals("中国-广西-桂林", city.getIntent().getStringExtra("cityName"));
	}

	@Test
	public void searchConditions() throws Exception {
		NewMainActivity main = signIn("13708000017", "小条");
		inLijiang();
		interest("中国-云南-大理", "中国-云南-丽江");
		plan("滇西环线", "中国-云南-大理", "中国-云南-丽江");
		// Nothing in the app starts this screen.
		SearchConditionActivity cond = AppDriver.open(new Intent(main, SearchConditionActivity.class));
		assertEquals("云南-丽江", text(cond, R.id.s_line1_value));
		assertTrue(AppDriver.waitFor(() -> text(cond, R.id.s_line4_from).equals("中国-云南-大理"), 5000));
		assertEquals("中国-四川-成都", text(cond, R.id.s_line2_value1));
		assertEquals("中国-云南-大理", text(cond, R.id.s_line3_value1));
		assertEquals("中国-云南-丽江", text(cond, R.id.s_line3_value2));
		assertEquals("中国-云南-丽江", text(cond, R.id.s_line4_to));
		assertEquals(InterestActivity.class, tap(cond, R.id.s_line3_btn).getClass());
	}

	@Test
	public void travellersPassingThroughOrInterestedInAPlace() throws Exception {
		// Each pass appends the digit i, making four numbers, each with a plan from Lhasa to
		// Chengdu.
		for (int i = 0; i < 4; i++) {
			signIn("1370800002" + i, "过客" + i);
			plan("途经拉萨" + i, "中国-西藏-拉萨", "中国-四川-成都");
		}
		signIn("13708000030", "阿藏");
		interest("中国-西藏-拉萨");
		NewMainActivity main = signIn("13708000031", "小藏");
		interest("中国-西藏-拉萨");
		at("西藏自治区", "拉萨市", 29.65, 91.17);
		// The "here" screen first lists plans passing through the current city.
		TravlerPlaceActivity place = tap(main, R.id.here);
		ListView plans = list(place, R.id.trvl_list, null, R.id.travel_from, "拉萨");
		assertEquals(TravelDetailActivity.class, tap(place, row(plans, R.id.travel_from, "拉萨").findViewById(R.id.people_imgs)).getClass());
		// The right-hand choice switches to people whose interest is the city, drawn by
		// UserInfoAdapter.
		place.findViewById(R.id.choose_right).performClick();
		list(place, R.id.trvl_list, UserInfoAdapter.class, R.id.people_name, "阿藏");

		TakeMeActivity take = tap(main, R.id.function);
		View lhasa = row(list(take, R.id.trvl_list, null, R.id.intr_place_city, "拉萨"), R.id.intr_place_city, "拉萨");
		// "More" on the Lhasa row opens the full list, whose title names the city.
		AllTravellerListActivity all = tap(take, lhasa.findViewById(R.id.intr_place_more));
		assertEquals("相同兴趣的人 - 拉萨", text(all, R.id.h_txt));
		// At least four users are expected, which the four passing accounts alone make up.
		assertTrue(AppDriver.waitFor(() -> ((ListView) all.findViewById(R.id.user_list)).getCount() >= 4, 5000));
	}

	@Test
	public void curatedPicks() throws Exception {
		signIn("13708000032", "阿选");
		plan("稻城亚丁", "中国-四川-成都", "中国-四川-稻城");
		NewMainActivity main = signIn("13708000033", "小选");
		// Nothing in the app starts this screen but the unused HomeCityItemAdapter.
		WellChosenActivity picks = AppDriver.open(new Intent(main, WellChosenActivity.class));
		// The picks screen is titled 热门精选 and should list the first account's plan.
		assertEquals("热门精选", text(picks, R.id.h_txt));
		ListView l = list(picks, R.id.datalist, null, R.id.recommandTxt, "稻城亚丁");
		assertEquals(TravelDetailActivity.class, tap(picks, row(l, R.id.recommandTxt, "稻城亚丁").findViewById(R.id.itemRow)).getClass());
	}
}
