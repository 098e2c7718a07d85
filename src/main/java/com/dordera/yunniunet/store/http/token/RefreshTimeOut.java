/*
 * Ends the session after a failed token refresh. loginToken calls getToken, which blanks the
 * stored ids, phone, both tokens, the alias flag and the message count. It then cancels
 * notifications and starts WelcomeActivity; the user name and password stay stored.
 */
package com.dordera.yunniunet.store.http.token;

import android.content.Context;
import android.content.Intent;

import com.dordera.yunniunet.store.common.utils.AppHelper;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.login.WelcomeActivity;

public abstract class RefreshTimeOut {
  private Context context;
  public RefreshTimeOut(Context context){
    this.context = context;
  }

  public void loginToken(int status) {
    getToken();
  }

  /**
   * 刷新token错误返回WelcomeActivity
   */
  private void getToken() {
    UserPrefs.getInstance().getUserName();
    UserPrefs.getInstance().getPassword();

    UserPrefs.getInstance().setBsId("");
    UserPrefs.getInstance().setUserId("");
    UserPrefs.getInstance().setUserTel("");
    UserPrefs.getInstance().setAccessToken("");
    UserPrefs.getInstance().setRefreshToken("");
    UserPrefs.getInstance().setAlias(false);
    UserPrefs.getInstance().setEmployeesId("");
    UserPrefs.getInstance().setMessageNumber(0);

    AppHelper.cancelAllNotifications(context);
    // NEW_TASK lets a non-Activity context start the screen, and CLEAR_TASK removes the existing
    // task's activities so Back cannot return to them.
    Intent intent = new Intent(context, WelcomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
    context.startActivity(intent);
  }

  /**
   * 重新登陆返回正确，请求原本的表单
   */
  public abstract void reRequestRefresh();

  /**
   * 重新登陆错误，回到WelcomeActivity
   */
  public abstract void reRefreshError();
}
