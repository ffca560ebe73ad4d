/*
 * Exercises the organisation account's screens end to end under Robolectric against AppDriver's
 * test server, mixing direct server posts with screen clicks. session, as and member set up data
 * quickly: session logs in the way the login screen does and yields a user id and token, as posts
 * a form under that session, and member makes a person a member. me and settings walk from the
 * organisation home to its "我的" tab and settings page. Each test registers its own organisation
 * and people with distinct phones, and many checks go back to the server to confirm a click's
 * effect, such as a visit count, a member status or whether a picture is still served.
 */
package com.ixlevan.qqq.jobs;

import static com.ixlevan.qqq.AppDriver.answer;
import static com.ixlevan.qqq.AppDriver.bitmapPhoto;
import static com.ixlevan.qqq.AppDriver.enc;
import static com.ixlevan.qqq.AppDriver.popup;
import static com.ixlevan.qqq.AppDriver.text;
import static com.ixlevan.qqq.AppDriver.toastSays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevan.qqq.AppDriver;
import com.ixlevan.qqq.JobTest;
import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.EventDetailActivity;
import com.ixlevan.qqq.activity.FullPicActivity;
import com.ixlevan.qqq.activity.JoinedOrgActivity;
import com.ixlevan.qqq.activity.LocalResDetailActivity;
import com.ixlevan.qqq.activity.LoginOrRegisterActivity;
import com.ixlevan.qqq.activity.MyOrgActivity;
import com.ixlevan.qqq.activity.MyOrgLocalResActivity;
import com.ixlevan.qqq.activity.MyOrgTaskActivity;
import com.ixlevan.qqq.activity.OrgCustomerActivity;
import com.ixlevan.qqq.activity.OrgInfoActivity;
import com.ixlevan.qqq.activity.OrgInfoSettingActivity;
import com.ixlevan.qqq.activity.OrgMainActivity;
import com.ixlevan.qqq.activity.OrgMemberActivity;
import com.ixlevan.qqq.activity.OrgMessageActivity;
import com.ixlevan.qqq.activity.OrgOfficeActivity;
import com.ixlevan.qqq.activity.OrgPublishActivity;
import com.ixlevan.qqq.activity.OrgSettingActivity;
import com.ixlevan.qqq.activity.PublishTaskActivity;
import com.ixlevan.qqq.activity.ShowOrgInfoActivity;
import com.ixlevan.qqq.activity.ShowUserInfoActivity;
import com.ixlevan.qqq.application.QQQApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/** The organisation account's side, and the member and office-picture rules. */
@RunWith(RobolectricTestRunner.class)
public class OrgSideTest extends JobTest {

	// ------------------------------------------------------------------ helpers

	/** {userId, token} of a session opened on the server the way the login screen opens one. */
	private static String[] session(String number, String password) throws Exception {
		// The password is encrypted by AppDriver.encrypted and then passed through enc before it
		// goes into the form body.
		String pwd = AppDriver.encrypted(password);
		// There is no session yet, so userId is left empty in this login form.
		JSONObject o = new JSONObject(AppDriver.post("login", "noNeedLogin=Y&userType=M&userId=&mobileNum=" + number + "&password=" + enc(pwd)));
		// The reply's userId and token become the two-element session array that as and member
		// take.
		return new String[] { o.getString("userId"), o.getString("token") };
	}

	/** A post with a session, as the app's HttpConnectionUtil sends one. */
	private static JSONObject as(String[] s, String endpoint, String form) throws Exception {
		return new JSONObject(AppDriver.as(s, endpoint, form));
	}

	/** The person asks to join the organisation and the organisation agrees. */
	private static void member(String[] person, String[] org) throws Exception {
		// The person's join request; the next line takes the first entry of the organisation's
		// apply list, so the organisation must have no other pending request.
		as(person, "updateOrgMemberFocus", "showAcctType=o&showUserId=" + org[0] + "&type=am&note=");
		String applyId = as(org, "getUserApplyList", "type=&targetUserId=" + org[0]).getJSONArray("body1").getJSONObject(0).getString("id");
		// type=Y agrees to the request picked above.
		as(org, "processUserApply", "applyId=" + applyId + "&type=Y&note=");
	}

