/*
 * Stand-in for the China Mobile auth SDK: how the app themes its auth page (the login button's
 * text, the agreements' text, whether their box starts ticked) and who hears the login button.
 */
package com.cmic.gen.sdk.view;

public class GenAuthThemeConfig {
    public final String logBtnText;
    public final String privacyText;
    public final boolean privacyState;
    public final GenLoginClickListener clickListener;

    GenAuthThemeConfig(Builder builder) {
        logBtnText = builder.logBtnText;
        privacyText = builder.privacyText;
        privacyState = builder.privacyState;
        clickListener = builder.clickListener;
    }

    public static class Builder {
        private String logBtnText = "本机号码一键登录";
        private String privacyText = "";
        private boolean privacyState;
        private GenLoginClickListener clickListener;

        public Builder setLogBtnText(String text) {
            logBtnText = text;
            return this;
        }

        public Builder setPrivacyText(String text) {
            privacyText = text;
            return this;
        }

        public Builder setPrivacyState(boolean checked) {
            privacyState = checked;
            return this;
        }

        public Builder setLogBtnClickListener(GenLoginClickListener listener) {
            clickListener = listener;
            return this;
        }

        public GenAuthThemeConfig build() {
            return new GenAuthThemeConfig(this);
        }
    }
}
