/*
 * Data model for a paged response of income detail records. The data field holds a PageInfo with
 * page number, page size, total records and total pages, plus a list of DetailRecords. Each record
 * has a ticket name, three price amounts, an income value, a verification time, the verifying
 * business and operator names, an order code and a phone number. Every value, counts and amounts
 * alike, is a String, so callers must parse it before doing arithmetic or comparing values.
 * PageInfo and DetailRecords are non-static inner classes, so an instance can only be created
 * through an enclosing instance.
 */
package com.dordera.yunniunet.store.Submenu.menu.mybank.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

import java.util.List;

public class BsIncomeDetailRecordsEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;
	private PageInfo data;

	public PageInfo getData() {
		return data;
	}

	public void setData(PageInfo data) {
		this.data = data;
	}

	public class PageInfo {
		/**
		 * Paging counters are kept as text. Comparing "10" with "9" as strings orders them
		 * wrongly, so parse them first.
		 */
		private String pageNo;
		private String pageSize;
		private String totalRecord;
		private String totalPage;
		/**
		 * Stays null until set, so callers should check it before iterating.
		 */
		private List<DetailRecords> dataList;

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

		public List<DetailRecords> getDataList() {
			return dataList;
		}

		public void setDataList(List<DetailRecords> dataList) {
			this.dataList = dataList;
		}

		/**
		 * A single verified-income line. No field is checked, so any of them may be null.
		 */
		public class DetailRecords {
			private String eTicketName;
			private String priceDMoney;
			private String priceCash;
			private String verifyTime;
			private String uTel;
			private String verifyBsName;
			private String verifyOperatorName;
			private String orderCode;
			private String priceAMoney;
			private String income;

			public String getIncome() {
				return income;
			}

			public void setIncome(String income) {
				this.income = income;
			}

			/**
			 * The accessor keeps the field's lower-case first letter after get, as geteTicketName
			 * does.
			 */
			public String getuTel() {
				return uTel;
			}

			public void setuTel(String uTel) {
				this.uTel = uTel;
			}

			public String getVerifyTime() {
				return verifyTime;
			}

			public void setVerifyTime(String verifyTime) {
				this.verifyTime = verifyTime;
			}

			public String getVerifyBsName() {
				return verifyBsName;
			}

			public void setVerifyBsName(String verifyBsName) {
				this.verifyBsName = verifyBsName;
			}

			public String getVerifyOperatorName() {
				return verifyOperatorName;
			}

			public void setVerifyOperatorName(String verifyOperatorName) {
				this.verifyOperatorName = verifyOperatorName;
			}

			public String getOrderCode() {
				return orderCode;
			}

			public void setOrderCode(String orderCode) {
				this.orderCode = orderCode;
			}

			public String getPriceDMoney() {
				return priceDMoney;
			}

			public void setPriceDMoney(String priceDMoney) {
				this.priceDMoney = priceDMoney;
			}

			public String getPriceCash() {
				return priceCash;
			}

			public void setPriceCash(String priceCash) {
				this.priceCash = priceCash;
			}

			public String getPriceAMoney() {
				return priceAMoney;
			}

			public void setPriceAMoney(String priceAMoney) {
				this.priceAMoney = priceAMoney;
			}

			public String geteTicketName() {
				return eTicketName;
			}

			public void seteTicketName(String eTicketName) {
				this.eTicketName = eTicketName;
			}
		}
	}
}
