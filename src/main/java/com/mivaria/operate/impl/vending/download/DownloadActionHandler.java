package com.mivaria.operate.impl.vending.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import com.mivaria.operate.account.silent.ClientCodeReceiver;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.impl.support.writer.BlockWriter;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlProgress;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.download.TaskDownload;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class DownloadActionHandler {

    public static final String ROUTE_ACTION = "com.ssbq.vending.action.ROUTE";
    public static final String PACKAGE_PREFIX = "com.ssbq.";

    public static TaskDownload downloadTask;

    public DownloadActionHandler() {
    }

    public static void updateStatus(UrlProjection up, int status) {
        setStatus(up, status);
    }

    public static boolean isDownloadCancelled() {
        return downloadTask != null ? downloadTask.isCancelled() : true;
    }

    public static void cancelDownload() {
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }
    }

    public static void startDownload(final UrlProjection up, final AlProgress<Void> progress) {
        final String filename = up.filepath();
        final String tmp = filename.replace(".apk", ".temp");
        if (downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING) return;
        downloadTask = new TaskDownload(new AlProgress<Void>() {
            public String value;

            @Override
            public void onProgress(long... values) {
                progress.onProgress(values[0], values[1]);
            }

            @Override
            public void onStart() {
                progress.onStart();
            }

            @Override
            public void onFinished(AlResult<Void> result) {
                int code = result.code();
                if (code == 0 || code == -1) {
                    File file = new File(filename);
                    if (new File(tmp).renameTo(file)) {
                        updateStatus(up, DownloadManager.STATUS_SUCCESSFUL);
                        JSONObject data = new JSONObject();
                        try {
                            data.put("downloadFilePath", filename);
                        } catch (JSONException e) {
                            AlLog.e(e.toString());
                        }
                        ClientCodeReceiver.request(message -> {
                            BlockWriter.write(file, message.data());
                            progress.onFinished(new AlResult<>(code, true, message.message()));
                        });
                    } else {
                        progress.onFinished(new AlResult<>(code, false, result.message()));
                    }
                } else {
                    progress.onFinished(new AlResult<>(code, false, result.message()));
                }
            }
        });
        if (SdkFileIO.touchIfNeed(tmp)) {
            SdkFileIO.chmod(tmp);
        } else {
            progress.onFinished(new AlResult<Void>(3, false,
                    Res.getString(Res.string("thee_ope_impl_download_error_io"))));
            return;
        }
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, up.url(), tmp);
        setStatus(up, DownloadManager.STATUS_RUNNING);
    }

    public static void setStatus(final UrlProjection up, final int status) {
        try {
            Field field = up.getClass().getDeclaredField("status");
            field.setAccessible(true);
            field.set(up, status);
        } catch (Throwable ignored) {

        }
    }

    public static void dismissDialog(DialogInterface dialog) {
        dialog.dismiss();
    }

    public static void installApk(UrlProjection up, boolean force) {
        if (!isDownloaded(up) && !force) {
            ActivityExt.toast(Res.string("thee_ope_impl_upd_error_no_file"));
        } else {
            InstallReceiverHelper.register(up.filepath());
            if (!App.install(new File(up.filepath())))
                ActivityExt.toast(Res.string("thee_ope_impl_upd_error_launch_apk_installer"));
            else
                setStatus(up, 0);
        }
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isDownloaded(UrlProjection up) {
        return up.status() == DownloadManager.STATUS_SUCCESSFUL || new File(up.filepath()).exists();
    }

    /**
     * "com.ssbq" 已安装且带有对应处理器的返回真, 否则返回假
     */
    public static boolean hasRouteHandlers() {
        Context context = AlContext.appContext();
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(ROUTE_ACTION);
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        List<String> packages = new ArrayList<>();
        for (ResolveInfo ri : list) {
            String pkg = ri.activityInfo.packageName;
            AlLog.i("queryAction pkg %s", pkg);
            if (pkg.startsWith(PACKAGE_PREFIX)) packages.add(pkg);
        }

        return !packages.isEmpty();
    }
}
