/*
 * Dialog button handler that closes the dialog and then gives the listener a copy of the stored
 * result, so the caller receives the original outcome after the user's choice.
 */
package com.mivaria.operate.provider;

import android.content.DialogInterface;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

class ConfigDismissClickListener implements DialogInterface.OnClickListener {
    public final ConfigProvider provider;
    public final AlListener listener;
    public final AlResult result;

    public ConfigDismissClickListener(ConfigProvider provider, AlListener listener, AlResult result) {
        this.provider = provider;
        this.listener = listener;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismissing first means the listener already runs with the dialog gone.
        dialog.dismiss();
        listener.onFinished(new AlResult(result));
    }
}
