package com.ixlevan.qqq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import android.util.Base64;
import android.widget.EditText;

import com.ixlevan.qqq.activity.LoginOrRegisterActivity;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.stubserver.StubServer;
import com.ixlevan.qqq.util.RSAUtils;

import org.robolectric.Robolectric;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/**
 * Drives the app under Robolectric as Android would: the backend replacement runs in-process and
 * the app is pointed at it; started screens are followed; the main looper runs while the app
 * waits for its server.
 */
public class AppDriver {

	public static StubServer server;

	/** Starts the server once and points the app at it; call in @BeforeClass, before the Application starts. */
	public static void startServer() throws Exception {
		if (server == null) {
			server = StubServer.start(0);
		}
		System.setProperty("qqq.host", "127.0.0.1:" + server.getPort());
		reset();
	}

	/** Forgets the session that an earlier test left in the process-wide appParam. */
	public static void reset() {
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

	/** Registers a personal account on the server with the requests the register screens send. */
	public static void register(String mobile, String password, String name) throws Exception {
		post("getVerifyCodeForReg", "noNeedLogin=Y&mobileNum=" + mobile);
		RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(QQQApplication.pubKeyBytes));
		String pwd = Base64.encodeToString(RSAUtils.encryptData(password.getBytes(), key), Base64.DEFAULT);
		post("createMobileUser", "noNeedLogin=Y&mobilenum=" + mobile + "&userName=" + URLEncoder.encode(name, "UTF-8")
				+ "&homeAddress=" + URLEncoder.encode("中国-四川-成都", "UTF-8") + "&password=" + URLEncoder.encode(pwd, "UTF-8"));
	}

	/** Registers an organisation with the requests the org register screens send; returns its member number. */
	public static String registerOrg(String fullName, String contactTel, String password) throws Exception {
		post("getVerifyCodeForOrgReg", "noNeedLogin=Y&mobileNum=" + contactTel);
		RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(QQQApplication.pubKeyBytes));
		String pwd = Base64.encodeToString(RSAUtils.encryptData(password.getBytes(), key), Base64.DEFAULT);
		String answer = post("createUserForOrganize", "noNeedLogin=Y&orgFullName=" + URLEncoder.encode(fullName, "UTF-8")
				+ "&orgShortName=" + URLEncoder.encode(fullName, "UTF-8") + "&contactName=" + URLEncoder.encode("联系人", "UTF-8")
				+ "&contactTel=" + contactTel + "&checkCode=" + server.lastCode(contactTel) + "&password=" + URLEncoder.encode(pwd, "UTF-8"));
		return new org.json.JSONObject(answer).getString("userId");
	}

	/** Logs in on the login screen as a person would; returns the screen login opens. */
	public static <T extends Activity> T login(String number, String password) throws Exception {
		LoginOrRegisterActivity a = Robolectric.buildActivity(LoginOrRegisterActivity.class).setup().get();
		((EditText) a.findViewById(R.id.login_number_input)).setText(number);
		((EditText) a.findViewById(R.id.login_password_input)).setText(password);
		a.findViewById(R.id.login_submmit).performClick();
		return follow(a, 10000);
	}

	/** A raw form post to the server, as the app's HttpConnectionUtil sends one. */
	public static String post(String endpoint, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/mobile/" + endpoint).openConnection();
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(("osType=android&" + form).getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream(); Scanner sc = new Scanner(in, "UTF-8")) {
			return sc.useDelimiter("\\A").hasNext() ? sc.next() : "";
		}
	}
}