package app.selfupdate;

import android.os.Process;

import java.io.File;

import app.util.AppUtils;

/**
 * 一定時間待ってからファイルを削除するスレッド。
 */
public final class FileDeleteThread extends Thread {

    public FileDeleteThread(File file) {
        this.file = file;
        this.copied = file.lastModified();
    }

    @Override
    public void run() {

        Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);

        try {
            // 20 分待つ
            Thread.sleep(1200000L);
        }
        catch (InterruptedException e) {
            //Do nothing
        }
        finally {
            // Runs in finally, so an interrupt deletes the file at once rather than cancelling the
            // deletion. A copy written after this one is left to its own thread.
            if (file.lastModified() == copied) {
                AppUtils.deleteFile(file);
            }
        }
    }

    public final File file;
    public final long copied;
}
