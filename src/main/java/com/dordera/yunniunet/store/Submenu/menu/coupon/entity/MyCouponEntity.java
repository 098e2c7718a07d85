/*
 * Holds one reply page of the store's coupons. CouponInfo wraps totalRecord, totalPage and the row
 * list, and each CouponInfoDataList row carries a coupon's id, name, state, value, limits, notice
 * and validity range as strings. Only the row class is Serializable, so a single row can be passed
 * on while the page wrapper cannot.
 */
package com.dordera.yunniunet.store.Submenu.menu.coupon.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

import java.io.Serializable;
import java.util.List;

/**
 * One page of the store's coupons (getBsCouponList). A row travels to the editor as a Serializable
 * extra, so the nested classes are static.
 */
public class MyCouponEntity extends BaseEntity {

    private CouponInfo data;

    public CouponInfo getData() {
        return data;
    }

    // 封装分页信息和列表信息
    public static class CouponInfo {
        private String totalRecord;
        private String totalPage;
        /**
         * CouponInfo itself is not Serializable; only single rows from this list can go into an
         * intent.
         */
        private List<CouponInfoDataList> dataList;

        public String getTotalRecord() {
            return totalRecord;
        }

        public String getTotalPage() {
            return totalPage;
        }

        public List<CouponInfoDataList> getDataList() {
            return dataList;
        }

        /**
         * State: 1 待审核, 2 审核中, 3 审核未通过, 4 等待再审核, 5 已上线, 6 已下线.
         */
        public static class CouponInfoDataList implements Serializable {
            /**
             * The fixed serialVersionUID keeps serialized rows readable after field edits that
             * remain compatible.
             */
            private static final long serialVersionUID = 1L;
            private String id;
            private String couponName;
            private String state;
            /**
             * faceValue and consumeCashLimit are numeric strings; parse them before comparing a
             * spend against the limit.
             */
            private String faceValue;
            private String consumeCashLimit;
            private String limitCount;
            private String notice;
            /**
             * The validity start and end arrive as strings and are not parsed here.
             */
            private String validateBegin;
            private String validateEnd;

            public String getId() {
                return id;
            }

            public String getCouponName() {
                return couponName;
            }

            public String getState() {
                return state;
            }

            public String getFaceValue() {
                return faceValue;
            }

            public String getConsumeCashLimit() {
                return consumeCashLimit;
            }

            public String getLimitCount() {
                return limitCount;
            }

            public String getNotice() {
                return notice;
            }

            public String getValidateBegin() {
                return validateBegin;
            }

            public String getValidateEnd() {
                return validateEnd;
            }
        }
    }
}
