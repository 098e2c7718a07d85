/*
 * Binds a list of coupon-payment orders to reusable list rows, one row per order. Each row shows
 * the business name, the phone number, the order time and a fixed "used" label. The amount text
 * depends on the reduce amount: when it is zero the row shows only the coupon payment, and
 * otherwise it shows both the paid amount and the reduction. Row views are inflated once, and
 * their TextViews are cached in a ViewHolder kept in the view's tag.
 */
package com.dordera.yunniunet.store.Submenu.menu.allorder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.allorder.entity.AmoneyPayOrdersEntity;

import java.util.List;

/**
 * 描述: 云牛券支付流水适配器
 */
public class AmoneyPayOrderAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference, so the adapter always reads the caller's current list; the caller must
     * call notifyDataSetChanged after changing it.
     */
    private List<AmoneyPayOrdersEntity.AmoneyInfo.AmoneyPayOrders> orders;

    public AmoneyPayOrderAdapter(Context context, List<AmoneyPayOrdersEntity.AmoneyInfo.AmoneyPayOrders> orders) {
        this.context = context;
        this.orders = orders;
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled row is available, so the layout is inflated and its
        // views are looked up once. Recycled rows reuse the holder stored in their tag.
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.order_and_coupon_adapter_layout, null);
            holder.moneyView = convertView.findViewById(R.id.tv_oal_dmoney);
            holder.nameView = convertView.findViewById(R.id.tv_oal_name);
            holder.phoneView = convertView.findViewById(R.id.tv_oal_phone);
            holder.timeView = convertView.findViewById(R.id.tv_oal_time);
            holder.stateView = convertView.findViewById(R.id.tv_oal_state);
            holder.reduceView = convertView.findViewById(R.id.tv_coupon_reduceAmoney);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AmoneyPayOrdersEntity.AmoneyInfo.AmoneyPayOrders order = orders.get(position);

        if (!TextUtils.isEmpty(order.getBsName())) {
            holder.nameView.setText(order.getBsName());
        } else {
            holder.nameView.setText("无用户信息");
        }

        // The reduce amount must be an integer string, or parseInt throws. For example, reduce "0"
        // with pay "30" gives "30云牛券" and an empty reduce line. Reduce "5" gives "实付云牛券:30" and
        // "优惠券减5".
        if (!TextUtils.isEmpty(order.getReduceAmoney())) {
            if (Integer.parseInt(order.getReduceAmoney()) == 0) {  // 完全云牛券
                String str = order.getPayAmoney() + "云牛券";
                String deStr = "";
                holder.moneyView.setText(str);
                holder.reduceView.setText(deStr);
            } else {  // 优惠券+云牛券
                String str = "实付云牛券:" + order.getPayAmoney();
                String deStr = "优惠券减" + order.getReduceAmoney();
                holder.moneyView.setText(str);
                holder.reduceView.setText(deStr);
            }
        } else {
            holder.moneyView.setText("");
        }

        if (!TextUtils.isEmpty(order.getUserTel())) {
            holder.phoneView.setText(order.getUserTel());
        } else {
            holder.phoneView.setText("无手机号信息");
        }

        // Every row in this list gets the same label, whatever the order's data.
        holder.stateView.setText("(已使用)");

        if (!TextUtils.isEmpty(order.getOrderTime())) {
            holder.timeView.setText(order.getOrderTime());
        }

        return convertView;
    }

    /**
     * Caches the row's TextViews so getView skips findViewById on recycled rows.
     */
    private class ViewHolder {
        TextView nameView;
        TextView moneyView;
        TextView phoneView;
        TextView timeView;
        TextView stateView;
        TextView reduceView;
    }
}
