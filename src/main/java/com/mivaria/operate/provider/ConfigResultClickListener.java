/*
 * Dialog button handler that forwards a copy of the stored result to the listener; unlike
 * ConfigDismissClickListener, it never calls dismiss itself.
 */
package com.mivaria.operate.provider;

import android.content.DialogInterface;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

class ConfigResultClickListener implements DialogInterface.OnClickListener {
    public final ConfigProvider provider;
    public final AlListener listener;
    public final AlResult result;

    public ConfigResultClickListener(ConfigProvider provider, AlListener listener, AlResult result) {
        this.provider = provider;
        this.listener = listener;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.onFinished(new AlResult(result));
    }
}
