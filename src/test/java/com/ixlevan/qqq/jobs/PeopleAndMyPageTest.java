/*
 * Drives the app under Robolectric through the pages that show other people and the signed-in
 * user's own pages. Each test first seeds accounts and data with person and with as, which acts as
 * a given user's array and takes a command name plus query-style parameters. It then logs in,
 * clicks through the screens, takes each started screen with AppDriver.follow, and polls with
 * AppDriver.waitFor because pages load asynchronously. The private helpers chain in navigation
 * order: my opens from the main screen, settings from my, and personalInfo and equipment from
 * settings. The upgrade tests steer the server through system properties, which the After method
 * clears.
 */
package com.ixlevan.qqq.jobs;

import static com.ixlevan.qqq.AppDriver.answer;
import static com.ixlevan.qqq.AppDriver.as;
import static com.ixlevan.qqq.AppDriver.bitmapPhoto;
import static com.ixlevan.qqq.AppDriver.enc;
import static com.ixlevan.qqq.AppDriver.hub;
import static com.ixlevan.qqq.AppDriver.login;
import static com.ixlevan.qqq.AppDriver.person;
import static com.ixlevan.qqq.AppDriver.popup;
import static com.ixlevan.qqq.AppDriver.row;
import static com.ixlevan.qqq.AppDriver.text;
import static com.ixlevan.qqq.AppDriver.toastSays;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.ixlevan.qqq.AppDriver;
import com.ixlevan.qqq.JobTest;
import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.AboutActivity;
import com.ixlevan.qqq.activity.AddEquipmentActivity;
import com.ixlevan.qqq.activity.EquipmentDetailActivity;
import com.ixlevan.qqq.activity.LoginOrRegisterActivity;
import com.ixlevan.qqq.activity.MessageActivity;
import com.ixlevan.qqq.activity.MyActivity;
import com.ixlevan.qqq.activity.MyEquipmentActivity;
import com.ixlevan.qqq.activity.NewMainActivity;
import com.ixlevan.qqq.activity.NewPlaceSelectActivity;
import com.ixlevan.qqq.activity.PersonalInfoActivity;
import com.ixlevan.qqq.activity.PersonalSettingActivity;
import com.ixlevan.qqq.activity.ShowUserEquipmentActivity;
import com.ixlevan.qqq.activity.ShowUserInfoActivity;
import com.ixlevan.qqq.activity.ShowUserPrivacyInfoActivity;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.view.NoPreloadViewPager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** People's pages and friends, my page, personal info, my equipment, about and update. */
@RunWith(RobolectricTestRunner.class)
public class PeopleAndMyPageTest extends JobTest {

	/**
	 * Runs after every test. System properties are shared by the whole JVM, so clearing these
	 * stops a newer version set by one upgrade test from being offered in later tests.
	 */
	@After
	public void noUpgrade() {
		System.clearProperty("qqq.server.newVersion");
		System.clearProperty("qqq.server.apkFile");
	}

