/*
 * Wraps a RefreshTimeOut as an ErrorCallback whose error method discards the description, so a
 * failed request triggers nothing here.
 */
package com.dordera.yunniunet.store.http.token;

import com.dordera.yunniunet.store.http.ErrorCallback;

class TokenErrorCallback implements ErrorCallback{
  final RefreshTimeOut refreshTimeOut;
  TokenErrorCallback(RefreshTimeOut refreshTimeOut){
    this.refreshTimeOut = refreshTimeOut;
  }
  @Override
  public void error(String errorDescription) {
    // errors are ignored
  }
}
