/*
 * Response model holding BaseEntity's common fields plus one data object, StoresInfoData, whose
 * fields take the matching keys of the reply and are read through getters. Every value, the
 * coordinates included, stays a String: nothing here converts, checks or defaults a field, so a
 * key missing from the reply leaves its field null.
 */
package com.dordera.yunniunet.store.login.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

/**
 * Reply of getBsStoresInfo: a store application as submitted, with its review state.
 */
public class BsStoresInfoEntity extends BaseEntity {
    private static final long serialVersionUID = 1L;
    /**
     * Stays null when the reply has no data, so getData can return null.
     */
    private StoresInfoData data;

    public StoresInfoData getData() {
        return data;
    }

    public void setData(StoresInfoData data) {
        this.data = data;
    }

    /**
     * A non-static inner class, so each instance is tied to an enclosing BsStoresInfoEntity and
     * cannot be built on its own outside one.
     */
    public class StoresInfoData {
        private String id;
        /**
         * The field keeps its lowercase u, so its accessors are getuTel and setuTel.
         */
        private String uTel;
        private String licenseImgUrl;
        private String storeImgUrl;
        /**
         * Latitude and longitude are held as text with no range or format check.
         */
        private String storeLatitude;
        private String storeLongitude;
        private String storeName;
        private String storeAddress;
        private String storeProvince;
        private String storeCity;
        private String storeDistrict;
        private String inviteTelorcard;
        private String storeCategoryId;
        /**
         * Kept as the raw string from the reply; this class maps it to no outcome.
         */
        private String state;

        public String getId() {
            return id;
        }

        /**
         * Like every setter here, it stores its argument unchanged, null included.
         */
        public void setId(String id) {
            this.id = id;
        }

        public String getuTel() {
            return uTel;
        }

        public void setuTel(String uTel) {
            this.uTel = uTel;
        }

        public String getLicenseImgUrl() {
            return licenseImgUrl;
        }

        public void setLicenseImgUrl(String licenseImgUrl) {
            this.licenseImgUrl = licenseImgUrl;
        }

        public String getStoreImgUrl() {
            return storeImgUrl;
        }

        public void setStoreImgUrl(String storeImgUrl) {
            this.storeImgUrl = storeImgUrl;
        }

        public String getStoreLatitude() {
            return storeLatitude;
        }

        public void setStoreLatitude(String storeLatitude) {
            this.storeLatitude = storeLatitude;
        }

        public String getStoreLongitude() {
            return storeLongitude;
        }

        public void setStoreLongitude(String storeLongitude) {
            this.storeLongitude = storeLongitude;
        }

        public String getStoreName() {
            return storeName;
        }

        public void setStoreName(String storeName) {
            this.storeName = storeName;
        }

        public String getStoreAddress() {
            return storeAddress;
        }

        public void setStoreAddress(String storeAddress) {
            this.storeAddress = storeAddress;
        }

        public String getStoreProvince() {
            return storeProvince;
        }

        public void setStoreProvince(String storeProvince) {
            this.storeProvince = storeProvince;
        }

        public String getStoreCity() {
            return storeCity;
        }

        public void setStoreCity(String storeCity) {
            this.storeCity = storeCity;
        }

        public String getStoreDistrict() {
            return storeDistrict;
        }

        public void setStoreDistrict(String storeDistrict) {
            this.storeDistrict = storeDistrict;
        }

        public String getInviteTelorcard() {
            return inviteTelorcard;
        }

        public void setInviteTelorcard(String inviteTelorcard) {
            this.inviteTelorcard = inviteTelorcard;
        }

        public String getStoreCategoryId() {
            return storeCategoryId;
        }

        public void setStoreCategoryId(String storeCategoryId) {
            this.storeCategoryId = storeCategoryId;
        }

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }
    }
}