	/**
	 * Walks a friend request both ways: A asks from B's page with a note, B accepts from A's page,
	 * and A, now a friend, opens B's private info and equipment.
	 */
	@Test
	public void aProfileMakesFriendsAndShowsTheirInfoAndEquipment() throws Exception {
		String[] b = person("13714000012", "阿乙");
		// Seeds the values the privacy screen shows later; the test expects sex=0 to display as 女
		// and showPrivacy=1 to leave the fields visible to a friend.
		as(b, "updatePersonalInfo", "nickName=" + enc("阿乙") + "&sex=0&birth=1992-03-04&mobileNum=13714000012&qqNum=8800123&showPrivacy=1");
		as(b, "addEquipment", "tag=" + enc("野营") + "&desc=" + enc("双人帐篷"));
		String[] a = person("13714000011", "阿甲");

		ShowUserInfoActivity info = profile(b[0]);
		assertEquals("阿乙", text(info, R.id.people_name));
		assertEquals("加好友", text(info, R.id.action_txt1));
		// The first action opens a dialog for the request note, and the request is sent on
		// confirm. The label changes only after the server answers, which is why the next line
		// waits.
		info.findViewById(R.id.action1).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.content)).setText("一起露营");
		ShadowDialog.getLatestDialog().findViewById(R.id.popup_confirm).performClick();
		assertTrue(AppDriver.waitFor(() -> "已申请好友".equals(text(info, R.id.action_txt1)), 5000));

		// As B, A's pending request turns A's page actions into accept and refuse.
		login("13714000012");
		ShowUserInfoActivity asker = profile(a[0]);
		assertEquals("同意加好友", text(asker, R.id.action_txt1));
		assertEquals("拒绝加好友", text(asker, R.id.action_txt2));
		asker.findViewById(R.id.action1).performClick();
		// Accepting swaps the actions to send message and delete friend, again only after the
		// server replies.
		assertTrue(AppDriver.waitFor(() -> "发消息".equals(text(asker, R.id.action_txt1)), 5000));
		assertEquals("删除好友", text(asker, R.id.action_txt2));

		login("13714000011");
		ShowUserInfoActivity friend = profile(b[0]);
		assertEquals("发消息", text(friend, R.id.action_txt1));
		friend.findViewById(R.id.personalInfo_row).performClick();
		ShowUserPrivacyInfoActivity privacy = AppDriver.follow(friend, 1000);
		// The privacy fields arrive together, so the test waits on the birth date and then reads
		// the rest directly.
		assertTrue(AppDriver.waitFor(() -> "1992-03-04".equals(text(privacy, R.id.p_birth_val)), 5000));
		assertEquals("阿乙", text(privacy, R.id.p_nick_name_val));
		assertEquals("女", text(privacy, R.id.sex));
		assertEquals("13714000012", text(privacy, R.id.p_mobile_val));
		assertEquals("8800123", text(privacy, R.id.p_qq_val));

		friend.findViewById(R.id.equip_row).performClick();
		ShowUserEquipmentActivity gear = AppDriver.follow(friend, 1000);
		assertEquals("阿乙的装备", text(gear, R.id.h_txt));
		AdapterView<?> grid = (AdapterView<?>) gear.findViewById(R.id.grid_list);
		assertTrue(AppDriver.waitFor(() -> grid.getAdapter().getCount() == 1, 5000));
		// The grid note joins tag and description with a colon, while the detail row below has no
		// colon.
		assertEquals("【野营】:双人帐篷", text(row(grid, 0), R.id.note));
		grid.performItemClick(null, 0, 0);
		EquipmentDetailActivity item = AppDriver.follow(gear, 1000);
		ListView rows = (ListView) item.findViewById(R.id.eqd_content_list);
		// The equipment text is expected in the last row of the detail list, whatever rows come
		// before it.
		assertEquals("【野营】双人帐篷", text(row(rows, rows.getAdapter().getCount() - 1), R.id.t_detail_info));
		item.findViewById(R.id.people_imgs).performClick();
		// Tapping the owner's pictures asks to open that owner's page, carrying the id as
		// showUserId.
		assertEquals(b[0], AppDriver.nextIntent(item).getStringExtra("showUserId"));
	}

	/** A friend removed on the friend's page is gone from both friends lists; other friends stay. */
	@Test
	public void aFriendRemovedIsGoneFromBothLists() throws Exception {
		// Three mutual friendships, so removing the C–D pair still leaves each of C and D with a
		// friend whose list must not change.
		String[] c = person("13714000021", "丙丙");
		String[] d = person("13714000022", "丁丁");
		String[] e = person("13714000023", "戊戊");
		friends(c, d);
		friends(c, e);
		friends(d, e);

		MessageActivity hub = hub(login("13714000021"));
		// friendsList only returns once the names match exactly and in this order.
		ListView list = friendsList(hub, "丁丁", "戊戊");
		row(list, names(list).indexOf("丁丁")).findViewById(R.id.friend_logo).performClick();
		ShowUserInfoActivity page = AppDriver.follow(hub, 1000);
		assertTrue(AppDriver.waitFor(() -> "删除好友".equals(text(page, R.id.action_txt2)), 5000));
		page.findViewById(R.id.action2).performClick();
		// Deleting asks for confirmation; the positive button carries it out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(toastSays("已经删除好友", 8000));
		assertTrue(AppDriver.waitFor(() -> "加好友".equals(text(page, R.id.action_txt1)), 5000));

		// Fresh logins reload the lists from the server. Both C and D now list only 戊戊, so the
		// removal took effect on both sides and the links to E stayed.
		friendsList(hub(login("13714000021")), "戊戊");
		friendsList(hub(login("13714000022")), "戊戊");
	}

	/**
	 * Covers the header values of a new account, both avatar routes (camera and album, each ending
	 * in a crop), and logout.
	 */
	@Test
	public void myPageShowsMeChangesTheAvatarAndLogsOut() throws Exception {
		String[] me = person("13714000031", "小我");
		NewMainActivity main = login("13714000031");
		MyActivity my = my(main);
		assertEquals("小我", text(my, R.id.people_name));
		// A fresh account is expected to show activity 1 and credit 0.
		assertEquals("活跃度:1", text(my, R.id.active_level_val));
		assertEquals("诚信积分:0", text(my, R.id.credit_amount_val));

		// the camera's shot goes to the crop
		my.findViewById(R.id.people_logo).performClick();
		// The avatar popup offers capture and album selection.
		popup().findViewById(R.id.pop_capture).performClick();
		Intent camera = shadowOf(my).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A real bitmap is written where the camera was told to save. The RESULT_OK delivered next
		// must then make the screen ask to crop that same file.
		bitmapPhoto(new File(shot.getPath()));
		shadowOf(my).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(shot, cropOf(my).getData());

		// a picture from the album, cropped, becomes the avatar
		my.findViewById(R.id.people_logo).performClick();
		popup().findViewById(R.id.pop_select).performClick();
		Intent picker = shadowOf(my).getNextStartedActivityForResult().intent;
		File pic = bitmapPhoto(new File(QQQApplication.ImageRootPath, "me39.jpg"));
		// Answers the album request with one path under picSelected, and the screen is expected to
		// send that file on to the crop.
		answer(my, picker, "picSelected", pic.getAbsolutePath());
		Intent crop = cropOf(my);
		assertEquals(Uri.fromFile(pic), crop.getData());
		// Returns a 250 by 250 bitmap in the crop result's data extra; the success toast shows the
		// avatar was sent and accepted.
		shadowOf(my).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888)));
		assertTrue(toastSays("头像更新成功", 8000));
		// The server's userLogoId must be a positive integer without leading zeros, as the pattern
		// [1-9]\d* requires.
		String logo = new JSONObject(as(me, "showUserInfo", "showUserId=" + me[0])).getJSONArray("body1").getJSONObject(0).getString("userLogoId");
		assertTrue(logo.matches("[1-9]\\d*"));
		my.finish();
		MyActivity again = my(main);
		// After my page is reopened, the app's stored logoId is expected to equal the id the
		// server holds.
		assertEquals(logo, QQQApplication.getInstance().appParam.get("logoId"));

		again.findViewById(R.id.loginOut_row).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming logout is expected to land on the login screen.
		assertTrue(AppDriver.follow(again, 3000) instanceof LoginOrRegisterActivity);
	}

	/**
	 * Edits nickname, sex, birth, QQ and place, then changes the mobile number. The new number
	 * makes saving go through an SMS code screen before it completes.
	 */
	@Test
	public void editPersonalInfoWithANewMobileConfirmedBySms() throws Exception {
		person("13714000041", "小旧");
		PersonalSettingActivity settings = settings(login("13714000041"));
		PersonalInfoActivity edit = personalInfo(settings);
		assertEquals("13714000041", text(edit, R.id.p_mobile_val));
		((EditText) edit.findViewById(R.id.p_nick_name_val)).setText("小新");
		edit.findViewById(R.id.p_sex_girl).performClick();
		DatePickerDialog picker = birthPicker(edit);
		// DatePicker months count from 0, so month 6 is July and the field reads 1995-07-15.
		picker.updateDate(1995, 6, 15);
		choose(picker);
		assertEquals("1995-07-15", text(edit, R.id.p_birth_val));
		((EditText) edit.findViewById(R.id.p_qq_val)).setText("10001");
		edit.findViewById(R.id.p_select_more).performClick();
		Intent places = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(NewPlaceSelectActivity.class.getName(), places.getComponent().getClassName());
		// The place picker is asked to allow at most 2 places.
		assertEquals(2, places.getIntExtra("maxPlace", 0));
		// Only the last part of the picked path 中国-云南-丽江 is expected in the first address field.
		answer(edit, places, "placeSelected", "中国-云南-丽江");
		assertEquals("丽江", text(edit, R.id.i_select_addr1));

		((EditText) edit.findViewById(R.id.p_mobile_val)).setText("13714000042");
		// Because the mobile changed, save starts a verification screen for result instead of
		// saving at once.
		edit.findViewById(R.id.save_next).performClick();
		Intent verify = shadowOf(edit).getNextStartedActivityForResult().intent;
		Activity code = AppDriver.open(verify);
		assertEquals("更换手机号码", text(code, R.id.h_txt));
		// The test server records the code it sent; the test waits until one exists for the new
		// number.
		assertTrue(AppDriver.waitFor(() -> AppDriver.server.lastCode("13714000042") != null, 5000));
		((EditText) code.findViewById(R.id.code)).setText(AppDriver.server.lastCode("13714000042"));
		code.findViewById(R.id.h_ok).performClick();
		// The verification screen's result code and intent are passed back to the edit screen by
		// hand, and this finishes the save.
		shadowOf(edit).receiveResult(verify, shadowOf(code).getResultCode(), shadowOf(code).getResultIntent());
		assertTrue(toastSays("更新个人信息成功！", 8000));
		assertTrue(edit.isFinishing());

		PersonalInfoActivity saved = personalInfo(settings);
		assertEquals("小新", text(saved, R.id.p_nick_name_val));
		assertEquals("13714000042", text(saved, R.id.p_mobile_val));
		assertEquals("1995-07-15", text(saved, R.id.p_birth_val));
		assertEquals("10001", text(saved, R.id.p_qq_val));
		assertEquals("丽江", text(saved, R.id.i_select_addr1));
		// After a reset, logging in by the new number shows that the server stored it under the
		// account.
		AppDriver.reset();
		assertTrue(AppDriver.login("13714000042", "pw0041") instanceof NewMainActivity);
	}

	/** The picker opens on the birth date saved, so confirming it saves the same date; the sex loaded (女) is saved unchanged. */
	@Test
	public void theBirthDatePickedIsTheOneSaved() throws Exception {
		String[] p = person("13714000051", "生日");
		as(p, "updatePersonalInfo", "nickName=" + enc("生日") + "&sex=0&birth=1990-05-20&mobileNum=13714000051&showPrivacy=1");
		PersonalInfoActivity edit = personalInfo(settings(login("13714000051")));
		assertEquals("1990-05-20", text(edit, R.id.p_birth_val));
		DatePickerDialog picker = birthPicker(edit);
		assertEquals(1990, picker.getDatePicker().getYear());
		// Month 4 is May in DatePicker's zero-based months, matching 1990-05-20.
		assertEquals(4, picker.getDatePicker().getMonth());
		assertEquals(20, picker.getDatePicker().getDayOfMonth());
		choose(picker);
		assertEquals("1990-05-20", text(edit, R.id.p_birth_val));
		edit.findViewById(R.id.save_next).performClick();
		assertTrue(toastSays("更新个人信息成功！", 8000));
		// Read back from the server: the birth date is unchanged and sex is still 0, as loaded.
		JSONObject me = new JSONObject(as(p, "showUserInfo", "showUserId=" + p[0])).getJSONArray("body1").getJSONObject(0);
		assertEquals("1990-05-20", me.getString("birth"));
		assertEquals("0", me.getString("sex"));
	}

	/**
	 * Covers the empty list, adding one item with two album pictures, and the item's list entry
	 * and detail.
	 */
	@Test
	public void myEquipmentListAddWithPhotosAndView() throws Exception {
		person("13714000061", "装备控");
		PersonalSettingActivity settings = settings(login("13714000061"));
		MyEquipmentActivity mine = equipment(settings);
		assertEquals("我的装备", text(mine, R.id.h_txt));
		// A new account has no equipment, so the no-data view must become visible.
		assertTrue(AppDriver.waitFor(() -> mine.findViewById(R.id.no_data).getVisibility() == View.VISIBLE, 5000));

		mine.findViewById(R.id.h_add).performClick();
		AddEquipmentActivity add = AppDriver.follow(mine, 1000);
		// The category tapped here is expected to show as 防护 in the list and detail.
		add.findViewById(R.id.p_cate_fh).performClick();
		((EditText) add.findViewById(R.id.p_desc_equip)).setText("防风冲锋衣");
		((AdapterView<?>) add.findViewById(R.id.equip_pic_list)).performItemClick(null, 0, 0);
		popup().findViewById(R.id.pop_select).performClick();
		Intent picker = shadowOf(add).getNextStartedActivityForResult().intent;
		// The album picker for equipment allows up to 9 pictures.
		assertEquals(9, picker.getIntExtra("maxSelected", 0));
		answer(add, picker, "picSelected", bitmapPhoto(new File(QQQApplication.ImageRootPath, "gear1.jpg")).getAbsolutePath(),
				bitmapPhoto(new File(QQQApplication.ImageRootPath, "gear2.jpg")).getAbsolutePath());
		add.findViewById(R.id.h_ok).performClick();
		assertTrue(toastSays("发布成功", 8000));
		assertTrue(add.isFinishing());

		MyEquipmentActivity list = equipment(settings);
		AdapterView<?> grid = (AdapterView<?>) list.findViewById(R.id.grid_list);
		assertTrue(AppDriver.waitFor(() -> grid.getAdapter().getCount() == 1, 5000));
		assertEquals("【防护】:防风冲锋衣", text(row(grid, 0), R.id.note));
		grid.performItemClick(null, 0, 0);
		EquipmentDetailActivity item = AppDriver.follow(list, 1000);
		assertEquals("装备详情", text(item, R.id.h_txt));
		ListView rows = (ListView) item.findViewById(R.id.eqd_content_list);
		// Exactly three detail rows: index 1 must show the picture and index 2 carries the tag and
		// description.
		assertEquals(3, rows.getAdapter().getCount());
		assertEquals(View.VISIBLE, row(rows, 1).findViewById(R.id.equip_item_pic).getVisibility());
		assertEquals("【防护】防风冲锋衣", text(row(rows, 2), R.id.t_detail_info));
	}

	/**
	 * The server offers version 2 and serves a random file. Accepting the login offer ends in an
	 * install view intent for the downloaded copy, while the download from the about screen is
	 * removed and never handed on.
	 */
	@Test
	public void aNewerVersionIsOfferedAndDownloaded() throws Exception {
		System.setProperty("qqq.server.newVersion", "2");
		// 20000 bytes from a fixed seed make the served file checkable byte for byte after
		// download.
		byte[] served = new byte[20000];
		new java.util.Random(7).nextBytes(served);
		File apk = File.createTempFile("upgrade", ".apk");
		Files.write(apk.toPath(), served);
		System.setProperty("qqq.server.apkFile", apk.getPath());
		person("13714000071", "升级");
		NewMainActivity main = login("13714000071");
		// Logging in checks the version and shows the offer as the latest alert dialog.
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("有新版本，立即更新吗？", shadowOf(offer).getTitle().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A one-element array lets the lambda keep the intent it matched.
		Intent[] install = new Intent[1];
		assertTrue(AppDriver.waitFor(() -> (install[0] = AppDriver.nextIntent(main)) != null
				&& Intent.ACTION_VIEW.equals(install[0].getAction()), 10000));
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The file the install intent points to must hold exactly the served bytes.
		assertArrayEquals(served, Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));

		main.findViewById(R.id.f_5).performClick();
		MyActivity my = AppDriver.follow(main, 1000);
		my.findViewById(R.id.about_row).performClick();
		AboutActivity about = AppDriver.follow(my, 1000);
		// The about screen's update label carries the offered version, here V2.
		assertTrue(AppDriver.waitFor(() -> "点击更新(V2)".equals(text(about, R.id.update_txt)), 5000));
		// The old newApkPath is kept so the wait can tell when the second download has set a new
		// path.
		String before = QQQApplication.newApkPath;
		about.findViewById(R.id.update).performClick();
		AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("正在下载", shadowOf(download).getTitle().toString());
		// The download counts as done once the path has changed and the progress dialog has
		// closed.
		assertTrue(AppDriver.waitFor(() -> !before.equals(QQQApplication.newApkPath) && !download.isShowing(), 10000));
		// the served file is not this app's signed package: it is not installed and is removed
		assertFalse(new File(QQQApplication.newApkPath).exists());
		// Drains every intent the about screen started; none may be an install view.
		for (Intent i; (i = AppDriver.nextIntent(about)) != null;) {
			assertFalse(Intent.ACTION_VIEW.equals(i.getAction()));
		}
	}

	/** The same version as the app's is not offered, at login nor on the about screen. */
	@Test
	public void anUpdateIsOfferedOnlyForANewerVersion() throws Exception {
		// Sets the server version equal to the app's own, the boundary that must not count as
		// newer.
		System.setProperty("qqq.server.newVersion", String.valueOf(QQQApplication.version));
		person("13714000081", "同版");
		NewMainActivity main = login("13714000081");
		// No dialog may appear at login.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		main.findViewById(R.id.f_5).performClick();
		MyActivity my = AppDriver.follow(main, 1000);
		my.findViewById(R.id.about_row).performClick();
		AboutActivity about = AppDriver.follow(my, 1000);
		assertTrue(AppDriver.waitFor(() -> "已是最新".equals(text(about, R.id.update_txt)), 5000));
		about.findViewById(R.id.update).performClick();
		// Tapping update on the about screen must not open a download dialog either.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	// ------------------------------------------------------------------ helpers

	/** from asks to be friends, to accepts. */
	private static void friends(String[] from, String[] to) throws Exception {
		// Files an apply of type 0020 from from to to. It then accepts the first entry in to's
		// list of that type with type=Y, so it expects no other apply of that type ahead of the
		// new one.
		as(from, "createUserApply", "targetUserId=" + to[0] + "&type=0020&targetId=&note=");
		JSONObject ap = new JSONObject(as(to, "getUserApplyList", "type=0020&targetUserId=" + to[0])).getJSONArray("body1").getJSONObject(0);
		as(to, "processUserApply", "applyId=" + ap.getString("id") + "&type=Y&note=");
	}

	/** A person's page, as the screens that show a person open it, once it has loaded. */
	private static ShowUserInfoActivity profile(String userId) throws Exception {
		// Opens the page the way other screens do, with the user's id in the showUserId extra.
		ShowUserInfoActivity a = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), ShowUserInfoActivity.class)
				.putExtra("showUserId", userId));
		// The first action reads 加载中… until the page has loaded; any other text means loaded, so
		// callers can read the actions at once.
		assertTrue(AppDriver.waitFor(() -> !"加载中…".equals(text(a, R.id.action_txt1)), 5000));
		return a;
	}

	/**
	 * Taps f_5 on the main screen and waits until the name shows, which means the user info has
	 * arrived.
	 */
	private static MyActivity my(NewMainActivity main) throws Exception {
		main.findViewById(R.id.f_5).performClick();
		MyActivity my = AppDriver.follow(main, 1000);
		assertTrue(AppDriver.waitFor(() -> text(my, R.id.people_name).length() > 0, 5000));
		return my;
	}

	private static PersonalSettingActivity settings(NewMainActivity main) throws Exception {
		MyActivity my = my(main);
		my.findViewById(R.id.personalInfo_row).performClick();
		return AppDriver.follow(my, 1000);
	}

	/**
	 * A filled nickname field is the sign that the saved info arrived; an account with an empty
	 * nickname would make this time out after 5 s.
	 */
	private static PersonalInfoActivity personalInfo(PersonalSettingActivity settings) throws Exception {
		settings.findViewById(R.id.p_info_row).performClick();
		PersonalInfoActivity edit = AppDriver.follow(settings, 1000);
		assertTrue(AppDriver.waitFor(() -> text(edit, R.id.p_nick_name_val).length() > 0, 5000));
		return edit;
	}

	private static MyEquipmentActivity equipment(PersonalSettingActivity settings) throws Exception {
		settings.findViewById(R.id.equip_row).performClick();
		return AppDriver.follow(settings, 1000);
	}

	/**
	 * Tapping the birth field opens the picker, taken as the latest dialog.
	 */
	private static DatePickerDialog birthPicker(PersonalInfoActivity edit) {
		edit.findViewById(R.id.p_birth_val).performClick();
		return (DatePickerDialog) ShadowDialog.getLatestDialog();
	}

	/** The picker's OK; the dialog hands the date on through the main looper. */
	private static void choose(DatePickerDialog picker) {
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the queued date callback now, so callers can read p_birth_val as soon as
		// this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Takes the next activity started for result and requires it to be the camera crop action that
	 * both avatar routes end in.
	 */
	private static Intent cropOf(Activity a) {
		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		return crop;
	}

	/** The hub's friends tab, once it lists exactly these names. */
	private static ListView friendsList(MessageActivity hub, String... names) {
		// Holder array so the polling lambda can hand back the list it found.
		ListView[] l = new ListView[1];
		assertTrue(AppDriver.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the list polls on a delay
			// Item 0 of the pager's adapter is the friends tab. Its view is null until the
			// fragment is created, so each poll looks it up again.
			View page = ((FragmentPagerAdapter) ((NoPreloadViewPager) hub.findViewById(R.id.page_vp)).getAdapter()).getItem(0).getView();
			// Matches only on equal names in equal order, so an extra, missing or reordered friend
			// keeps it waiting until the 8000 ms limit fails the assert.
			return page != null && (l[0] = (ListView) page.findViewById(R.id.trvl_list)).getAdapter() != null
					&& names(l[0]).equals(Arrays.asList(names));
		}, 8000));
		return l[0];
	}

	private static List<String> names(ListView l) {
		// Reads friend_name from each row in adapter order, so tests can find a row by name.
		List<String> n = new ArrayList<String>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			n.add(text(row(l, i), R.id.friend_name));
		}
		return n;
	}
}
