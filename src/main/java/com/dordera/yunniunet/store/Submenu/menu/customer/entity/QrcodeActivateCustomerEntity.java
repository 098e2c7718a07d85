/*
 * Describes a paged result of QrcodeActivateCustomer rows, laid out the same way as the
 * transfer-records entity. The data field holds one PageInfo, which carries the paging counters
 * and dataList. Nothing is computed here; values go in and out through plain accessors, all as
 * Strings that stay null until they are set.
 */
package com.dordera.yunniunet.store.Submenu.menu.customer.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

import java.util.List;

public class QrcodeActivateCustomerEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;
	private PageInfo data;

	public PageInfo getData() {
		return data;
	}

	public void setData(PageInfo data) {
		this.data = data;
	}

	/**
	 * Non-static inner class, so an instance needs an enclosing QrcodeActivateCustomerEntity, e.g.
	 * entity.new PageInfo().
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
		 * Null until setDataList is called; an empty page is whatever list the caller supplies.
		 */
		private List<QrcodeActivateCustomer> dataList;

		public List<QrcodeActivateCustomer> getDataList() {
			return dataList;
		}

		public void setDataList(List<QrcodeActivateCustomer> dataList) {
			this.dataList = dataList;
		}

		/**
		 * Row type nested inside PageInfo; each instance is bound to the PageInfo object that
		 * created it.
		 */
		public class QrcodeActivateCustomer {
			private String uName;
			private String uCard;
			private String uTel;
			/**
			 * Kept as raw text; no date parsing or format check happens in this class.
			 */
			private String inviteTime;
			private String userTel;
			private String sumAmoney;
			private String count;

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
			 * The lower-case letter after get keeps the bean property name as uName, matching the
			 * field.
			 */
			public String getuName() {
				return uName;
			}

			public void setuName(String uName) {
				this.uName = uName;
			}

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

			public String getInviteTime() {
				return inviteTime;
			}

			public void setInviteTime(String inviteTime) {
				this.inviteTime = inviteTime;
			}

		}

	}
}
