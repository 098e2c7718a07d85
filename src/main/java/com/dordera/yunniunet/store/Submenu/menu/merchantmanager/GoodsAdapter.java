/*
 * Binds a list of goods items to list rows. getView inflates the row layout only for new views and
 * caches the child views in a ViewHolder stored as the view's tag. On reuse it refills that holder
 * from the item at the given position. Missing values fall back to fixed labels, empty text or a
 * gray placeholder. The adapter reads the caller's list directly, so the caller must call
 * notifyDataSetChanged after changing it.
 */
package com.dordera.yunniunet.store.Submenu.menu.merchantmanager;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.merchantmanager.entity.GoodsEntity;

import java.util.List;

public class GoodsAdapter extends BaseAdapter {

    private Context context;
    /**
     * This is the same list object the caller passed in; getCount and getView read it live on
     * every call.
     */
    private List<GoodsEntity.GoodsData.GoodsItem> goods;

    public GoodsAdapter(Context context, List<GoodsEntity.GoodsData.GoodsItem> goods) {
        this.context = context;
        this.goods = goods;
    }

    @Override
    public int getCount() {
        return goods.size();
    }

    @Override
    public Object getItem(int position) {
        return goods.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Only a new row inflates the layout and looks up its children. A recycled row reuses the
        // holder from its tag, which avoids repeated findViewById calls while scrolling.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.orderinfolayout, null);
            holder.nameView = convertView.findViewById(R.id.tv_good_name);

            holder.pointsView = convertView.findViewById(R.id.tv_good_jifen);
            holder.photoView = convertView.findViewById(R.id.iv_good_photo);
            holder.stateView = convertView.findViewById(R.id.tv_good_state);
            holder.priceView = convertView.findViewById(R.id.tv_good_price);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String name = goods.get(position).geteTicketName();
        String priceDmoney = goods.get(position).geteTicketPriceDmoney();
        String priceCash = goods.get(position).geteTicketPriceCash();
        String photoUrl = goods.get(position).geteTicketImgUrl();
        String state = goods.get(position).geteTicketState();

        if (!TextUtils.isEmpty(name)) {
            holder.nameView.setText(name);
        } else {
            holder.nameView.setText("无商家名称");
        }

        if (!TextUtils.isEmpty(priceDmoney)) {

        }
        holder.pointsView.setText(priceDmoney);

        // The cash price is parsed as a double and shown divided by 100, so "1250" displays as
        // 12.5. Zero is shown undivided, as 0.0.
        if (!TextUtils.isEmpty(priceCash)) {
            double cash = Double.parseDouble(priceCash);
            if (cash != 0) {
                holder.priceView.setText(cash / 100 + "");
            } else {
                holder.priceView.setText(cash + "");
            }

        } else {
            holder.priceView.setText("");
        }
        // The stored image path is appended to a fixed base address before loading through the
        // shared ImageLoader. An empty path sets a gray color resource instead, so a recycled row
        // does not keep another item's picture.
        if (!TextUtils.isEmpty(photoUrl)) {
            String imageUrl = "https://image.shop.example/phpthumb/images/" + photoUrl;
            ImageLoader.getInstance().displayImage(imageUrl, holder.photoView);
        } else {
            holder.photoView.setImageResource(R.color.mybank_gray);
        }

        if (!TextUtils.isEmpty(state)) {
            String stateDesc = "";
            // Maps the state codes 1 to 6 and 9 to fixed display labels. Any other non-empty code
            // leaves the label as an empty string.
            switch (state) {
                case "1":
                    stateDesc = "等待审核";
                    break;
                case "2":
                    stateDesc = "审核中";
                    break;
                case "3":
                    stateDesc = "审核未通过";
                    break;
                case "4":
                    stateDesc = "等待再审核";
                    break;
                case "5":
                    stateDesc = "已上架";
                    break;
                case "6":
                    stateDesc = "已下架";
                    break;
                case "9":
                    stateDesc = "已删除";
                    break;
            }
            holder.stateView.setText(stateDesc);
        }
        return convertView;
    }

    private class ViewHolder {
        TextView nameView;
        TextView pointsView;//积分值
        TextView priceView;//价格
        TextView stateView;
        ImageView photoView;
    }
}
