package com.mivaria.operate.recharge.inquiry;

import android.os.Handler;
import android.os.Looper;

import com.mivaria.operate.extension.platform.RawPayImpl;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * Asks the backend ("trade-queryOrder") for an order's status, in up to {@link #ROUNDS} rounds:
 * each round's answer is read by the channel's status reader and checked by a runner once it came
 * or after {@link #ROUND_TIMEOUT_MS}. A terminal result (paid or failed) ends it; after the last
 * round the last result is given. The listener hears one result.
 */
public class Inquiry {
    public static final String API = "trade-queryOrder";
    public static final int ROUNDS = 3;
    public static final long ROUND_TIMEOUT_MS = 5000;
    public static final long RETRY_DELAY_MS = 1000;
    /** A round without an answer: the status is not known yet, as if still processing. */
    public static final AlResult FALLBACK_RESULT = new AlResult<Void>(2, true,
            Res.string("thee_ope_pay_status_processing_details"));

    private final String orderId;
    private final String channel;
    private final RawPayImpl reader;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AlListener listener;
    private AlResult result;
    private int round;
    private Runnable pending;

    public Inquiry(String orderId, String channel, AlListener listener) {
        this(orderId, channel, RawPayImpl.forChannel(channel), listener);
    }

    protected Inquiry(String orderId, String channel, RawPayImpl reader, AlListener listener) {
        this.orderId = orderId;
        this.channel = channel;
        this.reader = reader;
        this.listener = listener;
    }

    public void start() {
        round = 0;
        nextRound();
    }

    /** Runs another round, or gives the last result when the rounds are used up. */
    public void retry() {
        if (round < ROUNDS) {
            pending = this::nextRound;
            handler.postDelayed(pending, RETRY_DELAY_MS);
            return;
        }
        AlListener last = listener;
        listener = done -> { };
        last.onFinished(result != null ? result : FALLBACK_RESULT);
    }

    /** Stops asking; the listener hears nothing more. */
    public void cancel() {
        listener = done -> { };
        if (pending != null) {
            handler.removeCallbacks(pending);
        }
    }

    public boolean isTerminal(AlResult result) {
        return result.code() == 0 || result.code() == 3;
    }

    private void nextRound() {
        round++;
        final AlResult[] answer = new AlResult[1];
        final FutureTask<AlResult> task = new FutureTask<>(() -> answer[0]);
        final Runnable runner = newRunner(task);
        pending = runner;
        Map<String, String> body = OperateProvider.getInstance().getCommonParams()
                .chain("order_id", orderId).chain("channel", channel);
        Request.post()
                .header("MTOKEN", OperateProvider.getInstance().getUserProvider().getUserInfo().getToken())
                .api(ApiProvider.BASE_URL + API)
                .body(body)
                .execute(StatusAnswer.class, value -> {
                    if (task.isDone()) {
                        return;
                    }
                    if (value.success()) {
                        reader.queryStatus(value.data().status, status -> answer[0] = status);
                    } else {
                        AlLog.e("[PAY] order status of %s: %s", orderId, value);
                    }
                    task.run();
                    handler.removeCallbacks(runner);
                    handler.post(runner);
                });
        handler.postDelayed(runner, ROUND_TIMEOUT_MS);
    }

    /** The runner that checks a round's task. */
    protected Runnable newRunner(FutureTask task) {
        return new InquiryTaskRunner(this, task);
    }

    public static void setResult(Inquiry inquiry, AlResult result) {
        inquiry.result = result;
    }

    public static AlListener getListener(Inquiry inquiry) {
        return inquiry.listener;
    }

    public static void setListener(Inquiry inquiry, AlListener listener) {
        inquiry.listener = listener;
    }

    /** The backend's answer: {"code":0,"result":{"order_id":..,"order_status":N,"channel_result":".."}}. */
    public static class StatusAnswer implements ResponseModel {
        public JSONObject status;

        @Override
        public boolean isSuccess(int httpStatus, JSONObject data) {
            return new JSONLint().same(0, "code").notEmpty("result").on(data);
        }

        @Override
        public void parse(JSONObject result) {
            status = result;
        }
    }
}
