/*
 * Read from the backend's answer: isSuccess accepts it only for HTTP 200 with code 0 and a
 * non-empty "result", and parse then gets that result object. Every field starts empty, and parse
 * keeps it that way for missing keys, so a failed fetch or a sparse answer leaves empty strings,
 * false and empty prompts, never null.
 */
package com.mivaria.operate.action;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * Where the vending app is downloaded from and what its offer says, as the backend gives it:
 * {"code":0,"result":{"download_url":..,"package_name":..,"update_prompt":{..},
 * "download_prompt":{..},"card_image_url":..,"card_content":..,"card_foldable":..}}.
 */
public class VendingAppDownloadModel implements ResponseModel {
    public String downloadUrl = "";
    public String packageName = "";
    /** The offer when the installed vending app must be updated. */
    public Prompt updateModel = new Prompt(new JSONObject());
    /** The offer when it is not installed. */
    public Prompt downloadModel = new Prompt(new JSONObject());
    public String cardImageUrl = "";
    public String cardContent = "";
    public boolean cardFoldable;

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        return status == 200 && new JSONLint().same(0, "code").notEmpty("result").on(json);
    }

    /** Given the "result" object. */
    @Override
    public void parse(JSONObject result) {
        // optString gives "" for a missing key; a missing "card_foldable" gives false.
        downloadUrl = result.optString("download_url");
        packageName = result.optString("package_name");
        updateModel = new Prompt(optObject(result, "update_prompt"));
        downloadModel = new Prompt(optObject(result, "download_prompt"));
        cardImageUrl = result.optString("card_image_url");
        cardContent = result.optString("card_content");
        cardFoldable = result.optBoolean("card_foldable");
    }

    /**
     * A missing or non-object prompt becomes an empty object, so its Prompt holds "" in each text.
     */
    private static JSONObject optObject(JSONObject json, String key) {
        JSONObject value = json.optJSONObject(key);
        return value == null ? new JSONObject() : value;
    }

    /**
     * The texts of one offer popup; each missing key reads as "".
     */
    public static class Prompt {
        public final String title;
        public final String negativeText;
        public final String positiveText;
        public final String content;

        public Prompt(JSONObject json) {
            title = json.optString("title");
            negativeText = json.optString("negative_text");
            positiveText = json.optString("positive_text");
            content = json.optString("content");
        }
    }
}
