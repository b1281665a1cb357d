package com.mivaria.operate.provider;

import android.content.Context;
import android.text.TextUtils;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

/**
 * The device's advertising id (OAID), as the game hands it in through the options' passthrough
 * value {@link TheeOptions#KEY_OAID}.
 */
public class OAIdProvider {

    public void readOaid(Context context, AlListener<String> listener) {
        TheeOptions options = TheeOperate.getOptions();
        String oaid = options == null ? null : options.passthrough().get(TheeOptions.KEY_OAID);
        if (TextUtils.isEmpty(oaid)) {
            listener.onFinished(new AlResult<>(3, false, "no oaid"));
        } else {
            listener.onFinished(new AlResult<>(AlResult.OK, oaid));
        }
    }
}
