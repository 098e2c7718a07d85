/*
 * Holds one reply page of D-money given to users. data is a PageInfo with the page number, page
 * size, totals and DmoneyRecords rows. Each row gives the user's phone, transfer time and amount
 * as strings. Every level has setters, so a reply can also be built by hand.
 */
package com.dordera.yunniunet.store.Submenu.menu.dmoneymanager.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

import java.util.List;

/**
 * Reply of getGiveDMoneyRecords: one page of the D-money the store gave to users.
 */
public class DmoneyRecordEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;
    private PageInfo data;

    public PageInfo getData() {
        return data;
    }

    public void setData(PageInfo data) {
        this.data = data;
    }

    /**
     * PageInfo and DmoneyRecords are inner, not static, classes, so each instance needs an
     * enclosing instance.
     */
    public class PageInfo {
        /**
         * pageNo and pageSize echo the request as strings, so they need parsing to compare with
         * ints.
         */
        private String pageNo;
        private String pageSize;
        private String totalRecord;
        /**
         * totalPage is a string, unlike the int used in the employee replies; parse it before
         * comparing with a page counter.
         */
        private String totalPage;

        private List<DmoneyRecords> dataList;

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

        public List<DmoneyRecords> getDataList() {
            return dataList;
        }

        public void setDataList(List<DmoneyRecords> dataList) {
            this.dataList = dataList;
        }

        public class DmoneyRecords {
            private String userTel;
            private String transferTime;
            /**
             * The transferred amount is kept exactly as sent; no unit conversion happens here.
             */
            private String transferDmoney;

            public String getUserTel() {
                return userTel;
            }

            public void setUserTel(String userTel) {
                this.userTel = userTel;
            }

            public String getTransferTime() {
                return transferTime;
            }

            public void setTransferTime(String transferTime) {
                this.transferTime = transferTime;
            }

            public String getTransferDmoney() {
                return transferDmoney;
            }

            public void setTransferDmoney(String transferDmoney) {
                this.transferDmoney = transferDmoney;
            }
        }
    }
}
