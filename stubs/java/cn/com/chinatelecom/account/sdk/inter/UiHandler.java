/*
 * Stand-in for the China Telecom account SDK: lets the app resume the auth page's login after it
 * asked for consent.
 */
package cn.com.chinatelecom.account.sdk.inter;

public interface UiHandler {
    void continueExecution();
}
