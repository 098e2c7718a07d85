/*
 * Handles a token refresh reply for a RefreshTimeOut. A new refresh token is stored when present.
 * A new access token is stored and followed by reRequestRefresh; otherwise a non-empty error leads
 * to reRefreshError.
 */
package com.dordera.yunniunet.store.http.token;

import android.text.TextUtils;

import com.dordera.yunniunet.store.common.utils.LogUtils;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.http.ResponseCallback;

class TokenResponseCallback implements ResponseCallback {

  final RefreshTimeOut refreshTimeOut;

  TokenResponseCallback (RefreshTimeOut refreshTimeOut){
    this.refreshTimeOut = refreshTimeOut;
  }

  @Override
  public void onResponse(Object object) {
    // A null reply, or one with neither access token nor error, calls neither override. Unlike
    // AccessTimeOut, it does not check for a refresh token replaced by another call.
    if (object != null) {
      TokenBean tokenBean = (TokenBean) object;
      String access_token = tokenBean.getAccess_token();
      String refresh_token = tokenBean.getRefresh_token();
      String error = tokenBean.getError();
      if (!TextUtils.isEmpty(refresh_token)) {
        //如果有新的refresh_token代替老的refresh_token
        UserPrefs.getInstance().setRefreshToken(refresh_token);
      }

      if (!TextUtils.isEmpty(access_token)) {
        //重新获得accessToken请求服务器
        LogUtils.logInfo("token", "access token refreshed");
        UserPrefs.getInstance().setAccessToken(access_token);
        refreshTimeOut.reRequestRefresh();
      }else if (!TextUtils.isEmpty(error)) {
        //获取token失败
        refreshTimeOut.reRefreshError();
      }
    }
  }
}
