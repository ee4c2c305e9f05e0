/*
 * Runs one HTTP exchange on a new thread and posts the outcome to the handler given at
 * construction: what=2 carries the body as a String, and what=1 carries the Exception. Each call
 * to request starts its own thread, so the results of several calls can arrive in any order. The
 * caller sees them on the handler's thread.
 */
package com.rentanix.adlib.util;

import android.net.Uri;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one request on its own thread and reports to the handler: message 1 with the error, or
 * message 2 with the response body.
 */
public final class HttpRequester {
    public enum Method {
        GET, POST
    }

    private static final int TIMEOUT = 10000;

    private final Handler handler;

    public HttpRequester(Handler handler) {
        this.handler = handler;
    }

    /**
     * GET appends the query to url; POST sends it form-encoded as the body.
     */
    public void request(final String url, final Uri.Builder query, final Method method) {
        // The query is encoded here, on the calling thread, so later changes to the builder do not
        // reach the worker. A null builder sends no query.
        final String encoded = query != null ? query.build().getEncodedQuery() : null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(2, send(url, encoded, method)).sendToTarget();
                } catch (Exception e) {
                    handler.obtainMessage(1, e).sendToTarget();
                }
            }
        }).start();
    }

    private static String send(String url, String query, Method method) throws Exception {
        boolean post = method == Method.POST;
        if (!post && query != null) {
            url += (url.contains("?") ? "&" : "?") + query;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (post) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write((query != null ? query : "").getBytes("UTF-8"));
                out.close();
            }
            int status = conn.getResponseCode();
            // Any status other than 200, even 204, is thrown and so reported as message 1.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + status);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1;) {
                body.write(buf, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // The finally block disconnects on every path, including a thrown status.
            conn.disconnect();
        }
    }
}
