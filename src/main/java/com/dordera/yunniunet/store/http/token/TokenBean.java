/*
 * Holds a token endpoint reply: new access and refresh tokens, the error fields of a failed
 * refresh, login details and a list of per-store entries. AccessTimeOut and TokenResponseCallback
 * read the tokens and the error from it. HttpTask and PlainHttpTask parse a reply only when its
 * text contains access_token, error_description or status, and the first two match field names
 * here.
 */
package com.dordera.yunniunet.store.http.token;

import com.dordera.yunniunet.store.base.BaseEntity;

import java.util.List;

public class TokenBean extends BaseEntity {

  private static final long serialVersionUID = 1L;
  /**
   * When non-empty, replaces the refresh token kept in UserPrefs; an empty or null value leaves
   * the stored one unchanged.
   */
  private String refresh_token;
  private String access_token;

  private String bsId;
  private String employeesId;
  private String uid;
  private String loginState;

  /**
   * A non-empty error without an access token sends TokenResponseCallback to reRefreshError. It
   * can send AccessTimeOut to RefreshTimeOut when the stored refresh token is unchanged.
   */
  private String error;
  private String error_description;
  private String expires_in;

  private List<StoreData> data;

  private String uTel;

  public String getuTel() {
    return uTel;
  }

  public void setuTel(String uTel) {
    this.uTel = uTel;
  }

  /**
   * AccessTimeOut passes TokenBean.class as the parse type, and the reply is built through this
   * no-argument constructor.
   */
  public TokenBean() {
  }

  public String getEmployeesId() {
    return employeesId;
  }

  public void setEmployeesId(String employeesId) {
    this.employeesId = employeesId;
  }

  public String getUid() {
    return uid;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }

  public String getLoginState() {
    return loginState;
  }

  public void setLoginState(String loginState) {
    this.loginState = loginState;
  }

  public String getExpires_in() {
    return expires_in;
  }

  public void setExpires_in(String expires_in) {
    this.expires_in = expires_in;
  }

  public String getRefresh_token() {
    return refresh_token;
  }

  public void setRefresh_token(String refresh_token) {
    this.refresh_token = refresh_token;
  }

  public String getAccess_token() {
    return access_token;
  }

  public void setAccess_token(String access_token) {
    this.access_token = access_token;
  }

  public String getBsId() {
    return bsId;
  }

  public void setBsId(String bsId) {
    this.bsId = bsId;
  }

  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }

  public String getError_description() {
    return error_description;
  }

  public void setError_description(String error_description) {
    this.error_description = error_description;
  }

  public List<StoreData> getData() {
    return data;
  }

  public void setData(List<StoreData> data) {
    this.data = data;
  }

  /**
   * As a non-static inner class, each instance holds a reference to an enclosing TokenBean. It
   * repeats the login fields per store and adds bsName.
   */
  public class StoreData {
    private String bsId;
    private String employeesId;
    private String uid;
    private String loginState;
    private String bsName;

    public String getBsName() {
      return bsName;
    }

    public void setBsName(String bsName) {
      this.bsName = bsName;
    }

    public String getEmployeesId() {
      return employeesId;
    }

    public void setEmployeesId(String employeesId) {
      this.employeesId = employeesId;
    }

    public String getUid() {
      return uid;
    }

    public void setUid(String uid) {
      this.uid = uid;
    }

    public String getLoginState() {
      return loginState;
    }

    public void setLoginState(String loginState) {
      this.loginState = loginState;
    }

    public String getBsId() {
      return bsId;
    }

    public void setBsId(String bsId) {
      this.bsId = bsId;
    }
  }
}
