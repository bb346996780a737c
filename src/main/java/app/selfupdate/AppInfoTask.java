/*
 * Runs the fetch off the main thread and hands the result to a weakly held callback: status 0 with
 * the info, or -1 with null.
 */
package app.selfupdate;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class AppInfoTask extends AsyncTask<String, Void, AppInfo> {

    public interface Callback {
        void onResult(int status, AppInfo info);
    }

    @Override
    public AppInfo doInBackground(String... params) {
        return AppInfoFetcher.fetch(params[0]);
    }

    @Override
    public void onPostExecute(AppInfo info) {

        // If the callback has been collected, the result is dropped.
        AppInfoTask.Callback listener = this.listener.get();
        if(listener == null)
            return;
        if(info == null)
            listener.onResult(-1, null);
        else
            listener.onResult(0, info);
    }

    public WeakReference<AppInfoTask.Callback> listener;
}
