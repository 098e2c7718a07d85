/*
 * Links one e-ticket item to a publishing shop and a participating shop, keeping both IDs and
 * names alongside a state, as plain string fields with getters and setters.
 */
package com.dordera.yunniunet.store.Submenu.menu.merchantmanager.entity;

public class EticketJoinedBsEntity {
	
	private static final long serialVersionUID = 1L;
	
	private String id;// ID
	private String eTicketId;// 商品ID
	/**
	 * Each name sits beside its ID, but nothing in this class keeps the two consistent; the
	 * setters change them independently.
	 */
	private String publishBsId;// 发布商铺ID
	private String publishBsName;// 发布商铺名
	private String joinedBsId;// 参与商铺ID
	private String joinedBsName;// 参与商铺名
	/**
	 * The state is a free string; this class defines no allowed values and does no checks.
	 */
	private String state;// 状态
	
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
	public String getPublishBsId() {
		return publishBsId;
	}
	public void setPublishBsId(String publishBsId) {
		this.publishBsId = publishBsId;
	}
	public String getPublishBsName() {
		return publishBsName;
	}
	public void setPublishBsName(String publishBsName) {
		this.publishBsName = publishBsName;
	}
	public String getJoinedBsId() {
		return joinedBsId;
	}
	public void setJoinedBsId(String joinedBsId) {
		this.joinedBsId = joinedBsId;
	}
	public String getJoinedBsName() {
		return joinedBsName;
	}
	public void setJoinedBsName(String joinedBsName) {
		this.joinedBsName = joinedBsName;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	
}
