/*
 * Works out where a downloaded APK is stored and checks whether the file there is a complete copy.
 * getApkFile builds the path inside the "apks" folder of the app storage directory, names the file
 * from appId and versionCode, and refuses names that would leave that folder. isCachedPath and
 * isCachedFile check a file against the expected size in AppInfo.
 */
package app.store.download;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import app.util.AppUtils;
import app.store.client.common.io.CachedFile;

public class ApkCache {

	public static final boolean debug = false;

	public static CachedFile getApkFile(Context context, AppInfo app) {
		File apkDir = AppUtils.getStorageDir(context);
		File apkSubDir = new File(apkDir, "apks");
		// A plain file named "apks" is removed first so that mkdir can create the folder in its
		// place.
		if (apkSubDir.isFile()) {
			apkSubDir.delete();
		}
		if (!apkSubDir.exists()) {
			apkSubDir.mkdir();
		}
		// For example, appId "foo" with versionCode 42 gives "foo_42.apk", so each version gets
		// its own file.
		String apkName = app.appId + "_" + app.versionCode + ".apk";
		CachedFile apkFile = new CachedFile(apkSubDir, apkName);
		// appId comes from the server list, so a name holding ".." or a separator could resolve
		// outside apkSubDir; the canonical-path check throws instead of returning such a file.
		if (!isInsideDir(apkSubDir, apkFile)) {
			throw new IllegalArgumentException("Invalid apk name: " + apkName);
		}
		return apkFile;
	}

	private static boolean isInsideDir(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			// Appending the separator keeps a sibling such as "apks2" from passing as inside
			// "apks"; a canonical-path failure counts as outside.
			return file.getCanonicalPath().startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean isCachedPath(AppInfo app, String filePath) {
		if (filePath == null) {
			return false;
		}
		try {
			File file = new File(filePath);
			return isCachedFile(app, file);
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isCachedFile(AppInfo app, File file) {
		if (file == null) {
			return false;
		}
		if (!file.exists()) {
			return false;
		}
		// Only check the length when the expected size is known.
		if (app.size > 0) {
			if (debug) {
				Log.d("ApkCache", new StringBuilder("apk file size: ").append(file.length()).append(", expected size: ").append(app.size).toString());
			}
			// A partial download has a different length and fails here, so it is not treated as
			// cached.
			return file.length() == app.size;
		}
		return true;
	}

}
