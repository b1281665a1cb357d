package com.mivaria.operate.coupon;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's coupons from the backend's "coupon" endpoint:
 * {"code":0,"result":{"new_coupon":{"coupons":[{"id","amount","title"}],"desc_text","button_text",
 * "desc_action","button_action","close_visible","extra":{"title":[left,right]}}}}.
 * A model made without an answer holds no coupons.
 */
public class CouponModel implements ResponseModel {
    /** The popup of the new coupon style; never null. */
    public NewCoupon.NewCouponModel newCouponModel = new NewCoupon.NewCouponModel();

    public CouponModel() {
    }

    @Override
    public boolean isSuccess(int status, JSONObject data) {
        return new JSONLint().same(0, "code").notEmpty("result").on(data);
    }

    /** Given the "result" object. */
    @Override
    public void parse(JSONObject data) {
        JSONObject popup = data.optJSONObject("new_coupon");
        if (popup != null) {
            newCouponModel.parse(popup);
        }
    }

    /** What a coupon popup shows: its coupons, its two buttons and what they do. */
    public static class CouponDialogModel {
        public List<Coupon> coupons = new ArrayList<>();
        public String descText = "";
        public String buttonText = "";
        /** What the description button does (see CouponDialog.handleCouponAction). */
        public String descAction = "";
        /** What the main button does. */
        public String buttonAction = "";
        public boolean closeVisible = true;
        /** Style-specific values, null when none. */
        public JSONObject extra;

        public void parse(JSONObject json) {
            coupons = new ArrayList<>();
            JSONArray list = json.optJSONArray("coupons");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item != null) {
                    coupons.add(new Coupon(item.optString("id"), item.optInt("amount"), item.optString("title")));
                }
            }
            descText = json.optString("desc_text");
            buttonText = json.optString("button_text");
            descAction = json.optString("desc_action");
            buttonAction = json.optString("button_action");
            closeVisible = json.optBoolean("close_visible", true);
            extra = json.optJSONObject("extra");
        }
    }

    /** One coupon: its id, its amount in yuan and its title. */
    public static class Coupon {
        public final String id;
        public final int amount;
        public final String title;

        public Coupon(String id, int amount, String title) {
            this.id = id;
            this.amount = amount;
            this.title = title;
        }
    }
}
