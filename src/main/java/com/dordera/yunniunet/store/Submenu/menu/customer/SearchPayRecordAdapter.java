/*
 * Turns a list of payment records into rows of a time and an amount, with placeholder text for a
 * missing time and an empty string for a missing amount. SearchPayRecordActivity owns the list,
 * refills it and calls notifyDataSetChanged. Rows are recycled through a holder kept in each
 * view's tag.
 */
package com.dordera.yunniunet.store.Submenu.menu.customer;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.customer.entity.SearchPayRecordEntity;

import java.util.List;

public class SearchPayRecordAdapter extends BaseAdapter {

    private Context context;
    /**
     * Read live on each call, so it must not be null.
     */
    private List<SearchPayRecordEntity.SearchPayRecordData.PayRecord> records;

    public SearchPayRecordAdapter(Context context, List<SearchPayRecordEntity.SearchPayRecordData.PayRecord> records) {
        this.context = context;
        this.records = records;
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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PayRecordViewHolder holder = null;
        // Only a new row is inflated and looked up; reused rows bring their holder back through
        // getTag.
        if (convertView == null) {
            holder = new PayRecordViewHolder();
            convertView = View.inflate(context, R.layout.search_pay_record, null);
            holder.timeView = convertView.findViewById(R.id.tv_pay_record_time);
            holder.dmoneyView = convertView.findViewById(R.id.tv_pay_record_dmoney);
            convertView.setTag(holder);
        } else {
            holder = (PayRecordViewHolder) convertView.getTag();
        }

        // Both fields are set on every call, so a recycled row never keeps the text of the record
        // it showed before.
        if (!TextUtils.isEmpty(records.get(position).getOrderTime())) {
            holder.timeView.setText(records.get(position).getOrderTime());
        } else {
            holder.timeView.setText("暂无消费时间信息");
        }
        if (!TextUtils.isEmpty(records.get(position).getPayAmoney())){
            holder.dmoneyView.setText(records.get(position).getPayAmoney());
        } else {
            holder.dmoneyView.setText("");
        }

        return convertView;
    }

    class PayRecordViewHolder {
        TextView timeView;
        TextView dmoneyView;
    }
}
