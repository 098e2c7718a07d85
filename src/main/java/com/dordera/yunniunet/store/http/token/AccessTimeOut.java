/*
 * Recovers from an expired access token. getTokenByRefresh requests a new token pair, stores the
 * tokens that come back and calls the subclass's reRequest so the failed call can be repeated. If
 * no access token comes back, it still retries when the stored refresh token has meanwhile
 * changed. Otherwise, on an error, it hands over to RefreshTimeOut, which clears the session and
 * opens WelcomeActivity.
 */
package com.dordera.yunniunet.store.http.token;

import android.content.Context;
import android.text.TextUtils;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.common.utils.LogUtils;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.http.ErrorCallback;
import com.dordera.yunniunet.store.http.HttpClient;
import com.dordera.yunniunet.store.http.ResponseCallback;

import java.util.LinkedHashMap;

public abstract class AccessTimeOut {
  private Context context;
  public AccessTimeOut(Context context){
    this.context = context;
  }

  public void loginToken(int status) {
    getTokenByRefresh(status);
  }

  /**
   * 使用refresh_token令牌重新登录
   */
  public void getTokenByRefresh(final int status) {
    LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
    // Several calls can fail on the same stale token at once; only the first refresh succeeds.
    final String usedRefreshToken = UserPrefs.getInstance().getRefreshToken();
    HttpClient.request(context, "get", "https://api.example", "/oauth2/oauth2/refreshToken", params,
        TokenBean.class, new ResponseCallback() {
          @Override
          public void onResponse(Object object) {
            // A null reply ends the flow without reRequest or reLoginError, and the ErrorCallback
            // below ignores errors as well.
            if (object != null) {
              TokenBean tokenBean = (TokenBean) object;
              String access_token = tokenBean.getAccess_token();
              String refresh_token = tokenBean.getRefresh_token();
              String error = tokenBean.getError();

              // Stored before the checks below, so a new refresh token in this same reply also
              // makes the stored value differ from usedRefreshToken.
              if (!TextUtils.isEmpty(refresh_token)) {
                //如果有新的refresh_token代替老的refresh_token
                UserPrefs.getInstance().setRefreshToken(refresh_token);
              }

              // Example: usedRefreshToken was A and a parallel refresh stored B. This reply has an
              // error but no access token, so B differs from A and reRequest runs instead of a
              // logout. With no access token, no change and no error, nothing runs.
              if (!TextUtils.isEmpty(access_token)) {
                //重新获得accessToken请求服务器
                LogUtils.logInfo("token", "access token refreshed");
                UserPrefs.getInstance().setAccessToken(access_token);
                reRequest();
              }else if (!usedRefreshToken.equals(UserPrefs.getInstance().getRefreshToken())) {
                //另一个请求已刷新token，原表单重新提交
                reRequest();
              }else if (!TextUtils.isEmpty(error)) {
                //获取token失败，清空文件，返回登录页面
                new RefreshTimeOut(context) {
                  // RefreshTimeOut.loginToken itself clears the session and starts WelcomeActivity
                  // without calling either override.
                  @Override
                  public void reRequestRefresh() {
                    //refresh成功，原表单重新提交
                    reRequest();
                  }

                  @Override
                  public void reRefreshError() {
                    //refresh失败，通知登录错误并提示
                    reLoginError();
                    ToastUtils.showToast(context, context.getResources().getString(R.string.access_token_failed));
                  }
                }.loginToken(status);
              }
            }
          }
        }, new ErrorCallback() {
          @Override
          public void error(String errorDescription) {
            // errors are ignored
          }
        }, true);
  }

  /**
   * 回到原本的请求
   */
  public abstract void reRequest();

  /**
   * 回到登录界面
   */
  public abstract void reLoginError();
}
