/*
 * Drives the organisation sign-up and member-number recovery screens under Robolectric by typing
 * into fields and clicking buttons. Each test then checks the screen started next, the latest
 * toast, or the code the test server recorded for a phone. The helpers run in a fixed order:
 * orgInfo reaches the confirm screen, code asks for the SMS code and reads back what the server
 * stored for that phone, and submit enters it. Each test uses its own phone numbers and
 * organisation name, because a name registered once is refused afterwards.
 */
package com.ixlevan.qqq.jobs;

import static com.ixlevan.qqq.AppDriver.text;
import static com.ixlevan.qqq.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.ixlevan.qqq.AppDriver;
import com.ixlevan.qqq.JobTest;
import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.FindOrgLoginNumActivity;
import com.ixlevan.qqq.activity.LoginOrRegisterActivity;
import com.ixlevan.qqq.activity.MyOrgActivity;
import com.ixlevan.qqq.activity.OrgMainActivity;
import com.ixlevan.qqq.activity.RegisterOrgConfirmActivity;
import com.ixlevan.qqq.activity.RegisterOrgInfoActivity;
import com.ixlevan.qqq.activity.RegisterOrgOKActivity;
import com.ixlevan.qqq.activity.ShowOrgLoginNumActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Register an organisation, recover its member number, and the refusals those screens show. */
@RunWith(RobolectricTestRunner.class)
public class OrgAccountTest extends JobTest {

	/** The register tab's org button, then the org's names and contact: the confirm screen, or null when refused. */
	private static RegisterOrgConfirmActivity orgInfo(String fullName, String tel) throws Exception {
		LoginOrRegisterActivity login = Robolectric.buildActivity(LoginOrRegisterActivity.class).setup().get();
		login.findViewById(R.id.r_register).performClick();
		// The org button is looked up only after the register tab opens, so this polls up to 1000
		// ms for it; clicking a null view would throw.
		assertTrue(AppDriver.waitFor(() -> login.findViewById(R.id.org_reg) != null, 1000));
		login.findViewById(R.id.org_reg).performClick();
		RegisterOrgInfoActivity info = AppDriver.follow(login, 5000);
		type(info, R.id.orgfullname, fullName);
		type(info, R.id.orgnickname, "简称");
		type(info, R.id.contactname, "王经理");
		type(info, R.id.contacttel, tel);
		info.findViewById(R.id.org_reg_next).performClick();
		// Either outcome ends the wait: a toast means the info was refused, and a started activity
		// means it was accepted. Neither is asserted here, because both are expected in some test.
		AppDriver.waitFor(() -> ShadowToast.shownToastCount() > 0 || shadowOf(info).peekNextStartedActivity() != null, 5000);
		// The wait above has already passed, so a short timeout is enough; in the refused case the
		// tests expect null here.
		return AppDriver.follow(info, 100);
	}

	/** Asks for the SMS code on the confirm screen; the code that was "sent". */
	private static String code(RegisterOrgConfirmActivity c, String tel) {
		c.findViewById(R.id.msg_code).performClick();
		// The button label ending in "秒后重发" shows the request went through, so the server's last
		// code for this phone is read only after that.
		assertTrue(AppDriver.waitFor(() -> text(c, R.id.msg_code).endsWith("秒后重发"), 5000));
		return AppDriver.server.lastCode(tel);
	}

	private static void submit(RegisterOrgConfirmActivity c, String code) {
		type(c, R.id.msg_input, code);
		// Both password fields get the same value so the pair always matches; the first test logs
		// in again with this password.
		type(c, R.id.password1, "orgpass1");
		type(c, R.id.password2, "orgpass1");
		c.findViewById(R.id.org_submit).performClick();
	}

	@Test
	public void registerAnOrganisationShowsItsNumberAndOpensItsPages() throws Exception {
		RegisterOrgConfirmActivity c = orgInfo("青山户外俱乐部", "13700000501");
		assertEquals("青山户外俱乐部", text(c, R.id.orgname));
		assertEquals("王经理", text(c, R.id.contactname));
		submit(c, code(c, "13700000501"));
		RegisterOrgOKActivity ok = AppDriver.follow(c, 5000);
		assertNotNull(ok);
		assertEquals("青山户外俱乐部", text(ok, R.id.orgname));
		// Strips the label prefix, so "会员号: 1000123" becomes "1000123", which must be digits only.
		String number = text(ok, R.id.loginnum).replace("会员号: ", "");
		assertTrue(number.matches("\\d+"));

		ok.findViewById(R.id.org_ok).performClick();
		Activity main = AppDriver.follow(ok, 1000);
		assertTrue(main instanceof OrgMainActivity);
		// The upload button is clicked on the OK screen after the home screen was followed;
		// nextIntent reads the intent that click queued.
		ok.findViewById(R.id.org_upload).performClick();
		assertEquals(MyOrgActivity.class.getName(), AppDriver.nextIntent(ok).getComponent().getClassName());

		// The number and password log the organisation in again.
		AppDriver.reset();
		// login returns the screen it lands on, and an organisation's number and password must
		// land on the organisation home.
		assertTrue(AppDriver.login(number, "orgpass1") instanceof OrgMainActivity);
	}

