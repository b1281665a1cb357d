package com.mivaria.operate.component.web;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.mivaria.operate.action.DownloadProgress;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlProgress;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.download.TaskDownload;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.download.WebkitDownloader;
import com.mivaria.operate.support.persist.SdkPreference;

import java.io.File;

/**
 * The APK downloads of a web page: one download at a time into the URL's file (see
 * {@link UrlProjection}), resumed where a cancelled one stopped; installs; and which packages
 * were downloaded.
 */
public class ApkHandler {

    private static final String KEY_DOWNLOADED_APK = "KEY_DOWNLOADED_APK_";

    private TaskDownload task;

    /**
     * Downloads the APK, telling the progress (bytes done, bytes in all or -1) and the end:
     * DONE with the APK's path, PAUSED with the part's path when cancelled, UNKNOWN with the
     * reason when it failed. An APK downloaded before ends at once with DONE.
     */
    public void download(String url, final DownloadProgress progress) {
        final UrlProjection projection = WebkitDownloader.getProjection(url);
        final File apk = new File(projection.filepath());
        if (apk.isFile()) {
            progress.update(apk.length(), apk.length());
            progress.report(DownloadProgress.DONE, apk.getAbsolutePath());
            return;
        }
        cancel();
        final File part = new File(apk.getAbsolutePath().replace(".apk", ".temp"));
        part.getParentFile().mkdirs();
        projection.setStatus(DownloadManager.STATUS_RUNNING);
        task = new TaskDownload(new AlProgress<Void>() {
            @Override
            public void onProgress(long... values) {
                progress.update(values);
            }

            @Override
            public void onFinished(AlResult<Void> result) {
                boolean done = (result.code() == 0 || result.code() == -1) && part.renameTo(apk);
                projection.setStatus(done ? DownloadManager.STATUS_SUCCESSFUL
                        : part.length() > 0 ? DownloadManager.STATUS_PAUSED : -1);
                if (done) {
                    remember(apk);
                    progress.report(DownloadProgress.DONE, apk.getAbsolutePath());
                } else if (result.code() == 1) {
                    progress.report(DownloadProgress.PAUSED, part.getAbsolutePath());
                } else {
                    progress.report(DownloadProgress.UNKNOWN, result.message());
                }
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, part.getAbsolutePath());
    }

    /** Stops the running download; its part stays for a later resume. */
    public void cancel() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    /**
     * Hands the URL's downloaded APK to the system installer; without the file, downloads it in
     * the background and installs it then. (The page's extra is not needed here.)
     */
    public void install(Activity activity, String url, String extra) {
        UrlProjection projection = WebkitDownloader.getProjection(url);
        File apk = new File(projection.filepath());
        if (apk.isFile()) {
            App.install(apk);
        } else {
            projection.download();
        }
    }

    /** Whether an APK of the package was downloaded here and is still there. */
    public boolean isDownloaded(String pkgName) {
        String path = SdkPreference.get(KEY_DOWNLOADED_APK + pkgName, "");
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    /** Records the package that the APK installs. */
    private static void remember(File apk) {
        PackageInfo info = AlContext.appContext().getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (info != null) {
            SdkPreference.set(KEY_DOWNLOADED_APK + info.packageName, apk.getAbsolutePath());
        }
    }
}
