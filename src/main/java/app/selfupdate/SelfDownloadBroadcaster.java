/*
 * Sends in-process local broadcasts describing a download's progress and outcome; receivers
 * register with createIntentFilter and read the extras by the constant keys here, which are
 * package-visible so that code in this package can use them directly.
 */
package app.selfupdate;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.IntentFilter;

import java.io.File;

public class SelfDownloadBroadcaster {

    static final String ACTION_STARTED     = "SelfDownloadBroadcaster.action.STARTED";
    static final String ACTION_PROGRESS    = "SelfDownloadBroadcaster.action.PROGRESS";
    static final String ACTION_COMPLETE    = "SelfDownloadBroadcaster.action.COMPLETE";
    static final String ACTION_INTERRUPTED = "SelfDownloadBroadcaster.action.INTERRUPTED";
    static final String ACTION_CONN_FAILED = "SelfDownloadBroadcaster.action.CONNECTION_FAILED";

    static final String EXTRA_BYTES_READ   = "SelfDownloadBroadcaster.extra.BYTES_READ";
    static final String EXTRA_TOTAL_BYTES  = "SelfDownloadBroadcaster.extra.TOTAL_BYTES";
    static final String EXTRA_DOWNLOAD_URL = "SelfDownloadBroadcaster.extra.DOWNLOAD_URL";
    static final String EXTRA_DOWNLOAD_PATH= "SelfDownloadBroadcaster.extra.DOWNLOAD_PATH";
    static final String EXTRA_SELF_APP     = "SelfDownloadBroadcaster.extra.SELF_APP";
    static final String EXTRA_ERROR_CODE   = "SelfDownloadBroadcaster.extra.ERROR_CODE";

    public SelfDownloadBroadcaster(Context ctx) {
        // Local broadcasts stay within this app's process, unlike global ones sent through a
        // Context.
        broadcastManager = LocalBroadcastManager.getInstance(ctx);
    }

    /**
     * Matches all five actions, so one receiver gets start, progress, completion, interruption and
     * connection failure.
     */
    public static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();

        filter.addAction(ACTION_STARTED);
        filter.addAction(ACTION_PROGRESS);
        filter.addAction(ACTION_COMPLETE);
        filter.addAction(ACTION_INTERRUPTED);
        filter.addAction(ACTION_CONN_FAILED);

        return filter;
    }

    /**
     * Carries only the byte counts, as long extras, with no URL or path.
     */
    public void sendProgress(long bytesRead, long bytesTotal) {
        Intent intent = new Intent(ACTION_PROGRESS);

        intent.putExtra(EXTRA_BYTES_READ, bytesRead);
        intent.putExtra(EXTRA_TOTAL_BYTES, bytesTotal);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same as sendActionWithError with no error code extra.
     */
    public void sendAction(String action, String url, File path, AppInfo info) {
        sendActionWithError(action, url, path, info, null);
    }

    /**
     * Each argument that is null is left out of the intent, so receivers must check that an extra
     * is present; the path goes out as its absolute path string and the info as a Parcelable.
     */
    public void sendActionWithError(String action, String url, File path, AppInfo info, Integer error) {

        Intent intent = new Intent(action);

        if(url != null) {
            intent.putExtra(EXTRA_DOWNLOAD_URL, url);
        }
        if(path != null) {
            intent.putExtra(EXTRA_DOWNLOAD_PATH, path.getAbsolutePath());
        }
        if(info != null) {
            intent.putExtra(EXTRA_SELF_APP, info);
        }
        if(error != null) {
            intent.putExtra(EXTRA_ERROR_CODE, error);
        }

        broadcastManager.sendBroadcast(intent);
    }


    public final LocalBroadcastManager broadcastManager;
}
