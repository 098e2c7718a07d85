/*
 * Holds a store's image list: the BaseEntity fields plus a data list of BsIamgeInfo records. Each
 * record has string fields for id, owning store, image path, sort, time and state.
 * StoreImageAdapter adds a fixed host prefix to storeImgUrl, so that field holds only the path
 * part. BsIamgeInfo is an inner, non-static class, so each instance belongs to an enclosing
 * BsIamgeEntity.
 */
package com.dordera.yunniunet.store.Submenu.menu.mine.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

import java.util.List;

/**图片Entity
 */
public class BsIamgeEntity extends BaseEntity{
    private static final long serialVersionUID = 1L;
    /**
     * There is no default value, so this stays null until setData is called or it is filled some
     * other way. StoreImageAdapter needs a non-null list.
     */
    private List<BsIamgeInfo> data;

    public List<BsIamgeInfo> getData() {
        return data;
    }

    public void setData(List<BsIamgeInfo> data) {
        this.data = data;
    }

    /**图片信息
     *
     */
    public class BsIamgeInfo{
        private String id;
        private String storeId;
        private String storeImgUrl;
        /**
         * Sort, time and state are all kept as strings, and nothing in this class parses them.
         */
        private String storeImgSort;
        private String storeImgTime;
        private String storeImgState;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getStoreId() {
            return storeId;
        }

        public void setStoreId(String storeId) {
            this.storeId = storeId;
        }

        public String getStoreImgUrl() {
            return storeImgUrl;
        }

        public void setStoreImgUrl(String storeImgUrl) {
            this.storeImgUrl = storeImgUrl;
        }

        public String getStoreImgSort() {
            return storeImgSort;
        }

        public void setStoreImgSort(String storeImgSort) {
            this.storeImgSort = storeImgSort;
        }

        public String getStoreImgTime() {
            return storeImgTime;
        }

        public void setStoreImgTime(String storeImgTime) {
            this.storeImgTime = storeImgTime;
        }

        public String getStoreImgState() {
            return storeImgState;
        }

        public void setStoreImgState(String storeImgState) {
            this.storeImgState = storeImgState;
        }
    }
}
