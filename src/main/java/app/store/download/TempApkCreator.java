/*
 * Copies a downloaded APK to a per-app temporary file in the app's private files directory and
 * returns that copy. The name comes from appId and must stay inside the files directory. Any older
 * copy is removed first, and a FileDeleteThread is then started on the new file.
 */
package app.store.download;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import app.selfupdate.FileDeleteThread;
import app.util.AppUtils;
import app.store.client.common.io.CachedFile;

public class TempApkCreator {

	public static File createTempApk(Context context, AppInfo app, File file) throws IOException {
		String tempName = app.appId + "_temp.apk";
		final File tempApk = new CachedFile(context.getFilesDir(), tempName);
		String dirPath = context.getFilesDir().getCanonicalPath();
		// The separator suffix stops a sibling directory whose name starts with the same text from
		// passing the prefix check.
		if (!tempApk.getCanonicalPath().startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator)) {
			throw new IOException("Invalid apk name: " + tempName);
		}
		// An earlier copy of the same app is deleted before the new one is written.
		if (tempApk.exists()) {
			tempApk.delete();
		}
		AppUtils.copyFile(file, tempApk);
		// Remove the temporary copy again after 20 minutes, unless a later call has replaced it.
		new FileDeleteThread(tempApk).start();
		return tempApk;
	}

}
