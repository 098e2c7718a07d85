/*
 * Holds the detail part of a coupon: description, consumption date range, issue count, booking and
 * flash-sale flags, receiving business, usage limits and original prices, all as strings with
 * getters and setters. Together with ETicketInfo, which holds the basic record, it forms part of
 * the payload in MealCouponEditCouponEntity.
 */
package com.dordera.yunniunet.store.Submenu.menu.coupon.entity;

public class ETicketInfoDetail {
    private String eTicketId;//优惠券ID
    private String eTicketComment;//券说明
    private String consumeBegin;//消费劵开始消费日期
    private String consumeEnd;//消费劵结束消费日期
    /**
     * The issue count is stored as text, so it must be parsed before any arithmetic.
     */
    private String saleCount;//发卷量
    /**
     * Both flags are strings, and the values they can take are not defined in this class.
     */
    private String appointmentFlg;//是否预约
    private String secKillFlg;//是否秒杀
    private String bsId;//领取机构
    private String restrictComment;//使用限制说明
    /**
     * Original price in coin and in cash, held beside the face prices kept in ETicketInfo.
     */
    private String originalMoney;//原币
    private String originalCash;//原价人民币

    public String getOriginalMoney() {
        return originalMoney;
    }

    public void setOriginalMoney(String originalMoney) {
        this.originalMoney = originalMoney;
    }

    public String geteTicketId() {
        return eTicketId;
    }

    public void seteTicketId(String eTicketId) {
        this.eTicketId = eTicketId;
    }

    public String geteTicketComment() {
        return eTicketComment;
    }

    public void seteTicketComment(String eTicketComment) {
        this.eTicketComment = eTicketComment;
    }

    public String getOriginalCash() {
        return originalCash;
    }

    public void setOriginalCash(String originalCash) {
        this.originalCash = originalCash;
    }

    public String getConsumeBegin() {
        return consumeBegin;
    }

    public void setConsumeBegin(String consumeBegin) {
        this.consumeBegin = consumeBegin;
    }

    public String getConsumeEnd() {
        return consumeEnd;
    }

    public void setConsumeEnd(String consumeEnd) {
        this.consumeEnd = consumeEnd;
    }

    public String getSaleCount() {
        return saleCount;
    }

    public void setSaleCount(String saleCount) {
        this.saleCount = saleCount;
    }

    public String getAppointmentFlg() {
        return appointmentFlg;
    }

    public void setAppointmentFlg(String appointmentFlg) {
        this.appointmentFlg = appointmentFlg;
    }

    public String getSecKillFlg() {
        return secKillFlg;
    }

    public void setSecKillFlg(String secKillFlg) {
        this.secKillFlg = secKillFlg;
    }

    public String getBsId() {
        return bsId;
    }

    public void setBsId(String bsId) {
        this.bsId = bsId;
    }

    public String getRestrictComment() {
        return restrictComment;
    }

    public void setRestrictComment(String restrictComment) {
        this.restrictComment = restrictComment;
    }
}
