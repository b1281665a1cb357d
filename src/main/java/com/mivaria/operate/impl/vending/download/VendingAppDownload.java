package com.mivaria.operate.impl.vending.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.download.WebkitDownloader;
import com.mivaria.operate.support.network.Method;
import com.mivaria.operate.support.network.Request;

import java.io.File;
import java.net.HttpURLConnection;

public class VendingAppDownload {

    public class UrlLocationTask extends AsyncTask<String, Void, String> {
        private UrlLocationTask() {
        }

        @Override
        public String doInBackground(String... params) {
            try {
                String api = params[0];
                HttpURLConnection connection = Method.HEAD.openConnection(Request.head().api(api));
                connection.setInstanceFollowRedirects(false);
                String location = connection.getHeaderField("Location");
                location = TextUtils.isEmpty(location) ? params[0] : location;
                params[0] = location;
                return location;
            } catch (Throwable e) {
                AlLog.e(e, " exception: %s", e.getMessage());
                return params[0];
            }
        }

        @Override
        public void onPostExecute(String location) {
            location = location.startsWith("http://") || location.startsWith("https://") ? location
                    : "https://" + location;
            getModelOf(VendingAppDownload.this).downloadUrl = location;
        }
    }

    public static VendingAppDownloadModel getModelOf(VendingAppDownload holder) {
        return holder.getModel();
    }

    public final VendingAppDownloadModel getModel() {
        return ImplOpeProvider.getInstance().config().vending.appDownload;
    }

    public final void openDownload(Activity activity, UrlProjection projection,boolean isForceUpgrade) {
        int status = projection.status(isForceUpgrade);
        switch (status) {
            default:
                // 弹出询问窗
                new PromptDialog(activity, projection, isForceUpgrade).show();
                break;
            case DownloadManager.STATUS_RUNNING:
                // 打开进度
                DownloadDialogController.show(activity, projection);
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                // 弹询问安装窗口
                if (!new File(projection.filepath()).exists()) {
                    new PromptDialog(activity, projection, isForceUpgrade).show();
                } else {
                    DownloadDialogController.show(activity, projection);
                }
                break;
        }
    }

    public void resolveRedirect() {
        String api = getModel().downloadUrl;
        if (!TextUtils.isEmpty(api)) {
            new UrlLocationTask().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    api
            );
        }
    }

    public void startDownload(Activity activity, boolean isForceUpgrade) {
        VendingAppDownloadModel androidDownloadModel = getModel();

        UrlProjection projection = WebkitDownloader.getProjection(androidDownloadModel.downloadUrl);
        projection.pkgName(
                TextUtils.isEmpty(androidDownloadModel.packageName) ? "com.ssbq.vending"
                        : androidDownloadModel.packageName);
        openDownload(activity, projection,isForceUpgrade);
    }
}
