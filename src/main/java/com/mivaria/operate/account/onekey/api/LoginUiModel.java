package com.mivaria.operate.account.onekey.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * How the carrier's auth page shows (full screen, the privacy box ticked at first, the agreements
 * it names, views added to it) and the extra fields the number's login request carries.
 */
public class LoginUiModel {
    private boolean fullScreen;
    private boolean privacyChecked;
    private final Map<String, String> requestParams = new HashMap<>();
    private final List<Object> extenders = new ArrayList<>();
    private final PrivacySpannableHolder privacies = new PrivacySpannableHolder();

    public LoginUiModel fullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        return this;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public boolean isPrivacyChecked() {
        return privacyChecked;
    }

    public Map<String, String> getRequestParams() {
        return requestParams;
    }

    /** The agreements the auth page names. */
    public PrivacySpannableHolder getPrivacies() {
        return privacies;
    }

    public List<Object> getExtenders() {
        return extenders;
    }
}
