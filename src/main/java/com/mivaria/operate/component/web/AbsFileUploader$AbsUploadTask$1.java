package com.mivaria.operate.component.web;

import org.json.JSONObject;

class AbsFileUploader$AbsUploadTask$1 implements Runnable {

    public final AbsFileUploader.AbsUploadTask task;
    public final String json;

    public AbsFileUploader$AbsUploadTask$1(AbsFileUploader.AbsUploadTask task, String json) {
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
