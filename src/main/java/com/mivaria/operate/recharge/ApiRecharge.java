/*
 * Singleton that tracks one recharge at a time: startRecharge runs PayChecker, may fetch cloud
 * config, and then opens the payment dialog with a processing status. The payment later ends
 * through notifyResult, which acts on payStatus, or through finishWith, which reports a given
 * result; both call the caller's listener at most once and clear inProgress. reset closes out an
 * unfinished payment, first turning a still-processing payment with no order id into a cancelled
 * status. The paySuccess flag outlives each payment until clearPaySuccess.
 */
package com.mivaria.operate.recharge;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.api.TheeListener;
import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.cloud.CloudConfig;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.data.DataListener;

public class ApiRecharge {

    /**
     * Negative codes for states inside the SDK; STATUS_PROCESSING is set when the pay dialog opens
     * and is what reset checks for.
     */
    public static final int STATUS_UNKNOWN = -1;
    public static final int STATUS_PROCESSING = -2;

    public static final ApiRecharge INSTANCE = new ApiRecharge();

    public static ApiRecharge getInstance() {
        return INSTANCE;
    }

    /**
     * Set true by notifyResult on a successful payment and kept across later payments until
     * clearPaySuccess is called.
     */
    public boolean paySuccess;

    /**
     * True from startRecharge until notifyResult, finishWith or reset runs; while it is set, a
     * second startRecharge is refused with code 5.
     */
    public boolean inProgress;
    public OrderModel order;
    public PayStatus payStatus;
    public TheeListener listener;

    public void reset() {
        if (inProgress) {
            // A payment still processing whose order id is empty is reported as status 1 with
            // cancelled details.
            if (payStatus.code == STATUS_PROCESSING && TextUtils.isEmpty(order.getOrderId())) {
                payStatus = new PayStatus(1)
                        .details(Res.string("thee_ope_pay_status_cancelled_details"));
            }
            notifyResult();
            // notifyResult already clears inProgress; nulling the fields afterwards makes isReady
            // report false and getPayStatus fall back to its default.
            inProgress = false;
            payStatus = null;
            order = null;
        }
    }

    public boolean isPaySuccess() {
        return paySuccess;
    }

    public boolean isReady() {
        // Needs SDK initialization, a current order and a logged-in account; order is null before
        // startRecharge and after reset.
        return OperateProvider.getInstance().isInitialized() && order != null && ApiAccount.isLoggedIn();
    }

    public synchronized void notifyResult() {
        AlLog.v("*****************>>>>>: %s, %s, %s, %s", inProgress, order, payStatus, listener == null);
        if (inProgress) {
            // A failed status lets the order run its failure handling; a successful one sets
            // paySuccess and records the order id through PayPref.
            if (!payStatus.isSuccess()) {
                getOrder().onPayFailed();
            }
            if (payStatus.isSuccess()) {
                paySuccess = true;
                PayPref.savePaid(order.getOrderId());
            }

            if (listener != null) {
                listener.onResult(payStatus.isSuccess(), payStatus.code, payStatus.message);
                // Nulling the listener keeps a later finishWith or notifyResult from calling it a
                // second time.
                listener = null;
            }

            inProgress = false;
        }
    }

    public OrderModel getOrder() {
        return order;
    }

    public PayStatus getPayStatus() {
        // With no status yet, callers get a fresh status 9 with null-failure details instead of
        // null.
        return payStatus == null ? new PayStatus(9)
                .details(Res.string("thee_ope_pay_status_failed_details_null")) : payStatus;
    }

    public void startRecharge(final Activity activity, final TheeOrder order, TheeListener listener) {
        AlLog.v("*****************: %s, %s", inProgress, order);
        // Without a callback there is no way to report, so the call is logged and dropped before
        // any state changes.
        if (listener == null) {
            AlLog.e("Acme Operate SDK: recharge callback CANNOT be null!");
            return;
        }

        if (inProgress) {
            listener.onResult(false, 5, Res.getString(Res.string("thee_ope_pay_error_repeat_call")));
            return;
        }

        // State is set before the checks so the repeat-call guard also covers the asynchronous
        // cloud config fetch.
        this.order = new OrderModel(order);
        this.listener = listener;
        inProgress = true;

        PayChecker checker = new PayChecker();
        boolean pass = checker.check(order, activity);
        if (pass) {
            // In cloud mode the dialog waits for config; a non-zero code ends the payment through
            // finishWith with the missing-config message.
            if (OperateProvider.getInstance().isCloudMode()) {
                OperateProvider.getInstance().cloudProvider().fetchConfig(new DataListener<CloudConfig>() {
                    @Override
                    public void onFinished(int code, String message, CloudConfig data) {
                        if (code == 0) {
                            showPayDialog(activity, order);
                        } else {
                            finishWith(new AlResult<Void>(code, false, Res.getString(Res.string("thee_ope_cloud_result_missing_config"))));
                        }
                    }
                });
            } else {
                // close cloud
                showPayDialog(activity, order);
            }
        }

    }

    public final void showPayDialog(Activity activity, TheeOrder order) {
        // Starting as processing lets reset recognize a payment abandoned before an order id
        // exists.
        payStatus = new PayStatus(STATUS_PROCESSING)
                .details(Res.string("thee_ope_pay_status_processing_details"))
                .tips(Res.string("thee_ope_pay_status_processing_tips"));
        // The payment setting from the provider config is handed to the dialog along with the
        // caller's TheeOrder.
        PayDialog.showPayDialog(activity, OperateProvider.getInstance().getConfig().payment.value, order);
    }

    public synchronized void finishWith(final AlResult<Void> result) {
        AlLog.v("+++++++++++++++++>>>>>: %s, %s, %s", inProgress, order, result, listener == null);
        if (inProgress) {
            // Unlike notifyResult, this reports the given result directly and leaves paySuccess
            // and PayPref untouched.
            if (listener != null) {
                listener.onResult(result.success(), result.code(), result.message());
                listener = null;
            }
            inProgress = false;
        }
    }

    public void clearPaySuccess() {
        paySuccess = false;
    }
}
