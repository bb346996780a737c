/*
 * Robolectric tests for the background update work: the scheduled UpdateJobService,
 * PublicUpdateService, the self and app downloader services, and the notifications they post.
 * Notifications are looked up by id: news items use their own news id (11 and 12 here), 100000 is
 * the self update, and app updates start at 100001. Taps are checked through the intent saved in
 * each notification's PendingIntent. Preferences hold the last check time and the ids of news
 * already shown.
 */
package jp.ne.brivario.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import app.store.download.ApkCache;
import app.store.download.AppInfo;
import app.store.download.AppList;
import app.store.ui.AutoUpdater;
import app.util.AppUtils;
import stubs.StoreServer;
import jp.ne.brivario.appstore.appmng.AppDownloaderService;
import jp.ne.brivario.appstore.selfupdate.SelfDownloaderService;

public class BackgroundJobsTest extends StoreTestBase {

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    private Notification notification(int id) {
        return shadowOf(notifications()).getNotification(id);
    }

    private static String title(Notification n) {
        // Reads the title stored in the notification extras; a notification without one fails here
        // with a NullPointerException.
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static Intent tap(Notification n) {
        // Robolectric keeps the Intent that a PendingIntent was built with, so the tap target can
        // be inspected without sending it.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void wifi() {
        // Reports a connected Wi-Fi network; tests that do not call this expect the Wi-Fi-only
        // rule to hold back downloads.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private UpdateJobService runJob() throws Exception {
        // onStartJob must return true, meaning the work goes on by itself, and the job counts as
        // finished once UpdateJobService.instance is cleared again.
        UpdateJobService job = Robolectric.buildService(UpdateJobService.class).create().get();
        assertTrue(job.onStartJob(null));
        waitFor(() -> UpdateJobService.instance == null);
        return job;
    }

    @Test
    public void theScheduledJobNotifiesNewsAndDownloadsUpdates() throws Exception {
        wifi();
        installed("jp.example.memo", 2);
        installed("jp.example.calc", 4);
        // One job must already be pending before the test runs it by hand.
        assertEquals(1, app.getSystemService(android.app.job.JobScheduler.class).getAllPendingJobs().size());
        runJob();
        assertNotNull(notifications().getNotificationChannel("news"));
        assertNotNull(notifications().getNotificationChannel("update"));
        // Notification 11 opens MainActivity, while 12 opens its news page through ACTION_VIEW;
        // both ids end up in news_id_list.
        assertEquals("ストアを更新しました", title(notification(11)));
        assertEquals(MainActivity.class.getName(), tap(notification(11)).getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, tap(notification(12)).getAction());
        assertEquals("https://shop.example/news/12", tap(notification(12)).getDataString());
        assertEquals("11,12", prefs().getString("news_id_list", null));

        // The check itself does not download; the downloader services are run here, and the test
        // waits until all three update notifications have been posted.
        runService(SelfDownloaderService.class);
        startService(AppDownloaderService.class);
        runService(AppDownloaderService.class);
        waitFor(() -> notification(100000) != null && notification(100001) != null && notification(100002) != null);
        assertEquals("新しいバージョンがあります", title(notification(100000)));
        String selfApk = tap(notification(100000)).getStringExtra(MainActivity.EXTRA_APK_PATH);
        // The self APK is stored under the version-103 name from getSelfApkFile, and the
        // notification carries its path.
        assertEquals(AppUtils.getSelfApkFile(app, 103).getPath(), selfApk);
        assertTrue(new File(selfApk).exists());
        assertEquals("更新可能なアプリがあります", title(notification(100001)));
        assertEquals("メモ帳 1.2", notification(100001).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("電卓 2.0", notification(100002).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        String memoApk = tap(notification(100001)).getStringExtra(MainActivity.EXTRA_APK_PATH);
        String calcApk = tap(notification(100002)).getStringExtra(MainActivity.EXTRA_APK_PATH);
        assertTrue(new File(memoApk).exists());
        assertTrue(new File(calcApk).exists());
        // Each app gets its own APK file.
        assertNotEquals(memoApk, calcApk);
    }

    @Test
    public void downloadsFollowTheWifiOnlyRuleAndReuseVerifiedApks() throws Exception {
        installed("jp.example.memo", 2);
        runJob();
        // Without Wi-Fi and with the default Wi-Fi-only setting, update notifications carry no APK
        // path and no download service is started.
        assertNull(tap(notification(100000)).getStringExtra(MainActivity.EXTRA_APK_PATH));
        assertNull(tap(notification(100001)).getStringExtra(MainActivity.EXTRA_APK_PATH));
        assertNull(shadowOf(app).getNextStartedService());

        // Resetting last_chk_upd to 0 lets the next run check again at once, and wifi_only 0 lifts
        // the Wi-Fi rule.
        prefs().edit().putInt("wifi_only", 0).putLong("last_chk_upd", 0).apply();
        notifications().cancelAll();
        File self = AppUtils.getSelfApkFile(app, 103);
        // APKs already present at the expected paths are reused: the notifications point at them,
        // and still no download service starts.
        Files.copy(new File(catalog, "appstore.apk").toPath(), self.toPath());
        AppInfo memo = AppList.fetch("uuid").apps.get(0);
        File memoApk = ApkCache.getApkFile(app, memo);
        Files.copy(new File(catalog, "memo.apk").toPath(), memoApk.toPath());
        runJob();
        assertEquals(self.getPath(), tap(notification(100000)).getStringExtra(MainActivity.EXTRA_APK_PATH));
        assertEquals(memoApk.getPath(), tap(notification(100001)).getStringExtra(MainActivity.EXTRA_APK_PATH));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void newsIdsAreNotifiedOnceAndTheNewest100Kept() throws Exception {
        // Seeds 100 stored ids: 11, followed by 1000 through 1098.
        StringBuilder seen = new StringBuilder("11");
        for (int i = 1000; i < 1099; i++) {
            seen.append(',').append(i);
        }
        prefs().edit().putString("news_id_list", seen.toString()).apply();
        new AutoUpdater(app).checkUpdates(true);
        // 11 was already seen, so it is not notified again, while 12 is new. Adding 12 makes 101
        // entries, so the oldest entry, 11, is dropped: 1000 becomes first and 12 is appended
        // last.
        assertNull(notification(11));
        assertNotNull(notification(12));
        List<String> kept = Arrays.asList(prefs().getString("news_id_list", "").split(","));
        assertEquals(100, kept.size());
        assertEquals("1000", kept.get(0));
        assertEquals("12", kept.get(99));

        // news without its list: no news, and the update check goes on
        write("news.json", "{}");
        installed("jp.example.memo", 2);
        new AutoUpdater(app).checkUpdates(true);
        // Notification 100001 shows that the app update check still ran.
        assertNotNull(notification(100001));
    }

    @Test
    public void checksWaitForTheirIntervalAndTheNetwork() throws Exception {
        long minute = 60 * 1000L;
        // The job skips a check 80 minutes after the last one but runs at 100 minutes.
        prefs().edit().putLong("last_chk_upd", System.currentTimeMillis() - 80 * minute).apply();
        runJob();
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        prefs().edit().putLong("last_chk_upd", System.currentTimeMillis() - 100 * minute).apply();
        runJob();
        assertNotNull(notification(11));

        notifications().cancelAll();
        long last = System.currentTimeMillis() - 170 * minute;
        prefs().edit().putLong("last_chk_upd", last).apply();
        // The public service keeps its own rule and still skips 170 minutes after the last check.
        runPublicUpdateService();
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // With no active network neither runner records a check, so last_chk_upd stays 0 and the
        // interval is not used up.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        prefs().edit().putLong("last_chk_upd", 0).apply();
        runJob();
        runPublicUpdateService();
        assertEquals(0, prefs().getLong("last_chk_upd", -1));
    }

    @Test
    public void stoppingTheJobEndsTheCheckBetweenStages() throws Exception {
        // news.json becomes a FIFO, so reading it blocks the check in its news stage until the
        // test writes the saved content back.
        File news = new File(catalog, "news.json");
        byte[] text = Files.readAllBytes(news.toPath());
        mkfifo(news);
        UpdateJobService job = Robolectric.buildService(UpdateJobService.class).create().get();
        job.onStartJob(null);
        // A non-null updateChecker shows that the check has started before the stop request.
        waitFor(() -> job.updateChecker != null);
        job.onStopJob(null);
        try (FileOutputStream out = new FileOutputStream(news)) {
            out.write(text);
        }
        // Polls up to 100 times at 50 ms, about five seconds, for the job to report it has
        // finished.
        for (int i = 0; i < 100 && !shadowOf(job).getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(job).getIsJobFinished());
        // Because the job was stopped between stages, the unblocked news read posts nothing.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void publicUpdateServiceOnlyNotifiesAndStepsAsideForTheJob() throws Exception {
        wifi();
        installed("jp.example.memo", 2);
        // A non-null UpdateJobService.instance marks a running job, and the public service must
        // then do nothing.
        UpdateJobService.instance = Robolectric.buildService(UpdateJobService.class).get();
        runPublicUpdateService();
        UpdateJobService.instance = null;
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        runPublicUpdateService();
        assertNotNull(notification(11));
        // Even on Wi-Fi the public service only notifies: there are no APK paths and no downloader
        // is started.
        assertNull(tap(notification(100000)).getStringExtra(MainActivity.EXTRA_APK_PATH));
        assertNull(tap(notification(100001)).getStringExtra(MainActivity.EXTRA_APK_PATH));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void tappingAnAppUpdateInstallsItsApkOrDownloadsAgain() throws Exception {
        AppInfo memo = AppList.fetch("uuid").apps.get(0);
        File apk = ApkCache.getApkFile(app, memo);
        Files.copy(new File(catalog, "memo.apk").toPath(), apk.toPath());
        // A cached APK path in the notification makes the tap start an install session and open
        // the app list tab.
        AutoUpdater.notifyAppUpdate(app, memo, apk.getPath());
        notification(100001).contentIntent.send();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, installer().getAllSessions().size());
        assertEquals(MainActivity.FRAG_APP_LIST, main.get().currentTab);

        apk.delete();
        // Without a path, the tap starts AppDownloaderService instead.
        AutoUpdater.notifyAppUpdate(app, memo, null);
        notification(100001).contentIntent.send();
        main.newIntent(shadowOf(app).getNextStartedActivity());
        assertEquals(AppDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void tappingTheSelfUpdateInstallsItsApkOrChecksAgain() throws Exception {
        app.selfupdate.AppInfo self = new app.selfupdate.AppInfo();
        self.version = 103;
        File apk = AppUtils.getSelfApkFile(app, 103);
        Files.copy(new File(catalog, "appstore.apk").toPath(), apk.toPath());
        self.size = apk.length();
        AutoUpdater.notifySelfUpdate(app, self, apk.getPath());
        // With the APK present, the tap starts an install and opens the settings tab.
        notification(100000).contentIntent.send();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, installer().getAllSessions().size());
        assertEquals(MainActivity.FRAG_SETTINGS, main.get().currentTab);

        // Once the APK is gone, the same tap asks again whether to download, and no second install
        // session is opened.
        apk.delete();
        AutoUpdater.notifySelfUpdate(app, self, apk.getPath());
        notification(100000).contentIntent.send();
        main.newIntent(shadowOf(app).getNextStartedActivity());
        waitFor(() -> dialogMessage() != null);
        assertEquals("新しいバージョンがあります。ダウンロードしますか？", dialogMessage());
        assertEquals(1, installer().getAllSessions().size());
    }

    @Test
    public void aServiceThatEndsLeavesTheOtherServicesQueueAlone() throws Exception {
        // The self download reads from a FIFO and blocks, keeping SelfDownloaderService busy while
        // the app downloader runs and is destroyed.
        File fifo = new File(catalog, "appstore.apk");
        mkfifo(fifo);
        app.selfupdate.AppInfo self = new app.selfupdate.AppInfo();
        self.version = 103;
        SelfDownloaderService.startDownload(app, android.net.Uri.parse(StoreServer.APK_URL + "appstore.apk"), self);
        startService(SelfDownloaderService.class);
        waitFor(() -> SelfDownloaderService.downloadTask != null);

        AppInfo memo = AppList.fetch("uuid").apps.get(0);
        AppDownloaderService.startDownload(app, android.net.Uri.parse(memo.downloadUrl), memo);
        runService(AppDownloaderService.class);
        // Destroying the last started service, the app downloader, must not end the self download.
        services.remove(services.size() - 1).destroy();
        assertTrue(SelfDownloaderService.isDownloading());
        // Writing 64 bytes unblocks the pending read so that the self download thread can end.
        try (FileOutputStream out = new FileOutputStream(fifo)) {
            out.write(new byte[64]);
        }
    }

    private void runPublicUpdateService() {
        // The intent names the component explicitly; the service's handler looper is then idled so
        // that its posted work runs before this returns.
        Intent intent = new Intent().setClassName("jp.ne.brivario.appstore", PublicUpdateService.class.getName());
        services.add(Robolectric.buildService(PublicUpdateService.class, intent).create().startCommand(0, 1));
        shadowOf(PublicUpdateService.handler.getLooper()).idle();
    }
}