	/** The "我的" tab of the organisation's home. */
	private static MyOrgActivity me(OrgMainActivity main) throws Exception {
		main.findViewById(R.id.f_5).performClick();
		MyOrgActivity me = AppDriver.follow(main, 3000);
		// The name fills in after the page opens, so this waits for it; the result of the wait is
		// not asserted and the page is returned either way.
		AppDriver.waitFor(() -> text(me, R.id.people_name).length() > 0, 5000);
		return me;
	}

	private static OrgSettingActivity settings(OrgMainActivity main) throws Exception {
		MyOrgActivity me = me(main);
		me.findViewById(R.id.orgInfo_row).performClick();
		return AppDriver.follow(me, 3000);
	}

	/** Whether a view, or one inside it, shows the text. */
	private static boolean textIn(View v, String s) {
		// contains, not equals, so a row whose text includes the wanted name also counts.
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) {
			return true;
		}
		// Searches children depth first and stops at the first match; a view that is neither a
		// TextView nor a group, or an empty group, gives false.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (textIn(((ViewGroup) v).getChildAt(i), s)) {
					return true;
				}
			}
		}
		return false;
	}

	/** In the open change-picture popup, "from the album", and the picker gives back path. */
	private static void pickPhoto(Activity a, String path) {
		popup().findViewById(R.id.pop_select).performClick();
		// Choosing the album starts a picker for a result; answer hands the path back under
		// "picSelected" as if the user had chosen it.
		Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
		answer(a, picker, "picSelected", path);
	}

	// ------------------------------------------------------------------ jobs

	/** The home lists short-term jobs; opening one counts a visit; the bar and the icon open messages and me. */
	@Test
	public void homeFeedListsJobsAndCountsTheVisit() throws Exception {
		// A person creates two resources through the server, one tagged 短期工 and one tagged 住宿, so
		// each feed filter has exactly one item to find.
		AppDriver.register("13588001001", "pw1001", "招工人");
		String[] p = session("13588001001", "pw1001");
		as(p, "createLocalRes", "country=" + enc("中国") + "&adminAreaLevel1=" + enc("四川") + "&adminAreaLevel2=" + enc("成都")
				+ "&date=2030-01-01&title=" + enc("果园短期工") + "&note=" + enc("摘果子") + "&tag=" + enc("短期工"));
		as(p, "createLocalRes", "country=" + enc("中国") + "&adminAreaLevel1=" + enc("四川") + "&adminAreaLevel2=" + enc("成都")
				+ "&date=2030-01-01&title=" + enc("江边客栈") + "&note=" + enc("临江") + "&tag=" + enc("住宿"));
		String org = AppDriver.registerOrg("十号旅行社", "13588002001", "org1001");
		OrgMainActivity main = AppDriver.login(org, "org1001");
		ListView feed = (ListView) main.findViewById(R.id.datalist);
		// The feed's first child is not a job row, so the first job sits at index 1 and more than
		// one child is needed.
		assertTrue(AppDriver.waitFor(() -> feed.getAdapter() != null && feed.getChildCount() > 1, 5000));
		View item = feed.getChildAt(1);
		assertEquals("果园短期工", ((TextView) item.findViewById(R.id.titletxt)).getText().toString());
		// A new resource starts at zero visits.
		assertEquals("0", ((TextView) item.findViewById(R.id.visitnum)).getText().toString());

		item.performClick();
		Intent detail = AppDriver.nextIntent(main);
		assertEquals(LocalResDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The organisation's own session, built from the token the app stored at login.
		String[] mine = { org, QQQApplication.getInstance().appParam.get("token") };
		assertTrue(AppDriver.waitFor(() -> {
			try {
				// Polls loadHomeData until the first item's visitNum is 1; an exception while
				// polling counts as not yet.
				return as(mine, "loadHomeData", "page=0&filterSelected=0003").getJSONArray("body1").getJSONObject(0).getString("visitNum").equals("1");
			} catch (Exception e) {
				return false;
			}
		}, 5000));
		// Each filter loads its own kind: stays, then short-term work again.
		main.findViewById(R.id.filter_res).performClick();
		// Until the list refills there may be no second child, which counts as not yet.
		assertTrue(AppDriver.waitFor(() -> {
			TextView title = feed.getChildCount() > 1 ? (TextView) feed.getChildAt(1).findViewById(R.id.titletxt) : null;
			return title != null && "江边客栈".equals(title.getText().toString());
		}, 5000));
		main.findViewById(R.id.filter_job).performClick();
		// Switching back to jobs loads from the server again and shows the visit counted earlier.
		assertTrue(AppDriver.waitFor(() -> {
			TextView visits = feed.getChildCount() > 1 ? (TextView) feed.getChildAt(1).findViewById(R.id.visitnum) : null;
			return visits != null && "1".equals(visits.getText().toString());
		}, 5000));

		// The header button and the messages tab both open OrgMessageActivity; the "我的" tab opens
		// MyOrgActivity.
		main.findViewById(R.id.h_func).performClick();
		assertEquals(OrgMessageActivity.class.getName(), AppDriver.nextIntent(main).getComponent().getClassName());
		main.findViewById(R.id.f_4).performClick();
		assertEquals(OrgMessageActivity.class.getName(), AppDriver.nextIntent(main).getComponent().getClassName());
		main.findViewById(R.id.f_5).performClick();
		assertEquals(MyOrgActivity.class.getName(), AppDriver.nextIntent(main).getComponent().getClassName());
	}

	/** Me, my resources, "+": the organisation publishes a resource and it is listed. */
	@Test
	public void publishesAResource() throws Exception {
		// registerOrg returns the organisation's number, used as its login and as its user id.
		String org = AppDriver.registerOrg("二十四号协会", "13588002024", "org2024");
		MyOrgActivity me = me(AppDriver.login(org, "org2024"));
		me.findViewById(R.id.localres_row).performClick();
		MyOrgLocalResActivity mine = AppDriver.follow(me, 3000);
		assertEquals("我的资源", text(mine, R.id.h_txt));
		mine.findViewById(R.id.h_func).performClick();
		OrgPublishActivity pub = AppDriver.follow(mine, 3000);

		((EditText) pub.findViewById(R.id.p_title_val)).setText("山区支教");
		((EditText) pub.findViewById(R.id.p_desc_res)).setText("招募暑期支教老师");
		pub.findViewById(R.id.p_address_select).performClick();
		// The address picker is started for a result; answering with "中国-云南-大理" under
		// placeSelected makes the screen show that text unchanged.
		Intent place = shadowOf(pub).getNextStartedActivityForResult().intent;
		answer(pub, place, "placeSelected", "中国-云南-大理");
		assertEquals("中国-云南-大理", text(pub, R.id.p_address_val));
		pub.findViewById(R.id.h_func).performClick();
		assertTrue(toastSays("发布成功", 8000));
		// A successful publish closes the publish screen.
		assertTrue(pub.isFinishing());

		// A fresh list is opened with the organisation as showUserId, so it loads after the
		// publish and must include the new title.
		MyOrgLocalResActivity again = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), MyOrgLocalResActivity.class)
				.putExtra("showUserId", org).putExtra("showUserName", "我"));
		assertTrue(AppDriver.waitFor(() -> textIn(again.findViewById(R.id.datalist), "山区支教"), 5000));
	}

	/** A request to join shows a red dot on the request tab; the organisation agrees there. */
	@Test
	public void messagesShowARequestAndTheOrgAgrees() throws Exception {
		String org = AppDriver.registerOrg("三十三号俱乐部", "13588002033", "org3033");
		AppDriver.register("13588001033", "pw1033", "想入会");
		// A join request with a note, sent straight to the server before the organisation logs in,
		// so its messages screen has a request to flag.
		as(session("13588001033", "pw1033"), "updateOrgMemberFocus", "showAcctType=o&showUserId=" + org + "&type=am&note=" + enc("我会摄影"));
		OrgMainActivity main = AppDriver.login(org, "org3033");
		main.findViewById(R.id.f_4).performClick();
		OrgMessageActivity msg = AppDriver.follow(main, 3000);
		assertTrue(AppDriver.waitFor(() -> msg.findViewById(R.id.request_red).getVisibility() == View.VISIBLE, 5000));

		msg.findViewById(R.id.msg_request).performClick();
		assertTrue(AppDriver.waitFor(() -> msg.findViewById(R.id.af_agree) != null && msg.findViewById(R.id.af_agree).isShown(), 5000));
		// The content line is the fixed label, two spaces, then the note sent with the request.
		assertEquals("[加入组织/企业]  我会摄影", text(msg, R.id.content));
		// Opening the request tab hides the red dot.
		assertEquals(View.INVISIBLE, msg.findViewById(R.id.request_red).getVisibility());
		msg.findViewById(R.id.af_agree).performClick();
		assertTrue(AppDriver.waitFor(() -> msg.findViewById(R.id.agreetxt).isShown(), 5000));
		// After agreement, the person's view of the organisation reports memberStatus Y.
		assertEquals("Y", as(session("13588001033", "pw1033"), "showUserInfo", "showAcctType=o&showUserId=" + org)
				.getJSONArray("body1").getJSONObject(0).getString("memberStatus"));
	}

	/** A person opens an organisation, reads its details, follows it and asks to join; the organisation sees the follower. */
	@Test
	public void personFollowsAndAsksToJoin() throws Exception {
		String org = AppDriver.registerOrg("三十八号户外", "13588002038", "org3038");
		AppDriver.register("13588001038", "pw1038", "驴友甲");
		AppDriver.login("13588001038", "pw1038");
		// as the screens that show an organisation (friends, posts, replies) open it
		ShowOrgInfoActivity page = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), ShowOrgInfoActivity.class)
				.putExtra("showUserId", org));
		assertTrue(AppDriver.waitFor(() -> "三十八号户外".equals(text(page, R.id.people_name)), 5000));
		page.findViewById(R.id.orgInfo_row).performClick();
		OrgInfoActivity info = AppDriver.follow(page, 3000);
		// The details load after the screen opens, so the contact phone is polled before the name
		// is read.
		assertTrue(AppDriver.waitFor(() -> "13588002038".equals(text(info, R.id.contact_tel_val)), 5000));
		assertEquals("三十八号户外", text(info, R.id.full_name_val));

		// The follow label toggles from "加关注" to "取消关注" once the follow is stored.
		assertEquals("加关注", text(page, R.id.action_val2));
		page.findViewById(R.id.action_desc2).performClick();
		assertTrue(AppDriver.waitFor(() -> "取消关注".equals(text(page, R.id.action_val2)), 5000));
		page.findViewById(R.id.action_desc3).performClick();
		// The join dialog's note field is R.id.content; confirming sends the request, and the page
		// then shows "已申请加入".
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.content)).setText("周末有空");
		d.findViewById(R.id.popup_confirm).performClick();
		assertTrue(AppDriver.waitFor(() -> "已申请加入".equals(text(page, R.id.member_txt1)), 5000));

		AppDriver.reset();
		// The organisation logs in after the reset, and its customer list must show the follower's
		// name.
		OrgSettingActivity set = settings(AppDriver.login(org, "org3038"));
		set.findViewById(R.id.customer_row).performClick();
		OrgCustomerActivity customers = AppDriver.follow(set, 3000);
		assertTrue(AppDriver.waitFor(() -> textIn(customers.findViewById(R.id.dlist), "驴友甲"), 5000));
	}

	/** The organisation's me page: logo, details with a new contact mobile confirmed by SMS, logout. */
	@Test
	public void ownPagesLogoDetailsAndLogout() throws Exception {
		String org = AppDriver.registerOrg("四十四号公司", "13588002044", "org4044");
		MyOrgActivity me = me(AppDriver.login(org, "org4044"));
		assertEquals("四十四号公司", text(me, R.id.people_name));
		me.findViewById(R.id.people_logo).performClick();
		// bitmapPhoto supplies a picture file under the app's image root, and the picker hands
		// back its absolute path.
		pickPhoto(me, bitmapPhoto(new File(QQQApplication.ImageRootPath, "org44logo.jpg")).getAbsolutePath());
		// After the pick, the screen starts a crop for a result; a 25 by 25 bitmap returned under
		// "data" stands as the cropped logo it uploads.
		Intent crop = shadowOf(me).getNextStartedActivityForResult().intent;
		shadowOf(me).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(25, 25, Bitmap.Config.ARGB_8888)));
		assertTrue(toastSays("头像更新成功", 8000));

		me.findViewById(R.id.orgInfo_row).performClick();
		OrgSettingActivity set = AppDriver.follow(me, 3000);
		// A newly registered organisation shows "未认证".
		assertTrue(AppDriver.waitFor(() -> "未认证".equals(text(set, R.id.cert_val)), 5000));
		set.findViewById(R.id.org_info_row).performClick();
		OrgInfoSettingActivity edit = AppDriver.follow(set, 3000);
		assertTrue(AppDriver.waitFor(() -> "13588002044".equals(text(edit, R.id.contact_tel_val)), 5000));
		((EditText) edit.findViewById(R.id.office_addr_val)).setText("成都市武侯区");
		((EditText) edit.findViewById(R.id.contact_tel_val)).setText("13588003044");
		// Saving with a changed contact mobile starts a verification screen for a result, which
		// the test opens itself.
		edit.findViewById(R.id.save_next).performClick();
		Intent verify = shadowOf(edit).getNextStartedActivityForResult().intent;
		Activity v = AppDriver.open(verify);
		// The verification screen has the code sent to the new number; the test waits until the
		// server holds one.
		assertTrue(AppDriver.waitFor(() -> AppDriver.server.lastCode("13588003044") != null, 5000));
		((EditText) v.findViewById(R.id.code)).setText(AppDriver.server.lastCode("13588003044"));
		v.findViewById(R.id.h_ok).performClick();
		// The verification screen's result code and intent are delivered to the edit screen by
		// hand, after which it saves and shows the success toast.
		shadowOf(edit).receiveResult(verify, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
		assertTrue(toastSays("更新信息成功！", 8000));

		set.findViewById(R.id.org_info_row).performClick();
		OrgInfoSettingActivity again = AppDriver.follow(set, 3000);
		assertTrue(AppDriver.waitFor(() -> "13588003044".equals(text(again, R.id.contact_tel_val)), 5000));
		assertEquals("成都市武侯区", text(again, R.id.office_addr_val));
		String[] old = { org, QQQApplication.getInstance().appParam.get("token") };
		// The logo id must match [1-9]\d*, so "17" passes and "0" or an empty id fails, showing
		// the crop was stored as the logo.
		assertTrue(as(old, "showUserInfo", "showUserId=" + org).getJSONArray("body1").getJSONObject(0).getString("userLogoId").matches("[1-9]\\d*"));

		// Drains intents queued by earlier clicks, so the next intent read afterwards is the one
		// logout starts.
		while (AppDriver.nextIntent(me) != null) {
			// screens this one opened before
		}
		me.findViewById(R.id.loginOut_row).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppDriver.waitFor(() -> me.isFinishing(), 3000));
		assertEquals(LoginOrRegisterActivity.class.getName(), AppDriver.nextIntent(me).getComponent().getClassName());
		// The old token must stop working: the server answers with status F. The check is polled,
		// and an exception counts as not yet.
		assertTrue(AppDriver.waitFor(() -> {
			try {
				return "F".equals(as(old, "showUserInfo", "showUserId=" + org).getString("status"));
			} catch (Exception e) {
				return false;
			}
		}, 5000));
	}

	/** Me, the organisation's events: lists its event and opens it; "+" creates a new one. */
	@Test
	public void taskListOpensTheEvent() throws Exception {
		String org = AppDriver.registerOrg("五十一号志愿队", "13588002051", "org5051");
		// an event, as the task screens send it (no title)
		as(session(org, "org5051"), "createLocalRes", "country=" + enc("中国") + "&adminAreaLevel1=" + enc("四川") + "&adminAreaLevel2="
				+ enc("成都") + "&date=2030-05-01&note=" + enc("河道清洁活动") + "&tag=" + enc("义工"));
		MyOrgActivity me = me(AppDriver.login(org, "org5051"));
		me.findViewById(R.id.task_row).performClick();
		MyOrgTaskActivity tasks = AppDriver.follow(me, 3000);
		AdapterView<?> grid = (AdapterView<?>) tasks.findViewById(R.id.tls_list);
		// Exactly one event is listed, the one created above.
		assertTrue(AppDriver.waitFor(() -> grid.getChildCount() == 1, 5000));
		assertEquals("河道清洁活动", ((TextView) grid.getChildAt(0).findViewById(R.id.note)).getText().toString());
		// Clicks the first cell as a list item, with position 0 and id 0.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals(EventDetailActivity.class.getName(), AppDriver.nextIntent(tasks).getComponent().getClassName());
		tasks.findViewById(R.id.h_func).performClick();
		assertEquals(PublishTaskActivity.class.getName(), AppDriver.nextIntent(tasks).getComponent().getClassName());
	}

	/** A member's settings list the organisations it joined. */
	@Test
	public void joinedOrgsListsTheOrg() throws Exception {
		String org = AppDriver.registerOrg("六十号车队", "13588002060", "org6060");
		AppDriver.register("13588001060", "pw1060", "车手乙");
		// Both sessions are opened over the server, so the person is already a member before
		// logging in on screen.
		member(session("13588001060", "pw1060"), session(org, "org6060"));
		Activity main = AppDriver.login("13588001060", "pw1060");
		main.findViewById(R.id.f_5).performClick();
		Activity my = AppDriver.follow(main, 3000);
		// Joined organisations sit under the personal-info page of the member's "我的" tab.
		my.findViewById(R.id.personalInfo_row).performClick();
		Activity ps = AppDriver.follow(my, 3000);
		ps.findViewById(R.id.org_row).performClick();
		JoinedOrgActivity joined = AppDriver.follow(ps, 3000);
		assertTrue(AppDriver.waitFor(() -> textIn(joined.findViewById(R.id.dlist), "六十号车队"), 5000));
	}

	// ------------------------------------------------------------------ rules

	/** A member the organisation removes on the member's page is no longer in its member list. */
	@Test
	public void aMemberRemovedIsNoLongerListed() throws Exception {
		String org = AppDriver.registerOrg("成员规则社", "13588002101", "org2101");
		AppDriver.register("13588001101", "pw1101", "老成员");
		String[] person = session("13588001101", "pw1101");
		// Membership is set up over the server, so the member list must show the person at once.
		member(person, session(org, "org2101"));
		OrgSettingActivity set = settings(AppDriver.login(org, "org2101"));
		set.findViewById(R.id.member_row).performClick();
		OrgMemberActivity members = AppDriver.follow(set, 3000);
		assertTrue(AppDriver.waitFor(() -> textIn(members.findViewById(R.id.dlist), "老成员"), 5000));

		// the member's page, as the screens that show a person open it
		ShowUserInfoActivity page = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), ShowUserInfoActivity.class)
				.putExtra("showUserId", person[0]));
		// The remove action's label loads after the page opens, so it is polled before clicking.
		assertTrue(AppDriver.waitFor(() -> "删除成员".equals(text(page, R.id.action_txt1)), 5000));
		page.findViewById(R.id.action1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The confirm dialog's positive button performs the removal, which the toast reports.
		assertTrue(toastSays("已经删除组员", 8000));

		// The settings screen is still open, so the member list is reopened from it to load again.
		set.findViewById(R.id.member_row).performClick();
		OrgMemberActivity after = AppDriver.follow(set, 3000);
		// The empty-list view shows once no members remain.
		assertTrue(AppDriver.waitFor(() -> after.findViewById(R.id.no_data).isShown(), 5000));
		assertFalse(textIn(after.findViewById(R.id.dlist), "老成员"));
	}

	/** An office picture the organisation deletes leaves its office page and is no longer served. */
	@Test
	public void anOfficePictureDeletedIsNoLongerServed() throws Exception {
		String org = AppDriver.registerOrg("实景规则馆", "13588002102", "org2102");
		OrgSettingActivity set = settings(AppDriver.login(org, "org2102"));
		set.findViewById(R.id.office_row).performClick();
		OrgOfficeActivity office = AppDriver.follow(set, 3000);
		AdapterView<?> grid = (AdapterView<?>) office.findViewById(R.id.office_pic);
		// The header button opens the change-picture popup that pickPhoto answers.
		office.findViewById(R.id.h_func).performClick();
		pickPhoto(office, bitmapPhoto(new File(QQQApplication.ImageRootPath, "org102office.jpg")).getAbsolutePath());
		assertTrue(toastSays("上传成功", 8000));
		assertTrue(AppDriver.waitFor(() -> grid.getChildCount() == 1, 5000));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent full = AppDriver.nextIntent(office);
		assertEquals(FullPicActivity.class.getName(), full.getComponent().getClassName());
		// The full-view intent carries the picture id under imgId; served gives 200 while the
		// picture exists.
		String pid = full.getStringExtra("imgId");
		assertEquals(200, served(pid));

		// Long press is called through the grid's listener directly, since performItemClick only
		// triggers the short click; it opens a confirm dialog.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(toastSays("删除成功", 8000));
		// The grid's adapter is empty right after the delete toast.
		assertEquals(0, grid.getAdapter().getCount());
		assertEquals(404, served(pid));
	}

	private static int served(String picId) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppDriver.server.getPort() + "/mobile/loadpic?picId=" + picId).openConnection();
		return c.getResponseCode();
	}
}
