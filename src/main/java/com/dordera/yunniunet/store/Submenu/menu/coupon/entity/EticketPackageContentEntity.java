/*
 * A mutable holder for one item in a package coupon's contents: name, label, quantity, price and
 * list position, all strings.
 */
package com.dordera.yunniunet.store.Submenu.menu.coupon.entity;

/**
 * One item of a package coupon's contents; sort is its place in the list, from 0.
 */
public class EticketPackageContentEntity {
    private String name;
    private String label;
    /**
     * num and price are strings; parse them before multiplying for a line total.
     */
    private String num;
    private String price;
    /**
     * sort has only a setter, so it can be written but not read through this class. For the third
     * item in a list it is "2".
     */
    private String sort;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }
}
