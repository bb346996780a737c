/*
 * Downloads app packages one at a time on the background handler thread and reports each stage
 * through AppDownloadBroadcaster. startDownload sends a DOWNLOAD intent, and onStartCommand queues
 * it as a message whose what is the app's serverId, so a queued download can be found or removed
 * by that id. onHandleIntent then runs FileDownloader and publishes the active downloader and app
 * in static fields. isDownloading and the CANCEL branch read those fields from other threads.
 * Every start that queues nothing is answered with notifyResult.
 */
package jp.ne.brivario.appstore.appmng;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.util.AppUtils;

import app.store.download.ApkCache;
import app.store.download.AppDownloadBroadcaster;
import app.store.download.AppInfo;
import app.store.client.common.io.CachedFile;
import store.client.base.lib.download.DownloadListener;
import store.client.base.lib.download.FileDownloader;
import app.service.BackgroundService;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;

import javax.net.ssl.SSLPeerUnverifiedException;

public class AppDownloaderService extends BackgroundService {
    /**
     * Set only while onHandleIntent runs a download, and cleared afterwards; CANCEL flags it to
     * stop the transfer in progress.
     */
    public static volatile FileDownloader downloader;
    public static volatile AppInfo currentApp;
    public AppDownloadBroadcaster broadcaster;

    // バックグラウンドスレッドで処理する Handler
    public static volatile ServiceHandler handler;

    @Override
    public void setHandler(ServiceHandler handler) {
        AppDownloaderService.handler = handler;
    }

    public AppDownloaderService() {
        super("AppDownloaderService");
    }

    public static void startDownload(Context context, Uri uri, AppInfo app) {
        // A duplicate request returns here, before any intent is sent.
        if(isDownloading(app)) return;

        Intent intent = new Intent(context, AppDownloaderService.class);
        intent.setData(uri);
        intent.setAction("AppDownloaderService.action.DOWNLOAD");
        intent.putExtra("AppDownloaderService.extra.APP", app);
        context.startService( intent );
    }

    public static boolean isDownloading(AppInfo app) {
        if(handler == null) return false;
        // Busy means the app is either queued under its serverId or being downloaded now, matched
        // by appId.
        if(handler.hasMessages(app.serverId) || isSameDownload(app)) return true;
        return false;
    }

    public static boolean isSameDownload(AppInfo app) {
        return currentApp != null && TextUtils.equals(app.appId, currentApp.appId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcaster = new AppDownloadBroadcaster(this);
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Starts that queue no download still reach the handler, as message 0 with their start id.
        if(intent == null) {
            notifyResult(startId);
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        if ("AppDownloaderService.action.DOWNLOAD".equals(action)) {
            Uri uri = intent.getData();
            if(uri == null) {
                notifyResult(startId);
                return START_NOT_STICKY;
            }
            AppInfo app = intent.getParcelableExtra("AppDownloaderService.extra.APP");
            if(app == null){
                notifyResult(startId);
                return START_NOT_STICKY;
            }
            // A second request for an app that is already queued or downloading is dropped rather
            // than queued twice.
            if(isDownloading(app)){
                notifyResult(startId);
                return START_NOT_STICKY;
            }

            // Queued downloads are keyed by the app's id
            int id = app.serverId;
            Message msg = handler.obtainMessage();
            msg.what     = id;
            msg.arg1     = startId;
            msg.obj      = intent;
            handler.sendMessage(msg);
        } else if ("AppDownloaderService.action.CANCEL".equals(action)) {
            AppInfo app = intent.getParcelableExtra("AppDownloaderService.extra.APP");
            if(app == null){
                notifyResult(startId);
                return START_NOT_STICKY;
            }

            // A queued download is removed before it runs and is reported as interrupted with a
            // null file.
            if(handler.hasMessages(app.serverId)) {
                handler.removeMessages(app.serverId);
                broadcaster.sendAction("AppDownloadBroadcaster.action.INTERRUPTED", app.downloadUrl, null, app);
            } else {
                // The volatile field is read once, so the null check and the flag write act on the
                // same downloader even if the download ends in between.
                FileDownloader current = downloader;
                if(isSameDownload(app) && current != null) {
                    current.cancelled = true;
                }
            }
            notifyResult(startId);
        } else {
            // An unknown action throws instead of being ignored.
            throw new RuntimeException("Received Intent with unknown action!");
        }
        return START_NOT_STICKY;
    }

    /**
     * Message 0 carries only the start id and is used for every start that queues no download.
     */
    public final void notifyResult(int startId) {
        Message msg = handler.obtainMessage();
        msg.what = 0;
        msg.arg1 = startId;
        handler.sendMessage(msg);
    }

    @Override public void onHandleIntent(final Intent intent) {
        final Uri uri = intent.getData();
        final String strUri = uri.toString();
        final AppInfo app = intent.getParcelableExtra("AppDownloaderService.extra.APP");
        final CachedFile cacheFile = ApkCache.getApkFile(this, app);
        // STARTED goes out before the file is prepared and before the transfer, so listeners hear
        // of the download even if connecting then fails.
        broadcaster.sendAction("AppDownloadBroadcaster.action.STARTED", strUri, cacheFile, app);
        AppUtils.prepareFile( cacheFile );
        try {
            downloader = new FileDownloader(uri, cacheFile);
            // Set only after the downloader exists, so isSameDownload matches this app only while
            // its download object is live.
            currentApp = app;
            final String appId = app.appId;
            downloader.listener = new DownloadListener(){
                @Override
                public void onProgress(long totalBytesRead, long totalBytes) {
                    broadcaster.sendProgress(uri, totalBytesRead, totalBytes, appId);
                }
            };
            // Both timeouts are 10 × 1000 = 10,000 ms.
            downloader.connectTimeout = 10 * 1000;
            downloader.readTimeout    = 10 * 1000;
            boolean result = downloader.download();
            if(result){
                Log.d("AppDownloaderService", "complete");
                broadcaster.sendAction("AppDownloadBroadcaster.action.COMPLETE", strUri, cacheFile, app);
            }else{
                // A false result from download is reported as interrupted with code -1.
                broadcaster.sendAction("AppDownloadBroadcaster.action.INTERRUPTED", strUri, cacheFile, app, -1);
            }
        }catch(MalformedURLException e) {
            broadcaster.sendAction("AppDownloadBroadcaster.action.INTERRUPTED", strUri, cacheFile, app, -1);
        }catch(InterruptedException e) {
            // Interruption is the one failure sent without the -1 code.
            broadcaster.sendAction("AppDownloadBroadcaster.action.INTERRUPTED", strUri, cacheFile, app);
        }catch(ConnectException e) {
            Log.d("AppDownloaderService", "Failed to download of " + strUri, e);
            broadcaster.sendAction("AppDownloadBroadcaster.action.CONNECTION_FAILED", strUri, cacheFile, app, -1);
        }catch(SSLPeerUnverifiedException e) {
            Log.d("AppDownloaderService", "Failed to download of " + strUri, e);
            broadcaster.sendAction("AppDownloadBroadcaster.action.CONNECTION_FAILED", strUri, cacheFile, app, -1);
        }catch(IOException e) {
            Log.e("AppDownloaderService", "Failed to download of " + strUri, e);
            broadcaster.sendAction("AppDownloadBroadcaster.action.INTERRUPTED", strUri, cacheFile, app, -1);
        }
        // Clearing both fields ends the busy state, so a new request for the same app is accepted
        // again.
        downloader = null;
        currentApp = null;
    }

}
