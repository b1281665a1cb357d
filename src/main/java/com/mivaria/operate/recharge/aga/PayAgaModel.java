package com.mivaria.operate.recharge.aga;

import org.json.JSONObject;

/**
 * The anti-addiction block that the backend answers an order with (its code 9000): title and
 * content (with labels), the two buttons and a details row that opens a post or a page.
 */
public class PayAgaModel {
    public final String title;
    public final String content;
    public final boolean negativeEnabled;
    public final String negativeText;
    public final boolean positiveEnabled;
    public final String positiveText;
    public final boolean detailEnabled;
    public final int detailTopicId;
    public final String detailUrl;

    public PayAgaModel(JSONObject data) {
        JSONObject json = data == null ? new JSONObject() : data;
        title = json.optString("title");
        content = json.optString("content");
        negativeEnabled = json.optBoolean("negative_enabled");
        negativeText = json.optString("negative_text");
        positiveEnabled = json.optBoolean("positive_enabled", true);
        positiveText = json.optString("positive_text");
        detailEnabled = json.optBoolean("detail_enabled");
        detailTopicId = json.optInt("detail_topic_id");
        detailUrl = json.optString("detail_url");
    }
}
