package com.ixlevan.qqq.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlevan.qqq.R;
import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Helpers the screens share: the user row, photo shrinking before upload and sharing, and the
 * temporary files these leave in QQQApplication.ImageRootPath ("qqqtemp*.jpg").
 */
public class QQQUtil {
	/** Longest side, in pixels, of a picture prepared for upload or preview. */
	private static final int SMALL_MAX_SIDE = 1280;
	/** Longest side of a share thumbnail. */
	private static final int SHARE_MAX_SIDE = 150;
	/** WeChat refuses thumbnails of 32 KB or more. */
	private static final int SHARE_MAX_BYTES = 32 * 1024;

	/** Removes the temporary upload and share pictures (ImageRootPath/qqqtemp*.jpg). */
	public static void deleteAllTempFile() {
		File[] files = new File(QQQApplication.ImageRootPath).listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isFile() && f.getName().startsWith("qqqtemp") && f.getName().endsWith(".jpg")) {
				f.delete();
			}
		}
	}

	/** Empties QQQApplication.CachePath, the image loader's disk cache. */
	public static void deleteAllCacheTempFile() {
		deleteFiles(new File(QQQApplication.CachePath));
	}

	private static void deleteFiles(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				deleteFiles(f);
			}
			f.delete();
		}
	}

	/**
	 * Fills a user row (the people_imgs block of userinfo_item, or any row with the same ids)
	 * from a user's JSON: logo (userLogoId, else logoId; the server picture for a numeric id other
	 * than "0", else the userlogo drawable), name (userName; an organisation's shortName when it
	 * has one), sex icon (sex "1" male, "0" female, else none), certified badge (accreditedInd
	 * "Y"), and the hidden people_id (userId) and people_acctType (acctType) that click handlers
	 * read back. Views a row does not have are skipped. The context may be null.
	 */
	public static void setUserInfo(Context context, View userRow, JSONObject user) {
		if (userRow == null) {
			return;
		}
		ImageView logo = (ImageView) userRow.findViewById(R.id.people_logo);
		TextView name = (TextView) userRow.findViewById(R.id.people_name);
		ImageView sexImg = (ImageView) userRow.findViewById(R.id.people_seximg);
		ImageView cert = (ImageView) userRow.findViewById(R.id.people_user_cert);
		TextView uid = (TextView) userRow.findViewById(R.id.people_id);
		TextView acctType = (TextView) userRow.findViewById(R.id.people_acctType);

		String type = JSONUtil.getStringValue(user, "acctType");
		if (logo != null) {
			String logoId = JSONUtil.getStringValue(user, "userLogoId");
			if (StringUtil.isNullOrEmpty(logoId)) {
				logoId = JSONUtil.getStringValue(user, "logoId");
			}
			String uri;
			if (StringUtil.isNumericString(logoId) && !"0".equalsIgnoreCase(logoId)) {
				uri = AppContext.URL_Host + "loadpic?picId=" + logoId;
			} else {
				uri = "drawable://" + R.drawable.userlogo;
			}
			ImageLoader.getInstance().displayImage(uri, logo, QQQApplication.optionForUser);
		}
		if (name != null) {
			String shortName = JSONUtil.getStringValue(user, "shortName");
			if (!AppContext.AcctType_Person.equalsIgnoreCase(type) && StringUtil.isNotEmpty(shortName)) {
				name.setText(shortName);
			} else {
				name.setText(StringUtil.getShowName(JSONUtil.getStringValue(user, "userName")));
			}
		}
		if (sexImg != null) {
			String sex = JSONUtil.getStringValue(user, "sex");
			if (AppContext.User_Sex_Male.equalsIgnoreCase(sex)) {
				sexImg.setVisibility(View.VISIBLE);
				sexImg.setImageResource(R.drawable.male);
			} else if (AppContext.User_Sex_Female.equalsIgnoreCase(sex)) {
				sexImg.setVisibility(View.VISIBLE);
				sexImg.setImageResource(R.drawable.female);
			} else {
				sexImg.setVisibility(View.GONE);
			}
		}
		if (cert != null) {
			// INVISIBLE keeps the badge's room, so rows line up either way.
			if (AppContext.Processed_Yes.equalsIgnoreCase(JSONUtil.getStringValue(user, "accreditedInd"))) {
				cert.setVisibility(View.VISIBLE);
			} else {
				cert.setVisibility(View.INVISIBLE);
			}
		}
		if (uid != null) {
			uid.setText(JSONUtil.getStringValue(user, "userId"));
		}
		if (acctType != null) {
			acctType.setText(type);
		}
	}

	/**
	 * Shrinks and turns upright each picture into a new ImageRootPath/qqqtemp&lt;ms&gt;.jpg on a
	 * worker thread, then sends h a Message whose obj is the new paths, each followed by "###",
	 * or AppContext.Fail if any picture could not be read or written.
	 */
	public static void processFileBeforeUpload(final ArrayList<String> paths, final Handler h) {
		final ArrayList<String> source = new ArrayList<String>(paths);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result;
				try {
					StringBuilder sb = new StringBuilder();
					for (String path : source) {
						Bitmap bitmap = getSmallBitmap(path);
						if (bitmap == null) {
							throw new IOException("cannot decode " + path);
						}
						int degree = readPictureDegree(path);
						if (degree > 0) {
							bitmap = rotaingImageView(degree, bitmap);
						}
						String newPath = newTempFileName();
						writeJpeg(newPath, bitmap, 80);
						sb.append(newPath).append("###");
					}
					result = sb.toString();
				} catch (Exception e) {
					Log.e("QQQUtil", "processFileBeforeUpload: " + e.getMessage());
					result = AppContext.Fail;
				}
				Message msg = h.obtainMessage();
				msg.obj = result;
				h.sendMessage(msg);
			}
		}).start();
	}

	private static synchronized String newTempFileName() {
		long ts = System.currentTimeMillis();
		File f = new File(QQQApplication.ImageRootPath + "/qqqtemp" + ts + ".jpg");
		while (f.exists()) {
			ts++;
			f = new File(QQQApplication.ImageRootPath + "/qqqtemp" + ts + ".jpg");
		}
		return f.getAbsolutePath();
	}

	/** The picture decoded at a reduced size (longest side 1280 px at most); null if unreadable. */
	public static Bitmap getSmallBitmap(String path) {
		return decodeSampled(path, SMALL_MAX_SIDE);
	}

	/**
	 * A thumbnail of the picture for WeChat and Weibo: at most 150 px a side and, as JPEG, under
	 * 32 KB. Null if the picture cannot be read.
	 */
	public static Bitmap getSmallBitmapForShare(String path) {
		Bitmap bitmap = decodeSampled(path, SHARE_MAX_SIDE * 2);
		if (bitmap == null) {
			return null;
		}
		float scale = Math.min(1f, (float) SHARE_MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		if (scale < 1f) {
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
					Math.max(1, (int) (bitmap.getHeight() * scale)), true);
		}
		int quality = 90;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		while (out.size() >= SHARE_MAX_BYTES && quality > 10) {
			quality -= 10;
			out.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		byte[] data = out.toByteArray();
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	private static Bitmap decodeSampled(String path, int maxSide) {
		if (StringUtil.isNullOrEmpty(path)) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int side = Math.max(options.outWidth, options.outHeight);
		if (side <= 0) {
			return null;
		}
		int sample = 1;
		while (side / sample > maxSide) {
			sample *= 2;
		}
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/** The rotation (0, 90, 180 or 270) the picture's EXIF data asks for; 0 if it has none. */
	public static int readPictureDegree(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (IOException e) {
			Log.e("QQQUtil", "readPictureDegree: " + e.getMessage());
		}
		return 0;
	}

	/** The bitmap turned clockwise by degree. */
	public static Bitmap rotaingImageView(int degree, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** Writes the bitmap as a JPEG to fullPath (a failure is logged). */
	public static void createTempPicFile(String fullPath, Bitmap bitmap) {
		try {
			writeJpeg(fullPath, bitmap, 90);
		} catch (IOException e) {
			Log.e("QQQUtil", "createTempPicFile: " + e.getMessage());
		}
	}

	private static void writeJpeg(String fullPath, Bitmap bitmap, int quality) throws IOException {
		File f = new File(fullPath);
		if (f.getParentFile() != null && !f.getParentFile().exists()) {
			f.getParentFile().mkdirs();
		}
		FileOutputStream out = new FileOutputStream(f);
		try {
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
				throw new IOException("cannot write " + fullPath);
			}
			out.flush();
		} finally {
			out.close();
		}
	}

	/**
	 * The label of a stored city name "country-province-city": its last level, in short form
	 * ("昆明市" shows as "昆明") when the place tables know it.
	 */
	public static String getCityShowName(Context context, String cityName) {
		String name = StringUtil.getShowAddress(cityName);
		if (AppContext.map_level2.containsKey(name)) {
			return AppContext.map_level2.get(name);
		}
		if (AppContext.map_level1.containsKey(name)) {
			return AppContext.map_level1.get(name);
		}
		return name;
	}
}
