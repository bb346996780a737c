/*
 * Streams one URL into a file, reporting progress and honouring a cancel flag that another thread
 * can set. Set the timeouts and listener before calling download, which blocks until the body
 * ends, fails or is cancelled.
 */
package store.client.base.lib.download;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.util.AppUtils;

/**
 * URL の内容をファイルへ保存する
 */
public class FileDownloader {

    public final Uri uri;
    public final File file;
    /**
     * Timeouts are in milliseconds; left at 0, they mean no timeout for HttpURLConnection.
     */
    public int connectTimeout;
    public int readTimeout;
    public DownloadListener listener;
    /**
     * Volatile so that a flag set on another thread is seen by the loop, which checks it only
     * after each read returns.
     */
    public volatile boolean cancelled;

    public FileDownloader(Uri uri, File file) {
        this.uri = uri;
        this.file = file;
    }

    /**
     * @return 全体を受信できたとき true、途中で切れたとき false
     * @throws InterruptedException 中止されたとき
     */
    public boolean download() throws IOException, InterruptedException {
        HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        InputStream in = null;
        OutputStream out = null;
        try {
            int status = conn.getResponseCode();
            if (status >= 400) {
                // Error statuses throw before the target file is opened, so a failed response
                // never creates or truncates it.
                throw new IOException("HTTP " + status + ": " + uri);
            }
            long total = conn.getContentLengthLong();
            in = conn.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[16384];
            long read = 0;
            int n;
            while ((n = in.read(buffer)) >= 0) {
                // A chunk read after cancellation is discarded, and the partly written file is
                // left in place.
                if (cancelled) {
                    throw new InterruptedException("cancelled");
                }
                out.write(buffer, 0, n);
                read += n;
                if (listener != null) {
                    listener.onProgress(read, total);
                }
            }
            // Without a Content-Length, total is -1 and any end counts as complete; with 1000
            // bytes expected, stopping at 600 returns false.
            return total < 0 || read == total;
        } finally {
            AppUtils.closeQuietly(out);
            AppUtils.closeQuietly(in);
            conn.disconnect();
        }
    }
}
