/*
 * Sends install result events inside the app process through LocalBroadcastManager, each tagged
 * with a data URI and the app id; callers choose the action string, and sendInstallError also
 * attaches an error code.
 */
package app.store.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class InstallBroadcaster {

	public final static String extra = "InstallBroadcaster.extra.";

	public final static String EXTRA_APP_ID = extra + "APP_ID";
	public final static String EXTRA_ERROR_CODE = extra + "ERROR_CODE";

	public final LocalBroadcastManager broadcastManager;

	public void sendInstall(String actionType, String uriString, String appId) {
		Intent intent = new Intent(actionType);
		intent.setData(Uri.parse(uriString));
		intent.putExtra(EXTRA_APP_ID, appId);
		broadcastManager.sendBroadcast(intent);
	}

	public InstallBroadcaster(Context context) {
		super();
		broadcastManager = LocalBroadcastManager.getInstance(context);
	}

	public void sendInstallError(String actionType, String uriString, String appId, Integer code) {
		Intent intent = new Intent(actionType);
		intent.setData(Uri.parse(uriString));
		intent.putExtra(EXTRA_APP_ID, appId);
		// The boxed Integer picks the Serializable overload of putExtra, so a null code is stored
		// as a null extra and getIntExtra then returns its default.
		intent.putExtra(EXTRA_ERROR_CODE, code);
		broadcastManager.sendBroadcast(intent);
	}

}
