/*
 * Binds goods-coupon order details to list rows that share the coupon-row layout, and always shows
 * the row's "check detail" view. Name, amount, status and time come from each item's nested order
 * object, while the phone number comes from the item itself. The numeric state code becomes a
 * label, which is placed in the reduce-amount TextView because this adapter has no separate state
 * view. Views are cached in a ViewHolder stored in the row's tag.
 */
package com.dordera.yunniunet.store.Submenu.menu.allorder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.allorder.entity.FoodDetailEntity;

import java.util.List;

public class FoodDetailAdapter extends BaseAdapter {
    private Context context;
    /**
     * Read live by getCount and getView, so any change to this list needs notifyDataSetChanged to
     * show.
     */
    private List<FoodDetailEntity.FoodDetail.FoodDetailList> foodDetails;

    public FoodDetailAdapter(Context context, List<FoodDetailEntity.FoodDetail.FoodDetailList> foodDetails) {
        this.context = context;
        this.foodDetails = foodDetails;
    }

    @Override
    public int getCount() {
        return foodDetails.size();
    }

    @Override
    public Object getItem(int position) {
        return foodDetails.get(position);
    }

    @Override
    public long getItemId(int position) {
        // All rows report id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.order_and_coupon_adapter_layout, null);
            holder.moneyView = convertView.findViewById(R.id.tv_oal_dmoney);
            holder.nameView = convertView.findViewById(R.id.tv_oal_name);
            holder.phoneView = convertView.findViewById(R.id.tv_oal_phone);
            holder.timeView = convertView.findViewById(R.id.tv_oal_time);
            holder.reduceView = convertView.findViewById(R.id.tv_coupon_reduceAmoney);
            holder.detailView = convertView.findViewById(R.id.tv_check_detail);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FoodDetailEntity.FoodDetail.FoodDetailList detail = foodDetails.get(position);

        // getFoodOrderEx() is called without a null check, so every item must carry its nested
        // order object. A non-empty name gets the suffix "商品券", for example "A" becomes "A商品券".
        if (!TextUtils.isEmpty(detail.getFoodOrderEx().getBsName())) {
            String name = detail.getFoodOrderEx().getBsName() + "商品券";
            holder.nameView.setText(name);
        } else {
            holder.nameView.setText("无用户信息");
        }

        // Set on every bind, so the detail view is visible on every row whether it is new or
        // recycled.
        holder.detailView.setVisibility(View.VISIBLE);

        // Only the order amount is shown here, with the suffix "云牛券". An empty amount clears the
        // text so a recycled row does not keep an old value.
        if (!TextUtils.isEmpty(detail.getFoodOrderEx().getOrderAmoney())) {  // 完全云牛券
            String str = detail.getFoodOrderEx().getOrderAmoney() + "云牛券";
            holder.moneyView.setText(str);
        } else {
            holder.moneyView.setText("");
        }

        if (!TextUtils.isEmpty(detail.getTel())) {
            holder.phoneView.setText(detail.getTel());
        } else {
            holder.phoneView.setText("无手机号信息");
        }

        String status = detail.getFoodOrderEx().getState();
        String state;
        // String.valueOf turns a null state into "null", so a missing state reaches the default
        // case and shows an empty label instead of failing in the switch.
        switch (String.valueOf(status)) {
            case "0":
                state = "未收券";
                break;
            case "1":
                state = "已收券";
                break;
            case "2":
                state = "已退单";
                break;
            default:
                state = "";
                break;
        }

        // The status label goes into the reduce-amount TextView because this row layout has no
        // state view bound in the holder.
        holder.reduceView.setText(state);

        // Cleared when empty so a recycled row never keeps the previous order's time.
        if (!TextUtils.isEmpty(detail.getFoodOrderEx().getOrderTime())) {
            holder.timeView.setText(detail.getFoodOrderEx().getOrderTime());
        } else  {
            holder.timeView.setText("");
        }

        return convertView;
    }

    /**
     * Caches the row's TextViews, including the detail view that getView makes visible.
     */
    private class ViewHolder {
        TextView nameView;
        TextView moneyView;
        TextView phoneView;
        TextView timeView;
        TextView reduceView;
        TextView detailView;
    }
}
