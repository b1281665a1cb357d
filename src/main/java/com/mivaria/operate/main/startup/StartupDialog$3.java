package com.mivaria.operate.main.startup;

class StartupDialog$3 implements Runnable {
    public final StartupDialog dialog;

    public StartupDialog$3(StartupDialog startupDialog) {
        this.dialog = startupDialog;
    }

    @Override
    public void run() {
        // Dismisses the held dialog when run, for example from a main-looper post.
        this.dialog.dismiss();
    }
}
