package com.mivaria.operate.impl.provider;

import com.mivaria.operate.provider.ApiProvider;

/**
 * The impl's backend addresses: the same backend as the host's.
 */
public class ImplApiProvider {

    public static String getUrl(String path) {
        return ApiProvider.BASE_URL + path;
    }
}
