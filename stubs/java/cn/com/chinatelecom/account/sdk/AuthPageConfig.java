/*
 * Stand-in for the China Telecom account SDK: the auth page's frame (full screen or not) and
 * the privacy text under its login button.
 */
package cn.com.chinatelecom.account.sdk;

public class AuthPageConfig {
    public final boolean fullScreen;
    public final String privacyText;

    public AuthPageConfig(boolean fullScreen, String privacyText) {
        this.fullScreen = fullScreen;
        this.privacyText = privacyText;
    }
}
