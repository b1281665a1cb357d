package com.mivaria.operate.component.web;

import com.mivaria.operate.support.AlLog;

class GeneralHtmlFragment$3 implements KeyboardMonitor.OnChangedListener {

    public final GeneralHtmlFragment fragment;
    public final boolean keyboardFlag;

    public GeneralHtmlFragment$3(GeneralHtmlFragment ghf, boolean flag) {
        fragment = ghf;
        keyboardFlag = flag;
    }

    @Override
    public void onKeyboardChanged(boolean visible, int height) {
        final boolean registered = GeneralHtmlFragment.jsInterface(fragment).isEventRegistered(BasicJsInterface.E_KEYBOARD_CHANGED);
        AlLog.v("[FAB] ## GeneralHtmlFragment use keyboard: %s, %s, %s", visible, height, registered);
        if (keyboardFlag) {
            GeneralHtmlFragment.adjustForKeyboard(fragment, visible, height);
        } else if (registered) {
            GeneralHtmlFragment.jsInterface(fragment).onKeyboardChanged(visible, height);
        }
    }
}
