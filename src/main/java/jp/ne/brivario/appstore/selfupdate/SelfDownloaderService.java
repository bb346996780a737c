/*
 * Downloads the app's own APK, one download at a time, and reports its progress through a
 * SelfDownloadBroadcaster. startDownload builds the intent. onStartCommand checks it and posts it
 * as a what-1 message on the shared static handler. onHandleIntent does the transfer with a
 * FileDownloader and announces STARTED, then progress, then COMPLETE, INTERRUPTED or
 * CONNECTION_FAILED. Queued what-1 messages and the static downloadTask together mark the busy
 * state. Every start, whether accepted or rejected, is answered with a what-2 stop message that
 * carries its startId.
 */
package jp.ne.brivario.appstore.selfupdate;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import app.selfupdate.AppInfo;
import app.selfupdate.SelfDownloadBroadcaster;
import store.client.base.lib.download.DownloadListener;
import store.client.base.lib.download.FileDownloader;
import app.service.BackgroundService;

import app.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;

import javax.net.ssl.SSLPeerUnverifiedException;

public class SelfDownloaderService extends BackgroundService {
    /**
     * Non-null only while onHandleIntent is transferring; a cancel request sets its cancelled flag
     * from onStartCommand.
     */
    public static volatile FileDownloader downloadTask;
    public SelfDownloadBroadcaster broadcaster;

    /**
     * Returns false until setHandler has run, even if a download intent is already on its way.
     */
    public static boolean isDownloading() {
        if (handler == null) return false;
        // what 1: a queued download request
        return handler.hasMessages(1) || downloadTask != null;
    }

    // バックグラウンドスレッドで処理する Handler
    public static volatile ServiceHandler handler;

    @Override
    public void setHandler(ServiceHandler handler) {
        SelfDownloaderService.handler = handler;
    }

    public SelfDownloaderService() {
        super("SelfDownloaderService");
    }

    public static void startDownload(Context context, Uri uri, AppInfo self) {
        // This early return avoids sending a second request, but onStartCommand checks again
        // because intents can reach it from other senders.
        if (isDownloading()) return;
        Intent intent = new Intent(context, SelfDownloaderService.class);
        intent.setData(uri);
        intent.setAction(ACTION_DOWNLOAD);
        intent.putExtra(EXTRA_SELF_APP, self);
        context.startService(intent);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // onStartCommand queues a request only with a non-null data URI and an AppInfo whose
        // version is positive, so neither is checked again here.
        Uri uri = intent.getData();
        String urlStr = uri.toString();
        AppInfo self = intent.getParcelableExtra(EXTRA_SELF_APP);
        File apkFile = AppUtils.getSelfApkFile(this, self.version);
        broadcaster.sendAction("SelfDownloadBroadcaster.action.STARTED", urlStr, apkFile, self);
        AppUtils.prepareFile(apkFile);
        try {
            downloadTask = new FileDownloader(uri, apkFile);
            downloadTask.listener = new DownloadListener() {
                @Override
                public void onProgress(long downloaded, long total) {
                    broadcaster.sendProgress(downloaded, total);
                }
            };
            downloadTask.connectTimeout = 10 * 1000;
            downloadTask.readTimeout = 10 * 1000;
            // A false result is broadcast as INTERRUPTED with error code -1, the same as most of
            // the exceptions below.
            if (downloadTask.download()) {
                broadcaster.sendAction("SelfDownloadBroadcaster.action.COMPLETE", urlStr, apkFile, self);
            } else {
                broadcaster.sendActionWithError("SelfDownloadBroadcaster.action.INTERRUPTED", urlStr, apkFile, self, -1);
            }
        } catch (MalformedURLException e) {
            broadcaster.sendActionWithError("SelfDownloadBroadcaster.action.INTERRUPTED", urlStr, apkFile, self, -1);
        } catch (InterruptedException e) {
            broadcaster.sendAction("SelfDownloadBroadcaster.action.INTERRUPTED", urlStr, apkFile, self);
        } catch (ConnectException | SSLPeerUnverifiedException e) {
            Log.d("SelfDownloaderService", "Failed to download of " + urlStr, e);
            broadcaster.sendActionWithError("SelfDownloadBroadcaster.action.CONNECTION_FAILED", urlStr, apkFile, self, -1);
        } catch (IOException e) {
            Log.e("SelfDownloaderService", "Failed to download of " + urlStr, e);
            broadcaster.sendActionWithError("SelfDownloadBroadcaster.action.INTERRUPTED", urlStr, apkFile, self, -1);
        }
        // Clearing the field lets isDownloading report idle, so later start requests are accepted.
        downloadTask = null;
    }

    public final void sendStopRequest(int startId) {
        Message message = handler.obtainMessage();
        // what 2: stop request
        message.what = 2;
        message.arg1 = startId;
        handler.sendMessage(message);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries nothing to download, so its start is only stopped.
        if (intent == null) {
            sendStopRequest(startId);
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (ACTION_DOWNLOAD.equals(action)) {
            if (isDownloading()) {
                sendStopRequest(startId);
                return START_NOT_STICKY;
            }
            if (intent.getData() == null) {
                sendStopRequest(startId);
                return START_NOT_STICKY;
            }
            AppInfo self = intent.getParcelableExtra(EXTRA_SELF_APP);
            if (self == null || self.version <= 0) {
                sendStopRequest(startId);
                return START_NOT_STICKY;
            }
            // The intent goes in obj and the startId in arg1, so the handler can run the download
            // and then stop this particular start.
            Message message = handler.obtainMessage();
            // what 1: download request
            message.what = 1;
            message.arg1 = startId;
            message.obj = intent;
            handler.sendMessage(message);
        } else if (ACTION_CANCEL.equals(action)) {
            // A local copy of the volatile field keeps the null check and the flag write on the
            // same object, even if onHandleIntent clears the field in between.
            FileDownloader task = downloadTask;
            // A queued request has no URL, file or app info known here, so INTERRUPTED is sent
            // with nulls; a running download is only flagged.
            if (handler.hasMessages(1)) {
                handler.removeMessages(1);
                broadcaster.sendAction("SelfDownloadBroadcaster.action.INTERRUPTED", null, null, null);
            } else if (task != null) {
                task.cancelled = true;
            }
            sendStopRequest(startId);
        } else {
            throw new RuntimeException("Received Intent with unknown action!");
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = new SelfDownloadBroadcaster(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private static final String ACTION_DOWNLOAD = "SelfDownloaderService.action.DOWNLOAD";
    private static final String ACTION_CANCEL = "SelfDownloaderService.action.CANCEL";
    private static final String EXTRA_SELF_APP = "SelfDownloaderService.extra.SELF_APP";
}
