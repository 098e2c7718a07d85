/*
 * Holds one page of records as a plain data holder: the outer entity carries a single PageInfo,
 * which carries paging counters and a list of MoneyRecords, each a flat set of string fields.
 * Every field, including counts and page numbers, is a String, so any caller that does arithmetic
 * must parse it and handle null or non-numeric text itself. No method validates or derives
 * anything; getters return exactly what the setters or a deserializer stored, and the list is held
 * by reference.
 */
package com.dordera.yunniunet.store.Submenu.menu.dmoneymanager.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

import java.util.List;

public class MoneyRecordEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;
    /**
     * The only payload of the entity. It is null until set, and getData() returns it unchecked, so
     * a caller chaining getData().getX() fails with a NullPointerException when it is missing.
     */
    private PageInfo data;

    public PageInfo getData() {
        return data;
    }

    public void setData(PageInfo data) {
        this.data = data;
    }

    /**
     * Declared as a non-static inner class, so each PageInfo instance holds a reference to an
     * enclosing MoneyRecordEntity and can only be created through one (outer.new PageInfo()).
     */
    public class PageInfo {
        /**
         * Paging counters are kept as the text received. A totalPage of "3" has to be turned into
         * the int 3 by the caller before it can be compared with a page number, and an empty or
         * null value gives no page count at all.
         */
        private String pageNo;
        private String pageSize;
        private String totalRecord;
        private String totalPage;

        /**
         * Records of this page in the order stored. The setter keeps the caller's list itself, so
         * later changes to that list show through getDataList(), and the field stays null if never
         * set.
         */
        private List<MoneyRecords> dataList;

        public String getPageNo() {
            return pageNo;
        }

        public void setPageNo(String pageNo) {
            this.pageNo = pageNo;
        }

        public String getPageSize() {
            return pageSize;
        }

        public void setPageSize(String pageSize) {
            this.pageSize = pageSize;
        }

        public String getTotalRecord() {
            return totalRecord;
        }

        public void setTotalRecord(String totalRecord) {
            this.totalRecord = totalRecord;
        }

        public String getTotalPage() {
            return totalPage;
        }

        public void setTotalPage(String totalPage) {
            this.totalPage = totalPage;
        }

        public List<MoneyRecords> getDataList() {
            return dataList;
        }

        public void setDataList(List<MoneyRecords> dataList) {
            this.dataList = dataList;
        }

        /**
         * Also an inner class, of PageInfo, so an instance needs an enclosing PageInfo, which in
         * turn needs an enclosing MoneyRecordEntity.
         */
        public class MoneyRecords {
            /**
             * Every record field, whether an identifier, time, state or flag, is an unparsed
             * String with no default. Each may be null, and none is checked for format here.
             */
            private String id;
            private String bsId;
            private String rechargeUCard;
            private String rechargeUid;
            private String rechargeDmoney;
            private String rechargeMoney;
            private String rechargeTradeNo;
            private String rechargeTime;
            private String rechargeSuccessTime;
            private String rechargeType;
            private String rechargeTypeEx;
            private String rechargeRemark;
            private String rechargeState;
            private String operatorId;
            private String operatorName;
            private String srcDmoneyDetailId;
            private String destDmoneyDetailId;
            /**
             * Held as text like the rest. Nothing here converts it to a boolean, so any test of it
             * is a string comparison made by the caller.
             */
            private String isDistributeProfit;

            public String getId() {
                return id;
            }

            public void setId(String id) {
                this.id = id;
            }

            public String getBsId() {
                return bsId;
            }

            public void setBsId(String bsId) {
                this.bsId = bsId;
            }

            public String getRechargeUCard() {
                return rechargeUCard;
            }

            public void setRechargeUCard(String rechargeUCard) {
                this.rechargeUCard = rechargeUCard;
            }

            public String getRechargeUid() {
                return rechargeUid;
            }

            public void setRechargeUid(String rechargeUid) {
                this.rechargeUid = rechargeUid;
            }

            public String getRechargeDmoney() {
                return rechargeDmoney;
            }

            public void setRechargeDmoney(String rechargeDmoney) {
                this.rechargeDmoney = rechargeDmoney;
            }

            public String getRechargeMoney() {
                return rechargeMoney;
            }

            public void setRechargeMoney(String rechargeMoney) {
                this.rechargeMoney = rechargeMoney;
            }

            public String getRechargeTradeNo() {
                return rechargeTradeNo;
            }

            public void setRechargeTradeNo(String rechargeTradeNo) {
                this.rechargeTradeNo = rechargeTradeNo;
            }

            public String getRechargeTime() {
                return rechargeTime;
            }

            public void setRechargeTime(String rechargeTime) {
                this.rechargeTime = rechargeTime;
            }

            public String getRechargeSuccessTime() {
                return rechargeSuccessTime;
            }

            public void setRechargeSuccessTime(String rechargeSuccessTime) {
                this.rechargeSuccessTime = rechargeSuccessTime;
            }

            public String getRechargeType() {
                return rechargeType;
            }

            public void setRechargeType(String rechargeType) {
                this.rechargeType = rechargeType;
            }

            public String getRechargeTypeEx() {
                return rechargeTypeEx;
            }

            public void setRechargeTypeEx(String rechargeTypeEx) {
                this.rechargeTypeEx = rechargeTypeEx;
            }

            public String getRechargeRemark() {
                return rechargeRemark;
            }

            public void setRechargeRemark(String rechargeRemark) {
                this.rechargeRemark = rechargeRemark;
            }

            public String getRechargeState() {
                return rechargeState;
            }

            public void setRechargeState(String rechargeState) {
                this.rechargeState = rechargeState;
            }

            public String getOperatorId() {
                return operatorId;
            }

            public void setOperatorId(String operatorId) {
                this.operatorId = operatorId;
            }

            public String getOperatorName() {
                return operatorName;
            }

            public void setOperatorName(String operatorName) {
                this.operatorName = operatorName;
            }

            public String getSrcDmoneyDetailId() {
                return srcDmoneyDetailId;
            }

            public void setSrcDmoneyDetailId(String srcDmoneyDetailId) {
                this.srcDmoneyDetailId = srcDmoneyDetailId;
            }

            public String getDestDmoneyDetailId() {
                return destDmoneyDetailId;
            }

            public void setDestDmoneyDetailId(String destDmoneyDetailId) {
                this.destDmoneyDetailId = destDmoneyDetailId;
            }

            public String getIsDistributeProfit() {
                return isDistributeProfit;
            }

            public void setIsDistributeProfit(String isDistributeProfit) {
                this.isDistributeProfit = isDistributeProfit;
            }
        }
    }

}
