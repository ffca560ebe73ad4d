/*
 * Sends HTTP GET and form-encoded POST requests, multipart uploads and file downloads on new
 * background threads, and hands results either to a Handler as a Message whose obj is the response
 * text or a status word, or to an HttpConnectionCallback. The public entry points add osType,
 * userId, token and sometimes version to the caller's parameter map, then pass it to private
 * workers. Each worker retries itself recursively until Try_Times attempts are used up. After the
 * last failure it broadcasts errorAction through the static mContext. The download workers share
 * QQQApplication.stopUpgrade and downloadSize with other code, and parseDataStr turns a JSON reply
 * into RespData.
 */
package com.ixlevan.qqq.network;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
import com.ixlevan.qqq.pojo.RespData;
import com.ixlevan.qqq.util.JSONUtil;
import com.ixlevan.qqq.util.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpConnectionUtil {
	/**
	 * Static, so every instance shares it. The first constructor call that passes a non-null
	 * context fills it, and later contexts are ignored. It is used only to send broadcasts, so
	 * while it is null, failures and server errors are only logged.
	 */
	static Context mContext;

	public static String GET = "GET";
	public static String POST = "POST";

	/**
	 * Milliseconds (5000) used as both the connect and the read timeout by every HttpURLConnection
	 * worker; uploadFiles sets its own timeouts.
	 */
	public static int TIMEOUT = 5 * 1000;
	/**
	 * Chunk size of 4096 bytes for the doGet readers; the download workers use their own 1024-byte
	 * buffer.
	 */
	public static int BUFFER_SIZE = 4 * 1024;
	/**
	 * Counts the first attempt too: entry points pass times=1 and a worker recurses only while
	 * times < Try_Times, so with 3 it makes attempts 1, 2 and 3 and then broadcasts.
	 */
	public static int Try_Times = 3;
	/**
	 * Sent as the "error" extra in every network-failure broadcast, whatever exception actually
	 * occurred.
	 */
	public static String TimeoutStr = "连不上服务器";

	/**
	 * errorAction marks network failures after retries; serverError marks replies whose status is
	 * not success, sent from parseDataStr.
	 */
	public static String errorAction = "com.ixlevan.qqq.networkerror";
	public static String serverError = "com.ixlevan.qqq.serverError";

	public HttpConnectionUtil() {
	}

	public HttpConnectionUtil(Context context) {
		if (mContext == null)
			mContext = context;
	}

	/**
	 * The Handler receives the response body as a String in Message.obj, and only when the body is
	 * non-empty. A method other than GET or POST (compared case-insensitively) does nothing. For
	 * POST, postParams must be non-null and writable, because it is changed in place. userId and
	 * token are filled separately, and a missing stored value becomes an empty string. Both are
	 * skipped when noNeedLogin equals AppContext.Yes.
	 */
	public void asyncConnect(final String url, final String method,
			final Map<String, String> postParams, final Handler handler) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (GET.equalsIgnoreCase(method))
					doGet(url, 1, handler);
				else if (POST.equalsIgnoreCase(method)) {
					String needUsrIdFlag = postParams.get("noNeedLogin");
					postParams.put("osType", QQQApplication.OS);
					if (!AppContext.Yes.equalsIgnoreCase(needUsrIdFlag)) {
						if (StringUtil.isNullOrEmpty(postParams.get("userId"))) {
							String uid = QQQApplication.getInstance().appParam
									.get(AppContext.Config_UserId);
							postParams.put("userId", uid == null ? "" : uid);
						}
						if (StringUtil.isNullOrEmpty(postParams.get("token"))) {
							String token = QQQApplication.getInstance().appParam
									.get(AppContext.Config_Token);
							postParams.put("token", token == null ? "" : token);
						}
					}

					// Only this Handler overload adds version; the callback overload below sends
					// no version field.
					postParams.put("version", ""+QQQApplication.version);
					
					doPost(url, postParams, 1, handler);
				}
			}
		}).start();
	}

	/**
	 * Differs from the Handler overload. When userId is missing and either the stored uid or token
	 * is empty, it logs and returns: no request, no callback and no broadcast. Also, token is
	 * filled only when userId is missing, so a caller-supplied userId leaves token as the caller
	 * set it.
	 */
	public void asyncConnect(final String url, final String method,
			final Map<String, String> postParams,
			final HttpConnectionCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (GET.equalsIgnoreCase(method))
					doGet(url, 1, callback);
				else if (POST.equalsIgnoreCase(method)) {
					postParams.put("osType", QQQApplication.OS);
					String needUsrIdFlag = postParams.get("noNeedLogin");
					if (!AppContext.Yes.equalsIgnoreCase(needUsrIdFlag)) {
						if (StringUtil.isNullOrEmpty(postParams.get("userId"))) {
							String uid = QQQApplication.getInstance().appParam
									.get(AppContext.Config_UserId);
							String token = QQQApplication.getInstance().appParam
									.get(AppContext.Config_Token);
							if (StringUtil.isNullOrEmpty(uid)
									|| StringUtil.isNullOrEmpty(token)) {
								// The token value itself is never logged, only "***" when one
								// exists.
								Log.e("No Login", "uid[" + uid + "], token["
										+ (StringUtil.isNullOrEmpty(token) ? "" : "***") + "]");
								return;
							}
							postParams.put("userId", uid);
							postParams.put("token", token);
						}

					}
					doPost(url, postParams, 1, callback);
				}
			}
		}).start();
	}

	/**
	 * Runs one multipart POST through Apache HttpClient on a new thread, with no retry. A 200
	 * reply body goes to the handler if one is given. Any other status is thrown as
	 * TimeoutException so that it follows the same broadcast path as network errors. postParams is
	 * read and changed before its null check, so callers must pass a map.
	 */
	public void uploadFiles(final String url,
			final Map<String, String> postParams, final List<String> files,
			final Handler handler) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				ClientConnectionManager conMgr = null;
				try {
					String needUsrIdFlag = postParams.get("noNeedLogin");
					postParams.put("osType", QQQApplication.OS);
					if (!AppContext.Yes.equalsIgnoreCase(needUsrIdFlag)) {
						if (StringUtil.isNullOrEmpty(postParams.get("userId"))) {
							String uid = QQQApplication.getInstance().appParam
									.get(AppContext.Config_UserId);
							String token = QQQApplication.getInstance().appParam
									.get(AppContext.Config_Token);
							postParams.put("userId", uid == null ? "" : uid);
							postParams.put("token", token == null ? "" : token);
						}
						

					}

					// Pool wait is 10 s, connect timeout is 50 s and socket read timeout is 20 s.
					// These apply only to this upload client, not to TIMEOUT.
					HttpParams params = new BasicHttpParams();
					ConnManagerParams.setTimeout(params, 10 * 1000L);
					HttpConnectionParams.setConnectionTimeout(params, 50 * 1000);
					HttpConnectionParams.setSoTimeout(params, 20 * 1000);
					// Only the plain "http" scheme on port 80 is registered with this client.
					SchemeRegistry schReg = new SchemeRegistry();
					schReg.register(new Scheme("http", PlainSocketFactory
							.getSocketFactory(), 80));
					conMgr = new ThreadSafeClientConnManager(
							params, schReg);
					DefaultHttpClient client = new DefaultHttpClient(conMgr,
							params);
					HttpPost request = new HttpPost(url);
					MultipartEntity entity = new MultipartEntity();

					if (postParams != null && !postParams.isEmpty()) {
						Set<String> paramsKey = postParams.keySet();
						// Each parameter becomes a UTF-8 text part named by its key.
						for (String k : paramsKey) {
							StringBody strBody = new StringBody(
									postParams.get(k), java.nio.charset.Charset.forName("UTF-8"));
							entity.addPart(k, strBody);
						}
					}
					if (files != null && !files.isEmpty()) {
						// Each file part is named by the full path string the caller gave, so the
						// server sees paths as field names.
						for (String fileName : files) {
							Log.d("uploadfilename", fileName);
							File targetFile = new File(fileName);
							FileBody fileBody = new FileBody(targetFile);
							entity.addPart(fileName, fileBody);
						}
					} else
						Log.e("files", "empty");

					entity.getContentLength();
					request.setEntity(entity);
					HttpResponse response = client.execute(request);
					int code = response.getStatusLine().getStatusCode();
					if (code == 200) {
						String result = EntityUtils.toString(
								response.getEntity(), "UTF-8");
						Log.d("uploadFile", result);
						if (handler != null) {
							Message mg = Message.obtain();
							mg.obj = result;
							handler.sendMessage(mg);
						}
					} else {
						Log.d("uploadFile", "Fail code=" + code);
						// A non-200 status is turned into an exception so the catch below handles
						// it like a lost connection.
						throw new TimeoutException();
					}
				} catch (Exception e) {
					Log.d("uploadFile", String.valueOf(e.getMessage()));
					e.printStackTrace();
					if (mContext != null) {
						Intent intent = new Intent();
						intent.setAction(errorAction);
						intent.putExtra("error", TimeoutStr);
						mContext.sendBroadcast(intent);
					}
				} finally {
					// A new connection manager is built for every upload, so it is shut down here
					// to release its connections whether the call succeeded or not.
					if (conMgr != null)
						conMgr.shutdown();
				}

			}
		}).start();
	}

	/**
	 * The login fields are filled on the caller's thread before the worker starts, unlike
	 * asyncConnect. method is ignored because download always POSTs. postParams must hold
	 * "filePath", and that entry is also sent to the server, since every map entry is posted.
	 */
	public void downloadFiles(final String url, final String method,
			final Map<String, String> postParams,
			final HttpConnectionCallback callback) {
		String needUsrIdFlag = postParams.get("noNeedLogin");
		postParams.put("osType", QQQApplication.OS);
		if (!AppContext.Yes.equalsIgnoreCase(needUsrIdFlag)) {
			if (StringUtil.isNullOrEmpty(postParams.get("userId"))) {
				String uid = QQQApplication.getInstance().appParam
						.get(AppContext.Config_UserId);
				postParams.put("userId", uid == null ? "" : uid);
			}
			if (StringUtil.isNullOrEmpty(postParams.get("token"))) {
				String token = QQQApplication.getInstance().appParam
						.get(AppContext.Config_Token);
				postParams.put("token", token == null ? "" : token);
			}

		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(url, postParams, 1, callback);
			}
		}).start();
	}

	/**
	 * Same parameter filling as the callback overload. Progress and the end result reach the
	 * handler as "Downloading", "Done" or "Cancelled" messages.
	 */
	public void downloadFiles(final String url, final String method,
			final Map<String, String> postParams, final Handler handler) {
		String needUsrIdFlag = postParams.get("noNeedLogin");
		postParams.put("osType", QQQApplication.OS);
		if (!AppContext.Yes.equalsIgnoreCase(needUsrIdFlag)) {
			if (StringUtil.isNullOrEmpty(postParams.get("userId"))) {
				String uid = QQQApplication.getInstance().appParam
						.get(AppContext.Config_UserId);
				postParams.put("userId", uid == null ? "" : uid);
			}
			if (StringUtil.isNullOrEmpty(postParams.get("token"))) {
				String token = QQQApplication.getInstance().appParam
						.get(AppContext.Config_Token);
				postParams.put("token", token == null ? "" : token);
			}

		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(url, postParams, 1, handler);
			}
		}).start();
	}

	/**
	 * POSTs the parameters form-encoded and writes the raw response bytes to filePath. A non-200
	 * status throws TimeoutException, so it is retried like a network error. On success the
	 * callback receives "Download OK". If stopUpgrade is set while the body is built, it returns
	 * with no request, callback or broadcast.
	 */
	private void download(final String urlstr,
			final Map<String, String> params, final int times,
			final HttpConnectionCallback callback) {

		StringBuilder json = new StringBuilder();

		HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;

		String filePath = params.get("filePath");

		try {
			URL url = new URL(urlstr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setUseCaches(false);
			conn.setRequestMethod(POST);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			conn.setReadTimeout(TIMEOUT);
			conn.setConnectTimeout(TIMEOUT);
			conn.setRequestProperty("Connection", "close");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");

			conn.setRequestProperty("User-Agent",
					"Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");

			conn.addRequestProperty("Accept-Encoding", "gzip");

			Set<String> keys = params.keySet();
			String v;
			StringBuilder sb = new StringBuilder();
			// Cancellation is checked only here, before sending; once the body starts arriving,
			// this overload reads to the end.
			for (String k : keys) {
				if(QQQApplication.stopUpgrade)
					return;
				v = params.get(k);
				// Pairs are joined in map iteration order and values are appended as given: {a=1,
				// b=2} builds "a=1&b=2&".
				sb.append(k).append("=").append(v).append("&");
			}
			String data = "";
			// Strips the trailing '&', so "a=1&b=2&" becomes "a=1&b=2". An empty map leaves the
			// body as "".
			if(!StringUtil.isNullOrEmpty(sb.toString()))
				data = sb.toString().substring(0, sb.length()-1);
				
			Log.d("doPost.URLAndData1", urlstr);
			// Both the header and the fixed streaming length use the default-charset byte count of
			// data, which matches the bytes written next.
			conn.setRequestProperty("Content-Length",
					String.valueOf(data.getBytes().length));
			conn.setFixedLengthStreamingMode(data.getBytes().length);
			os = conn.getOutputStream();
			os.write(data.getBytes());
			os.flush();

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				int size = 0;
				byte[] buffer = new byte[1024];

				// An existing file is deleted first, so each attempt, retries included, rewrites
				// it from the start.
				File f = new File(filePath);
				if (f.exists())
					f.delete();
				Log.e("file path:", filePath);
				OutputStream fos = new FileOutputStream(filePath);
				try {
				while ((size = is.read(buffer)) != -1)
					fos.write(buffer, 0, size);
				} finally {
					fos.close();
				}
				is.close();
			} else
				throw new TimeoutException();
			Log.d("doPost.return1", urlstr + "-->" + json.toString());
			// The callback runs only when at least one parameter was sent.
			if (!StringUtil.isNullOrEmpty(sb.toString()))
			callback.execute("Download OK");

		} catch (Exception e) {
			Log.e("HttpConnectionError1", "try again: " + times);
			// Retries recurse on the same thread with the same map. The finally block of the
			// failed attempt runs only after the deeper attempts return.
			if (times < Try_Times) {
				download(urlstr, params, times + 1, callback);
			} else {
				Log.e("HttpConnectionError1", e.getMessage(), e);
				if (mContext != null) {
					Intent intent = new Intent();
					intent.setAction(errorAction);
					intent.putExtra("error", TimeoutStr);
					mContext.sendBroadcast(intent);
				}
			}
		} finally {
			try {
				if (conn != null)
					conn.disconnect();
				if (os != null)
					os.close();
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Same request as the callback download, plus progress reporting and cancellation while
	 * reading. Unlike that overload, a non-200 status is not retried: it sends "Cancelled". When
	 * the body is non-empty or progress is on, handler must be non-null.
	 */
	private void download(final String urlstr,
			final Map<String, String> params, final int times, Handler handler) {

		StringBuilder json = new StringBuilder();

		HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;

		String filePath = params.get("filePath");
		// Progress messages are sent only when the caller passes showDownloadProcess equal to
		// AppContext.Yes.
		boolean showDownloadProcess = false;
		if(params != null){
			showDownloadProcess = (AppContext.Yes.equalsIgnoreCase(params.get("showDownloadProcess")))?true:false;
		}

		try {
			URL url = new URL(urlstr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setUseCaches(false);
			conn.setRequestMethod(POST);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			conn.setReadTimeout(TIMEOUT);
			conn.setConnectTimeout(TIMEOUT);
			conn.setRequestProperty("Connection", "close");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");

			conn.setRequestProperty("User-Agent",
					"Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");

			conn.addRequestProperty("Accept-Encoding", "gzip");

			Set<String> keys = params.keySet();
			String v;
			StringBuilder sb = new StringBuilder();
			for (String k : keys) {
				v = params.get(k);
				sb.append(k).append("=").append(v).append("&");
			}
			String data = "";
			if(!StringUtil.isNullOrEmpty(sb.toString()))
				data = sb.toString().substring(0, sb.length()-1);			
			conn.setRequestProperty("Content-Length",
					String.valueOf(data.getBytes().length));
			conn.setFixedLengthStreamingMode(data.getBytes().length);
			os = conn.getOutputStream();
			os.write(data.getBytes());
			os.flush();
			// Reset on every attempt, so after a retry the count restarts from zero.
			QQQApplication.downloadSize = 0;
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				int size = 0;
				int pendingBytes = 0;
				byte[] buffer = new byte[1024];

				File f = new File(filePath);
				if (f.exists())
					f.delete();
				Log.e("file path:", filePath);
				OutputStream fos = new FileOutputStream(filePath);
				try {
				while ((size = is.read(buffer)) != -1) {
					// Setting stopUpgrade stops reading after the current chunk and keeps the
					// partial file; the end message below then becomes "Cancelled".
					if(QQQApplication.stopUpgrade)
						break;
					fos.write(buffer, 0, size);
					if(showDownloadProcess){
						// report download progress
						pendingBytes += size;
						QQQApplication.downloadSize += pendingBytes/1024;
						pendingBytes %= 1024;
						Message mg = Message.obtain();
						mg.obj = "Downloading";
						handler.sendMessage(mg);
					}
				}
				} finally {
					fos.close();
				}
				is.close();
			}
			// The second getResponseCode call returns the code already received, so "Done" means a
			// 200 reply that was not cancelled.
			if(conn.getResponseCode() == HttpURLConnection.HTTP_OK && !QQQApplication.stopUpgrade){
				Message mg = Message.obtain();
				mg.obj = "Done";
				handler.sendMessage(mg);
			}else{
				Message mg = Message.obtain();
				mg.obj = "Cancelled";
				handler.sendMessage(mg);
			}
				
			// Clears the flag so that the next download is not cancelled at once; this is reached
			// only when no exception occurred.
			QQQApplication.stopUpgrade = false;

		} catch (Exception e) {
			Log.e("HttpConnectionError1", "try again: " + times);
			if (times < Try_Times) {
				download(urlstr, params, times + 1, handler);
			} else {
				Log.e("HttpConnectionError1", e.getMessage(), e);
				if (mContext != null) {
					Intent intent = new Intent();
					intent.setAction(errorAction);
					intent.putExtra("error", TimeoutStr);
					mContext.sendBroadcast(intent);
				}
			}
		} finally {
			try {
				if (conn != null)
					conn.disconnect();
				if (os != null)
					os.close();
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The request is made only when params is non-empty; otherwise nothing is sent and the
	 * callback is not called. A non-200 reply leaves json empty, so neither the callback nor a
	 * retry happens. The reply is read line by line, and each line is ended with '\r', so "a\nb"
	 * becomes "a\rb\r".
	 */
	private void doPost(final String urlstr,
			final Map<String, String> params, final int times,
			HttpConnectionCallback callback) {

		StringBuilder json = new StringBuilder();

		HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			URL url = new URL(urlstr);
			conn = (HttpURLConnection) url.openConnection();
		if (params != null && !params.isEmpty()) {
			conn.setUseCaches(false);
			conn.setRequestMethod(POST);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			conn.setReadTimeout(TIMEOUT);
			conn.setConnectTimeout(TIMEOUT);
			conn.setRequestProperty("Connection", "close");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");

			conn.setRequestProperty("User-Agent",
					"Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");

			conn.addRequestProperty("Accept-Encoding", "gzip");

			Set<String> keys = params.keySet();
			String v;
			StringBuilder sb = new StringBuilder();
			for (String k : keys) {
				v = params.get(k);
				sb.append(k).append("=").append(v).append("&");
			}
			// The non-empty check above guarantees at least one '&', so dropping the last
			// character is always in range.
			String data = sb.toString().substring(0, sb.length()-1);
				
			Log.d("doPost.URLAndData1", urlstr);
			conn.setRequestProperty("Content-Length",
					String.valueOf(data.getBytes().length));
			conn.setFixedLengthStreamingMode(data.getBytes().length);
			os = conn.getOutputStream();
			os.write(data.getBytes());
			os.flush();

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				// The body is decompressed only when the server reports gzip content encoding;
				// otherwise it is read as is.
				if ("gzip".equalsIgnoreCase(conn.getContentEncoding()))
					is = new GZIPInputStream(is);

				// Bytes are decoded with the platform default charset.
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						is));
				String line = null;
				while ((line = rd.readLine()) != null) {
					json.append(line);
					json.append('\r');
				}
				rd.close();
				
			}
			Log.d("doPost.return1", urlstr + "-->" + json.toString());
			if (!StringUtil.isNullOrEmpty(json.toString())) {
				// Exceptions from the callback are caught here so they do not reach the outer
				// catch and resend the POST.
				try {
					callback.execute(json.toString());
				} catch (Exception ce) {
					Log.e("HttpConnectionError1", "callback failed", ce);
				}
			}

		} } catch (Exception e) {
			Log.e("HttpConnectionError1", "try again: " + times);
			// Resources are closed before retrying so the next attempt does not hold the old
			// connection. conn is set to null so the finally block does not disconnect it again.
			try{
				Log.e("HttpConnectionError1", "clean conn,and try...");
				if(conn != null){
					conn.disconnect();
					conn = null;
				}
			    if (baos != null)
					baos.close();
				if (os != null)
					os.close();
				if (is != null)
					is.close();
			}catch(Exception err){}
			
			if (times < Try_Times) {
				doPost(urlstr, params, times + 1, callback);
			} else {
				Log.e("HttpConnectionError1", e.getMessage(), e);
				if (mContext != null) {
					Intent intent = new Intent();
					intent.setAction(errorAction);
					intent.putExtra("error", TimeoutStr);
					mContext.sendBroadcast(intent);
				}
			}
		} finally {
			try {
				if (conn != null)
					conn.disconnect();
				if (baos != null)
					baos.close();
				if (os != null)
					os.close();
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads the whole body in BUFFER_SIZE chunks, decompresses gzip when reported and decodes with
	 * the default charset. A non-200 reply leaves json null: no callback and no retry. Here the
	 * callback runs inside the try block, so an exception it throws triggers a retry of the GET.
	 */
	private void doGet(final String urlstr, final int times,
			final HttpConnectionCallback callback) {

		String json = null;

		InputStream is = null;
		ByteArrayOutputStream os = null;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(urlstr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod(GET);
			conn.setReadTimeout(TIMEOUT);
			conn.setConnectTimeout(TIMEOUT);
			conn.setRequestProperty("Connection", "close");
			conn.setRequestProperty("User-Agent",
					"Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
			conn.addRequestProperty("Accept-Encoding", "gzip");

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				if ("gzip".equalsIgnoreCase(conn.getContentEncoding()))
					is = new GZIPInputStream(is);
				os = new ByteArrayOutputStream();
				int size = 0;

				byte[] buffer = new byte[BUFFER_SIZE];

				while ((size = is.read(buffer)) != -1)
					os.write(buffer, 0, size);
				is.close();
				os.close();
				json = new String(os.toByteArray());
				Log.d("doGet.return1", urlstr + "-->" + json);
			}
			if (!StringUtil.isNullOrEmpty(json))
				callback.execute(json);
		} catch (Exception e) {
			Log.e("HttpConnectionError2", "try again: " + times);
			if (times < Try_Times) {
				doGet(urlstr, times + 1, callback);
			} else {
				Log.e("HttpConnectionError2", e.getMessage(), e);
				if (mContext != null) {
					Intent intent = new Intent();
					intent.setAction(errorAction);
					intent.putExtra("error", TimeoutStr);
					mContext.sendBroadcast(intent);
				}
			}
		} finally {
			try {
				if (os != null)
					os.close();
				if (is != null)
					is.close();
				if (conn != null)
					conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same request and reading as the callback doPost. The non-empty body is sent to the handler
	 * as the Message obj. An empty params map sends nothing and delivers no message.
	 */
	private void doPost(final String urlstr,
			final Map<String, String> params, final int times, Handler handler) {

		StringBuilder json = new StringBuilder();

		HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			if (params != null && !params.isEmpty()) {
				URL url = new URL(urlstr);
				conn = (HttpURLConnection) url.openConnection();
			conn.setUseCaches(false);
			conn.setRequestMethod(POST);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			conn.setReadTimeout(TIMEOUT);
			conn.setConnectTimeout(TIMEOUT);
			conn.setRequestProperty("Connection", "close");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");

			conn.setRequestProperty("User-Agent",
					"Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");

			conn.addRequestProperty("Accept-Encoding", "gzip");

			Set<String> keys = params.keySet();
			String v;
			StringBuilder sb = new StringBuilder();
			for (String k : keys) {
				v = params.get(k);
				sb.append(k).append("=").append(v).append("&");
			}
			// params is known to be non-empty here, so sb ends with '&' and the substring stays in
			// range.
			String data = sb.toString().substring(0, sb.length()-1);
			conn.setRequestProperty("Content-Length",
					String.valueOf(data.getBytes().length));
			Log.d("doPost.URLAndData3", urlstr);
			conn.setFixedLengthStreamingMode(data.getBytes().length);
			os = conn.getOutputStream();
			os.write(data.getBytes());
			os.flush();

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				if ("gzip".equalsIgnoreCase(conn.getContentEncoding()))
					is = new GZIPInputStream(is);

				BufferedReader rd = new BufferedReader(new InputStreamReader(
						is));
				String line = null;
				while ((line = rd.readLine()) != null) {
					json.append(line);
					json.append('\r');
				}
				rd.close();
			}
			Log.d("doPost.return3", urlstr + "-->" + json.toString());
			if (!StringUtil.isNullOrEmpty(json.toString())) {
				Message mg = Message.obtain();
				mg.obj = json.toString();
				handler.sendMessage(mg);
			}

		} } catch (Exception e) {
			Log.e("HttpConnectionError3", "try again: " + times);
			if (times < Try_Times) {
				doPost(urlstr, params, times + 1, handler);
			} else {
				Log.e("HttpConnectionError3", e.getMessage(), e);
				if (mContext != null) {
					Intent intent = new Intent();
					intent.setAction(errorAction);
					intent.putExtra("error", TimeoutStr);
					mContext.sendBroadcast(intent);
				}
			}
		} finally {
			try {
				if (conn != null)
					conn.disconnect();
				if (baos != null)
					baos.close();
				if (os != null)
					os.close();
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Sends the non-empty body to the handler as a String. Unlike the callback doGet, it does not
	 * wrap the stream in GZIPInputStream, and the connection is local to the try block, so finally
	 * closes only the streams.
	 */
	private void doGet(final String urlstr, final int times, Handler handler) {
		String json = null;

		InputStream is = null;
		ByteArrayOutputStream os = null;
		try {
			URL url = new URL(urlstr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod(GET);
			conn.setReadTimeout(TIMEOUT);
			conn.setConnectTimeout(TIMEOUT);
			conn.setRequestProperty("Connection", "close");
			conn.setRequestProperty("User-Agent",
					"Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
			conn.addRequestProperty("Accept-Encoding", "gzip");

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				os = new ByteArrayOutputStream();
				int size = 0;

				byte[] buffer = new byte[BUFFER_SIZE];

				while ((size = is.read(buffer)) != -1)
					os.write(buffer, 0, size);
				is.close();
				os.close();
				json = new String(os.toByteArray());
				Log.d("doGet.return4", urlstr + "-->" + json);
			}
			if (!StringUtil.isNullOrEmpty(json)) {
				Message mg = Message.obtain();
				mg.obj = json.toString();
				handler.sendMessage(mg);
			}
		} catch (Exception e) {
			Log.e("HttpConnectionError4", "try again: " + times);
			if (times < Try_Times) {
				doGet(urlstr, times + 1, handler);
			} else {
				Log.e("HttpConnectionError4", e.getMessage(), e);
				if (mContext != null) {
					Intent intent = new Intent();
					intent.setAction(errorAction);
					intent.putExtra("error", TimeoutStr);
					mContext.sendBroadcast(intent);
				}
			}
		} finally {
			try {
				if (os != null)
					os.close();
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Runs synchronously on the caller's thread. A null or empty s returns an empty RespData. A
	 * missing "status" throws inside the try, is logged, and returns rs with its defaults. On
	 * success the body arrays are read as a chain: each is read only if the one before exists, so
	 * body1 and body3 without body2 sets only body1List. Any other status stores "reason" and
	 * broadcasts serverError.
	 */
	public static RespData parseDataStr(String s) {
		RespData rs = new RespData();
		if (StringUtil.isNotEmpty(s)) {
			try {
				JSONObject ds = new JSONObject(s);
				rs.status = ds.getString("status");
				if(AppContext.Success.equalsIgnoreCase(rs.status)){
					if (ds.has("body1")) {
						rs.body1List = ds.getJSONArray("body1");
						if (ds.has("body2")) {
							rs.body2List = ds.getJSONArray("body2");
							if (ds.has("body3")) {
								rs.body3List = ds.getJSONArray("body3");
								if (ds.has("body4")) {
									rs.body4List = ds.getJSONArray("body4");
									if (ds.has("body5")) {
										rs.body5List = ds.getJSONArray("body5");
										if (ds.has("body6")) {
											rs.body6List = ds.getJSONArray("body6");
										}
									}
								}
							}
						}
					}
				}else{
					rs.reason = JSONUtil.getStringValue(ds, "reason");
					Log.d("respData", "["+rs.status+"],["+rs.reason+"]");
					if(mContext != null){
						Intent intent = new Intent();
						intent.setAction(serverError);
						intent.putExtra("error", rs.reason);
						mContext.sendBroadcast(intent);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// The tag is empty here, and if the exception message is null this logging call
				// receives null.
				Log.e("", ex.getMessage());
			}
		}
		return rs;
	}

}
