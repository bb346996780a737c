/*
 * Receives the PackageInstaller status for an APK install, broadcasts the outcome with the app's
 * URL and id, and closes at once. Success and definite failures delete the downloaded APK. Code -5
 * marks a general failure and code -6 a conflict. A pending user action opens the system
 * confirmation screen and keeps the file.
 */
package jp.ne.brivario.appstore.appmng;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.util.AppUtils;

import app.store.download.InstallBroadcaster;

public class InstallerActivity extends FragmentActivity {

    public InstallBroadcaster installBroadcaster;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        installBroadcaster = new InstallBroadcaster(this);

        Bundle bundle = getIntent().getExtras();
        String filePath   = bundle.getString("InstallerActivity.extra.APK_FILE_PATH");
        String canonicalUrl = bundle.getString("InstallerActivity.extra.CANONICAL_URL");
        String appId      = bundle.getString("InstallerActivity.extra.APP_ID");
        // getInt returns 0 when this extra is absent.
        int    result     = bundle.getInt(PackageInstaller.EXTRA_STATUS);

        switch(result) {
            case PackageInstaller.STATUS_SUCCESS:
                // The APK is no longer needed once the package is installed.
                AppUtils.deleteFile(filePath);
                installBroadcaster.sendInstall("InstallBroadcaster.action.INSTALL_COMPLETE", canonicalUrl, appId);
                break;

            // These failures share code -5, and the APK is deleted because no retry of this file
            // follows.
            case PackageInstaller.STATUS_FAILURE:
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
            case PackageInstaller.STATUS_FAILURE_INVALID:
            case PackageInstaller.STATUS_FAILURE_STORAGE:
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                AppUtils.deleteFile(filePath);
                installBroadcaster.sendInstallError("InstallBroadcaster.action.INSTALL_INTERRUPTED", canonicalUrl, appId, -5);
                break;

            // A conflict with an installed package gets its own code, -6, so it can be told apart
            // from the other failures.
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                AppUtils.deleteFile(filePath);
                installBroadcaster.sendInstallError("InstallBroadcaster.action.INSTALL_INTERRUPTED", canonicalUrl, appId, -6);
                break;

            // The confirmation intent arrives in EXTRA_INTENT, and a later callback brings the
            // final status, so the file is kept here.
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                startActivity((Intent)bundle.get(Intent.EXTRA_INTENT));
                break;

            // Any other code is reported as interrupted without an error code, and the APK is left
            // in place.
            default:
                installBroadcaster.sendInstall("InstallBroadcaster.action.INSTALL_INTERRUPTED", canonicalUrl, appId);
                break;
        }

        // The activity finishes whichever branch ran, including after it launches the confirmation
        // screen.
        finish();
    }
}
