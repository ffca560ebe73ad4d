/*
 * Part of the stand-in backend (see StubServer): one request, its form fields (query string,
 * url-encoded body or multipart StringBody parts) and its uploaded files (multipart parts with a
 * file name; the app names each part by the file's local path).
 */
package com.ixlevan.qqq.stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Req {

	/** An uploaded file. */
	static class Upload {
		String name;
		String fileName;
		byte[] data;
	}

	final String ep;
	final Map<String, String> params = new HashMap<String, String>();
	final List<Upload> files = new ArrayList<Upload>();
	/** Host header, to build URLs that point back at this server. */
	String host = "";
	/** The caller's account once its session is checked. */
	JSONObject me;

	Req(String ep) {
		this.ep = ep;
	}

	/** A field, trimmed; "" when absent. */
	String p(String name) {
		String v = params.get(name);
		return v == null ? "" : v.trim();
	}

	boolean has(String name) {
		return params.containsKey(name);
	}

	/** The page asked for; pages below first count as the first. */
	int page(int first) {
		try {
			return Math.max(0, Integer.parseInt(p("page")) - first);
		} catch (Exception e) {
			return 0;
		}
	}

	String myId() {
		return me == null ? "" : me.optString("userId");
	}

	static Req read(HttpExchange ex, String ep) throws Exception {
		Req r = new Req(ep);
		String h = ex.getRequestHeaders().getFirst("Host");
		r.host = h == null ? "127.0.0.1" : h;
		String q = ex.getRequestURI().getRawQuery();
		if (q != null)
			r.form(q.getBytes(StandardCharsets.ISO_8859_1));
		byte[] body = StubServer.readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/"))
			r.multipart(body, type);
		else if (body.length > 0)
			r.form(body);
		return r;
	}

	private void form(byte[] body) {
		int start = 0;
		for (int i = 0; i <= body.length; i++) {
			if (i == body.length || body[i] == '&') {
				if (i > start) {
					int eq = start;
					while (eq < i && body[eq] != '=')
						eq++;
					String k = decode(body, start, eq);
					String v = eq < i ? decode(body, eq + 1, i) : "";
					params.put(k, v);
				}
				start = i + 1;
			}
		}
	}

	/** Percent-decoding that keeps a stray '%' as it is (the app sends most values unencoded). */
	private static String decode(byte[] b, int from, int to) {
		// A '%' not followed by two hex digits is copied through as a plain byte, where
		// java.net.URLDecoder would throw IllegalArgumentException.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = from; i < to; i++) {
			byte c = b[i];
			if (c == '+') {
				out.write(' ');
			} else if (c == '%' && i + 2 < to && hex(b, i + 1) >= 0) {
				out.write(hex(b, i + 1));
				i += 2;
			} else {
				out.write(c);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static int hex(byte[] b, int i) {
		int hi = Character.digit(b[i], 16);
		int lo = Character.digit(b[i + 1], 16);
		return hi < 0 || lo < 0 ? -1 : hi * 16 + lo;
	}

	private void multipart(byte[] body, String type) {
		String boundary = null;
		for (String part : type.split(";")) {
			part = part.trim();
			if (part.startsWith("boundary="))
				boundary = part.substring("boundary=".length()).replace("\"", "");
		}
		if (boundary == null)
			return;
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			start += 2; // CRLF
			int next = indexOf(body, delim, start);
			if (next < 0)
				break;
			int end = next - 2; // CRLF before the delimiter
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd < 0 || headEnd > end)
				break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] data = new byte[Math.max(0, end - (headEnd + 4))];
			System.arraycopy(body, headEnd + 4, data, 0, data.length);
			String name = null;
			String fileName = null;
			Charset cs = StandardCharsets.UTF_8;
			for (String line : head.split("\r\n")) {
				String low = line.toLowerCase();
				if (low.startsWith("content-disposition:")) {
					name = attr(line, "name");
					fileName = attr(line, "filename");
				} else if (low.startsWith("content-type:") && low.contains("charset=")) {
					try {
						cs = Charset.forName(line.substring(low.indexOf("charset=") + 8).split(";")[0].trim());
					} catch (Exception e) {
						cs = StandardCharsets.UTF_8;
					}
				}
			}
			if (fileName != null) {
				Upload u = new Upload();
				u.name = name;
				u.fileName = fileName;
				u.data = data;
				files.add(u);
			} else if (name != null) {
				params.put(name, new String(data, cs));
			}
			pos = next;
		}
	}

	private static String attr(String line, String key) {
		int i = 0;
		while ((i = line.indexOf(key + "=\"", i)) >= 0) {
			char before = i == 0 ? ' ' : line.charAt(i - 1);
			if (before == ' ' || before == ';') {
				int s = i + key.length() + 2;
				int e = line.indexOf('"', s);
				return e < 0 ? line.substring(s) : line.substring(s, e);
			}
			i++;
		}
		return null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
