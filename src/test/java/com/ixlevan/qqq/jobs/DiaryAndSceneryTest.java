/*
 * Runs the diary and scenery-post flows end to end through the real screens, with native graphics
 * and a screen 1600dp high. The helpers build on each other: pickPhotos and pickChengdu answer the
 * started picker and place activities through AppDriver.answer instead of running them, and
 * publish taps OK and waits for the form to close. writeDiary and postScenery reach their forms
 * through myFootprints, and otherViewsScenery has a second user open the first user's post. Checks
 * read what the lists show through shown and shownIn, and assertShows tells downloaded photos
 * apart by their centre pixel.
 */
package com.ixlevan.qqq.jobs;

import static com.ixlevan.qqq.AppDriver.answer;
import static com.ixlevan.qqq.AppDriver.idle;
import static com.ixlevan.qqq.AppDriver.me;
import static com.ixlevan.qqq.AppDriver.photo;
import static com.ixlevan.qqq.AppDriver.popup;
import static com.ixlevan.qqq.AppDriver.session;
import static com.ixlevan.qqq.AppDriver.text;
import static com.ixlevan.qqq.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlevan.qqq.AppDriver;
import com.ixlevan.qqq.JobTest;
import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.*;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.shareActivity.WeiboShareActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Diaries and scenery posts, their photos, reports, shares and help pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1600dp")
public class DiaryAndSceneryTest extends JobTest {

	/**
	 * Each pair of colours differs by at least 240 in summed channel difference (BLUE against
	 * GREEN: 0 + 96 + 144), far above the 40 that assertShows allows.
	 */
	static final int RED = 0xd02020, BLUE = 0x2040d0, GREEN = 0x20a040;

	private static Intent intent(Class<?> screen) {
		return new Intent(RuntimeEnvironment.getApplication(), screen);
	}

	/** Taps an item of the popup on top. */
	private static void tapPopup(int id) {
		popup().findViewById(id).performClick();
		idle();
	}

	/** Taps the grid's add tile, chooses the gallery, and the picker answers with photos (JPEGs of these colours). */
	private static void pickPhotos(Activity host, int gridId, int... colours) throws Exception {
		((AdapterView<?>) host.findViewById(gridId)).performItemClick(null, 0, 0);
		// Position 0 is the add tile. Tapping it opens a popup whose gallery entry starts the
		// picker for a result.
		tapPopup(R.id.pop_select);
		Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
		ArrayList<String> paths = new ArrayList<String>();
		for (int c : colours) {
			// Each colour becomes a file named after its hex value; for example, RED gives
			// d02020.jpg.
			paths.add(photo(Integer.toHexString(c) + ".jpg", 80, 60, c));
		}
		// The paths go back under picSelected, the key the picker itself uses.
		answer(host, pick, "picSelected", paths.toArray(new String[0]));
	}

	/** Taps the place row, and the place screen answers with Chengdu. */
	private static void pickChengdu(Activity host) {
		host.findViewById(R.id.address_select).performClick();
		Intent select = shadowOf(host).getNextStartedActivityForResult().intent;
		// The place arrives as a country-province-city string under placeSelected.
		answer(host, select, "placeSelected", "中国-四川-成都");
	}

	/** Waits until the view shows a picture from the server, and checks it is the photo of that colour. */
	private static void assertShows(View v, int rgb) {
		// Polls for up to 5 s until the view holds a bitmap.
		assertTrue(AppDriver.waitFor(() -> ((ImageView) v).getDrawable() instanceof BitmapDrawable, 5000));
		Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
		// The centre pixel avoids the edges of the picture.
		int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		// The summed absolute channel difference must stay below 40, which allows for JPEG loss.
		// For BLUE (0x2040d0), the expected channels are 32, 64 and 208.
		assertTrue(Math.abs(Color.red(c) - (rgb >> 16)) + Math.abs(Color.green(c) - ((rgb >> 8) & 0xff))
				+ Math.abs(Color.blue(c) - (rgb & 0xff)) < 40);
	}

