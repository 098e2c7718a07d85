/*
 * Shows a list of withdrawal records as list rows. A row layout is inflated only when no recycled
 * view is offered, and its text views are cached in a holder stored as the view's tag. getView
 * then fills each row from the record at that position. It puts Chinese placeholder text in place
 * of an empty name or card number, turns state and type codes into labels, and hides the remark
 * line when there is no refuse cause. The list is kept by reference, so changes made to it show
 * only after the adapter is told its data changed.
 */
package com.dordera.yunniunet.store.Submenu.menu.mybank;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.mybank.entity.WithdrawRecordEntity;
import com.dordera.yunniunet.store.common.utils.MoneyUtils;

import java.util.List;

/**
 * 提现记录列表适配器
 */
public class WithdrawRecordAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Assigned straight from the constructor and read by getCount, getItem and getView, so it must
	 * be non-null before the list view first asks for a count.
	 */
	private List<WithdrawRecordEntity.WithdrawRecordTotal.PageInfo.WithdrawRecord> records;

	public WithdrawRecordAdapter(Context context, List<WithdrawRecordEntity.WithdrawRecordTotal.PageInfo.WithdrawRecord> recordList) {
		this.records = recordList;
		this.context = context;
	}

	//基本方法重写
	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0. BaseAdapter's default of no stable ids is kept, so list views
		// must not rely on ids to tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WithdrawRecordHolder holder;
		// The seven findViewById lookups run once per inflated row. A recycled row gets its views
		// back from the tag, which is why setTag must follow the lookups.
		if (convertView == null) {
			holder = new WithdrawRecordHolder();
			convertView = View.inflate(context, R.layout.withdrawrecord_adapter_layout, null);
			holder.nameText = (TextView) convertView.findViewById(R.id.tv_wr_name);
			holder.cardText = (TextView) convertView.findViewById(R.id.tv_wr_num);
			holder.timeText = (TextView) convertView.findViewById(R.id.tv_wr_time);
			holder.stateText = (TextView) convertView.findViewById(R.id.tv_wr_state);
			holder.moneyText = (TextView) convertView.findViewById(R.id.tv_wr_money);
			holder.causeText = (TextView) convertView.findViewById(R.id.tv_refuseCause);
			holder.typeText = (TextView) convertView.findViewById(R.id.bank_num);
			convertView.setTag(holder);
		} else {
			holder = (WithdrawRecordHolder) convertView.getTag();
		}
		WithdrawRecordEntity.WithdrawRecordTotal.PageInfo.WithdrawRecord record = records.get(position);
		String state = record.getState();
		if (!TextUtils.isEmpty(record.getDrawName())) {
			holder.nameText.setText(record.getDrawName());
		} else {
			holder.nameText.setText("无信息");
		}
		if (!TextUtils.isEmpty(record.getDrawCard())) {
			holder.cardText.setText(record.getDrawCard());
		} else {
			holder.cardText.setText("无银行卡号信息");
		}
		if (!TextUtils.isEmpty(record.getDrawMoney())) {
			holder.moneyText.setText(MoneyUtils.formatYuan(record.getDrawMoney()));
		} else {
			holder.moneyText.setText("");
		}
		// An empty state leaves the label untouched. Codes 1, 2 and 3 give pending, completed and
		// cancelled, and any other non-empty code falls back to the no-status label: "4" shows
		// 无状态.
		if (!TextUtils.isEmpty(state)) {
			String label = "无状态";
			switch (state) {
				case "1":
					label = "待处理";
					break;
				case "2":
					label = "已完成";
					break;
				case "3":
					label = "已取消";
					break;
			}
			holder.stateText.setText(label);
		}
		// A missing type switches as "null" and, like any unknown type, clears the label.
		switch (String.valueOf(record.getType())) {
			case "1":
				holder.typeText.setText("银行卡号:");
				break;
			case "2":
				holder.typeText.setText("支付宝账号:");
				break;
			default:
				holder.typeText.setText("");
				break;
		}
		// A non-empty cause is shown with the 备注 prefix, so "余额不足" shows as 备注：余额不足. Otherwise the
		// view is set GONE, so it takes no space in the row.
		if (!TextUtils.isEmpty(record.getRefuseCause())) {
			holder.causeText.setVisibility(View.VISIBLE);
			holder.causeText.setText("备注：" + record.getRefuseCause());
		} else {
			holder.causeText.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(record.getDrawTime())) {
			holder.timeText.setText(record.getDrawTime());
		}
		return convertView;
	}

	/**
	 * Cache of one row's text views, kept as the row's tag so recycled rows skip the lookups.
	 */
	private class WithdrawRecordHolder {
		private TextView nameText;
		private TextView cardText;
		private TextView timeText;
		private TextView moneyText;
		private TextView stateText;
		private TextView causeText;
		private TextView typeText;
	}
}
