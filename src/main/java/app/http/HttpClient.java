/*
 * Performs one HTTP GET through HttpURLConnection and returns the status code with the whole body
 * decoded as UTF-8, or null when any IOException occurs while connecting or reading. The two
 * public flags are read on every call, so changing them affects later requests only.
 */
package app.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.util.AppUtils;

/**
 * HttpURLConnection による GET。応答が得られないときは null を返す
 */
public class HttpClient {

    public boolean followRedirects = true;
    public boolean useCache = true;

    public HttpResponse get(String url) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(followRedirects);
            conn.setUseCaches(useCache);
            // Both timeouts are 10 seconds; running into either raises an IOException, so get
            // returns null.
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            // Statuses of 400 and above are read from the error stream, which can be null; the
            // loop then reads nothing and the body is an empty string.
            int statusCode = conn.getResponseCode();
            in = statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while (in != null && (n = in.read(buffer)) >= 0) {
                body.write(buffer, 0, n);
            }
            return new HttpResponse(statusCode, body.toString("UTF-8"));
        } catch (IOException e) {
            return null;
        } finally {
            AppUtils.closeQuietly(in);
            if (conn != null) conn.disconnect();
        }
    }

    public static class HttpResponse {
        public final int statusCode;
        private final String body;

        public HttpResponse(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        public String body() {
            return body;
        }
    }
}
