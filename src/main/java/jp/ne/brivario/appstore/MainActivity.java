/*
 * Runs the main screen of an app store client. It has two tabs, an app list and settings, kept as
 * fragments tagged "0" and "1" and switched by showing one and hiding the other. The app list is
 * fetched by DataLoadTask and this app's own update info by AppInfoTask, and both report back
 * through the two onResult overloads. A download runs in AppDownloaderService and reports through
 * local broadcasts to a receiver that downloadApp registers for it. installApp then copies and
 * checks the APK and feeds it to a PackageInstaller session, and failures come back as broadcasts
 * to a receiver registered just before. The fields downloadingApp, downloadingSelfApp and
 * selfUpdateInfo hold the state these steps share, and dialogs answer through onButtonClick by
 * request code.
 */
package jp.ne.brivario.appstore;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import app.util.AppUtils;

import app.store.download.ApkCache;
import app.store.download.AppDownloadBroadcaster;
import app.store.download.AppInfo;
import app.store.download.AppList;
import app.store.download.InstallBroadcaster;
import app.store.download.TempApkCreator;
import app.store.ui.AppListFragment;
import app.store.ui.DataLoadTask;
import app.store.ui.MainActivityReceiver;
import app.store.ui.NoticeDialog;
import app.store.ui.SettingsFragment;
import app.store.ui.UpdateIntervalDialog;
import app.selfupdate.AppInfoTask;
import app.selfupdate.FileDeleteThread;
import app.selfupdate.SelfDownloadBroadcaster;
import app.selfupdate.SelfUpdateBroadcaster;
import app.dialog.AlertDialogFragment;
import app.dialog.DialogListener;
import app.dialog.TwoButtonDialogFragment;
import app.store.client.common.io.CachedFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

import jp.ne.brivario.appstore.appmng.AppDownloaderService;
import jp.ne.brivario.appstore.appmng.InstallerActivity;
import jp.ne.brivario.appstore.selfupdate.SelfDownloaderService;
import jp.ne.brivario.appstore.selfupdate.SelfUpdaterActivity;

public class MainActivity extends AppCompatActivity implements DialogListener, AppInfoTask.Callback, DataLoadTask.LoadCallback {
    /**
     * While false, every Log.d call guarded by this constant is skipped.
     */
    public static final boolean DEBUG = false;
    private static final String TAG = "MainActivity";
    
    /**
     * Intent extra holding a parcelable store AppInfo, read when the intent action is
     * ACTION_UPDATE_APP.
     */
    public static final String EXTRA_APP = "MainActivity.extra.APP";
    /**
     * Path of an APK that is already downloaded. With ACTION_UPDATE_APP or ACTION_UPDATE_SELF it
     * lets the app install without downloading again.
     */
    public static final String EXTRA_APK_PATH = "MainActivity.extra.APK_PATH";

    /**
     * Request code of the battery dialog. It also forms that dialog's tag "dlg_8", and
     * onButtonClick matches on it.
     */
    private static final int CODE_BATTERY_CHECK  = 8;
    /**
     * Request code of the self-download confirmation dialog. It also forms that dialog's tag
     * "dlg_0".
     */
    public static final int CODE_UPDATE_SELF = 0;

    /**
     * Bundle keys written in onSaveInstanceState and read back in the restore branch of onCreate.
     */
    private static final String SELFAPP_KEY = "selfapp";
    private static final String TAB_KEY = "curr_frag";

    /**
     * Tab ids that double as fragment tags through String.valueOf, so the fragments are found by
     * the tags "0" and "1".
     */
    public static final int FRAG_APP_LIST = 0;
    public static final int FRAG_SETTINGS = 1;

    /**
     * Actions that onCreate handles on a fresh start and that onNewIntent handles when the
     * activity already exists.
     */
    public static final String ACTION_UPDATE_SELF = "MainActivity.action.UPDATE_SELF";
    public static final String ACTION_UPDATE_APP = "MainActivity.action.UPDATE_APP";
    public static final String EXTRA_SELF_APP = "MainActivity.extra.SELF_APP";

