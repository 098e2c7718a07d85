/*
 * Adapts a list of customer entries to rows showing a phone number, an amount and a count.
 * ReceiveDmoneyCustomerFragment owns the list, fills it from paged server replies and calls
 * notifyDataSetChanged. Rows are recycled through a holder kept in each view's tag, so the layout
 * is inflated only when the list offers no row to reuse.
 */
package com.dordera.yunniunet.store.Submenu.menu.customer;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.customer.entity.DmoneyTransferToUserRecordsEntity;

import java.util.List;

public class ReceiveDmoneyCustomerAdapter extends BaseAdapter{
    private Context context;
    /**
     * The same list object the fragment fills; it is read live on each call and is not copied
     * here.
     */
    private List<DmoneyTransferToUserRecordsEntity.PageInfo.ReceiveDmoneyCustomer> customers;

    public ReceiveDmoneyCustomerAdapter(Context context, List<DmoneyTransferToUserRecordsEntity.PageInfo.ReceiveDmoneyCustomer> customers) {
        this.context = context;
        this.customers = customers;
    }

    @Override
    public int getCount() {
        return customers.size();
    }

    @Override
    public Object getItem(int position) {
        return customers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReceiveViewHolder holder = null;
        // Inflate the row and look up the three TextViews only for a new row; a recycled row
        // already carries its holder.
        if (convertView == null){
            holder = new ReceiveViewHolder();
            convertView = View.inflate(context, R.layout.receive_dmoney_customer_adapter_layout, null);
            holder.phoneView = convertView.findViewById(R.id.tv_rdcal_phone);
            holder.dmoneyView = convertView.findViewById(R.id.tv_rdcal_dmoney);
            holder.numView = convertView.findViewById(R.id.tv_rdcal_num);
            convertView.setTag(holder);
        } else {
            holder = (ReceiveViewHolder) convertView.getTag();
        }

        DmoneyTransferToUserRecordsEntity.PageInfo.ReceiveDmoneyCustomer customer = customers.get(position);
        if (!TextUtils.isEmpty(customer.getUserTel())){
            holder.phoneView.setText(customer.getUserTel());
        } else {
            holder.phoneView.setText("无手机号信息");
        }
        // Every branch sets text, including the empty string for a missing count, so no value from
        // the row's previous entry survives reuse.
        if (!TextUtils.isEmpty(customer.getCount())){
            holder.numView.setText(customer.getCount());
        } else {
            holder.numView.setText("");
        }
        if (!TextUtils.isEmpty(customer.getSumAmoney())){
            holder.dmoneyView.setText(customer.getSumAmoney());
        } else {
            holder.dmoneyView.setText("无云票信息");
        }
        return convertView;
    }

    private class ReceiveViewHolder{
        TextView phoneView;
        TextView numView;
        TextView dmoneyView;
    }
}
