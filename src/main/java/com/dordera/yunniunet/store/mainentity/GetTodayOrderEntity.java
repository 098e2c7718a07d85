/*
 * Response model whose data is a bare string returned unparsed. A value of "1250" fen is 12.50
 * yuan.
 */
package com.dordera.yunniunet.store.mainentity;

import com.dordera.yunniunet.store.base.BaseEntity;

/**
 * Reply of getTotalIncome: today's income in fen, as a string.
 */
public class GetTodayOrderEntity extends BaseEntity {
    private static final long serialVersionUID = 1L;
    private String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
