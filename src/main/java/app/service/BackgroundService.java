package app.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

/**
 * 処理を別スレッドで行う Service
 *
 * {@link #onHandleIntent(Intent)}をオーバライドする
 */
public abstract class BackgroundService extends Service {

    public BackgroundService(String name) {
        this.threadName = name;
    }

    /**
     * サービスと処理を更新する {@link Handler} を生成
     */
    @Override
    public void onCreate() {

        final int threadPriority = Process.THREAD_PRIORITY_BACKGROUND;

        HandlerThread thread = new HandlerThread(this.threadName, threadPriority);
        thread.start();

        // getLooper blocks until the started thread has prepared its looper.
        this.looper = thread.getLooper();
        setHandler(new ServiceHandler(this.looper));
    }

    @Override
    public void onDestroy() {
        setHandler(null);

        // Quitting discards messages still queued.
        this.looper.quit();
        this.looper = null;
    }

    /**
     * Service に渡された処理を行う
     *
     * @param intent 処理する Intent
     */
    public abstract void onHandleIntent(Intent intent);

    /**
     * Each service class keeps its handler in a static field of its own, so that its static checks
     * see only its own queue.
     */
    public abstract void setHandler(ServiceHandler handler);

    public final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Intent intent = (Intent)msg.obj;
            if(intent != null) {
                BackgroundService.this.onHandleIntent(intent);
            }
            // Stops with the message's start ID, so the service keeps running if a newer start has
            // arrived. A null intent still leads to a stop.
            BackgroundService.this.stopSelf(msg.arg1);
        }
    }

    public final String threadName;
    public volatile Looper looper;
}
