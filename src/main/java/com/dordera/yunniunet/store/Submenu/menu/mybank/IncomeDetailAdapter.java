/*
 * Fills ListView rows for income detail records: order code, formatted income, item or shop name,
 * time and an optional voucher line. Each row recycles its views through a holder kept in the view
 * tag. Every field writes either a value or a fallback text, so reused rows show nothing stale.
 * The showShopName flag, fixed at construction, decides whether the name column shows the shop
 * name with relabeled headers or the ticket name.
 */
package com.dordera.yunniunet.store.Submenu.menu.mybank;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.mybank.entity.BsIncomeDetailRecordsEntity;
import com.dordera.yunniunet.store.common.utils.MoneyUtils;

import java.util.List;

public class IncomeDetailAdapter extends BaseAdapter {
    private Context context;
    private List<BsIncomeDetailRecordsEntity.PageInfo.DetailRecords> records;
    /**
     * False with the two-argument constructor. When true, the name column shows the verifying shop
     * and its header labels are replaced.
     */
    private boolean showShopName;

    public IncomeDetailAdapter(Context context, List<BsIncomeDetailRecordsEntity.PageInfo.DetailRecords> records) {
        this.context = context;
        this.records = records;
    }

    public IncomeDetailAdapter(Context context, List<BsIncomeDetailRecordsEntity.PageInfo.DetailRecords> records, boolean showShopName) {
        this.context = context;
        this.records = records;
        this.showShopName = showShopName;
    }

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
        // Every row reports id 0; rows are told apart only by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IncomeDetailViewHolder holder;
        if (null == convertView) {
            holder = new IncomeDetailViewHolder();
            convertView = View.inflate(context, R.layout.income_detail_records_adatper_layout, null);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_idr_name);
            holder.orderNumText = (TextView) convertView.findViewById(R.id.tv_idr_num);
            holder.moneyText = (TextView) convertView.findViewById(R.id.tv_idr_money);
            holder.timeText = (TextView) convertView.findViewById(R.id.tv_idr_time);
            holder.amountText = (TextView) convertView.findViewById(R.id.tv_idr_amoney);
            holder.nameHeaderText = (TextView) convertView.findViewById(R.id.tv_shopname);
            holder.recordTimeHeaderText = (TextView) convertView.findViewById(R.id.tv_record_time_header);
            convertView.setTag(holder);
        } else {
            holder = (IncomeDetailViewHolder) convertView.getTag();
        }
        BsIncomeDetailRecordsEntity.PageInfo.DetailRecords record = records.get(position);
        // The voucher line appears only for a non-empty value that is not exactly "0". For
        // example, "5" shows as "代金券使用：5", while "0" and null blank the line. The check compares
        // strings, so a value such as "0.00" is still shown.
        if (!TextUtils.isEmpty(record.getPriceAMoney())) {

            if (!"0".equals(record.getPriceAMoney())) {
                holder.amountText.setText("代金券使用："+ record.getPriceAMoney());
            } else {
                holder.amountText.setText("");
            }

        } else {
            holder.amountText.setText("");
        }

        if (!TextUtils.isEmpty(record.getOrderCode())) {
            holder.orderNumText.setText(record.getOrderCode());
        } else {
            holder.orderNumText.setText("无订单号");
        }

        if (!TextUtils.isEmpty(record.getIncome())) {
            // The raw income string goes through MoneyUtils.formatYuan and then gets the yuan
            // suffix; an empty income shows a placeholder instead.
            holder.moneyText.setText(MoneyUtils.formatYuan(record.getIncome()) + "元");
        } else {
            holder.moneyText.setText("无商品收入信息");
        }

        // Header labels are set only in this branch; otherwise the layout's own header texts
        // remain. showShopName is fixed for the adapter, so recycled rows stay consistent.
        if (showShopName) {
            holder.nameHeaderText.setText("商家名称：");
            holder.recordTimeHeaderText.setText("下单时间：");
            if (!TextUtils.isEmpty(record.getVerifyBsName())) {
                holder.nameText.setText(record.getVerifyBsName());
            } else {
                // A missing shop name leaves the cell blank, while a missing ticket name below
                // shows a placeholder.
                holder.nameText.setText("");
            }
        } else {
            if (!TextUtils.isEmpty(record.geteTicketName())) {
                holder.nameText.setText(record.geteTicketName());
            } else {
                holder.nameText.setText("无商品名称");
            }
        }
        // Both modes take the time column from getVerifyTime.
        if (!TextUtils.isEmpty(record.getVerifyTime())) {
            holder.timeText.setText(record.getVerifyTime());
        } else {
            holder.timeText.setText("无消费串号时间信息");
        }

        return convertView;
    }

    private class IncomeDetailViewHolder {
        TextView orderNumText;
        TextView nameText;
        TextView moneyText;
        TextView timeText;
        TextView amountText;
        TextView nameHeaderText;
        TextView recordTimeHeaderText;
    }
}
