/*
 * Handles the status that the package installer reports for a self-update install, which arrives
 * in this activity's intent extras along with the APK path. A pending user action launches the
 * installer's confirmation intent. Listed failures delete the downloaded APK and broadcast
 * INSTALL_INTERRUPTED with code -5, or -6 for a conflict. Other statuses send the same action
 * without a code. The activity always finishes right after this dispatch.
 */
package jp.ne.brivario.appstore.selfupdate;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.selfupdate.SelfUpdateBroadcaster;

import app.util.AppUtils;

/**
 * Receives the package installer status of a self-update.
 */
public class SelfUpdaterActivity extends FragmentActivity {
    public SelfUpdateBroadcaster broadcaster;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcaster = new SelfUpdateBroadcaster(this);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        String apkFilePath = bundle.getString(EXTRA_APK_FILE_PATH);
        // getInt returns 0 when the extra is absent, which equals STATUS_SUCCESS, so a missing
        // status is treated as success and nothing is broadcast.
        int status = bundle.getInt(PackageInstaller.EXTRA_STATUS);
        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                Intent confirmationIntent = (Intent) bundle.get(Intent.EXTRA_INTENT);
                startActivity(confirmationIntent);
                break;
            case PackageInstaller.STATUS_SUCCESS:
                break;
            case PackageInstaller.STATUS_FAILURE:
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
            case PackageInstaller.STATUS_FAILURE_INVALID:
                AppUtils.deleteFile(apkFilePath);
                broadcaster.sendActionWithError("SelfUpdateBroadcaster.action.INSTALL_INTERRUPTED", -5);
                break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                AppUtils.deleteFile(apkFilePath);
                broadcaster.sendActionWithError("SelfUpdateBroadcaster.action.INSTALL_INTERRUPTED", -5);
                break;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                AppUtils.deleteFile(apkFilePath);
                broadcaster.sendActionWithError("SelfUpdateBroadcaster.action.INSTALL_INTERRUPTED", -6);
                break;
            // Unlisted statuses, such as STATUS_FAILURE_ABORTED, leave the APK on disk.
            default:
                broadcaster.sendAction("SelfUpdateBroadcaster.action.INSTALL_INTERRUPTED");
        }
        finish();
    }

    public static final String EXTRA_APK_FILE_PATH = "SelfUpdaterActivity.extra.APK_FILE_PATH";
}
