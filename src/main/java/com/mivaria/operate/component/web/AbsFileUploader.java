package com.mivaria.operate.component.web;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedJSON;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.Response;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Uploads a file to a server: the file's content (base64, form field "file") with its extension
 * ("ext") and the subclass's fields, posted as a form. The listener hears the server's answer (its
 * JSON text; or code and message when none came) on the main thread, successful when its "code"
 * is 0.
 */
public abstract class AbsFileUploader {

    public interface Listener {
        void onResult(boolean success, String json);
    }

    /** Reads and posts the file on a worker thread (see the class). */
    protected final void send(String url, String filePath, String ext, Map<String, String> fields, Listener listener) {
        new Thread(new AbsUploadTask(url, filePath, ext, fields, listener), "thee-upload").start();
    }

    public class AbsUploadTask implements Runnable {
        public final Listener callback;
        private final String url;
        private final String filePath;
        private final String ext;
        private final Map<String, String> fields;

        AbsUploadTask(String url, String filePath, String ext, Map<String, String> fields, Listener callback) {
            this.url = url;
            this.filePath = filePath;
            this.ext = ext;
            this.fields = fields;
            this.callback = callback;
        }

        @Override
        public void run() {
            Map<String, String> form = new HashMap<>(fields);
            try {
                form.put("file", Base64.encodeToString(readFile(), Base64.NO_WRAP));
            } catch (IOException e) {
                deliver(new ChainedJSON().put("code", AlResult.BAD.code()).put("message", String.valueOf(e.getMessage())).toString());
                return;
            }
            form.put("ext", ext);
            Request.post().api(url).body(form).execute(result -> {
                Response response = result.data();
                deliver(response != null
                        ? new String(response.data(), StandardCharsets.UTF_8)
                        : new ChainedJSON().put("code", result.code()).put("message", result.message()).toString());
            });
        }

        private byte[] readFile() throws IOException {
            try (InputStream in = new FileInputStream(filePath)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        }

        private void deliver(String json) {
            new Handler(Looper.getMainLooper()).post(new ResultDelivery(this, json));
        }
    }

    private static final class ResultDelivery implements Runnable {

        public final AbsFileUploader.AbsUploadTask task;
        public final String json;

        public ResultDelivery(AbsFileUploader.AbsUploadTask task, String json) {
            this.task = task;
            this.json = json;
        }

        @Override
        public void run() {
            boolean success = false;
            try {
                // optInt gives 0 when "code" is absent, so such a response counts as success.
                int code = new JSONObject(json).optInt("code");
                if (code == 0) {
                    success = true;
                }
            } catch (Exception e) {
            }
            // Unparseable JSON leaves success false; the raw json is passed either way.
            task.callback.onResult(success,json);
        }
    }
}
