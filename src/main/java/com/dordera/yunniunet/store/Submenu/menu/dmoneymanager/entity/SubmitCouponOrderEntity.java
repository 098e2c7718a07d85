/*
 * Holds the reply of a prepaid D-money order. data is a PayInfo holding WeChat Pay request fields
 * and an Alipay orderString, all strings with setters. Which fields are filled depends on the
 * reply, so a caller must check the one it needs for null.
 */
package com.dordera.yunniunet.store.Submenu.menu.dmoneymanager.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

/**
 * Reply of prepaidDmoney: the parameters of the payment to make, WeChat Pay's (appId ... paySign)
 * or Alipay's order string.
 */
public class SubmitCouponOrderEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;
    private PayInfo data;

    public PayInfo getData() {
        return data;
    }

    public void setData(PayInfo data) {
        this.data = data;
    }

    /**
     * PayInfo is an inner, not static, class, so each instance belongs to an enclosing instance.
     */
    public class PayInfo {
        private String appId;
        private String partnerId;
        private String prepayId;
        /**
         * The field cannot be named package because that is a Java keyword, hence packageValue.
         */
        private String packageValue;
        private String nonceStr;
        /**
         * timeStamp is kept as a string and passed on as given; nothing converts it.
         */
        private String timeStamp;
        private String paySign;
        /**
         * orderString is the Alipay field; the fields above it are the WeChat Pay set.
         */
        private String orderString;

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getPartnerId() {
            return partnerId;
        }

        public void setPartnerId(String partnerId) {
            this.partnerId = partnerId;
        }

        public String getPrepayId() {
            return prepayId;
        }

        public void setPrepayId(String prepayId) {
            this.prepayId = prepayId;
        }

        public String getPackageValue() {
            return packageValue;
        }

        public void setPackageValue(String packageValue) {
            this.packageValue = packageValue;
        }

        public String getNonceStr() {
            return nonceStr;
        }

        public void setNonceStr(String nonceStr) {
            this.nonceStr = nonceStr;
        }

        public String getTimeStamp() {
            return timeStamp;
        }

        public void setTimeStamp(String timeStamp) {
            this.timeStamp = timeStamp;
        }

        public String getPaySign() {
            return paySign;
        }

        public void setPaySign(String paySign) {
            this.paySign = paySign;
        }

        public String getOrderString() {
            return orderString;
        }

        public void setOrderString(String orderString) {
            this.orderString = orderString;
        }
    }
}
