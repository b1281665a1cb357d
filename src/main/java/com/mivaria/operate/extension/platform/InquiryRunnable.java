/*
 * Checks one attempt of an order inquiry and decides whether to stop or query again. A finished
 * task's result is stored on the inquiry. Codes 0 and 3 go to the inquiry's listener. Any other
 * code, or a task that has not finished yet, calls retry.
 */
package com.mivaria.operate.extension.platform;

import com.mivaria.operate.recharge.inquiry.Inquiry;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

import java.util.concurrent.FutureTask;

class InquiryRunnable implements Runnable {

    private final OrderInquiry inquiry;
    private final FutureTask task;

    InquiryRunnable(OrderInquiry inquiry, FutureTask task) {
        this.inquiry = inquiry;
        this.task = task;
    }

    @Override
    public void run() {
        AlResult re;
        // An unfinished task is not waited on; it is cancelled with interruption further down.
        if (task.isDone()) {
            try {
                re = (AlResult) task.get();
                // A null result or any exception from get is replaced by Inquiry.FALLBACK_RESULT,
                // and its code then decides retry or finish.
                if (re == null) re = Inquiry.FALLBACK_RESULT;
            } catch (Exception e) {
                re = Inquiry.FALLBACK_RESULT;
            }

            Inquiry.setResult(inquiry, re);
            // Only codes 0 and 3 end the inquiry; anything else is queried again
            if (re.code() != 0 && re.code() != 3) {
                inquiry.retry();
            } else {
                Inquiry.getListener(inquiry).onFinished(re);

                // Swaps in a no-op listener after notifying, so a later run that reaches this
                // branch does not notify the original listener again.
                Inquiry.setListener(inquiry, new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {

                    }
                });
            }
        } else {
            // cancel(true) may interrupt the running query before a new attempt starts.
            task.cancel(true);
            inquiry.retry();
        }
    }
}
