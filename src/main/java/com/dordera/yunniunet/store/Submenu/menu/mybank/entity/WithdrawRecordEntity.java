/*
 * Models the withdraw record reply. data holds the totalMoney, drawnMoney and drawingMoney amounts
 * plus a PageInfo with the page count and that page's records. Amounts stay strings in fen, so
 * MoneyUtils.formatYuan or fenToYuan can turn them into yuan for display, for example "12345" into
 * "123.45". Each nested class is Serializable so records can be serialized as they are.
 */
package com.dordera.yunniunet.store.Submenu.menu.mybank.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

import java.io.Serializable;
import java.util.List;

/**
 * Response body for the store's withdraw totals (in fen) and one page of its withdraw records.
 */
public class WithdrawRecordEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;
	private WithdrawRecordTotal data;

	public WithdrawRecordTotal getData() {
		return data;
	}

	public void setData(WithdrawRecordTotal data) {
		this.data = data;
	}

	public static class WithdrawRecordTotal implements Serializable {
		private static final long serialVersionUID = 1L;
		private String totalMoney;
		private String drawnMoney;
		private String drawingMoney;
		/**
		 * Holds one page of records; its totalPage is a string that a caller must parse to compare
		 * with a page number.
		 */
		private PageInfo page;

		public String getTotalMoney() {
			return totalMoney;
		}

		public String getDrawnMoney() {
			return drawnMoney;
		}

		public String getDrawingMoney() {
			return drawingMoney;
		}

		public PageInfo getPage() {
			return page;
		}

		public static class PageInfo implements Serializable {
			private static final long serialVersionUID = 1L;
			private String totalPage;
			private List<WithdrawRecord> dataList;

			public String getTotalPage() {
				return totalPage;
			}

			public List<WithdrawRecord> getDataList() {
				return dataList;
			}

			/**
			 * One withdrawal. state: 1 pending, 2 done, 3 cancelled; type: 1 bank card, 2 Alipay.
			 */
			public static class WithdrawRecord implements Serializable {
				private static final long serialVersionUID = 1L;
				private String drawName;
				private String drawCard;
				/**
				 * Amount in fen as a string, like the totals.
				 */
				private String drawMoney;
				/**
				 * Kept as the string codes listed above, so compare it with "1", "2" or "3" as
				 * text, not as numbers.
				 */
				private String state;
				private String type;
				private String refuseCause;
				private String drawTime;

				public String getDrawName() {
					return drawName;
				}

				public String getDrawCard() {
					return drawCard;
				}

				public String getDrawMoney() {
					return drawMoney;
				}

				public String getState() {
					return state;
				}

				public String getType() {
					return type;
				}

				public String getRefuseCause() {
					return refuseCause;
				}

				public String getDrawTime() {
					return drawTime;
				}
			}
		}
	}
}
