/*
 * Holds the result of one lookup: a single SearchPayRecordData with userTel, count, sumAmoney and
 * inviteTime, plus a list of PayRecord entries, each an orderTime and payAmoney pair. All values
 * are Strings passed through unchanged. No total or count is derived from payRecords here, so
 * sumAmoney and count are only as consistent with the list as the data that was set.
 */
package com.dordera.yunniunet.store.Submenu.menu.customer.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

import java.util.List;

/**
 * 说明：查找二维码激活用户的充值消费记录
 */
public class SearchPayRecordEntity extends BaseEntity {
	private SearchPayRecordData data;
	public SearchPayRecordData getData() {
		return data;
	}

	public void setData(SearchPayRecordData data) {
		this.data = data;
	}
	/**
	 * Non-static inner class; creating one by hand needs an outer instance, e.g. entity.new
	 * SearchPayRecordData().
	 */
	public class SearchPayRecordData{
	       private String userTel ;
		   private String count;
		   private String sumAmoney;
		   private String inviteTime ;
		   private List<PayRecord> payRecords;

		public String getCount() {
			return count;
		}

		public void setCount(String count) {
			this.count = count;
		}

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

		public String getInviteTime() {
			return inviteTime;
		}

		public void setInviteTime(String inviteTime) {
			this.inviteTime = inviteTime;
		}

		public List<PayRecord> getPayRecords() {
			return payRecords;
		}

		public void setPayRecords(List<PayRecord> payRecords) {
			this.payRecords = payRecords;
		}

		/**
		 * Nested one level deeper, so each PayRecord is bound to a SearchPayRecordData instance.
		 */
		public class PayRecord{

			private String orderTime;
			private String payAmoney;

			public String getOrderTime() {
				return orderTime;
			}

			public void setOrderTime(String orderTime) {
				this.orderTime = orderTime;
			}

			public String getPayAmoney() {
				return payAmoney;
			}

			public void setPayAmoney(String payAmoney) {
				this.payAmoney = payAmoney;
			}

		}





	}




}
