/*
 * Holds one coupon image record as plain string fields with getters and setters; the two
 * constructors differ only in whether imgUrl is filled in.
 */
package com.dordera.yunniunet.store.Submenu.menu.coupon.entity;

public class ETicketImage {
    private String id;
    private String eTicketId;
    private String imgUrl;
    private String imgSort;
    private String imgState;
    private String bsId;

    /**
     * Sets only imgUrl and leaves id, eTicketId, imgSort, imgState and bsId null, which lets an
     * image entry be built from a URL alone.
     */
    public ETicketImage(String imgUrl){
        this.imgUrl = imgUrl;
    }

    /**
     * Leaves every field null, for code that fills the fields afterwards through the setters.
     */
    public ETicketImage(){

    }
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String geteTicketId() {
        return eTicketId;
    }

    public void seteTicketId(String eTicketId) {
        this.eTicketId = eTicketId;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getImgSort() {
        return imgSort;
    }

    public void setImgSort(String imgSort) {
        this.imgSort = imgSort;
    }

    public String getImgState() {
        return imgState;
    }

    public void setImgState(String imgState) {
        this.imgState = imgState;
    }

    public String getBsId() {
        return bsId;
    }

    public void setBsId(String bsId) {
        this.bsId = bsId;
    }
}
