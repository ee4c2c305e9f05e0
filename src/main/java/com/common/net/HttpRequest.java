/*
 * Collects a URL, an optional referer, form fields and file streams. execute then sends them in
 * one blocking POST and stores the decoded reply for getResponse. The whole body is built in
 * memory first, so each file stream is read fully and closed before anything reaches the
 * connection. Fields keep the order they were added in, and in multipart mode all files come after
 * all fields.
 */
package com.common.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * A blocking HTTP POST: form fields, or multipart/form-data (setPost(true), or when a file is
 * added), with an optional referer. Call execute() off the main thread, then getResponse().
 */
public class HttpRequest {

	private static final String BOUNDARY = "----newappBoundary7e3a";

	private String url;
	private String referer;
	private boolean multipart = false;
	private final List<String[]> params = new ArrayList<String[]>();
	private final List<Object[]> files = new ArrayList<Object[]>();
	private String response;

	public HttpRequest(Context context) {
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setReferer(String referer) {
		this.referer = referer;
	}

	/** true sends multipart/form-data, false a url-encoded form. */
	public void setPost(boolean multipart) {
		this.multipart = multipart;
	}

	public void addParam(String name, String value) {
		params.add(new String[] { name, value });
	}

	/** name is "field,fileName", e.g. "photo,me.jpg". */
	public void addFile(String name, InputStream in) {
		files.add(new Object[] { name, in });
	}

	public void execute() throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		if (referer != null) {
			conn.setRequestProperty("Referer", referer);
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Any added file forces multipart even after setPost(false), because a url-encoded form
		// cannot carry file bytes.
		if (multipart || !files.isEmpty()) {
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			for (String[] p : params) {
				body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + p[0]
						+ "\"\r\n\r\n" + p[1] + "\r\n").getBytes("UTF-8"));
			}
			for (Object[] f : files) {
				// Splits at the first comma only. "avatar,a,b.png" gives field "avatar" and file
				// name "a,b.png", and "avatar" alone serves as both.
				String[] names = ((String) f[0]).split(",", 2);
				String fileName = names.length > 1 ? names[1] : names[0];
				body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + names[0]
						+ "\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
						.getBytes("UTF-8"));
				copy((InputStream) f[1], body);
				body.write("\r\n".getBytes("UTF-8"));
			}
			// The closing delimiter, with its two trailing dashes, ends the multipart body.
			body.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		} else {
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			StringBuilder form = new StringBuilder();
			for (String[] p : params) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(p[0], "UTF-8")).append('=').append(URLEncoder.encode(p[1], "UTF-8"));
			}
			body.write(form.toString().getBytes("UTF-8"));
		}
		OutputStream out = conn.getOutputStream();
		body.writeTo(out);
		out.close();
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		// Statuses of 400 and above are read from the error stream, so the server's error body
		// still ends up in response and getInputStream does not throw. getErrorStream may return
		// null when there is no body, which leaves response as an empty string.
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		if (in != null) {
			copy(in, result);
		}
		conn.disconnect();
		response = result.toString("UTF-8");
	}

	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
	}

	public String getResponse() {
		return response;
	}
}
