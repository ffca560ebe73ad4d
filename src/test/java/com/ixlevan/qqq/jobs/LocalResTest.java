/*
 * Robolectric tests for local resources: publishing them through the two-step publish screens,
 * applying for and cancelling their use, the owner handling applicants, evaluation and complaints,
 * lists by status, and the checks and loading dialogs of the screens. Data is made either through
 * the screens or directly on the backend with AppDriver.call and a saved session string, then read
 * back through the screens. The helpers walk view trees to collect shown texts, find lists and
 * answer dialogs, and they poll with AppDriver.waitFor. Accounts are switched by AppDriver.reset
 * followed by login, so the order of the steps in a test decides which account acts at each point.
 */
package com.ixlevan.qqq.jobs;

import static com.ixlevan.qqq.AppDriver.answer;
import static com.ixlevan.qqq.AppDriver.at;
import static com.ixlevan.qqq.AppDriver.call;
import static com.ixlevan.qqq.AppDriver.me;
import static com.ixlevan.qqq.AppDriver.photo;
import static com.ixlevan.qqq.AppDriver.popup;
import static com.ixlevan.qqq.AppDriver.session;
import static com.ixlevan.qqq.AppDriver.text;
import static com.ixlevan.qqq.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.ixlevan.qqq.AppDriver;
import com.ixlevan.qqq.JobTest;
import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.BusinessResDetailActivity;
import com.ixlevan.qqq.activity.ChatActivity;
import com.ixlevan.qqq.activity.EquipmentDetailActivity;
import com.ixlevan.qqq.activity.LocalResAssessActivity;
import com.ixlevan.qqq.activity.LocalResComplainActivity;
import com.ixlevan.qqq.activity.LocalResDetailActivity;
import com.ixlevan.qqq.activity.LocationNetWorkActivity;
import com.ixlevan.qqq.activity.MyActivity;
import com.ixlevan.qqq.activity.MyApplyActivity;
import com.ixlevan.qqq.activity.MyLocalResActivity;
import com.ixlevan.qqq.activity.NewMainActivity;
import com.ixlevan.qqq.activity.PublishLocalresActivity;
import com.ixlevan.qqq.activity.PublishLocalresSaveActivity;
import com.ixlevan.qqq.activity.PublishTypeActivity;
import com.ixlevan.qqq.activity.SetContactPersonActivity;
import com.ixlevan.qqq.activity.SetRewardActivity;
import com.ixlevan.qqq.activity.ShowUserInfoActivity;
import com.ixlevan.qqq.activity.ShowUserLocalResActivity;
import com.ixlevan.qqq.activity.TravelDetailActivity;
import com.ixlevan.qqq.activity.UserApplyListActivity;
import com.ixlevan.qqq.adapter.UserApplyAdapter;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.network.HttpConnectionUtil;
import com.ixlevan.qqq.view.NoPreloadViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Local resources published, viewed, applied for, managed and listed. */
@RunWith(RobolectricTestRunner.class)
public class LocalResTest extends JobTest {

	// ------------------------------------------------------------------ helpers

