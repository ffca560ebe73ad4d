/*
 * Wraps HTTPS traffic for an Android app: GET, form POST, multipart upload and file download, each
 * started on a new background thread by a public method. Results come back either as a Handler
 * Message whose obj holds the response text, or through an HttpConnectionCallback. The private
 * doGet, doPost and download methods retry by calling themselves with an attempt count that starts
 * at 1. After the last attempt they report failure with an empty message, a null callback or an
 * errorAction broadcast through the shared static context. Before POSTs, uploads and downloads,
 * setLoginInfo writes the OS type, version, user id and token into the caller's map.
 */
package com.ixlevan.qqq.network;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixlevan.qqq.application.QQQApplication;
import com.ixlevan.qqq.common.AppContext;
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
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpsConnectionUtil {
	public static String GET = "GET";
	public static String POST = "POST";
	/**
	 * Milliseconds, so 5000. It is used as both the connect and read timeout, but
	 * initHttpsConnection applies it only to POST connections; GET connections keep the platform
	 * defaults.
	 */
	public static int TIMEOUT = 5 * 1000;
	/**
	 * Size of the copy buffer in the GET readers only. The download methods use their own
	 * 1024-byte buffer.
	 */
	public static int BUFFER_SIZE= 4 * 1024; // 4 KB
	/**
	 * Total attempts, not extra retries. Attempts are numbered from 1 and a retry happens only
	 * while times < Try_Times, so attempts 1, 2 and 3 run and the third failure is final.
	 */
	public static int Try_Times = 3;
	/**
	 * Sent as the "error" extra of every errorAction broadcast from the upload and download
	 * failure paths.
	 */
	public static String TimeoutStr = "连不上服务器";	
	
	// this variable is for broadcasting to the manager server error
	public static String errorAction = "com.ixlevan.qqq.networkerror";
	public static String serverError = "com.ixlevan.qqq.serverError";
	/**
	 * Static, so all instances share one context. Only the first constructor call that finds it
	 * null sets it, and later contexts are ignored. It is used only to send failure broadcasts;
	 * while it is null those failures are just logged.
	 */
	static Context mContext = null;
	
	/**
	 * Leaves mContext as it is, so failure broadcasts from this instance happen only if an earlier
	 * instance supplied a context.
	 */
	public HttpsConnectionUtil(){}
	public HttpsConnectionUtil(Context mc){
		if (mContext == null){
			mContext = mc;
		}
	}	
	/*
	 * This method is invoked asynchronously through a Runnable thread.  The post data format must be name1=value1&name2=value2...
	 * @param url				the service address, the address has format http(s)://aaa.bbb.cccc/
	 * @param method			GET or POST
	 * @param postParams		the params in name1=value1 pair
	 * @param Handler			the handler to process the return result as a message, one without a result when every try failed
	 * */
	public void asyncConnect(final String url, final String method, final Map<String, String> postParams, final Handler h) {            
		new Thread(new Runnable() {  
			public void run() {  	
				// Any method other than "POST", in any letter case and including null, is treated
				// as a GET. The GET path does not call setLoginInfo and ignores postParams.
				if (method != null && method.equalsIgnoreCase(POST)){
					// setLoginInfo writes into the caller's map on this worker thread, so the
					// caller should not touch that map while the request runs.
					setLoginInfo(postParams);
					doPost(url, postParams, 1, h);
				}else{
					doGet(url, 1, h);
				}
			}  
		}).start();   
	}
	/*
	 * This method is invoked asynchronously through a Runnable thread.  The post data format must be name1=value1&name2=value2...
	 * @param url				the service address, the address has format http(s)://aaa.bbb.cccc/
	 * @param method			GET or POST
	 * @param postParams		the params in name1=value1 pair
	 * @param HttpConnectionCallback			the call back to process the return result, null when every try failed
	 * */
	public void asyncConnect(final String url, final String method, final Map<String, String> postParams, final HttpConnectionCallback callback) {            
		new Thread(new Runnable() {  
			public void run() {  	
				if (method != null && method.equalsIgnoreCase(POST)){
					// Same split as the Handler overload. Here the final failure reaches the
					// callback as execute(null) rather than as an empty message.
					setLoginInfo(postParams);					
					doPost(url, postParams, 1, callback);
				}else{
					doGet(url, 1, callback);
				}
			}  
		}).start();   
	}	
	/**
	 * Sends all params and files as one multipart POST through Apache HttpClient on a new thread,
	 * with no retry. On status 200 the UTF-8 body goes to the handler as Message.obj. Any failure,
	 * including a non-200 status, broadcasts errorAction instead and sends the handler nothing.
	 */
	public void uploadFiles(final String url, final Map<String, String> postParams, final List<String> files, final Handler h){
		new Thread(new Runnable() {
			public void run() {
				ClientConnectionManager conMgr = null;
				try{
					setLoginInfo(postParams);
					HttpParams param = new BasicHttpParams();
					// Waits 10 s for a pooled connection, 50 s to connect and 20 s between socket
					// reads.
					ConnManagerParams.setTimeout(param, 10000);
					HttpConnectionParams.setConnectionTimeout(param, 50000);
					HttpConnectionParams.setSoTimeout(param, 20000);

					SchemeRegistry schReg = new SchemeRegistry();
					// Only "https" on port 443 is registered. A URL with any other scheme fails
					// inside execute and ends in the catch block.
					schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
					conMgr = new ThreadSafeClientConnManager(param, schReg);

					DefaultHttpClient client = new DefaultHttpClient(conMgr, param);					

					HttpPost request = new HttpPost(url);
					MultipartEntity entity = new MultipartEntity();

					if(postParams != null && !postParams.isEmpty()){
						for (String k : postParams.keySet()) {							
							// Each parameter becomes a text part named by its key.
							entity.addPart(k, new StringBody(postParams.get(k)));
						}
					}
					if(files != null && !files.isEmpty()){						
						for (String f : files) {
							FileBody fileBody = new FileBody(new File(f));
							// Each file part is named by its full local path string, so that path
							// is also the field name the server receives.
							entity.addPart(f, fileBody);							
						}
					}else{
						// An empty file list is only logged; the request is still sent with just
						// the text parts.
						Log.e("files", "empty");
					}
					request.setEntity(entity);

					HttpResponse response = client.execute(request);
					
					int httpStatusCode = response.getStatusLine().getStatusCode();
					if(httpStatusCode!=200){
						Log.d("uploadFile", "Fail code="+httpStatusCode);
						// A non-200 status is turned into an exception so that it takes the same
						// catch path, shutdown and broadcast as a network failure.
						throw new TimeoutException();
					}

					String result = EntityUtils.toString(response.getEntity(), "UTF-8");

					Log.d("uploadFile", result);
					// Shuts down the connection manager before the handler is notified. The catch
					// block shuts it down too, because conMgr is non-null once it has been built.
					conMgr.shutdown();
					if (h != null){
						Message mg = Message.obtain();
						mg.obj = result;
						h.sendMessage(mg);
					}

				}
				catch(Exception e){
					Log.d("uploadFile", String.valueOf(e.getMessage()));
					if (conMgr != null)
						conMgr.shutdown();
					e.printStackTrace();
					
					if (mContext != null){
						Intent intent = new Intent();
						intent.setAction(errorAction);
						intent.putExtra("error", TimeoutStr);
						mContext.sendBroadcast(intent);
					}					
					
				}				
			}
		}).start();		
	}
	
	/**
	 * Each attempt opens a fresh connection. initHttpsConnection returns null for a non-HTTPS or
	 * malformed URL, and getResponseCode then throws, so such URLs use up all attempts. A non-200
	 * status or an empty body sends no message and is not retried.
	 */
	private void doGet(String urlstr, int times, Handler h){
		String responseBody = null;
		InputStream is = null;
		ByteArrayOutputStream os = null;
		HttpsURLConnection conn = null;
		try {
			conn = initHttpsConnection(urlstr, false);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				os = new ByteArrayOutputStream();
				byte[] buffer = new byte[BUFFER_SIZE];
				int len = 0;
				while ((len = is.read(buffer)) != -1) {
					os.write(buffer, 0, len);
				}
				is.close();
				os.close();		
				// Decodes with the platform default charset, not one taken from the response
				// headers.
				responseBody = new String(os.toByteArray());
				Log.d("httpsDoGet.return4",responseBody);
			}
			conn.disconnect();
			
			if (!StringUtil.isNullOrEmpty(responseBody)){
				Message mg = Message.obtain();
				mg.obj = responseBody;
				h.sendMessage(mg);
			}			
		} catch (Exception e) {
			Log.e("HttpsConnectionError4", "try again: " + times);
			if (times < Try_Times){
				doGet(urlstr, times+1, h);
			}else{
				Log.e("HttpsConnectionError4", e.getMessage(), e);
				// A message with what 0 and no obj is how the handler learns that all attempts
				// failed.
				h.sendEmptyMessage(0);
			}
		}finally{
			try{
				if (os != null)
					os.close();
				if (is != null)
					is.close();
				if (conn != null)
					conn.disconnect();	
			}catch(Exception e){

			}
		}
	}	
	
	/**
	 * Same flow as the Handler variant. The callback gets the body text on success, gets nothing
	 * for a non-200 status or an empty body, and gets execute(null) after the last failed attempt.
	 */
	private void doGet(String urlStr, int times, HttpConnectionCallback callback){
		String responseBody = null;
		InputStream is = null;
		ByteArrayOutputStream os = null;
		HttpsURLConnection conn = null;
		try {
			conn = initHttpsConnection(urlStr, false);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				os = new ByteArrayOutputStream();
				byte[] buffer = new byte[BUFFER_SIZE];
				int len = 0;
				while ((len = is.read(buffer)) != -1) {
					os.write(buffer, 0, len);
				}
				responseBody = new String(os.toByteArray());
				Log.d("httpsDoGet.return1",responseBody);
			}
			if (is != null)
				is.close();
			if (os != null)
				os.close();	
			conn.disconnect();
			
			if (!StringUtil.isNullOrEmpty(responseBody)){
				callback.execute(responseBody);
			}			
			
		} catch (Exception e) {
			Log.e("HttpsConnectionError1", "try again: " + times);
			if (times < Try_Times){
				doGet(urlStr, times+1, callback);
			}else{
				Log.e("HttpsConnectionError1", e.getMessage(), e);
				callback.execute(null);
			}
		}finally{
			try{
				if (conn != null)
					conn.disconnect();	
				if (os != null)
					os.close();
				if (is != null)
					is.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}	
	
	/**
	 * Posts the map as a URL-encoded form and hands the text reply to the callback. A null or
	 * empty map returns at once without a request and without calling the callback.
	 */
	private void doPost(String urlStr, Map<String, String> params, int times, HttpConnectionCallback callback){
		StringBuilder json = new StringBuilder("");
		InputStream is = null;
		OutputStream os = null;		
		HttpsURLConnection conn = null;

		if (params == null || params.isEmpty())
			return;
		try {	
			conn = initHttpsConnection(urlStr, true);				
			Iterator<String> it = params.keySet().iterator();
			
			StringBuilder bu = new StringBuilder("");
			while(it.hasNext()){
				String k = it.next();
				String v = params.get(k);
				bu.append(URLEncoder.encode(String.valueOf(k), "UTF-8")).append("=").append(URLEncoder.encode(String.valueOf(v), "UTF-8")).append("&");
			}
			// Keys and values are URL-encoded as UTF-8 and joined in the map's iteration
			// order. The trailing '&' is dropped, so {a=1, b=2} becomes "a=1&b=2".
			String data = bu.toString().substring(0, bu.length()-1);      
			Log.d("httpsDoPost.Data1",data);
			// The declared length and the fixed streaming length both use data.getBytes() in the
			// default charset, the same bytes written below. Fixed-length mode requires exactly
			// that many bytes to be written.
			conn.setRequestProperty("Content-Length", String.valueOf(data.getBytes().length)); 
			conn.setFixedLengthStreamingMode(data.getBytes().length);
			os = conn.getOutputStream();
			os.write(data.getBytes());
			os.flush();
			
			// Line terminators are replaced with '\r' after every line, so a body "a\nb" arrives
			// as "a\rb\r".
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is));
				String line;
				while ((line = rd.readLine()) != null) {
					json.append(line);
					json.append('\r');
				}
				rd.close();
			}
			Log.d("httpsDoPost.return1",json.toString());	
			
			// When the status is not 200, json stays empty, so neither the callback nor a retry
			// happens.
			if (!StringUtil.isNullOrEmpty(json.toString())){
				callback.execute(json.toString());
			}			
		} catch (Exception e) {
			Log.e("HttpsConnectionError1", "try again: " + times);
			if (times < Try_Times){
				// A retry rebuilds the whole request from params, including the encoding.
				doPost(urlStr, params,times+1, callback);
			}else{
				Log.e("HttpsConnectionError1", e.getMessage(), e);
				callback.execute(null);
			}
		}finally{
			try{
				if (conn != null)
					conn.disconnect();
				if (os != null)
					os.close();
				if (is != null)
					is.close();	
			}catch(Exception e){
				
			}
		}
	}	
	
	/**
	 * Same flow as the callback variant, except that keys and values are joined as they are,
	 * without URL-encoding. For example {a=1, b=2} becomes "a=1&b=2", and a value that contains
	 * '&' or '=' reaches the server as extra fields.
	 */
	private void doPost(String urlStr, Map<String, String> params, int times, Handler h){
		StringBuilder json = new StringBuilder("");
		InputStream is = null;
		OutputStream os = null;
		HttpsURLConnection conn = null;
		
		if (params == null || params.isEmpty())
			return;
		try {
			conn = initHttpsConnection(urlStr, true); 
			Iterator<String> it = params.keySet().iterator();
			
			StringBuilder bu = new StringBuilder("");
			while(it.hasNext()){	
				String k = it.next();
				String v = params.get(k);
				bu.append(k).append("=").append(v).append("&");
			}
			// The early return for an empty map guarantees at least one trailing '&' here, so
			// dropping the last character is always valid.
			String data = bu.toString().substring(0, bu.length()-1);      
			Log.d("httpsDoPost.Data3",data);
			conn.setRequestProperty("Content-Length", String.valueOf(data.getBytes().length)); 
			conn.setFixedLengthStreamingMode(data.getBytes().length);
			os = conn.getOutputStream();
			os.write(data.getBytes());
			os.flush();
			
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is));
				String line;
				while ((line = rd.readLine()) != null) {
					json.append(line);
					json.append('\r');
				}
				rd.close();
			}
			Log.d("httpsDoPost.return3",json.toString());	
			
			if (!StringUtil.isNullOrEmpty(json.toString())){
				Message mg = Message.obtain();
				mg.obj = json.toString();
				h.sendMessage(mg);
			}
		} catch (Exception e) {
			Log.e("HttpsConnectionError3", ("try again: " + times));
			if(times < Try_Times){
				doPost(urlStr,params,times+1, h);
			}else{
				Log.e("HttpsConnectionError3", e.getMessage(), e);
				// After the third failure the handler gets an empty message (what 0); a non-200
				// reply on any attempt sends nothing.
				h.sendEmptyMessage(0);
			}
		}finally{
			try{
				if (conn != null)
					conn.disconnect();
				if (os != null)
					os.close();
				if (is != null)
					is.close();
			}catch(Exception e){
				
			}
		}
	}	

	
	/*
	 * This method is invoked asynchronously through a Runnable thread.  The return data is file and it is written to the folder by setting the key-value filePath~<the file path>.
	 * The post data format must be name1=value1&name2=value2...
	 * @param url				the service address, the address has format http(s)://aaa.bbb.cccc/
	 * @param postParams		the params in key-value format, and there must be one key is filePath-><the target file path>, e.g. filePath~/download/upgrade.apk
	 * @param callback			the call back to process the return result
	 * */	
	public void downloadFiles(final String url,final Map<String, String> postParams, final HttpConnectionCallback callback){
		// Unlike asyncConnect, setLoginInfo runs on the caller's thread before the worker starts.
		// The "filePath" entry is posted to the server along with every other entry.
		setLoginInfo(postParams);
		
		new Thread(new Runnable() {  
			public void run() {  						
				download(url,postParams, 1, callback);
			}  
		}).start();  	      
	}
	
	/*
	 * This method is invoked asynchronously through a Runnable thread.  The return data is file and it is written to the folder by setting the key-value filePath~<the file path>.
	 * The post data format must be name1=value1&name2=value2...
	 * @param url				the service address, the address has format http(s)://aaa.bbb.cccc/
	 * @param postParams		the params in key-value format, and there must be one key is filePath-><the target file path>, e.g. filePath~/download/upgrade.apk
	 * @param Handler			the handler to process the return result as a message
	 * */
	public void downloadFiles(final String url,final Map<String, String> postParams, final Handler h){
		setLoginInfo(postParams);
		new Thread(new Runnable() {  
			public void run() {
				download(url,postParams, 1, h);
			}
		}).start(); 
	}
	
	/**
	 * POSTs the map and streams a 200 reply into the file named by "filePath", replacing any
	 * existing file. A missing filePath makes the File constructor throw after the response, which
	 * counts as a failed attempt. Success calls the callback with "Download OK". The final failure
	 * broadcasts errorAction and never calls the callback.
	 */
	private void download(String urlstr, Map<String, String> params, int times, HttpConnectionCallback callback){
		if (params == null || params.isEmpty())
			return;		
		InputStream is = null;
		OutputStream os = null;
		HttpsURLConnection conn = null; 
		String filePath = params.get("filePath");	
		try {
			conn = initHttpsConnection(urlstr, true);
			
			Iterator<String> it = params.keySet().iterator();
			
			StringBuilder bu = new StringBuilder("");
			
			// Stops adding fields as soon as QQQApplication.stopUpgrade is true. If it is already
			// set, bu stays empty, a zero-length body is sent, and the check after the response
			// suppresses the callback even on a 200.
			while(it.hasNext() && QQQApplication.stopUpgrade == false){
				String k = it.next();
				String v = params.get(k);
				bu.append(k).append("=").append(v).append("&");
			}
			
			String data ="";
			if (!StringUtil.isNullOrEmpty(bu.toString())){
				data = bu.toString().substring(0, bu.length()-1);
			}				
			Log.d("doPost.URLAndData1", urlstr+"-->"+data);
			
			conn.setRequestProperty("Content-Length", String.valueOf(data.getBytes().length)); 
			conn.setFixedLengthStreamingMode(data.getBytes().length);
			os = conn.getOutputStream();
			os.write(data.getBytes());
			os.flush();			
			
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				byte[] bs = new byte[1024];
				int len;
				File file = new File(filePath);
				if (file.exists()) {
					file.delete();
				}
				Log.e("file path:", filePath);
				OutputStream ostream = new FileOutputStream(filePath);				
				try {
				while ((len = is.read(bs)) != -1) {
					ostream.write(bs, 0, len);
				}
				} finally {
					ostream.close();
				}
				is.close();
			}
			
			// The second getResponseCode call returns the status already read for this connection
			// rather than sending the request again.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && !StringUtil.isNullOrEmpty(bu.toString())){
				callback.execute("Download OK");
			}
		} catch (Exception e) {
			Log.e("HttpConnectionError1", ("try again: " + times));
			if (times < Try_Times){
				download(urlstr, params, times+1, callback);
			}else{
				Log.e("HttpConnectionError1", e.getMessage(), e);
				
				if (mContext != null){
					Intent intent = new Intent();
					intent.setAction(errorAction);
					intent.putExtra("error", TimeoutStr);
					mContext.sendBroadcast(intent);
				}				
			}
		}finally{
			try{
				if (conn != null)
					conn.disconnect();
				if (os != null)
					os.close();
				if (is != null)
					is.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}	
	
	private void download(String urlstr, Map<String, String> params,int times, Handler h){	
		InputStream is = null;
		OutputStream os = null;
		HttpURLConnection conn = null; 
		String filePath = params.get("filePath");	
		
		boolean showDownloadProcess = false;
		// showDownloadProcess is on only when the map's "showDownloadProcess" value equals
		// AppContext.Yes, ignoring case.
		if(params!=null && AppContext.Yes.equalsIgnoreCase(params.get("showDownloadProcess"))){
			showDownloadProcess = true;
		}
		
		try {
			conn = initHttpsConnection(urlstr, true);
			
			Iterator<String> it = params.keySet().iterator();	
			
			StringBuilder bu = new StringBuilder("");
			while(it.hasNext()){
				String k = it.next();
				String v = params.get(k);
				bu.append(k).append("=").append(v).append("&");
			}
			
			String data ="";
			if (!StringUtil.isNullOrEmpty(bu.toString())){
				data = bu.toString().substring(0, bu.length()-1);
			}
			conn.setRequestProperty("Content-Length", String.valueOf(data.getBytes().length)); 
			conn.setFixedLengthStreamingMode(data.getBytes().length);
			os = conn.getOutputStream();
			os.write(data.getBytes());
			os.flush();			
			
			// Reset before every attempt, so a retry restarts the progress count from zero.
			QQQApplication.downloadSize = 0;
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				byte[] bs = new byte[1024];
				int len;
				File file = new File(filePath);
				if (file.exists()) {
					file.delete();
				}
				Log.e("file path:", filePath);
				OutputStream ostream = new FileOutputStream(filePath);				
				try {
				// stopUpgrade is checked after each read, so a chunk read just as cancellation
				// starts is dropped and the partly written file stays on disk.
				while ((len = is.read(bs)) != -1 && !QQQApplication.stopUpgrade) {
					ostream.write(bs, 0, len);
					
					if(showDownloadProcess){
						// Integer division against a 1024-byte buffer: a full read adds 1 and a
						// short read adds 0. A 700-byte read, for example, adds nothing, so the
						// count tracks full chunks in KB. Each chunk also sends a "Downloading"
						// message.
						QQQApplication.downloadSize += len/1024;
						Message mg = Message.obtain();
						mg.obj = "Downloading";
						h.sendMessage(mg);
					}
				}
				} finally {
					ostream.close();
				}
				is.close();
			}
			
			// "Cancelled" is also sent when the status is not 200, not only when stopUpgrade was
			// set.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && !QQQApplication.stopUpgrade){
				Message mg = Message.obtain();
				mg.obj = "Done";
				h.sendMessage(mg);
			}else{
				Message mg = Message.obtain();
				mg.obj = "Cancelled";
				h.sendMessage(mg);
			}	
			// Clearing the flag here lets the next download run. This line is reached only on a
			// completed attempt, not when an exception is thrown.
			QQQApplication.stopUpgrade = false;
		} 
		catch (Exception e) {
			Log.e("HttpsConnectionError1", ("try again: " + times));
			if (times < HttpsConnectionUtil.Try_Times){
				// The handler gets no message after the last failure; only the errorAction
				// broadcast reports it.
				download(urlstr, params, times+1, h);
			}else{
				Log.e("HttpsConnectionError1", e.getMessage(), e);
				
				if (mContext != null){
					Intent intent = new Intent();
					intent.setAction(errorAction);
					intent.putExtra("error", TimeoutStr);
					mContext.sendBroadcast(intent);				
				}							
			}
		}
		finally{
			try{
				if (conn != null)
					conn.disconnect();
				if (os != null)
					os.close();
				if (is != null)
					is.close();
			}catch(Exception e){
				
			}
		}
	}
	
	/**
	 * Returns null on any exception, such as a malformed URL or a ClassCastException when the URL
	 * is not HTTPS, and callers then fail when they use the connection. When postInd is false the
	 * connection is left as a plain GET without the timeouts or headers.
	 */
	private HttpsURLConnection initHttpsConnection(String urlstr, boolean postInd){
		HttpsURLConnection connection = null;
		try {
			URL url = new URL(urlstr);
			connection = (HttpsURLConnection) url.openConnection();

			if(postInd){
				connection.setUseCaches(false);
				connection.setRequestMethod(HttpsConnectionUtil.POST);
				connection.setDoInput(true);

				connection.setReadTimeout(HttpsConnectionUtil.TIMEOUT);
				connection.setConnectTimeout(HttpsConnectionUtil.TIMEOUT);

				// Asks the server to close the connection after the reply instead of keeping it
				// alive for reuse.
				connection.setRequestProperty("Connection", "close");

				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestProperty("User-Agent",
						"Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");				

				// Requests an uncompressed body, so the raw stream can be read or saved to file
				// without decoding.
				connection.addRequestProperty("Accept-Encoding", "identity");
			}

		} catch (Exception e) {
			e.printStackTrace();  
			Log.e("httpsConnInit", "fail :" + e.getMessage());
			connection = null;
		}

		return connection;
	}

	/**
	 * Writes directly into the caller's map. osType and version are always overwritten. userId and
	 * token are filled only when missing or empty, and values absent from the app parameters
	 * become "". The check skips them only when "noNeedLogin" equals AppContext.Yes; a missing
	 * flag is null and compares false. The flag itself stays in the map and is posted.
	 */
	private void setLoginInfo(final Map<String, String> postParams){
		String needUsrIdFlag = postParams.get("noNeedLogin");
		postParams.put("osType", QQQApplication.OS);
		
		if( !AppContext.Yes.equalsIgnoreCase(needUsrIdFlag)){
			if(StringUtil.isNullOrEmpty(postParams.get("userId"))){
				String uid = QQQApplication.getInstance().appParam.get(AppContext.Config_UserId);
				if(uid==null)
					uid = "";
				postParams.put("userId", uid);
			}		
			
			if(StringUtil.isNullOrEmpty(postParams.get("token"))){
				String token = QQQApplication.getInstance().appParam.get(AppContext.Config_Token);
				if(token==null)
					token = "";
				postParams.put("token", token);
			}				
		}
		
		// Concatenating with "" turns the version value into a string.
		postParams.put("version", QQQApplication.version+"");
	}	
}
