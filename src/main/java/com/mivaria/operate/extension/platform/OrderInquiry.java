package com.mivaria.operate.extension.platform;

import com.mivaria.operate.recharge.inquiry.Inquiry;
import com.mivaria.operate.support.AlListener;

import java.util.concurrent.FutureTask;

/**
 * A web page's order inquiry: the status is read by the channel the page paid with, and each
 * round is checked by {@link InquiryRunnable}.
 */
class OrderInquiry extends Inquiry {

    OrderInquiry(String orderId, String channel, RawPayImpl reader, AlListener listener) {
        super(orderId, channel, reader, listener);
    }

    @Override
    protected Runnable newRunner(FutureTask task) {
        return new InquiryRunnable(this, task);
    }
}
