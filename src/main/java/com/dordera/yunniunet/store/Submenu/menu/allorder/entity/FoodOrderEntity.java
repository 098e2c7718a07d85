/*
 * A getter-only holder of one food order's fields, all strings; it carries no status or message of
 * its own.
 */
package com.dordera.yunniunet.store.Submenu.menu.allorder.entity;

/**
 * 商品券订单 (the foodOrderEx object of the food order replies). state: 0 未收券, 1 已收券, 2 已退单, 3 已过期;
 * orderTime is "yyyy-MM-dd HH:mm:ss".
 */
public class FoodOrderEntity {
    private String orderId;
    private String bsName;
    private String orderAmoney;
    private String orderTime;
    private String voucherNo;
    /**
     * state is a string, so compare it with literals such as "1", not with ints.
     */
    private String state;

    public String getOrderId() {
        return orderId;
    }

    public String getBsName() {
        return bsName;
    }

    public String getOrderAmoney() {
        return orderAmoney;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public String getVoucherNo() {
        return voucherNo;
    }

    public String getState() {
        return state;
    }
}
