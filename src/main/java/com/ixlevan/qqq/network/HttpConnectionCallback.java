package com.ixlevan.qqq.network;

/**
 * Receives the response body text of an asynchronous HTTP request.
 */
public interface HttpConnectionCallback {
	/**
	 * 处理http响应
	 * @param jsonBody 响应字符串
	 */
	public abstract void execute(String jsonBody);
}
