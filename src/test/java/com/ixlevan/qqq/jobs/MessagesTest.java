/*
 * Robolectric tests of the messaging screens, with several accounts talking to the server. Each
 * test first builds server state through `as(...)` calls: accounts, plans, friend and join
 * applies, and messages. Then it logs an account in and drives the real screens: the main screen's
 * marks, the `MessageActivity` tabs, the chat screens and the notifications. Activities that a
 * screen starts are not launched on their own, so the tests build them from `AppDriver.nextIntent`
 * or `AppDriver.follow`. Since the screens poll on timers, every check runs through `until` or
 * `pass`, which move the main looper's clock forward.
 */
package com.ixlevan.qqq.jobs;

import static com.ixlevan.qqq.AppDriver.as;
import static com.ixlevan.qqq.AppDriver.enc;
import static com.ixlevan.qqq.AppDriver.hub;
import static com.ixlevan.qqq.AppDriver.login;
import static com.ixlevan.qqq.AppDriver.person;
import static com.ixlevan.qqq.AppDriver.row;
import static com.ixlevan.qqq.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevan.qqq.AppDriver;
import com.ixlevan.qqq.JobTest;
import com.ixlevan.qqq.R;
import com.ixlevan.qqq.activity.ChatActivity;
import com.ixlevan.qqq.activity.GroupChatActivity;
import com.ixlevan.qqq.activity.LoginOrRegisterActivity;
import com.ixlevan.qqq.activity.MessageActivity;
import com.ixlevan.qqq.activity.MyActivity;
import com.ixlevan.qqq.activity.NewMainActivity;
import com.ixlevan.qqq.activity.ShowUserInfoActivity;
import com.ixlevan.qqq.activity.TravelDetailActivity;
import com.ixlevan.qqq.service.NewMessageCheckService;
import com.ixlevan.qqq.view.NoPreloadViewPager;
import com.ixlevan.qqq.view.SlideCutListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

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

