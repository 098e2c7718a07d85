/*
 * Describes a paged result whose rows are ReceiveDmoneyCustomer records. The outer entity adds one
 * data field to whatever BaseEntity holds. That field holds a PageInfo, which carries the paging
 * counters and the list of rows. No values are computed anywhere; everything passes through plain
 * getters and setters unchanged. Every counter and amount is kept as a String, so callers must
 * parse it before doing arithmetic and must expect null when a field was never set.
 */
package com.dordera.yunniunet.store.Submenu.menu.customer.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

import java.util.List;

public class DmoneyTransferToUserRecordsEntity extends BaseEntity {

	/**
	 * Explicit version ID, so Java serialization compares this value rather than one computed from
	 * the class shape.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Stays null until setData is called; nothing in this class creates it.
	 */
	private PageInfo data;

	public PageInfo getData() {
		return data;
	}

	public void setData(PageInfo data) {
		this.data = data;
	}

	/**
	 * Non-static inner class, so each PageInfo keeps a reference to its enclosing entity. Creating
	 * one by hand needs an outer instance, e.g. entity.new PageInfo().
	 */
	public class PageInfo {
		private String pageNo;
		private String pageSize;
		private String totalRecord;
		private String totalPage;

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
		 * Rows of the current page only. Nothing here checks the list against pageSize or
		 * totalRecord, so it may be null, empty or of any length.
		 */
		private List<ReceiveDmoneyCustomer> dataList;

		public List<ReceiveDmoneyCustomer> getDataList() {
			return dataList;
		}

		public void setDataList(List<ReceiveDmoneyCustomer> dataList) {
			this.dataList = dataList;
		}

		/**
		 * Also a non-static inner class, bound to a PageInfo instance in the same way; each object
		 * is one entry of dataList.
		 */
		public class ReceiveDmoneyCustomer {
			private String transferToUserDmoneyTotal;
			private String uCardType;
			private String uCard;
			private String uTel;
			private String uNickName;
			private String userTel;
			private String transferToUsersFrequency;
			private String count;
			private String sumAmoney;




			public String getUserTel() {
				return userTel;
			}

			public void setUserTel(String userTel) {
				this.userTel = userTel;
			}

			public String getSumAmoney() {
				return sumAmoney;
			}

			public void setSumAmoney(String sumAmoney) {
				this.sumAmoney = sumAmoney;
			}

			public String getCount() {
				return count;
			}

			public void setCount(String count) {
				this.count = count;
			}

			/**
			 * The lower-case letter after get/set is kept, so JavaBeans introspection derives the
			 * property name uCard, which matches the field; the other u-prefixed accessors follow
			 * the same pattern.
			 */
			public String getuCard() {
				return uCard;
			}

			public void setuCard(String uCard) {
				this.uCard = uCard;
			}

			public String getuTel() {
				return uTel;
			}

			public void setuTel(String uTel) {
				this.uTel = uTel;
			}

			public String getuNickName() {
				return uNickName;
			}

			public void setuNickName(String uNickName) {
				this.uNickName = uNickName;
			}

			public String getTransferToUsersFrequency() {
				return transferToUsersFrequency;
			}

			public void setTransferToUsersFrequency(String transferToUsersFrequency) {
				this.transferToUsersFrequency = transferToUsersFrequency;
			}

			public String getTransferToUserDmoneyTotal() {
				return transferToUserDmoneyTotal;
			}

			public void setTransferToUserDmoneyTotal(String transferToUserDmoneyTotal) {
				this.transferToUserDmoneyTotal = transferToUserDmoneyTotal;
			}

			public String getuCardType() {
				return uCardType;
			}

			public void setuCardType(String uCardType) {
				this.uCardType = uCardType;
			}
		}

	}
}