	/** Real JPEG files, as the camera would leave them. */
	private static ArrayList<String> photos(int n) throws Exception {
		// Each photo gets its own temp file, so n paths are distinct.
		ArrayList<String> paths = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			paths.add(photo(File.createTempFile("res", ".jpg"), 64, 48, 0));
		}
		return paths;
	}

	/** Taps the add tile, picks "from album" and hands the screen the picker's result. */
	private static void addPhotos(Activity a, GridView grid, int n) throws Exception {
		// Child 0 of the grid is the add tile; publishAJobWithPhotosContactAndReward expects three
		// tiles after two photos, the add tile included.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		popup().findViewById(R.id.pop_select).performClick();
		// The picker intent is not run; its result is handed back with the paths under
		// "picSelected" as an array.
		Intent pick = AppDriver.nextIntent(a);
		answer(a, pick, "picSelected", photos(n).toArray(new String[0]));
	}

	/** A resource in Chengdu published by the session's account; its id. */
	private static String resource(String session, String tag, String title) throws Exception {
		// Place and detail address are fixed, requirement and reward are empty, and the note is
		// the title plus "，欢迎联系". The republish check later expects that note in the description
		// field.
		JSONObject r = call(session, "createLocalRes", "country", "中国", "adminAreaLevel1", "四川", "adminAreaLevel2", "成都",
				"detailAddress", "宽窄巷子", "title", title, "requirement", "", "note", title + "，欢迎联系", "tag", tag,
				"reward", "", "date", "2099-12-31");
		// The new id is read from the first entry of body1 in the reply.
		return r.getJSONArray("body1").getJSONObject(0).getString("id");
	}

	private static LocalResDetailActivity detail(String id) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), LocalResDetailActivity.class).putExtra("id", id);
		LocalResDetailActivity d = AppDriver.open(i);
		ListView l = (ListView) d.findViewById(R.id.lr_content_list);
		// An adapter on the content list shows that the reply has been drawn, so callers can read
		// rows at once.
		assertTrue(AppDriver.waitFor(() -> l.getAdapter() != null, 5000));
		return d;
	}

	/** The row of the given type on a detail screen, as the list draws it. */
	private static View row(LocalResDetailActivity d, String type) {
		// type is one of the short keys the tests pass, which AppDriver.typedRow matches against
		// the list's rows.
		return AppDriver.typedRow((ListView) d.findViewById(R.id.lr_content_list), type);
	}

	private static String rowText(LocalResDetailActivity d, String type, int id) {
		// The row must exist; a missing type makes row return null and this throw.
		return ((TextView) row(d, type).findViewById(id)).getText().toString();
	}

	/** Every text the screen's lists and grids show. */
	private static List<String> listTexts(View v) {
		List<String> out = new ArrayList<String>();
		// For an adapter view, every item is built anew with getView(i, null, l), so rows off
		// screen are read too. Other views are only walked for their children, so a TextView
		// outside any list never adds its text.
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			AdapterView<?> l = (AdapterView<?>) v;
			for (int i = 0; i < l.getAdapter().getCount(); i++)
				collect(l.getAdapter().getView(i, null, l), out);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(listTexts(((ViewGroup) v).getChildAt(i)));
		}
		return out;
	}

	/** The first list on screen that shows rows. */
	private static ListView list(View v) {
		// A ListView counts only with more than one item, so a list with a single item is passed
		// over. The search is depth-first and returns the first match.
		if (v instanceof ListView && ((ListView) v).getAdapter() != null && ((ListView) v).getAdapter().getCount() > 1)
			return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = list(((ViewGroup) v).getChildAt(i));
			if (l != null)
				return l;
		}
		return null;
	}

	private static boolean shows(Activity a, String s) {
		// Returns the result after up to 5000 instead of asserting, so callers can use it with
		// assertTrue or assertFalse.
		return AppDriver.waitFor(() -> listTexts(a.getWindow().getDecorView()).contains(s), 5000);
	}

	private static void collect(View v, List<String> out) {
		// Texts are added in tree order, a parent's children after it.
		if (v instanceof TextView)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	private static void tapRow(ListView l, int i) {
		// A freshly built row view is passed, and the item id given to the listener equals the
		// position.
		l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
	}

	/** Types into the app's input dialog and taps its OK. */
	private static void answerInput(String s) {
		// The latest dialog is assumed to be the app's input dialog, with its field at
		// R.id.content.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.content)).setText(s);
		d.findViewById(R.id.popup_confirm).performClick();
	}

	private static void confirm() {
		// Taps the positive button of the most recent AlertDialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void waitText(Activity a, int id, String want) {
		// The expected text is also the failure message, so a failed wait names what was missing.
		assertTrue(want, AppDriver.waitFor(() -> want.equals(text(a, id)), 5000));
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void publishAJobWithPhotosContactAndReward() throws Exception {
		AppDriver.register("13512000001", "res001", "老板");
		NewMainActivity main = AppDriver.login("13512000001", "res001");
		at("四川省", "成都市", "武侯区天府大道1号", 0, 0);
		// f_5 opens the account screen, and its resources row opens the owner's own list.
		main.findViewById(R.id.f_5).performClick();
		MyActivity me = AppDriver.follow(main, 1000);
		me.findViewById(R.id.localres_row).performClick();
		MyLocalResActivity mine = AppDriver.follow(me, 1000);
		// An empty list shows the no-data view, whose button leads to the publish screen.
		assertTrue(AppDriver.waitFor(() -> mine.findViewById(R.id.no_data).getVisibility() == View.VISIBLE, 5000));
		mine.findViewById(R.id.popup_no_data_city2).performClick();
		PublishLocalresActivity pub = AppDriver.follow(mine, 1000);
		// Opened this way, the screen publishes the type titled 添加短期工.
		assertEquals("添加短期工", text(pub, R.id.h_txt));
		type(pub, R.id.p_title_val, "客栈招前台");
		type(pub, R.id.p_desc_res, "暑期在客栈做前台，包吃住");
		type(pub, R.id.p_requ_res, "会英语");
		GridView grid = (GridView) pub.findViewById(R.id.publish_pic_list);
		addPhotos(pub, grid, 2);
		// Two photos plus the add tile make three.
		assertEquals(3, grid.getAdapter().getCount());
		pub.findViewById(R.id.h_func2).performClick();
		PublishLocalresSaveActivity save = AppDriver.follow(pub, 1000);
		// The save step takes its place from the city of the location set earlier.
		assertEquals("成都", text(save, R.id.p_address_val));
		// The reward section is shown for this type; for the guide type it is hidden.
		assertEquals(View.VISIBLE, save.findViewById(R.id.rewardSection).getVisibility());

		save.findViewById(R.id.reward).performClick();
		// AppDriver.forResult is given the steps to run on the child screen that the tap opened;
		// the typed reward then shows on the save screen.
		AppDriver.<SetRewardActivity>forResult(save, s -> {
			type(s, R.id.reward_val, "包吃住，月薪两千");
			s.findViewById(R.id.confirm_btn).performClick();
		});
		assertEquals("包吃住，月薪两千", text(save, R.id.p_reward_val));
		save.findViewById(R.id.contact).performClick();
		AppDriver.<SetContactPersonActivity>forResult(save, s -> {
			type(s, R.id.name_val, "王掌柜");
			type(s, R.id.tel_val, "13512009999");
			s.findViewById(R.id.confirm_btn).performClick();
		});
		assertEquals("王掌柜", text(save, R.id.p_contact_val));

		save.findViewById(R.id.h_func).performClick();
		// The long limit covers the photo upload before the save screen hands back to the main
		// screen.
		NewMainActivity after = AppDriver.follow(save, 15000);
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		// After publishing, the main pager is left on page 1.
		assertEquals(1, ((NoPreloadViewPager) after.findViewById(R.id.mainpage)).getCurrentItem());

		// the owner's list holds it, and its page shows what was typed
		MyLocalResActivity list = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), MyLocalResActivity.class));
		ListView rows = (ListView) list.findViewById(R.id.datalist);
		assertTrue(AppDriver.waitFor(() -> listTexts(rows).contains("客栈招前台"), 5000));
		tapRow(rows, 0);
		LocalResDetailActivity d = AppDriver.follow(list, 1000);
		assertTrue(AppDriver.waitFor(() -> row(d, "c") != null, 5000));
		// The title row joins the type tag and the title: 【短期工】, a space, then 客栈招前台. The
		// requirement line has no space after its tag.
		assertEquals("【短期工】 客栈招前台", rowText(d, "c", R.id.title));
		assertEquals("【酬劳】 包吃住，月薪两千", rowText(d, "c", R.id.reward));
		assertEquals("【要求】会英语", rowText(d, "c", R.id.require));
		assertEquals(View.VISIBLE, row(d, "p").findViewById(R.id.lr_item_pic).getVisibility());
	}

	@Test
	public void createAVolunteerTaskFromTheMainScreen() throws Exception {
		AppDriver.register("13512000011", "res011", "志愿者协会");
		NewMainActivity main = AppDriver.login("13512000011", "res011");
		at("四川省", "成都市", "武侯区天府大道1号", 0, 0);
		String me = session();
		// f_3 opens the task screen, which shows the full three-part place.
		main.findViewById(R.id.f_3).performClick();
		PublishTypeActivity task = AppDriver.follow(main, 1000);
		assertEquals("新建活动", text(task, R.id.h_txt));
		assertEquals("中国-四川-成都", text(task, R.id.p_address_val));
		type(task, R.id.p_desc_res, "周六清理锦江河道垃圾\n需要十名志愿者");
		addPhotos(task, (GridView) task.findViewById(R.id.publish_pic_list), 1);
		task.findViewById(R.id.h_ok).performClick();
		assertTrue(AppDriver.waitFor(task::isFinishing, 15000));
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

		// The first line of the two-line description becomes the task's title, and the tag is 义工.
		JSONArray mine = call(me, "getTaskListByUserId", "page", "1").getJSONArray("body1");
		assertEquals(1, mine.length());
		assertEquals("周六清理锦江河道垃圾", mine.getJSONObject(0).getString("title"));
		assertEquals("义工", mine.getJSONObject(0).getString("tag"));
	}

	@Test
	public void applyToUseAResourceCancelAndChatWithTheOwner() throws Exception {
		AppDriver.register("13512000021", "res021", "导游小李");
		AppDriver.login("13512000021", "res021");
		// The owner's session and user id are kept before reset so that backend calls can act as
		// the owner later.
		String owner = session(), ownerId = me();
		String id = resource(owner, "伴游", "带你逛宽窄巷子");

		AppDriver.reset();
		AppDriver.register("13512000022", "res022", "游客小张");
		AppDriver.login("13512000022", "res022");
		String visitor = session();
		LocalResDetailActivity d = detail(id);
		assertEquals("【伴游】 带你逛宽窄巷子", rowText(d, "c", R.id.title));
		assertEquals("申请使用", text(d, R.id.actionTxt));
		// Applying opens the input dialog, and its note is sent with the request.
		d.findViewById(R.id.actionTxt).performClick();
		answerInput("周末可以吗");
		waitText(d, R.id.actionTxt, "等待回复");

		// Opened again, the page shows the pending state, and the button now cancels.
		LocalResDetailActivity again = detail(id);
		assertEquals("等待回复", text(again, R.id.desc));
		assertEquals("取消申请", text(again, R.id.actionTxt));
		again.findViewById(R.id.actionTxt).performClick();
		confirm();
		waitText(again, R.id.actionTxt, "申请使用");
		assertEquals("已取消申请", ShadowToast.getTextOfLatestToast());

		// not friends yet: the chat button asks to use the resource instead
		row(again, "c").findViewById(R.id.chat).performClick();
		assertEquals("想用这个资源", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());

		// The application is made and accepted directly on the backend, not through the screens,
		// after which the same chat button starts a chat with the owner.
		call(visitor, "createUserApply", "type", "0020", "targetUserId", ownerId, "note", "加个好友");
		JSONObject ask = call(owner, "getUserApplyList", "type", "0020", "targetUserId", "").getJSONArray("body1").getJSONObject(0);
		call(owner, "processUserApply", "applyId", ask.getString("id"), "type", "Y", "note", "");
		LocalResDetailActivity friend = detail(id);
		row(friend, "c").findViewById(R.id.chat).performClick();
		Intent chat = AppDriver.nextIntent(friend);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(ownerId, chat.getStringExtra("toUserId"));
		assertEquals("导游小李", chat.getStringExtra("toUserName"));
		// The owner's avatar opens their profile, with the owner's id as showUserId.
		row(friend, "c").findViewById(R.id.people_imgs).performClick();
		Intent page = AppDriver.nextIntent(friend);
		assertEquals(ShowUserInfoActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(ownerId, page.getStringExtra("showUserId"));
	}

	@Test
	public void ownerHandlesApplicantsUserEvaluatesAndComplainsOwnerStopsAndRepublishes() throws Exception {
		AppDriver.register("13512000031", "res031", "农家乐老王");
		AppDriver.login("13512000031", "res031");
		// Made through the backend as the owner, then applied for through the screens by a second
		// account.
		String id = resource(session(), "短期工", "农家乐帮工");
		AppDriver.reset();
		AppDriver.register("13512000032", "res032", "学生小陈");
		AppDriver.login("13512000032", "res032");
		LocalResDetailActivity d = detail(id);
		d.findViewById(R.id.actionTxt).performClick();
		answerInput("我有经验");
		waitText(d, R.id.actionTxt, "等待回复");

		// the owner sees the applicant and accepts
		AppDriver.reset();
		AppDriver.login("13512000031", "res031");
		LocalResDetailActivity mine = detail(id);
		assertEquals("取消发布", text(mine, R.id.actionTxt));
		// On the owner's own page the chat button is hidden and the button offers to stop
		// publishing.
		assertEquals(View.GONE, row(mine, "c").findViewById(R.id.chat).getVisibility());
		View a = row(mine, "a");
		assertEquals("1人申请", ((TextView) a.findViewById(R.id.applyNums)).getText().toString());
		a.findViewById(R.id.logos).performClick();
		UserApplyListActivity applicants = AppDriver.follow(mine, 1000);
		ListView l = (ListView) applicants.findViewById(R.id.localresuser_list);
		// The applicant row joins the kind and the note with two spaces.
		assertTrue(AppDriver.waitFor(() -> listTexts(l).contains("[资源使用]  我有经验"), 5000));
		l.getAdapter().getView(0, null, l).findViewById(R.id.af_agree).performClick();
		// The broadcast with UserApplyAdapter.ActionStr marks the accept as done before the list
		// is reopened.
		assertTrue(AppDriver.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> UserApplyAdapter.ActionStr.equals(i.getAction())), 5000));
		// Reopening with the same intent loads the list again, which now shows the agreed mark.
		UserApplyListActivity reopened = AppDriver.open(applicants.getIntent());
		ListView l2 = (ListView) reopened.findViewById(R.id.localresuser_list);
		assertTrue(AppDriver.waitFor(() -> l2.getAdapter() != null, 5000));
		assertEquals(View.VISIBLE, l2.getAdapter().getView(0, null, l2).findViewById(R.id.agreetxt).getVisibility());

		// the user evaluates after use, and complains from the evaluation screen
		AppDriver.reset();
		AppDriver.login("13512000032", "res032");
		LocalResDetailActivity used = detail(id);
		// Once accepted, the applicant's button offers an evaluation after use.
		assertEquals("用后评论", text(used, R.id.actionTxt));
		used.findViewById(R.id.actionTxt).performClick();
		LocalResAssessActivity assess = AppDriver.follow(used, 1000);
		assess.findViewById(R.id.assess_complain).performClick();
		LocalResComplainActivity complain = AppDriver.follow(assess, 1000);
		type(complain, R.id.complain_txt, "工资没有按时发");
		addPhotos(complain, (GridView) complain.findViewById(R.id.complain_pic_list), 1);
		complain.findViewById(R.id.complain_submit).performClick();
		assertTrue(AppDriver.waitFor(complain::isFinishing, 15000));
		// Submitting the complaint finishes the screen and starts the detail screen for the same
		// id.
		Intent back = AppDriver.nextIntent(complain);
		assertEquals(LocalResDetailActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(id, back.getStringExtra("id"));
		assertEquals("发送成功，我们会尽快处理。", ShadowToast.getTextOfLatestToast());
		// The third star is labelled 很好; one comment that counts as positive gives a rate of 100%.
		assess.findViewById(R.id.assess_star3).performClick();
		assertEquals("很好", text(assess, R.id.assess_desc));
		type(assess, R.id.note_input, "老板人很好");
		assess.findViewById(R.id.assess_submit).performClick();
		assertTrue(AppDriver.waitFor(assess::isFinishing, 5000));
		assertEquals("发送成功，感谢您的反馈评价", ShadowToast.getTextOfLatestToast());
		LocalResDetailActivity after = detail(id);
		// After the evaluation, the applicant's button offers to apply again.
		assertEquals("再次申请", text(after, R.id.actionTxt));
		assertEquals("用户评论(1)", rowText(after, "fn", R.id.replyNums));
		assertEquals("好评率100%", rowText(after, "fn", R.id.goodRate));
		assertEquals("老板人很好", rowText(after, "fc", R.id.res_i_reply_content));

		// the owner stops it, then publishes it again from its page
		AppDriver.reset();
		AppDriver.login("13512000031", "res031");
		// The owner stops the resource, then the same button reopens publishing with its title and
		// note filled in.
		LocalResDetailActivity stop = detail(id);
		stop.findViewById(R.id.actionTxt).performClick();
		confirm();
		waitText(stop, R.id.actionTxt, "再次发布");
		assertEquals("本资源已经终止", ShadowToast.getTextOfLatestToast());
		stop.findViewById(R.id.actionTxt).performClick();
		PublishLocalresActivity again = AppDriver.follow(stop, 1000);
		assertEquals("添加短期工", text(again, R.id.h_txt));
		waitText(again, R.id.p_title_val, "农家乐帮工");
		assertEquals("农家乐帮工，欢迎联系", text(again, R.id.p_desc_res));
	}

	@Test
	public void myApplicationsForResourcesEventsAndTrips() throws Exception {
		AppDriver.register("13512000041", "res041", "青旅老板");
		AppDriver.login("13512000041", "res041");
		String owner = session();
		String res = resource(owner, "住宿", "青旅床位");
		// The event is a local resource tagged 义工 with no title; its note is the text the events
		// section shows.
		String event = call(owner, "createLocalRes", "country", "中国", "adminAreaLevel1", "四川", "adminAreaLevel2", "成都",
				"note", "青城山徒步", "tag", "义工", "date", "2099-12-31").getJSONArray("body1").getJSONObject(0).getString("id");
		String plan = call(owner, "createPlan", "planName", "川西自驾", "startDate", "2099-10-01", "cities",
				"[{\"country\":\"中国\",\"adminAreaLevel1\":\"四川\",\"adminAreaLevel2\":\"成都\"}]").getString("planId");

		AppDriver.reset();
		AppDriver.register("13512000042", "res042", "背包客");
		NewMainActivity main = AppDriver.login("13512000042", "res042");
		String me = session();
		// Three applications: use of the resource, sign-up for the event, and joining the plan.
		call(me, "applyLocalResUsage", "localResId", res, "note", "住两晚");
		call(me, "signupForEvent", "eventId", event, "note", "");
		call(me, "applyJoinPlan", "planId", plan, "note", "带我一个");
		// Only the first listed application of kind 0004 is accepted; the checks below expect it
		// to be the resource one.
		JSONObject ask = call(owner, "getUserApplyList", "type", "0004", "targetUserId", "").getJSONArray("body1").getJSONObject(0);
		call(owner, "processUserApply", "applyId", ask.getString("id"), "type", "Y", "note", "");

		main.findViewById(R.id.f_5).performClick();
		MyActivity my = AppDriver.follow(main, 1000);
		my.findViewById(R.id.task_row).performClick();
		MyApplyActivity apply = AppDriver.follow(my, 1000);
		// The applications screen opens on the accepted filter.
		assertEquals("已通过", text(apply, R.id.func2txt));
		apply.findViewById(R.id.ressec).performClick();
		assertTrue(shows(apply, "青旅床位"));
		// The first list showing more than one item is taken from the screen, and its first row
		// opens the resource.
		tapRow(list(apply.getWindow().getDecorView()), 0);
		Intent open = AppDriver.nextIntent(apply);
		assertEquals(LocalResDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(res, open.getStringExtra("id"));

		// waiting ones: the event and the trip
		apply.findViewById(R.id.h_func2).performClick();
		popup().findViewById(R.id.filter_processing).performClick();
		assertEquals("待处理", text(apply, R.id.func2txt));
		assertTrue(AppDriver.waitFor(() -> !listTexts(apply.getWindow().getDecorView()).contains("青旅床位"), 5000));
		apply.findViewById(R.id.eventsec).performClick();
		assertTrue(shows(apply, "青城山徒步"));
		apply.findViewById(R.id.plansec).performClick();
		assertTrue(shows(apply, "川西自驾"));
	}

	@Test
	public void myResourcesByStatusAndAnotherUsersResources() throws Exception {
		AppDriver.register("13512000051", "res051", "车队老刘");
		NewMainActivity main = AppDriver.login("13512000051", "res051");
		String owner = session(), ownerId = me();
		String open = resource(owner, "交通", "包车去都江堰");
		String stopped = resource(owner, "美食", "家常川菜");
		// Stopping one resource lets the lists below show it under one status only.
		call(owner, "terminateLocres", "localResId", stopped);
		String plan = call(owner, "createPlan", "planName", "成都三日", "startDate", "2099-10-01", "cities",
				"[{\"country\":\"中国\",\"adminAreaLevel1\":\"四川\",\"adminAreaLevel2\":\"成都\"}]").getString("planId");

		main.findViewById(R.id.f_5).performClick();
		MyActivity my = AppDriver.follow(main, 1000);
		my.findViewById(R.id.localres_row).performClick();
		MyLocalResActivity mine = AppDriver.follow(my, 1000);
		assertTrue(shows(mine, "包车去都江堰"));
		// The tag is shown padded with a space on each side.
		assertTrue(listTexts(mine.getWindow().getDecorView()).contains(" 交通 "));
		assertFalse(listTexts(mine.getWindow().getDecorView()).contains("家常川菜"));
		mine.findViewById(R.id.h_func2).performClick();
		// The invalid filter shows the stopped resource, and its page marks it expired and offers
		// to publish it again.
		popup().findViewById(R.id.filter_invalid).performClick();
		assertEquals("已过期", text(mine, R.id.func2txt));
		assertTrue(shows(mine, "家常川菜"));
		ListView l = (ListView) mine.findViewById(R.id.datalist);
		tapRow(l, 0);
		LocalResDetailActivity d = AppDriver.follow(mine, 1000);
		assertEquals(stopped, d.getIntent().getStringExtra("id"));
		waitText(d, R.id.desc, "过期资源");
		assertEquals("再次发布", text(d, R.id.actionTxt));

		AppDriver.reset();
		AppDriver.register("13512000052", "res052", "游客");
		AppDriver.login("13512000052", "res052");
		ShowUserInfoActivity who = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), ShowUserInfoActivity.class)
				.putExtra("showUserId", ownerId));
		// The condition is always false, so this is a fixed wait for the profile to load before
		// its row is tapped.
		AppDriver.waitFor(() -> false, 1000);
		who.findViewById(R.id.localres_row).performClick();
		ShowUserLocalResActivity theirs = AppDriver.follow(who, 1000);
		assertTrue(shows(theirs, "包车去都江堰"));
		// Another account sees only the open resource, and the first row opens that one.
		assertFalse(listTexts(theirs.getWindow().getDecorView()).contains("家常川菜"));
		tapRow((ListView) theirs.findViewById(R.id.datalist), 0);
		assertEquals(open, AppDriver.nextIntent(theirs).getStringExtra("id"));

		// a trip through the city lists the open resources there
		TravelDetailActivity trip = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), TravelDetailActivity.class)
				.putExtra("planId", plan));
		// The trip's resources tab lists the open resource in its city, not the stopped one.
		trip.findViewById(R.id.travel_localres).performClick();
		assertTrue(shows(trip, "包车去都江堰"));
		assertFalse(listTexts(trip.getWindow().getDecorView()).contains("家常川菜"));
	}

	// ------------------------------------------------------------------ checks

	/** A phone that has no place yet. */
	private static void nowhere() {
		// The object is built with no fields set and handed straight to the static listener as a
		// new fix, so the save step later finds no place.
		AMapLocation l = new AMapLocation("");
		LocationNetWorkActivity.locListener.onLocationChanged(l);
	}

	@Test
	public void publishScreensRefuseMissingTitleContentPhotosPlaceDescAndContactPhone() throws Exception {
		AppDriver.register("13512000061", "res061", "新手");
		NewMainActivity main = AppDriver.login("13512000061", "res061");
		String me = session();
		nowhere();
		PublishLocalresActivity pub = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), PublishLocalresActivity.class)
				.putExtra("localResType", AppContext.Type_LocRes_guide));
		assertEquals("添加伴游", text(pub, R.id.h_txt));
		// Each tap gets the next refusal: title, then content, then photos, so the checks run in
		// that order.
		pub.findViewById(R.id.h_func2).performClick();
		assertEquals("请输入伴游的标题", ShadowToast.getTextOfLatestToast());
		type(pub, R.id.p_title_val, "带你吃火锅");
		pub.findViewById(R.id.h_func2).performClick();
		assertEquals("请输入伴游的具体内容", ShadowToast.getTextOfLatestToast());
		type(pub, R.id.p_desc_res, "本地人带路");
		pub.findViewById(R.id.h_func2).performClick();
		assertEquals("请选择一些图片", ShadowToast.getTextOfLatestToast());
		addPhotos(pub, (GridView) pub.findViewById(R.id.publish_pic_list), 1);
		pub.findViewById(R.id.h_func2).performClick();
		PublishLocalresSaveActivity save = AppDriver.follow(pub, 1000);
		// The guide type hides the reward section.
		assertEquals(View.GONE, save.findViewById(R.id.rewardSection).getVisibility());
		save.findViewById(R.id.h_func).performClick();
		assertEquals("请选择一个地点", ShadowToast.getTextOfLatestToast());

		// a contact needs a phone number
		save.findViewById(R.id.contact).performClick();
		SetContactPersonActivity contact = AppDriver.follow(save, 1000);
		type(contact, R.id.name_val, "小王");
		// A contact with a name but no phone is refused, and the screen stays open.
		contact.findViewById(R.id.confirm_btn).performClick();
		assertEquals("请输入联系人电话", ShadowToast.getTextOfLatestToast());
		assertFalse(contact.isFinishing());

		// a task needs photos and a description
		main.findViewById(R.id.f_3).performClick();
		PublishTypeActivity task = AppDriver.follow(main, 1000);
		type(task, R.id.p_desc_res, "植树");
		task.findViewById(R.id.h_ok).performClick();
		// The main looper is run idle so that the toast posted by the tap has been shown.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请选择一些图片", ShadowToast.getTextOfLatestToast());
		// The description is cleared after photos are added, showing that photos are checked
		// before the description.
		type(task, R.id.p_desc_res, "");
		addPhotos(task, (GridView) task.findViewById(R.id.publish_pic_list), 1);
		task.findViewById(R.id.h_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请输入资源的详细描述", ShadowToast.getTextOfLatestToast());
		assertFalse(task.isFinishing());
		// Neither list holds anything, so none of the refused attempts was saved.
		assertEquals(0, call(me, "getTaskListByUserId", "page", "1").getJSONArray("body1").length());
		assertEquals(0, call(me, "showUserLocalRes", "page", "1", "showUserId", me()).getJSONArray("body1").length());
	}

	@Test
	public void evaluationNeedsABalloonAndAComplaintNeedsText() throws Exception {
		AppDriver.register("13512000071", "res071", "评价人");
		AppDriver.login("13512000071", "res071");
		LocalResAssessActivity assess = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), LocalResAssessActivity.class)
				.putExtra("localResId", "1"));
		// Submitting with no balloon picked is refused and the screen stays open; the complaint
		// screen refuses empty text the same way.
		assess.findViewById(R.id.assess_submit).performClick();
		assertEquals("请至少选择一个 气球", ShadowToast.getTextOfLatestToast());
		assertFalse(assess.isFinishing());
		LocalResComplainActivity complain = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(),
				LocalResComplainActivity.class).putExtra("localResId", "1"));
		complain.findViewById(R.id.complain_submit).performClick();
		assertEquals("请输入要投诉是具体内容", ShadowToast.getTextOfLatestToast());
		assertFalse(complain.isFinishing());
	}

	@Test
	public void noApplicationOnAResourceThatIsNoLongerOpen() throws Exception {
		AppDriver.register("13512000081", "res081", "房东");
		AppDriver.login("13512000081", "res081");
		String owner = session();
		String id = resource(owner, "住宿", "江边民宿");
		AppDriver.reset();
		AppDriver.register("13512000082", "res082", "房客");
		AppDriver.login("13512000082", "res082");
		LocalResDetailActivity d = detail(id);
		assertEquals("申请使用", text(d, R.id.actionTxt));

		// stopped while the page is open: the request is refused and nothing changes
		call(owner, "terminateLocres", "localResId", id);
		d.findViewById(R.id.actionTxt).performClick();
		answerInput("还有空房吗");
		// A fixed 1500 wait lets the refused request finish before the unchanged button is
		// checked.
		AppDriver.waitFor(() -> false, 1500);
		assertEquals("申请使用", text(d, R.id.actionTxt));
		// No application was recorded for the resource.
		assertEquals(0, call(owner, "getUserApplyList", "type", "0004", "targetId", id).getJSONArray("body1").length());

		// opened again, it is marked expired and offers nothing to tap
		LocalResDetailActivity closed = detail(id);
		assertEquals("过期资源", text(closed, R.id.desc));
		// The same latest dialog before and after the tap means the tap opened none.
		Dialog before = ShadowDialog.getLatestDialog();
		closed.findViewById(R.id.actionTxt).performClick();
		assertTrue(before == ShadowDialog.getLatestDialog());
	}

	@Test
	public void detailScreensShowALoadingDialogUntilTheReplyOrANetworkError() throws Exception {
		AppDriver.register("13512000091", "res091", "看客");
		AppDriver.login("13512000091", "res091");
		String id = resource(session(), "美食", "担担面");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), LocalResDetailActivity.class).putExtra("id", id);
		// Only create has run, and the loading dialog is already showing at that point.
		ActivityController<LocalResDetailActivity> c = Robolectric.buildActivity(LocalResDetailActivity.class, i).create();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// After start and resume, the reply arrives and closes the dialog.
		c.start().resume();
		assertTrue(AppDriver.waitFor(() -> !loading.isShowing(), 5000));

		for (Class<? extends Activity> screen : Arrays.asList(BusinessResDetailActivity.class, EquipmentDetailActivity.class)) {
			// The business and equipment detail screens get an id and a name, then receive the
			// app's error broadcast with TimeoutStr.
			Robolectric.buildActivity(screen, new Intent().putExtra("id", "0").putExtra("name", "店")).create();
			Dialog d = ShadowDialog.getLatestDialog();
			assertTrue(d.isShowing());
			RuntimeEnvironment.getApplication().sendBroadcast(
					new Intent(HttpConnectionUtil.errorAction).putExtra("error", HttpConnectionUtil.TimeoutStr));
			// Running the main looper delivers the broadcast, which closes the loading dialog.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(d.isShowing());
		}
	}
}
