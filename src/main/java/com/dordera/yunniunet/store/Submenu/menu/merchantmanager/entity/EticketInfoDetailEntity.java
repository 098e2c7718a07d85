/*
 * Carries the detail fields of one e-ticket item as plain strings behind getters and setters:
 * description, original prices, usage window, usage notes, shop, flags and sales count. It does no
 * validation or conversion.
 */
package com.dordera.yunniunet.store.Submenu.menu.merchantmanager.entity;

public class EticketInfoDetailEntity {
	
	private static final long serialVersionUID = 1L;
	
	private String eTicketId;// 商品ID
	private String eTicketComment;// 商品说明
	/**
	 * Both original prices are strings, so any comparison or sum needs parsing first, and nothing
	 * here checks that they are numeric.
	 */
	private String originalMoney;// 商品原价D币
	private String originalCash;// 商品原价cash
	/**
	 * Begin and end times are unparsed strings, so nothing here ensures the begin comes before the
	 * end; callers must compare them after parsing.
	 */
	private String consumeBegin;// 开始时间
	private String restrictComment;//使用说明
	private String bsId;// 商铺ID
	/**
	 * Flag values are free strings; this class neither defines nor checks which values are
	 * allowed.
	 */
	private String secKillFlg;// 是否秒杀品
	private String consumeEnd; // 结束时间
	/**
	 * Stored as text like every other field, so a count such as "12" must be parsed before
	 * arithmetic.
	 */
	private String saleCount;//销售份数
	private String appointmentFlg;//是否需要预约
	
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
	public String getOriginalMoney() {
		return originalMoney;
	}
	public void setOriginalMoney(String originalMoney) {
		this.originalMoney = originalMoney;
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
	public String getRestrictComment() {
		return restrictComment;
	}
	public void setRestrictComment(String restrictComment) {
		this.restrictComment = restrictComment;
	}
	public String getBsId() {
		return bsId;
	}
	public void setBsId(String bsId) {
		this.bsId = bsId;
	}
	public String getSecKillFlg() {
		return secKillFlg;
	}
	public void setSecKillFlg(String secKillFlg) {
		this.secKillFlg = secKillFlg;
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
	
	
}
