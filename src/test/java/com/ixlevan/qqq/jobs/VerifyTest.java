/*
 * Robolectric tests of photo verification, one for a person and one for an organisation. Each
 * registers and opens its settings screen through an ActivityController, so the test can pause and
 * stop it and later resume it. Pictures are added to the verification grid with pick, which
 * answers the album picker, and shoot, which writes the camera's file itself. After submitting,
 * each test checks the server's picture count with certPics and the settings screen's status. pick
 * and shoot both assert that the grid grows by exactly the number of pictures added.
 */
package com.ixlevan.qqq.jobs;

import static com.ixlevan.qqq.AppDriver.answer;
import static com.ixlevan.qqq.AppDriver.photo;
import static com.ixlevan.qqq.AppDriver.popup;
import static com.ixlevan.qqq.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.ixlevan.qqq.AppDriver;
import com.ixlevan.qqq.JobTest;
import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.AuthorizeActivity;
import com.ixlevan.qqq.activity.MyActivity;
import com.ixlevan.qqq.activity.MyOrgActivity;
import com.ixlevan.qqq.activity.NewMainActivity;
import com.ixlevan.qqq.activity.OrgAuthorizeActivity;
import com.ixlevan.qqq.activity.OrgMainActivity;
import com.ixlevan.qqq.activity.OrgSettingActivity;
import com.ixlevan.qqq.activity.PersonalSettingActivity;
import com.ixlevan.qqq.activity.PicSelectActivity;
import com.ixlevan.qqq.application.QQQApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Get verified by photo, as a person and as an organisation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class VerifyTest extends JobTest {

	/** Taps the grid's add tile, picks "from the album" and hands the screen the picker's result. */
	private static void pick(Activity a, String... paths) throws Exception {
		GridView grid = (GridView) a.findViewById(R.id.au_pic_list);
		// The count before adding, so the growth can be checked at the end.
		int shown = grid.getAdapter().getCount();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		popup().findViewById(R.id.pop_select).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(PicSelectActivity.class.getName(), picker.intent.getComponent().getClassName());
		// The paths go back under the picSelected extra, the same key TravelPlanTest uses for
		// covers.
		answer(a, picker.intent, "picSelected", paths);
		// For example, two paths on a grid showing 1 must leave 3.
		assertEquals(shown + paths.length, grid.getAdapter().getCount());
	}

	/** Taps the grid's add tile, picks "take a photo" and lets the camera write its shot. */
	private static void shoot(Activity a) throws Exception {
		GridView grid = (GridView) a.findViewById(R.id.au_pic_list);
		int shown = grid.getAdapter().getCount();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		popup().findViewById(R.id.pop_capture).performClick();
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		// The camera intent's EXTRA_OUTPUT names the file the screen expects, and the test writes
		// the picture there itself.
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		photo(shot, 640, 400, 0xc83228);
		// The result carries no data, so the screen must read the shot from that file.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(shown + 1, grid.getAdapter().getCount());
	}

	/** How many pictures the server holds for the logged-in account's verification. */
	private static int certPics() throws Exception {
		// Counts the comma-separated ids in certPicIds of the first body1 entry of the account's
		// own user info.
		return AppDriver.call(AppDriver.session(), "showUserInfo", "showUserId", AppDriver.me()).getJSONArray("body1").getJSONObject(0).getString("certPicIds").split(",").length;
	}

	@Test
	public void aPersonUploadsAnIdPhotoAndAwaitsReview() throws Exception {
		AppDriver.register("13700004201", "secret42", "认证用户");
		NewMainActivity main = AppDriver.login("13700004201", "secret42");
		main.findViewById(R.id.f_5).performClick();
		MyActivity my = AppDriver.follow(main, 1000);
		my.findViewById(R.id.personalInfo_row).performClick();
		Intent settingsIntent = AppDriver.nextIntent(my);
		// The settings screen is built from the intent that MyActivity started, so its lifecycle
		// can be driven by hand.
		ActivityController<PersonalSettingActivity> settings = Robolectric.buildActivity(PersonalSettingActivity.class, settingsIntent).setup();
		assertTrue(AppDriver.waitFor(() -> text(settings.get(), R.id.cert_val).equals("未认证"), 5000));

		// Pausing and stopping settings stands for leaving it while the verification screen is
		// open.
		settings.pause().stop();
		settings.get().findViewById(R.id.cert_row).performClick();
		AuthorizeActivity auth = AppDriver.follow(settings.get(), 1000);
		// Selects the ID-card category before adding pictures.
		auth.findViewById(R.id.au_cate_sfz).performClick();
		shoot(auth);
		pick(auth, photo("idback.jpg", 640, 400, 0x2878c8));
		auth.findViewById(R.id.save_next).performClick();
		assertTrue(AppDriver.waitFor(auth::isFinishing, 10000));
		assertEquals("上传成功，请等待审核", ShadowToast.getTextOfLatestToast());
		// One shot plus one picked photo gives 2.
		assertEquals(2, certPics());

		// Resuming settings is what lets it show the new status.
		settings.restart().resume();
		assertTrue(AppDriver.waitFor(() -> text(settings.get(), R.id.cert_val).equals("待审核"), 5000));
		// While the review is pending, the verification row no longer responds to taps.
		assertFalse(settings.get().findViewById(R.id.cert_row).isClickable());
		// The application's accreditedInd parameter is updated as well, to P.
		assertEquals("P", QQQApplication.getInstance().appParam.get("accreditedInd"));
	}

	@Test
	public void anOrganisationUploadsItsLicence() throws Exception {
		// registerOrg returns the number the organisation logs in with.
		String number = AppDriver.registerOrg("蓝天导游服务社", "13700004202", "orgpass42");
		OrgMainActivity main = AppDriver.login(number, "orgpass42");
		main.findViewById(R.id.f_5).performClick();
		MyOrgActivity me = AppDriver.follow(main, 1000);
		me.findViewById(R.id.orgInfo_row).performClick();
		ActivityController<OrgSettingActivity> settings = Robolectric.buildActivity(OrgSettingActivity.class, AppDriver.nextIntent(me)).setup();
		assertTrue(AppDriver.waitFor(() -> text(settings.get(), R.id.cert_val).equals("未认证"), 5000));

		settings.pause().stop();
		settings.get().findViewById(R.id.cert_row).performClick();
		OrgAuthorizeActivity auth = AppDriver.follow(settings.get(), 1000);
		auth.findViewById(R.id.h_ok).performClick();
		// Submitting with no pictures is refused with a toast.
		assertEquals("请上传证件照片", ShadowToast.getTextOfLatestToast());
		pick(auth, photo("licence1.jpg", 640, 400, 0x2878c8), photo("licence2.jpg", 640, 400, 0x2878c8));
		shoot(auth);
		auth.findViewById(R.id.h_ok).performClick();
		assertTrue(AppDriver.waitFor(auth::isFinishing, 10000));
		// After submitting, the screen finishes and starts MyOrgActivity.
		assertEquals(MyOrgActivity.class.getName(), AppDriver.nextIntent(auth).getComponent().getClassName());
		// Two picked photos plus one shot give 3.
		assertEquals(3, certPics());

		settings.restart().resume();
		assertTrue(AppDriver.waitFor(() -> text(settings.get(), R.id.cert_val).equals("待审核"), 5000));
		assertFalse(settings.get().findViewById(R.id.cert_row).isClickable());
	}
}
