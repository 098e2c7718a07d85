/*
 * Holds one reply page of direct-receipt orders: data carries totalPage and dataList, and each row
 * carries store name, amounts, user phone and order time as strings. DirectOrderFragment parses
 * totalPage with Integer.parseInt and appends dataList to its adapter list, so both must be
 * present when status is "1".
 */
package com.dordera.yunniunet.store.Submenu.menu.allorder.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

import java.util.List;

/**
 * A page of 云牛券支付流水: money the store received directly from users (直接收单).
 */
public class AmoneyPayOrdersEntity extends BaseEntity {
    private static final long serialVersionUID = 1L;
    private AmoneyInfo data;

    public AmoneyInfo getData() {
        return data;
    }

    /**
     * AmoneyInfo and AmoneyPayOrders are inner, not static, classes, so each instance belongs to
     * an enclosing instance.
     */
    public class AmoneyInfo {
        private String totalPage;
        private List<AmoneyPayOrders> dataList;

        public String getTotalPage() {
            return totalPage;
        }

        public List<AmoneyPayOrders> getDataList() {
            return dataList;
        }

        public class AmoneyPayOrders {
            private String bsName;
            /**
             * reduceAmoney and payAmoney stay strings as sent; nothing here converts them to
             * numbers.
             */
            private String reduceAmoney;
            private String payAmoney;
            private String userTel;
            private String orderTime;

            public String getBsName() {
                return bsName;
            }

            public String getReduceAmoney() {
                return reduceAmoney;
            }

            public String getPayAmoney() {
                return payAmoney;
            }

            public String getUserTel() {
                return userTel;
            }

            public String getOrderTime() {
                return orderTime;
            }
        }
    }
}
