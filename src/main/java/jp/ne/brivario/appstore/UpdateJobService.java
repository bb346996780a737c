/*
 * Schedules the periodic, idle-time update check through JobScheduler and runs it. scheduleUpdates
 * cancels job 1 and, unless auto update is off, registers it again. When the job fires, onStartJob
 * runs checkForUpdate on a low-priority thread and reports completion itself. The static instance
 * marks a running job so that PublicUpdateService skips its own check. lock guards updateChecker,
 * so onStopJob can flag and drop the checker while the worker thread is still using it.
 */
package jp.ne.brivario.appstore;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import app.util.AppUtils;

import app.store.ui.AutoUpdater;

public class UpdateJobService extends JobService {
    public static volatile JobService instance;
    public Object lock = new Object();
    public AutoUpdater updateChecker;

    @Override
    public boolean onStopJob(JobParameters params) {
        synchronized(lock){
            if(updateChecker != null) {
                updateChecker.stopped = true;
                updateChecker = null;
            }
        }
        instance = null;
        // Returning true asks JobScheduler to reschedule the stopped job under its retry policy.
        return true;
    }

    public static void scheduleUpdates(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
        int autoUpdate = prefs.getInt("auto_update", 1);

        long interval = prefs.getLong("update_interval", 180L) * 60L * 1000L;
        JobScheduler jobScheduler = (JobScheduler)context.getSystemService(JOB_SCHEDULER_SERVICE);
        // Cancelling first lets a changed interval or a disabled auto update take effect; with
        // auto_update set to 0, no job remains.
        jobScheduler.cancel(1);
        if (autoUpdate == 0) return;

        ComponentName serviceName = new ComponentName(context, UpdateJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(1, serviceName)
                .setRequiresDeviceIdle(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On N and later the job may run anywhere in the last 30 minutes of each period.
            builder.setPeriodic(interval, 30*60*1000L);
        } else {
            builder.setPeriodic(interval);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setRequiresBatteryNotLow(true)
                   .setRequiresStorageNotLow(true);
        }
        // A persisted job survives a reboot, which requires the RECEIVE_BOOT_COMPLETED permission.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true);
        jobScheduler.schedule(builder.build());
    }

    public static void runUpdateCheck(UpdateJobService ref) {
        ref.checkForUpdate();
    }

    /**
     * アップデートを定期実行
     */
    public final void checkForUpdate() {
        if( !AppUtils.isUpdateAllowed( this ) ) return;

        // PublicUpdateService が有効な場合は自動アップデートをオフにする
        if(PublicUpdateService.isBusy()) return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
        // Half the public interval, using integer division on minutes: 180 gives 90 min, or
        // 5,400,000 ms, and 5 gives 2 min.
        long interval = prefs.getLong("update_interval", 180L) / 2L * 60L * 1000L;
        long last = prefs.getLong("last_chk_upd", 0L);
        long now = System.currentTimeMillis();
        if(now - last > interval) {
            prefs.edit().putLong("last_chk_upd", now).apply();
            synchronized(lock){
                updateChecker = new AutoUpdater( this );
            }
            try {
                updateChecker.checkUpdates( false );
            } catch(Exception e) {
            }
            synchronized(lock){
                updateChecker = null;
            }
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        instance = this;
        AppUtils.init( this );

        new Thread(new Runnable(){
            @Override
            public void run(){
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                runUpdateCheck( UpdateJobService.this );
                // false marks a normal finish, so no retry is scheduled and the next run comes
                // from the period.
                jobFinished(params, false);
                instance = null;
            }
        }).start();

        // true tells the system the work continues on the thread above until jobFinished is
        // called.
        return true;
    }
}
