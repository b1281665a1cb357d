package com.mivaria.operate.recharge.channel;

import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.support.AlResult;

/**
 * Reads an Alipay result text ("resultStatus={9000};memo={..};result={..}") kept by the backend,
 * with the Alipay channel's own mapping.
 */
public class AliResultParser {

    public static AlResult<PayStatus> parse(String result) {
        return new AliPayImpl().result(result);
    }
}
