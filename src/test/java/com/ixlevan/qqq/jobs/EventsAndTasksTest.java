/*
 * Robolectric tests that drive the app's screens end to end through AppDriver: events (sign-up,
 * quitting, live photos, reports), the city business list, and a plan's gift and task lists. Each
 * test creates accounts and data with server requests made through call, then opens activities,
 * clicks views and checks the shown text, toasts and the records kept by AppDriver.server. The
 * login is shared state: each AppDriver.login switches the user that every open screen acts as. A
 * screen opened earlier therefore keeps working for whoever logged in last. person, event and
 * eventScreen set up an account, an event and its drawn detail screen; texts and shows read what a
 * window displays.
 */
package com.ixlevan.qqq.jobs;

import static com.ixlevan.qqq.AppDriver.answer;
import static com.ixlevan.qqq.AppDriver.at;
import static com.ixlevan.qqq.AppDriver.call;
import static com.ixlevan.qqq.AppDriver.forResult;
import static com.ixlevan.qqq.AppDriver.photo;
import static com.ixlevan.qqq.AppDriver.popup;
import static com.ixlevan.qqq.AppDriver.session;
import static com.ixlevan.qqq.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevan.qqq.AppDriver;
import com.ixlevan.qqq.JobTest;
import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.BusinessListActivity;
import com.ixlevan.qqq.activity.BusinessResDetailActivity;
import com.ixlevan.qqq.activity.EventDetailActivity;
import com.ixlevan.qqq.activity.EventLivePictureUploadActivity;
import com.ixlevan.qqq.activity.EventLivePicturesActivity;
import com.ixlevan.qqq.activity.EventRealRecordDetailActivity;
import com.ixlevan.qqq.activity.ExposeActivity;
import com.ixlevan.qqq.activity.LargessListActivity;
import com.ixlevan.qqq.activity.NewMainActivity;
import com.ixlevan.qqq.activity.NoteImageDetailActivity;
import com.ixlevan.qqq.activity.QQQCrowdfundingPolicyActivity;
import com.ixlevan.qqq.activity.TaskListActivity;
import com.ixlevan.qqq.activity.TravelDetailActivity;
import com.ixlevan.qqq.activity.UserApplyListActivity;
import com.ixlevan.qqq.adapter.CityInfoItemAdapter;
import com.ixlevan.qqq.common.AppContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Events (sign up, quit, live photos), business resources, a plan's gifts and tasks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventsAndTasksTest extends JobTest {

	// ------------------------------------------------------------------ helpers

	/** A new account, logged in through the login screen; its session. */
	private static String person(String mobile, String name) throws Exception {
		// Reset comes before registering. The password is "pw" plus the mobile number from index 5
		// on, so 13915000001 gives pw000001, the password the tests later type by hand.
		AppDriver.reset();
		AppDriver.register(mobile, "pw" + mobile.substring(5), name);
		AppDriver.login(mobile, "pw" + mobile.substring(5));
		// After login, session() gives the current session; the tests use it to call the server as
		// this account.
		return session();
	}

	private static String day(int offset) {
		// Shifts the current time by whole days of 86400000 ms and formats it as yyyy-MM-dd in the
		// default time zone. The long literal keeps offset times a day in long arithmetic, so
		// large offsets do not overflow int. day(30) is thirty days ahead and day(-1) is
		// yesterday.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + offset * 86400000L));
	}

	/** An event in Xining, as the task screen (新建活动) sends it: no title, the day, the text. */
	private static String event(String session, String note, String date) throws Exception {
		// Admin levels 3 to 5 go as empty strings, and the event carries the 义工 tag. The date
		// given here later shows as the sign-up deadline.
		JSONObject r = call(session, "createLocalRes", "country", "中国", "adminAreaLevel1", "青海", "adminAreaLevel2", "西宁",
				"adminAreaLevel3", "", "adminAreaLevel4", "", "adminAreaLevel5", "", "date", date, "note", note, "tag", "义工");
		// The new event's id is read from the first object in the reply's body1 array.
		return r.getJSONArray("body1").getJSONObject(0).getString("id");
	}

	private static EventDetailActivity eventScreen(String id) throws Exception {
		EventDetailActivity d = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class)
				.putExtra("id", id));
		// A drawn row of type "a" means the detail list has loaded. Callers may then click its
		// views at once.
		assertTrue(AppDriver.waitFor(() -> row(d, "a") != null, 5000));
		return d;
	}

	/** The drawn row of the given type on the event screen, or null. */
	private static View row(EventDetailActivity d, String type) {
		// Takes the drawn row of that type from the event's content list; type "a" holds the
		// applicant count and favourite button, and type "c" holds the text.
		return AppDriver.typedRow((ListView) d.findViewById(R.id.event_content_list), type);
	}

	private static void waitText(Activity a, int id, String want) {
		// On failure the message shows the wanted text and the text shown last.
		assertTrue(want + " / " + text(a, id), AppDriver.waitFor(() -> want.equals(text(a, id)), 5000));
	}

	/** Every text a view and the rows of its lists show. */
	private static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		// Adapter views are checked first because a ListView is also a ViewGroup. Their rows are
		// built with getView and a null convertView, so rows scrolled off screen are read too.
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			AdapterView<?> l = (AdapterView<?>) v;
			for (int i = 0; i < l.getAdapter().getCount(); i++)
				out.addAll(texts(l.getAdapter().getView(i, null, l)));
		} else if (v instanceof TextView) {
			// EditText and Button are TextViews, so their text is collected here and their
			// children are not walked.
			out.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		}
		return out;
	}

	private static boolean shows(Activity a, String s) {
		// Matches whole texts only and polls for up to 5000 ms. It returns false instead of
		// failing, so an assertFalse on it always waits the full time.
		return AppDriver.waitFor(() -> texts(a.getWindow().getDecorView()).contains(s), 5000);
	}

	// ------------------------------------------------------------------ jobs

	/** Found on the local page, signed up for and kept, seen by the organiser, then quit. */
	@Test
	public void signUpForAnEventAndQuit() throws Exception {
		String owner = person("13915000001", "骑行队长");
		String id = event(owner, "周末青海湖骑行\n自带头盔", day(30));
		// The organiser's event outlives this reset: the rider finds it below on the local page.
		AppDriver.reset();
		AppDriver.register("13915000002", "pw000002", "骑手小马");
		NewMainActivity main = AppDriver.login("13915000002", "pw000002");
		// Places the phone in Xining so the local page lists the Xining event.
		at("青海省", "西宁市", "城中区", 0, 0); // the phone is in Xining
		main.findViewById(R.id.localres).performClick();
		// A one-slot array lets the polling lambda hand the found row back out.
		View[] item = new View[1];
		assertTrue(AppDriver.waitFor(() -> {
			ListView l = AppDriver.list(main.getWindow().getDecorView(), R.id.datalist, CityInfoItemAdapter.class);
			// The list title carries the 【可报名】 prefix while sign-up is open.
			return l != null && (item[0] = AppDriver.row(AppDriver.layout(l), R.id.titletxt, "【可报名】 周末青海湖骑行")) != null;
		}, 8000));
		item[0].findViewById(R.id.homedata_item).performClick();
		EventDetailActivity d = AppDriver.follow(main, 3000);
		assertTrue(AppDriver.waitFor(() -> row(d, "a") != null, 5000));
		assertEquals("周末青海湖骑行", text(d, R.id.h_txt));
		assertEquals("周末青海湖骑行\n自带头盔", text(row(d, "c"), R.id.t_detail_info));
		// The deadline shown is the date passed to event, day(30).
		assertEquals("报名截止:\n" + day(30), text(d, R.id.actionTxt));
		assertEquals("我要报名", text(d, R.id.actionTxt2));

		d.findViewById(R.id.actionTxt2).performClick();
		waitText(d, R.id.actionTxt, "已报名");
		assertEquals("报名成功", ShadowToast.getTextOfLatestToast());
		assertEquals("取消报名", text(d, R.id.actionTxt2));
		assertEquals("1人申请", text(row(d, "a"), R.id.applyNums));
		row(d, "a").findViewById(R.id.favorite).performClick();
		assertTrue(AppDriver.waitFor(() -> "已收藏".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals("已收藏", text(row(d, "a"), R.id.favoritetxt));

		// the organiser sees the rider among the applicants (events' sign-ups have no accept button)
		AppDriver.login("13915000001", "pw000001");
		EventDetailActivity mine = eventScreen(id);
		row(mine, "a").findViewById(R.id.logos).performClick();
		UserApplyListActivity applicants = AppDriver.follow(mine, 1000);
		assertTrue(shows(applicants, "骑手小马"));

		// the rider quits: sign-up is offered again and the organiser no longer lists him
		AppDriver.login("13915000002", "pw000002");
		d.findViewById(R.id.actionTxt2).performClick();
		// Cancelling asks for confirmation first; the positive button confirms the quit.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitText(d, R.id.actionTxt2, "我要报名");
		assertEquals("0人申请", text(row(d, "a"), R.id.applyNums));
		AppDriver.login("13915000001", "pw000001");
		// The applicants screen is reopened from its own intent so the list is fetched again.
		assertFalse(shows(AppDriver.open(applicants.getIntent()), "骑手小马"));
		// Type 0003 is the applicant-list type these events' sign-ups are filed under.
		assertEquals(0, call(owner, "getUserApplyList", "type", "0003", "targetId", id).getJSONArray("body1").length());

		// sign-up closes while the screen is open: the refused sign-up is not reported as a success
		AppDriver.login("13915000002", "pw000002");
		AppDriver.server.setEventField(id, "applyEndDt", day(-1));
		// Clearing toasts lets assertNull prove that the refused sign-up raised none.
		ShadowToast.reset();
		d.findViewById(R.id.actionTxt2).performClick();
		// After the refusal the screen shows the live photos action in place of sign-up.
		waitText(d, R.id.actionTxt2, "精彩瞬间");
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/** A member uploads live photos once the event is under way; others read, like and report one. */
	@Test
	public void livePhotosUploadReadLikeAndReport() throws Exception {
		String owner = person("13915000011", "摄影领队");
		String id = event(owner, "塔尔寺晨拍", day(10));
		String member = person("13915000012", "队员小杨");
		// The member signs up through the server directly, before the deadline is moved.
		call(member, "signupForEvent", "eventId", id, "note", "");
		AppDriver.server.setEventField(id, "applyEndDt", day(-1)); // sign-up is over: the event is under way

		AppDriver.login("13915000012", "pw000012");
		EventDetailActivity d = eventScreen(id);
		assertEquals("进行中", text(d, R.id.actionTxt));
		assertEquals("精彩瞬间", text(d, R.id.actionTxt2));
		d.findViewById(R.id.actionTxt2).performClick();
		EventLivePicturesActivity live = AppDriver.follow(d, 1000);
		assertEquals("塔尔寺晨拍", text(live, R.id.h_txt));
		// Only a member gets the add button that opens the upload screen.
		assertEquals(View.VISIBLE, live.findViewById(R.id.h_func).getVisibility());

		live.findViewById(R.id.h_func).performClick();
		EventLivePictureUploadActivity up = AppDriver.follow(live, 1000);
		((EditText) up.findViewById(R.id.tr_u_desc)).setText("日出时的金顶");
		GridView grid = (GridView) up.findViewById(R.id.tr_u_pic_list);
		// The first cell of the picture grid opens the picker popup.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		popup().findViewById(R.id.pop_select).performClick();
		// Writes a 64 by 48 photo to a temporary file. answer then returns its path to the upload
		// screen as the picSelected result.
		String f = photo(File.createTempFile("live", ".jpg"), 64, 48, 0);
		answer(up, AppDriver.nextIntent(up), "picSelected", f);
		up.findViewById(R.id.save).performClick();
		// The upload screen finishes itself once saving succeeds; the long wait allows for the
		// upload.
		assertTrue(AppDriver.waitFor(up::isFinishing, 15000));
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());

		// the owner (not a member: no add button) reads the record, its pictures and its own page
		AppDriver.login("13915000011", "pw000011");
		EventDetailActivity od = eventScreen(id);
		od.findViewById(R.id.actionTxt2).performClick();
		EventLivePicturesActivity list = AppDriver.follow(od, 1000);
		ListView rows = (ListView) list.findViewById(R.id.real_data_list);
		assertTrue(AppDriver.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1, 5000));
		assertEquals(View.GONE, list.findViewById(R.id.h_func).getVisibility());
		// The row is built through the adapter, so its views can be read and clicked directly.
		View r = rows.getAdapter().getView(0, null, rows);
		assertEquals("日出时的金顶", text(r, R.id.tl_content));
		rows.performItemClick(r, 0, 0);
		EventRealRecordDetailActivity pics = AppDriver.follow(list, 1000);
		// The header counts pictures as current/total: the first of one.
		assertEquals("1/1", text(pics, R.id.h_txt));
		assertEquals("日出时的金顶", text(pics, R.id.ls_note));

		// The reply button on the same row opens the record's own page rather than the picture
		// viewer.
		r.findViewById(R.id.tl_reply).performClick();
		NoteImageDetailActivity page = AppDriver.follow(list, 1000);
		assertEquals("塔尔寺晨拍", text(page, R.id.h_txt));
		waitText(page, R.id.address, "中国-青海-西宁");
		ListView items = (ListView) page.findViewById(R.id.ni_pics);
		assertEquals(2, items.getAdapter().getCount()); // the picture, the text
		assertTrue(texts(items).contains("日出时的金顶"));
		assertEquals("0", text(page, R.id.goodnum));
		page.findViewById(R.id.goodnum).performClick();
		waitText(page, R.id.goodnum, "1");
		page.findViewById(R.id.goodnum).performClick();
		// A second like by the same user is refused with a toast and the count stays at 1.
		assertEquals("您已经踩过了...", ShadowToast.getTextOfLatestToast());

		// a report from this page names the one record, not just the event
		page.findViewById(R.id.h_func).performClick();
		popup().findViewById(R.id.f_expose).performClick();
		// Running the main looper lets the popup click start the report screen before follow looks
		// for it.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ExposeActivity report = AppDriver.follow(page, 1000);
		ListView kinds = (ListView) report.findViewById(R.id.type_list);
		// The fifth report kind is the one the server records as 诈骗, checked below.
		kinds.getAdapter().getView(4, null, kinds).findViewById(R.id.rbtn).performClick();
		report.findViewById(R.id.h_ok).performClick();
		assertTrue(AppDriver.waitFor(report::isFinishing, 5000));
		JSONObject sent = null;
		// The loop keeps the last report whose recordId is the event.
		for (JSONObject e : AppDriver.server.records("expose"))
			if (id.equals(e.optString("recordId")))
				sent = e;
		assertEquals(AppContext.Type_Activity, sent.getString("type"));
		// subDetailId must be the one live record, fetched back from the server.
		assertEquals(call(owner, "getEventRealRecord", "eventId", id).getJSONArray("body1").getJSONObject(0).getString("id"),
				sent.getString("subDetailId"));
		assertEquals("诈骗", sent.getString("exposeType"));
	}

	/** A stay published in the city (a person's publish form: an organisation's sends 义工) is listed under 酒店, not 美食, and opens its page. */
	@Test
	public void businessListAndDetail() throws Exception {
		// Published with the 住宿 tag and a far-off date so it stays open.
		call(person("13915000021", "西宁青旅"), "createLocalRes", "country", "中国", "adminAreaLevel1", "青海", "adminAreaLevel2", "西宁",
				"detailAddress", "城中区大十字", "title", "青旅六人间床位", "requirement", "", "note", "含早餐", "tag", "住宿",
				"reward", "", "date", "2099-12-31");
		BusinessListActivity list = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), BusinessListActivity.class)
				.putExtra("cityName", "中国-青海-西宁"));
		assertTrue(text(list, R.id.h_txt).endsWith("的商家"));
		assertTrue(shows(list, "青旅六人间床位"));
		assertTrue(texts(list.findViewById(R.id.datalist)).contains("城中区大十字"));
		// Filtering by food finds nothing, and the screen says so in a toast.
		list.findViewById(R.id.res_food).performClick();
		assertTrue(AppDriver.waitFor(() -> "没东西可看".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertFalse(texts(list.findViewById(R.id.datalist)).contains("青旅六人间床位"));
		list.findViewById(R.id.res_zhusu).performClick();
		assertTrue(shows(list, "青旅六人间床位"));

		ListView rows = (ListView) list.findViewById(R.id.datalist);
		// Index getHeaderViewsCount() is the first data row, after any header rows.
		rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows).findViewById(R.id.buzdata_item).performClick();
		BusinessResDetailActivity shop = AppDriver.follow(list, 1000);
		assertEquals("青旅六人间床位", text(shop, R.id.h_txt));
		ListView detail = (ListView) shop.findViewById(R.id.b_content_list);
		assertTrue(AppDriver.waitFor(() -> detail.getAdapter() != null, 5000));
		assertEquals(1, detail.getAdapter().getCount()); // no photos: the content row alone
	}

	/** A plan's gift list (打赏) and paid-task list: nothing creates gifts or paid tasks, so both are empty. */
	@Test
	public void giftsAndPaidTasksOfAPlan() throws Exception {
		String me = person("13915000031", "背包客老周");
		// The plan's cities go as a JSON array passed as one string field.
		JSONArray cities = new JSONArray().put(new JSONObject().put("country", "中国").put("adminAreaLevel1", "青海")
				.put("adminAreaLevel2", "西宁"));
		String plan = call(me, "createPlan", "originalPlanId", "", "startDate", day(20), "planName", "环青海湖", "sdVal", "N",
				"slogan", "环青海湖", "acceptType", "", "taskPrice", "", "coverPageId", "0", "cities", cities.toString())
				.getString("planId");
		TravelDetailActivity t = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), TravelDetailActivity.class)
				.putExtra("planId", plan));
		t.findViewById(R.id.travel_award).performClick();
		LargessListActivity gifts = AppDriver.follow(t, 1000);
		assertEquals("捐赠者名单", text(gifts, R.id.h_txt));
		// The no_data view turning visible is the sign of an empty gift list.
		assertTrue(AppDriver.waitFor(() -> gifts.findViewById(R.id.no_data).getVisibility() == View.VISIBLE, 5000));

		TaskListActivity tasks = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), TaskListActivity.class)
				.putExtra("type", AppContext.Type_Travel).putExtra("targetId", plan));
		assertEquals("任务列表", text(tasks, R.id.h_txt));
		assertTrue(AppDriver.waitFor(() -> tasks.findViewById(R.id.no_data).getVisibility() == View.VISIBLE, 5000));
	}

	// ------------------------------------------------------------------ rules

	/** Sign-up is offered only while the event's status is 02 (sign-up open); the server refuses it otherwise. */
	@Test
	public void signUpIsClosedOnceTheEventIsUnderWayOrOver() throws Exception {
		String owner = person("13915000041", "徒步领队");
		// One event dated today and one a week past: neither is open for sign-up.
		String today = event(owner, "今天的徒步", day(0));
		String past = event(owner, "上周的徒步", day(-7));
		String walker = person("13915000042", "徒步者");
		EventDetailActivity now = eventScreen(today);
		assertEquals("进行中", text(now, R.id.actionTxt));
		assertEquals("精彩瞬间", text(now, R.id.actionTxt2));
		EventDetailActivity over = eventScreen(past);
		assertEquals("结束", text(over, R.id.actionTxt));
		assertEquals("精彩瞬间", text(over, R.id.actionTxt2));
		// The server answers status F to a sign-up for either event.
		for (String id : new String[] { today, past })
			assertEquals("F", call(walker, "signupForEvent", "eventId", id, "note", "").getString("status"));
		// one who never signed up gets no upload button on the live photos
		over.findViewById(R.id.actionTxt2).performClick();
		EventLivePicturesActivity live = AppDriver.follow(over, 1000);
		assertEquals(View.GONE, live.findViewById(R.id.h_func).getVisibility());
	}

	/** A crowdfunding event (type 1) signs up only after the policy is agreed to. */
	@Test
	public void crowdfundingSignUpNeedsThePolicyConsent() throws Exception {
		String owner = person("13915000051", "众筹发起人");
		String id = event(owner, "众筹修缮村小", day(15));
		// Turning the event into type 1 sends sign-up through the policy screen.
		AppDriver.server.setEventField(id, "eventType", "1");
		String backer = person("13915000052", "支持者");
		EventDetailActivity d = eventScreen(id);
		d.findViewById(R.id.actionTxt2).performClick();
		// peekNextStartedActivity reads the started intent without removing it, so forResult can
		// still run that screen.
		assertEquals(QQQCrowdfundingPolicyActivity.class.getName(),
				shadowOf(d).peekNextStartedActivity().getComponent().getClassName());
		forResult(d, p -> {
			p.findViewById(R.id.cf_check).performClick(); // unticked: agreeing does nothing
			p.findViewById(R.id.cf_btn_agree).performClick();
			assertFalse(p.isFinishing());
			// Cancelling returns to the event without signing up.
			p.findViewById(R.id.cf_btn_cancel).performClick();
		});
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// An empty applyStatus means no sign-up was recorded.
		assertEquals("", call(backer, "getWholeActivity", "eventId", id).getJSONArray("body1").getJSONObject(0)
				.getString("applyStatus"));
		assertEquals("我要报名", text(d, R.id.actionTxt2));

		d.findViewById(R.id.actionTxt2).performClick();
		// With the box left as it opens, agreeing goes through and the sign-up is made.
		forResult(d, p -> p.findViewById(R.id.cf_btn_agree).performClick());
		waitText(d, R.id.actionTxt, "已报名");
		// P is the status the server gives a fresh sign-up to this event.
		assertEquals("P", call(backer, "getWholeActivity", "eventId", id).getJSONArray("body1").getJSONObject(0)
				.getString("applyStatus"));
	}
}
