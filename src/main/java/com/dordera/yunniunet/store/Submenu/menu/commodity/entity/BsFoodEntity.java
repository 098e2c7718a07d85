/*
 * Carries one food item's fields as text: store id, name, label, daily amount, sale settings,
 * original and discounted price, limit, remark and an optional id. Values are stored exactly as
 * passed, with no parsing or range checks, so prices and amounts stay strings. The two
 * constructors differ only in whether id is set. Because explicit constructors are declared, the
 * class has no no-argument constructor.
 */
package com.dordera.yunniunet.store.Submenu.menu.commodity.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

public class BsFoodEntity extends BaseEntity {
    private String bsId;
    private String foodName;
    /**
     * 标签
     */
    private String label;
    /**
     * 一天内做多少个
     */
    private String dayAmount;
    private String onSale;
    /**
     * 原价
     */
    private String cash;
    /**
     * 优惠价
     */
    private String onSaleCash;
    private String onSaleLimit;

    /**
     * Stays null when the nine-argument constructor is used. Only the ten-argument constructor or
     * setId fill it.
     */
    private String id;

    /**
     * 添加备注
     */
    private String comment;

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Sets every field except id. The parameter order places cash third, right after foodName,
     * unlike the field declaration order, so positional callers must follow this signature rather
     * than the field list.
     */
    public BsFoodEntity(String bsId, String foodName, String cash, String label, String dayAmount, String onSale,
                        String onSaleCash, String onSaleLimit, String comment) {
        this.bsId = bsId;
        this.foodName = foodName;
        this.cash = cash;
        this.label = label;
        this.dayAmount = dayAmount;
        this.onSale = onSale;
        this.onSaleCash = onSaleCash;
        this.onSaleLimit = onSaleLimit;
        this.comment = comment;
    }

    /**
     * Same assignments as the other constructor, plus id taken as the first argument. For example,
     * new BsFoodEntity(id, bsId, name, cash, label, amount, onSale, saleCash, limit, comment)
     * fills all ten fields.
     */
    public BsFoodEntity(String id, String bsId, String foodName, String cash, String label, String dayAmount,
                        String onSale, String onSaleCash, String onSaleLimit, String comment) {
        this.bsId = bsId;
        this.foodName = foodName;
        this.cash = cash;
        this.label = label;
        this.dayAmount = dayAmount;
        this.onSale = onSale;
        this.onSaleCash = onSaleCash;
        this.onSaleLimit = onSaleLimit;
        this.comment = comment;
        this.id = id;
    }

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

    public String getFoodName() {
        return foodName;
    }

    public void setFoodName(String foodName) {
        this.foodName = foodName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDayAmount() {
        return dayAmount;
    }

    public void setDayAmount(String dayAmount) {
        this.dayAmount = dayAmount;
    }

    public String getOnSale() {
        return onSale;
    }

    public void setOnSale(String onSale) {
        this.onSale = onSale;
    }

    public String getCash() {
        return cash;
    }

    public void setCash(String cash) {
        this.cash = cash;
    }

    public String getOnSaleCash() {
        return onSaleCash;
    }

    public void setOnSaleCash(String onSaleCash) {
        this.onSaleCash = onSaleCash;
    }

    public String getOnSaleLimit() {
        return onSaleLimit;
    }

    public void setOnSaleLimit(String onSaleLimit) {
        this.onSaleLimit = onSaleLimit;
    }
}
