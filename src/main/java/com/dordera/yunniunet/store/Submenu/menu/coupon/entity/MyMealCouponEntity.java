/*
 * Holds one paged coupon response: the inherited BaseEntity part plus a data object that carries
 * the paging figures and the list of coupon entries. Every paging figure and coupon field is kept
 * as a String exactly as set, so a caller that needs a number has to parse it. The types nest as
 * MyMealCouponEntity, then CouponInfo, then MealCouponInfo, and nothing is filled in here; all
 * values arrive through the setters.
 */
package com.dordera.yunniunet.store.Submenu.menu.coupon.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

import java.io.Serializable;
import java.util.List;

public class MyMealCouponEntity extends BaseEntity {

    /**
     * Stays null until setData is called, so callers must check it before reading page info or the
     * list.
     */
    private CouponInfo data;

    public CouponInfo getData() {
        return data;
    }

    public void setData(CouponInfo data) {
        this.data = data;
    }

    // 封装分页信息和列表信息
    public class CouponInfo{
        /**
         * Paging values are Strings, not ints; a caller that compares pages has to parse them
         * first, for example Integer.parseInt("3") before checking whether more pages remain.
         */
        private String pageNo;
        private String pageSize;
        private String totalRecord;
        private String totalPage;
        /**
         * Null until setDataList is called; the getter returns this same list reference, so
         * changes a caller makes to it are visible here.
         */
        private List<MealCouponInfo> dataList;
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
        public List<MealCouponInfo> getDataList() {
            return dataList;
        }
        public void setDataList(List<MealCouponInfo> dataList) {
            this.dataList = dataList;
        }
        /**
         * A non-static inner class, so every instance is bound to an enclosing CouponInfo;
         * creating one by hand needs the form couponInfo.new MealCouponInfo().
         */
        public class MealCouponInfo implements Serializable{
            /**
             * All coupon fields are plain Strings with no checks; eTicketConsumeEnd1 is used as it
             * stands, and no field is read or changed anywhere in this class except through its
             * own accessor pair.
             */
            private String eTicketId;
            private String eTicketName;
            private String eTicketConsumeBegin;
            private String eTicketPriceAmoney;
            private String eTicketConsumeEnd1;
            private String eTicketImgUrl;
            private String eTicketState;

            /**
             * The accessor names keep the lowercase e of the field names (geteTicketState rather
             * than getETicketState), so any call site has to use that exact spelling.
             */
            public String geteTicketState() {
                return eTicketState;
            }

            public void seteTicketState(String eTicketState) {
                this.eTicketState = eTicketState;
            }

            public String geteTicketImgUrl() {
                return eTicketImgUrl;
            }

            public void seteTicketImgUrl(String eTicketImgUrl) {
                this.eTicketImgUrl = eTicketImgUrl;
            }

            public String geteTicketId() {
                return eTicketId;
            }

            public void seteTicketId(String eTicketId) {
                this.eTicketId = eTicketId;
            }

            public String geteTicketName() {
                return eTicketName;
            }

            public void seteTicketName(String eTicketName) {
                this.eTicketName = eTicketName;
            }

            public String geteTicketConsumeBegin() {
                return eTicketConsumeBegin;
            }

            public void seteTicketConsumeBegin(String eTicketConsumeBegin) {
                this.eTicketConsumeBegin = eTicketConsumeBegin;
            }

            public String geteTicketPriceAmoney() {
                return eTicketPriceAmoney;
            }

            public void seteTicketPriceAmoney(String eTicketPriceAmoney) {
                this.eTicketPriceAmoney = eTicketPriceAmoney;
            }

            public String geteTicketConsumeEnd1() {
                return eTicketConsumeEnd1;
            }

            public void seteTicketConsumeEnd1(String eTicketConsumeEnd1) {
                this.eTicketConsumeEnd1 = eTicketConsumeEnd1;
            }
        }
    }
}
