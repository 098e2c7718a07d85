/*
 * Holds one reply page of coupon receipts. MessageCenterData gives an int totalPage and a list of
 * MessageCenter rows, and each row gives amount, time, settle rate, payer phone and store name as
 * strings. Both classes are static nested classes with setters, so they can be built without an
 * enclosing instance.
 */
package com.dordera.yunniunet.store.Submenu.menu.mine.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

import java.util.List;

/**
 * Reply of getPayRecordListByBsId: one page of the store's coupon receipts (收券助手).
 */
public class MessageCenterEntity extends BaseEntity {
    private static final long serialVersionUID = 1L;
    private MessageCenterData data;

    public MessageCenterData getData() {
        return data;
    }

    public void setData(MessageCenterData data) {
        this.data = data;
    }

    public static class MessageCenterData {
        /**
         * totalPage is an int, so the reply value must be numeric; other replies here use strings.
         */
        private int totalPage;
        private List<MessageCenter> dataList;

        public int getTotalPage() {
            return totalPage;
        }

        public void setTotalPage(int totalPage) {
            this.totalPage = totalPage;
        }

        public List<MessageCenter> getDataList() {
            return dataList;
        }

        public void setDataList(List<MessageCenter> dataList) {
            this.dataList = dataList;
        }
    }

    /** One receipt: the amount paid, when, the settle rate (percent), the payer's phone and the store. */
    public static class MessageCenter {
        private String payAmoney;
        private String orderTime;
        /**
         * settleRate is a percent string; with payAmoney "2000" and settleRate "5", the settled
         * share is 2000 × 5 / 100 = 100 in the same unit.
         */
        private String settleRate;
        /**
         * The payer's phone stays a string, so leading digits and formatting are kept.
         */
        private String userTel;
        private String bsName;

        public String getPayAmoney() {
            return payAmoney;
        }

        public void setPayAmoney(String payAmoney) {
            this.payAmoney = payAmoney;
        }

        public String getOrderTime() {
            return orderTime;
        }

        public void setOrderTime(String orderTime) {
            this.orderTime = orderTime;
        }

        public String getSettleRate() {
            return settleRate;
        }

        public void setSettleRate(String settleRate) {
            this.settleRate = settleRate;
        }

        public String getUserTel() {
            return userTel;
        }

        public void setUserTel(String userTel) {
            this.userTel = userTel;
        }

        public String getBsName() {
            return bsName;
        }

        public void setBsName(String bsName) {
            this.bsName = bsName;
        }
    }
}
