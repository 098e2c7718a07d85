/*
 * A reply whose payload is one string in data, read and written through a plain getter and setter.
 */
package com.dordera.yunniunet.store.Submenu.menu.allorder.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

/**
 * Reply whose data is a single string: a total in fen, a count, a phone number or a message,
 * depending on the call.
 */
public class OrderEntity extends BaseEntity {
    private static final long serialVersionUID = 1L;
    private String data;

    public String getData() {
        return data;
    }

    /**
     * Unlike most replies here, data has a setter, so a reply object can be filled by hand.
     */
    public void setData(String data) {
        this.data = data;
    }
}
