package com.mivaria.operate.coupon;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

class CouponProvider$1 implements AlListener<CouponModel> {

    public final CouponProvider provider;

    public final String key;

    public CouponProvider$1(CouponProvider provider, String key) {
        this.provider = provider;
        this.key = key;
    }

    /**
     * Marks the provider loaded and stores the key even on failure. Failure leaves an empty model.
     * New coupon loading is signalled only on success.
     */
    @Override
    public void onFinished(AlResult<CouponModel> result) {
        CouponProvider.setLoaded(provider, true);
        CouponProvider.setKey(provider, key);
        if (result.success()) {
            CouponProvider.setModel(provider, result.data());
            NewCoupon.onCouponsLoaded();
        } else {
            CouponProvider.setModel(provider, new CouponModel());
        }
    }
}
