/*
 * Response whose data payload is one bank record, reusing the BankInfo type nested in
 * BankInfoEntity rather than declaring its own.
 */
package com.dordera.yunniunet.store.Submenu.menu.mybank.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

public class DefaultBankEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;
	private BankInfoEntity.BankPage.BankInfo data;

	public BankInfoEntity.BankPage.BankInfo getData() {
		return data;
	}

	public void setData(BankInfoEntity.BankPage.BankInfo data) {
		this.data = data;
	}
}
