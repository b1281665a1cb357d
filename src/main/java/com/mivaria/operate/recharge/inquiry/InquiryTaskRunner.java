/*
 * Handles one check of an inquiry's FutureTask. A finished task's result is read, with
 * Inquiry.FALLBACK_RESULT used for null or for an exception, and stored on the inquiry. A terminal
 * result then goes to the listener; any other result triggers a retry. A task that has not
 * finished is cancelled and retried.
 */
package com.mivaria.operate.recharge.inquiry;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

import java.util.concurrent.FutureTask;

class InquiryTaskRunner implements Runnable {

    public final Inquiry inquiry;
    public final FutureTask task;

    public InquiryTaskRunner(Inquiry inquiry, FutureTask task) {
        this.inquiry = inquiry;
        this.task = task;
    }

    @Override
    public void run() {
        if (this.task.isDone()) {
            // Presetting the fallback means a get() that throws still leaves a result to store and
            // test.
            AlResult inquiryResult = Inquiry.FALLBACK_RESULT;
            try {
                inquiryResult = (AlResult) this.task.get();
                if (inquiryResult == null) {
                    inquiryResult = Inquiry.FALLBACK_RESULT;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Inquiry.setResult(this.inquiry, inquiryResult);
            if (this.inquiry.isTerminal(inquiryResult)) {
                Inquiry.getListener(this.inquiry).onFinished(inquiryResult);
                // After delivery the listener is swapped for a no-op, so a later terminal result
                // on the same inquiry is not delivered a second time.
                Inquiry.setListener(this.inquiry, new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {

                    }
                });
            } else
                this.inquiry.retry();
        } else {
            // cancel(true) may interrupt a task that is still running before the retry starts a
            // new attempt.
            this.task.cancel(true);
            this.inquiry.retry();
        }
    }
}
