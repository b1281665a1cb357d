/*
 * Stand-in for the China Telecom account SDK (a carrier sign-in service that can't be had here):
 * the listener of its pre-login and auth page, told a JSON text.
 */
package cn.com.chinatelecom.account.sdk;

public interface ResultListener {
    void onResult(String data);
}
