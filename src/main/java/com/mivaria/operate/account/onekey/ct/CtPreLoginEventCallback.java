/*
 * Wraps another SDK callback: it parses and stores the pre-login status, reports the event only
 * when that status is a success, then passes the raw data on to next.
 */
package com.mivaria.operate.account.onekey.ct;

import cn.com.chinatelecom.account.sdk.ResultListener;

import com.mivaria.operate.account.onekey.report.Event;

class CtPreLoginEventCallback implements ResultListener {

  public final CtPreLoginStatusProvider provider;
  public final Event event;
  public final ResultListener next;

  public CtPreLoginEventCallback(CtPreLoginStatusProvider provider, Event event, ResultListener next) {
    this.provider = provider;
    this.event = event;
    this.next = next;
  }

  @Override
  public void onResult(String data) {
    // Stored before next runs, so next can read the new status from the provider.
    CtPreLoginStatusProvider.setStatus(this.provider, CtPreLoginStatus.parse(data));

    // Event (Pre-login OK)
    if (CtPreLoginStatusProvider.statusOf(this.provider).isSuccess()) {
      event.report();
    }
    next.onResult(data);
  }
}
