/*
 * Response model holding BaseEntity's status and message plus a UserDefaultInfo data object.
 * WelcomeActivity.loadStoreInfo checks for status 1 and then copies storeName and storeTel from
 * data into UserPrefs; the contact name and description are carried but not read there.
 */
package com.dordera.yunniunet.store.login.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

/**
 * Reply of getBsBasicInfoById: the store's basic info.
 */
public class UserDefaultInfoEntity extends BaseEntity {
    private static final long serialVersionUID = 1L;
    /**
     * loadStoreInfo reads this field without a null check once status is 1, so a status-1 reply
     * must carry data.
     */
    private UserDefaultInfo data;

    public UserDefaultInfo getData() {
        return data;
    }

    public void setData(UserDefaultInfo data) {
        this.data = data;
    }

    /**
     * A non-static inner class tied to its enclosing entity; its fields stay null for any key the
     * reply omits.
     */
    public class UserDefaultInfo {
        private String storeName;
        private String storeTel;
        private String storeContactName;
        private String storeDescription;

        public String getStoreName() {
            return storeName;
        }

        public void setStoreName(String storeName) {
            this.storeName = storeName;
        }

        public String getStoreTel() {
            return storeTel;
        }

        public void setStoreTel(String storeTel) {
            this.storeTel = storeTel;
        }

        public String getStoreContactName() {
            return storeContactName;
        }

        public void setStoreContactName(String storeContactName) {
            this.storeContactName = storeContactName;
        }

        public String getStoreDescription() {
            return storeDescription;
        }

        public void setStoreDescription(String storeDescription) {
            this.storeDescription = storeDescription;
        }
    }
}
