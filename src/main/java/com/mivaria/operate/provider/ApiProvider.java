package com.mivaria.operate.provider;

import android.text.TextUtils;

import com.mivaria.operate.impl.support.DLLMetaData;
import com.mivaria.operate.support.AlContext;

/**
 * The backend's addresses. The base comes from the app's manifest meta-data
 * {@value #META_API_BASE} (e.g. "https://host/v2.0/"), read through DLLMetaData when this class
 * is first used, so AlContext must be set before.
 */
public class ApiProvider {
    public static final String META_API_BASE = "THEE_OPERATE_API_BASE";
    public static final String META_API_ENV = "THEE_OPERATE_API_ENV";

    /** The backend's base address, ending with "/". */
    public static final String BASE_URL = readBase();
    /** The API version that web pages' relative paths are moved to (/v1.0/ or /v2.0/ → /v{apiVersion}/). */
    public static final String apiVersion = "2.0";
    /** Base address of the statistics endpoints that the impl module posts to. */
    public static final String apiStk = BASE_URL + "stk/";

    private static String readBase() {
        String base = DLLMetaData.getMetaString(AlContext.appContext(), META_API_BASE);
        if (TextUtils.isEmpty(base)) {
            return "";
        }
        return base.endsWith("/") ? base : base + "/";
    }

    /** The address of a user-data path with its query. */
    public static String apiUdb(String path, String query) {
        String url = BASE_URL + "udb/" + path;
        return TextUtils.isEmpty(query) ? url : url + "?" + query;
    }

    /** The backend environment that pages are told of: the meta-data value, else "online". */
    public static String env() {
        String env = DLLMetaData.getMetaString(AlContext.appContext(), META_API_ENV);
        return TextUtils.isEmpty(env) ? "online" : env;
    }
}
