/*
 * Response model whose data is a bare string; getData returns it unparsed, so any arithmetic needs
 * it parsed first.
 */
package com.dordera.yunniunet.store.mainentity;

import com.dordera.yunniunet.store.base.BaseEntity;

/**
 * Reply of getBsUDmoney: the store's D-money balance, an integer string.
 */
public class BsUDmoneyEntity extends BaseEntity {
    private static final long serialVersionUID = 1L;
    private String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
