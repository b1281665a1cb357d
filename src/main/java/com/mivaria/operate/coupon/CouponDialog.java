/*
 * Shows a coupon popup that the server sends and routes its buttons to follow-up actions. The
 * constructor totals the model's coupons into shared static event attributes and registers with
 * OperateProvider as an observer. dismiss() removes that registration again, and any login-status
 * notification dismisses the dialog. The get button and the description text each dismiss the
 * popup and then pass their action string to handleCouponAction. That method shows a toast,
 * launches the vending app, or opens a user-center page for coupons.
 */
package com.mivaria.operate.coupon;

import android.app.Activity;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.action.VendingAppAction;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.extension.index.UserCenterNewHandler;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 服务器返回后的优惠券弹出框
 */

public class CouponDialog extends AbsDialog implements Observer {

    /**
     * Holds the texts, actions and coupon list; subclasses pass their own model type through here.
     */
    public final CouponModel.CouponDialogModel model;

    public CouponDialog(Activity ownerActivity, Builder params, CouponModel.CouponDialogModel model) {
        super(ownerActivity, params.theme(Res.style("thee.Operate.Theme.Dialog.Content.Translucent")));
        this.model = model;
        List<String> couponIdList = new ArrayList<>();
        int couponSumAl = 0;
        // Null entries are skipped, so they add neither an id nor an amount. For example, coupons
        // (id 12, amount 5), null, (id 34, amount 10) give couponIds "[12, 34]" and couponTotal
        // 15.
        for (int i = 0; i < this.model.coupons.size(); i++) {
            if (this.model.coupons.get(i) != null) {
                couponIdList.add(String.valueOf(this.model.coupons.get(i).id));
                couponSumAl += this.model.coupons.get(i).amount;
            }
        }
        // These are static, so the last dialog constructed sets the values used by later event
        // reports.
        EventId.EventAttribute.couponIds = couponIdList.toString();
        EventId.EventAttribute.couponTotal = couponSumAl;
        setOwnerActivity(ownerActivity);
        // Pairs with the unregister in dismiss(); a dialog that is built but never dismissed stays
        // registered.
        OperateProvider.getInstance().registerObserver(this);
    }

    @Override
    public void dismiss() {
        // Runs before unregistering, so calls made here by update() still happen while the dialog
        // is registered.
        super.dismiss();
        OperateProvider.getInstance().unregisterObserver(this);
    }

    @Override
    public void onCreateContent() {
        setupContent();
    }

    @Override
    public void initViews() {
        setText(Res.id("thee_ope_id_btn_coupon_new_get_desc"), model.descText);
        setText(Res.id("thee_ope_id_btn_coupon_get"), model.buttonText);
        // The same value is set again on click, so the report carries this dialog's text even if
        // another dialog changed the static in between.
        EventId.EventAttribute.couponButtonText = model.buttonText;
        setViewVisible(Res.id("thee_ope_id_iv_coupon_close"), model.closeVisible);
        setOnClick(Res.id("thee_ope_id_btn_coupon_get"), (v) -> {
            // A failing dismiss is only logged, so the button's action and report still run.
            try {
                dismiss();
            } catch (Throwable e) {
                AlLog.e(e, "this is a coupon created exception: %s", e.getMessage());
            }
            handleCouponAction(model.buttonAction);
            EventId.EventAttribute.couponButtonText = model.buttonText;
            EventReport.reportCouponGet();
        });
        setOnClick(Res.id("thee_ope_id_iv_coupon_close"), new CloseClickListener(this));
        setOnClick(Res.id("thee_ope_id_btn_coupon_new_get_desc"), new DescClickListener(this));
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserProvider.LoginStatus) {
            dismiss();
        }
    }

    public void handleCouponAction(String action) {
        // Switching on a String throws NullPointerException for a null action, so the model's
        // actions must be set.
        switch (action) {
            case "close_get":
                ActivityExt.toast(Res.string("thee_ope_account_coupon_dialog_get_success"));
                break;
            case "jump-to-post-coupon":
                // Source attributes are set before launch so any report raised by the launch
                // carries the coupon-dialog source.
                EventId.EventAttribute.downloadPopSource = Res.getString(Res.string("thee_ope_event_id_vending_app_download_pop_coupon_dialog"));
                EventId.EventAttribute.couponPopEventId = Res.getString(Res.string("thee_ope_event_id_coupon_pop_sdk_out"));
                new VendingAppAction()
                        .setPathRes(Res.string("thee_ope_vending_app_from_coupon_pop"))
                        .setYhqCenterIntent()
                        .launch(getOwnerActivity());
                break;
            case "close_to_coupon":
            case "close_to_mycoupon":
                // Closes any open user center first, so the coupon page is not stacked on top of
                // it.
                UserCenterNewHandler.dismissUserCenter(getOwnerActivity());
                // "close_to_coupon" opens the general coupon URL; "close_to_mycoupon" opens the
                // user's own coupons URL.
                new CouponUserCenterDialog(this, getOwnerActivity(), "close_to_coupon".equals(action)
                        ? OperateProvider.getInstance().getConfig().userCenter.couponUrl
                        : OperateProvider.getInstance().getConfig().userCenter.myCouponUrl).show();
            default:
        }
    }

    /**
     * 文字渐变色
     *
     * @param viewId     渐变色文字view的id
     * @param startColor 渐变色文字开始颜色id
     * @param endColor   渐变色文字结束颜色id
     */
    public void applyTextGradient(int viewId, int startColor, int endColor) {
        TextView textView = findViewById(viewId);
        if (null == textView) {
            return;
        }
        // The gradient runs vertically from y=0 down to the text size, so it spans one line of
        // glyph height.
        float textWidth = textView.getPaint().getTextSize();
        LinearGradient gradient = new LinearGradient(0, 0, 0,
                textWidth, Res.getColor(startColor), Res.getColor(endColor), Shader.TileMode.CLAMP);
        textView.getPaint().setShader(gradient);
        textView.invalidate();
    }

    private static final class CloseClickListener implements View.OnClickListener {

        public final CouponDialog dialog;

        public CloseClickListener(CouponDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }
    }

    private static final class DescClickListener implements View.OnClickListener {

        public final CouponDialog dialog;

        public DescClickListener(CouponDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
            dialog.handleCouponAction(dialog.model.descAction);
        }
    }

    /**
     * Shows the floating button with the user-center source while this page is visible and hides
     * it for that source on cancel.
     */
    private static final class CouponUserCenterDialog extends UserCenterDialog {

        public final CouponDialog dialog;

        public CouponUserCenterDialog(CouponDialog dialog, Activity activity, String url) {
            super(activity, url);
            this.dialog = dialog;
        }

        @Override
        public void cancel() {
            super.cancel();
            OperateProvider.getInstance().getFabController().dismissFor(FabController.ShowSource.USER_CENTER);
        }

        @Override
        public void show() {
            super.show();
            OperateProvider.getInstance().getFabController().showFor(FabController.ShowSource.USER_CENTER);
        }
    }
}
