/*
 * Request model with setters only, so no code in this class reads its fields; whatever serializes
 * it into the POST map reads them. A caller sets the fields it knows, and every field left unset
 * stays null. All values, coordinates and the give scale included, are strings taken without
 * checking or conversion.
 */
package com.dordera.yunniunet.store.shopregister.entity;

/**
 * A store application (a new store or a branch), sent in the POST map under the key
 * "bsApplicationInfoRecord".
 */
public class BsApplicationInfoRecordEntity {
    /**
     * Both id and parentId exist, and the class does not enforce which of them a caller sets.
     */
    private String id;
    private String parentId;
    private String uid;
    /**
     * The field keeps its lowercase u, so its setter is setuTel.
     */
    private String uTel;
    private String storeName;
    private String storeCategoryId;
    private String inviteTelorcard;
    /**
     * Coordinates are held as text and stored without any range check.
     */
    private String storeLatitude;
    private String storeLongitude;
    private String storeAddress;
    private String storeProvince;
    private String storeCity;
    private String storeDistrict;
    /**
     * Image fields hold the URL strings as given.
     */
    private String licenseImgUrl;
    private String storeImgUrl;
    /**
     * Held as a string, with no format or range checked here.
     */
    private String storeGiveScale;
    private String storeContactName;
    private String storeTel;

    /**
     * Every setter stores its argument unchanged, null included, and returns void, so calls cannot
     * be chained.
     */
    public void setId(String id) {
        this.id = id;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setuTel(String uTel) {
        this.uTel = uTel;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public void setStoreCategoryId(String storeCategoryId) {
        this.storeCategoryId = storeCategoryId;
    }

    public void setInviteTelorcard(String inviteTelorcard) {
        this.inviteTelorcard = inviteTelorcard;
    }

    public void setStoreLatitude(String storeLatitude) {
        this.storeLatitude = storeLatitude;
    }

    public void setStoreLongitude(String storeLongitude) {
        this.storeLongitude = storeLongitude;
    }

    public void setStoreAddress(String storeAddress) {
        this.storeAddress = storeAddress;
    }

    public void setStoreProvince(String storeProvince) {
        this.storeProvince = storeProvince;
    }

    public void setStoreCity(String storeCity) {
        this.storeCity = storeCity;
    }

    public void setStoreDistrict(String storeDistrict) {
        this.storeDistrict = storeDistrict;
    }

    public void setLicenseImgUrl(String licenseImgUrl) {
        this.licenseImgUrl = licenseImgUrl;
    }

    public void setStoreImgUrl(String storeImgUrl) {
        this.storeImgUrl = storeImgUrl;
    }

    public void setStoreGiveScale(String storeGiveScale) {
        this.storeGiveScale = storeGiveScale;
    }

    public void setStoreContactName(String storeContactName) {
        this.storeContactName = storeContactName;
    }

    public void setStoreTel(String storeTel) {
        this.storeTel = storeTel;
    }
}
