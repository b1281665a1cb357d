/*
 * Holds a recall banner response. isSuccess() accepts it only when code is 0 and result is
 * non-empty, as checked by JSONLint. parse() reads next_time from the top level and the offer
 * fields from the data object. When data is missing, hasData is false and the offer fields keep
 * their defaults.
 */
package com.mivaria.operate.impl.message.recall;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONException;
import org.json.JSONObject;

class RecallBannerModel implements ResponseModel {

    public int type;
    public long nextTime;

    public long endTime;
    public long curTime;
    public String nextRechargeMoney;
    public String rebate;
    public int notGetNum;

    public RecallBannerModel() {}

    /** The offer as the popup list carries it: {"next_time":..,"data":{..}}. */
    public static RecallBannerModel fromJson(JSONObject json) throws JSONException {
        if (json.optJSONObject("data") == null) {
            throw new JSONException("no recall data");
        }
        RecallBannerModel model = new RecallBannerModel();
        model.parse(json);
        return model;
    }

    @Override
    public boolean isSuccess(int status, JSONObject result) {
        return new JSONLint().same(0, "code").notEmpty("result").on(result);
    }

    /**
     * Set by parse(): true only when the response carried a data object, so the offer fields are
     * filled only when it is true.
     */
    public boolean hasData;

    @Override
    public void parse(JSONObject json) {
        nextTime = json.optLong("next_time");
        final JSONObject data = json.optJSONObject("data");
        if (data != null) {
            hasData = true;
            endTime = data.optLong("endTime");
            curTime = data.optLong("curTime");
            nextRechargeMoney = data.optString("next_recharge_money");
            rebate = data.optString("rebate");
            type = data.optInt("type");
            notGetNum = data.optInt("not_get_num");
        } else {
            hasData = false;
        }
    }
}
