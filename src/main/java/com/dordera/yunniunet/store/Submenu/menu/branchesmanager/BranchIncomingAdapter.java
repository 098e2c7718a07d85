/*
 * Binds a list of branch records to ListView rows that show name, address, total income and a
 * photo. getView reuses row views through a holder kept in each view's tag. It rewrites every
 * field on each bind, so a recycled row never keeps the previous branch's data. Tapping a row's
 * check area hands that row's branch to the listener set with setCheckListener; until one is set,
 * taps do nothing. The list is stored by reference, so the owner can change it and then call
 * notifyDataSetChanged.
 */
package com.dordera.yunniunet.store.Submenu.menu.branchesmanager;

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
import com.dordera.yunniunet.store.Submenu.menu.branchesmanager.entity.BranchInfoEntity;
import com.dordera.yunniunet.store.common.utils.MoneyUtils;

import java.util.List;

public class BranchIncomingAdapter extends BaseAdapter {
    private List<BranchInfoEntity.DataInfo.BranchInfo> branches;
    private Context context;
    /**
     * Optional; null until setCheckListener is called, which the click handler checks for.
     */
    private OnCheckClickListener checkListener;

    public BranchIncomingAdapter(Context context, List<BranchInfoEntity.DataInfo.BranchInfo> branches) {
        this.branches = branches;
        this.context = context;
    }

    @Override
    public int getCount() {
        return branches.size();
    }

    @Override
    public Object getItem(int position) {
        return branches.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        BranchIncomingHolder holder;
        // A null convertView means no recycled row is available, so a new one is inflated and its
        // child views are cached in a holder; later binds then skip findViewById.
        if (convertView == null) {
            holder = new BranchIncomingHolder();
            convertView = View.inflate(context, R.layout.branchincoming_adapter_layout, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_branch_name);
            holder.addressView = (TextView) convertView.findViewById(R.id.tv_branch_address);
            holder.priceView = (TextView) convertView.findViewById(R.id.tv_branch_price);
            holder.checkLayout = (LinearLayout) convertView.findViewById(R.id.ll_branch_check);
            holder.photoView = (ImageView) convertView.findViewById(R.id.iv_branch_photo);
            convertView.setTag(holder);
        } else {
            holder = (BranchIncomingHolder) convertView.getTag();
        }
        final BranchInfoEntity.DataInfo.BranchInfo branch = branches.get(position);
        if (!TextUtils.isEmpty(branches.get(position).getStoreName())) {
            holder.nameView.setText(branch.getStoreName());
        } else {
            // The text is cleared rather than left alone because a recycled row may still hold
            // another branch's name.
            holder.nameView.setText("");
        }
        if (!TextUtils.isEmpty(branch.getStoreAddress())) {
            holder.addressView.setText(branch.getStoreAddress());
        } else {
            holder.addressView.setText("");
        }
        // A new listener is set on every bind so it captures this row's branch; keeping the old
        // one would report the branch the row showed before it was recycled.
        holder.checkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkListener != null) {
                    checkListener.onCheck(branch);
                }
            }
        });
        if (!TextUtils.isEmpty(branch.getTotalIncome())) {
            // A non-empty income is passed through MoneyUtils.formatYuan and shown after the "￥"
            // sign; an empty income leaves the field blank.
            holder.priceView.setText("￥" + MoneyUtils.formatYuan(branch.getTotalIncome()));
        } else {
            holder.priceView.setText("");
        }
        String img = branch.getStoreImgUrl();
        if (!TextUtils.isEmpty(img)) {
            // relative paths are resolved against the image server
            if (!img.contains("http")) {
                // Any value containing "http" anywhere is used unchanged; every other value is
                // appended to the image server path.
                img = "https://image.store-cdn.example/phpthumb/images/" + img;
            }
            ImageLoader.getInstance().displayImage(img, holder.photoView);
        } else {
            // With no image URL a plain color is shown, so the row does not keep the photo of the
            // branch it last displayed.
            holder.photoView.setImageResource(R.color.mybranchadapter);
        }

        return convertView;
    }

    public void setCheckListener(OnCheckClickListener checkListener) {
        this.checkListener = checkListener;
    }

    class BranchIncomingHolder {
        TextView nameView;
        TextView addressView;
        LinearLayout checkLayout;
        TextView priceView;
        ImageView photoView;
    }

    public interface OnCheckClickListener {
        void onCheck(BranchInfoEntity.DataInfo.BranchInfo branch);
    }
}
