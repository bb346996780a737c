/*
 * Robolectric tests for the settings screen and the self-update flow. They cover stored
 * preferences and job rescheduling, the update interval dialog, the notice and battery dialogs,
 * and checking, downloading, cancelling and installing the store's own APK. Server answers come
 * from catalog files that each test rewrites as needed, and dialogs are read through the latest
 * one shown.
 */
package jp.ne.brivario.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.selfupdate.AppInfo;
import app.selfupdate.AppInfoFetcher;
import app.selfupdate.SelfDownloadBroadcaster;
import app.store.ui.NoticeDialog;
import app.store.ui.SettingsFragment;
import app.store.ui.UpdateIntervalDialog;
import jp.ne.brivario.appstore.selfupdate.SelfDownloaderService;
import jp.ne.brivario.appstore.selfupdate.SelfUpdaterActivity;

public class SettingsJobsTest extends StoreTestBase {

    private SettingsFragment openSettings(MainActivity activity) {
        // Clicking the settings item commits a fragment transaction, which runs only once the main
        // looper is idled.
        activity.settingsItem.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSettingsFragment();
    }

    private static void clickDialogButton(int which) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling runs the work posted by the button click before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsAreStoredAndTheJobRescheduled() throws Exception {
        MainActivity activity = launch(launcher());
        SettingsFragment settings = openSettings(activity);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // A job is already scheduled once the activity has started.
        assertEquals(1, jobs.getAllPendingJobs().size());

        // Turning auto update off stores 0 and cancels the job. Turning it on stores 1 and
        // reschedules it, and while battery optimization still applies it also opens the system
        // request for this package.
        settings.autoUpdateSwitch.performClick();
        assertEquals(0, prefs.getInt("auto_update", -1));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        settings.autoUpdateSwitch.performClick();
        assertEquals(1, prefs.getInt("auto_update", -1));
        assertEquals(1, jobs.getAllPendingJobs().size());
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", request.getAction());
        assertEquals("package:jp.ne.brivario.appstore", request.getDataString());

        settings.wifiOnlySwitch.performClick();
        // One click on the Wi-Fi-only switch stores wifi_only 0.
        assertEquals(0, prefs.getInt("wifi_only", -1));

        // The default label is every three hours. Item 1 selects 1440 minutes, one day, and the
        // job interval becomes 1440 × 60 × 1000 = 86,400,000 ms.
        assertEquals("3時間ごと", settings.updateIntervalText.getText().toString());
        activity.findViewById(R.id.pref_upd_interval).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1440L, prefs.getLong("update_interval", 0));
        assertEquals("1日ごと", settings.updateIntervalText.getText().toString());
        assertEquals(1440L * 60 * 1000, jobs.getAllPendingJobs().get(0).getIntervalMillis());

