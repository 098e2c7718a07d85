/*
 * Returned by StringUtils.encryptPassword; WelcomeActivity sends its three strings as the
 * password, timestamp and salt parameters of one login request.
 */
package com.dordera.yunniunet.store.login.entity;

/**
 * An encrypted password with the timestamp and random salt it was encrypted with.
 */
public class EncryptionPassWord {
    /**
     * Meaningful only together with the timestamp and salt from the same call.
     */
    private String encryptionString;
    private String timeStampStr;
    private String randomNumStr;

    public String getEncryptionString() {
        return encryptionString;
    }

    public void setEncryptionString(String encryptionString) {
        this.encryptionString = encryptionString;
    }

    public String getTimeStampStr() {
        return timeStampStr;
    }

    public void setTimeStampStr(String timeStampStr) {
        this.timeStampStr = timeStampStr;
    }

    public String getRandomNumStr() {
        return randomNumStr;
    }

    public void setRandomNumStr(String randomNumStr) {
        this.randomNumStr = randomNumStr;
    }
}
