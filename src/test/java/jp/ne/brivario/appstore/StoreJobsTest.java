/*
 * Runs the store's jobs end to end against StoreServer, using StoreTestBase's helpers to play the
 * system's part. A row's button makes the app start AppDownloaderService; the test then hands that
 * queued intent to the service itself with startService or runService. It polls with waitFor
 * because downloads and list loads run off the main thread. An install is finished by building
 * InstallerActivity from the intent that installerStatus prepares, and results are read from row
 * views, the fragment's panels and status text, the latest dialog or toast, and PackageInstaller
 * sessions.
 */
package jp.ne.brivario.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.store.download.ApkCache;
import app.store.download.AppDownloadBroadcaster;
import app.store.download.AppInfo;
import app.store.download.AppList;
import app.store.ui.AppListFragment;
import jp.ne.brivario.appstore.appmng.AppDownloaderService;
import jp.ne.brivario.appstore.appmng.InstallerActivity;

public class StoreJobsTest extends StoreTestBase {

    @Test
    public void theListMarksInstalledApps() throws Exception {
        // Registers both catalog packages in the shadow PackageManager before launch, memo at 2
        // and calc at 5, so the list has installed versions to compare with the catalog when it
        // loads.
        installed("jp.example.memo", 2);
        installed("jp.example.calc", 5);
        MainActivity activity = launchAndLoad();
        AppInfo memo = activity.getAppListFragment().appList.getApp(0);
        // installState and installedVersionCode come from the shadow entry above; the two rows are
        // then expected to show different button texts, because installed versions 2 and 5 compare
        // differently with the catalog's.
        assertEquals(1, memo.installState);
        assertEquals(2L, memo.installedVersionCode);
        assertEquals("メモ帳", row(activity, 0).name.getText().toString());
        assertEquals("バージョン 1.2", row(activity, 0).version.getText().toString());
        assertEquals("更新", row(activity, 0).action.getText().toString());
        assertEquals("最新", row(activity, 1).action.getText().toString());
    }

    @Test
    public void aListThatCannotLoadSaysWhy() throws Exception {
        // Without apps.json, StoreServer's read throws and the list request is answered with 404,
        // so the load fails and both a dialog and the fragment's status text report it.
        new File(catalog, "apps.json").delete();
        MainActivity activity = launch(launcher());
        waitFor(() -> dialogMessage() != null);
        assertEquals("アプリ一覧の取得に失敗しました。", dialogMessage());
        AppListFragment list = activity.getAppListFragment();
        assertEquals("アプリ一覧を取得できませんでした", list.statusText.getText().toString());

        // Any non-null downloadingApp makes a forced update check refuse to reload and set its own
        // status text; an empty AppInfo is enough.
        activity.downloadingApp = new AppInfo();
        activity.startUpdateCheck(true);
        assertEquals("ダウンロード中のため一覧を更新できません", list.statusText.getText().toString());

        activity.downloadingApp = null;
        // With no active network info, the reload button is expected to show its own dialog and
        // status text instead of the load failure's.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.btn_reload).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ネットワークに接続されていません。", dialogMessage());
        assertEquals("ネットワークに接続されていません", list.statusText.getText().toString());
    }

