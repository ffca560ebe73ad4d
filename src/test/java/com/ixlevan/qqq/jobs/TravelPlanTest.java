/*
 * Robolectric tests that drive the app's travel-plan screens the way a user would. Each test
 * creates or logs in people through person and login. It seeds plans straight on the server with
 * plan, and with posts to createLushu and createLocalRes. It then taps from screen to screen,
 * taking each newly started screen from AppDriver.follow, and waits on lists and texts with
 * AppDriver.waitFor before asserting. The helpers keep no fields of their own. plan and the direct
 * posts send AppDriver.session(), so they act for whoever logged in last, and the tests log the
 * owner in right before seeding.
 */
package com.ixlevan.qqq.jobs;

import static com.ixlevan.qqq.AppDriver.answer;
import static com.ixlevan.qqq.AppDriver.at;
import static com.ixlevan.qqq.AppDriver.enc;
import static com.ixlevan.qqq.AppDriver.photo;
import static com.ixlevan.qqq.AppDriver.popup;
import static com.ixlevan.qqq.AppDriver.session;
import static com.ixlevan.qqq.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Poi;
import com.ixlevan.qqq.AppDriver;
import com.ixlevan.qqq.JobTest;
import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.AllTravellerListActivity;
import com.ixlevan.qqq.activity.EditPlanDetailActivity;
import com.ixlevan.qqq.activity.FocusActivity;
import com.ixlevan.qqq.activity.MessageActivity;
import com.ixlevan.qqq.activity.MyActivity;
import com.ixlevan.qqq.activity.MyFocusActivity;
import com.ixlevan.qqq.activity.MyLushuActivity;
import com.ixlevan.qqq.activity.NewMainActivity;
import com.ixlevan.qqq.activity.NewPlanActivity;
import com.ixlevan.qqq.activity.PicSelectActivity;
import com.ixlevan.qqq.activity.PlanDetailActivity;
import com.ixlevan.qqq.activity.PlanJoinersActivity;
import com.ixlevan.qqq.activity.ShowPlanLineActivity;
import com.ixlevan.qqq.activity.TravelDetailActivity;
import com.ixlevan.qqq.activity.TravelerActivity;
import com.ixlevan.qqq.view.RefreshListView;
import com.ixlevan.qqq.view.RefreshSwipeMenuListView;
import com.ixlevan.qqq.view.SlideCutListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Travel plans made, revised, closed, edited, viewed, joined and followed. */
@RunWith(RobolectricTestRunner.class)
public class TravelPlanTest extends JobTest {

