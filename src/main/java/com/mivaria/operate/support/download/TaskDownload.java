/*
 * Runs an HTTP GET on the AsyncTask worker thread and writes the body into the file, while the
 * main-thread callbacks pass the start, progress pairs and final AlResult to the one AlProgress
 * given at construction. The file's current length sets the starting offset. The server's answer
 * decides the rest: 206 appends, 200 rewrites from the start, and 416 reads nothing. Cancellation
 * is checked between buffer writes.
 */
package com.mivaria.operate.support.download;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.mivaria.operate.support.AlProgress;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Method;
import com.mivaria.operate.support.network.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Downloads a URL into a file: {@code executeOnExecutor(executor, url, path)}. A file that already
 * holds bytes is resumed with a Range request. The listener hears the start, the progress (bytes
 * done, bytes in all or -1) and the end: code 0 when downloaded, -1 when the file was already
 * complete, 1 when cancelled, 3 on failure.
 */
public class TaskDownload extends AsyncTask<String, Long, AlResult<Void>> {
    private static final long PROGRESS_INTERVAL_MS = 100;

    private final AlProgress<Void> progress;

    public TaskDownload(AlProgress<Void> progress) {
        this.progress = progress;
    }

    @Override
    protected void onPreExecute() {
        progress.onStart();
    }

    @Override
    protected AlResult<Void> doInBackground(String... args) {
        String url = args[0];
        File file = new File(args[1]);
        // The bytes already on disk set the resume offset; a missing file counts as 0, so the null
        // header value sends no Range.
        long done = file.isFile() ? file.length() : 0;
        HttpURLConnection connection = null;
        try {
            connection = Method.GET.openConnection(
                    Request.get().api(url).header("Range", done > 0 ? "bytes=" + done + "-" : null));
            int code = connection.getResponseCode();
            // A 416 to a Range request means the offset is at or past the end, so the file counts
            // as complete; a 416 without a Range request falls through to failure.
            if (code == 416 && done > 0) {
                publishProgress(done, done);
                return new AlResult<>(-1, true, "complete");
            }
            if (code == 200) {
                // A 200 means the server ignored the Range, so the whole body comes again and the
                // stream below overwrites the file instead of appending.
                done = 0;
            } else if (code != 206) {
                return new AlResult<>(3, false, "HTTP " + code);
            }
            long length = connection.getContentLengthLong();
            // With 1000 bytes on disk and a Content-Length of 500, total is 1500; an unknown
            // length keeps total at -1.
            long total = length < 0 ? -1 : done + length;
            long lastReport = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file, done > 0)) {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (isCancelled()) {
                        return new AlResult<>(1, false, "cancelled");
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = SystemClock.uptimeMillis();
                    // Reports at most one progress pair per 100 ms; lastReport starts at 0, so the
                    // first chunk reports at once.
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        publishProgress(done, total);
                    }
                }
            }
            // A stream that ends short of a known length is a failure, and its bytes stay on disk
            // for the next resume.
            if (total >= 0 && done < total) {
                return new AlResult<>(3, false, "incomplete: " + done + "/" + total);
            }
            // The last report has done equal to total, so a listener sees the end even when the
            // length was unknown.
            publishProgress(done, total < 0 ? done : total);
            return new AlResult<>(0, true, "ok");
        } catch (Exception e) {
            return new AlResult<>(3, false, String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        progress.onProgress(values[0], values[1]);
    }

    @Override
    protected void onPostExecute(AlResult<Void> result) {
        progress.onFinished(result);
    }

    @Override
    protected void onCancelled(AlResult<Void> result) {
        // After a cancel, AsyncTask calls this instead of onPostExecute, so the listener gets code
        // 1 whatever doInBackground returned.
        progress.onFinished(new AlResult<>(1, false, "cancelled"));
    }
}
