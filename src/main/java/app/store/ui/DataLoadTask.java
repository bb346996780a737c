/*
 * Fetches the app list off the main thread with AppList.fetch, using the first string passed to
 * execute as the UUID, then delivers it on the main thread to the LoadCallback held in
 * activityRef, which must be set before the task finishes. A null list is reported as -1 with no
 * data; otherwise the code is 0, after every app is marked selected when markAsRead is true. If
 * the callback has been collected, the result is dropped.
 */
package app.store.ui;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import app.store.download.AppInfo;
import app.store.download.AppList;

/**
 * データ情報を読込むAsyncTaskクラスです。
 */
public class DataLoadTask extends AsyncTask<String, Integer, AppList> {
    /** 取得した全アプリのselectedを立てるフラグ */
    public final boolean markAsRead;
    /** 結果を受け取るコールバックのリファレンス */
    public WeakReference<LoadCallback> activityRef;


    /**
     * アプリ情報取得完了時のコールバックインタフェース
     */
    public interface LoadCallback {
        /**
         * アプリ情報のロードが完了時に呼び出されます。
         * @param resultCode 結果コード(0:正常, -1:エラー)
         * @param data 取得したデータ
         */
        void onResult(int resultCode, AppList data);
    }

    public DataLoadTask(boolean markAsRead) {
        this.markAsRead = markAsRead;
    }

    @Override
    public AppList doInBackground(String... uuids) {
        return AppList.fetch(uuids[0]);
    }

    @Override
    public void onPostExecute(AppList appList) {
        LoadCallback callback = activityRef.get();
        if (callback == null) {
            return;
        }
        if (appList == null) {
            callback.onResult(-1, null);
        } else {
            if (markAsRead) {
                for (AppInfo app : appList.apps) {
                    app.selected = true;
                }
            }
            callback.onResult(0, appList);
        }
    }
}
