/*
 * Exercises the QQ, Weibo and WeChat buttons on the login screen under Robolectric, with the
 * third-party account chosen through the qqq.stub.account system property. tap opens a fresh login
 * screen, destroying the earlier ones kept in screens, and waits for the fetched app ids before it
 * taps. landing then waits for the screen to start the next activity. Where a button needs a
 * client app, installed registers it with the shadow package manager. After each test the property
 * is cleared and the open screens are destroyed.
 */
package com.ixlevan.qqq.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.ixlevan.qqq.AppDriver;
import com.ixlevan.qqq.JobTest;
import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.InitialPlanActivity;
import com.ixlevan.qqq.activity.LoginOrRegisterActivity;
import com.ixlevan.qqq.activity.NewMainActivity;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.wxapi.WXEntryActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Sign in or sign up with QQ, Weibo or WeChat from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartySignInTest extends JobTest {

	/** The login screens opened; each one listens for sign-in answers until destroyed. */
	private static final List<ActivityController<LoginOrRegisterActivity>> screens = new ArrayList<>();

	/**
	 * Runs after each test, so neither an account nor a listening screen carries into the next
	 * one.
	 */
	@After
	public void noAccount() {
		System.clearProperty("qqq.stub.account");
		closeScreens();
	}

	/**
	 * Takes each kept controller through pause, stop and destroy so its listener ends, then
	 * empties the list so no screen is destroyed twice.
	 */
	private static void closeScreens() {
		for (ActivityController<LoginOrRegisterActivity> c : screens) {
			c.pause().stop().destroy();
		}
		screens.clear();
	}

	/** Marks a client app installed, as the phone would have it. */
	private static void installed(String pkg) {
		// The PackageInfo is given an applicationInfo with the same package name so that lookups
		// by package name find a complete entry.
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = pkg;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
	}

	/** Opens the login screen (closing earlier ones), waits for the app ids it fetches and taps a sign-in icon. */
	private static LoginOrRegisterActivity tap(int icon) {
		closeScreens();
		ActivityController<LoginOrRegisterActivity> c = Robolectric.buildActivity(LoginOrRegisterActivity.class).setup();
		screens.add(c);
		LoginOrRegisterActivity a = c.get();
		// WX_APP_ID stays empty until the fetch completes, so the wait uses it as the sign that
		// the ids have arrived.
		assertTrue(AppDriver.waitFor(() -> !QQQApplication.WX_APP_ID.isEmpty(), 5000));
		a.findViewById(icon).performClick();
		return a;
	}

	/** Where the login screen sends the signed-in account. */
	private static Intent landing(Activity a) {
		Intent[] i = new Intent[1];
		// Sign-in answers come back asynchronously, so the next started intent is polled for up to
		// 10 s.
		assertTrue(AppDriver.waitFor(() -> (i[0] = AppDriver.nextIntent(a)) != null, 10000));
		return i[0];
	}

	@Test
	public void qqSignsUpANewUserThenSignsHimIn() throws Exception {
		// The stub account joins an id and a nickname with a colon; the nickname is what the app
		// is expected to store.
		System.setProperty("qqq.stub.account", "qq70301:山间行者");
		installed(AppContext.QQ_PackageName);
		Intent first = landing(tap(R.id.qqReg));
		// The QQ app id is expected to hold the value fetched when the screen loaded.
		assertEquals("1100000001", QQQApplication.QQ_APP_ID);
		assertEquals(InitialPlanActivity.class.getName(), first.getComponent().getClassName());
		// A first-time account lands on InitialPlanActivity with this title, not on the main
		// screen.
		assertEquals("最想走的旅行线路", first.getStringExtra("title"));
		assertTrue(AppDriver.open(first) instanceof InitialPlanActivity);
		assertEquals("山间行者", QQQApplication.getInstance().appParam.get(AppContext.User_NickName));
		assertEquals(AppContext.UserType_QQ, QQQApplication.getInstance().appParam.get(AppContext.Config_UserType));
		String userId = QQQApplication.getInstance().appParam.get(AppContext.Config_UserId);

		// After a reset, the same QQ account signs in again and goes straight to the main screen
		// under the same user id.
		AppDriver.reset();
		Intent again = landing(tap(R.id.qqReg));
		assertEquals(NewMainActivity.class.getName(), again.getComponent().getClassName());
		assertEquals(userId, QQQApplication.getInstance().appParam.get(AppContext.Config_UserId));
	}

	@Test
	public void weiboSignsUpWithItsProfile() throws Exception {
		// No client app is marked installed here, so Weibo sign-up is expected to work without
		// one.
		System.setProperty("qqq.stub.account", "70302:微博旅人");
		Intent first = landing(tap(R.id.sinaWeiboReg));
		assertEquals(InitialPlanActivity.class.getName(), first.getComponent().getClassName());
		assertEquals("微博旅人", QQQApplication.getInstance().appParam.get(AppContext.User_NickName));
		assertEquals(AppContext.UserType_SinaWeiBo, QQQApplication.getInstance().appParam.get(AppContext.Config_UserType));
	}

	@Test
	public void weChatHandsTheSignInToWXEntryActivity() throws Exception {
		System.setProperty("qqq.stub.account", "wx70303:微信旅人");
		installed(AppContext.WeiXin_PackageName);
		tap(R.id.weixinReg);
		Application app = RuntimeEnvironment.getApplication();
		Intent[] answer = new Intent[1];
		// WeChat's answer is started on the application rather than on the login screen, so it is
		// read from the application's shadow.
		assertTrue(AppDriver.waitFor(() -> (answer[0] = shadowOf(app).getNextStartedActivity()) != null, 5000));
		assertEquals(WXEntryActivity.class.getName(), answer[0].getComponent().getClassName());
		// Signed in: WXEntryActivity takes the code on to WeChat's web API (not rebuilt here); with no
		// token from there, it says so and closes instead of resting on the splash screen.
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer[0]).setup().get();
		assertTrue(AppDriver.toastSays("认证失败，请稍后重试.", 10000));
		assertTrue(entry.isFinishing());

		// Cancelled in WeChat: WXEntryActivity closes and nobody is signed in.
		System.clearProperty("qqq.stub.account");
		// With the property cleared, the stub gives no account, which stands for a sign-in
		// cancelled in WeChat.
		tap(R.id.weixinReg);
		assertTrue(AppDriver.waitFor(() -> (answer[0] = shadowOf(app).getNextStartedActivity()) != null, 5000));
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer[0]).setup().get().isFinishing());
		// No token may be stored after the cancel.
		assertNull(QQQApplication.getInstance().appParam.get(AppContext.Config_Token));
	}

	@Test
	public void weChatAndQqNeedTheirClientApp() throws Exception {
		// No client is installed: each button only shows a toast, and neither the screen nor the
		// application may start anything.
		System.setProperty("qqq.stub.account", "qq70304:没装QQ");
		LoginOrRegisterActivity a = tap(R.id.qqReg);
		assertEquals("QQ客户端未安装，请确认", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.weixinReg).performClick();
		assertEquals("微信客户端未安装，请确认", ShadowToast.getTextOfLatestToast());
		assertNull(AppDriver.nextIntent(a));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
