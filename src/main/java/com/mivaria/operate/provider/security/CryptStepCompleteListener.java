/*
 * Adapter that hands each finished result, success or failure, unchanged to the CountableStep it
 * wraps through onStep, without looking at the result itself.
 */
package com.mivaria.operate.provider.security;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.data.CountableStep;

class CryptStepCompleteListener implements AlListener<Void> {

    private final TheeCryptProvider provider;
    private final CountableStep step;

    CryptStepCompleteListener(TheeCryptProvider provider, CountableStep step) {
        this.provider = provider;
        this.step = step;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        step.onStep(result);
    }
}