    /**
     * Tab views whose selected state updateTabSelection keeps in step with currentTab.
     */
    public TextView appListItem;
    public TextView settingsItem;
    /**
     * Process-local broadcast bus. It carries every download and install receiver this activity
     * registers.
     */
    public LocalBroadcastManager broadcastManager;
    public int currentTab;
    /**
     * Update info held while the confirmation dialog is open. onButtonClick reads and clears it,
     * and it survives recreation through SELFAPP_KEY.
     */
    public app.selfupdate.AppInfo selfUpdateInfo;
    /**
     * Set by the STARTED broadcast and cleared by COMPLETE, INTERRUPTED or CONNECTION_FAILED.
     * While it is non-null, startUpdateCheck and downloadAndInstallApp refuse new work.
     */
    public AppInfo downloadingApp;
    public boolean downloadingSelfApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DEBUG) Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.main_toolbar));

        // Fetched before the click handlers and intent handling below, because these can reach
        // installApp or downloadApp, which register receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        appListItem = findViewById(R.id.main_item_app_list);
        appListItem.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Clicking the tab that is already current does nothing, so no extra transactions
                // are committed.
                if (currentTab != FRAG_APP_LIST) {
                    showAppListFragment();
                }
            }
        });
        settingsItem = findViewById(R.id.main_item_settings);
        settingsItem.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (currentTab != FRAG_SETTINGS) {
                    showSettingsFragment();
                }
            }
        });

        // Fresh start only: the intent is handled here, while a recreated activity skips this
        // branch so the same intent is not acted on twice.
        if (savedInstanceState == null) {
            selfUpdateInfo = null;
            downloadingApp = null;
            downloadingSelfApp = false;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The uuid is created once and kept in default preferences. startUpdateCheck and
            // checkSelfUpdate pass it as the argument of their tasks.
            if ("".equals(prefs.getString("uuid", ""))) {
                String uuid = UUID.randomUUID().toString();
                prefs.edit().putString("uuid", uuid).apply();
            }

            Intent intent = getIntent();
            String action = intent.getAction();
            // Self-update path. The settings tab is shown and the APK at the given path is checked
            // against the update info. Any exception from verifyApk counts as not verified, and
            // then the server is asked again through checkSelfUpdate.
            if (ACTION_UPDATE_SELF.equals(action)) {
                showSettingsFragment();
                app.selfupdate.AppInfo app = intent.getParcelableExtra(EXTRA_SELF_APP);
                if (app != null) {
                    boolean verified = false;
                    String path = intent.getStringExtra(EXTRA_APK_PATH);
                    if (path != null) {
                        try {
                            verified = AppUtils.verifyApk(app, new File(path));
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    if (verified) {
                        installApp(new File(path), app);
                    } else {
                        checkSelfUpdate();
                    }
                }
            } else {
                // Every action other than ACTION_UPDATE_SELF, including none, opens the app list
                // tab. Only ACTION_UPDATE_APP goes on to install.
                boolean update = ACTION_UPDATE_APP.equals(action);
                showAppListFragment();
                if (update) {
                    AppInfo app = intent.getParcelableExtra(EXTRA_APP);
                    if (app != null) {
                        String path = intent.getStringExtra(EXTRA_APK_PATH);
                        // A path that ApkCache accepts for this app is installed directly. Any
                        // other path, including null, leads to a fresh download, which still
                        // checks for a running download and for the network.
                        if (ApkCache.isCachedPath(app, path)) {
                            File apk = new File(path);
                            installApp(apk, app);
                        } else {
                            downloadAndInstallApp(app);
                        }
                    }
                } else {
                    // isIgnoringBatteryOptimizations needs API 23 or later. A missing auto_update
                    // preference counts as 1, so a first launch with automatic updates on can
                    // prompt the user.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int autoUpdate = prefs.getInt("auto_update", 1);
                        if (autoUpdate == 1) {
                            String packageName = this.getPackageName();
                            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                                showBatteryOptimizationDialog();
                            }
                        }
                    }
                }
            }
        } else {
            // Only the fields are restored here. Fragments come back with the fragment manager, so
            // just the tab highlight is refreshed. The old activity's onDestroy cancelled its
            // downloads, and only its receivers hear them end, so none is running here.
            selfUpdateInfo = savedInstanceState.getParcelable(SELFAPP_KEY);
            downloadingApp = null;
            downloadingSelfApp = false;
            // A bundle without the tab key falls back to the app list tab.
            currentTab = savedInstanceState.getInt(TAB_KEY, FRAG_APP_LIST);
            updateTabSelection();
        }
    }

    /**
     * Handles the same two actions as a fresh start, on an activity that is already running.
     * Intents with any other action are ignored here, and no battery check is made.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (DEBUG) Log.d(TAG, "onNewIntent");
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_UPDATE_SELF.equals(intent.getAction())) {
                showSettingsFragment();
                app.selfupdate.AppInfo app = intent.getParcelableExtra(EXTRA_SELF_APP);
                if (app != null) {
                    boolean verified = false;
                    String path = intent.getStringExtra(EXTRA_APK_PATH);
                    if (path != null) {
                        try {
                            verified = AppUtils.verifyApk(app, new File(path));
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    if (verified) {
                        installApp(new File(path), app);
                    } else {
                        checkSelfUpdate();
                    }
                }
            } else if (ACTION_UPDATE_APP.equals(action)) {
                showAppListFragment();
                AppInfo app = intent.getParcelableExtra(EXTRA_APP);
                if (app != null) {
                    String path = intent.getStringExtra(EXTRA_APK_PATH);
                    if (ApkCache.isCachedPath(app, path)) {
                        File apk = new File(path);
                        installApp(apk, app);
                    } else {
                        downloadAndInstallApp(app);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancellation is sent to the services as intents, so it takes effect after this activity
        // is gone.
        cancelCurrentDownload();
        if (downloadingSelfApp) {
            cancelSelfDownload();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when an update is pending. Otherwise getParcelable returns null on restore,
        // which matches the cleared state.
        if (selfUpdateInfo != null) {
            outState.putParcelable(SELFAPP_KEY, selfUpdateInfo);
        }
        outState.putInt(TAB_KEY, currentTab);
    }


    /**
     * ダウンロード中のアプリがある場合はダウンロードを中止する
     */
    public void cancelCurrentDownload() {
        // Cancels only the download this activity saw start. When downloadingApp is null, nothing
        // is sent to the service.
        if (downloadingApp != null) {
            cancelDownloadApp(downloadingApp);
        }
    }

    /**
     * アプリ一覧の取得を開始する<br/>
     * アプリのダウンロード中やオフライン時は取得せずに結果を通知する
     */
    public void startUpdateCheck(boolean manual) {
        AppListFragment frag = getAppListFragment();
        if (downloadingApp != null) {
            if (frag != null) {
                // ダウンロード中
                frag.onLoadResult(-2, null);
            }
            return;
        }
        if (!AppUtils.isNetworkAvailable(this)) {
            showOfflineDialog();
            if (frag != null) {
                frag.onLoadResult(-3, null);
            }
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String uuid = prefs.getString("uuid", "");
        DataLoadTask t = new DataLoadTask(manual);
        // A WeakReference does not keep the activity reachable, so the task can finish after the
        // activity is gone.
        t.activityRef = new WeakReference<>(this);
        t.execute(uuid);
    }

    /**
     * アプリリスト画面を表示する
     */
    public final void showAppListFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // The fragment is created only the first time. Later calls find it by tag and show the
        // same instance, which keeps its state.
        Fragment appList = fm.findFragmentByTag(String.valueOf(FRAG_APP_LIST));
        if (appList != null) {
            FragmentTransaction trns = fm.beginTransaction();
            trns.show(appList);
            trns.commit();
        } else {
            FragmentTransaction trns = fm.beginTransaction();
            trns.add(R.id.main_container,
                    new AppListFragment(),
                    String.valueOf(FRAG_APP_LIST));
            trns.commit();
        }
        // The other tab is hidden, not removed, so switching back keeps its state.
        Fragment settings = fm.findFragmentByTag(String.valueOf(FRAG_SETTINGS));
        if (settings != null) {
            FragmentTransaction trns = fm.beginTransaction();
            trns.hide(settings);
            trns.commit();
        }
        // currentTab and the highlight change at once, while commit only schedules the
        // transactions to run later.
        currentTab = FRAG_APP_LIST;
        updateTabSelection();
    }

    /**
     * 設定画面を表示する
     */
    public final void showSettingsFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // Mirror of showAppListFragment with the two roles swapped.
        Fragment settings = fm.findFragmentByTag(String.valueOf(FRAG_SETTINGS));
        if (settings != null) {
            FragmentTransaction trns = fm.beginTransaction();
            trns.show(settings);
            trns.commit();
        } else {
            FragmentTransaction trns = fm.beginTransaction();
            trns.add(R.id.main_container,
                    new SettingsFragment(),
                    String.valueOf(FRAG_SETTINGS));
            trns.commit();
        }
        Fragment appList = fm.findFragmentByTag(String.valueOf(FRAG_APP_LIST));
        if (appList != null) {
            FragmentTransaction trns = fm.beginTransaction();
            trns.hide(appList);
            trns.commit();
        }
        currentTab = FRAG_SETTINGS;
        updateTabSelection();
    }

    /**
     * 更新確認を行う
     */
    public void checkSelfUpdate() {
        SettingsFragment frag = getSettingsFragment();
        if (!AppUtils.isNetworkAvailable(this)) {
            showOfflineDialog();
            if (frag != null) {
                frag.updateSelfButton.setEnabled(true);
            }
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String uuid = prefs.getString("uuid", "");
        AppInfoTask t = new AppInfoTask();
        // The task holds this activity through a WeakReference that it calls back as its listener.
        t.listener = new WeakReference<>(this);
        t.execute(uuid);
    }

    @Override
    public void onButtonClick(int requestCode, DialogInterface dialog, int which) {
        if (DEBUG) Log.d(TAG, "DialogListener.onClick: " + requestCode + " which: " + which);
        if (requestCode == CODE_UPDATE_SELF) {
            // selfUpdateInfo is taken and cleared before the answer is checked, so a negative
            // answer also drops the pending update.
            app.selfupdate.AppInfo app = selfUpdateInfo;
            selfUpdateInfo = null;
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Files left from earlier self downloads are deleted first, so the directory holds
                // only the new download.
                File dir = AppUtils.getSelfDownloadDir(this);
                for (File f: dir.listFiles()) {
                    f.delete();
                }
                // MainActivityReceiver is registered for the self-download broadcasts before the
                // service starts, so it does not miss the first ones.
                MainActivityReceiver r = new MainActivityReceiver(this);
                broadcastManager.registerReceiver(r,
                        SelfDownloadBroadcaster.createIntentFilter());
                Uri uri = Uri.parse(app.downloadUrl);
                SelfDownloaderService.startDownload(this, uri, app);
            }
            return;
        } else if (requestCode == 101) {
            // Answer from the update-interval dialog, whose request code is 101. which is the
            // index of the chosen item, and negative button values are skipped.
            if (which >= 0) {
                SettingsFragment frag = getSettingsFragment();
                if (frag != null) {
                    // A null from intervalMinutes leaves the setting as it is.
                    Long value = UpdateIntervalDialog.intervalMinutes(which);
                    if (value != null) {
                        long newVal = value.longValue();
                        // The value is stored only if it differs from the current one, which
                        // defaults to 180. Only then are the label and the job schedule refreshed.
                        long currVal = frag.prefs.getLong("update_interval", 180L);
                        if (currVal != newVal) {
                            frag.prefs.edit().putLong("update_interval", newVal).apply();
                            Integer labelResId = UpdateIntervalDialog.intervalLabel(newVal);
                            frag.updateIntervalText.setText(labelResId.intValue());
                            UpdateJobService.scheduleUpdates(frag.getContext());
                        }
                    }
                }
            }
        } else if (requestCode == CODE_BATTERY_CHECK) {
            // The battery dialog has only an OK button, so any answer opens the system prompt to
            // exempt this package from battery optimization.
            String packagename = this.getPackageName();
            Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
            intent.setData(Uri.parse("package:" + packagename));
            startActivity(intent);
        }
    }

    @Override
    public void onResult(int code, AppList result) {
        if (DEBUG) Log.d(TAG, "GetAppListTask.onCompleted");
        AppListFragment frag = getAppListFragment();
        // With no usable app list fragment the result is dropped, error dialog included.
        if (frag == null) return;   // ignore
        // Negative codes are errors. The fragment gets the code with a null list, and a fixed
        // error dialog with code 3 is shown.
        if (code < 0) {
            // エラー発生時
            frag.onLoadResult(code, null);
            if (!isDestroyed()) {
                AlertDialogFragment dialog = new AlertDialogFragment(3,
                        R.string.dlg_title_error,
                        R.string.dlg_msg_get_applist_error,
                        R.string.dlg_btn_ok);
                dialog.setCancelable(false);
                FragmentManager fm = getSupportFragmentManager();
                dialog.show(fm, "dlg_3");
            }

            return;
        }
        // インストールされているアプリかどうかを判定する
        PackageManager pm = getPackageManager();
        // Flags 0 ask only for basic package info. Package name and version code are all this
        // method needs.
        List<PackageInfo> installed = pm.getInstalledPackages(0);
        // Marks each installed app: installState 1 and installedVersionCode set to the
        // installed version code. The search stops at the first matching package.
        for (AppInfo a: result.apps) {
            for (PackageInfo p: installed) {
                if (p.packageName.equals(a.packageName)) {
                    // インストール済みのアプリの場合、状態を設定しておく
                    a.installState = 1;
                    a.installedVersionCode = AppUtils.getVersionCode(p);
                    break;
                }
            }
        }

        // The fragment gets the list after the install fields are set, so it can show them.
        frag.onLoadResult(code, result);
    }

    @Override
    public void onResult(int code, app.selfupdate.AppInfo app) {
        // The button is enabled again first, whatever the outcome.
        SettingsFragment frag = getSettingsFragment();
        if (frag != null) {
            frag.updateSelfButton.setEnabled(true);
        }
        if (code < 0) {
            if (!isDestroyed()) {
                AlertDialogFragment dialog = new AlertDialogFragment(2,
                        R.string.dlg_title_error,
                        R.string.dlg_msg_self_upd_chk_error,
                        R.string.dlg_btn_ok);
                dialog.setCancelable(false);
                FragmentManager fm = getSupportFragmentManager();
                dialog.show(fm, "dlg_2");
            }
        } else {
            // A reported version of 102 or lower shows the no-update dialog and stops there.
            if (app.version <= 102L) {
                if (!isDestroyed()) {
                    AlertDialogFragment dialog = new AlertDialogFragment(1,
                            R.string.dlg_title_confirm,
                            R.string.dlg_msg_no_update,
                            R.string.dlg_btn_ok);
                    dialog.setCancelable(false);
                    FragmentManager fm = getSupportFragmentManager();
                    dialog.show(fm, "dlg_1");
                }
                return;
            }
            // An APK already downloaded for this exact version that passes verifyApk is installed
            // without asking.
            File downloadPath = AppUtils.getSelfApkFile(this, app.version);
            if (AppUtils.verifyApk(app, downloadPath)) {
                installApp(downloadPath, app);
            } else {
                // 新しいバージョンがダウンロード済みではないときダウンロードを行う
                if (SelfDownloaderService.isDownloading()) {
                    Intent intent = new Intent(this, SelfDownloaderService.class);
                    intent.setAction("SelfDownloaderService.action.CANCEL");
                    this.startService(intent);
                }
                if (!isDestroyed()) {
                    // selfUpdateInfo is set only when the dialog is really shown. onButtonClick
                    // with CODE_UPDATE_SELF then takes it.
                    selfUpdateInfo = app;
                    TwoButtonDialogFragment dialog = new TwoButtonDialogFragment(CODE_UPDATE_SELF,
                            R.string.dlg_title_confirm,
                            R.string.dlg_msg_self_dl_confirm,
                            R.string.dlg_btn_yes,
                            R.string.dlg_btn_no);
                    dialog.setCancelable(false);
                    FragmentManager fm = getSupportFragmentManager();
                    dialog.show(fm, "dlg_" + CODE_UPDATE_SELF);
                }
            }
        }
    }

    public void cancelSelfDownload() {
        // The cancel intent is sent only while the service reports a running download.
        if (SelfDownloaderService.isDownloading()) {
            Intent intent = new Intent(this, SelfDownloaderService.class);
            intent.setAction("SelfDownloaderService.action.CANCEL");
            this.startService(intent);
        }
    }

    public boolean hasActiveDownload() {
        // True while either kind of download blocks new work. downloadAndInstallApp checks it
        // before any network or cache step.
        return downloadingApp != null || downloadingSelfApp;
    }

    public void showDownloadingToast() {
        // Each show method returns early on a destroyed activity, because the dialog or toast
        // would have no live window.
        if (isDestroyed()) return;
        Toast.makeText(this, R.string.dlg_msg_now_downloading, Toast.LENGTH_SHORT).show();
    }

    public final void showOfflineDialog() {
        if (isDestroyed()) return;
        // Request code and tag 3 are the same ones the app-list error dialog in onResult uses.
        AlertDialogFragment dialog = new AlertDialogFragment(3,
                R.string.dlg_title_error,
                R.string.dlg_msg_offline,
                R.string.dlg_btn_ok);
        dialog.setCancelable(false);
        FragmentManager fm = getSupportFragmentManager();
        dialog.show(fm, "dlg_3");
    }

    public final void showDownloadErrorDialog() {
        if (isDestroyed()) return;
        // showDownloadErrorAlert shows the same message under code 7 and tag "dlg_7". Code 6 is
        // reached through showDownloadFailure.
        AlertDialogFragment dialog = new AlertDialogFragment(6,
                R.string.dlg_title_error,
                R.string.dlg_msg_download_error,
                R.string.dlg_btn_ok);
        dialog.setCancelable(false);
        FragmentManager fm = getSupportFragmentManager();
        dialog.show(fm, "dlg_6");
    }

    public final void updateTabSelection() {
        // Any other currentTab value leaves both highlights as they are.
        if (currentTab == FRAG_SETTINGS) {
            appListItem.setSelected(false);
            settingsItem.setSelected(true);
        } else if (currentTab == FRAG_APP_LIST) {
            appListItem.setSelected(true);
            settingsItem.setSelected(false);
        }
    }
    public void showUpdateIntervalDialog() {
        if (isDestroyed()) return;
        // Code 101 routes the chosen item to the interval branch of onButtonClick.
        UpdateIntervalDialog dialog = new UpdateIntervalDialog(101);
        dialog.setCancelable(false);
        FragmentManager fm = getSupportFragmentManager();
        dialog.show(fm, "dlg_101");
    }

    public final void showDownloadErrorAlert() {
        if (isDestroyed()) return;
        AlertDialogFragment dialog = new AlertDialogFragment(7,
                R.string.dlg_title_error,
                R.string.dlg_msg_download_error,
                R.string.dlg_btn_ok);
        dialog.setCancelable(false);
        FragmentManager fm = getSupportFragmentManager();
        dialog.show(fm, "dlg_7");
    }

    public final SettingsFragment getSettingsFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f =  fm.findFragmentByTag(String.valueOf(FRAG_SETTINGS));
        if (f == null) return null;
        // Returns null both when the tag is absent and when AppUtils.isFragmentValid rejects the
        // fragment. Callers treat both the same way. The cast relies on tag "1" being used only
        // for SettingsFragment.
        if (!AppUtils.isFragmentValid(f)) return null;
        return (SettingsFragment)f;
    }

    public final AppListFragment getAppListFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f =  fm.findFragmentByTag(String.valueOf(FRAG_APP_LIST));
        if (f == null) return null;
        // Same checks as getSettingsFragment, for tag "0".
        if (!AppUtils.isFragmentValid(f)) return null;
        return (AppListFragment)f;
    }

    public void showNoticeDialog() {
        if (isDestroyed()) return;
        DialogFragment dialog = new NoticeDialog();
        // This is the only dialog here that the user can dismiss without a button.
        dialog.setCancelable(true);
        FragmentManager fm = getSupportFragmentManager();
        dialog.show(fm, "dlg_100");
    }

    public void showBatteryOptimizationDialog() {
        if (isDestroyed()) return;
        AlertDialogFragment dialog = new AlertDialogFragment(CODE_BATTERY_CHECK,
                R.string.dlg_title_confirm,
                R.string.dlg_msg_battery_opt_off,
                R.string.dlg_btn_ok);
        dialog.setCancelable(false);
        FragmentManager fm = getSupportFragmentManager();
        dialog.show(fm, "dlg_" + CODE_BATTERY_CHECK);
    }

    public void downloadAndInstallApp(AppInfo app) {
        if (DEBUG) Log.d(TAG, "downloadAndInstallApp");
        // Order of checks: a running download gives a toast, no network gives the offline dialog,
        // and a valid cached APK is installed at once. Only after these is anything downloaded.
        if (hasActiveDownload()) {
            showDownloadingToast();
        } else {
            if (!AppUtils.isNetworkAvailable(this)) {
                showOfflineDialog();
                return;
            }
            CachedFile f = ApkCache.getApkFile(this, app);
            if (ApkCache.isCachedFile(app, f)) {
                installApp(f, app);
            } else {
                // 実行中のダウンロードを中止してからダウンロードする
                if (AppDownloaderService.isDownloading(app)) {
                    Intent intent = new Intent(this, AppDownloaderService.class);
                    intent.setAction("AppDownloaderService.action.CANCEL");
                    intent.putExtra("AppDownloaderService.extra.APP", app);
                    this.startService(intent);
                }
                downloadApp(app);
            }
        }
    }

    public void cancelDownloadApp(AppInfo app) {
        if (DEBUG) Log.d(TAG, "cancelDownloadApp");
        // Sends the cancel intent only when the service reports this app as downloading.
        if (AppDownloaderService.isDownloading(app)) {
            Intent intent = new Intent(this, AppDownloaderService.class);
            intent.setAction("AppDownloaderService.action.CANCEL");
            intent.putExtra("AppDownloaderService.extra.APP", app);
            this.startService(intent);
        }
    }
    
    public void downloadApp(AppInfo app) {
        if (DEBUG) Log.d(TAG, "downloadApp");
        // One receiver per download. It updates the app list as broadcasts arrive and unregisters
        // itself when the download ends.
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("AppDownloadBroadcaster.action.STARTED".equals(action)) {
                    if (DEBUG) Log.d(TAG, "ACTION_STARTED");
                    AppInfo started = intent.getParcelableExtra("AppDownloadBroadcaster.extra.APP");
                    // The app from the broadcast becomes downloadingApp, which blocks list reloads
                    // and other downloads until an ending broadcast clears it.
                    downloadingApp = started;
                    AppListFragment frag = getAppListFragment();
                    if (frag != null) {
                        int pos = frag.appList.positionOf(started.appId);
                        if (pos >= 0) {
                            AppInfo item = frag.appList.getApp(pos);
                            if (item != null) {
                                item.downloadState = 1;
                                item.progress = 0;
                                frag.downloadText.setText(item.name + "をダウンロード中...");
                                frag.downloadProgress.setProgress(0);
                                frag.idlePanel.setVisibility(View.GONE);
                                frag.downloadPanel.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else if ("AppDownloadBroadcaster.action.PROGRESS".equals(action)) {
                    // A missing TOTAL_BYTES extra defaults to 1, so the division below never
                    // divides by zero in that case.
                    long bytesRead = intent.getLongExtra("AppDownloadBroadcaster.extra.BYTES_READ", 0L);
                    long totalBytes = intent.getLongExtra("AppDownloadBroadcaster.extra.TOTAL_BYTES", 1L);
                    String appId = intent.getStringExtra("AppDownloadBroadcaster.extra.APP_ID");
                    AppListFragment frag = appListFragmentOf(MainActivity.this);
                    if (frag != null) {
                        // Percent is bytes read times 100 over the total. For example, 512000 read
                        // of 2048000 gives 51200000 / 2048000 = 25.
                        int percent = (int) ((float) (bytesRead * 100L) / totalBytes);
                        int pos = frag.appList.positionOf(appId);
                        if (pos >= 0) {
                            AppInfo item = frag.appList.getApp(pos);
                            if (item != null) {
                                item.progress = percent;
                                frag.downloadProgress.setProgress(percent);
                            }
                        }
                    }
                } else if ("AppDownloadBroadcaster.action.COMPLETE".equals(action)) {
                    if (DEBUG) Log.d(TAG, "ACTION_COMPLETE");
                    // Unregistered first, so no later broadcast for this URL reaches a finished
                    // receiver.
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                    AppInfo completed = intent.getParcelableExtra("AppDownloadBroadcaster.extra.APP");
                    downloadingApp = null;
                    AppListFragment frag = getAppListFragment();
                    if (frag != null) {
                        frag.onDownloadFinished(completed.appId);
                    }
                    File file = new File(intent.getStringExtra("AppDownloadBroadcaster.extra.DOWNLOAD_PATH"));
                    // The downloaded file is handed to the store installApp, which registers its
                    // own receiver.
                    installApp(file, completed);
                } else {
                    // INTERRUPTED and CONNECTION_FAILED both end the download. An error code of 0
                    // clears state without a dialog, and any other action is ignored while the
                    // receiver stays registered.
                    int errorCode;
                    if ("AppDownloadBroadcaster.action.INTERRUPTED".equals(action)) {
                        if (DEBUG) Log.d(TAG, "ACTION_INTERRUPTED");
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                        AppInfo interrupted = intent.getParcelableExtra("AppDownloadBroadcaster.extra.APP");
                        downloadingApp = null;
                        if (interrupted != null) {
                            AppListFragment frag = getAppListFragment();
                            if (frag != null) {
                                frag.onDownloadFinished(interrupted.appId);
                            }
                        }
                        errorCode = intent.getIntExtra("AppDownloadBroadcaster.extra.ERROR_CODE", 0);
                        if (errorCode == 0) {
                            return;
                        }
                    } else {
                        if (!"AppDownloadBroadcaster.action.CONNECTION_FAILED".equals(action)) {
                            return;
                        }
                        if (DEBUG) Log.d(TAG, "ACTION_CONNECTION_FAILED");
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                        AppInfo failed = intent.getParcelableExtra("AppDownloadBroadcaster.extra.APP");
                        downloadingApp = null;
                        if (failed != null) {
                            AppListFragment frag = getAppListFragment();
                            if (frag != null) {
                                frag.onDownloadFinished(failed.appId);
                            }
                        }
                        errorCode = intent.getIntExtra("AppDownloadBroadcaster.extra.ERROR_CODE", 0);
                        if (errorCode == 0) {
                            return;
                        }
                    }
                    // Both failure kinds show the same download error dialog, code 7.
                    showDownloadError(MainActivity.this, errorCode);
                }
            }
        };
        // The receiver is registered before the service starts, so the STARTED broadcast cannot
        // come first and be lost. The filter is built from the download URL.
        broadcastManager.registerReceiver(r, AppDownloadBroadcaster.createFilter(app.downloadUrl));
        AppDownloaderService.startDownload(this, Uri.parse(app.downloadUrl), app);
    }

    /**
     * Copies the APK to this app's storage, checks its package name and version code, and streams
     * it into a PackageInstaller session. Failures are broadcast as INSTALL_INTERRUPTED with a
     * code the receiver maps to a message.
     */
    public void installApp(File apkFile, AppInfo app) {
        // ブロードキャストレシーバの設定
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (DEBUG) Log.d(TAG, "onReceive:" + intent.getAction());
                // The receiver unregisters itself on the first broadcast it gets, whatever the
                // action, so it handles a single broadcast for each call.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                int errorCode;
                String action = intent.getAction();
                if ("InstallBroadcaster.action.INSTALL_COMPLETE".equals(action)) {
                    String appId = intent.getStringExtra("InstallBroadcaster.extra.APP_ID");
                    Toast.makeText(context, "インストールを完了しました", Toast.LENGTH_SHORT).show();
                    AppListFragment frag = getAppListFragment();
                    if (frag != null) {
                        int pos = frag.appList.positionOf(appId);
                        if (pos >= 0) {
                            AppInfo app = frag.appList.getApp(pos);
                            if (app != null) {
                                app.installState = 1;
                                // On success the installed version is taken to be the store's
                                // version code, and only that row is redrawn.
                                app.installedVersionCode = app.versionCode;
                                frag.appList.notifyItemRangeChanged(pos, 1);
                            }
                        }
                    } else {
                        // With no usable app list fragment the whole activity is recreated.
                        recreate();
                    }
                } else if ("InstallBroadcaster.action.INSTALL_INTERRUPTED".equals(action)) {
                    if (DEBUG) Log.d(TAG, "ACTION_INTERRUPTED");
                    errorCode = intent.getIntExtra("InstallBroadcaster.extra.ERROR_CODE", 0);
                    if (DEBUG) Log.d(TAG, "error code:" + errorCode);
                    // Code 0 is silent. -1 to -4 get their own messages, and every other code,
                    // including -5 from a session failure, gets the generic install error.
                    if (errorCode != 0) {
                        if (!isDestroyed()) {
                            int msgId;
                            if (errorCode == -1) {
                                msgId = R.string.dlg_msg_install_error_copy_failure;
                            } else if (errorCode == -2) {
                                msgId = R.string.dlg_msg_install_error_invalid_apk;
                            } else if (errorCode == -3) {
                                msgId = R.string.dlg_msg_install_error_wrong_pkg;
                            } else if (errorCode == -4) {
                                msgId = R.string.dlg_msg_install_error_wrong_version;
                            } else {
                                msgId = R.string.dlg_msg_install_error;
                            }

                            AlertDialogFragment dialog = new AlertDialogFragment(4,
                                    R.string.dlg_title_error,
                                    msgId,
                                    R.string.dlg_btn_ok);
                            dialog.setCancelable(false);
                            FragmentManager fm = getSupportFragmentManager();
                            dialog.show(fm, "dlg_4");
                        }
                    }
                }
            }
        };
        // The filter matches the scheme, host, port and path of the app's canonical URI. Install
        // broadcasts reach this receiver only when they carry that same URI, which is why every
        // sendInstallError call passes app.getDetailsUri().
        Uri uri = app.getDetailsUri();
        IntentFilter filter = new IntentFilter();
        filter.addAction("InstallBroadcaster.action.INSTALL_STARTED");
        filter.addAction("InstallBroadcaster.action.INSTALL_COMPLETE");
        filter.addAction("InstallBroadcaster.action.INSTALL_INTERRUPTED");
        filter.addDataScheme(uri.getScheme());
        filter.addDataAuthority(uri.getHost(), String.valueOf(uri.getPort()));
        filter.addDataPath(uri.getPath(), 0);
        broadcastManager.registerReceiver(r, filter);
        
        PackageManager pm = getPackageManager();
        InstallBroadcaster bc = new InstallBroadcaster(this);
        
        // 自分自身のディレクトリにコピー
        File copy = null;
        try {
            // An IOException while copying is reported as -1 and stops the install, before any
            // check or session.
            copy = TempApkCreator.createTempApk(this, app, apkFile);
        } catch (IOException e) {
            // 記憶域エラー
            String appId = app.appId;
            bc.sendInstallError("InstallBroadcaster.action.INSTALL_INTERRUPTED",
                    app.getDetailsUri().toString(),
                    appId,
                    -1);
            return;
        }
        // アプリファイルの破損チェックと、アプリ識別子の一致を確認する
        int verifyResult = 0;
        // The check runs on the copy, the same file the session is fed from below. A null result
        // means the archive could not be parsed.
        PackageInfo pkgInfo = getPackageManager().getPackageArchiveInfo(copy.getAbsolutePath(), PackageManager.GET_PERMISSIONS);
        if (pkgInfo == null) {
            // ファイルの解析失敗
            verifyResult = -1;
        } else {
            if (!TextUtils.equals(pkgInfo.packageName, app.packageName)) {
                // アプリ識別子不一致
                verifyResult = -2;
            } else if (AppUtils.getVersionCode(pkgInfo) != app.versionCode) {
                // バージョンコード不一致
                verifyResult = -3;
            }
        }
        if (verifyResult == 0) {
            PackageInstaller.Session session = null;
            try {
                PackageInstaller packageInstaller = pm.getPackageInstaller();
                PackageInstaller.SessionParams params =
                        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                // A session opened by id has to be committed or abandoned. The catch below
                // abandons it on any failure after it opens.
                int sessionID = packageInstaller.createSession(params);
                session = packageInstaller.openSession(sessionID);

                InputStream in = null;
                OutputStream out = null;
                try {
                    in = new BufferedInputStream(new FileInputStream(copy));
                    // Length -1 writes the stream without a declared size. fsync flushes the
                    // written bytes before commit.
                    out = session.openWrite("package", 0, -1);
                    byte[] buffer = new byte[16384];
                    int n = 0;
                    while ((n = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, n);
                    }
                    session.fsync(out);
                } finally {
                    AppUtils.closeQuietly(out);
                    AppUtils.closeQuietly(in);
                }

                Intent statusIntent = new Intent(this, InstallerActivity.class);
                // The status intent carries the original APK path, the canonical URL and the app
                // id, so InstallerActivity can tie the result to this app.
                statusIntent.putExtra("InstallerActivity.extra.APK_FILE_PATH", apkFile.getAbsolutePath());
                statusIntent.putExtra("InstallerActivity.extra.CANONICAL_URL", app.getDetailsUri().toString());
                statusIntent.putExtra("InstallerActivity.extra.APP_ID", app.appId);
                // With request code 0 and FLAG_UPDATE_CURRENT, a later install reuses this
                // PendingIntent and replaces its extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(this,
                        0,
                        statusIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                IntentSender statusReceiver = pendingIntent.getIntentSender();
                session.commit(statusReceiver);
                session.close();
            } catch (IOException | RuntimeException ex) {
                if (session != null) {
                    session.abandon();
                }
                String appId = app.appId;
                bc.sendInstallError("InstallBroadcaster.action.INSTALL_INTERRUPTED",
                        app.getDetailsUri().toString(),
                        appId,
                        -5);
            }
        } else {
            // アプリファイルが不正なので削除する
            AppUtils.deleteFile(apkFile);
            int errorCode = 0;
            // Check results are shifted by one so that -1 stays free for a copy failure. For
            // example, a version mismatch gives verifyResult -3 and errorCode -4, shown as the
            // wrong-version message.
            if (verifyResult == -1) {
                errorCode = -2;
            } else if (verifyResult == -2) {
                errorCode = -3;
            } else if (verifyResult == -3) {
                errorCode = -4;
            }
            String appId = app.appId;
            bc.sendInstallError("InstallBroadcaster.action.INSTALL_INTERRUPTED",
                    app.getDetailsUri().toString(),
                    appId,
                    errorCode);
        }
    }

    /**
     * Installs this app's own update. It follows the same copy, check, session and commit steps as
     * the store installApp, but reports through SelfUpdateBroadcaster.
     */
    public void installApp(File apkFile, app.selfupdate.AppInfo app) {
        // ブロードキャストレシーバの設定
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregisters on whichever of its three actions comes first, yet only
                // INSTALL_INTERRUPTED leads to a dialog.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                int errorCode;
                String action = intent.getAction();
                if ("SelfUpdateBroadcaster.action.INSTALL_INTERRUPTED".equals(action)) {
                    if (DEBUG) Log.d(TAG, "ACTION_INTERRUPTED");
                    errorCode = intent.getIntExtra("SelfUpdateBroadcaster.extra.ERROR_CODE", 0);
                    if (DEBUG) Log.d(TAG, "error code:" + errorCode);
                    // Same mapping as the store install, plus -6, which has its own conflict
                    // message. Every other non-zero code gets the generic update error.
                    if (errorCode != 0) {
                        if (!isDestroyed()) {
                            int msgId;
                            if (errorCode == -1) {
                                msgId = R.string.dlg_msg_update_error_copy_failure;
                            } else if (errorCode == -2) {
                                msgId = R.string.dlg_msg_update_error_invalid_apk;
                            } else if (errorCode == -3) {
                                msgId = R.string.dlg_msg_update_error_wrong_pkg;
                            } else if (errorCode == -4) {
                                msgId = R.string.dlg_msg_update_error_wrong_version;
                            } else if (errorCode == -6) {
                                msgId = R.string.dlg_msg_update_error_conflict;
                            } else {
                                msgId = R.string.dlg_msg_update_error;
                            }

                            AlertDialogFragment dialog = new AlertDialogFragment(5,
                                    R.string.dlg_title_error,
                                    msgId,
                                    R.string.dlg_btn_ok);
                            dialog.setCancelable(false);
                            FragmentManager fm = getSupportFragmentManager();
                            dialog.show(fm, "dlg_5");
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("SelfUpdateBroadcaster.action.INSTALL_STARTED");
        filter.addAction("SelfUpdateBroadcaster.action.INSTALL_COMPLETE");
        filter.addAction("SelfUpdateBroadcaster.action.INSTALL_INTERRUPTED");
        broadcastManager.registerReceiver(r, filter);
        
        PackageManager pm = getPackageManager();
        SelfUpdateBroadcaster bc = new SelfUpdateBroadcaster(this);
        
        // 自分自身のディレクトリにコピー
        File copy = null;
        try {
            // The copy uses one fixed file name in getFilesDir, and any earlier copy is deleted
            // before the new one is written.
            String apkfile = "jp.ne.brivario.appstore_temp.apk";
            copy = new File(getFilesDir(), apkfile);
            if (copy.exists()) copy.delete();
            AppUtils.copyFile(apkFile, copy);
            // A FileDeleteThread is started for the copy as soon as it is written.
            new FileDeleteThread(copy).start();
        } catch (IOException e) {
            // 記憶域エラー
            bc.sendActionWithError("SelfUpdateBroadcaster.action.INSTALL_INTERRUPTED",
                    -1);
            return;
        }
        // アプリファイルの破損チェックと、アプリ識別子の一致を確認する
        int verifyResult = 0;
        PackageInfo pkgInfo = getPackageManager().getPackageArchiveInfo(copy.getAbsolutePath(), PackageManager.GET_PERMISSIONS);
        if (pkgInfo == null) {
            // ファイルの解析失敗
            verifyResult = -1;
        } else {
            // The archive must carry this app's own package name and the version that the server
            // reported.
            if (!TextUtils.equals(pkgInfo.packageName, "jp.ne.brivario.appstore")) {
                // アプリ識別子不一致
                verifyResult = -2;
            } else if (AppUtils.getVersionCode(pkgInfo) != app.version) {
                // バージョンコード不一致
                verifyResult = -3;
            }
        }
        if (verifyResult == 0) {
            PackageInstaller.Session session = null;
            try {
                PackageInstaller packageInstaller = pm.getPackageInstaller();
                PackageInstaller.SessionParams params =
                        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                int sessionID = packageInstaller.createSession(params);
                session = packageInstaller.openSession(sessionID);

                InputStream in = null;
                OutputStream out = null;
                try {
                    in = new BufferedInputStream(new FileInputStream(copy));
                    out = session.openWrite("package", 0, -1);
                    byte[] buffer = new byte[16384];
                    int n = 0;
                    while ((n = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, n);
                    }
                    session.fsync(out);
                } finally {
                    AppUtils.closeQuietly(out);
                    AppUtils.closeQuietly(in);
                }

                Intent statusIntent = new Intent(this, SelfUpdaterActivity.class);
                // Only the APK path is passed to SelfUpdaterActivity. The same request code 0 and
                // flag let a later update replace this extra.
                statusIntent.putExtra("SelfUpdaterActivity.extra.APK_FILE_PATH", apkFile.getAbsolutePath());

                PendingIntent pendingIntent = PendingIntent.getActivity(this,
                        0,
                        statusIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                IntentSender statusReceiver = pendingIntent.getIntentSender();
                session.commit(statusReceiver);
                session.close();
            } catch (IOException | RuntimeException ex) {
                if (session != null) {
                    session.abandon();
                }
                bc.sendActionWithError("SelfUpdateBroadcaster.action.INSTALL_INTERRUPTED",
                        -5);
            }
        } else {
            // アプリファイルが不正なので削除する
            AppUtils.deleteFile(apkFile);
            int errorCode = 0;
            if (verifyResult == -1) {
                errorCode = -2;
            } else if (verifyResult == -2) {
                errorCode = -3;
            } else if (verifyResult == -3) {
                errorCode = -4;
            }
            bc.sendActionWithError("SelfUpdateBroadcaster.action.INSTALL_INTERRUPTED",
                    errorCode);
        }
    }

    /**
     * Shows the download error dialog with code 6. The errorCode argument is not read.
     */
    public static void showDownloadFailure(MainActivity mainActivity, int errorCode) {
        mainActivity.showDownloadErrorDialog();
    }

    /**
     * Used by the download receiver's PROGRESS branch. It returns the same result as
     * getAppListFragment.
     */
    public static AppListFragment appListFragmentOf(MainActivity mainActivity) {
        return mainActivity.getAppListFragment();
    }
    /**
     * Called when a download fails. It shows the error dialog with code 7, and errorCode does not
     * change the message.
     */
    public static void showDownloadError(MainActivity mainActivity, int errorCode) {
        mainActivity.showDownloadErrorAlert();
    }

    public static SettingsFragment settingsFragmentOf(MainActivity mainActivity) {
        return mainActivity.getSettingsFragment();
    }

}
