package com.ixlevan.qqq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ixlevan.qqq.activity.AutoLoginActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as Android does (README: the start command): the backend replacement, the
 * manifest's Application, then the launcher AutoLoginActivity and every screen it leads to. Prints
 * the screens it passes through and saves a PNG of the one it rests on as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@BeforeClass
	public static void server() throws Exception {
		AppDriver.startServer();
		System.out.println("server: http://127.0.0.1:" + AppDriver.server.getPort() + "/mobile/");
	}

	@Test
	public void start() throws Exception {
		ActivityController<AutoLoginActivity> c = Robolectric.buildActivity(AutoLoginActivity.class).setup();
		c.windowFocusChanged(true);
		Activity screen = c.get();
		System.out.println("screen: " + screen.getClass().getSimpleName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Activity next;
		while ((next = AppDriver.follow(screen, 5000)) != null) {
			screen = next;
			System.out.println("screen: " + screen.getClass().getSimpleName());
		}
		View v = screen.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File out = new File("target/screen.png");
		out.getParentFile().mkdirs();
		try (FileOutputStream f = new FileOutputStream(out)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, f);
		}
		System.out.println("resting on " + screen.getClass().getSimpleName() + ", saved " + out.getAbsolutePath());
	}
}
