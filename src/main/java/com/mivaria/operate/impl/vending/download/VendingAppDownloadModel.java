package com.mivaria.operate.impl.vending.download;

import org.json.JSONObject;

/**
 * The vending app's download offer in the impl's settings: where the APK is, how the app and its
 * card look, and the texts of the download and upgrade prompts.
 */
public class VendingAppDownloadModel {
    public String downloadUrl;
    public final String packageName;
    public final String appName;
    public final String iconUrl;
    public final String cardContent;
    public final boolean foldable;
    public final Prompt downloadPrompt;
    public final Prompt upgradePrompt;

    public VendingAppDownloadModel(JSONObject json) {
        downloadUrl = json.optString("download_url");
        packageName = json.optString("package_name");
        appName = json.optString("app_name");
        iconUrl = json.optString("icon_url");
        cardContent = json.optString("card_content");
        foldable = json.optBoolean("foldable");
        downloadPrompt = new Prompt(json.optJSONObject("download_prompt"));
        upgradePrompt = new Prompt(json.optJSONObject("upgrade_prompt"));
    }

    public static class Prompt {
        public final String title;
        public final String negativeText;
        public final String positiveText;
        public final String message;

        Prompt(JSONObject json) {
            JSONObject j = json == null ? new JSONObject() : json;
            title = j.optString("title");
            negativeText = j.optString("negative_text");
            positiveText = j.optString("positive_text");
            message = j.optString("message");
        }
    }
}
