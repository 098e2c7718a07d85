/*
 * Holds a server reply whose data is a list of id and category-name pairs. The list and the pairs
 * are read and written only through plain getters and setters, on top of BaseEntity.
 */
package com.dordera.yunniunet.store.shopregister.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

import java.util.List;

/**
 * Reply of getBsStoreCategories and getETicketTypeMap: a list of categories.
 */
public class ETicketTypeMapEntity extends BaseEntity {
    private static final long serialVersionUID = 1L;
    private List<ETicketTypeMap> data;

    public List<ETicketTypeMap> getData() {
        return data;
    }

    public void setData(List<ETicketTypeMap> data) {
        this.data = data;
    }

    /**
     * It is declared without static, so Java code can only create one through an enclosing
     * ETicketTypeMapEntity instance.
     */
    public class ETicketTypeMap {
        private String id;
        private String categoryName;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public void setCategoryName(String categoryName) {
            this.categoryName = categoryName;
        }
    }
}
