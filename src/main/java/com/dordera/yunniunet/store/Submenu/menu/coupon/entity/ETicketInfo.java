/*
 * Carries a coupon's basic record, entirely as strings: code, name, type, owning business, payment
 * type, three face prices, the online window, the state, and creator and updater details. Prices
 * and times are kept as text, so any arithmetic or date comparison needs parsing by the caller.
 * The state codes listed on its field are the same codes that MealCouponAdapter and
 * MyCouponAdapter turn into status labels.
 */
package com.dordera.yunniunet.store.Submenu.menu.coupon.entity;

public class ETicketInfo {
    private String id;
    private String eTicketCode;//券编码
    private String eTicketName;//券名称
    private String eTicketType;//券类别
    private String bsId;//所属企业ID
    private String bsName;//所属企业名称
    private String payType;//支付方式
    private String priceAmoney;//卷面价(币)
    private String priceDmoney;//卷面价(豆)
    /**
     * Cash face value kept as text, so it has to be parsed before it is used as an amount.
     */
    private String priceCash;//卷面价人民币(数字)
    /**
     * The start and end of the online window are plain strings; nothing in this class checks their
     * format or that begin comes before end.
     */
    private String onlineBegin;//上线开始时间
    private String onlineEnd;//上线结束时间
    /**
     * Stored as a string, not a number, so it is compared by string value, as the adapters do with
     * switch cases "1" to "6" and TextUtils.equals.
     */
    private String state;//券状态(1.待审核 2.审核中 3.审核未通过 4.等待再审核 5.已上线 6.已下线)
    private String createUid;//创建人ID
    private String createUsername;//创建人
    private String createTime;//创建时间
    private String updateUid;//修改人ID
    private String updateUsername;//修改人
    private String updateTime;//修改时间
    private String eTicketMode;

    /**
     * This setter comes before the other accessors, and its matching getter geteTicketMode comes
     * further down.
     */
    public void seteTicketMode(String eTicketMode) {
        this.eTicketMode = eTicketMode;
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String geteTicketCode() {
        return eTicketCode;
    }

    public void seteTicketCode(String eTicketCode) {
        this.eTicketCode = eTicketCode;
    }

    public String geteTicketName() {
        return eTicketName;
    }

    public void seteTicketName(String eTicketName) {
        this.eTicketName = eTicketName;
    }

    public String geteTicketType() {
        return eTicketType;
    }

    public void seteTicketType(String eTicketType) {
        this.eTicketType = eTicketType;
    }

    public String getBsId() {
        return bsId;
    }

    public void setBsId(String bsId) {
        this.bsId = bsId;
    }

    public String getBsName() {
        return bsName;
    }

    public void setBsName(String bsName) {
        this.bsName = bsName;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getPriceDmoney() {
        return priceDmoney;
    }

    public void setPriceDmoney(String priceDmoney) {
        this.priceDmoney = priceDmoney;
    }

    public String getPriceCash() {
        return priceCash;
    }

    public void setPriceCash(String priceCash) {
        this.priceCash = priceCash;
    }

    public String getOnlineBegin() {
        return onlineBegin;
    }

    public void setOnlineBegin(String onlineBegin) {
        this.onlineBegin = onlineBegin;
    }

    public String getOnlineEnd() {
        return onlineEnd;
    }

    public void setOnlineEnd(String onlineEnd) {
        this.onlineEnd = onlineEnd;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCreateUid() {
        return createUid;
    }

    public void setCreateUid(String createUid) {
        this.createUid = createUid;
    }

    public String getCreateUsername() {
        return createUsername;
    }

    public void setCreateUsername(String createUsername) {
        this.createUsername = createUsername;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUpdateUid() {
        return updateUid;
    }

    public void setUpdateUid(String updateUid) {
        this.updateUid = updateUid;
    }

    public String getUpdateUsername() {
        return updateUsername;
    }

    public void setUpdateUsername(String updateUsername) {
        this.updateUsername = updateUsername;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String geteTicketMode() {
        return eTicketMode;
    }

    public String getPriceAmoney() {
        return priceAmoney;
    }

    public void setPriceAmoney(String priceAmoney) {
        this.priceAmoney = priceAmoney;
    }
}
