/*
 * Holds one reply page of an owner's branch stores. data wraps the row list with totalRecord and
 * totalPage. Each BranchInfo row gives a branch's id, review state, name, address, image path and
 * income as strings.
 */
package com.dordera.yunniunet.store.Submenu.menu.branchesmanager.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

import java.util.List;

/**
 * Reply of getBranchList and getBranchIncomeList: one page of an owner's branch stores.
 */
public class BranchInfoEntity extends BaseEntity {
    private static final long serialVersionUID = 1L;
    private DataInfo data;

    public DataInfo getData() {
        return data;
    }

    /**
     * Both nested classes are static, so they can be created without an outer entity instance.
     */
    public static class DataInfo {
        private List<BranchInfo> dataList;
        private String totalRecord;//总条数
        /**
         * totalRecord and totalPage are strings and must be parsed to compare with a page number.
         */
        private String totalPage;//总页数

        public List<BranchInfo> getDataList() {
            return dataList;
        }

        public String getTotalRecord() {
            return totalRecord;
        }

        public String getTotalPage() {
            return totalPage;
        }

        public static class BranchInfo {
            private String bsId;//子店ID
            /**
             * The review state is a string code; compare it as text.
             */
            private String state;//审核状态
            private String storeName;
            private String storeAddress;
            private String storeImgUrl;
            /**
             * Income is an integer fen string; "150" means 1.50 yuan.
             */
            private String totalIncome;//收益(分)

            public String getBsId() {
                return bsId;
            }

            public String getState() {
                return state;
            }

            public String getStoreName() {
                return storeName;
            }

            public String getStoreAddress() {
                return storeAddress;
            }

            public String getStoreImgUrl() {
                return storeImgUrl;
            }

            public String getTotalIncome() {
                return totalIncome;
            }
        }
    }
}
