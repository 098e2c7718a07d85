/*
 * Holds the reply for a single employee, reusing the list row class as its payload so both shapes
 * stay the same.
 */
package com.dordera.yunniunet.store.Submenu.menu.mine.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

/**
 * Reply of selectEmployeeById: one employee, in the same shape as a list entry.
 */
public class EmployeeInfoEntity extends BaseEntity {
    private static final long serialVersionUID = 1L;
    /**
     * A null data means the reply carried no employee.
     */
    private EmployeeEntity.EmployeeData.EmployeeInfo data;

    public EmployeeEntity.EmployeeData.EmployeeInfo getData() {
        return data;
    }

    public void setData(EmployeeEntity.EmployeeData.EmployeeInfo data) {
        this.data = data;
    }
}
