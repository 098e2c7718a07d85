/*
 * Models the reply listing the user's Alipay accounts, where data is the list itself with no
 * paging wrapper, unlike the bank card reply. Each entry has an id, the holder name and the
 * account in bankCard, and is Serializable.
 */
package com.dordera.yunniunet.store.Submenu.menu.mybank.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

import java.io.Serializable;
import java.util.List;

/**
 * Response body whose data is the list of the user's Alipay accounts.
 */
public class MyAlipayEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;
	private List<MyAlipayData> data;

	public List<MyAlipayData> getData() {
		return data;
	}

	public void setData(List<MyAlipayData> data) {
		this.data = data;
	}

	/**
	 * One Alipay account; bankCard holds the account. It travels in intents, so it is Serializable.
	 */
	public static class MyAlipayData implements Serializable {
		private static final long serialVersionUID = 1L;
		private String id;
		private String userName;
		private String bankCard;

		public String getId() {
			return id;
		}

		public String getUserName() {
			return userName;
		}

		public String getBankCard() {
			return bankCard;
		}
	}
}
