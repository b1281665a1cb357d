package com.mivaria.operate.coupon;

import android.text.TextUtils;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.network.Request;

/**
 * The logged-in user's coupons, loaded from the backend once per login (the key is the user's
 * token; a failed load counts too and leaves no coupons), and shown in the new coupon popup
 * when asked to.
 */
public class CouponProvider {
    public static final String couponUrl = ApiProvider.BASE_URL + "coupon";
    private static final CouponProvider INSTANCE = new CouponProvider();

    private boolean loaded;
    private String key;
    private CouponModel model = new CouponModel();
    /** Whether the coupons are shown once loaded (read by NewCoupon.onCouponsLoaded). */
    boolean showWhenLoaded;

    private CouponProvider() {
    }

    public static CouponProvider getInstance() {
        return INSTANCE;
    }

    /** The coupons last loaded; none before the first load. */
    public CouponModel getModel() {
        return model;
    }

    /**
     * Loads the coupons of the logged-in user unless they were loaded for this login already;
     * with show, they are shown once loaded. Nothing happens without a logged-in user.
     */
    public void showCoupon(boolean show) {
        String token = OperateProvider.getInstance().getUserProvider().getUserInfo().getToken();
        if (TextUtils.isEmpty(token) || (loaded && token.equals(key))) {
            return;
        }
        showWhenLoaded = show;
        ChainedMap<String, String> params = OperateProvider.getInstance().getCommonParams().chain("token", token);
        Request.post().api(couponUrl).body(params).execute(CouponModel.class, new LoadListener(this, token));
    }

    static void setLoaded(CouponProvider provider, boolean loaded) {
        provider.loaded = loaded;
    }

    static void setKey(CouponProvider provider, String key) {
        provider.key = key;
    }

    static void setModel(CouponProvider provider, CouponModel model) {
        provider.model = model;
    }

    private static final class LoadListener implements AlListener<CouponModel> {

        public final CouponProvider provider;

        public final String key;

        public LoadListener(CouponProvider provider, String key) {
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
}