	/**
	 * Creates a plan entirely through the screens, then revises its route and checks that the same
	 * plan, with the same cover, was updated.
	 */
	@Test
	public void createAPlanWithACoverThenReviseItsRoute() throws Exception {
		NewMainActivity main = person("13610100001", "阿飞");
		main.findViewById(R.id.f_5).performClick();
		MyActivity me = AppDriver.follow(main, 1000);
		me.findViewById(R.id.lushu_row).performClick();
		MyLushuActivity mine = AppDriver.follow(me, 1000);
		// With no plans yet, my footprints screen shows a prompt, and tapping that prompt opens a
		// new plan.
		assertTrue(AppDriver.waitFor(() -> text(mine, R.id.popup_no_data_city2).equals("点这规划旅程吧~"), 5000));
		mine.findViewById(R.id.popup_no_data_city2).performClick();
		NewPlanActivity plan = AppDriver.follow(mine, 1000);
		// Where I am is where the trip starts; a tap on the map adds a city.
		assertTrue(AppDriver.waitFor(() -> text(plan, R.id.cityNum).equals("1"), 5000));
		// tapCity adds Xi'an to the route, so the count goes from the starting city alone to 2.
		tapCity(plan, "西安市", 34.3416, 108.9398);
		assertEquals("2", text(plan, R.id.cityNum));
		plan.findViewById(R.id.plan_next).performClick();
		PlanDetailActivity detail = AppDriver.follow(plan, 1000);
		// The name is built from the first and last cities plus the city count: Chengdu, set by
		// login's at(), then Xi'an, giving 2 cities.
		assertEquals("成都-西安2地游", text(detail, R.id.name));
		assertEquals(day(0), text(detail, R.id.startDate));

		// The cover: the picker's gallery gives back a photo on the phone.
		detail.findViewById(R.id.pageid).performClick();
		// pop_select is the album choice, so the screen starts PicSelectActivity for a result.
		popup().findViewById(R.id.pop_select).performClick();
		Intent pick = AppDriver.nextIntent(detail);
		assertEquals(PicSelectActivity.class.getName(), pick.getComponent().getClassName());
		// The picked path comes back under the picSelected extra, and nanoTime keeps the file name
		// different on every run.
		answer(detail, pick, "picSelected", photo("photo" + System.nanoTime() + ".jpg", 64, 48, 0xc83c28));
		((EditText) detail.findViewById(R.id.flag)).setText("一路向北");
		detail.findViewById(R.id.save_btn).performClick();
		// A successful save lands back on the home screen with a confirmation toast.
		assertTrue(AppDriver.follow(detail, 10000) instanceof NewMainActivity);
		assertEquals("新路线已经保存，祝您路途愉快", ShadowToast.getTextOfLatestToast());

		TravelDetailActivity travel = myOnlyPlan(main);
		assertEquals("成都", text(travel, R.id.travel_from));
		assertEquals("西安", text(travel, R.id.travel_end));
		assertEquals("一路向北", text(travel, R.id.planSlogan));
		// A non-empty loadpic reply for coverPageId shows the cover was uploaded and linked to the
		// plan.
		assertTrue(AppDriver.post("loadpic", "picId=" + travel.coverPageId).length() > 0);

		// Revise: the owner taps the route, adds a city and saves the same plan again.
		NewPlanActivity again = route(travel);
		tapCity(again, "拉萨市", 29.6525, 91.1721);
		again.findViewById(R.id.plan_next).performClick();
		PlanDetailActivity detail2 = AppDriver.follow(again, 1000);
		// With Lhasa added there are 3 cities, and Lhasa becomes the end of the name.
		assertEquals("成都-拉萨3地游", text(detail2, R.id.name));
		// The revision screen starts with the saved slogan already filled in.
		assertEquals("一路向北", text(detail2, R.id.flag));
		detail2.findViewById(R.id.save_btn).performClick();
		assertNotNull(AppDriver.follow(detail2, 10000));
		// myOnlyPlan asserts exactly one plan, so the revision did not create a second one.
		TravelDetailActivity revised = myOnlyPlan(main);
		assertEquals("拉萨", text(revised, R.id.travel_end));
		assertEquals(travel.coverPageId, revised.coverPageId);
	}

