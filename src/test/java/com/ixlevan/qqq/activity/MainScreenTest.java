package com.ixlevan.qqq.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ixlevan.qqq.AppDriver;
import com.ixlevan.qqq.JobTest;
import com.ixlevan.qqq.R;
import com.ixlevan.qqq.fragment.CityInfoFragment;
import com.ixlevan.qqq.fragment.RecommandTravelFragment;
import com.ixlevan.qqq.view.NoPreloadViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The app's start and the personal account's main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends JobTest {

	@Test
	public void aNewInstallStartsOnTheLoginScreen() throws Exception {
		ActivityController<AutoLoginActivity> c = Robolectric.buildActivity(AutoLoginActivity.class).setup();
		c.windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Activity next = AppDriver.follow(c.get(), 5000);
		assertTrue(next instanceof LoginOrRegisterActivity);
	}

	@Test
	public void loginOpensTheHomePageAndTheBarSwitchesPages() throws Exception {
		AppDriver.register("13900000001", "secret1", "小明");
		NewMainActivity main = AppDriver.login("13900000001", "secret1");
		NoPreloadViewPager vp = (NoPreloadViewPager) main.findViewById(R.id.mainpage);
		assertEquals(0, vp.getCurrentItem());
		assertTrue(main.fragList.get(0) instanceof RecommandTravelFragment);

		main.findViewById(R.id.localres).performClick();
		assertEquals(1, vp.getCurrentItem());
		assertTrue(main.fragList.get(1) instanceof CityInfoFragment);
		main.findViewById(R.id.f_1).performClick();
		assertEquals(0, vp.getCurrentItem());

		main.findViewById(R.id.f_5).performClick();
		assertEquals(MyActivity.class.getName(), AppDriver.nextIntent(main).getComponent().getClassName());
		main.findViewById(R.id.f_4).performClick();
		assertEquals(MessageActivity.class.getName(), AppDriver.nextIntent(main).getComponent().getClassName());
	}

	@Test
	public void fragInd2LandsOnTheLocalResourcePage() throws Exception {
		AppDriver.register("13900000002", "secret2", "小红");
		AppDriver.login("13900000002", "secret2");
		NewMainActivity.fragInd = "2";
		NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
		assertEquals(1, ((NoPreloadViewPager) main.findViewById(R.id.mainpage)).getCurrentItem());
		assertEquals("", NewMainActivity.fragInd);
	}
}
