package com.mivaria.operate.cloud;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.data.DataListener;
import com.mivaria.operate.support.network.Request;

/**
 * The cloud side of a run: the client the game is streamed to and the server's cloud settings.
 */
public class CloudProvider {

    /** The client from the server config, null when the config names none. */
    public CloudClient client() {
        ConfigModel config = OperateProvider.getInstance().getConfig();
        return config == null ? null : CloudClient.parse(config.getClientInfo());
    }

    /** Fetches the cloud settings: code 0 with them, else the server's (or the network's) code. */
    public void fetchConfig(final DataListener<CloudConfig> listener) {
        Request.post()
                .api(ApiProvider.BASE_URL + "cloud-config")
                .body(OperateProvider.getInstance().getCommonParams())
                .execute(CloudConfig.class, result -> listener.onFinished(result.code(), result.message(), result.data()));
    }
}
