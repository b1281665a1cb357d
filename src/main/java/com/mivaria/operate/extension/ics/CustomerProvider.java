/*
 * Loads the customer service configuration from the server and opens it as a web page fragment.
 * open and openWithRefresh reuse the cached model when the user's token matches the token recorded
 * at the last open. Otherwise fetchCustomer posts the request, and CustomerModelListener stores
 * the model before the callback opens the page. startFragment picks the fragment class, title and
 * navigation from that model. load fetches without opening anything and leaves token unchanged.
 */
package com.mivaria.operate.extension.ics;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.HtmlFragment;
import com.mivaria.operate.support.network.Request;

import java.util.HashMap;

public class CustomerProvider {

    public static final String customerUrl = ApiProvider.BASE_URL + "conf";
    public static final CustomerProvider instance = new CustomerProvider();
    public CustomerModel model;
    public String token;

    public static CustomerProvider getInstance() {
        return instance;
    }

    public CustomerModel getModel() {
        return model;
    }

    public void open(final Activity activity) {
        openWithRefresh(activity, false);
    }

    public void load() {
        fetchCustomer(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
            }
        }, false);
    }

    public void openWithRefresh(final Activity activity, boolean refresh) {
        // With no user info, the empty lastToken is the value compared against the cached token.
        final String lastToken = "";
        UserInfoEntity userInfoEntity = OperateProvider.getInstance().getUserProvider().getUserInfo();
        final String newToken;
        if (userInfoEntity != null) {
            newToken = userInfoEntity.getToken();
        } else {
            newToken = lastToken;
        }
        // refresh set to true always skips the cache.
        if (model != null && newToken.equals(token) && !refresh) {
            startFragment(activity);
        } else {
            // The callback runs only after a successful fetch has set model, so startFragment sees
            // a non-null model; token is recorded after the page starts.
            fetchCustomer(new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    startFragment(activity);
                    token = newToken;
                }
            }, refresh);
        }

    }

    public final void startFragment(Activity activity) {
        String title = "";
        // Only the customer service page gets a title; an empty model title falls back to a
        // resource string.
        if (model.customerService) {
            if (TextUtils.isEmpty(model.title)) {
                title = Res.getString(Res.string("thee_ope_customer_title_54"));
            } else {
                title = model.title;
            }
        }

        int navigation;
        // Example: customerService false leaves title empty, so navigation becomes
        // NAVIGATION_PAGE_TITLE and FeedbackFragment opens with model.url.
        if (TextUtils.isEmpty(title)) {
            navigation = HtmlFragment.NAVIGATION_PAGE_TITLE;
        } else {
            navigation = model.navigation;
        }

        HtmlFragment.Creator()
                .clazz(model.customerService ? CustomerServiceFragment.class : FeedbackFragment.class)
                .title(title)
                .navigation(navigation)
                .url(model.url)
                .start(activity, OperateActivity.class);
    }

    public final void fetchCustomer(AlListener<Void> alListener, boolean refresh) {
        String deviceToken = "";
        HashMap body = OperateProvider.getInstance().getCommonParams();
        body.put("func", "customer");
        // refresh adds select_account_tab=1 to the request body.
        if (refresh) {
            body.put("select_account_tab", "1");
        }
        UserProvider up = OperateProvider.getInstance().getUserProvider();
        UserInfoEntity ue = up.getUserInfo();
        LoginEntity le = up.getLoginEntity();
        if (ue != null) {
            body.put("token", ue.getToken());
        }
        // The MTOKEN header carries the login entity's token, or the empty string when there is
        // none; the user token goes in the body.
        if (le != null) {
            deviceToken = le.getToken();
        }
        Request.post()
                .api(customerUrl)
                .header("MTOKEN", deviceToken)
                .body(body)
                .execute(CustomerModel.class, new CustomerModelListener(this, alListener));
    }

}
