package com.ixlevan.qqq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.ixlevan.qqq.activity.AutoLoginActivity;
import com.ixlevan.qqq.activity.LocationNetWorkActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Starts the app as Android does (README: the start command): the backend replacement, the
 * manifest's Application, then the launcher AutoLoginActivity and every screen it leads to. Prints
 * the screens it passes through and saves a PNG of the one it rests on as target/screen.png.
 *
 * With -Dqqq.steps=FILE it then goes on as a person would, one step a line (README lists them),
 * printing each screen's texts as it goes.
 *
 * The screens run as on a phone: a covered screen is paused and stopped, it is restarted (its
 * results first) and resumed when it is on top again, a finished screen is destroyed, and a
 * singleTop intent to the top screen goes to its onNewIntent. Another app the app asks for (the
 * camera) covers the app's screen until it answers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** A screen of the task: one of the app's (its controller), or another app's (c null), and what opened it. */
	static class Screen {
		ActivityController<? extends Activity> c;
		Intent intent;
		int requestCode = -1;
		boolean resumed, stopped;
		/** the results of screens above that finished, handed over when this one is on top again */
		List<Object[]> results = new ArrayList<Object[]>();

		Activity a() {
			return c == null ? null : c.get();
		}

		String name() {
			return c == null ? "another app (" + intent.getAction() + ")" : a().getClass().getSimpleName();
		}
	}

	Deque<Screen> screens = new ArrayDeque<Screen>();

	/** The screens the app started, as Robolectric records them for the whole app. */
	ShadowActivity started;

	@BeforeClass
	public static void server() throws Exception {
		AppDriver.startServer();
		System.out.println("server: http://127.0.0.1:" + AppDriver.server.getPort() + "/mobile/");
	}

	@Test
	public void start() throws Exception {
		AppDriver.Photos.paths.clear();
		Robolectric.setupContentProvider(AppDriver.Photos.class, MediaStore.AUTHORITY);
		launch();
		String steps = System.getProperty("qqq.steps", "");
		if (!steps.isEmpty()) {
			for (String line : Files.readAllLines(new File(steps).toPath(), StandardCharsets.UTF_8)) {
				if (!line.trim().isEmpty() && !line.startsWith("#")) {
					step(line.trim());
				}
			}
		}
		shot("screen");
		System.out.println("resting on " + screens.peek().name());
	}

	/** The launcher, as a tap on the app's icon opens it. */
	void launch() throws Exception {
		Screen s = new Screen();
		s.c = Robolectric.buildActivity(AutoLoginActivity.class).setup();
		s.intent = s.a().getIntent();
		s.resumed = true;
		started = shadowOf(s.a());
		s.c.windowFocusChanged(true);
		screens.push(s);
		System.out.println("screen: AutoLoginActivity");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		settle();
	}

	void step(String line) throws Exception {
		System.out.println("> " + line);
		String[] w = line.split(" ", 3);
		Activity a = screens.peek().a();
		if (a == null && !w[0].matches("back|camera|photos|locate|restart|shot")) {
			throw new IllegalStateException("the phone shows " + screens.peek().name() + ": answer it with camera or back");
		}
		switch (w[0]) {
		case "type":
			((EditText) find(w[1])).setText(w.length > 2 ? w[2] : "");
			return;
		case "code":
			((EditText) find(w[1])).setText(AppDriver.server.lastCode(w[2]));
			return;
		case "tap":
			find(line.substring(4).trim()).performClick();
			break;
		case "row":
			tapRow((AdapterView<?>) find(w[1]), Integer.parseInt(w[2]));
			break;
		case "back":
			if (a == null) {
				answer(Activity.RESULT_CANCELED, null);
			} else {
				// the key goes to the window on top (a popup, a dialog or the screen) and so to the app's onKeyDown
				View top = root().getRootView();
				top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			}
			break;
		case "camera":
			camera();
			break;
		case "photos":
			photos(Integer.parseInt(w[1]));
			return;
		case "locate": {
			// a position as AMap reports it: locate <lat> <lng> <country> <province> <city>
			String[] p = line.split(" ");
			AMapLocation fix = new AMapLocation("");
			fix.setErrorCode(0);
			fix.setLatitude(Double.parseDouble(p[1]));
			fix.setLongitude(Double.parseDouble(p[2]));
			fix.setCountry(p[3]);
			fix.setProvince(p[4]);
			fix.setCity(p[5]);
			fix.setAddress(p[3] + p[4] + p[5]);
			LocationNetWorkActivity.locListener.onLocationChanged(fix);
			break;
		}
		case "restart":
			while (!screens.isEmpty()) {
				Screen s = screens.pop();
				if (s.c != null) {
					s.a().finish();
					end(s);
				}
			}
			launch();
			return;
		case "shot":
			shot(w[1]);
			return;
		default:
			throw new IllegalArgumentException("unknown step: " + line);
		}
		settle();
	}

	/** Lets the app talk to its server, follows the screens it opens and closes, and prints where it rests. */
	void settle() throws Exception {
		AppDriver.waitFor(() -> false, 500);
		while (AppDriver.waitFor(this::moved, 500)) {
			openStarted();
			closeFinished();
		}
		Screen top = screens.peek();
		if (top.c == null) {
			System.out.println("  on " + top.name() + ": " + top.intent);
		} else {
			StringBuilder sb = new StringBuilder();
			texts(root(), sb);
			System.out.println("  on " + top.name() + ":" + sb);
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
	}

	/** The app started a screen, or one of its screens finished. */
	boolean moved() {
		if (started.peekNextStartedActivityForResult() != null) {
			return true;
		}
		for (Screen s : screens) {
			if (screens.size() > 1 && s.c != null && s.a().isFinishing()) {
				return true;
			}
		}
		return false;
	}

	/** Opens what the app started, in the order it started them. */
	void openStarted() throws Exception {
		List<IntentForResult> all = new ArrayList<IntentForResult>();
		IntentForResult r;
		while ((r = started.getNextStartedActivityForResult()) != null) {
			started.getNextStartedActivity(); // the same start, in the plain list
			all.add(0, r);
		}
		for (IntentForResult i : all) {
			open(i.intent, i.requestCode);
		}
	}

	@SuppressWarnings("unchecked")
	void open(Intent i, int requestCode) throws Exception {
		Screen top = screens.peek();
		ComponentName cn = i.getComponent();
		Class<? extends Activity> cls = null;
		if (cn != null) {
			try {
				cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
			} catch (ClassNotFoundException notTheApps) {
				// another app's screen
			}
		}
		if (cls != null && top.c != null && cls == top.a().getClass() && singleTop(i, cn)) {
			System.out.println("new intent: " + top.name());
			pause(top);
			top.c.newIntent(i);
			resume(top);
			return;
		}
		Screen s = new Screen();
		s.intent = i;
		s.requestCode = requestCode;
		pause(top);
		if (cls != null) {
			RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(cn, 0); // a phone opens only declared screens
			s.c = Robolectric.buildActivity(cls, i).setup();
			s.resumed = true;
			s.c.windowFocusChanged(true);
		}
		screens.push(s);
		System.out.println("screen: " + s.name());
		stop(top);
		AppDriver.idle();
	}

	static boolean singleTop(Intent i, ComponentName cn) {
		try {
			return (i.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || RuntimeEnvironment.getApplication()
					.getPackageManager().getActivityInfo(cn, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
		} catch (PackageManager.NameNotFoundException notInManifest) {
			return false;
		}
	}

	/** Finished screens are destroyed; the one that comes back on top gets their results first. */
	void closeFinished() {
		while (screens.size() > 1 && finishing(screens.peek())) {
			Screen done = screens.pop();
			pause(done);
			handOver(done, screens.peek(), shadowOf(done.a()).getResultCode(), shadowOf(done.a()).getResultIntent());
			System.out.println("back on: " + screens.peek().name());
			resume(screens.peek());
			end(done);
		}
		List<Screen> l = new ArrayList<Screen>(screens);
		for (int j = 0; j < l.size() && screens.size() > 1; j++) {
			Screen done = l.get(j);
			if (finishing(done)) {
				if (j + 1 < l.size()) {
					handOver(done, l.get(j + 1), shadowOf(done.a()).getResultCode(), shadowOf(done.a()).getResultIntent());
				}
				screens.remove(done);
				end(done);
			}
		}
	}

	static boolean finishing(Screen s) {
		return s.c != null && s.a().isFinishing();
	}

	/** The result of a screen started for one, for the screen that started it. */
	static void handOver(Screen done, Screen to, int code, Intent data) {
		if (done.requestCode >= 0) {
			to.results.add(new Object[] { done.intent, code, data });
		}
	}

	/** The other app on top answers and closes: the app's screen below comes back with the answer. */
	void answer(int code, Intent data) {
		Screen done = screens.pop();
		handOver(done, screens.peek(), code, data);
		System.out.println("back on: " + screens.peek().name());
		resume(screens.peek());
	}

	static void pause(Screen s) {
		if (s.c != null && s.resumed) {
			s.c.windowFocusChanged(false).topActivityResumed(false).pause();
			s.resumed = false;
		}
	}

	static void stop(Screen s) {
		pause(s);
		if (s.c != null && !s.stopped) {
			s.c.stop();
			s.stopped = true;
		}
	}

	/** Restarts the screen if it was stopped, hands it its results, and resumes it. */
	static void resume(Screen s) {
		if (s.c == null || s.resumed) {
			return;
		}
		if (s.stopped) {
			s.c.restart();
			s.stopped = false;
		}
		for (Object[] r : s.results) {
			shadowOf(s.a()).receiveResult((Intent) r[0], (Integer) r[1], (Intent) r[2]);
		}
		s.results.clear();
		s.c.resume().topActivityResumed(true).windowFocusChanged(true);
		s.resumed = true;
		AppDriver.idle();
	}

	static void end(Screen s) {
		stop(s);
		s.c.destroy();
		AppDriver.idle();
	}

	/** The camera app answers ACTION_IMAGE_CAPTURE with a photo, the crop app com.android.camera.action.CROP with the cut picture. */
	void camera() throws Exception {
		Screen top = screens.peek();
		String action = top.c == null ? top.intent.getAction() : null;
		Uri out = top.c == null ? (Uri) top.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT) : null;
		Intent data = null;
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
			if (out != null) {
				new File(out.getPath()).getParentFile().mkdirs();
				AppDriver.photo(new File(out.getPath()), 1280, 960, 0x4a7fb5);
			} else {
				data = new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
			}
		} else if ("com.android.camera.action.CROP".equals(action)) {
			Intent ask = top.intent;
			Bitmap src = BitmapFactory.decodeFile(ask.getData().getPath());
			// the person keeps the middle of the picture, in the shape the app asks for
			int w = src.getWidth(), h = src.getHeight(), ax = ask.getIntExtra("aspectX", 0), ay = ask.getIntExtra("aspectY", 0);
			if (ax > 0 && ay > 0) {
				if (w * ay > h * ax) {
					w = h * ax / ay;
				} else {
					h = w * ay / ax;
				}
			}
			Bitmap cut = Bitmap.createBitmap(src, (src.getWidth() - w) / 2, (src.getHeight() - h) / 2, w, h);
			if (ask.getIntExtra("outputX", 0) > 0 && ask.getIntExtra("outputY", 0) > 0) {
				cut = Bitmap.createScaledBitmap(cut, ask.getIntExtra("outputX", 0), ask.getIntExtra("outputY", 0), true);
			}
			data = new Intent();
			if (out != null) {
				try (FileOutputStream f = new FileOutputStream(out.getPath())) {
					cut.compress(Bitmap.CompressFormat.JPEG, 90, f);
				}
				data.setData(out);
			}
			if (out == null || ask.getBooleanExtra("return-data", false)) {
				data.putExtra("data", cut);
			}
		} else {
			throw new IllegalStateException("no camera or crop asked for: the phone shows " + top.name());
		}
		answer(Activity.RESULT_OK, data);
	}

	/** The phone holds n photos (real JPEGs), in its picture index as the gallery lists them. */
	void photos(int n) throws Exception {
		File dir = new File(System.getProperty("java.io.tmpdir"), "qqq-card/DCIM/Camera");
		dir.mkdirs();
		AppDriver.Photos.paths.clear();
		for (int i = 1; i <= n; i++) {
			AppDriver.Photos.paths.add(0, AppDriver.photo(new File(dir, "IMG_" + i + ".jpg"), 1024, 768, 0x305070 * i & 0xffffff)); // newest first
		}
		System.out.println("  the phone holds " + n + " photos in " + dir);
	}

	/** A tap on row n of the list: a view in the row with its own click listener takes it, else the list's item listener. */
	void tapRow(AdapterView<?> list, int n) {
		AppDriver.waitFor(() -> list.getCount() > n, 500); // as a person waits for it, e.g. for a search typed just before to answer
		if (n < list.getFirstVisiblePosition() || n > list.getLastVisiblePosition()) {
			list.setSelection(n);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		View row = list.getChildAt(n - list.getFirstVisiblePosition());
		if (row == null) {
			throw new IllegalArgumentException("the list shows no row " + n);
		}
		View own = clickable(row);
		if (own != null) {
			own.performClick();
		} else {
			list.performItemClick(row, n, list.getItemIdAtPosition(n));
		}
	}

	static View clickable(View v) {
		if (!v.isShown()) {
			return null;
		}
		if (v.hasOnClickListeners()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = clickable(((ViewGroup) v).getChildAt(i));
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** The top screen's popup or dialog on top of it, or the screen. */
	@SuppressWarnings("unchecked")
	View root() {
		Activity a = screens.peek().a();
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (p != null && p.isShowing()) {
			WeakReference<View> parent = ReflectionHelpers.getField(p, "mParentRootView");
			if (parent == null || parent.get() == null || parent.get() == a.getWindow().getDecorView()) {
				return p.getContentView();
			}
		}
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			Activity owner = owner(d.getContext());
			if (d.isShowing() && (owner == null || owner == a)) {
				return d.getWindow().getDecorView();
			}
		}
		return a.getWindow().getDecorView();
	}

	static Activity owner(Context c) {
		while (c instanceof ContextWrapper && !(c instanceof Activity)) {
			c = ((ContextWrapper) c).getBaseContext();
		}
		return c instanceof Activity ? (Activity) c : null;
	}

	/** A view by its id name, or else a shown view with that text. */
	View find(String key) {
		Activity a = screens.peek().a();
		int id = a.getResources().getIdentifier(key, "id", a.getPackageName());
		View v = id == 0 ? null : root().findViewById(id);
		if (v == null && id != 0) {
			v = a.findViewById(id);
		}
		if (v == null) {
			v = byText(root(), key);
		}
		if (v == null) {
			throw new IllegalArgumentException("no view " + key + " on " + a.getClass().getSimpleName());
		}
		return v;
	}

	static View byText(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v.isClickable() || !(v.getParent() instanceof View) ? v : (View) v.getParent();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = byText(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String s = t.getText().length() > 0 || !(t instanceof EditText) ? t.getText().toString()
					: "[" + t.getHint() + "]";
			if (!s.trim().isEmpty() && !"[null]".equals(s)) {
				sb.append(" | ").append(s.trim().replace('\n', ' '));
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** The app's screen on top (under another app, the app's last screen). */
	void shot(String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lets the screen lay out its new rows
		Activity a = null;
		for (Screen s : screens) {
			if (a == null && s.c != null) {
				a = s.a();
			}
		}
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File out = new File("target/" + name + ".png");
		out.getParentFile().mkdirs();
		try (FileOutputStream f = new FileOutputStream(out)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, f);
		}
		System.out.println("  saved " + out.getAbsolutePath());
	}
}
