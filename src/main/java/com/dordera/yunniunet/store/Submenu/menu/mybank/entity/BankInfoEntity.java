/*
 * Models the reply to a bank card list request. BaseEntity supplies status and msg, and data holds
 * a BankPage with the record and page counts and the cards themselves. Every nested class is
 * Serializable, so the whole reply or a single card can be written out with Java serialization.
 */
package com.dordera.yunniunet.store.Submenu.menu.mybank.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

import java.io.Serializable;
import java.util.List;

/**
 * Response body for one page of the user's bank cards. The page itself sits in data.
 */
public class BankInfoEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;
	private BankPage data;

	public BankPage getData() {
		return data;
	}

	public void setData(BankPage data) {
		this.data = data;
	}

	public static class BankPage implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Counts are kept as the strings received; nothing here parses them.
		 */
		private String totalRecord;
		private String totalPage;
		/**
		 * SetDefaultBankAdapter binds this kind of list and needs it non-null.
		 */
		private List<BankInfo> dataList;

		public String getTotalRecord() {
			return totalRecord;
		}

		public String getTotalPage() {
			return totalPage;
		}

		public List<BankInfo> getDataList() {
			return dataList;
		}

		/**
		 * One bank card. It travels in intents, so it is Serializable.
		 */
		public static class BankInfo implements Serializable {
			private static final long serialVersionUID = 1L;
			private String id;
			private String userName;
			private String bankCard;
			private String bankName;
			private String subsidiaryBankName;
			/**
			 * SetDefaultBankAdapter acts only on "1" (default card) and "0"; any other value
			 * leaves its row marker unchanged.
			 */
			private String isDefault;

			public String getId() {
				return id;
			}

			public String getUserName() {
				return userName;
			}

			public String getBankCard() {
				return bankCard;
			}

			public String getBankName() {
				return bankName;
			}

			public String getSubsidiaryBankName() {
				return subsidiaryBankName;
			}

			public String getIsDefault() {
				return isDefault;
			}

			/**
			 * The only setter on a card, so a screen can change the default flag on a card it
			 * already holds.
			 */
			public void setIsDefault(String isDefault) {
				this.isDefault = isDefault;
			}
		}
	}
}
