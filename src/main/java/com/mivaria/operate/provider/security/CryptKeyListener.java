/*
 * Receives the key fetch result and splits its string into an AES key and IV stored on the crypt
 * provider, then reports plain OK or passes the failure on.
 */
package com.mivaria.operate.provider.security;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;

class CryptKeyListener implements AlListener<String> {

    private final TheeCryptProvider provider;
    private final AlListener listener;

    CryptKeyListener(TheeCryptProvider provider, AlListener listener) {
        this.provider = provider;
        this.listener = listener;
    }

    @Override
    public void onFinished(AlResult<String> result) {
        if (result.success()) {
            String data = result.data();
            // The first 16 characters are the key and the rest the IV; a 32-character string gives
            // 16 and 16, and one shorter than 16 makes substring throw.
            String aesKey = data.substring(0, 16);
            String iv = data.substring(16);
            TheeCryptProvider.setAesKey(provider,aesKey);
            TheeCryptProvider.setIv(provider,iv);

            AlLog.v("aes key and iv loaded");
            listener.onFinished(AlResult.OK);
        } else {
            listener.onFinished(new AlResult<>(result));
        }
    }
}
