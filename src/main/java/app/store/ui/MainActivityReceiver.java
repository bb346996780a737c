/*
 * Keeps MainActivity's downloadingSelfApp flag and the settings screen's download controls in step
 * with self download broadcasts, and hands a finished APK to activity.installApp. STARTED sets the
 * flag and switches the fragment to its downloading state at 0 percent, and PROGRESS moves the
 * bar. COMPLETE, INTERRUPTED and CONNECTION_FAILED unregister this receiver, clear the flag and
 * call setDownloadingStopped. The settings fragment may not be present, so each UI step is skipped
 * when it is null.
 */
package app.store.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

import jp.ne.brivario.appstore.MainActivity;

/**
 * アプリ内LocalBroadcasterを受信します。
 */
public class MainActivityReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    public MainActivityReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("SelfDownloadBroadcaster.action.STARTED".equals(action)) {
            if (MainActivity.DEBUG) {
                Log.d("MainActivity", "ACTION_STARTED");
            }
            activity.downloadingSelfApp = true;
            SettingsFragment fragment = activity.getSettingsFragment();
            if (fragment != null) {
                if (SettingsFragment.DEBUG) {
                    Log.d("SettingsFragment", "setStateDownloading");
                }
                fragment.progressBar.setProgress(0);
                fragment.downloadingText.setVisibility(View.VISIBLE);
                fragment.progressBar.setVisibility(View.VISIBLE);
                // The update button is disabled and hidden while the cancel button is shown;
                // setDownloadingStopped reverses all of these changes except the progress value.
                fragment.updateSelfButton.setEnabled(false);
                fragment.updateSelfButton.setVisibility(View.GONE);
                fragment.cancelUpdateButton.setVisibility(View.VISIBLE);
            }
        }
        else if ("SelfDownloadBroadcaster.action.PROGRESS".equals(action)) {
            long totalRead = intent.getLongExtra("SelfDownloadBroadcaster.extra.BYTES_READ", 0);
            // A default total of 1 keeps the division defined when the extra is absent.
            long totalSize = intent.getLongExtra("SelfDownloadBroadcaster.extra.TOTAL_BYTES", 1);
            SettingsFragment fragment = MainActivity.settingsFragmentOf(activity);
            if (fragment != null) {
                // Converts bytes to a percentage: 512 read of 2048 gives 51200 / 2048 = 25.
                int progress = (int) ((float) (totalRead * 100) / totalSize);
                fragment.progressBar.setProgress(progress);
            }
        }
        else if ("SelfDownloadBroadcaster.action.COMPLETE".equals(action)) {
            if (MainActivity.DEBUG) {
                Log.d("MainActivity", "ACTION_COMPLETE");
            }
            LocalBroadcastManager bm =
                    LocalBroadcastManager.getInstance(context);
            // Unregistered first, so no further broadcasts reach this receiver after the download
            // ends.
            bm.unregisterReceiver(this);
            activity.downloadingSelfApp = false;
            SettingsFragment fragment = activity.getSettingsFragment();
            if (fragment != null) {
                fragment.setDownloadingStopped();
            }
            String downloadPath = intent.getStringExtra("SelfDownloadBroadcaster.extra.DOWNLOAD_PATH");
            File apkFile = new File(downloadPath);
            app.selfupdate.AppInfo selfInfo = intent.getParcelableExtra("SelfDownloadBroadcaster.extra.SELF_APP");
            // The installer receives the path from the broadcast together with the SELF_APP info
            // sent with it.
            activity.installApp(apkFile, selfInfo);
        }
        else if ("SelfDownloadBroadcaster.action.INTERRUPTED".equals(action)) {
            if (MainActivity.DEBUG) {
                Log.d("MainActivity", "ACTION_INTERRUPTED");
            }
            LocalBroadcastManager bm =
                    LocalBroadcastManager.getInstance(context);
            bm.unregisterReceiver(this);
            activity.downloadingSelfApp = false;

            SettingsFragment fragment = activity.getSettingsFragment();
            if (fragment != null) {
                fragment.setDownloadingStopped();
            }

            int errorCode = intent.getIntExtra("SelfDownloadBroadcaster.extra.ERROR_CODE", 0);
            // Error code 0, which is also the default when the extra is missing, ends here with no
            // error shown; any other code goes to showDownloadError.
            if (errorCode == 0) {
                return;
            }
            MainActivity.showDownloadError(activity, errorCode);
        }
        else if ("SelfDownloadBroadcaster.action.CONNECTION_FAILED".equals(action)) {
            if (MainActivity.DEBUG) {
                Log.d("MainActivity", "ACTION_CONNECTION_FAILED");
            }
            LocalBroadcastManager bm =
                    LocalBroadcastManager.getInstance(context);
            // Handled the same way as INTERRUPTED: unregister, clear the flag, reset the UI, then
            // report any nonzero error code.
            bm.unregisterReceiver(this);
            activity.downloadingSelfApp = false;
            SettingsFragment fragment = activity.getSettingsFragment();
            if (fragment != null) {
                fragment.setDownloadingStopped();
            }

            int errorCode = intent.getIntExtra("SelfDownloadBroadcaster.extra.ERROR_CODE", 0);
            if (errorCode == 0) {
                return;
            }
            MainActivity.showDownloadError(activity, errorCode);
        }
    }
}
