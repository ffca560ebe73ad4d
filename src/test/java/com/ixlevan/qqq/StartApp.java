package com.ixlevan.qqq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.ixlevan.qqq.activity.AutoLoginActivity;
import com.ixlevan.qqq.activity.LocationNetWorkActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the app as Android does (README: the start command): the backend replacement, the
 * manifest's Application, then the launcher AutoLoginActivity and every screen it leads to. Prints
 * the screens it passes through and saves a PNG of the one it rests on as target/screen.png.
 *
 * With -Dqqq.steps=FILE it then goes on as a person would, one step a line (README lists them),
 * printing each screen's texts as it goes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	Deque<Activity> screens = new ArrayDeque<Activity>();

	@BeforeClass
	public static void server() throws Exception {
		AppDriver.startServer();
		System.out.println("server: http://127.0.0.1:" + AppDriver.server.getPort() + "/mobile/");
	}

	@Test
	public void start() throws Exception {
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
		System.out.println("resting on " + screens.peek().getClass().getSimpleName());
	}

	/** The launcher, as a tap on the app's icon opens it. */
	void launch() throws Exception {
		ActivityController<AutoLoginActivity> c = Robolectric.buildActivity(AutoLoginActivity.class).setup();
		c.windowFocusChanged(true);
		screens.push(c.get());
		System.out.println("screen: AutoLoginActivity");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		settle();
	}

	void step(String line) throws Exception {
		System.out.println("> " + line);
		String[] w = line.split(" ", 3);
		Activity a = screens.peek();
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
		case "back":
			a.onBackPressed();
			break;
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
			screens.clear();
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

	/** Lets the app talk to its server, follows the screens it opens and prints where it rests. */
	void settle() throws Exception {
		AppDriver.waitFor(() -> false, 500);
		closeFinished();
		Activity next;
		while ((next = AppDriver.follow(screens.peek(), 500)) != null) {
			screens.push(next);
			System.out.println("screen: " + next.getClass().getSimpleName());
			closeFinished();
		}
		StringBuilder sb = new StringBuilder();
		texts(root(), sb);
		System.out.println("  on " + screens.peek().getClass().getSimpleName() + ":" + sb);
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
	}

	/** Screens that finished give way to the one below, which gets their result. */
	void closeFinished() {
		while (screens.size() > 1 && screens.peek().isFinishing()) {
			Activity done = screens.pop();
			try {
				shadowOf(screens.peek()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
			} catch (RuntimeException notForResult) {
				// it was not started for a result
			}
			System.out.println("back on: " + screens.peek().getClass().getSimpleName());
		}
		for (Activity a : screens.toArray(new Activity[0])) {
			if (a.isFinishing() && screens.size() > 1) {
				screens.remove(a);
			}
		}
	}

	/** The dialog on top of the screen, or the screen. */
	View root() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			return d.getWindow().getDecorView();
		}
		return screens.peek().getWindow().getDecorView();
	}

	/** A view by its id name, or else a shown view with that text. */
	View find(String key) {
		Activity a = screens.peek();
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

	void shot(String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lets the screen lay out its new rows
		View v = screens.peek().getWindow().getDecorView();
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
