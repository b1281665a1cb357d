/*
 * Receives the URI lookup result; on success it stores the UriModel on the crypt provider through
 * its static setter and reports OK, otherwise it sends the wrapped listener a new result built
 * from the failure.
 */
package com.mivaria.operate.provider.security;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

class CryptUriListener implements AlListener<UrisProvider.UriModel> {

    private final TheeCryptProvider provider;
    private final AlListener listener;

    CryptUriListener(TheeCryptProvider provider, AlListener listener) {
        this.provider = provider;
        this.listener = listener;
    }

    @Override
    public void onFinished(AlResult<UrisProvider.UriModel> result) {
        if (result.success()) {
            TheeCryptProvider.setUriModel(provider,result.data());
            // The model itself is not passed on; only OK is.
            listener.onFinished(AlResult.OK);
        } else {
            listener.onFinished(new AlResult<>(result));
        }
    }
}
