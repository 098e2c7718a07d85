/*
 * Fills a ListView-style list of meal package coupons from a caller-owned list of MealCouponInfo,
 * reusing rows through a holder stored in each view's tag. For each row, getView loads the coupon
 * image through the shared ImageLoader and shows the name. It also shows a price text built from
 * geteTicketPriceAmoney plus a fixed suffix, and a status label mapped from the string state code.
 * The list is held by reference, so changes to it appear after notifyDataSetChanged.
 */
package com.dordera.yunniunet.store.Submenu.menu.coupon;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.coupon.entity.MyMealCouponEntity;
import com.dordera.yunniunet.store.common.utils.StringUtils;

import java.util.List;

public class MealCouponAdapter extends BaseAdapter{
    //我的套餐券列表适配器
    private List<MyMealCouponEntity.CouponInfo.MealCouponInfo> mealCoupons;
    private Context context;

    public MealCouponAdapter(Context context,List<MyMealCouponEntity.CouponInfo.MealCouponInfo> mealCoupons){
        this.context = context;
        this.mealCoupons = mealCoupons;
    }

    @Override
    public int getCount() {
        return mealCoupons.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the MealCouponInfo itself, so item-click handlers can cast the result back to
        // that type.
        return mealCoupons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MealCouponViewHolder mealCouponViewHolder ;
        // A new row is inflated and its four child views are looked up once and stored as the tag;
        // a recycled convertView brings its holder back through getTag, so every field below has
        // to be rewritten for the new position.
        if(convertView == null){
            convertView = View.inflate(context,R.layout.my_meal_coupon_layout,null);
            mealCouponViewHolder = new MealCouponViewHolder();
            mealCouponViewHolder.nameView = convertView.findViewById(R.id.tv_coupon_name);
            mealCouponViewHolder.amoneyView = convertView.findViewById(R.id.tv_coupon_amoney);
            mealCouponViewHolder.statusView = convertView.findViewById(R.id.tv_coupon_status);
            mealCouponViewHolder.imageView = convertView.findViewById(R.id.iv_coupon);
            convertView.setTag(mealCouponViewHolder);
        }else {
            mealCouponViewHolder = (MealCouponViewHolder) convertView.getTag();
        }
        MyMealCouponEntity.CouponInfo.MealCouponInfo coupon = mealCoupons.get(position);
        // An image load starts only for a non-empty URL, which is first passed through
        // StringUtils.fullImageUrl. Without one, a recycled row drops its earlier picture and load.
        if(!TextUtils.isEmpty(coupon.geteTicketImgUrl())){
            ImageLoader.getInstance().displayImage(StringUtils.fullImageUrl(coupon.geteTicketImgUrl()),mealCouponViewHolder.imageView);
        }else {
            ImageLoader.getInstance().cancelDisplayTask(mealCouponViewHolder.imageView);
            mealCouponViewHolder.imageView.setImageDrawable(null);
        }

        if(!TextUtils.isEmpty(coupon.geteTicketName())){
            mealCouponViewHolder.nameView.setText(coupon.geteTicketName());
        }else {
            mealCouponViewHolder.nameView.setText("");
        }

        if(!TextUtils.isEmpty(coupon.geteTicketState())){
            // Plain concatenation, so a price value of "30" is shown as "30" followed directly by
            // the fixed suffix.
            String amoney = coupon.geteTicketPriceAmoney()+"星河券";
            mealCouponViewHolder.amoneyView.setText(amoney);
        }else {
            mealCouponViewHolder.amoneyView.setText("");
        }

        if(!TextUtils.isEmpty(coupon.geteTicketState())){
            // State codes "1" to "6" each map to a fixed label; any other non-empty code matches
            // no case and leaves the text unchanged.
            switch (coupon.geteTicketState()){
                case "2":
                    mealCouponViewHolder.statusView.setText("审核中");
                    break;
                case "1":
                    mealCouponViewHolder.statusView.setText("待审核");
                    break;
                case "3":
                    mealCouponViewHolder.statusView.setText("审核未通过");
                    break;
                case "5":
                    mealCouponViewHolder.statusView.setText("已上线");
                    break;
                case "6":
                    mealCouponViewHolder.statusView.setText("已下线");
                    break;
                case "4":
                    mealCouponViewHolder.statusView.setText("等待再审核");
                    break;
            }
            // Only state "3", the one labelled as failing review, is drawn in red; every other
            // code resets the colour to black, which matters because rows are reused.
            if(TextUtils.equals(coupon.geteTicketState(),"3")){
                mealCouponViewHolder.statusView.setTextColor(Color.RED);
            }else {
                mealCouponViewHolder.statusView.setTextColor(Color.BLACK);
            }
        }
        return convertView;
    }


    /**
     * Plain holder kept in the row's tag; its fields are filled once, in getView, when the row is
     * inflated.
     */
    private class MealCouponViewHolder{
        TextView nameView;
        TextView amoneyView;
        TextView statusView;
        ImageView imageView;
    }
}