	/** The views with this id that the list's rows show. */
	private static List<View> shownIn(Activity a, int listId, int id) {
		AdapterView<?> list = (AdapterView<?>) a.findViewById(listId);
		List<View> l = new ArrayList<View>();
		// An AdapterView has children only for rows that are laid out, so rows that are off screen
		// are not counted.
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i).findViewById(id);
			// Rows that lack this id, or hide it, are skipped, so get(0) is the first row that
			// really shows the view.
			if (v != null && v.isShown()) {
				l.add(v);
			}
		}
		return l;
	}

	/** The texts the view shows, each followed by "|". */
	private static String shown(View v) {
		// A hidden view contributes nothing, and neither do its children.
		if (!v.isShown()) {
			return "";
		}
		if (v instanceof TextView) {
			// A TextView showing 成都 gives 成都|.
			return ((TextView) v).getText() + "|";
		}
		StringBuilder sb = new StringBuilder();
		// A view that is neither text nor a group gives an empty string. A group joins its
		// children depth first, in child order.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(shown(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	/** Waits until the list shows s ("|" before and after each text). */
	private static void assertLists(Activity a, int listId, String s) {
		// The result of the wait is ignored. The assert then repeats the check and prints what was
		// shown if it fails. The leading | lets a pattern match the very first text too.
		AppDriver.waitFor(() -> ("|" + shown(a.findViewById(listId))).contains(s), 5000);
		assertTrue(shown(a.findViewById(listId)), ("|" + shown(a.findViewById(listId))).contains(s));
	}

	/** A request as the logged-in user's screens send it; the id it answers. */
	private static String post(String endpoint, String form) throws Exception {
		JSONObject o = new JSONObject(AppDriver.post(endpoint, form + "&" + session()));
		// createPlan replies with planId, while createLushu and createScenery reply with the new
		// record's id in body1.
		return o.has("planId") ? o.getString("planId") : o.getJSONArray("body1").getJSONObject(0).getString("id");
	}

	/** A travel plan through Chengdu for the logged-in user, as the plan screens send it. */
	private static String plan(String name) throws Exception {
		// The name and the city list are URL-encoded because they carry Chinese text and JSON
		// punctuation.
		return post("createPlan", "startDate=2026-12-01&sdVal=N&planName=" + URLEncoder.encode(name, "UTF-8") + "&slogan="
				+ URLEncoder.encode(name, "UTF-8") + "&cities=" + URLEncoder.encode("[{\"country\":\"中国\",\"adminAreaLevel1\":\"四川\",\"adminAreaLevel2\":\"成都\"}]", "UTF-8"));
	}

	/** My page, my footprints (plans and scenery posts). */
	private static MyLushuActivity myFootprints(NewMainActivity main) throws Exception {
		main.findViewById(R.id.f_5).performClick();
		// The footprints row is on My page, so the two screens are followed in turn.
		MyActivity me = AppDriver.follow(main, 1000);
		me.findViewById(R.id.lushu_row).performClick();
		return AppDriver.follow(me, 1000);
	}

	/** Taps OK on a publish form; the form closes on the server's answer. */
	private static void publish(Activity form) {
		form.findViewById(R.id.h_ok).performClick();
		// Allows up to 10 s, because the form closes only after the server answers.
		assertTrue(AppDriver.waitFor(form::isFinishing, 10000));
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
	}

	/** Opens my trip from my footprints and writes a diary entry with photos of these colours; the trip. */
	private static TravelDetailActivity writeDiary(NewMainActivity main, String text, int... colours) throws Exception {
		MyLushuActivity mine = myFootprints(main);
		AdapterView<?> plans = (AdapterView<?>) mine.findViewById(R.id.myls_list);
		// Exactly one plan is expected, so callers make a single plan before writing.
		assertTrue(AppDriver.waitFor(() -> plans.getChildCount() == 1, 5000));
		plans.performItemClick(null, 0, 0);
		TravelDetailActivity trip = AppDriver.follow(mine, 1000);
		// Ensures the trip has loaded before its action is tapped.
		assertTrue(AppDriver.waitFor(() -> text(trip, R.id.actionTxt2).equals("写旅行日记"), 5000));
		trip.findViewById(R.id.actionTxt2).performClick();
		PublishLushuActivity write = AppDriver.follow(trip, 1000);
		type(write, R.id.desc_lushu, text);
		pickChengdu(write);
		type(write, R.id.detail_addr_val, "宽窄巷子");
		pickPhotos(write, R.id.lushu_pic_list, colours);
		publish(write);
		// Taps travel_lushu and idles, so the returned trip shows the list that callers then
		// check.
		trip.findViewById(R.id.travel_lushu).performClick();
		idle();
		return trip;
	}

	/** Publishes a scenery post from the empty scenery page of my footprints. */
	private static void postScenery(NewMainActivity main, String name, int colour) throws Exception {
		MyLushuActivity mine = myFootprints(main);
		mine.findViewById(R.id.myls_scenery).performClick();
		// The prompt appears only while the user has no scenery post, so this helper needs an
		// account without one.
		assertTrue(AppDriver.waitFor(() -> text(mine, R.id.popup_no_data_city2).equals("点这发一篇吧~"), 5000));
		mine.findViewById(R.id.popup_no_data_city2).performClick();
		PublishSceneryActivity post = AppDriver.follow(mine, 1000);
		type(post, R.id.p_title_val, name);
		type(post, R.id.desc_scenery, "傍晚的锦江边");
		post.findViewById(R.id.p_cate_ms).performClick();
		pickChengdu(post);
		type(post, R.id.detail_addr_val, "九眼桥");
		pickPhotos(post, R.id.scenery_pic_list, colour);
		publish(post);
	}

	/** A user posts a scenery post; a second user opens it from the first one's footprints. */
	private static SceneryReplyActivity otherViewsScenery(String mobile, String name, int colour) throws Exception {
		AppDriver.register(mobile, "pwd001", "老街");
		postScenery(AppDriver.login(mobile, "pwd001"), name, colour);
		// Read while still logged in as the poster.
		String owner = me();
		// The viewer's number is the poster's number with 1 appended, so every test gets distinct
		// numbers.
		AppDriver.register(mobile + "1", "pwd001", "路人");
		AppDriver.login(mobile + "1", "pwd001");
		ShowUserInfoActivity profile = AppDriver.open(intent(ShowUserInfoActivity.class).putExtra("showUserId", owner));
		profile.findViewById(R.id.lushu_row).performClick();
		ShowUserLushuActivity theirs = AppDriver.follow(profile, 1000);
		theirs.findViewById(R.id.userls_scenery).performClick();
		AdapterView<?> posts = (AdapterView<?>) theirs.findViewById(R.id.userls_list);
		assertTrue(AppDriver.waitFor(() -> posts.getChildCount() == 1, 5000));
		posts.performItemClick(null, 0, 0);
		SceneryReplyActivity view = AppDriver.follow(theirs, 1000);
		// A new post shows zero likes, and waiting for that text ensures the page has loaded.
		assertLists(view, R.id.s_rpl_content_list, "|0人喜欢|");
		return view;
	}

	/** Writes a comment in the screen's reply box. */
	private static void comment(Activity a, String s) {
		a.findViewById(R.id.reply).performClick();
		// The reply box is the latest dialog shown.
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.content)).setText(s);
		d.findViewById(R.id.popup_confirm).performClick();
	}

	/** Opens the "more" menu and picks share or report. */
	private static void more(Activity a, int item) {
		a.findViewById(R.id.h_func).performClick();
		tapPopup(item);
	}

	@Test
	public void writeADiaryEntryWithPhotosAndAPlace() throws Exception {
		AppDriver.register("13711100001", "diary01", "小游");
		NewMainActivity main = AppDriver.login("13711100001", "diary01");
		plan("成都美食之旅");
		// writeDiary expects exactly the one plan made just before.
		TravelDetailActivity trip = writeDiary(main, "第一天：宽窄巷子", RED, BLUE);
		// The trip's diary shows the entry, its place and the two photos.
		assertLists(trip, R.id.travel_content_list, "|成都||第一天：宽窄巷子|");
		assertShows(shownIn(trip, R.id.travel_content_list, R.id.pic1).get(0), RED);
		assertShows(shownIn(trip, R.id.travel_content_list, R.id.pic2).get(0), BLUE);
	}

	@Test
	public void readADiaryPageLikeItAndComment() throws Exception {
		AppDriver.register("13711100002", "diary02", "阿青");
		NewMainActivity main = AppDriver.login("13711100002", "diary02");
		String planId = plan("川西自驾");
		writeDiary(main, "到了新都桥", GREEN);

		AppDriver.register("13711100003", "diary03", "阿蓝");
		AppDriver.login("13711100003", "diary03");
		TravelDetailActivity trip = AppDriver.open(intent(TravelDetailActivity.class).putExtra("planId", planId));
		assertLists(trip, R.id.travel_content_list, "|到了新都桥|");
		// lushu_right in the first row opens that diary page.
		shownIn(trip, R.id.travel_content_list, R.id.lushu_right).get(0).performClick();
		LushuPageActivity page = AppDriver.follow(trip, 1000);
		// The page puts three spaces between the city and the detailed address.
		assertLists(page, R.id.s_rpl_content_list, "|阿青|成都   宽窄巷子|");
		assertLists(page, R.id.s_rpl_content_list, "|到了新都桥|");
		assertShows(shownIn(page, R.id.s_rpl_content_list, R.id.scenery_i_pic).get(0), GREEN);

		page.findViewById(R.id.goodSec).performClick();
		assertLists(page, R.id.s_rpl_content_list, "|1人喜欢|");
		comment(page, "好美，求攻略");
		// The diary page shows the comment count without brackets, while the scenery page uses
		// them, as in 全部留言(1).
		assertLists(page, R.id.s_rpl_content_list, "|全部留言1|阿蓝|");
		assertLists(page, R.id.s_rpl_content_list, "|好美，求攻略|");
		// The author's row opens the author's profile.
		shownIn(page, R.id.s_rpl_content_list, R.id.people_imgs).get(0).performClick();
		ShowUserInfoActivity author = AppDriver.follow(page, 1000);
		assertTrue(AppDriver.waitFor(() -> text(author, R.id.people_name).equals("阿青"), 5000));
	}

	@Test
	public void publishASceneryPostWithPhotos() throws Exception {
		AppDriver.register("13711100004", "scene04", "摄影师");
		NewMainActivity main = AppDriver.login("13711100004", "scene04");
		postScenery(main, "锦江夜色", BLUE);
		// My footprints list the post with its photo; it opens with its text, place and only that photo.
		MyLushuActivity mine = myFootprints(main);
		mine.findViewById(R.id.myls_scenery).performClick();
		assertLists(mine, R.id.myls_list, "|锦江夜色|");
		assertShows(shownIn(mine, R.id.myls_list, R.id.pic).get(0), BLUE);
		((AdapterView<?>) mine.findViewById(R.id.myls_list)).performItemClick(null, 0, 0);
		SceneryReplyActivity view = AppDriver.follow(mine, 1000);
		assertLists(view, R.id.s_rpl_content_list, "|成都   九眼桥|");
		assertLists(view, R.id.s_rpl_content_list, "|傍晚的锦江边|");
		assertEquals("锦江夜色", text(view, R.id.h_txt));
		assertEquals(1, shownIn(view, R.id.s_rpl_content_list, R.id.scenery_i_pic).size());
		assertShows(shownIn(view, R.id.s_rpl_content_list, R.id.scenery_i_pic).get(0), BLUE);
	}

	@Test
	public void theMainBarPublishesADiaryEntryOrASceneryPost() throws Exception {
		AppDriver.register("13711100005", "pub05", "背包客");
		AppDriver.login("13711100005", "pub05");
		String planId = plan("成都三日");
		// Back on the main screen, once its home page has named my plan, publishing carries it.
		NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
		// An array, so that the lambda can keep the last intent it saw.
		Intent[] publish = new Intent[1];
		assertTrue(AppDriver.waitFor(() -> {
			main.findViewById(R.id.f_3).performClick();
			// Taps publish again and again until the started intent carries the plan id. The home
			// page fills that id in only once it has named the plan.
			return planId.equals((publish[0] = AppDriver.nextIntent(main)).getStringExtra("planId"));
		}, 5000));
		ActivityController<PublishTypeActivity> host = Robolectric.buildActivity(PublishTypeActivity.class, publish[0]).setup();
		PublishTypeActivity diary = host.get();
		diary.findViewById(R.id.travel_lushu).performClick();
		idle();
		assertEquals("写游记", text(diary, R.id.h_txt));
		type(diary, R.id.desc_lushu, "春熙路的夜");
		host.pause().stop(); // the place screen covers it, as on a phone, and hands its answer back
		pickChengdu(diary);
		host.restart().resume();
		pickPhotos(diary, R.id.lushu_pic_list, RED);
		publish(diary);

		// The same intent opens a second copy of the screen for the scenery form.
		PublishTypeActivity scenery = AppDriver.open(publish[0]);
		scenery.findViewById(R.id.scenery_txt).performClick();
		idle();
		type(scenery, R.id.p_title_val, "太古里");
		type(scenery, R.id.desc_scenery, "周末的人潮");
		pickChengdu(scenery);
		pickPhotos(scenery, R.id.scenery_pic_list, GREEN);
		publish(scenery);

		// The diary entry went to my plan; the post is among my scenery posts.
		TravelDetailActivity trip = AppDriver.open(intent(TravelDetailActivity.class).putExtra("planId", planId));
		assertLists(trip, R.id.travel_content_list, "|春熙路的夜|");
		assertShows(shownIn(trip, R.id.travel_content_list, R.id.pic1).get(0), RED);
		MyLushuActivity mine = myFootprints(main);
		mine.findViewById(R.id.myls_scenery).performClick();
		assertLists(mine, R.id.myls_list, "|太古里|");
		assertShows(shownIn(mine, R.id.myls_list, R.id.pic).get(0), GREEN);
	}

	@Test
	public void viewASceneryPostLikeItAndComment() throws Exception {
		SceneryReplyActivity view = otherViewsScenery("1371110006", "望江楼", GREEN);
		assertEquals("望江楼", text(view, R.id.h_txt));
		assertLists(view, R.id.s_rpl_content_list, "|老街|成都   九眼桥|");
		assertShows(shownIn(view, R.id.s_rpl_content_list, R.id.scenery_i_pic).get(0), GREEN);
		view.findViewById(R.id.goodSec).performClick();
		assertLists(view, R.id.s_rpl_content_list, "|1人喜欢|");
		comment(view, "明天就去");
		assertLists(view, R.id.s_rpl_content_list, "|全部留言(1)|路人|");
		assertLists(view, R.id.s_rpl_content_list, "|明天就去|");
	}

	@Test
	public void reportAPostFromItsMoreMenu() throws Exception {
		SceneryReplyActivity view = otherViewsScenery("1371110008", "广告贴", RED);
		more(view, R.id.f_expose);
		ExposeActivity report = AppDriver.follow(view, 1000);
		AdapterView<?> reasons = (AdapterView<?>) report.findViewById(R.id.type_list);
		// Eight reasons are listed, and the fifth one is picked.
		assertTrue(AppDriver.waitFor(() -> reasons.getChildCount() == 8, 5000));
		reasons.getChildAt(4).findViewById(R.id.rbtn).performClick();
		report.findViewById(R.id.h_ok).performClick();
		assertTrue(AppDriver.waitFor(report::isFinishing, 5000));
		assertEquals("举报成功，我们会尽快核实", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareAPostToWeChatQQAndWeibo() throws Exception {
		SceneryReplyActivity view = otherViewsScenery("1371110010", "熊猫基地", BLUE);
		assertShows(shownIn(view, R.id.s_rpl_content_list, R.id.scenery_i_pic).get(0), BLUE);
		// WeChat friends and Moments: WeChat answers the app's WXEntryActivity, which closes.
		for (int target : new int[] { R.id.popup_weixin, R.id.popup_wxquan }) {
			more(view, R.id.f_share);
			tapPopup(target);
			// The activity opened by the share popup has already closed.
			assertTrue(AppDriver.follow(view, 1000).isFinishing());
			// This activity is taken from the application shadow rather than from the post screen.
			assertTrue(AppDriver.open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).isFinishing());
		}
		// QQ and Qzone: QQ returns to the share screen, which closes.
		for (int target : new int[] { R.id.popup_qq, R.id.popup_qqzone }) {
			more(view, R.id.f_share);
			tapPopup(target);
			Activity qq = AppDriver.follow(view, 1000);
			// The QQ share screen closes on its own once the share reports success.
			assertTrue(AppDriver.waitFor(qq::isFinishing, 5000));
			assertEquals("分享成功！", ShadowToast.getTextOfLatestToast());
		}
		// Weibo answers the share screen with a new intent.
		more(view, R.id.f_share);
		tapPopup(R.id.popup_sina);
		ActivityController<WeiboShareActivity> weibo = Robolectric.buildActivity(WeiboShareActivity.class, AppDriver.nextIntent(view)).setup();
		Intent[] back = new Intent[1];
		// Polls until the Weibo screen starts an activity, then feeds that intent back through
		// newIntent.
		assertTrue(AppDriver.waitFor(() -> (back[0] = AppDriver.nextIntent(weibo.get())) != null, 5000));
		weibo.newIntent(back[0]);
		assertTrue(weibo.get().isFinishing());
		assertEquals("分享成功!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void myTripsAndSceneryPostsAndAnotherUsers() throws Exception {
		AppDriver.register("13711100012", "mine12", "旅人甲");
		NewMainActivity main = AppDriver.login("13711100012", "mine12");
		String owner = me();
		plan("青城山徒步");
		postScenery(main, "都江堰", GREEN);
		MyLushuActivity mine = myFootprints(main);
		assertEquals("我的足迹", text(mine, R.id.h_txt));
		assertLists(mine, R.id.myls_list, "|青城山徒步|");
		mine.findViewById(R.id.myls_scenery).performClick();
		assertLists(mine, R.id.myls_list, "|都江堰|");

		AppDriver.register("13711100013", "look13", "旅人乙");
		AppDriver.login("13711100013", "look13");
		ShowUserInfoActivity profile = AppDriver.open(intent(ShowUserInfoActivity.class).putExtra("showUserId", owner));
		profile.findViewById(R.id.lushu_row).performClick();
		ShowUserLushuActivity theirs = AppDriver.follow(profile, 1000);
		assertLists(theirs, R.id.userls_list, "|青城山徒步|");
		theirs.findViewById(R.id.userls_scenery).performClick();
		assertLists(theirs, R.id.userls_list, "|都江堰|");
		theirs.findViewById(R.id.userls_plan).performClick();
		assertLists(theirs, R.id.userls_list, "|青城山徒步|");
		((AdapterView<?>) theirs.findViewById(R.id.userls_list)).performItemClick(null, 0, 0);
		// Only the started intent is checked; the trip screen is never opened.
		assertEquals(TravelDetailActivity.class.getName(), AppDriver.nextIntent(theirs).getComponent().getClassName());
	}

	@Test
	public void viewPhotosFullScreen() throws Exception {
		AppDriver.register("13711100014", "photo14", "拍客");
		NewMainActivity main = AppDriver.login("13711100014", "photo14");
		plan("稻城亚丁");
		TravelDetailActivity trip = writeDiary(main, "牛奶海", RED, BLUE);
		// A diary photo opens the pager over all the diary's photos, on the one tapped.
		assertLists(trip, R.id.travel_content_list, "|牛奶海|");
		shownIn(trip, R.id.travel_content_list, R.id.pic2).get(0).performClick();
		LargeImageActivity pager = AppDriver.follow(trip, 1000);
		// pic2 is the second photo, so the pager opens on 2 of 2.
		assertEquals("2/2", text(pager, R.id.h_txt));
		assertEquals(2, ((ViewPager) pager.findViewById(R.id.li_pics)).getAdapter().getCount());
		// A photo on the diary page opens alone, full screen; a tap closes it.
		shownIn(trip, R.id.travel_content_list, R.id.lushu_right).get(0).performClick();
		LushuPageActivity page = AppDriver.follow(trip, 1000);
		// Both photos must be showing before the second one is tapped.
		assertTrue(AppDriver.waitFor(() -> shownIn(page, R.id.s_rpl_content_list, R.id.scenery_i_pic).size() == 2, 5000));
		shownIn(page, R.id.s_rpl_content_list, R.id.scenery_i_pic).get(1).performClick();
		FullPicActivity full = AppDriver.follow(page, 1000);
		assertShows(full.findViewById(R.id.fullpic), BLUE);
		full.findViewById(R.id.fullpic).performClick();
		assertTrue(full.isFinishing());
	}

	@Test
	public void helpAndPolicyPages() throws Exception {
		AppDriver.register("13711100015", "help15", "新手");
		NewMainActivity main = AppDriver.login("13711100015", "help15");
		main.findViewById(R.id.f_5).performClick();
		MyActivity me = AppDriver.follow(main, 1000);
		me.findViewById(R.id.active_desc).performClick();
		WebViewActivity help = AppDriver.follow(me, 1000);
		assertEquals("活跃度积分说明", text(help, R.id.h_txt));
		assertEquals(AppContext.URL_Host_Html + "html/QQQActiveLevel.html", shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
		// The crowdfunding policy: agreeing needs the box ticked.
		QQQCrowdfundingPolicyActivity policy = AppDriver.open(intent(QQQCrowdfundingPolicyActivity.class));
		assertEquals(AppContext.URL_Host_Html + "html/QQQCrowdfundingPolicy.html", shadowOf((WebView) policy.findViewById(R.id.cf_webview)).getLastLoadedUrl());
		// Agreeing is refused after the first tap, so the box starts ticked: the first tap unticks
		// it and the second ticks it again.
		policy.findViewById(R.id.cf_check).performClick();
		policy.findViewById(R.id.cf_btn_agree).performClick();
		assertFalse(policy.isFinishing());
		policy.findViewById(R.id.cf_check).performClick();
		policy.findViewById(R.id.cf_btn_agree).performClick();
		assertTrue(policy.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(policy).getResultCode());
	}

	@Test
	public void aPostNeedsTextAndPhotos() throws Exception {
		AppDriver.register("13711100016", "check16", "细心人");
		AppDriver.login("13711100016", "check16");
		Activity diary = AppDriver.open(intent(PublishLushuActivity.class).putExtra("planId", plan("检查")));
		Activity scenery = AppDriver.open(intent(PublishSceneryActivity.class));
		PublishTypeActivity bar = AppDriver.open(intent(PublishTypeActivity.class));
		bar.findViewById(R.id.scenery_txt).performClick();
		idle();
		// Triples of form, the field to fill before tapping OK (0 for none), and the expected
		// toast. Filled fields stay filled, so each step reaches the next missing input. For
		// example, the scenery form asks for a title, then for content, then for photos.
		Object[] checks = { diary, 0, "请输入些内容", diary, R.id.desc_lushu, "请选择一些图片",
				scenery, 0, "请输入标题", scenery, R.id.p_title_val, "请输入些内容", scenery, R.id.desc_scenery, "请选择一些图片",
				bar, 0, "请输入名称", bar, R.id.p_title_val, "请输入些内容", bar, R.id.desc_scenery, "请选择一些图片" };
		for (int i = 0; i < checks.length; i += 3) {
			Activity form = (Activity) checks[i];
			if ((Integer) checks[i + 1] != 0) {
				type(form, (Integer) checks[i + 1], "有字");
			}
			form.findViewById(R.id.h_ok).performClick();
			idle();
			assertEquals(checks[i + 2], ShadowToast.getTextOfLatestToast());
			assertFalse(form.isFinishing());
		}
	}

	@Test
	public void anEmptyCommentIsNotPostedAndAPostIsLikedOnce() throws Exception {
		AppDriver.register("13711100017", "check17", "作者");
		AppDriver.login("13711100017", "check17");
		String planId = plan("检查点赞");
		// Both records are made straight through the server, without the forms.
		String pageId = post("createLushu", "desc=abc&toPlanId=" + planId);
		String sceneryId = post("createScenery", "name=abc&desc=abc");
		// The author can't like their own diary page.
		Intent diary = intent(LushuPageActivity.class).putExtra("id", pageId).putExtra("pageIds", pageId + ",")
				.putExtra("planId", planId).putExtra("planName", "检查点赞");
		// Opened by the author of the diary page.
		LushuPageActivity own = AppDriver.open(diary);
		assertLists(own, R.id.s_rpl_content_list, "|0人喜欢|");
		own.findViewById(R.id.goodSec).performClick();
		// The author's own like is refused with the same message as a second like.
		assertEquals("您已经踩过了...", ShadowToast.getTextOfLatestToast());

		AppDriver.register("13711100018", "check18", "读者");
		AppDriver.login("13711100018", "check18");
		SceneryReplyActivity view = AppDriver.open(intent(SceneryReplyActivity.class).putExtra("id", sceneryId));
		assertLists(view, R.id.s_rpl_content_list, "|0人喜欢|");
		// An empty comment is submitted, and the comment count below stays at zero.
		comment(view, "");
		view.findViewById(R.id.goodSec).performClick();
		assertLists(view, R.id.s_rpl_content_list, "|1人喜欢|全部留言(0)|");
		view.findViewById(R.id.goodSec).performClick();
		assertEquals("您已经踩过了...", ShadowToast.getTextOfLatestToast());
		// Reopened as the reader, who is allowed to like the page that its author could not.
		LushuPageActivity page = AppDriver.open(diary);
		assertLists(page, R.id.s_rpl_content_list, "|0人喜欢|");
		comment(page, "");
		page.findViewById(R.id.goodSec).performClick();
		assertLists(page, R.id.s_rpl_content_list, "|1人喜欢|全部留言0|");
	}

	@Test
	public void aReportNeedsAReason() throws Exception {
		AppDriver.register("13711100019", "check19", "举报人");
		AppDriver.login("13711100019", "check19");
		ExposeActivity report = AppDriver.open(intent(ExposeActivity.class).putExtra("type", AppContext.Type_Scenery)
				.putExtra("recordId", "1").putExtra("subDetailId", ""));
		// With no reason chosen, OK neither closes the screen nor shows a toast.
		report.findViewById(R.id.h_ok).performClick();
		idle();
		assertFalse(report.isFinishing());
		assertNull(ShadowToast.getTextOfLatestToast());
		// "Other" asks for a description; any other reason hides it.
		AdapterView<?> reasons = (AdapterView<?>) report.findViewById(R.id.type_list);
		assertTrue(AppDriver.waitFor(() -> reasons.getChildCount() == 8, 5000));
		// The last of the eight reasons shows the description field.
		reasons.getChildAt(7).findViewById(R.id.rbtn).performClick();
		idle();
		assertEquals(View.VISIBLE, report.findViewById(R.id.expose_desc).getVisibility());
		reasons.getChildAt(0).findViewById(R.id.rbtn).performClick();
		idle();
		assertEquals(View.INVISIBLE, report.findViewById(R.id.expose_desc).getVisibility());
	}
}
