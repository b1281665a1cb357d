/*
 * Builds the newer coupon popup, which adds a two-part title and a grid of coupons to
 * CouponDialog. onCouponsLoaded runs once CouponProvider has loaded coupons. It calls
 * showNewCoupon only when the provider was asked to show them, the list is non-empty and an
 * activity is on top. NewCouponModel reads the title from the model's extra JSON, and
 * NewCouponDialog binds it, fills the grid and replaces the close action.
 */
package com.mivaria.operate.coupon;

import android.app.Activity;
import android.widget.GridView;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.adapter.AlAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新样式优惠券弹出框
 */

public class NewCoupon {

    public static void showNewCoupon(AlListener<Void> listener) {

        // Uses the current activity as it is; callers other than onCouponsLoaded must make sure
        // one exists.
        CouponDialog dialog = new NewCouponDialog(OperateProvider.getInstance().getCurrentActivity(), CouponProvider.getInstance().getModel().newCouponModel, listener);
        dialog.show();
    }

    /**
     * Called once the provider has loaded the user's coupons: shows them when the provider was
     * asked to and there are any, on the activity on top.
     */
    static void onCouponsLoaded() {
        CouponProvider provider = CouponProvider.getInstance();
        if (!provider.showWhenLoaded || provider.getModel().newCouponModel.coupons.isEmpty()
                || OperateProvider.getInstance().getCurrentActivity() == null) {
            return;
        }
        // The listener only logs, so closing the popup here has no further effect.
        showNewCoupon(result -> AlLog.v("[coupon] closed"));
    }

    public static class NewCouponDialog extends CouponDialog {

        public final NewCouponModel newModel;
        /**
         * Notified with OK when the close icon is tapped; the other buttons do not call it.
         */
        public final AlListener<Void> listener;

        private NewCouponDialog(Activity ownerActivity, NewCouponModel model, AlListener<Void> listener) {
            super(ownerActivity, new Builder()
                .width(Res.dimen("thee_operate_vip_new_dialog_width"))
                .layout(Res.layout("thee_ope_coupon_new_dialog_auto")), model);
            this.newModel = model;
            this.listener = listener;
        }

        @Override
        public void initViews() {
            super.initViews();
            setText(Res.id("thee_ope_id_tv_coupon_dialog_title_left"), newModel.titleLeft);
            setText(Res.id("thee_ope_id_tv_coupon_dialog_title_right"), newModel.titleRight);
            // The right half of the title is the part drawn with the gradient colours.
            applyTextGradient(Res.id("thee_ope_id_tv_coupon_dialog_title_right"),
                    Res.color("thee_ope_coupon_title_new_auto_start"),
                    Res.color("thee_ope_coupon_title_new_auto_end"));
            CouponExpandedLayout new_fl = findViewById(Res.id("thee_ope_coupon_new_fl"));
            new_fl.setMaxHeight(Res.dimen("thee_ope_coupon_new_auto_max_height"));
            GridView gvList = findViewById(Res.id("thee_ope_coupon_new_gv_list"));
            // More than two coupons switch to three columns and the compact item layout. For
            // example, 3 coupons give 3 columns of "more" items, while 2 keep the layout's own
            // column count.
            boolean needSpanThreeColumns = newModel.coupons.size() > 2;
            String gv_list_item_layout_name = needSpanThreeColumns ? "thee_ope_coupon_new_item_more" : "thee_ope_coupon_new_item";
            AlAdapter couponAdapters = new AlAdapter<>(gvList, newModel.coupons, CouponViewHolder.class, Res.layout(gv_list_item_layout_name));
            if (needSpanThreeColumns) {
                gvList.setNumColumns(3);
            }
            gvList.setAdapter(couponAdapters);
            EventReport.reportNewCouponShow();
            // Set after super.initViews, so this is the later of the two close handlers registered
            // on the icon; it also reports OK to the listener.
            setOnClick(Res.id("thee_ope_id_iv_coupon_close"), (v) -> {
                dismiss();
                listener.onFinished(AlResult.OK);
            });
        }
    }

    public static class NewCouponModel extends CouponModel.CouponDialogModel {

        public String titleLeft, titleRight;

        @Override
        public void parse(JSONObject json) {
            super.parse(json);
            // Without extra or a "title" array, both titles stay null. A one-element array leaves
            // titleRight as the empty string that optString returns for a missing index.
            if (extra != null) {
                JSONArray title = extra.optJSONArray("title");
                if (null == title) {
                    return;
                }
                titleLeft = title.optString(0);
                titleRight = title.optString(1);
            }
        }
    }

}
