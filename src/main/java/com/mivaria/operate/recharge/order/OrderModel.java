package com.mivaria.operate.recharge.order;

import android.text.TextUtils;

import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.report.LogEvent;
import com.mivaria.operate.support.Res;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An order being paid: the game's order (null for a page's own payment), the fields posted to
 * the backend's "trade-placeOrder" ({@link #params}: the game order's, then the page's, e.g.
 * "channel", "pay_money" after coupons, "coupon_id"), and the ids the backend and the page give it.
 */
public class OrderModel {
    public final TheeOrder order;
    public final Map<String, String> params = new HashMap<>();
    private String orderId = "";
    private String unionId = "";
    private String channel = "";
    private boolean parsed;

    public OrderModel(TheeOrder order) {
        this.order = order;
    }

    /** Takes the page's order JSON; fields it names win over the game order's. */
    public void parse(String json) {
        params.clear();
        if (order != null) {
            params.put("money", new BigDecimal(String.valueOf(order.money())).stripTrailingZeros().toPlainString());
            params.put("mark", order.mark());
            params.put("commodity", order.commodity());
            params.put("server_id", order.serverId());
            params.put("server_name", order.serverName());
            params.put("role_id", order.roleId());
            params.put("role_name", order.roleName());
            params.put("role_level", order.roleLevel());
        }
        try {
            JSONObject page = new JSONObject(json);
            Iterator<String> keys = page.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                params.put(key, page.optString(key));
            }
            parsed = true;
        } catch (JSONException | NullPointerException e) {
            parsed = false;
        }
        channel = params.containsKey("channel") ? params.get("channel") : "";
    }

    /** 0 when the order can be placed, else the string resource saying why not. */
    public int validate() {
        if (!parsed) {
            return Res.string("thee_ope_pay_status_failed_details_e_data");
        }
        if (TextUtils.isEmpty(channel)) {
            return Res.string("thee_ope_pay_status_failed_details_no_channel");
        }
        return 0;
    }

    /** The amount to pay after coupons ("pay_money") lies between 0 and the order's amount. */
    public boolean isAmountValid() {
        String payMoney = params.get("pay_money");
        if (TextUtils.isEmpty(payMoney)) {
            return true;
        }
        try {
            BigDecimal pay = new BigDecimal(payMoney);
            String money = params.get("money");
            return pay.signum() >= 0 && (TextUtils.isEmpty(money) || pay.compareTo(new BigDecimal(money)) <= 0);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public String getChannel() {
        return channel;
    }

    /** The backend's id of the placed order, "" before it is placed. */
    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getUnionId() {
        return unionId;
    }

    /** The id the cashier page gives the finished payment. */
    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public void onPayFailed() {
        LogEvent.log("[PAY] order failed: %s", this);
    }

    @Override
    public String toString() {
        return "OrderModel{orderId=" + orderId + ", channel=" + channel + ", params=" + params + "}";
    }
}