	@Test
	public void aRegisteredNameAndAWrongCodeAreRefused() throws Exception {
		RegisterOrgConfirmActivity c = orgInfo("绿水志愿者协会", "13700000502");
		String sent = code(c, "13700000502");
		// Always enters a code different from the one sent: if the server sent 123456 the test
		// types 654321, otherwise 123456.
		submit(c, sent.equals("123456") ? "654321" : "123456");
		assertEquals("验证码输入错误", ShadowToast.getTextOfLatestToast());
		// A wrong code must start no screen.
		assertNull(AppDriver.nextIntent(c));

		// The same confirm screen still accepts the right code after a refusal.
		submit(c, sent);
		assertNotNull(AppDriver.follow(c, 5000));

		// Clears earlier toasts, so the toast wait inside orgInfo waits for a new toast and the
		// latest-toast check reads this refusal.
		ShadowToast.reset();
		// Same name with a different phone is refused at the info step, so no confirm screen
		// follows.
		assertNull(orgInfo("绿水志愿者协会", "13700000503"));
		assertEquals("这个组织已经注册过了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recoverTheMemberNumberFillsTheLoginScreen() throws Exception {
		RegisterOrgConfirmActivity c = orgInfo("远方旅行社", "13700000504");
		submit(c, code(c, "13700000504"));
		// Registers first to learn the number that recovery must give back.
		String number = text(AppDriver.follow(c, 5000), R.id.loginnum).replace("会员号: ", "");

		AppDriver.reset();
		LoginOrRegisterActivity login = Robolectric.buildActivity(LoginOrRegisterActivity.class).setup().get();
		login.findViewById(R.id.login_forget_onum).performClick();
		FindOrgLoginNumActivity find = AppDriver.follow(login, 1000);
		type(find, R.id.orgfullname, "远方旅行社");
		type(find, R.id.contacttel, "13700000504");
		find.findViewById(R.id.get_verify_code_btn).performClick();
		// The button label changes to "验证码已发送" once the code is sent; only then is the stored code
		// read.
		assertTrue(AppDriver.waitFor(() -> text(find, R.id.get_verify_code_btn).equals("验证码已发送"), 5000));
		type(find, R.id.verify_code_edittext, AppDriver.server.lastCode("13700000504"));
		find.findViewById(R.id.next_btn).performClick();
		ShowOrgLoginNumActivity show = AppDriver.follow(find, 1000);
		assertEquals("远方旅行社", text(show, R.id.orgname));
		// The number fills in after the screen opens, so it is polled; this label is "企业号:" with
		// no space, unlike the "会员号: " prefix.
		assertTrue(AppDriver.waitFor(() -> text(show, R.id.loginnum).equals("企业号:" + number), 5000));

		show.findViewById(R.id.ok_btn).performClick();
		LoginOrRegisterActivity again = AppDriver.follow(show, 1000);
		// OK returns to the login screen with the recovered number already in the number field.
		assertEquals(number, text(again, R.id.login_number_input));
	}

	@Test
	public void anUnknownOrganisationGetsNoCode() throws Exception {
		LoginOrRegisterActivity login = Robolectric.buildActivity(LoginOrRegisterActivity.class).setup().get();
		login.findViewById(R.id.login_forget_onum).performClick();
		FindOrgLoginNumActivity find = AppDriver.follow(login, 1000);
		type(find, R.id.orgfullname, "不存在的公司");
		type(find, R.id.contacttel, "13700000509");
		find.findViewById(R.id.get_verify_code_btn).performClick();
		assertTrue(AppDriver.waitFor(() -> ShadowToast.shownToastCount() > 0, 5000));
		assertEquals("未找到企业/组织信息！", ShadowToast.getTextOfLatestToast());
		// No code is stored for this phone, so none was sent.
		assertNull(AppDriver.server.lastCode("13700000509"));
	}
}