	/**
	 * The server accepts a start date in the past, so the refusal tested here is the detail
	 * screen's own check when saving.
	 */
	@Test
	public void aTripStartingYesterdayIsRefusedAndOneStartingTodayAccepted() throws Exception {
		NewMainActivity main = person("13610100002", "小雨");
		// The plan is seeded directly on the server, because the screens would not allow yesterday
		// as a start date.
		String planId = plan(day(-1), "昨天出发", "中国-四川-成都", "中国-陕西-西安");
		NewPlanActivity plan = route(myOnlyPlan(main));
		plan.findViewById(R.id.plan_next).performClick();
		PlanDetailActivity detail = AppDriver.follow(plan, 1000);
		assertEquals(day(-1), text(detail, R.id.startDate));
		detail.findViewById(R.id.save_btn).performClick();
		assertEquals("旅行计划的时间不能为过去的时间，请调整下", ShadowToast.getTextOfLatestToast());
		// No intent is started, so the screen stays open after the refusal.
		assertNull(AppDriver.nextIntent(detail));

		// The date picker offers today onwards.
		detail.findViewById(R.id.startDate).performClick();
		// Tapping the start date opens a DatePickerDialog, which is the latest dialog shown.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH is zero-based, which is the form DatePicker.updateDate expects.
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppDriver.waitFor(() -> text(detail, R.id.startDate).equals(day(0)), 1000));
		detail.findViewById(R.id.save_btn).performClick();
		assertTrue(AppDriver.follow(detail, 5000) instanceof NewMainActivity);
		// Reopening the plan by its seeded id checks that the server now stores today's date for
		// that plan.
		EditPlanDetailActivity saved = open(EditPlanDetailActivity.class, planId);
		assertTrue(AppDriver.waitFor(() -> text(saved, R.id.startDate).equals(day(0)), 5000));
	}

	/**
	 * Closes a plan from its page, then checks the owner's view, the home list and a page another
	 * person opened before the close.
	 */
	@Test
	public void closeMyPlanOnItsPageAndOthersNoLongerSeeItOpen() throws Exception {
		person("13610100011", "老周");
		plan(day(0), "周末去西安", "中国-四川-成都", "中国-陕西-西安");
		NewMainActivity other = person("13610100012", "小白");
		// This page stays open across the logins below and is used at the end.
		TravelDetailActivity opened = fromHome(other, "周末去西安");

		NewMainActivity main = login("13610100011");
		TravelDetailActivity travel = myOnlyPlan(main);
		// On the travel page, h_func opens a menu popup. Close is one of its items and asks for
		// confirmation.
		travel.findViewById(R.id.h_func).performClick();
		popup().findViewById(R.id.close).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.popup_confirm).performClick();
		assertTrue(AppDriver.waitFor(travel::isFinishing, 5000));
		assertEquals("旅行计划已经结束，您可以重新规划", ShadowToast.getTextOfLatestToast());
		TravelDetailActivity closed = myOnlyPlan(main);
		// A closed plan shows its closed mark and hides the action bar.
		assertEquals(View.VISIBLE, closed.findViewById(R.id.travel_closed).getVisibility());
		assertEquals(View.GONE, closed.findViewById(R.id.travelAction).getVisibility());

		other = login("13610100012");
		// homeRow returns -1 once the list has loaded without the plan.
		assertEquals(-1, homeRow(other, "周末去西安"));
		// A page opened before the close still offers to join; the server refuses, and no request shows as sent.
		opened.findViewById(R.id.actionTxt2).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.popup_confirm).performClick();
		// waitFor returning false means the button never switched to the cancel label within one
		// second.
		assertFalse(AppDriver.waitFor(() -> text(opened, R.id.actionTxt2).equals("取消申请"), 1000));
		assertEquals("申请加入", text(opened, R.id.actionTxt2));
	}

	/**
	 * Deletes a plan from its route map and checks that the next new plan does not reuse it.
	 */
	@Test
	public void closingOnThePlanMapStartsAFreshPlanNextTime() throws Exception {
		NewMainActivity main = person("13610100013", "阿梅");
		plan(day(0), "去拉萨", "中国-四川-成都", "中国-西藏-拉萨");
		NewPlanActivity plan = route(myOnlyPlan(main));
		plan.findViewById(R.id.h_func).performClick();
		popup().findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.popup_confirm).performClick();
		assertTrue(AppDriver.waitFor(plan::isFinishing, 5000));

		// The next plan starts from where I am, not from the closed one.
		NewPlanActivity fresh = open(NewPlanActivity.class, "");
		// A count of 1 is the current location alone, with none of the deleted plan's cities.
		assertTrue(AppDriver.waitFor(() -> text(fresh, R.id.cityNum).equals("1"), 5000));
	}

	/**
	 * Edits the slogan and a task with its price from the plan's menu, then reads them back from
	 * the server.
	 */
	@Test
	public void editThePlansNameSloganAndTasksFromItsPage() throws Exception {
		NewMainActivity main = person("13610100021", "大刘");
		plan(day(0), "慢慢走", "中国-四川-成都", "中国-重庆-重庆");
		TravelDetailActivity travel = myOnlyPlan(main);
		travel.findViewById(R.id.h_func).performClick();
		popup().findViewById(R.id.planinfo).performClick();
		EditPlanDetailActivity edit = AppDriver.follow(travel, 1000);
		// Waits until the stored slogan has loaded, so the edit starts from the saved values.
		assertTrue(AppDriver.waitFor(() -> text(edit, R.id.flag).equals("慢慢走"), 5000));
		((EditText) edit.findViewById(R.id.flag)).setText("吃遍山城");
		edit.findViewById(R.id.task_bus).performClick();
		((EditText) edit.findViewById(R.id.taskPrice)).setText("300");
		// On the edit screen h_func saves, while on the travel page the same id opens the menu.
		edit.findViewById(R.id.h_func).performClick();
		assertTrue(AppDriver.waitFor(edit::isFinishing, 5000));
		assertEquals("已经更新，祝您路途愉快", ShadowToast.getTextOfLatestToast());

		assertEquals("吃遍山城", text(myOnlyPlan(main), R.id.planSlogan));
		EditPlanDetailActivity again = open(EditPlanDetailActivity.class, travel.planId);
		assertTrue(AppDriver.waitFor(() -> text(again, R.id.taskPrice).equals("300"), 5000));
		// A selected bus task shows its label in white, so the colour shows that the selection was
		// stored.
		assertEquals(again.getResources().getColor(R.color.white), ((TextView) again.findViewById(R.id.task_bus_txt)).getCurrentTextColor());
	}

	/**
	 * The owner posts one diary entry and one local resource, and a second person checks the
	 * diary, chat, resources and route map.
	 */
	@Test
	public void aPlansDiaryChatResourcesAndRoute() throws Exception {
		person("13610100031", "阿黄");
		String planId = plan(day(0), "古城之旅", "中国-四川-成都", "中国-陕西-西安");
		// createLushu ties the diary entry to the plan through toPlanId.
		AppDriver.post("createLushu", session() + "&toPlanId=" + planId + "&desc=" + enc("看了兵马俑") + place("中国-陕西-西安"));
		// The resource is placed in Xi'an and dated 30 days ahead.
		AppDriver.post("createLocalRes", session() + "&title=" + enc("回民街民宿") + "&tag=" + enc("住宿") + "&note=" + enc("近钟楼")
				+ "&date=" + day(30) + place("中国-陕西-西安"));
		NewMainActivity main = person("13610100032", "小林");
		TravelDetailActivity travel = fromHome(main, "古城之旅");
		assertEquals("西安", text(travel, R.id.travel_end));
		assertEquals("阿黄", text(travel, R.id.people_name));

		AdapterView<?> diary = (AdapterView<?>) travel.findViewById(R.id.travel_content_list);
		assertTrue(AppDriver.waitFor(() -> diary.getAdapter() != null && diary.getAdapter().getCount() == 1, 5000));
		assertEquals("看了兵马俑", text(row(diary, 0), R.id.contenttxt));

		travel.findViewById(R.id.travel_chat).performClick();
		// The chat reply box only exists after switching to the chat tab, hence the wait for it to
		// be non-null.
		assertTrue(AppDriver.waitFor(() -> travel.findViewById(R.id.chat_reply_txt) != null, 1000));
		((EditText) travel.findViewById(R.id.chat_reply_txt)).setText("我也想去");
		travel.findViewById(R.id.chat_reply_btn).performClick();
		AdapterView<?> chat = (AdapterView<?>) travel.findViewById(R.id.travel_chat_list);
		assertTrue(AppDriver.waitFor(() -> chat.getAdapter() != null && chat.getAdapter().getCount() == 1, 5000));
		assertEquals("我也想去", text(row(chat, 0), R.id.tv_chatcontent));
		// The sender shown is the viewer, who wrote the message, not the plan's owner.
		assertEquals("小林", text(row(chat, 0), R.id.tv_username));

		travel.findViewById(R.id.travel_localres).performClick();
		assertTrue(AppDriver.waitFor(() -> travel.findViewById(R.id.datalist) != null, 1000));
		AdapterView<?> res = (AdapterView<?>) travel.findViewById(R.id.datalist);
		assertTrue(AppDriver.waitFor(() -> rowOf(res, R.id.title, "回民街民宿") >= 0, 5000));

		travel.findViewById(R.id.h_func).performClick();
		popup().findViewById(R.id.showLine).performClick();
		ShowPlanLineActivity line = AppDriver.follow(travel, 1000);
		// The route map shows the plan's two cities.
		assertTrue(AppDriver.waitFor(() -> text(line, R.id.cityNum).equals("2"), 5000));
	}

	/**
	 * One leader's plan ends in Xi'an, and four others start from Xi'an tomorrow. The last of them
	 * checks the team, followers and fellow travellers.
	 */
	@Test
	public void aPlansTeamSameTravellersAndFollowers() throws Exception {
		person("13610100041", "队长");
		plan(day(0), "西北环线", "中国-四川-成都", "中国-陕西-西安");
		// i from 2 to 5 gives the numbers 13610100042 to 13610100045 and the names 路友2 to 路友5.
		for (int i = 2; i <= 5; i++) {
			person("1361010004" + i, "路友" + i);
			plan(day(1), "路过西安" + i, "中国-陕西-西安", "中国-甘肃-兰州");
		}
		// 13610100045 is 路友5. Logging in again also resets the location to Chengdu.
		NewMainActivity main = login("13610100045");
		TravelDetailActivity travel = fromHome(main, "西北环线");
		// This favourite makes 路友5 a follower, which the followers list checks below.
		travel.findViewById(R.id.favorite).performClick();
		assertTrue(AppDriver.waitFor(() -> text(travel, R.id.favoritetxt).equals("已收藏"), 5000));

		travel.findViewById(R.id.team).performClick();
		PlanJoinersActivity team = AppDriver.follow(travel, 1000);
		AdapterView<?> members = (AdapterView<?>) team.findViewById(R.id.tj_list);
		// Nobody has joined yet, so the team is the leader alone.
		assertTrue(AppDriver.waitFor(() -> members.getAdapter() != null && members.getAdapter().getCount() == 1, 5000));
		assertEquals("队长", text(row(members, 0), R.id.people_name));
		assertEquals(View.VISIBLE, row(members, 0).findViewById(R.id.leader).getVisibility());

		travel.findViewById(R.id.focus).performClick();
		FocusActivity fans = AppDriver.follow(travel, 1000);
		AdapterView<?> followers = (AdapterView<?>) fans.findViewById(R.id.datalist);
		assertTrue(AppDriver.waitFor(() -> rowOf(followers, R.id.people_name, "路友5") >= 0, 5000));

		travel.findViewById(R.id.sameTravel).performClick();
		TravelerActivity same = AppDriver.follow(travel, 1000);
		AdapterView<?> cities = (AdapterView<?>) same.findViewById(R.id.trvl_list);
		// There are two rows, one per city of the plan, and row 1 is Xi'an, where the other plans
		// start.
		assertTrue(AppDriver.waitFor(() -> cities.getAdapter() != null && cities.getAdapter().getCount() == 2, 5000));
		View xian = row(cities, 1);
		assertEquals("西安", text(xian, R.id.trvl_city));
		assertEquals("会遇到", text(xian, R.id.desc1));
		assertEquals(View.VISIBLE, xian.findViewById(R.id.trvl_more).getVisibility());
		xian.findViewById(R.id.trvl_more).performClick();
		AllTravellerListActivity all = AppDriver.follow(same, 1000);
		AdapterView<?> people = (AdapterView<?>) all.findViewById(R.id.user_list);
		assertTrue(AppDriver.waitFor(() -> rowOf(people, R.id.planSlogan, "路过西安2") >= 0, 5000));
		// info1 in 路友2's row opens that person's own plan.
		row(people, rowOf(people, R.id.planSlogan, "路过西安2")).findViewById(R.id.info1).performClick();
		TravelDetailActivity theirs = AppDriver.follow(all, 1000);
		assertTrue(AppDriver.waitFor(() -> text(theirs, R.id.planSlogan).equals("路过西安2"), 5000));
	}

	/**
	 * A request to join goes from waiting, to accepted by the owner, to quitting, with the team
	 * count following each step.
	 */
	@Test
	public void askToJoinTheOwnerAcceptsThenQuit() throws Exception {
		person("13610100051", "老马");
		plan(day(0), "一起去兰州", "中国-四川-成都", "中国-甘肃-兰州");
		NewMainActivity main = person("13610100052", "小杨");
		TravelDetailActivity travel = fromHome(main, "一起去兰州");
		apply(travel, "带上我吧");
		// After applying, the other action shows that the owner has not answered yet.
		assertEquals("等对方同意", text(travel, R.id.actionTxt));

		NewMainActivity owner = login("13610100051");
		SlideCutListView requests = requests(owner, 1);
		// The owner's request row puts the join tag in front of the note.
		assertEquals("[加入旅程]  带上我吧", text(row(requests, 0), R.id.content));
		row(requests, 0).findViewById(R.id.af_agree).performClick();
		assertTrue(AppDriver.waitFor(() -> row(requests, 0).findViewById(R.id.agreetxt).getVisibility() == View.VISIBLE, 5000));

		main = login("13610100052");
		TravelDetailActivity member = fromHome(main, "一起去兰州");
		// A member gets quit and write-diary actions in place of applying.
		assertTrue(AppDriver.waitFor(() -> text(member, R.id.actionTxt).equals("退出旅程"), 5000));
		assertEquals("写旅行日记", text(member, R.id.actionTxt2));
		// teamVal counts the leader plus the new member.
		assertEquals("2", text(member, R.id.teamVal));
		member.findViewById(R.id.actionTxt).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppDriver.waitFor(member::isFinishing, 5000));
		assertEquals("已经退出", ShadowToast.getTextOfLatestToast());
		TravelDetailActivity after = fromHome(main, "一起去兰州");
		assertTrue(AppDriver.waitFor(() -> text(after, R.id.actionTxt2).equals("申请加入"), 5000));
		assertEquals("1", text(after, R.id.teamVal));
	}

	/**
	 * One person applies and cancels, then a second applies, and the owner's list holds only the
	 * second request.
	 */
	@Test
	public void aCancelledRequestIsGoneFromTheOwnersList() throws Exception {
		person("13610100061", "阿秀");
		plan(day(0), "海边看日出", "中国-四川-成都", "中国-海南-三亚");
		TravelDetailActivity first = fromHome(person("13610100062", "先来"), "海边看日出");
		apply(first, "我先报名");
		// actionTxt2 now reads cancel, so this click withdraws the request after confirmation.
		first.findViewById(R.id.actionTxt2).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppDriver.waitFor(() -> text(first, R.id.actionTxt2).equals("申请加入"), 5000));
		apply(fromHome(person("13610100063", "后到"), "海边看日出"), "我也报名");

		// requests asserts exactly one row, so the withdrawn request is not listed.
		View request = row(requests(login("13610100061"), 1), 0);
		assertEquals("[加入旅程]  我也报名", text(request, R.id.content));
		assertEquals("后到", text(request, R.id.people_name));
	}

	/**
	 * Follows a plan, finds it in my favourites and removes it there with a swipe.
	 */
	@Test
	public void followAPlanSeeItInMyFavouritesAndSwipeItAway() throws Exception {
		person("13610100071", "阿青");
		plan(day(0), "草原骑马", "中国-四川-成都", "中国-内蒙古-呼和浩特");
		NewMainActivity main = person("13610100072", "小草");
		TravelDetailActivity travel = fromHome(main, "草原骑马");
		assertEquals("收藏", text(travel, R.id.favoritetxt));
		travel.findViewById(R.id.favorite).performClick();
		assertTrue(AppDriver.waitFor(() -> text(travel, R.id.favoritetxt).equals("已收藏"), 5000));
		assertEquals("已收藏", ShadowToast.getTextOfLatestToast());

		// f_2 on the home screen opens the favourites screen.
		main.findViewById(R.id.f_2).performClick();
		MyFocusActivity mine = AppDriver.follow(main, 1000);
		RefreshSwipeMenuListView list = (RefreshSwipeMenuListView) mine.findViewById(R.id.datalist);
		assertTrue(AppDriver.waitFor(() -> rowOf(list, R.id.desc, "草原骑马") >= 0, 5000));
		int at = rowOf(list, R.id.desc, "草原骑马");
		assertEquals("呼和浩特", text(row(list, at), R.id.travel_end));

		// Swiped left, the row shows 删除; a tap on it unfollows.
		View shown = list.getChildAt(at + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
		// y is the vertical middle of the row on screen.
		float y = (shown.getTop() + shown.getBottom()) / 2f;
		float w = list.getWidth();
		// The swipe starts 20 px from the right edge and moves 280 px left.
		drag(list, w - 20, y, w - 300, y);
		// The tap lands 40 px from the right edge, where the revealed delete button sits.
		tap(list, w - 40, y);
		assertTrue(AppDriver.waitFor(() -> rowOf(list, R.id.desc, "草原骑马") < 0, 5000));
		TravelDetailActivity again = fromHome(main, "草原骑马");
		// The unfollow also shows on the plan's page, which offers to favourite it again.
		assertEquals("收藏", text(again, R.id.favoritetxt));
	}

	/** A new person, registered and logged in (standing in Chengdu); the home screen. */
	private static NewMainActivity person(String mobile, String name) throws Exception {
		// The password is "pw" plus the last four digits, so 13610100001 gives pw0001.
		AppDriver.register(mobile, "pw" + mobile.substring(7), name);
		return login(mobile);
	}

	private static NewMainActivity login(String mobile) throws Exception {
		NewMainActivity main = AppDriver.login(mobile);
		// The location is set after each login, so every plan drawn on the map starts in Chengdu.
		at("四川省", "成都市", "武侯区", 30.5728, 104.0668);
		return main;
	}

	/** The owner taps the route on the plan's page: its two cities on the map. */
	private static NewPlanActivity route(TravelDetailActivity travel) throws Exception {
		travel.findViewById(R.id.plancitys).performClick();
		NewPlanActivity plan = AppDriver.follow(travel, 1000);
		assertTrue(AppDriver.waitFor(() -> text(plan, R.id.cityNum).equals("2"), 5000));
		return plan;
	}

	/** A tap on a city's name on the map. */
	private static void tapCity(NewPlanActivity plan, String poi, double lat, double lng) {
		// Calls the map's POI handler directly, with the city name as both the POI's name and its
		// id.
		plan.onPOIClick(new Poi(poi, new LatLng(lat, lng), poi));
	}

	/** A screen opened with a planId, as the lists and pages open it. */
	private static <T extends Activity> T open(Class<T> screen, String planId) throws Exception {
		// The intent carries only the planId extra, and an empty id is used to start a new plan.
		return AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("planId", planId));
	}

	/** My page, my footprints: the one plan there, opened. */
	private static TravelDetailActivity myOnlyPlan(NewMainActivity main) throws Exception {
		main.findViewById(R.id.f_5).performClick();
		MyActivity me = AppDriver.follow(main, 1000);
		me.findViewById(R.id.lushu_row).performClick();
		MyLushuActivity mine = AppDriver.follow(me, 1000);
		AdapterView<?> grid = (AdapterView<?>) mine.findViewById(R.id.myls_list);
		// The count must be exactly 1, so this fails when the person has no plan or has several.
		assertTrue(AppDriver.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1, 5000));
		// Passing a null view is enough to click position 0.
		grid.performItemClick(null, 0, 0);
		return loaded(AppDriver.follow(mine, 1000));
	}

	/** The home page's travel list: the position of the plan with this slogan, or -1 once it has loaded without it. */
	private static int homeRow(NewMainActivity main, String slogan) {
		RefreshListView list = (RefreshListView) main.findViewById(R.id.datalist);
		// Only the adapter is waited for, so a -1 can also come from a list that has not finished
		// filling.
		assertTrue(AppDriver.waitFor(() -> list.getAdapter() != null, 5000));
		return rowOf(list, R.id.recommandTxt, slogan);
	}

	/** Taps the plan with this slogan on the home page; its page. */
	private static TravelDetailActivity fromHome(NewMainActivity main, String slogan) throws Exception {
		// The position is looked up again after the wait, because the lambda's result is not kept.
		assertTrue(AppDriver.waitFor(() -> homeRow(main, slogan) >= 0, 5000));
		row((AdapterView<?>) main.findViewById(R.id.datalist), homeRow(main, slogan)).findViewById(R.id.itemRow).performClick();
		return loaded(AppDriver.follow(main, 1000));
	}

	private static TravelDetailActivity loaded(TravelDetailActivity t) {
		// A non-empty starting city is taken as the sign that the plan's details have arrived.
		assertTrue(AppDriver.waitFor(() -> text(t, R.id.travel_from).length() > 0, 5000));
		return t;
	}

	/** 申请加入 with a note. */
	private static void apply(TravelDetailActivity travel, String note) {
		// Precondition: the viewer has neither applied nor joined, so the button still offers to
		// apply.
		assertEquals("申请加入", text(travel, R.id.actionTxt2));
		travel.findViewById(R.id.actionTxt2).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.content)).setText(note);
		ShadowDialog.getLatestDialog().findViewById(R.id.popup_confirm).performClick();
		assertTrue(AppDriver.waitFor(() -> text(travel, R.id.actionTxt2).equals("取消申请"), 5000));
	}

	/** Messages, requests tab: the list, once count requests have loaded. */
	private static SlideCutListView requests(NewMainActivity main, int count) throws Exception {
		// f_4 opens messages, and its requests tab puts its list in place only after the switch.
		main.findViewById(R.id.f_4).performClick();
		MessageActivity msg = AppDriver.follow(main, 1000);
		msg.findViewById(R.id.msg_request).performClick();
		assertTrue(AppDriver.waitFor(() -> msg.findViewById(R.id.list) != null, 1000));
		SlideCutListView list = (SlideCutListView) msg.findViewById(R.id.list);
		// The exact count is required, so an extra or a missing request makes the wait fail.
		assertTrue(AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count, 5000));
		return list;
	}

	/** A plan of the person logged in, as PlanDetailActivity sends it; its id. */
	private static String plan(String start, String slogan, String... cities) throws Exception {
		// Each city is written as country-province-city. For example, "中国-陕西-西安" gives country 中国,
		// adminAreaLevel1 陕西 and adminAreaLevel2 西安, and a string with fewer than two dashes
		// throws.
		JSONArray a = new JSONArray();
		for (String c : cities) {
			String[] p = c.split("-");
			a.put(new JSONObject().put("country", p[0]).put("adminAreaLevel1", p[1]).put("adminAreaLevel2", p[2]));
		}
		// The slogan is sent as both planName and slogan.
		String answer = AppDriver.post("createPlan", session() + "&originalPlanId=&startDate=" + start + "&planName=" + enc(slogan)
				+ "&sdVal=N&slogan=" + enc(slogan) + "&acceptType=&taskPrice=&coverPageId=0&cities=" + enc(a.toString()));
		// The reply must be JSON holding planId, or JSONObject throws.
		return new JSONObject(answer).getString("planId");
	}

	private static String place(String city) throws Exception {
		String[] p = city.split("-");
		// Only the first three levels carry values, and levels 3 to 5 are sent empty.
		return "&country=" + enc(p[0]) + "&adminAreaLevel1=" + enc(p[1]) + "&adminAreaLevel2=" + enc(p[2])
				+ "&adminAreaLevel3=&adminAreaLevel4=&adminAreaLevel5=";
	}

	/** The row the list's adapter makes for this position. */
	private static View row(AdapterView<?> list, int position) {
		// The row is built by getView with no view to reuse, so it works for rows scrolled off
		// screen.
		ListAdapter a = (ListAdapter) list.getAdapter();
		// With headers present, the adapter positions include them, so position 0 means the first
		// row after the headers.
		int header = list instanceof android.widget.ListView ? ((android.widget.ListView) list).getHeaderViewsCount() : 0;
		return a.getView(position + header, null, (ViewGroup) list);
	}

	/** The position of the first row that shows this text in view id, or -1. */
	private static int rowOf(AdapterView<?> list, int id, String shown) {
		// A missing adapter counts as not found, so this can run inside waitFor before the list
		// loads.
		ListAdapter a = (ListAdapter) list.getAdapter();
		if (a == null) {
			return -1;
		}
		int header = list instanceof android.widget.ListView ? ((android.widget.ListView) list).getHeaderViewsCount() : 0;
		for (int i = header; i < a.getCount(); i++) {
			View v = a.getView(i, null, (ViewGroup) list);
			TextView t = v == null ? null : (TextView) v.findViewById(id);
			if (t != null && shown.equals(t.getText().toString())) {
				// The header count is subtracted to match row. With one header, a match at adapter
				// index 3 returns 2, and row(list, 2) asks for index 3.
				return i - header;
			}
		}
		return -1;
	}

	/** A slow drag, then the finger lifts. */
	private static void drag(View v, float x0, float y0, float x1, float y1) {
		// All event times are relative to one start time t.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			// Move i is sent at t+200i, a tenth of the way further along, so the last move reaches
			// the end point at t+2000.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
			AppDriver.waitFor(() -> true, 0);
		}
		// The finger lifts at the end point at t+2200.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 2200, MotionEvent.ACTION_UP, x1, y1, 0));
		AppDriver.waitFor(() -> true, 0);
	}

	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down and up 50 ms apart at the same point make a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppDriver.waitFor(() -> true, 0);
	}

	/** The day offset days from today, yyyy-MM-dd. */
	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		// Calendar.add rolls over months and years, so day(-1) on the first of a month gives the
		// previous month's last day.
		c.add(Calendar.DAY_OF_MONTH, offset);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}
}
