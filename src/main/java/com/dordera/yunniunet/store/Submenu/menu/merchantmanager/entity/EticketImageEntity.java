/*
 * Holds one image record tied to an e-ticket item and a shop, as plain string fields with getters
 * and setters and no logic of its own.
 */
package com.dordera.yunniunet.store.Submenu.menu.merchantmanager.entity;

public class EticketImageEntity {
	
	private static final long serialVersionUID = 1L;
	
	private String id;// ID
	private String eTicketId;// 商品ID
	private String imgUrl;// 图片路径
	/**
	 * Kept as a String, so images must be parsed before sorting by this order, since as text "10"
	 * sorts before "2".
	 */
	private String imgSort;// 图片顺序
	private String imgState;// 图片状态
	private String bsId;// 商铺ID
	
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
