/*
 * Entity on top of BaseEntity holding one ListData payload, an empty inner class, behind a getter
 * and setter.
 */
package com.dordera.yunniunet.store.base;

public class BaseListEntity<T> extends BaseEntity {

    private ListData data;

    public class ListData {
    }

    public ListData getData() {
        return data;
    }

    public void setData(ListData data) {

        this.data = data;
    }
}
