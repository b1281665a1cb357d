package com.mivaria.operate.account.onekey.api;

import java.util.ArrayList;
import java.util.List;

/** The agreements a carrier's auth page names: the carrier's own and the app's. */
public class PrivacySpannableHolder {
    /** One agreement: its name and its page. */
    public static class Privacy {
        public final String name;
        public final String url;

        public Privacy(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }

    private final List<Privacy> privacies = new ArrayList<>();

    public PrivacySpannableHolder add(String name, String url) {
        privacies.add(new Privacy(name, url));
        return this;
    }

    public List<Privacy> getPrivacies() {
        return privacies;
    }
}
