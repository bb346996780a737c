/*
 * Runs an on-demand update check on the background handler thread and throttles it with the same
 * preference timestamp the scheduled job uses. onStartCommand passes each start to the handler
 * either as message 1 carrying the intent, or as message 2 carrying only the start id. isBusy is
 * also read by UpdateJobService, and it counts a queued message 1 or a live updateChecker as a
 * check in progress.
 */
package jp.ne.brivario.appstore;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Message;

import androidx.preference.PreferenceManager;

import app.util.AppUtils;

import app.store.ui.AutoUpdater;
import app.service.BackgroundService;

public class PublicUpdateService extends BackgroundService {
    /**
     * Non-null only while onHandleIntent is running a check; other threads read it through isBusy.
     */
    public static volatile AutoUpdater updateChecker;

    // バックグラウンドスレッドで処理する Handler
    public static volatile ServiceHandler handler;

    @Override
    public void setHandler(ServiceHandler handler) {
        PublicUpdateService.handler = handler;
    }

    public PublicUpdateService() {
        super("PublicUpdateService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public void onCreate() {
        super.onCreate();
        AppUtils.init(this);
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is never checked; only its start id goes on, as message 2.
        if(intent == null) {
            Message msg = handler.obtainMessage();
            msg.what = 2;
            msg.arg1 = startId;
            handler.sendMessage(msg);
            return START_NOT_STICKY;
        }

        // Skip when the scheduled job is running or a check is already queued or running
        if(UpdateJobService.instance != null || isBusy()) {
            Message msg = handler.obtainMessage();
            msg.what = 2;
            msg.arg1 = startId;
            handler.sendMessage(msg);
        } else {
            Message msg = handler.obtainMessage();
            // Message 1 is the kind isBusy looks for, so while one is queued every further start
            // takes the skip branch.
            msg.what     = 1;
            msg.arg1     = startId;
            msg.obj      = intent;
            handler.sendMessage(msg);
        }
        return START_NOT_STICKY;
    }

    public static boolean isBusy() {
        if(handler == null) return false;
        if(handler.hasMessages(1)
                || updateChecker != null) return true;
        return false;
    }

    @Override public void onHandleIntent(Intent intent) {
        if( !AppUtils.isUpdateAllowed( this ) ) return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
        // Stored in minutes; the default of 180 gives 180 × 60 × 1000 = 10,800,000 ms.
        long interval = prefs.getLong("update_interval", 180L) * 60L * 1000L;
        long last = prefs.getLong("last_chk_upd", 0L);
        long now = System.currentTimeMillis();
        if(now - last > interval) {
            // Written before the check, so an overlapping trigger sees the new time and returns
            // even if this check fails.
            prefs.edit().putLong("last_chk_upd", now).apply();
            try {
                updateChecker = new AutoUpdater( this );
                updateChecker.checkUpdates( true );
            } catch(Exception e) {
            }
            // Exceptions from the check are swallowed, so this line always runs and isBusy turns
            // false again.
            updateChecker = null;
        }
    }

}
