/*
 * Shows each bank card of a list as a row of bankinfo_layout and turns taps on a row's select,
 * edit and delete icons into listener calls carrying the row position. The list is kept by
 * reference, not copied, so when the owner changes it and calls notifyDataSetChanged the rows are
 * rebuilt from the same objects. getView reuses rows through BankInfoHolder, rewrites every text
 * on each bind and attaches fresh click listeners that capture the current position. The owner
 * maps that position back to its own list to find the card.
 */
package com.dordera.yunniunet.store.Submenu.menu.mybank;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.mybank.entity.BankInfoEntity;

import java.util.List;

/**
 * Adapter for the bank card list of SetDefaultBankActivity. Rows are identified only by position,
 * which is the value passed to the listener callbacks.
 */
public class SetDefaultBankAdapter extends BaseAdapter {
	/**
	 * Used only to inflate new rows.
	 */
	private Context context;
	/**
	 * Must be non-null, since getCount and getView read it without a check. Positions passed to
	 * the listener index into this list.
	 */
	private List<BankInfoEntity.BankPage.BankInfo> bankInfos;
	/**
	 * Typed as the listener interface nested in BankInfoAdapter; each of its three callbacks gets
	 * the row position.
	 */
	private BankInfoAdapter.OnBankItemClickListener listener;

	public SetDefaultBankAdapter(Context context, List<BankInfoEntity.BankPage.BankInfo> bankInfos) {
		this.context = context;
		this.bankInfos = bankInfos;
	}

	//基本重写方法
	@Override
	public int getCount() {
		return bankInfos.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the BankInfo at position as an Object, so callers cast it back.
		return bankInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final BankInfoEntity.BankPage.BankInfo info = bankInfos.get(position);
		BankInfoHolder holder;
		// Views are reused. The holder is stored in the tag so the lookups run once per inflated
		// row, not on every bind.
		if (convertView == null) {
			holder = new BankInfoHolder();
			// With a null parent the row is not attached here, and the root's layout_ attributes
			// from the XML are not applied.
			convertView = View.inflate(context, R.layout.bankinfo_layout, null);
			holder.nameText = (TextView) convertView.findViewById(R.id.tv_bankinfo_myname);
			holder.cardText = (TextView) convertView.findViewById(R.id.tv_bankinfo_banknum);
			holder.defaultText = (TextView) convertView.findViewById(R.id.tv_mybank_isdefaultbank);
			holder.mainBankText = (TextView) convertView.findViewById(R.id.tv_bankinfo_mainbank);
			holder.branchBankText = (TextView) convertView.findViewById(R.id.tv_bankinfo_branchbank);
			holder.selectIcon = (ImageView) convertView.findViewById(R.id.iv_noselect);
			holder.editIcon = (ImageView) convertView.findViewById(R.id.iv_mybank_edit);
			holder.deleteIcon = (ImageView) convertView.findViewById(R.id.iv_mybank_del);
			holder.deleteLayout = (LinearLayout) convertView.findViewById(R.id.ll_mybank_del);
			holder.editLayout = (LinearLayout) convertView.findViewById(R.id.ll_mybank_edit);
			convertView.setTag(holder);
		} else {
			holder = (BankInfoHolder) convertView.getTag();
		}
		//数据
		String isDefault = bankInfos.get(position).getIsDefault();
		// Every text field is set on every bind, using placeholder text when the value is null or
		// empty, so a reused row never shows the previous card's values.
		if (!TextUtils.isEmpty(info.getUserName())) {
			holder.nameText.setText(info.getUserName());
		} else {
			// The placeholder means "no user info"; the card number, bank and branch below follow
			// the same pattern with their own placeholders.
			holder.nameText.setText("无用户信息");
		}
		if (!TextUtils.isEmpty(info.getBankCard())) {
			holder.cardText.setText(info.getBankCard());
		} else {
			holder.cardText.setText("无银行卡号");
		}
		if (!TextUtils.isEmpty(info.getBankName())) {
			holder.mainBankText.setText(info.getBankName());
		} else {
			holder.mainBankText.setText("无开户行信息");
		}
		if (!TextUtils.isEmpty(info.getSubsidiaryBankName())) {
			holder.branchBankText.setText(info.getSubsidiaryBankName());
		} else {
			holder.branchBankText.setText("无支行信息");
		}
		// Only "1" and "0" change visibility. Any other value, including null, leaves the marker
		// and icon as the reused view last had them.
		if ("1".equals(isDefault)) {
			holder.defaultText.setVisibility(View.VISIBLE);
			holder.selectIcon.setVisibility(View.VISIBLE);
			// Text and check image are set again each time the row is the default one.
			holder.defaultText.setText("默认银行卡");
			holder.selectIcon.setImageResource(R.mipmap.ic_select);
		} else if ("0".equals(isDefault)) {
			holder.defaultText.setVisibility(View.GONE);
			holder.selectIcon.setVisibility(View.GONE);
		}
		// The edit and delete sections are hidden on every bind, but their icons still get
		// listeners below.
		holder.editLayout.setVisibility(View.GONE);
		// Listeners are rebuilt on each bind so the captured position matches the row now shown.
		// Nothing is sent while the listener is null.
		holder.editIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onEdit(position);
				}
			}
		});
		holder.deleteLayout.setVisibility(View.GONE);
		holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onDelete(position);
				}
			}
		});
		holder.selectIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onSetDefault(position);
				}
			}
		});

		// This is the reused view when one came in, else the newly inflated one, and either way it
		// carries its holder in the tag.
		return convertView;
	}

	/**
	 * Caches one row's child views, and stays in that row's tag for as long as the view is
	 * recycled.
	 */
	private class BankInfoHolder {
		TextView nameText;
		TextView cardText;
		TextView defaultText;
		TextView mainBankText;
		TextView branchBankText;
		ImageView selectIcon;
		ImageView editIcon;
		ImageView deleteIcon;
		LinearLayout editLayout;
		LinearLayout deleteLayout;
	}
}
