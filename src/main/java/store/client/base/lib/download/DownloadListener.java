/*
 * Receives the cumulative bytes read and the total length, or -1 when unknown.
 */
package store.client.base.lib.download;

public interface DownloadListener {

    void onProgress(long totalBytesRead, long totalBytes);
}