    @Test
    public void installsAnAppFromItsRow() throws Exception {
        MainActivity activity = launchAndLoad();
        AppListFragment list = activity.getAppListFragment();
        // The click makes the app queue a start of AppDownloaderService in the shadow application;
        // runService then delivers that intent.
        row(activity, 0).action.performClick();
        // The receiver is registered before the service runs, so it catches every broadcast made
        // for this download's URL, which StoreServer builds from APK_URL and the entry's apk name.
        List<String> panel = recordPanel(list, "https://shop.example/apk/memo.apk");
        runService(AppDownloaderService.class);
        // The download ends by opening a PackageInstaller session, so a session appearing means
        // the file was fetched and handed to the installer.
        waitFor(() -> !installer().getAllSessions().isEmpty());
        // Expected order: STARTED with the panel at 0, PROGRESS at 100, then COMPLETE with the
        // panel already back to idle.
        assertEquals("[STARTED メモ帳をダウンロード中... 0, PROGRESS メモ帳をダウンロード中... 100, COMPLETE idle]", panel.toString());

        // installerStatus marks the newest session as succeeded and adds STATUS_SUCCESS to the
        // activity intent the app started last, giving InstallerActivity the reply the system
        // installer would send.
        Robolectric.buildActivity(InstallerActivity.class, installerStatus(PackageInstaller.STATUS_SUCCESS)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("インストールを完了しました", ShadowToast.getTextOfLatestToast());
        // After the install, row 0 shows the same button text as the up-to-date row in
        // theListMarksInstalledApps, and no error dialog is open.
        assertEquals("最新", row(activity, 0).action.getText().toString());
        assertNull(dialogMessage());
    }

    @Test
    public void aValidCachedApkIsInstalledWithoutDownload() throws Exception {
        MainActivity activity = launchAndLoad();
        AppInfo memo = activity.getAppListFragment().appList.getApp(0);
        // An exact copy of the catalog APK at ApkCache's path passes the size check, because
        // StoreServer's withApk took the list entry's size from that same file.
        Files.copy(new File(catalog, "memo.apk").toPath(), ApkCache.getApkFile(app, memo).toPath());
        row(activity, 0).action.performClick();
        // No service start was queued: the click went straight to an install session.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, installer().getAllSessions().size());
    }

    @Test
    public void cancelStopsTheRunningDownloadQuietly() throws Exception {
        File apk = new File(catalog, "memo.apk");
        // A FIFO in place of the APK makes StoreServer's copy block until something writes to it,
        // holding the download open. Its length is 0, so the listed size is 0 and HttpExchange
        // sends the body without a fixed length.
        mkfifo(apk);
        MainActivity activity = launchAndLoad();
        row(activity, 0).action.performClick();
        // Only delivers the intent; waitFor then polls until both the service's static currentApp
        // and the activity report the download.
        startService(AppDownloaderService.class);
        waitFor(() -> AppDownloaderService.currentApp != null && activity.downloadingApp != null);
        AppListFragment list = activity.getAppListFragment();
        assertEquals(View.VISIBLE, list.downloadPanel.getVisibility());

        // Cancel makes the app queue another start of the service, which the next line delivers to
        // the same running instance, found in services.
        activity.findViewById(R.id.btn_cancel_download).performClick();
        startService(AppDownloaderService.class);
        // Writing to the FIFO and closing it lets StoreServer's copy finish, so the download can
        // end after the cancel instead of staying blocked.
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[64]);
        }
        waitFor(() -> activity.downloadingApp == null);
        assertEquals(View.GONE, list.downloadPanel.getVisibility());
        assertEquals(View.VISIBLE, list.idlePanel.getVisibility());
        // A cancelled download is quiet: it shows no dialog and opens no install session.
        assertNull(dialogMessage());
        assertTrue(installer().getAllSessions().isEmpty());
    }

    @Test
    public void aRotationCancelsTheDownloadAndTheNewScreenCanReload() throws Exception {
        File apk = new File(catalog, "memo.apk");
        mkfifo(apk);
        // Kept as a controller so that recreate() can rebuild MainActivity as a configuration
        // change does; main.get() then returns the new instance.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        waitFor(() -> main.get().getAppListFragment().appList.getItemCount() == 2);
        row(main.get(), 0).action.performClick();
        startService(AppDownloaderService.class);
        waitFor(() -> main.get().downloadingApp != null);

        // The recreate is expected to queue another start of AppDownloaderService; startService's
        // class check fails if it does not.
        main.recreate();
        startService(AppDownloaderService.class);
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[64]);
        }
        // The FIFO was unblocked above, so the test can wait for the service to clear its static
        // currentApp before reloading from the new screen.
        waitFor(() -> AppDownloaderService.currentApp == null);
        main.get().findViewById(R.id.btn_reload).performClick();
        // The reload must succeed from the new screen, with a status text carrying the catalog's
        // count of 2.
        waitFor(() -> main.get().getAppListFragment().statusText.getText().toString().equals("2件のアプリ"));
    }

    @Test
    public void failedDownloadsShowTheErrorAndReturnToIdle() throws Exception {
        // Without memo.apk, withApk still gives the entry a download_url with size 0, but
        // StoreServer answers the download with 404.
        new File(catalog, "memo.apk").delete();
        MainActivity activity = launchAndLoad();
        AppListFragment list = activity.getAppListFragment();
        row(activity, 0).action.performClick();
        runService(AppDownloaderService.class);
        waitFor(() -> dialogMessage() != null);
        assertEquals("ダウンロードに失敗しました。", dialogMessage());
        assertEquals(View.GONE, list.downloadPanel.getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        // With the server stopped, the second download fails to connect rather than getting a 404;
        // both failures are expected to show the same dialog.
        server.stop();
        row(activity, 1).action.performClick();
        runService(AppDownloaderService.class);
        waitFor(() -> dialogMessage() != null);
        assertEquals("ダウンロードに失敗しました。", dialogMessage());
        assertEquals(View.VISIBLE, list.idlePanel.getVisibility());
        // start builds a new HttpsServer, so the stopped one is not reused, and stopStore then has
        // a running server to stop.
        server.start(443);
    }

    @Test
    public void eachInstallErrorShowsItsMessage() throws Exception {
        MainActivity activity = launchAndLoad();
        // the host caches a parsed APK by its path: each case installs under another app id
        AppInfo memo = activity.getAppListFragment().appList.getApp(0);
        AppInfo calc = activity.getAppListFragment().appList.getApp(1);
        // Cases: a file that is not an APK, calc's APK offered as memo, a path where copy left no
        // file, and calc's APK after calc's versionCode is changed to 6. Each expects its own
        // dialog message.
        assertInstallError(activity, "news.json", memo, "アプリファイルが壊れています。");
        assertInstallError(activity, "calc.apk", memo, "アプリファイルの識別子が一致しません。");
        assertInstallError(activity, "missing.apk", memo, "アプリファイルのコピーに失敗しました。空き容量を確認してください。");
        calc.versionCode = 6;
        assertInstallError(activity, "calc.apk", calc, "アプリファイルのバージョンが一致しません。");
        memo.appId = "memo2";
        activity.installApp(copy("memo.apk"), memo);
        // This case reaches a session, so the failure comes from the installer: STATUS_FAILURE is
        // handed to InstallerActivity as the system would hand it.
        Robolectric.buildActivity(InstallerActivity.class, installerStatus(PackageInstaller.STATUS_FAILURE)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("インストールに失敗しました。", dialogMessage());
    }

    @Test
    public void apkCacheChecksSizeAndPath() throws Exception {
        // The local app hides the base class's Application field, hence this.app where a context
        // is needed.
        AppInfo app = new AppInfo();
        app.appId = "memo";
        app.versionCode = 3;
        File file = ApkCache.getApkFile(this.app, app);
        // The cache name is appId, an underscore, then versionCode, with .apk: here memo_3.apk.
        assertEquals("memo_3.apk", file.getName());
        // No file exists yet, so the file is not cached. After 10 bytes are written, it counts as
        // cached while size is still 0, and no longer once size is 11.
        assertFalse(ApkCache.isCachedFile(app, file));
        Files.write(file.toPath(), new byte[10]);
        assertTrue(ApkCache.isCachedPath(app, file.getPath()));
        app.size = 11;
        assertFalse(ApkCache.isCachedFile(app, file));
        // A null path gives false rather than an exception.
        assertFalse(ApkCache.isCachedPath(app, null));
        // An appId carrying a path part is refused with IllegalArgumentException, so no cache name
        // can point outside the cache folder.
        app.appId = "../memo";
        try {
            ApkCache.getApkFile(this.app, app);
            throw new AssertionError("a name outside the cache was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void appListFillsMissingFieldsWithDefaults() throws Exception {
        // StoreServer's withApk adds size 0 and an empty download_url because the entry names no
        // apk; the null fields are expected to fall back to AppList's defaults.
        write("apps.json", "{\"apps\":[{\"id\":7,\"app_id\":null,\"name\":null,\"icon_url\":null}]}");
        // For "not json", StoreServer cannot parse the file and answers 404. For "{}", it passes
        // the object through and fetch finds no apps. Both cases give null.
        AppInfo app = AppList.fetch("uuid").apps.get(0);
        assertEquals(7, app.serverId);
        assertEquals("unknown", app.appId);
        assertEquals("unknown", app.packageName);
        assertEquals("Unknown", app.name);
        assertEquals("", app.versionName);
        assertEquals("", app.downloadUrl);
        assertNull(app.iconUrl);
        assertEquals(0L, app.size);
        write("apps.json", "not json");
        assertNull(AppList.fetch("uuid"));
        write("apps.json", "{}");
        assertNull(AppList.fetch("uuid"));
    }

    /**
     * Clearing the dialogs from the previous case means a case that shows no dialog gives null
     * instead of the old message.
     */
    private void assertInstallError(MainActivity activity, String file, AppInfo app, String message) throws Exception {
        ShadowDialog.reset();
        activity.installApp(copy(file), app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(message, dialogMessage());
    }

    /** Notes the download panel after MainActivity's receiver has handled each broadcast. */
    private List<String> recordPanel(AppListFragment list, String url) {
        List<String> seen = new ArrayList<>();
        // The filter is made from the download URL, so only that download's broadcasts reach this
        // receiver.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each action is AppDownloadBroadcaster.action plus a suffix; only the suffix,
                // such as STARTED, is kept.
                String action = intent.getAction().substring(AppDownloadBroadcaster.action.length());
                seen.add(action + (list.downloadPanel.getVisibility() == View.VISIBLE
                        ? " " + list.downloadText.getText() + " " + list.downloadProgress.getProgress() : " idle"));
            }
        }, AppDownloadBroadcaster.createFilter(url));
        return seen;
    }
}
