/*
 * Drives the account flows end to end under Robolectric: screens are built, typed into and tapped
 * through the AppDriver helpers, and the server is reached through AppDriver.post and
 * AppDriver.server. Most tests first create an account with register, often log in, and then call
 * AppDriver.reset before the next start. After the reset, the state left in
 * QQQApplication.appParam and in the config rows decides which screen startApp reaches. Replies
 * arrive while the test waits, so checks go through waitFor, toastSays and follow, each with a
 * timeout in milliseconds.
 */
package com.ixlevan.qqq.jobs;

import static com.ixlevan.qqq.AppDriver.at;
import static com.ixlevan.qqq.AppDriver.click;
import static com.ixlevan.qqq.AppDriver.me;
import static com.ixlevan.qqq.AppDriver.session;
import static com.ixlevan.qqq.AppDriver.toastSays;
import static com.ixlevan.qqq.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Poi;
import com.ixlevan.qqq.AppDriver;
import com.ixlevan.qqq.JobTest;
import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.AutoLoginActivity;
import com.ixlevan.qqq.activity.ChangePasswordActivity;
import com.ixlevan.qqq.activity.LoginOrRegisterActivity;
import com.ixlevan.qqq.activity.MyActivity;
import com.ixlevan.qqq.activity.NewMainActivity;
import com.ixlevan.qqq.activity.OrgMainActivity;
import com.ixlevan.qqq.activity.NewPlaceSelectActivity;
import com.ixlevan.qqq.activity.PersonalSettingActivity;
import com.ixlevan.qqq.activity.RegisterUserInfoActivity;
import com.ixlevan.qqq.activity.ResetPasswordActivity;
import com.ixlevan.qqq.activity.ResetPasswordConfirmActivity;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.contentprovider.DBContentProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Log in, register, auto-login, reset and change the password, log out; the calls on the way. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends JobTest {

	private static String toast() {
		// Returns null when no toast was shown in the current test.
		return ShadowToast.getTextOfLatestToast();
	}

	/** The app's own profile as the server keeps it, read with the app's session. */
	private static JSONObject myProfile() throws Exception {
		// session() supplies the logged-in form fields, and showUserId asks for the profile of
		// that same account.
		String answer = AppDriver.post("showUserInfo", session() + "&showUserId=" + me());
		// The profile is the first element of the body1 array in the JSON reply.
		return new JSONObject(answer).getJSONArray("body1").getJSONObject(0);
	}

	/** Starts the app as the launcher does and returns the screen auto-login opens. */
	private static Activity startApp() throws Exception {
		// setup runs create, start and resume. The focus change and the two-second idle then let
		// work posted with a delay of up to two seconds run.
		ActivityController<AutoLoginActivity> c = Robolectric.buildActivity(AutoLoginActivity.class).setup();
		c.windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Waits up to 10 s for the screen that auto-login opens next.
		return AppDriver.follow(c.get(), 10000);
	}

	@Test
	public void logInWithMobileNumberAndPassword() throws Exception {
		AppDriver.register("13766660001", "secret1", "阿杰");
		LoginOrRegisterActivity login = Robolectric.buildActivity(LoginOrRegisterActivity.class).setup().get();
		type(login, R.id.login_number_input, "13766660001");
		type(login, R.id.login_password_input, "wrong99");
		click(login, R.id.login_submmit);
		// A wrong password keeps the person on this screen: the error toast appears and no
		// activity is started.
		assertTrue(toastSays("用户名或者密码输入错误.", 10000));
		assertNull(AppDriver.nextIntent(login));

		type(login, R.id.login_password_input, "secret1");
		click(login, R.id.login_submmit);
		// The same form, now with the right password, opens the main screen and closes the login
		// screen. The nickname given at registration ends up in appParam.
		Activity main = AppDriver.follow(login, 10000);
		assertTrue(main instanceof NewMainActivity);
		assertTrue(login.isFinishing());
		assertEquals("阿杰", QQQApplication.getInstance().appParam.get(AppContext.User_NickName));
	}

	@Test
	public void registerWithMobileNumberAndSmsCode() throws Exception {
		ActivityController<LoginOrRegisterActivity> screen = Robolectric.buildActivity(LoginOrRegisterActivity.class).setup();
		LoginOrRegisterActivity start = screen.get();
		// The device location is set before the register form is reached, so the home field of
		// that form is prefilled from it.
		at("四川省", "成都市", "锦江区春熙路", 30.5728, 104.0668);
		click(start, R.id.r_register);
		type(start, R.id.mobile_input, "13766660002");
		click(start, R.id.msg_code);
		// Waiting for the countdown text on the button ensures the code request went out before
		// lastCode is read.
		assertTrue(AppDriver.waitFor(() -> ((TextView) start.findViewById(R.id.msg_code)).getText().toString().endsWith("秒后重发"), 10000));
		screen.pause().stop().restart().start().resume(); // the person reads the SMS in another app
		// The code the test server issued for this number is typed in, as the person would copy it
		// from the SMS.
		type(start, R.id.msg_input, AppDriver.server.lastCode("13766660002"));
		click(start, R.id.sms_next);
		RegisterUserInfoActivity reg = AppDriver.follow(start, 5000);

		type(reg, R.id.newusernum, "小燕");
		type(reg, R.id.password1, "secret2");
		type(reg, R.id.password2, "secret2");
		TextView home = (TextView) reg.findViewById(R.id.homeaddress);
		assertEquals("中国-四川-成都", home.getText().toString()); // where the phone is
		click(reg, R.id.homeaddress);
		Intent pick = AppDriver.nextIntent(reg);
		NewPlaceSelectActivity place = AppDriver.open(pick);
		assertEquals("长期居住地", ((TextView) place.findViewById(R.id.h_txt)).getText().toString());
		// taps on the map: Chengdu (preselected) off, Hangzhou on
		place.onPOIClick(new Poi("成都市", new LatLng(30.5728, 104.0668), "p1"));
		place.onPOIClick(new Poi("杭州市", new LatLng(30.2741, 120.1551), "p2"));
		click(place, R.id.h_ok);
		// The place screen was opened separately by the driver, so its result is handed back to
		// the register form by hand.
		shadowOf(reg).receiveResult(pick, Activity.RESULT_OK, shadowOf(place).getResultIntent());
		// The home field now shows the picked city, in country-province-city form.
		assertEquals("中国-浙江-杭州", home.getText().toString());

		click(reg, R.id.reg_submit);
		Activity main = AppDriver.follow(reg, 10000);
		assertTrue(main instanceof NewMainActivity);
		JSONObject me = myProfile();
		assertEquals("小燕", me.getString("userName"));
		// The server stored the picked city, not the one the phone was in.
		assertEquals("杭州", me.getString("resident1Level2"));
	}

	@Test
	public void registerRefusesAWrongCodeAndANumberAlreadyRegistered() throws Exception {
		AppDriver.register("13766660003", "secret3", "老王");
		LoginOrRegisterActivity start = Robolectric.buildActivity(LoginOrRegisterActivity.class).setup().get();
		click(start, R.id.r_register);
		type(start, R.id.mobile_input, "13766660003");
		click(start, R.id.msg_code);
		// A number that is already registered is refused before any code is sent.
		assertTrue(toastSays("此手机号码已经注册过！", 10000));

		type(start, R.id.mobile_input, "13766660004");
		click(start, R.id.msg_code);
		assertTrue(AppDriver.waitFor(() -> ((TextView) start.findViewById(R.id.msg_code)).getText().toString().endsWith("秒后重发"), 10000));
		String code = AppDriver.server.lastCode("13766660004");
		// Picks whichever of two fixed values differs from the real code, so the typed code is
		// always wrong.
		type(start, R.id.msg_input, code.equals("123456") ? "654321" : "123456");
		click(start, R.id.sms_next);
		// The wrong code is caught without waiting, and the form stays open.
		assertEquals("验证码不正确！", toast());
		assertNull(AppDriver.nextIntent(start));
	}

	@Test
	public void autoLoginWithAValidTokenOpensTheMainScreen() throws Exception {
		AppDriver.register("13766660005", "secret5", "小周");
		AppDriver.login("13766660005", "secret5");
		// Kept to show that auto-login reuses the stored token instead of logging in again.
		String token = QQQApplication.getInstance().appParam.get(AppContext.Config_Token);
		AppDriver.reset(); // the next start

		Activity main = startApp();
		assertTrue(main instanceof NewMainActivity);
		assertEquals("小周", QQQApplication.getInstance().appParam.get(AppContext.User_NickName));
		assertEquals(token, QQQApplication.getInstance().appParam.get(AppContext.Config_Token));
	}

	@Test
	public void autoLoginOfAnOrganisationOpensItsOwnMainScreen() throws Exception {
		// registerOrg returns the number to log in with.
		String number = AppDriver.registerOrg("成都山水旅行社", "13766660010", "secret10");
		AppDriver.login(number, "secret10");
		AppDriver.reset(); // the next start

		// An organisation account lands on OrgMainActivity rather than NewMainActivity.
		assertTrue(startApp() instanceof OrgMainActivity);
	}

	@Test
	public void autoLoginWithAnExpiredTokenLogsInAgain() throws Exception {
		AppDriver.register("13766660006", "secret6", "小吴");
		AppDriver.login("13766660006", "secret6");
		String oldToken = QQQApplication.getInstance().appParam.get(AppContext.Config_Token);
		ContentValues cv = new ContentValues();
		// Moves the stored token expiry into the past, so the next start has to log in again and
		// get a new token.
		cv.put("value", "2000-01-01 00:00:00");
		RuntimeEnvironment.getApplication().getContentResolver().update(DBContentProvider.CONTENT_CONFIG_URI, cv,
				"name=?", new String[] { AppContext.Config_Token_Valid_To });
		AppDriver.reset();

		Activity main = startApp();
		assertTrue(main instanceof NewMainActivity);
		// A different token shows that a fresh login took place.
		assertTrue(!oldToken.equals(QQQApplication.getInstance().appParam.get(AppContext.Config_Token)));
	}

	@Test
	public void aStaleTokenIsAnswered0001AndSentToTheLoginScreen() throws Exception {
		AppDriver.register("13766660007", "secret7", "小郑");
		AppDriver.login("13766660007", "secret7");
		String userId = QQQApplication.getInstance().appParam.get(AppContext.Config_UserId);
		// The token stays stored on the phone while the server has dropped its session, so that
		// token is now stale.
		AppDriver.post("logout", "userId=" + userId); // the session ends on the server
		AppDriver.reset();

		Activity next = startApp();
		assertTrue(next instanceof LoginOrRegisterActivity);
		// The app shows this message when the server answers with code 0001, and it sends the
		// person to login.
		assertEquals("您的账号异常，请重新登陆", toast());
	}

	@Test
	public void resetAForgottenPasswordWithAnSmsCode() throws Exception {
		AppDriver.register("13766660008", "secret8", "小冯");
		LoginOrRegisterActivity login = Robolectric.buildActivity(LoginOrRegisterActivity.class).setup().get();
		click(login, R.id.login_forget_password);
		ResetPasswordActivity reset = AppDriver.follow(login, 5000);
		type(reset, R.id.reset_phone_edittext, "13766660008");
		click(reset, R.id.get_verify_code_btn);
		// The button label changes once the code has been requested.
		assertTrue(AppDriver.waitFor(() -> ((TextView) reset.findViewById(R.id.get_verify_code_btn)).getText().toString().startsWith("重新获取"), 10000));
		type(reset, R.id.verify_code_edittext, AppDriver.server.lastCode("13766660008"));
		click(reset, R.id.verify_next_btn);
		ResetPasswordConfirmActivity confirm = AppDriver.follow(reset, 5000);

		type(confirm, R.id.new_pwd_input, "newpass8");
		type(confirm, R.id.confirm_new_pwd_input, "newpass8");
		click(confirm, R.id.confirm_reset_btn);
		Activity main = AppDriver.follow(confirm, 10000);
		assertTrue(main instanceof NewMainActivity);
		assertEquals("密码重置成功！", toast());

		AppDriver.reset();
		// After a reset, logging in with the new password works, which shows that the server
		// changed it.
		assertTrue(AppDriver.login("13766660008", "newpass8") instanceof NewMainActivity);
	}

	// ------------------------------------------------------------------ password change and logout

	@Test
	public void changeThePasswordFromThePersonalSettings() throws Exception {
		AppDriver.register("13766660009", "secret9", "小陈");
		NewMainActivity main = AppDriver.login("13766660009", "secret9");
		click(main, R.id.f_5);
		MyActivity my = AppDriver.follow(main, 5000);
		click(my, R.id.personalInfo_row);
		PersonalSettingActivity settings = AppDriver.follow(my, 5000);
		// The password row becomes visible only after the settings screen has loaded.
		assertTrue(AppDriver.waitFor(() -> settings.findViewById(R.id.pwd_row).getVisibility() == View.VISIBLE, 10000));
		click(settings, R.id.pwd_row);
		ChangePasswordActivity change = AppDriver.follow(settings, 5000);

		type(change, R.id.old_pass_text, "notmine9");
		type(change, R.id.new_pass_text, "better99");
		// The confirmation differs from the new password only in letter case. The mismatch is
		// caught on the phone, because the toast is read at once.
		type(change, R.id.new_pass_cinfirm_text, "Better99");
		click(change, R.id.confirm_change_btn);
		assertEquals("新密码不一致", toast());
		type(change, R.id.new_pass_cinfirm_text, "better99");
		click(change, R.id.confirm_change_btn);
		// The new passwords now match but the old one is wrong, so the server refuses the change.
		assertTrue(toastSays("修改失败", 10000));

		type(change, R.id.old_pass_text, "secret9");
		click(change, R.id.confirm_change_btn);
		assertTrue(toastSays("修改成功", 10000));
		assertTrue(change.isFinishing());

		AppDriver.reset();
		assertTrue(AppDriver.login("13766660009", "better99") instanceof NewMainActivity);
	}

	@Test
	public void logOutFromMyScreenEndsTheSession() throws Exception {
		AppDriver.register("13766660010", "secret10", "小褚");
		NewMainActivity main = AppDriver.login("13766660010", "secret10");
		String userId = QQQApplication.getInstance().appParam.get(AppContext.Config_UserId);
		String token = QQQApplication.getInstance().appParam.get(AppContext.Config_Token);
		click(main, R.id.f_5);
		MyActivity my = AppDriver.follow(main, 5000);
		click(my, R.id.loginOut_row);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the dialog logs out and opens the login screen.
		Activity next = AppDriver.follow(my, 5000);
		assertTrue(next instanceof LoginOrRegisterActivity);

		// Reuses the old userId and token to ask the server whether that session still works after
		// logout.
		String form = "userId=" + userId + "&token=" + token + "&showUserId=" + userId;
		assertTrue(AppDriver.waitFor(() -> {
			try {
				// 0001 in the reply means the session was rejected; an exception counts as not
				// yet.
				return AppDriver.post("showUserInfo", form).contains("0001");
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		// With the session gone, the next start lands on the login screen.
		assertTrue(startApp() instanceof LoginOrRegisterActivity);
	}

	// ------------------------------------------------------------------ calls on the way

	@Test
	public void theLoginScreenFetchesTheThirdPartyAppIds() throws Exception {
		// Emptying both ids lets the wait below notice when the login screen has fetched them.
		QQQApplication.WX_APP_ID = "";
		QQQApplication.QQ_APP_ID = "";
		Robolectric.buildActivity(LoginOrRegisterActivity.class).setup();
		// Only QQ_APP_ID is waited for, and both ids are then expected to be filled, so they
		// arrive together.
		assertTrue(AppDriver.waitFor(() -> !QQQApplication.QQ_APP_ID.isEmpty(), 10000));
		assertEquals("1100000001", QQQApplication.QQ_APP_ID);
		assertEquals("wxqqqstub00000001", QQQApplication.WX_APP_ID);
	}

	@Test
	public void aLocationFixIsSentForALoggedInPerson() throws Exception {
		AppDriver.register("13766660011", "secret11", "小卫");
		AppDriver.login("13766660011", "secret11");
		// A location fix after login is sent to the server without any tap. The wait polls the
		// profile until the city appears there.
		at("四川省", "成都市", "锦江区春熙路", 30.5728, 104.0668);
		assertTrue(AppDriver.waitFor(() -> {
			try {
				// Exceptions, such as a reply without that profile, count as not yet and are
				// retried.
				return "成都".equals(myProfile().optString("gps_adminAreaLevel2"));
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		assertEquals("四川", myProfile().getString("gps_adminAreaLevel1"));
	}
}
