/*
 * Runs one pass of background checks: it fetches news items and posts a notification for each ID
 * not yet recorded, then looks for a self update, then looks for updates to installed apps,
 * notifying at once or after a download finishes. checkUpdates performs the three steps in that
 * order and returns before the next step whenever stopped has been set. All steps share the stored
 * UUID and the auto_update and wifi_only preferences. Downloads are handed to the downloader
 * services. The nested receivers, registered one per download, post the update notice on COMPLETE
 * and unregister themselves on any terminal broadcast.
 */
package app.store.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import app.http.HttpClient;
import app.store.download.ApkCache;
import app.store.download.AppDownloadBroadcaster;
import app.store.download.AppInfo;
import app.store.download.AppList;
import app.selfupdate.AppInfoFetcher;
import app.selfupdate.SelfDownloadBroadcaster;
import app.util.AppUtils;
import jp.ne.brivario.appstore.MainActivity;
import jp.ne.brivario.appstore.R;
import jp.ne.brivario.appstore.appmng.AppDownloaderService;
import jp.ne.brivario.appstore.selfupdate.SelfDownloaderService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoUpdater {
    public final Context context;
    /**
     * Set from another thread to end checkUpdates early; volatile so the write is seen by the
     * checking code. It is read only after each network fetch, so a fetch already under way still
     * runs to its end.
     */
    public volatile boolean stopped = false;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public AutoUpdater(Context context) {
        this.context = context;
    }

    /**
     * お知らせ、自己・アプリ更新チェックを実施します。
     * 更新があった場合はダウンロードを行い、準備完了時に更新があることを通知します。
     * @param manual true:ダウンロードせずに更新があることのみ通知, false:条件を満たせばダウンロード
     */
    public void checkUpdates(boolean manual) {

        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Both flags are stored as ints by the settings screen; any nonzero value counts as on,
        // and a missing key defaults to 1. With auto_update off the method returns at once, even
        // for a manual check.
        boolean autoUpdate = prefs.getInt("auto_update", 1) != 0;
        if (!autoUpdate) {
            return;
        }
        boolean wifiOnly = prefs.getInt("wifi_only", 1) != 0;
        // A random UUID is made on the first run and saved, so every later check sends the same id
        // in the news query and passes it to both fetchers below.
        String uuid = prefs.getString("uuid", "");
        if ("".equals(uuid)) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).apply();
        }
        // Builds a query such as os=34&model=XY%2010&app=102&id=<uuid>; only the model is
        // URL-encoded.
        String qs = "os=" + Build.VERSION.SDK_INT;
        try {
            // UTF-8 is a charset every Java platform must support, so the catch is not expected to
            // run; if it did, the model parameter would simply be left out.
            qs += "&model=" + URLEncoder.encode(Build.MODEL, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // no-op
        }
        qs += "&app=102";
        qs += "&id=" + uuid;

        ArrayList<NewsItem> news = null;


        HttpClient httpClient = new HttpClient();
        // With redirects off, any status below 400 is parsed, including a 3xx; if that body is not
        // the expected JSON, the JSONException path leaves news null.
        httpClient.followRedirects = false;
        HttpClient.HttpResponse res = httpClient.get("https://news.appstore.example/app_store/news/?" + qs);
        if (res != null && res.statusCode < 400) {
            String body = res.body();
            try {
                // Expects an object whose data array holds items with an int id. A missing id or
                // any other parse error discards the whole list, including items already read, so
                // no news is notified on that pass.
                JSONObject object = new JSONObject(body);
                JSONArray array = object.getJSONArray("data");
                news = new ArrayList<NewsItem>();
                for (int i = 0, len = array.length(); i < len; ++i) {
                    JSONObject jobj = array.getJSONObject(i);

                    NewsItem n = new NewsItem();
                    n.newsId = jobj.getInt("id");
                    n.title = AppUtils.optString(jobj, "title");
                    n.body = AppUtils.optString(jobj, "body");
                    // Both date fields are read but their values are dropped, so every returned
                    // item is eligible regardless of its dates.
                    AppUtils.optString(jobj, "start_dt"); // ignored
                    AppUtils.optString(jobj, "end_dt");
                    n.linkUrl = AppUtils.optString(jobj, "link_url");
                    news.add(n);
                }
            } catch (JSONException e) {
                Log.e("AutoUpdater", e.getMessage(), e);
                news = null;
            }
        }

        // Checked after the fetch so a stop requested during the request skips notifying and the
        // later checks.
        if (stopped) {
            return;
        }

        if (news != null && news.size() > 0) {
            // 既に通知済みのIDは除外
            String listStr = prefs.getString("news_id_list", null);
            // Already-notified IDs are kept as one comma-joined string, for example "3,7,12"; a
            // missing key means nothing has been notified yet.
            List<String> list;
            if (listStr != null) {
                String[] items = listStr.split(",");
                list = new ArrayList<>(Arrays.asList(items));
            } else {
                list = new ArrayList<>();
            }

            boolean newListAvailable = false;
            for (NewsItem n : news) {
                String id = String.valueOf(n.newsId);
                // Only IDs missing from the saved list are posted. The news ID is also the
                // notification id, so a re-posted ID would replace the notice already shown.
                if (!list.contains(id)) {

                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "news");
                    builder.setSmallIcon(R.drawable.ic_notification);
                    builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
                    builder.setContentTitle(n.title);
                    builder.setContentText(n.body);

                    String linkUrl = n.linkUrl;
                    if (linkUrl != null && !linkUrl.equals("")) {
                        Intent intent;
                        if (n.linkUrl.startsWith("appstore://")) {
                            intent = new Intent(context, MainActivity.class);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        } else {
                            intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(n.linkUrl));
                        }
                        // Keeps the low 28 bits of the current time, always a non-negative int
                        // from 0 to 268435455, so each notice normally gets its own PendingIntent
                        // instead of updating one made earlier for an equal intent.
                        int requestCode = (int) (System.currentTimeMillis()
                            & 0x0FFFFFFFL);
                        PendingIntent pIntent = PendingIntent.getActivity(
                            context, requestCode, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.setContentIntent(pIntent);
                    }
                    manager.notify(n.newsId, builder.build());
                    // New IDs go to the end of the list, so the trimming below drops the oldest
                    // entries first.
                    list.add(id);
                    newListAvailable = true;
                }
            }
            // The list is saved only when at least one new notice was posted.
            if (newListAvailable) {
                // 保存済みIDは最新100件
                int size = list.size();
                // Keeps only the last 100 entries: with 105 IDs, subList(5, 105) drops the five
                // oldest.
                if (size > 100) {
                    list = list.subList(size - 100, size);
                }
                String[] outItems = new String[list.size()];
                list.toArray(outItems);
                prefs.edit()
                    .putString("news_id_list", TextUtils.join(",", outItems))
                    .apply();
            }
        }

        /************************************************************
         * 自己更新チェック
         ************************************************************/
        app.selfupdate.AppInfo selfApp = AppInfoFetcher.fetch(uuid);
        if (stopped) {
            return;
        }
        // An update is offered only when the fetched version exceeds 102, the same constant sent
        // as the app parameter; a null result from the fetcher skips this step.
        if (selfApp != null && selfApp.version > 102L) {
            // Downloads only on a non-manual check, and only when Wi-Fi is not required or is
            // connected; otherwise the notice is posted at once with no APK path.
            if (!manual && (!wifiOnly || AppUtils.isWifiConnected(context))) {
                // APKキャッシュ
                File apk = AppUtils.getSelfApkFile(context,
                    selfApp.version);
                // A cached APK for this version that passes verifyApk is offered immediately.
                // Otherwise a download starts unless one is already running, in which case nothing
                // is posted on this pass.
                if (apk.exists() && AppUtils.verifyApk(selfApp, apk)) {
                    notifySelfUpdate(context, selfApp, apk.getAbsolutePath());
                } else if (!SelfDownloaderService.isDownloading()) {
                    // The download directory is emptied before a new download starts, removing any
                    // files left from earlier downloads.
                    File dir = AppUtils.getSelfDownloadDir(context);
                    for (File f : dir.listFiles()) {
                        f.delete();
                    }
                    IntentFilter filter = SelfDownloadBroadcaster.createIntentFilter();
                    // A new receiver is registered for each download started here; it posts the
                    // notice when the download completes.
                    bm.registerReceiver(new SelfDownloadReceiver(), filter);
                    SelfDownloaderService.startDownload(context, Uri.parse(selfApp.downloadUrl), selfApp);
                }
            } else {
                notifySelfUpdate(context, selfApp, null);
            }
        }

        /************************************************************
         * アプリ更新チェック
         ************************************************************/
        AppList appList = AppList.fetch(uuid);
        if (stopped) {
            return;
        }
        if (appList != null) {
            PackageManager pm = context.getPackageManager();
            // Installed packages are listed once and scanned for each server app; an app with no
            // installed package gets no notice at all.
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            for (AppInfo app : appList.apps) {
                // インストール済みアプリのバージョンをチェックする。
                // インストールされていなければ更新ない。
                for (PackageInfo pi : packages) {
                    if (pi.packageName.equals(app.packageName)) {
                        long versionCode = AppUtils.getVersionCode(pi);
                        // Updates only when the server versionCode is strictly greater, e.g. 15
                        // over an installed 14; equal or lower versions are ignored.
                        if (app.versionCode > versionCode) {
                            if (!manual && (!wifiOnly || AppUtils.isWifiConnected(context))) {
                                // APKキャッシュ
                                File apk = ApkCache.getApkFile(context, app);
                                // ApkCache.isCachedFile decides whether the file on disk matches
                                // this app; if it does not and no download for this app is
                                // running, a download starts.
                                if (apk.exists() && ApkCache.isCachedFile(app, apk)) {
                                    notifyAppUpdate(context, app, apk.getAbsolutePath());
                                } else if (!AppDownloaderService.isDownloading(app)) {
                                    // The filter is made from this app's download URL, and a fresh
                                    // receiver is registered for each download.
                                    IntentFilter filter = AppDownloadBroadcaster.createFilter(app.downloadUrl);
                                    bm.registerReceiver(new AppDownloadReceiver(), filter);
                                    AppDownloaderService.startDownload(context, Uri.parse(app.downloadUrl), app);
                                }
                            } else {
                                notifyAppUpdate(context, app, null);
                            }
                        }
                        // Stops scanning at the first package whose name matches, whether or not
                        // an update was found.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Static, so it holds no reference to an AutoUpdater and serves one self download. STARTED is
     * only logged. COMPLETE, INTERRUPTED and CONNECTION_FAILED each unregister it, and only
     * COMPLETE posts the notice with the downloaded path.
     */
    public static class SelfDownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("SelfDownloadBroadcaster.action.STARTED".equals(action)) {
                Log.d("SelfDLBroadcastReceiver", "ACTION_STARTED");
            } else if ("SelfDownloadBroadcaster.action.COMPLETE".equals(action)) {
                Log.d("SelfDLBroadcastReceiver", "ACTION_COMPLETE");
                LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
                // Unregistered before notifying, so this instance receives nothing after its
                // download ends.
                bm.unregisterReceiver(this);
                String downloadPath = intent.getStringExtra("SelfDownloadBroadcaster.extra.DOWNLOAD_PATH");
                app.selfupdate.AppInfo selfApp = intent.getParcelableExtra("SelfDownloadBroadcaster.extra.SELF_APP");

                notifySelfUpdate(context, selfApp, downloadPath);

            } else if ("SelfDownloadBroadcaster.action.INTERRUPTED".equals(action)) {
                Log.d("SelfDLBroadcastReceiver", "ACTION_INTERRUPTED");
                LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
                bm.unregisterReceiver(this);

            } else if ("SelfDownloadBroadcaster.action.CONNECTION_FAILED".equals(action)) {
                Log.d("SelfDLBroadcastReceiver", "ACTION_CONNECTION_FAILED");
                LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
                bm.unregisterReceiver(this);

            }
        }
    }

    /**
     * Follows the same pattern as SelfDownloadReceiver for one app download: COMPLETE posts the
     * app notice with the APK path taken from the broadcast, and every terminal action unregisters
     * it.
     */
    public static class AppDownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("AppDownloadBroadcaster.action.STARTED".equals(action)) {
                Log.d("AppDLBroadcastReceiver", "ACTION_STARTED");
            } else if ("AppDownloadBroadcaster.action.COMPLETE".equals(action)) {
                Log.d("AppDLBroadcastReceiver", "ACTION_COMPLETE");
                LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
                bm.unregisterReceiver(this);
                String downloadPath = intent.getStringExtra("AppDownloadBroadcaster.extra.DOWNLOAD_PATH");
                AppInfo app = intent.getParcelableExtra("AppDownloadBroadcaster.extra.APP");

                notifyAppUpdate(context, app, downloadPath);

            } else if ("AppDownloadBroadcaster.action.INTERRUPTED".equals(action)) {
                Log.d("AppDLBroadcastReceiver", "ACTION_INTERRUPTED");
                LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
                bm.unregisterReceiver(this);

            } else if ("AppDownloadBroadcaster.action.CONNECTION_FAILED".equals(action)) {
                Log.d("AppDLBroadcastReceiver", "ACTION_CONNECTION_FAILED");
                LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
                bm.unregisterReceiver(this);

            }
        }
    }

    /**
     * Posts one notification per app, using serverId + 100000 as the id and as the tap's request
     * code. A later notice for the same app replaces the earlier one and its tap.
     */
    public static void notifyAppUpdate(Context context, AppInfo app, String downloadPath) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("MainActivity.action.UPDATE_APP");
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Without a path the extra is omitted, so MainActivity receives only the AppInfo.
        if (downloadPath != null) {
            intent.putExtra("MainActivity.extra.APK_PATH", downloadPath);
        }
        intent.putExtra("MainActivity.extra.APP", app);

        PendingIntent pIntent = PendingIntent.getActivity(
            context, app.serverId + 100000, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "update");
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        builder.setContentTitle("更新可能なアプリがあります");
        builder.setContentText(app.name + " " + app.versionName);
        builder.setContentIntent(pIntent);
        builder.setGroup("AUTO_UPDATE");
        manager.notify(app.serverId + 100000, builder.build());
    }

    /**
     * The fixed id means each new self update notice replaces the one shown before; the tap
     * carries SELF_APP and, once downloaded, the APK path.
     */
    public static void notifySelfUpdate(Context context, app.selfupdate.AppInfo selfApp, String downloadPath) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // 自己アップデートの通知IDは100000
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("MainActivity.action.UPDATE_SELF");
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.putExtra("MainActivity.extra.SELF_APP", selfApp);
        if (downloadPath != null) {
            intent.putExtra("MainActivity.extra.APK_PATH", downloadPath);
        }

        // Uses the same time-based request code as news taps, so each notice gets a fresh
        // PendingIntent.
        int requestCode = (int) (System.currentTimeMillis()
            & 0x0FFFFFFFL);
        PendingIntent pIntent = PendingIntent.getActivity(
            context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "update");
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        builder.setContentTitle("新しいバージョンがあります");
        builder.setContentText("タップして更新してください");
        builder.setContentIntent(pIntent);
        manager.notify(100000, builder.build());
    }
}
