package com.ixlevan.qqq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.stubserver.StubServer;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/**
 * Drives the app under Robolectric as Android would: the backend replacement runs in-process and
 * the app is pointed at it; started screens are followed; the main looper runs while the app
 * waits for its server.
 */
public class AppDriver {

	public static StubServer server;

	/** Starts the server once and points the app at it; call before the Application starts. */
	public static void startServer() throws Exception {
		if (server == null) {
			server = StubServer.start(0);
		}
		System.setProperty("qqq.host", "127.0.0.1:" + server.getPort());
		QQQApplication.getInstance().appParam.clear();
	}

	/** Runs the main looper until cond holds; false when it didn't within ms. */
	public static boolean waitFor(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** The next screen that from started, or null. */
	public static Intent nextIntent(Activity from) {
		return shadowOf(from).getNextStartedActivity();
	}

	/** Waits for from to start a screen, then creates and resumes it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from, long ms) throws Exception {
		Intent[] i = new Intent[1];
		if (!waitFor(() -> (i[0] = nextIntent(from)) != null, ms)) {
			return null;
		}
		return (T) open(i[0]);
	}

	/** Creates and resumes the screen the intent names, as startActivity would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent i) throws Exception {
		Class<T> cls = (Class<T>) Class.forName(i.getComponent().getClassName());
		T a = Robolectric.buildActivity(cls, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}
}
