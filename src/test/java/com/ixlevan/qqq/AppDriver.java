package com.ixlevan.qqq;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.ixlevan.qqq.activity.LocationNetWorkActivity;
import com.ixlevan.qqq.activity.LoginOrRegisterActivity;
import com.ixlevan.qqq.activity.MessageActivity;
import com.ixlevan.qqq.activity.NewMainActivity;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.stubserver.StubServer;
import com.ixlevan.qqq.util.RSAUtils;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Drives the app under Robolectric as Android would: the backend replacement runs in-process and
 * the app is pointed at it; started screens are followed; the main looper runs while the app
 * waits for its server.
 */
public class AppDriver {

	public static StubServer server;

	/**
	 * The screens a test opened. A phone keeps a live screen; Robolectric doesn't, and the app's
	 * handlers hold their screen weakly, so an answer could find it collected.
	 */
	static final java.util.List<Activity> opened = new java.util.ArrayList<Activity>();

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
		opened.clear();
		QQQApplication.getInstance().appParam.clear();
		// Robolectric mounts no external storage, so the app's folders would be "" (the file
		// system's root): give them the folders a phone's card would hold.
		if (QQQApplication.RootPath.isEmpty()) {
			java.io.File root = new java.io.File(System.getProperty("java.io.tmpdir"), "qqq-card/QQQ");
			new java.io.File(root, "image").mkdirs();
			QQQApplication.RootPath = root.getPath();
			QQQApplication.ImageRootPath = root.getPath() + "/image";
		}
	}

	/** Runs the main looper until cond holds; false when it didn't within 3 x ms. */
	public static boolean waitFor(BooleanSupplier cond, long ms) {
		// three times the time asked for: a loaded machine (CI) answers slower than a quiet one
		long end = System.currentTimeMillis() + 3 * ms;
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
		RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(i.getComponent(), 0); // a phone opens only declared screens
		T a = Robolectric.buildActivity(cls, i).setup().get();
		opened.add(a);
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** A password as the app sends it: RSA with the server's key, then Base64. */
	public static String encrypted(String password) throws Exception {
		RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(QQQApplication.pubKeyBytes));
		return Base64.encodeToString(RSAUtils.encryptData(password.getBytes(), key), Base64.DEFAULT);
	}

	/** Registers a personal account on the server with the requests the register screens send. */
	public static void register(String mobile, String password, String name) throws Exception {
		post("getVerifyCodeForReg", "noNeedLogin=Y&mobileNum=" + mobile);
		String pwd = encrypted(password);
		post("createMobileUser", "noNeedLogin=Y&mobilenum=" + mobile + "&userName=" + URLEncoder.encode(name, "UTF-8")
				+ "&homeAddress=" + URLEncoder.encode("中国-四川-成都", "UTF-8") + "&password=" + URLEncoder.encode(pwd, "UTF-8"));
	}

	/** Registers an organisation with the requests the org register screens send; returns its member number. */
	public static String registerOrg(String fullName, String contactTel, String password) throws Exception {
		post("getVerifyCodeForOrgReg", "noNeedLogin=Y&mobileNum=" + contactTel);
		String pwd = encrypted(password);
		String answer = post("createUserForOrganize", "noNeedLogin=Y&orgFullName=" + URLEncoder.encode(fullName, "UTF-8")
				+ "&orgShortName=" + URLEncoder.encode(fullName, "UTF-8") + "&contactName=" + URLEncoder.encode("联系人", "UTF-8")
				+ "&contactTel=" + contactTel + "&checkCode=" + server.lastCode(contactTel) + "&password=" + URLEncoder.encode(pwd, "UTF-8"));
		return new org.json.JSONObject(answer).getString("userId");
	}

	/** Logs in on the login screen as a person would; returns the screen login opens. */
	public static <T extends Activity> T login(String number, String password) throws Exception {
		LoginOrRegisterActivity a = Robolectric.buildActivity(LoginOrRegisterActivity.class).setup().get();
		opened.add(a);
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

	// ------------------------------------------------------------------ helpers the job tests share

	/** What the view with this id shows. */
	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Types into the field with this id. */
	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Taps the view with this id and runs what the tap posted. */
	public static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to ms for the app to show this toast. */
	public static boolean toastSays(String text, long ms) {
		return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), ms);
	}

	/** The content of the popup shown last. */
	public static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** A photo on the phone: a real JPEG file of one colour (0xRRGGBB), w by h pixels; its path. */
	public static String photo(File f, int w, int h, int rgb) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new java.awt.Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		assertTrue(ImageIO.write(img, "jpg", f));
		return f.getAbsolutePath();
	}

	/** The same, named name in the app's cache folder. */
	public static String photo(String name, int w, int h, int rgb) throws Exception {
		return photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), w, h, rgb);
	}

	/** A picture as the app's own Bitmap writes it, 40 by 30, in f. */
	public static File bitmapPhoto(File f) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		return f;
	}

	/**
	 * Hands the screen the answer of the picker it started with request: a Bundle under key holding
	 * the list under key ("picSelected" from the photo picker, "placeSelected" from the place screen).
	 */
	public static void answer(Activity a, Intent request, String key, String... values) {
		Bundle b = new Bundle();
		b.putStringArrayList(key, new ArrayList<String>(Arrays.asList(values)));
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(key, b));
	}

	public interface Use<T> {
		void on(T screen) throws Exception;
	}

	/** Opens the screen from started, lets the person use it, and hands its result back to from. */
	public static <T extends Activity> void forResult(Activity from, Use<T> use) throws Exception {
		Intent i = nextIntent(from);
		T screen = open(i);
		use.on(screen);
		assertTrue(screen.isFinishing());
		shadowOf(from).receiveResult(i, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** The phone's position as AMap reports it to the app's own location listener: in China, at a street of the city. */
	public static void at(String province, String city, String street, double lat, double lng) {
		AMapLocation l = new AMapLocation("");
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setCountry("中国");
		l.setProvince(province);
		l.setCity(city);
		l.setAddress("中国" + province + city + street);
		LocationNetWorkActivity.locListener.onLocationChanged(l);
	}

	/** The same at the city's 中心路1号. */
	public static void at(String province, String city, double lat, double lng) {
		at(province, city, "中心路1号", lat, lng);
	}

	/** The signed-in account's userId. */
	public static String me() {
		return QQQApplication.getInstance().appParam.get(AppContext.Config_UserId);
	}

	/** The signed-in account's userId and token, as the app sends them. */
	public static String session() {
		Map<String, String> p = QQQApplication.getInstance().appParam;
		return "userId=" + p.get(AppContext.Config_UserId) + "&token=" + p.get(AppContext.Config_Token);
	}

	public static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** A post with a session ("userId=...&token=..."), the pairs kv encoded; the answer. */
	public static JSONObject call(String session, String endpoint, String... kv) throws Exception {
		StringBuilder form = new StringBuilder(session);
		for (int i = 0; i + 1 < kv.length; i += 2)
			form.append('&').append(kv[i]).append('=').append(enc(kv[i + 1]));
		return new JSONObject(post(endpoint, form.toString()));
	}

	/** A request as the signed-in person of session s ({userId, token}); the answer. */
	public static String as(String[] s, String endpoint, String form) throws Exception {
		return post(endpoint, "userId=" + s[0] + "&token=" + s[1] + "&" + form);
	}

	/** Registers a person (password "pw" + the number's last four digits) and logs in; {userId, token}. */
	public static String[] person(String mobile, String name) throws Exception {
		reset();
		register(mobile, "pw" + mobile.substring(7), name);
		login(mobile, "pw" + mobile.substring(7));
		QQQApplication app = QQQApplication.getInstance();
		return new String[] { app.appParam.get(AppContext.Config_UserId), app.appParam.get(AppContext.Config_Token) };
	}

	/** Logs a person registered by person() in again; the main screen. */
	public static NewMainActivity login(String mobile) throws Exception {
		reset();
		return login(mobile, "pw" + mobile.substring(7));
	}

	/** The bottom bar's messages button. */
	public static MessageActivity hub(NewMainActivity main) throws Exception {
		main.findViewById(R.id.f_4).performClick();
		return follow(main, 1000);
	}

	/** The row the list's adapter makes for this position. */
	public static View row(AdapterView<?> list, int position) {
		return ((ListAdapter) list.getAdapter()).getView(position, null, (ViewGroup) list);
	}

	/** The row the list's adapter makes for the first item whose "type" is type, or null. */
	public static View typedRow(ListView l, String type) {
		for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
			if (type.equals(((JSONObject) l.getAdapter().getItem(i)).optString("type")))
				return l.getAdapter().getView(i, null, l);
		return null;
	}

	/** Lays the list out on a tall screen, so that it draws its rows. */
	public static ListView layout(ListView l) {
		l.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.AT_MOST));
		l.layout(0, 0, 1080, 6000);
		return l;
	}

	/** The drawn row of the list whose view id shows the text, or null. */
	public static View row(ListView l, int id, String text) {
		for (int i = 0; i < l.getChildCount(); i++) {
			View t = l.getChildAt(i).findViewById(id);
			if (t instanceof TextView && t.isShown() && ((TextView) t).getText().toString().equals(text))
				return l.getChildAt(i);
		}
		return null;
	}

	/** The shown list with this id in the view's tree whose adapter (under any header wrapper) is of the class (any, if null). */
	public static ListView list(View v, int id, Class<?> adapter) {
		if (v.getId() == id && v instanceof ListView && ((ListView) v).getAdapter() != null && v.isShown()) {
			ListAdapter a = ((ListView) v).getAdapter();
			if (a instanceof HeaderViewListAdapter)
				a = ((HeaderViewListAdapter) a).getWrappedAdapter();
			if (adapter == null || adapter.isInstance(a))
				return (ListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = list(((ViewGroup) v).getChildAt(i), id, adapter);
			if (l != null)
				return l;
		}
		return null;
	}

	/** The phone's picture index (MediaStore) as the gallery reads it: the paths in paths, in that order. */
	public static class Photos extends ContentProvider {
		public static final List<String> paths = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			for (String p : paths)
				c.addRow(new Object[] { p });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
