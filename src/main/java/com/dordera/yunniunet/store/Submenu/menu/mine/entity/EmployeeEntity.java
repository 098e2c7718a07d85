/*
 * Holds one reply page of the store's employees. EmployeeData gives an int totalPage and a list of
 * EmployeeInfo rows with id, code and name. Both nested classes are static and Serializable, so a
 * single row or a whole page can travel in an intent. EmployeeInfoEntity reuses EmployeeInfo as
 * its payload.
 */
package com.dordera.yunniunet.store.Submenu.menu.mine.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of selectEmployeeByKeyShard: one page of the store's employees.
 * The nested classes are static, so an EmployeeInfo put in an intent carries no enclosing objects.
 */
public class EmployeeEntity extends BaseEntity {
    private static final long serialVersionUID = 1L;
    private EmployeeData data;

    public EmployeeData getData() {
        return data;
    }

    public void setData(EmployeeData data) {
        this.data = data;
    }

    public static class EmployeeData implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * totalPage is an int here, so the JSON value must be numeric or parse as a number; other
         * replies use strings.
         */
        private int totalPage;
        private List<EmployeeInfo> dataList;

        public int getTotalPage() {
            return totalPage;
        }

        public void setTotalPage(int totalPage) {
            this.totalPage = totalPage;
        }

        public List<EmployeeInfo> getDataList() {
            return dataList;
        }

        public void setDataList(List<EmployeeInfo> dataList) {
            this.dataList = dataList;
        }

        /**
         * Reused as the payload of EmployeeInfoEntity, so a field added here appears in both
         * replies.
         */
        public static class EmployeeInfo implements Serializable {
            private static final long serialVersionUID = 1L;
            /**
             * id identifies the employee record; employeeCode is a separate field as sent.
             */
            private String id;
            private String employeeCode;
            private String employeeName;

            public String getId() {
                return id;
            }

            public void setId(String id) {
                this.id = id;
            }

            public String getEmployeeCode() {
                return employeeCode;
            }

            public void setEmployeeCode(String employeeCode) {
                this.employeeCode = employeeCode;
            }

            public String getEmployeeName() {
                return employeeName;
            }

            public void setEmployeeName(String employeeName) {
                this.employeeName = employeeName;
            }
        }
    }
}