        activity.findViewById(R.id.pref_upd_interval).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the dialog leaves the stored interval unchanged.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1440L, prefs.getLong("update_interval", 0));
    }

    @Test
    public void intervalsMapBothWays() {
        // Item positions 0 to 4 map to a week, a day, and 12, 6 and 3 hours in minutes, and every
        // one has a label.
        long[] minutes = {10080L, 1440L, 720L, 360L, 180L};
        for (int i = 0; i < minutes.length; i++) {
            assertEquals(minutes[i], UpdateIntervalDialog.intervalMinutes(i).longValue());
            assertTrue(UpdateIntervalDialog.intervalLabel(minutes[i]) != null);
        }
        // Position 5 is past the list and BUTTON_NEGATIVE (-2) is a button rather than an item, so
        // both give null; 60 minutes is not a listed interval and has no label.
        assertNull(UpdateIntervalDialog.intervalMinutes(5));
        assertNull(UpdateIntervalDialog.intervalMinutes(DialogInterface.BUTTON_NEGATIVE));
        assertNull(UpdateIntervalDialog.intervalLabel(60L));
        assertEquals(R.string.dlg_item_every_12h, UpdateIntervalDialog.intervalLabel(720L).intValue());
    }

    @Test
    public void theAppInfoRowShowsTheNotice() {
        MainActivity activity = launch(launcher());
        openSettings(activity);
        activity.findViewById(R.id.settings_app_info).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The notice dialog is shown under the tag dlg_100.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dlg_100") instanceof NoticeDialog);
        assertTrue(dialogMessage().startsWith("アプリストア バージョン 1.0.2"));
    }

    @Test
    public void firstStartAsksForTheBatteryExemption() {
        // While battery optimization still applies, the first start shows the exemption dialog,
        // and its positive button opens the system request.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        launch(launcher());
        assertEquals("自動更新を行うには、このアプリの電池の最適化をオフにしてください。", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", request.getAction());
        assertEquals("package:jp.ne.brivario.appstore", request.getDataString());
    }

    @Test
    public void dialogsKeepTheirIdsWhenRecreated() {
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        openSettings(main.get());
        main.get().showUpdateIntervalDialog();
        // Recreating the activity while the interval dialog is open must restore it, so that a
        // click on item 0 still stores 10080 minutes and updates the label.
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10080L, PreferenceManager.getDefaultSharedPreferences(app).getLong("update_interval", 0));
        assertEquals("1週間ごと", main.get().getSettingsFragment().updateIntervalText.getText().toString());

        // The battery dialog, tagged dlg_8, also survives recreation with its message and a
        // working positive button.
        androidx.appcompat.app.AlertDialog battery = (androidx.appcompat.app.AlertDialog)
                ((DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("dlg_8")).getDialog();
        assertEquals("自動更新を行うには、このアプリの電池の最適化をオフにしてください。",
                ((TextView) battery.findViewById(android.R.id.message)).getText().toString());
        battery.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void selfUpdateCheckAnswers() throws Exception {
        MainActivity activity = launch(launcher());
        SettingsFragment settings = openSettings(activity);
        // A catalog version of 102 counts as current, so the check answers that the app is up to
        // date and the button is enabled again.
        write("self.json", "{\"version\":102,\"apk\":\"appstore.apk\"}");
        settings.updateSelfButton.performClick();
        waitFor(() -> dialogMessage() != null);
        assertEquals("お使いのバージョンは最新です。", dialogMessage());
        assertTrue(settings.updateSelfButton.isEnabled());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // Without self.json the check ends with the failure message.
        new File(catalog, "self.json").delete();
        settings.updateSelfButton.performClick();
        waitFor(() -> dialogMessage() != null);
        assertEquals("更新の確認に失敗しました。", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // Version 103 is newer; declining with the negative button clears selfUpdateInfo and
        // starts no service.
        write("self.json", "{\"version\":103,\"apk\":\"appstore.apk\"}");
        settings.updateSelfButton.performClick();
        waitFor(() -> dialogMessage() != null);
        assertEquals("新しいバージョンがあります。ダウンロードしますか？", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertNull(activity.selfUpdateInfo);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void selfUpdateDownloadsAndInstalls() throws Exception {
        MainActivity activity = launch(launcher());
        SettingsFragment settings = openSettings(activity);
        settings.updateSelfButton.performClick();
        waitFor(() -> dialogMessage() != null);
        // After the offer is accepted, the test runs SelfDownloaderService itself and waits for an
        // install session.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        List<String> progress = recordProgress(settings);
        runService(SelfDownloaderService.class);
        waitFor(() -> !installer().getAllSessions().isEmpty());
        // The bar shows 0 at start and 100 during progress, and it is hidden on completion, as
        // recorded after each broadcast was handled.
        assertEquals("[STARTED 0, PROGRESS 100, COMPLETE gone]", progress.toString());
        assertTrue(settings.updateSelfButton.isEnabled());

        ShadowDialog.reset();
        // SelfUpdaterActivity receives the installer's conflict status and shows the matching
        // message.
        Robolectric.buildActivity(SelfUpdaterActivity.class, installerStatus(PackageInstaller.STATUS_FAILURE_CONFLICT)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("インストール済みのアプリと競合するため更新できませんでした。", dialogMessage());

        // the same APK offered as another version
        AppInfo info = new AppInfo();
        // Version 104 does not match the APK's own version, so installApp refuses it.
        info.version = 104;
        activity.installApp(copy("appstore.apk"), info);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("更新ファイルのバージョンが一致しません。", dialogMessage());
    }

    @Test
    public void selfApkThatIsBrokenOrOfAnotherAppIsRefused() throws Exception {
        MainActivity activity = launch(launcher());
        AppInfo info = new AppInfo();
        info.version = 103;
        // A JSON file cannot be read as an APK, and memo.apk belongs to another package, so each
        // is refused with its own message.
        activity.installApp(copy("news.json"), info);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("更新ファイルが壊れています。", dialogMessage());
        activity.installApp(copy("memo.apk"), info);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("更新ファイルの識別子が一致しません。", dialogMessage());
    }

    @Test
    public void cancelStopsTheSelfDownload() throws Exception {
        File apk = new File(catalog, "appstore.apk");
        // The APK is a FIFO, so the download blocks and the cancel button can be pressed
        // mid-download.
        mkfifo(apk);
        MainActivity activity = launch(launcher());
        SettingsFragment settings = openSettings(activity);
        settings.updateSelfButton.performClick();
        waitFor(() -> dialogMessage() != null);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        startService(SelfDownloaderService.class);
        waitFor(() -> SelfDownloaderService.downloadTask != null && activity.downloadingSelfApp);
        assertEquals(View.VISIBLE, settings.cancelUpdateButton.getVisibility());

        settings.cancelUpdateButton.performClick();
        // After the cancel click the service is started again, and 64 bytes are then written so
        // that the blocked read returns and the download can end.
        startService(SelfDownloaderService.class);
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[64]);
        }
        // The cancelled download leaves the progress bar hidden, the update button visible and no
        // install session.
        waitFor(() -> !activity.downloadingSelfApp);
        assertEquals(View.GONE, settings.progressBar.getVisibility());
        assertEquals(View.VISIBLE, settings.updateSelfButton.getVisibility());
        assertTrue(installer().getAllSessions().isEmpty());
    }

    @Test
    public void fetcherRefusesAnswersWithoutVersion() throws Exception {
        write("self.json", "{\"apk\":\"appstore.apk\"}");
        // An answer without a version gives null; an answer with a version but no apk is returned
        // with a null downloadUrl.
        assertNull(AppInfoFetcher.fetch("uuid"));
        write("self.json", "{\"version\":103}");
        AppInfo info = AppInfoFetcher.fetch("uuid");
        assertEquals(103L, info.version);
        assertNull(info.downloadUrl);
    }

    /** Notes the settings screen's progress after MainActivityReceiver has handled each broadcast. */
    private List<String> recordProgress(SettingsFragment settings) {
        List<String> seen = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the broadcaster's action prefix and appends the bar's progress or "gone",
                // e.g. "PROGRESS 100" or "COMPLETE gone".
                seen.add(intent.getAction().substring("SelfDownloadBroadcaster.action.".length())
                        + (settings.progressBar.getVisibility() == View.VISIBLE ? " " + settings.progressBar.getProgress() : " gone"));
            }
        }, SelfDownloadBroadcaster.createIntentFilter());
        return seen;
    }
}
