/*
 * Binds a list of customer entries to list rows, each showing a phone, a time, an amount and a
 * count, with fixed placeholder text where a value is empty. The adapter keeps the list it is
 * given and makes no copy of its own, so the owner adds or removes entries in that list and then
 * calls notifyDataSetChanged to redraw. getView inflates a row layout only when there is no view
 * to recycle, and caches its four TextViews in a holder stored as the view's tag so later reuse
 * skips the lookups.
 */
package com.dordera.yunniunet.store.Submenu.menu.customer;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.customer.entity.QrcodeActivateCustomerEntity;

import java.util.List;

public class QrcodeActivateCustomerAdapter extends BaseAdapter{
    private Context context;
    /**
     * Must be non-null, since getCount and getItem read it directly on each call.
     */
    private List<QrcodeActivateCustomerEntity.PageInfo.QrcodeActivateCustomer> customers;

    public QrcodeActivateCustomerAdapter(Context context, List<QrcodeActivateCustomerEntity.PageInfo.QrcodeActivateCustomer> customers) {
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
        QrcodeViewHolder holder = null;
        // A null convertView means the list has no row to recycle, so a new row is inflated and
        // its holder attached; otherwise the holder saved by setTag is fetched back.
        if (convertView == null){
            holder = new QrcodeViewHolder();
            convertView = View.inflate(context, R.layout.qrcode_activate_customer_adapter_layout, null);
            holder.phoneView = convertView.findViewById(R.id.tv_qacal_phone);
            holder.timeView = convertView.findViewById(R.id.tv_qacal_time);
            holder.dmoneyView = convertView.findViewById(R.id.tv_rdcal_dmoney);
            holder.numView = convertView.findViewById(R.id.tv_rdcal_num);
            convertView.setTag(holder);
        } else {
            holder = (QrcodeViewHolder) convertView.getTag();
        }

        QrcodeActivateCustomerEntity.PageInfo.QrcodeActivateCustomer customer = customers.get(position);
        if (!TextUtils.isEmpty(customer.getUserTel())){
            holder.phoneView.setText(customer.getUserTel());
        } else {
            holder.phoneView.setText("无手机号信息");
        }
        if (!TextUtils.isEmpty(customer.getCount())){
            holder.numView.setText(customer.getCount());
        } else {
            // Cleared rather than left alone, because a recycled row would otherwise still show
            // the previous entry's count.
            holder.numView.setText("");
        }
        if (!TextUtils.isEmpty(customer.getSumAmoney())){
            holder.dmoneyView.setText(customer.getSumAmoney());
        } else {
            holder.dmoneyView.setText("无云票信息");
        }
        if (!TextUtils.isEmpty(customer.getInviteTime())) {
            holder.timeView.setText(customer.getInviteTime());
        } else {
            holder.timeView.setText("无时间信息");
        }
        return convertView;
    }

    private class QrcodeViewHolder{
        TextView phoneView;
        TextView timeView;
        TextView dmoneyView;
        TextView numView;
    }
}
