/*
 * Lists the user's coupons in a BaseAdapter, reusing rows through a holder kept in each view's
 * tag. getView shows the coupon name, or a fixed fallback text when the name is empty, and turns
 * the string state code into a status label and a colour. The status handling matches
 * MealCouponAdapter's, but this adapter shows no image or price.
 */
package com.dordera.yunniunet.store.Submenu.menu.coupon;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.coupon.entity.MyCouponEntity;

import java.util.List;

class MyCouponAdapter extends BaseAdapter{
    //我的优惠券适配器
    private List<MyCouponEntity.CouponInfo.CouponInfoDataList> coupons;
    private Context context;
    /**
     * Package-private, so only classes in this package can create it; the list is kept by
     * reference, not copied.
     */
    MyCouponAdapter(Context context, List<MyCouponEntity.CouponInfo.CouponInfoDataList> coupons){
        this.coupons = coupons;
        this.context = context;
    }

    @Override
    public int getCount() {
        return coupons.size();
    }

    @Override
    public Object getItem(int position) {
        return coupons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CouponViewHolder couponViewHolder ;
        if(convertView == null){
            couponViewHolder = new CouponViewHolder();
            convertView = View.inflate(context, R.layout.my_coupon_adapter_layout,null);
            couponViewHolder.nameView = convertView.findViewById(R.id.tv_coupon_name);
            couponViewHolder.statusView = convertView.findViewById(R.id.tv_coupon_status);
            convertView.setTag(couponViewHolder);
        }else {
            couponViewHolder = (CouponViewHolder) convertView.getTag();
        }
        // An empty or null name shows a fixed fallback message instead of a blank, so the row
        // always has visible text.
        if(!TextUtils.isEmpty(coupons.get(position).getCouponName())){
            couponViewHolder.nameView.setText(coupons.get(position).getCouponName());
        }else {
            couponViewHolder.nameView.setText("获取名称失败");
        }
        if(!TextUtils.isEmpty(coupons.get(position).getState())){
            // Codes "1" to "6" map to labels in the same order as the state comment in
            // ETicketInfo; an unknown code leaves the label as it was.
            switch (coupons.get(position).getState()){
                case "1":
                    couponViewHolder.statusView.setText("待审核");
                    break;
                case "2":
                    couponViewHolder.statusView.setText("审核中");
                    break;
                case "3":
                    couponViewHolder.statusView.setText("审核未通过");
                    break;
                case "4":
                    couponViewHolder.statusView.setText("等待再审核");
                    break;
                case "5":
                    couponViewHolder.statusView.setText("已上线");
                    break;
                case "6":
                    couponViewHolder.statusView.setText("已下线");
                    break;
            }
        }
        // This colour check runs even when the state is empty; TextUtils.equals handles null, so a
        // null state simply falls through to black.
        if(TextUtils.equals(coupons.get(position).getState(),"3")){
            couponViewHolder.statusView.setTextColor(Color.RED);
        }else {
            couponViewHolder.statusView.setTextColor(Color.BLACK);
        }
        return convertView;
    }


    class CouponViewHolder{
        TextView nameView;
        TextView statusView;
    }
}
