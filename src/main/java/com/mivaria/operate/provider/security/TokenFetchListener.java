/*
 * Receives a fetched token, converts the raw token into a header value that is set as the X-T
 * header on the shared request options, then converts that value again and reports it to the
 * wrapped listener; failures are passed on wrapped in a new result.
 */
package com.mivaria.operate.provider.security;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;

class TokenFetchListener implements AlListener<TokenProvider.TokenModel> {

    private final TokenProvider provider;
    private final AlListener listener;

    TokenFetchListener(TokenProvider provider, AlListener listener) {
        this.provider = provider;
        this.listener = listener;
    }

    @Override
    public void onFinished(AlResult<TokenProvider.TokenModel> result) {
        if (result.success()) {
            TokenProvider.TokenModel model = result.data();
            String rawToken = model.token;
            String theeToken = provider.toHeaderToken(rawToken);
            AlContext.options().header("X-T", theeToken);
            AlLog.v("[Crypt] token updated");
            // The caller gets toResultToken of the header form, not the raw token.
            theeToken = provider.toResultToken(theeToken);
            listener.onFinished(new AlResult<>(AlResult.OK, theeToken));
        } else {
            listener.onFinished(new AlResult<>(result));
        }
    }
}
