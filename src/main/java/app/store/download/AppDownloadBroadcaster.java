/*
 * Sends download lifecycle events inside the app process through LocalBroadcastManager and builds
 * the matching receiver filter. Each intent carries an action, a data URI that identifies the
 * download, and extras. Receivers register with createFilter, passing the same URI string, so only
 * events for that download reach them. sendProgress reports byte counts; sendAction reports start,
 * completion, interruption or connection failure, with an optional path, app and error code.
 */
package app.store.download;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.PatternMatcher;

import java.io.File;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AppDownloadBroadcaster {

	/**
	 * Every action and extra name starts with one of these two prefixes, which keeps them apart
	 * from other intents.
	 */
	public final static String action = "AppDownloadBroadcaster.action.";

	public final static String ACTION_PROGRESS = action + "PROGRESS";
	public final static String ACTION_STARTED = action + "STARTED";
	public final static String ACTION_COMPLETE = action + "COMPLETE";
	public final static String ACTION_INTERRUPTED = action + "INTERRUPTED";
	public final static String ACTION_CONNECTION_FAILED = action + "CONNECTION_FAILED";

	public final static String extra = "AppDownloadBroadcaster.extra.";

	public final static String EXTRA_BYTES_READ = extra + "BYTES_READ";
	public final static String EXTRA_TOTAL_BYTES = extra + "TOTAL_BYTES";
	public final static String EXTRA_APP_ID = extra + "APP_ID";

	public final static String EXTRA_APP = extra + "APP";
	public final static String EXTRA_DOWNLOAD_PATH = extra + "DOWNLOAD_PATH";
	public final static String EXTRA_ERROR_CODE = extra + "ERROR_CODE";

	public final LocalBroadcastManager broadcastManager;

	public static IntentFilter createFilter(String uriString) {
		Uri uri = Uri.parse(uriString);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_STARTED);
		filter.addAction(ACTION_PROGRESS);
		filter.addAction(ACTION_COMPLETE);
		filter.addAction(ACTION_INTERRUPTED);
		filter.addAction(ACTION_CONNECTION_FAILED);
		filter.addDataScheme(uri.getScheme());
		// Uri.getPort returns -1 when the URI names no port, and the filter then accepts any port.
		filter.addDataAuthority(uri.getHost(), String.valueOf(uri.getPort()));
		// PATTERN_LITERAL requires an exact path match, so a receiver sees only events whose URI
		// path equals the one it registered with.
		filter.addDataPath(uri.getPath(), PatternMatcher.PATTERN_LITERAL);
		return filter;
	}

	public void sendProgress(Uri uri, long bytesRead, long totalBytes, String appId) {
		Intent intent = new Intent(ACTION_PROGRESS);
		// The data URI is what the filter from createFilter matches on; a different URI string
		// means receivers never get the event.
		intent.setData(uri);
		intent.putExtra(EXTRA_BYTES_READ, bytesRead);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		intent.putExtra(EXTRA_APP_ID, appId);
		broadcastManager.sendBroadcast(intent);
	}

	public AppDownloadBroadcaster(Context context) {
		super();
		broadcastManager = LocalBroadcastManager.getInstance(context);
	}

	/**
	 * Each null argument leaves its extra out, so receivers must treat a missing path, app or
	 * error code as absent.
	 */
	public void sendAction(String actionType, String uriString, File file, AppInfo app, Integer code) {
		Intent intent = new Intent(actionType);
		intent.setData(Uri.parse(uriString));
		if (file != null) {
			intent.putExtra(EXTRA_DOWNLOAD_PATH, file.getAbsolutePath());
		}
		if (app != null) {
			intent.putExtra(EXTRA_APP, app);
		}
		if (code != null) {
			intent.putExtra(EXTRA_ERROR_CODE, code);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Same as the five-argument form, but with no error code attached.
	 */
	public void sendAction(String actionType, String uriString, File file, AppInfo app) {
		sendAction(actionType, uriString, file, app, null);
	}

}
