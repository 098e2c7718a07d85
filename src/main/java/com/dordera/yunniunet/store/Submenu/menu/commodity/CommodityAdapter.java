/*
 * Binds a list of goods records to the rows of a list view, one row per record in the list passed
 * to the constructor. The list is kept as the same object the caller passed in, so the owner
 * changes that list and then calls notifyDataSetChanged to redraw. getView inflates a row only
 * when no recycled view is offered and caches the row's child views in a holder stored as its tag.
 * On every call it rewrites the name, label, state text, image, prices and purchase-limit note, so
 * nothing carries over from the record the recycled view showed before.
 */
package com.dordera.yunniunet.store.Submenu.menu.commodity;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.commodity.entity.BsFoodListEntity;
import com.dordera.yunniunet.store.common.utils.MoneyUtils;
import com.dordera.yunniunet.store.common.utils.StringUtils;

import java.util.List;

public class CommodityAdapter extends BaseAdapter {

    /**
     * Not copied: the fragment clears and fills this same list instance and then notifies the
     * adapter.
     */
    private List<BsFoodListEntity.FoodData.FoodInfo> foodList;
    private Context context;

    public CommodityAdapter(Context context, List<BsFoodListEntity.FoodData.FoodInfo> foodList) {
        this.context = context;
        this.foodList = foodList;
    }

    @Override
    public int getCount() {
        return foodList.size();
    }

    @Override
    public Object getItem(int position) {
        return foodList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0. The fragment's click handler looks items up by position, not by
        // this id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommodityViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_commodity_layout, null);
            holder = new CommodityViewHolder();
            holder.name = convertView.findViewById(R.id.tv_good_name);
            holder.label = convertView.findViewById(R.id.tv_good_label);
            holder.price = convertView.findViewById(R.id.tv_good_price);
            holder.onSaleText = convertView.findViewById(R.id.tv_good_onSale);
            holder.stateText = convertView.findViewById(R.id.tv_good_state);
            holder.image = convertView.findViewById(R.id.iv_good_image);
            holder.onSaleCashText = convertView.findViewById(R.id.tv_good_onSaleCash);
            holder.priceLayout = convertView.findViewById(R.id.ll_good_price);
            convertView.setTag(holder);
        } else {
            holder = (CommodityViewHolder) convertView.getTag();
        }
        holder.name.setText(foodList.get(position).getFoodName());
        holder.label.setText(foodList.get(position).getLabel());
        // State codes "1" to "5" map to fixed labels. Any other value clears the text, so a
        // recycled row does not keep the previous record's label.
        switch (foodList.get(position).getState()){
            case "1":
                holder.stateText.setText("待审核");
                break;
            case "2":
                holder.stateText.setText("处理中");
                break;
            case "3":
                holder.stateText.setText("未通过");
                break;
            case "4":
                holder.stateText.setText("等待再审核");
                break;
            case "5":
                holder.stateText.setText("上线");
                break;
            default:
                holder.stateText.setText("");
                break;
        }
        // The stored image path is turned into a full URL first. The image loader then fetches the
        // image and sets it on the view asynchronously.
        ImageLoader.getInstance().displayImage(StringUtils.fullImageUrl(foodList.get(position).getImage()), holder.image);
        // With a sale price, the original cash goes in the price layout and the sale price in the
        // main price text. Without one, the layout is hidden and cash fills the main text. Both
        // pass through MoneyUtils.fenToYuan.
        if (!TextUtils.isEmpty(foodList.get(position).getOnSaleCash())) {
            holder.price.setText(MoneyUtils.fenToYuan(foodList.get(position).getCash()));
            holder.priceLayout.setVisibility(View.VISIBLE);
            holder.onSaleCashText.setText(MoneyUtils.fenToYuan(foodList.get(position).getOnSaleCash()));
        } else {
            holder.priceLayout.setVisibility(View.GONE);
            holder.onSaleCashText.setText(MoneyUtils.fenToYuan(foodList.get(position).getCash()));
        }
        if (TextUtils.isEmpty(foodList.get(position).getOnSaleLimit())) {//单笔限购数量
            holder.onSaleText.setVisibility(View.GONE);
        } else {
            holder.onSaleText.setVisibility(View.VISIBLE);
            // For a limit value of 2 the note reads 每单限2份优惠. The limit string is inserted exactly
            // as stored and is never parsed as a number.
            String limitText = "每单限" + foodList.get(position).getOnSaleLimit() + "份优惠";
            holder.onSaleText.setText(limitText);
        }
        return convertView;
    }

    /**
     * Holds a row's child views, found once when the row is inflated and reused through the view
     * tag, so findViewById runs only for newly inflated rows.
     */
    private class CommodityViewHolder {

        TextView name;//商品名称
        TextView label;//标签
        TextView price;//价格
        TextView onSaleText;//优惠信息
        TextView onSaleCashText;//优惠后的价格
        TextView stateText;//商品状态
        ImageView image;//商品图片
        LinearLayout priceLayout;//原价格
    }



}
