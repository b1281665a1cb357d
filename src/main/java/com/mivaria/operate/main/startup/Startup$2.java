package com.mivaria.operate.main.startup;

import android.content.DialogInterface;

class Startup$2 implements DialogInterface.OnDismissListener {
    public final StartupDialog dialog;

    public Startup$2(StartupDialog startupDialog) {
        this.dialog = startupDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // When no jump happened, the token-mode flag is read and the value is discarded.
        if(!this.dialog.isShown()){
            Startup.isTokenModeActive();
        }
    }
}
