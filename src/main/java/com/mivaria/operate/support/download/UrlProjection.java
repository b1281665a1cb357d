package com.mivaria.operate.support.download;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlProgress;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.persist.SdkFileIO;
import com.mivaria.operate.support.security.Sign;

import java.io.File;

/**
 * The local side of an APK download URL: where its file lies and its download state, in the
 * codes of android.app.DownloadManager plus 0 for installed: 0 installed (or handed to the
 * installer), 2 running, 4 paused (part of the file is there), 8 successful (the file is there),
 * -1 nothing yet. Got from {@link WebkitDownloader#getProjection(String)}.
 */
public class UrlProjection {
    private static final int STATUS_NONE = -1;
    private static final int STATUS_INSTALLED = 0;
    private static final int STATUS_RUNNING = 2;
    private static final int STATUS_PAUSED = 4;
    private static final int STATUS_SUCCESSFUL = 8;

    private final String url;
    private String pkgName;
    /** The state as last set; also set by reflection under this name. */
    private volatile int status = STATUS_NONE;
    /** The SDK's own download while it runs, and who follows it (the download dialog). */
    private TaskDownload task;
    private volatile AlProgress<Void> listener;

    UrlProjection(String url) {
        this.url = url;
    }

    public String url() {
        return url;
    }

    /** The package the APK installs; lets an installed app count as status 0. */
    public UrlProjection pkgName(String pkgName) {
        this.pkgName = pkgName;
        return this;
    }

    /** The APK's path: a name made from the URL, ending in ".apk", in the app's download folder. */
    public String filepath() {
        Context context = AlContext.appContext();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "download");
        }
        return SdkFileIO.join(dir.getAbsolutePath(), Sign.md5(url) + ".apk");
    }

    public int status() {
        return status(false);
    }

    /**
     * The state now. A running download stays 2. Otherwise an installed app of
     * {@link #pkgName(String)} gives 0 unless {@code force} (a forced upgrade does not count the
     * installed app); then the file on disk decides: the whole file 8, a part of it 4.
     */
    public synchronized int status(boolean force) {
        if (status == STATUS_RUNNING) {
            return status;
        }
        if (!TextUtils.isEmpty(pkgName)) {
            if (!force && isInstalled(pkgName)) {
                return STATUS_INSTALLED;
            }
        } else if (status == STATUS_INSTALLED) {
            return status;
        }
        String path = filepath();
        if (new File(path).isFile()) {
            status = STATUS_SUCCESSFUL;
        } else if (status == STATUS_PAUSED || new File(tempPath(path)).length() > 0) {
            status = STATUS_PAUSED;
        } else {
            status = STATUS_NONE;
        }
        return status;
    }

    public synchronized void setStatus(int status) {
        this.status = status;
    }

    /** Hears the SDK's own download: progress (bytes done, bytes in all) and its end; null for none. */
    public void listen(AlProgress<Void> listener) {
        this.listener = listener;
    }

    /** Stops the SDK's own download; the part already downloaded stays (status 4). */
    public synchronized void cancel() {
        if (task != null) {
            task.cancel(true);
        }
    }

    /** Downloads the APK in the background and hands it to the installer when done. */
    public void download() {
        start(true);
    }

    /** Starts the SDK's own download of the APK unless it runs or is done already. */
    public void addDownloadByCustom() {
        start(false);
    }

    private synchronized void start(final boolean install) {
        final String path = filepath();
        if (status == STATUS_RUNNING || new File(path).isFile()) {
            return;
        }
        final String tmp = tempPath(path);
        if (!SdkFileIO.touchIfNeed(tmp)) {
            AlLog.e("download %s: can't create %s", url, tmp);
            return;
        }
        status = STATUS_RUNNING;
        task = new TaskDownload(new AlProgress<Void>() {
            @Override
            public void onProgress(long... values) {
                AlProgress<Void> follower = listener;
                if (follower != null) {
                    follower.onProgress(values);
                }
            }

            @Override
            public void onFinished(AlResult<Void> result) {
                task = null;
                AlProgress<Void> follower = listener;
                File apk = new File(path);
                boolean done = (result.code() == 0 || result.code() == -1) && new File(tmp).renameTo(apk);
                synchronized (UrlProjection.this) {
                    status = done ? STATUS_SUCCESSFUL : STATUS_NONE;
                }
                if (!done) {
                    AlLog.e("download %s failed: %s", url, result.message());
                    if (follower != null) {
                        follower.onFinished(new AlResult<>(result.code() == 0 ? 3 : result.code(), false, result.message()));
                    }
                    return;
                }
                SdkFileIO.chmod(path);
                if (follower != null) {
                    follower.onFinished(new AlResult<>(0, true, result.message()));
                }
                if (install && App.install(apk)) {
                    setStatus(STATUS_INSTALLED);
                }
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, tmp);
    }

    private static String tempPath(String path) {
        return path.replace(".apk", ".temp");
    }

    private static boolean isInstalled(String packageName) {
        try {
            AlContext.appContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
