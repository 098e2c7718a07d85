/*
 * Binds write-off records to list rows showing the ticket name, the order code, the ticket count,
 * the phone number, the status and the time. The price column combines up to three parts: a cash
 * amount, a "云票" amount and a "云牛券" amount. An empty value or "0" hides a part. Each later part is
 * prefixed with "+" only when an earlier part is already shown, and this is decided by reading
 * back the text the earlier parts set on the row. Views are cached in a ViewHolder stored in the
 * row's tag.
 */
package com.dordera.yunniunet.store.Submenu.menu.allorder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.allorder.entity.BsOrdersEntity;
import com.dordera.yunniunet.store.common.utils.MoneyUtils;

import java.util.List;

/**
 * 功能：核销记录列表adapter
 */
public class OrderRecordAdapter extends BaseAdapter {
    private Context context;
    /**
     * The caller's list is used by reference, so changes to it appear only after
     * notifyDataSetChanged.
     */
    private List<BsOrdersEntity.PageInfo.OrderRecords> records;

    public OrderRecordAdapter(Context context, List<BsOrdersEntity.PageInfo.OrderRecords> records) {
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
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.orderlist_adapter_layout, null);
            holder.deductionView = convertView.findViewById(R.id.tv_oal_dmoney);
            holder.cashView = convertView.findViewById(R.id.tv_oal_money);
            holder.nameView = convertView.findViewById(R.id.tv_oal_name);
            holder.orderCodeView = convertView.findViewById(R.id.tv_oal_ordernum);
            holder.numView = convertView.findViewById(R.id.tv_oal_num);
            holder.phoneView = convertView.findViewById(R.id.tv_oal_phone);
            holder.timeView = convertView.findViewById(R.id.tv_oal_time);
            holder.stateView = convertView.findViewById(R.id.tv_oal_state);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BsOrdersEntity.PageInfo.OrderRecords record = records.get(position);

        if (!TextUtils.isEmpty(record.geteTicketName())) {
            holder.nameView.setText(record.geteTicketName());
        } else {
            holder.nameView.setText("无用户信息");
        }

        // Cash "0" is treated like no cash. A value such as "12" is shown with a "￥" prefix after
        // formatting by MoneyUtils.formatYuan.
        if (!TextUtils.isEmpty(record.getOrderCash()) && !("0".equals(record.getOrderCash()))) {
            holder.cashView.setText("￥" + MoneyUtils.formatYuan(record.getOrderCash()));
        } else {
            holder.cashView.setText("");
        }

        // Clearing first matters because the steps below read deductionView's text to decide on a
        // "+". Without it, a recycled row's old text would be joined onto the new one.
        holder.deductionView.setText("");
        if (TextUtils.isEmpty(record.getOrderDmoney()) && TextUtils.isEmpty(record.getOrderAmoney())) {
            holder.deductionView.setText("");
        } else {
            if (!TextUtils.isEmpty(record.getOrderDmoney()) && !("0".equals(record.getOrderDmoney()))) {
                // A non-empty cash view means cash is already shown, so the 云票 amount gets a
                // leading "+". For example, cash "12" with dmoney "3" gives "+3云票".
                if (TextUtils.isEmpty(holder.cashView.getText())) {
                    String str = record.getOrderDmoney() + "云票";
                    holder.deductionView.setText(str);
                } else {
                    String str = "+" + record.getOrderDmoney() + "云票";
                    holder.deductionView.setText(str);
                }
            }

            // Appends after whatever is already shown. For example, dmoney "3" and amoney "5" with
            // no cash give "3云票+5云牛券", and only amoney "5" gives "5云牛券".
            if (!TextUtils.isEmpty(record.getOrderAmoney()) && !("0".equals(record.getOrderAmoney()))) {
                if (TextUtils.isEmpty(holder.cashView.getText()) && TextUtils.isEmpty(holder.deductionView.getText())) {
                    String str = record.getOrderAmoney() + "云牛券";
                    holder.deductionView.setText(str);
                } else {
                    String str = holder.deductionView.getText() + "+" + record.getOrderAmoney() + "云牛券";
                    holder.deductionView.setText(str);
                }
            }
        }

        if (!TextUtils.isEmpty(record.getOrderCode())) {
            holder.orderCodeView.setText(record.getOrderCode());
        } else {
            holder.orderCodeView.setText("无订单号信息");
        }

        if (!TextUtils.isEmpty(record.geteTicketNum())) {
            holder.numView.setText(record.geteTicketNum());
        } else {
            holder.numView.setText("");
        }

        if (!TextUtils.isEmpty(record.getuTel())) {
            holder.phoneView.setText(record.getuTel());
        } else {
            holder.phoneView.setText("无手机号信息");
        }

        // An empty status leaves the state view untouched. Unknown codes show "无状态信息", and codes
        // "0" to "3" map to their labels.
        if (!TextUtils.isEmpty(record.getStatus())) {
            switch (record.getStatus()) {
                case "0":
                    holder.stateView.setText("未收券");  // 未收券
                    break;
                case "1":
                    holder.stateView.setText("已收券");  // 已收券
                    break;
                case "2":
                    holder.stateView.setText("已退单");  // 已退单
                    break;
                case "3":
                    holder.stateView.setText("已过期");  // 已过期
                    break;
                default:
                    holder.stateView.setText("无状态信息");  // 无状态信息
                    break;
            }
        }

        // The time is written only when present, and is otherwise left as it was.
        if (!TextUtils.isEmpty(record.getOrderTime())) {
            holder.timeView.setText(record.getOrderTime());
        }

        return convertView;
    }


    /**
     * Caches all eight TextViews of the row layout.
     */
    private class ViewHolder {
        TextView nameView;
        TextView orderCodeView;
        TextView cashView;
        TextView deductionView;
        TextView numView;
        TextView phoneView;
        TextView timeView;
        TextView stateView;
    }
}
