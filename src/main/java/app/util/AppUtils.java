/*
 * Static helpers shared across the app: JSON reading, network checks, notification channel setup,
 * version codes, the storage layout for self-update APKs, file copying and quiet closing. The
 * directory helpers chain together, so getSelfApkFile always lands in an "update" folder under the
 * external files directory, or under internal storage when that directory is missing.
 */
package app.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.selfupdate.AppInfo;

/**
 * アプリ共通のユーティリティ
 */
public final class AppUtils {

    /**
     * Null when the key is missing or holds JSON null.
     */
    public static String optString(JSONObject json, String key) {
        // isNull is checked first because optString turns a JSON null into the text "null" rather
        // than the fallback.
        if (json.isNull(key)) return null;
        return json.optString(key, null);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 定期チェックを行えるか。オフライン時はチェック間隔を消費しない
     */
    public static boolean isUpdateAllowed(Context context) {
        // Only connectivity is checked, not Wi-Fi, so a mobile connection also allows a check.
        return isNetworkAvailable(context);
    }

    /**
     * 通知チャンネル "news" と "update" を作成する
     */
    public static void init(Context context) {
        // Notification channels exist only from API 26, so nothing is created on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("news", "お知らせ", NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel("update", "アップデート", NotificationManager.IMPORTANCE_DEFAULT));
    }

    public static long getVersionCode(PackageInfo info) {
        // From API 28 the long version code is read, which includes the major part; older versions
        // only have the int versionCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return info.getLongVersionCode();
        return info.versionCode;
    }

    public static File getStorageDir(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable, and internal files
        // storage is used instead.
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }

    public static File getSelfDownloadDir(Context context) {
        File dir = new File(getStorageDir(context), "update");
        // mkdirs runs on every call and does nothing when the directory already exists.
        dir.mkdirs();
        return dir;
    }

    public static File getSelfApkFile(Context context, long version) {
        // The version is part of the name, e.g. version 103 gives appstore_103.apk, so APKs of
        // different versions never share a file.
        return new File(getSelfDownloadDir(context), "appstore_" + version + ".apk");
    }

    /**
     * ApkCache.isCachedFile と同じく、サイズが分かるときは長さも一致すること
     */
    public static boolean verifyApk(AppInfo self, File file) {
        if (!file.exists()) return false;
        // A size of zero or less means unknown, so only existence counts; otherwise a file of 4096
        // bytes against an expected 5000 is refused.
        return self.size <= 0 || file.length() == self.size;
    }

    /**
     * 書き込み先の親ディレクトリを作り、古いファイルを削除する
     */
    public static void prepareFile(File file) {
        file.getParentFile().mkdirs();
        file.delete();
    }

    public static void copyFile(File src, File dest) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        // FileOutputStream truncates an existing dest. Read and write errors propagate to the
        // caller, while close errors in finally are swallowed.
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Output is closed before input, and both calls tolerate null when opening failed
            // partway.
            closeQuietly(out);
            closeQuietly(in);
        }
    }

    public static void deleteFile(File file) {
        if (file != null) file.delete();
    }

    public static void deleteFile(String path) {
        if (path != null) deleteFile(new File(path));
    }

    public static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * 画面に追加済みで、削除中でなく、View が作成済みの Fragment か
     */
    public static boolean isFragmentValid(Fragment f) {
        return f.isAdded() && !f.isRemoving() && f.getView() != null;
    }
}
