/*
 * Holds a paged order list as parsed from a response: BsOrdersEntity wraps one PageInfo, which
 * carries the paging counters and a list of OrderRecords rows. Every value, counts and amounts
 * included, is kept as a String, so callers must parse numbers themselves and handle null or empty
 * text.
 */
package com.dordera.yunniunet.store.Submenu.menu.allorder.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

import java.util.List;

/**
 * Adds only the data payload to what BaseEntity already holds; data stays null until set, so
 * callers should check it before reading the page.
 */
public class BsOrdersEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;
	private PageInfo data;

	public PageInfo getData() {
		return data;
	}

	public void setData(PageInfo data) {
		this.data = data;
	}

	/**
	 * Declared as a non-static inner class, so each PageInfo is tied to an enclosing
	 * BsOrdersEntity instance and cannot be created without one.
	 */
	public class PageInfo{
		/**
		 * Paging counters arrive as text; for example a totalPage of "3" must go through
		 * Integer.parseInt before it can be compared with a page number, and an empty value has no
		 * numeric meaning.
		 */
		private String pageNo;
		private String pageSize;
		private String totalRecord;
		private String totalPage;


        public List<OrderRecords> getDataList() {
			return dataList;
		}

		public void setDataList(List<OrderRecords> dataList) {
			this.dataList = dataList;
		}

		/**
		 * Holds only the rows of the current page; it is null until set, and an empty list means
		 * the page had no orders.
		 */
		private List<OrderRecords> dataList;

		public String getPageNo() {
			return pageNo;
		}

		public void setPageNo(String pageNo) {
			this.pageNo = pageNo;
		}
		public String getPageSize() {
			return pageSize;
		}
		public void setPageSize(String pageSize) {
			this.pageSize = pageSize;
		}
		public String getTotalRecord() {
			return totalRecord;
		}
		public void setTotalRecord(String totalRecord) {
			this.totalRecord = totalRecord;
		}
		public String getTotalPage() {
			return totalPage;
		}
		public void setTotalPage(String totalPage) {
			this.totalPage = totalPage;
		}
		/**
		 * Also a non-static inner class, nested in PageInfo, so a row can only exist alongside a
		 * PageInfo instance.
		 */
		public class OrderRecords{
			private String orderId;
			private String orderCode; // 订单编号
			private String orderTime;
			private String uTel; // 会员电话
			private String status; // 状态

			private String orderCash;//订单金额
			/**
			 * Money fields are plain text like the counters; nothing here checks their format or
			 * keeps them consistent with one another.
			 */
			private String orderAmoney;
			private String orderDmoney;//赠D
			private String eTicketId;
			private String eTicketName;
			private String priceDmoney;
			private String priceAmoney;
			private String eTicketNum;
			private String priceCash;

			public String getOrderCash() {//订单金额
				return orderCash;
			}

			public void setOrderCash(String orderCash) {
				this.orderCash = orderCash;
			}

			public String getOrderAmoney() {
				return orderAmoney;
			}
	     	public void setOrderAmoney(String orderAmoney) {
				this.orderAmoney = orderAmoney;
			}
			public String getOrderDmoney() {
				return orderDmoney;
			}
			public void setOrderDmoney(String orderDmoney) {
				this.orderDmoney = orderDmoney;
			}


			public String getOrderId() {
				return orderId;
			}

			public void setOrderId(String orderId) {
				this.orderId = orderId;
			}

			public String geteTicketId() {
				return eTicketId;
			}

			public void seteTicketId(String eTicketId) {
				this.eTicketId = eTicketId;
			}

			public String geteTicketName() {
				return eTicketName;
			}

			public void seteTicketName(String eTicketName) {
				this.eTicketName = eTicketName;
			}

			public String getPriceDmoney() {
				return priceDmoney;
			}

			public void setPriceDmoney(String priceDmoney) {
				this.priceDmoney = priceDmoney;
			}

			public String getPriceAmoney() {
				return priceAmoney;
			}

			public void setPriceAmoney(String priceAmoney) {
				this.priceAmoney = priceAmoney;
			}

			public String geteTicketNum() {
				return eTicketNum;
			}

			public void seteTicketNum(String eTicketNum) {
				this.eTicketNum = eTicketNum;
			}

			public String getPriceCash() {
				return priceCash;
			}

			public void setPriceCash(String priceCash) {
				this.priceCash = priceCash;
			}

			public String getOrderCode() {
				return orderCode;
			}

			public void setOrderCode(String orderCode) {
				this.orderCode = orderCode;
			}

			public String getOrderTime() {
				return orderTime;
			}

			public void setOrderTime(String orderTime) {
				this.orderTime = orderTime;
			}

			public String getuTel() {
				return uTel;
			}

			public void setuTel(String uTel) {
				this.uTel = uTel;
			}

			public String getStatus() {
				return status;
			}

			public void setStatus(String status) {
				this.status = status;
			}
		}
	}
}