/** Requests, the messages hub, notifications, chat and group chat, with two accounts. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends JobTest {

	/**
	 * One account adds another from its profile screen and a note dialog. The receiver sees one
	 * request row and accepts it, and the new friend then appears on its friends tab. When the
	 * sender deletes the friendship through the server, the open list drops the friend without any
	 * user action.
	 */
	@Test
	public void aFriendRequestIsAcceptedOnTheRequestsTab() throws Exception {
		String[] b = person("13713100012", "阿宝");
		String[] a = person("13713100011", "阿杰");
		ShowUserInfoActivity info = AppDriver.open(new Intent(RuntimeEnvironment.getApplication(), ShowUserInfoActivity.class)
				.putExtra("showUserId", b[0]));
		// The profile loads its state asynchronously, so the test waits for the add label before
		// it clicks.
		waitText(info, R.id.action_txt1, "加好友");
		info.findViewById(R.id.action1).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.content)).setText("一起玩吧");
		ShadowDialog.getLatestDialog().findViewById(R.id.popup_confirm).performClick();
		// The label changes only after the server has taken the apply, so the request exists
		// before `b` logs in.
		waitText(info, R.id.action_txt1, "已申请好友");

		NewMainActivity main = login("13713100012");
		assertTrue(mark(main));
		MessageActivity hub = hub(main);
		assertTrue(until(() -> hub.findViewById(R.id.request_red).getVisibility() == View.VISIBLE));
		// This waits until the list holds exactly one row, so a stray or duplicate request would
		// fail here.
		SlideCutListView requests = requests(hub, 1);
		View row = row(requests, 0);
		// The expected content is the bracketed kind, two spaces, then the note the dialog sent.
		assertEquals("[加好友]  一起玩吧", text(row, R.id.content));
		assertEquals("阿杰", text(row, R.id.people_name));
		row.findViewById(R.id.af_agree).performClick();
		// Row 0 is fetched again on every poll rather than reusing `row`, so the check reads the
		// adapter's current state.
		assertTrue(until(() -> row(requests, 0).findViewById(R.id.agreetxt).getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, row(requests, 0).findViewById(R.id.af_agree).getVisibility());

		hub.findViewById(R.id.msg_friends).performClick();
		ListView friends = (ListView) page(hub, 0).findViewById(R.id.trvl_list);
		assertTrue(until(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 1));
		assertEquals("阿杰", text(row(friends, 0), R.id.friend_name));
		as(a, "deleteFriend", "showUserId=" + b[0]);
		// No click happens between these lines, so the count can only reach zero through the
		// friends page polling the server.
		assertTrue(until(() -> friends.getAdapter().getCount() == 0));
	}

	/**
	 * The plan owner gets three requests, created in the order join, friend, friend. The list
	 * shows them newest first: for example, the third account's request, created last, is row 0
	 * and the join is row 2. Answered rows stay visible with their result until swiped. After a
	 * new login only the unanswered request is listed, and swiping it away clears the server's
	 * pending list too.
	 */
	@Test
	public void answeredRequestsLeaveTheListAndASwipeDeletesOne() throws Exception {
		String[] b = person("13713100022", "老板");
		String plan = plan(b, "一起去拉萨");
		String[] a = person("13713100021", "小甲");
		as(a, "applyJoinPlan", "planId=" + plan + "&note=" + enc("带我去"));
		as(a, "createUserApply", "targetUserId=" + b[0] + "&type=0020&targetId=&note=" + enc("交个朋友"));
		String[] c = person("13713100023", "小丙");
		as(c, "createUserApply", "targetUserId=" + b[0] + "&type=0020&targetId=&note=" + enc("我是小丙"));

		MessageActivity hub = hub(login("13713100022"));
		SlideCutListView requests = requests(hub, 3);
		assertEquals(Arrays.asList("[加好友]  我是小丙", "[加好友]  交个朋友", "[加入旅程]  带我去"), texts(requests, R.id.content));
		// Row 2 is the join apply and row 1 is `a`'s friend apply, following the newest-first
		// order checked above.
		row(requests, 2).findViewById(R.id.af_agree).performClick();
		row(requests, 1).findViewById(R.id.af_disagree).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.content)).setText("不认识");
		ShadowDialog.getLatestDialog().findViewById(R.id.popup_confirm).performClick();
		assertTrue(until(() -> row(requests, 1).findViewById(R.id.disagreetxt).getVisibility() == View.VISIBLE
				&& row(requests, 2).findViewById(R.id.agreetxt).getVisibility() == View.VISIBLE));
		// The answered join row is swiped, and only that row leaves the list.
		swipe(requests, 2);
		assertEquals(Arrays.asList("[加好友]  我是小丙", "[加好友]  交个朋友"), texts(requests, R.id.content));

		hub.finish();
		// Finishing the hub and logging in again makes the list load from the server, which no
		// longer returns answered requests.
		MessageActivity again = hub(login("13713100022"));
		SlideCutListView left = requests(again, 1);
		assertEquals("[加好友]  我是小丙", text(row(left, 0), R.id.content));
		swipe(left, 0);
		assertEquals(0, left.getAdapter().getCount());
		// `pending` returns -1 when the call fails, so `until` keeps polling instead of throwing.
		assertTrue(until(() -> pending(b) == 0));
		// After one accepted join, the plan detail reports a team size of "2".
		assertEquals("2", new JSONObject(as(b, "getTravelDetail", "planId=" + plan)).getJSONArray("body1").getJSONObject(0)
				.getString("teamSize"));
	}

	/**
	 * Before the hub opens, `b` holds an unread chat from `a`, a friend request from `c`, and
	 * whatever notification the earlier accepted friendship produced. The test checks which marks
	 * and dots show. It then reads the chat, answers the request and views the system tab, after
	 * which the main mark must be off. A new message followed by the hub regaining focus must
	 * bring a dot back.
	 */
	@Test
	public void theMainMarkAndTheHubDotsTellWhatIsNew() throws Exception {
		String[] a = person("13713100031", "甲方");
		String[] b = person("13713100032", "乙方");
		friends(b, a);
		as(a, "sendMsg", "toUserId=" + b[0] + "&content=" + enc("在吗") + "&chatNow=Y");
		String[] c = person("13713100033", "丙方");
		as(c, "createUserApply", "targetUserId=" + b[0] + "&type=0020&targetId=&note=");

		NewMainActivity main = login("13713100032");
		assertTrue(mark(main));
		assertEquals(View.VISIBLE, main.findViewById(R.id.newscoming).getVisibility());
		MessageActivity hub = hub(main);
		assertTrue(until(() -> hub.findViewById(R.id.system_red).getVisibility() == View.VISIBLE));
		assertEquals(View.VISIBLE, hub.findViewById(R.id.request_red).getVisibility());
		// The friends tab dot stays invisible even though the friend's own row shows its point at
		// the next check.
		assertEquals(View.INVISIBLE, hub.findViewById(R.id.group_red).getVisibility());
		assertEquals(View.INVISIBLE, hub.findViewById(R.id.friend_red).getVisibility());
		ListView friends = (ListView) page(hub, 0).findViewById(R.id.trvl_list);
		assertTrue(until(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 1));
		assertEquals(View.VISIBLE, row(friends, 0).findViewById(R.id.friend_redpoint).getVisibility());

		// the chat read, the request answered and the notification seen, nothing is new any more
		row(friends, 0).findViewById(R.id.friend_right).performClick();
		// The chat screen is built from the intent the hub started, because Robolectric does not
		// launch it.
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, AppDriver.nextIntent(hub)).setup();
		assertTrue(until(() -> texts(chatList(chat.get()), R.id.tv_chatcontent).equals(Arrays.asList("在吗"))));
		// The chat is destroyed so it no longer polls while the rest of the test runs.
		chat.pause().stop().destroy();
		hub.findViewById(R.id.msg_request).performClick();
		row(requests(hub, 1), 0).findViewById(R.id.af_agree).performClick();
		hub.findViewById(R.id.msg_system).performClick();
		ListView sys = (ListView) page(hub, 3).findViewById(R.id.trvl_list);
		assertTrue(until(() -> sys.getAdapter() != null && sys.getAdapter().getCount() == 1));
		assertTrue(until(() -> pending(b) == 0));
		// A fresh main screen is built because its resume starts the check service that `mark`
		// runs.
		assertTrue(!mark(Robolectric.buildActivity(NewMainActivity.class).setup().get()));

		// the open hub asks again while it has the focus
		as(a, "sendMsg", "toUserId=" + b[0] + "&content=" + enc("回个话") + "&chatNow=Y");
		// By now the hub's current tab is the system tab. No tab is clicked, so the dot can only
		// come from the refresh this focus call starts.
		hub.onWindowFocusChanged(true);
		assertTrue(until(() -> hub.findViewById(R.id.friend_red).getVisibility() == View.VISIBLE));
	}

	/**
	 * `b` answers two applies from `a` directly on the server. The apply whose type is 0020 gets
	 * type F with a note, and every other apply gets type Y. `a` then sees two notifications.
	 * Opening one reveals its actions, and viewing each one opens the screen it tells of. Deleting
	 * one leaves only the other.
	 */
	@Test
	public void aNotificationOpensWhatItTellsOfAndIsDeletedAndOnceReadIsNotUnread() throws Exception {
		String[] b = person("13713100042", "领队");
		String plan = plan(b, "稻城亚丁");
		String[] a = person("13713100041", "队员");
		as(a, "applyJoinPlan", "planId=" + plan + "&note=");
		as(a, "createUserApply", "targetUserId=" + b[0] + "&type=0020&targetId=&note=");
		for (JSONObject ap : rows(as(b, "getUserApplyList", "type=&targetUserId=" + b[0]))) {
			boolean friend = "0020".equals(ap.getString("applyType"));
			as(b, "processUserApply", "applyId=" + ap.getString("id") + "&type=" + (friend ? "F" : "Y") + "&note="
					+ enc(friend ? "下次吧" : ""));
		}

		NewMainActivity main = login("13713100041");
		assertTrue(mark(main));
		MessageActivity hub = hub(main);
		hub.findViewById(R.id.msg_system).performClick();
		ListView sys = (ListView) page(hub, 3).findViewById(R.id.trvl_list);
		assertTrue(until(() -> sys.getAdapter() != null && sys.getAdapter().getCount() == 2));
		List<String> shown = texts(sys, R.id.content);
		assertTrue(shown.contains("领队拒绝了您的好友申请：下次吧"));
		assertTrue(shown.contains("领队同意了您的加入旅程的申请"));
		// The two notifications can come back in either order, so the join one is found by its
		// text.
		int joined = shown.indexOf("领队同意了您的加入旅程的申请");
		View item = row(sys, joined);
		item.findViewById(R.id.sysmsg_detail).performClick();
		assertEquals(View.VISIBLE, item.findViewById(R.id.action).getVisibility());
		item.findViewById(R.id.action_view).performClick();
		Intent open = AppDriver.nextIntent(hub);
		assertEquals(TravelDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(plan, open.getStringExtra("planId"));
		// With exactly two rows, `1 - joined` is the other index: 0 maps to 1 and 1 maps to 0.
		row(sys, 1 - joined).findViewById(R.id.action_view).performClick();
		open = AppDriver.nextIntent(hub);
		assertEquals(ShowUserInfoActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(b[0], open.getStringExtra("showUserId"));

		// Once the notifications have been viewed, the main mark must be off.
		assertTrue(!mark(Robolectric.buildActivity(NewMainActivity.class).setup().get()));
		row(sys, 1 - joined).findViewById(R.id.action_del).performClick();
		assertTrue(until(() -> sys.getAdapter().getCount() == 1
				&& texts(sys, R.id.content).equals(Arrays.asList("领队同意了您的加入旅程的申请"))));
	}

	/**
	 * A chat between two friends is checked from both sides. Each side's own message carries type
	 * "1" and the other side's carries type "0". A message sent through the server while the chat
	 * is open is appended once, after the earlier two, and never repeated.
	 */
	@Test
	public void aMessageSentByOneIsShownToTheOtherInOrderWithoutRepeats() throws Exception {
		String[] a = person("13713100051", "东东");
		String[] b = person("13713100052", "西西");
		// `a` asks and `b` accepts, so each one finds the other on its friends tab.
		friends(a, b);

		ChatActivity chat = chatWith(login("13713100051"), "西西");
		assertEquals("西西", text(chat, R.id.h_txt));
		send(chat, "你好，西西");
		assertTrue(until(() -> texts(chatList(chat), R.id.tv_chatcontent).equals(Arrays.asList("你好，西西"))));
		assertEquals("1", item(chatList(chat), 0).getString("type"));
		chat.finish();

		NewMainActivity main = login("13713100052");
		assertTrue(mark(main));
		ChatActivity theirs = chatWith(main, "东东");
		assertTrue(until(() -> texts(chatList(theirs), R.id.tv_chatcontent).equals(Arrays.asList("你好，西西"))));
		assertEquals("0", item(chatList(theirs), 0).getString("type"));
		send(theirs, "你好");
		assertTrue(until(() -> texts(chatList(theirs), R.id.tv_chatcontent).equals(Arrays.asList("你好，西西", "你好"))));
		as(a, "sendMsg", "toUserId=" + b[0] + "&content=" + enc("晚上见") + "&chatNow=Y");
		// A fixed ten seconds of polls is used instead of `until`, because the test must show that
		// later polls add no duplicate.
		pass(10);
		assertEquals(Arrays.asList("你好，西西", "你好", "晚上见"), texts(chatList(theirs), R.id.tv_chatcontent));
	}

	/**
	 * A trip's member posts in the group chat. `getGroupChatMaxId` for that plan must then equal
	 * the id of the posted message. After the member logs out, the plan owner sees the group dot,
	 * reads the message with the sender's name, and replies. Restarting the chat and polling for
	 * ten seconds repeats nothing. Back on the hub, the group's point is cleared and the main mark
	 * is off.
	 */
	@Test
	public void aTripTeamChatsTheLastSeenIsKeptAndAReturnRepeatsNothing() throws Exception {
		String[] b = person("13713100062", "队长");
		String plan = plan(b, "川藏线");
		String[] a = person("13713100061", "队友");
		as(a, "applyJoinPlan", "planId=" + plan + "&note=");
		// `b` holds exactly one apply here, so the first row is accepted.
		as(b, "processUserApply", "applyId=" + rows(as(b, "getUserApplyList", "type=&targetUserId=" + b[0])).get(0).getString("id")
				+ "&type=Y&note=");

		NewMainActivity mainA = login("13713100061");
		// The member's group row is expected to have no news point.
		ActivityController<GroupChatActivity> mine = groupChat(hub(mainA), "川藏线", false);
		GroupChatActivity chat = mine.get();
		send(chat, "出发了");
		assertTrue(until(() -> texts(chatList(chat), R.id.tv_chatcontent).equals(Arrays.asList("出发了"))));
		assertEquals(item(chatList(chat), 0).getString("id"), chat.getGroupChatMaxId(plan, "0009"));
		mine.pause().stop().destroy();
		logout(mainA);

		NewMainActivity main = login("13713100062");
		assertTrue(mark(main));
		main.findViewById(R.id.f_4).performClick();
		// Tapping `f_4` only records the hub intent, so the hub is built here and kept as a
		// controller to pause and resume later.
		ActivityController<MessageActivity> hubs = Robolectric.buildActivity(MessageActivity.class, AppDriver.nextIntent(main)).setup();
		MessageActivity hub = hubs.get();
		assertTrue(until(() -> hub.findViewById(R.id.group_red).getVisibility() == View.VISIBLE));
		ActivityController<GroupChatActivity> theirs = groupChat(hub, "川藏线", true);
		// The hub is paused and stopped while the chat is in front, as it would be in a real
		// activity stack.
		hubs.pause().stop();
		ListView l = chatList(theirs.get());
		assertTrue(until(() -> texts(l, R.id.tv_chatcontent).equals(Arrays.asList("出发了"))));
		assertEquals("队友", text(row(l, 0), R.id.tv_username));
		assertEquals("0", item(l, 0).getString("type"));
		send(theirs.get(), "收到");
		assertTrue(until(() -> texts(l, R.id.tv_chatcontent).equals(Arrays.asList("出发了", "收到"))));
		theirs.pause().stop();
		// Stopping and restarting the chat makes it load again, and the next check requires that
		// this adds no duplicate.
		theirs.restart().resume();
		pass(10);
		assertEquals(Arrays.asList("出发了", "收到"), texts(l, R.id.tv_chatcontent));
		theirs.pause().stop().destroy();
		hubs.restart().resume();
		ListView groups = (ListView) page(hub, 1).findViewById(R.id.trvl_list);
		// Resuming the hub must refresh the group row, since the group chat has now been read.
		assertTrue(until(() -> row(groups, 0).findViewById(R.id.grp_redpoint).getVisibility() == View.INVISIBLE));
		assertTrue(!mark(Robolectric.buildActivity(NewMainActivity.class).setup().get()));
	}

	// ------------------------------------------------------------------ screens

	/**
	 * Runs the check the main screen started on resume, as Android would run the service, and
	 * returns whether the screen's marks show once its answer is in.
	 */
	private static boolean mark(NewMainActivity main) {
		// The main screen's resume records a start of `NewMessageCheckService` that Robolectric
		// does not run. This loop drains every recorded start and keeps the last start aimed at
		// that service.
		Intent started = null;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			if (NewMessageCheckService.class.getName().equals(i.getComponent().getClassName())) {
				started = i;
			}
		}
		// Robolectric keeps every broadcast sent, so the count grows across calls. Comparing it
		// with the count taken before the run isolates this run's answer.
		int before = answers();
		// The service is created and given one start command with flags 0 and start id 1, as the
		// system would do.
		Robolectric.buildService(NewMessageCheckService.class, started).create().startCommand(0, 1);
		assertTrue(AppDriver.waitFor(() -> answers() > before, 5000));
		// The condition never holds, so this only waits 100 ms for the answer's receiver to update
		// the views. Its result is ignored.
		AppDriver.waitFor(() -> false, 100);
		boolean shown = main.findViewById(R.id.redpoint).getVisibility() == View.VISIBLE;
		// The two main-screen marks must always agree, so the return value stands for both.
		assertEquals(shown, main.findViewById(R.id.newscoming).getVisibility() == View.VISIBLE);
		return shown;
	}

	/**
	 * Counts every recorded broadcast that has the new-message-check action.
	 */
	private static int answers() {
		int n = 0;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.ixlevan.qqq.broadcast.newmessagecheck".equals(i.getAction())) {
				n++;
			}
		}
		return n;
	}

	/** The view of the hub's tab i (0 friends, 1 groups, 2 requests, 3 system), or null before it is made. */
	private static View page(MessageActivity hub, int i) {
		// `getView` is null until the fragment's view exists, and callers guard against that
		// through `until`.
		return ((FragmentPagerAdapter) ((NoPreloadViewPager) hub.findViewById(R.id.page_vp)).getAdapter()).getItem(i).getView();
	}

	/**
	 * Opens the requests tab, then waits until its list holds exactly `count` rows.
	 */
	private static SlideCutListView requests(MessageActivity hub, int count) {
		hub.findViewById(R.id.msg_request).performClick();
		// The one-slot array lets the lambda hand out the list it found, because a lambda cannot
		// assign a local variable.
		SlideCutListView[] l = new SlideCutListView[1];
		assertTrue(until(() -> page(hub, 2) != null
				&& (l[0] = (SlideCutListView) page(hub, 2).findViewById(R.id.list)).getAdapter() != null
				&& l[0].getAdapter().getCount() == count));
		return l[0];
	}

	/** Friends tab, the friend's row, its chat. */
	private static ChatActivity chatWith(NewMainActivity main, String name) throws Exception {
		MessageActivity hub = hub(main);
		ListView friends = (ListView) page(hub, 0).findViewById(R.id.trvl_list);
		// The friends list fills asynchronously, so the test waits until the name is present
		// before looking up its index.
		assertTrue(until(() -> friends.getAdapter() != null && texts(friends, R.id.friend_name).contains(name)));
		row(friends, texts(friends, R.id.friend_name).indexOf(name)).findViewById(R.id.friend_right).performClick();
		return AppDriver.follow(hub, 1000);
	}

	/** Group tab, the group's row (its point shown when it holds news), its chat. */
	private static ActivityController<GroupChatActivity> groupChat(MessageActivity hub, String name, boolean news) {
		hub.findViewById(R.id.msg_group).performClick();
		ListView groups = (ListView) page(hub, 1).findViewById(R.id.trvl_list);
		assertTrue(until(() -> texts(groups, R.id.grp_name).contains(name)));
		View row = row(groups, texts(groups, R.id.grp_name).indexOf(name));
		assertEquals("队长", text(row, R.id.leaderflag));
		assertEquals(news, row.findViewById(R.id.grp_redpoint).getVisibility() == View.VISIBLE);
		row.findViewById(R.id.grp_item).performClick();
		ActivityController<GroupChatActivity> c = Robolectric.buildActivity(GroupChatActivity.class, AppDriver.nextIntent(hub)).setup();
		assertEquals(name, text(c.get(), R.id.h_txt));
		return c;
	}

	/** My page, 退出登录, 确认. */
	private static void logout(NewMainActivity main) throws Exception {
		// `f_5` opens the "My" page. The confirm dialog's positive button then logs out.
		main.findViewById(R.id.f_5).performClick();
		MyActivity my = AppDriver.follow(main, 1000);
		my.findViewById(R.id.loginOut_row).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent[] i = new Intent[1];
		// Each poll takes the next started intent and skips any that are not the login screen,
		// until that screen is started.
		assertTrue(until(() -> (i[0] = AppDriver.nextIntent(my)) != null
				&& i[0].getComponent().getClassName().equals(LoginOrRegisterActivity.class.getName())));
	}

	/**
	 * Puts the words in the reply box and clicks send, the same path a user takes.
	 */
	private static void send(Activity chat, String words) {
		((TextView) chat.findViewById(R.id.chat_reply_txt)).setText(words);
		chat.findViewById(R.id.chat_reply_btn).performClick();
	}

	private static ListView chatList(Activity chat) {
		return (ListView) chat.findViewById(R.id.listview);
	}

	/** A finger drawn sideways over most of the row. */
	private static void swipe(SlideCutListView list, int position) {
		// The child index is relative to the first visible position, because a `ListView` only
		// holds children for rows on screen.
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		float y = child.getTop() + child.getHeight() / 2f;
		float w = list.getWidth();
		long t = SystemClock.uptimeMillis();
		// Every event shares the down time `t` and lies 10 ms after the last, moving along the
		// row's middle from 10% to 90% of the width. For a width of 480, x goes 48, 144, 432.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.1f, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, w * 0.3f, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, w * 0.9f, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, w * 0.9f, y, 0));
	}

	// ------------------------------------------------------------------ setup through the server

	private static List<JSONObject> rows(String answer) throws Exception {
		// The server's answers carry their rows in the `body1` array.
		JSONArray a = new JSONObject(answer).getJSONArray("body1");
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) {
			l.add(a.getJSONObject(i));
		}
		return l;
	}

	private static int pending(String[] s) {
		try {
			// Counts the applies still listed for this account as target.
			return rows(as(s, "getUserApplyList", "type=&targetUserId=" + s[0])).size();
		} catch (Exception e) {
			return -1;
		}
	}

	/** from asks to, to accepts: friends. */
	private static void friends(String[] from, String[] to) throws Exception {
		as(from, "createUserApply", "targetUserId=" + to[0] + "&type=0020&targetId=&note=");
		// Only the apply whose sender is `from` is accepted, so other pending applies to `to` stay
		// untouched.
		for (JSONObject ap : rows(as(to, "getUserApplyList", "type=&targetUserId=" + to[0]))) {
			if (ap.getString("userId").equals(from[0])) {
				as(to, "processUserApply", "applyId=" + ap.getString("id") + "&type=Y&note=");
			}
		}
	}

	/** A plan of s, as PlanDetailActivity sends it; its id. */
	private static String plan(String[] s, String name) throws Exception {
		// The plan has a single city, and `coverPageId` is 0. The name doubles as the slogan, and
		// the answer's `planId` is returned.
		String cities = new JSONArray().put(new JSONObject().put("country", "中国").put("adminAreaLevel1", "西藏")
				.put("adminAreaLevel2", "拉萨")).toString();
		return new JSONObject(as(s, "createPlan", "originalPlanId=&startDate=2030-01-01&planName=" + enc(name)
				+ "&sdVal=N&slogan=" + enc(name) + "&acceptType=&taskPrice=&coverPageId=0&cities=" + enc(cities)))
				.getString("planId");
	}

	// ------------------------------------------------------------------ reading views

	/** Runs the main looper, its clock moving on (the screens poll on timers), until cond holds. */
	private static boolean until(BooleanSupplier cond) {
		// Each try first idles the main looper for 100 ms of its clock and then checks the
		// condition. It keeps trying up to the 8000 limit given to `AppDriver.waitFor`.
		return AppDriver.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return cond.getAsBoolean();
		}, 8000);
	}

	/** Lets seconds of the screens' time pass, their polls answered. */
	private static void pass(int seconds) {
		// For each second, the looper's clock moves one second, which fires the screens' timers.
		// The 150 ms wait then lets their answers come back before the next second.
		for (int i = 0; i < seconds; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			AppDriver.waitFor(() -> false, 150);
		}
	}

	private static void waitText(Activity a, int id, String shown) {
		// Fails the test if the view's text never matches within `until`'s limit.
		assertTrue(until(() -> text(a, id).equals(shown)));
	}

	private static JSONObject item(AdapterView<?> list, int position) {
		// The chat adapters hold `JSONObject` items, so fields such as `type` and `id` are read
		// straight from them.
		return (JSONObject) list.getAdapter().getItem(position);
	}

	private static List<String> texts(AdapterView<?> list, int id) {
		List<String> l = new ArrayList<String>();
		ListAdapter a = (ListAdapter) list.getAdapter();
		// Each row is built fresh through `getView` with no view to reuse, so rows off screen are
		// read as well. A null adapter yields an empty list.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			l.add(text(a.getView(i, null, (ViewGroup) list), id));
		}
		return l;
	}
}
