/*
 * A selectable label chip: the name is fixed at construction and flag can change.
 */
package com.dordera.yunniunet.store.Submenu.menu.coupon.entity;

/**
 * A label chip; flag marks the selected one.
 */
public class LabelEntity {
    private String name;
    /**
     * flag starts false, so a new label is unselected until setFlag(true) is called.
     */
    private boolean flag;

    public LabelEntity(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
