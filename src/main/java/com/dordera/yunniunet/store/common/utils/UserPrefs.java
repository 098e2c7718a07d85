/*
 * Maps each session or settings value to a fixed key in the shared preferences file, with one
 * getter and setter pair per value, while saveLocation writes six location keys at once.
 * SharedPreferencesUtils.init may run after this class loads but must run before any accessor is
 * called.
 */
package com.dordera.yunniunet.store.common.utils;

/**
 * The logged-in user's session and settings. Getters never return null: an unset value is "".
 */
public class UserPrefs {

    private static final UserPrefs INSTANCE = new UserPrefs();
    /**
     * The same singleton object that init fills in later, so holding it from class load still
     * works.
     */
    private final SharedPreferencesUtils prefs = SharedPreferencesUtils.getInstance();

    public static UserPrefs getInstance() {
        return INSTANCE;
    }

    public String getBsId() {
        return prefs.getString("bsId");
    }

    public void setBsId(String bsId) {
        // Like every setter here, a null goes through putString and is stored as "", so reading it
        // back gives "".
        prefs.putString("bsId", bsId);
    }

    public String getUserId() {
        return prefs.getString("userId");
    }

    public void setUserId(String userId) {
        prefs.putString("userId", userId);
    }

    public String getEmployeesId() {
        return prefs.getString("employeesId");
    }

    public void setEmployeesId(String employeesId) {
        prefs.putString("employeesId", employeesId);
    }

    public String getStoreName() {
        return prefs.getString("storeName");
    }

    public void setStoreName(String storeName) {
        prefs.putString("storeName", storeName);
    }

    public String getUserName() {
        return prefs.getString("userName");
    }

    public void setUserName(String userName) {
        prefs.putString("userName", userName);
    }

    public String getUserTel() {
        return prefs.getString("userTel");
    }

    public void setUserTel(String userTel) {
        prefs.putString("userTel", userTel);
    }

    public String getPathPicStartAd() {
        return prefs.getString("pathPicStartAd");
    }

    public void setPathPicStartAd(String pathPicStartAd) {
        prefs.putString("pathPicStartAd", pathPicStartAd);
    }

    public String getPassword() {
        return prefs.getString("password");
    }

    public void setPassword(String password) {
        prefs.putString("password", password);
    }

    public String getAccessToken() {
        return prefs.getString("accessToken");
    }

    /**
     * GetRequest.execute reads the access token on every non-OAuth request, so a new token applies
     * from the next request on.
     */
    public void setAccessToken(String accessToken) {
        prefs.putString("accessToken", accessToken);
    }

    public String getRefreshToken() {
        return prefs.getString("refreshToken");
    }

    /**
     * GetRequest.send reads the refresh token only for the OAuth call whose path ends in
     * /refreshToken.
     */
    public void setRefreshToken(String refreshToken) {
        prefs.putString("refreshToken", refreshToken);
    }

    public int getMessageNumber() {
        // 0 when it has never been set.
        return prefs.getInt("messageNumber");
    }

    public void setMessageNumber(int messageNumber) {
        prefs.putInt("messageNumber", messageNumber);
    }

    public void setAlias(boolean alias) {
        prefs.putBoolean("alias", alias);
    }

    /**
     * Each key is written with its own apply, so these are six separate edits, and null parts are
     * stored as "".
     */
    public void saveLocation(String province, String city, String district, String address, String longitude, String latitude) {
        prefs.putString("province", province);
        prefs.putString("city", city);
        prefs.putString("district", district);
        prefs.putString("address", address);
        prefs.putString("longitude", longitude);
        prefs.putString("latitude", latitude);
    }
}
