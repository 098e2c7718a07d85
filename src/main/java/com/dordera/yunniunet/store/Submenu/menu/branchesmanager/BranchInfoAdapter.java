/*
 * Binds branch records to ListView rows that show name, address, photo and a review-state label,
 * with two tap targets per row: a check area and an edit area. Row views are recycled through a
 * holder in the view tag. Each bind rewrites text, image and click handlers so data from a
 * previously shown branch does not linger. The state code picks the label, its color and whether
 * the edit area is shown. Taps are forwarded, with the row's branch, to the OnBranchActionListener
 * set through setListener; with none set, taps are ignored.
 */
package com.dordera.yunniunet.store.Submenu.menu.branchesmanager;

import android.content.Context;
import android.graphics.Color;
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

import java.util.List;

public class BranchInfoAdapter extends BaseAdapter {
    private List<BranchInfoEntity.DataInfo.BranchInfo> branches;
    private Context context;
    /**
     * Receives both check and edit taps; null until setListener is called.
     */
    private OnBranchActionListener listener;

    public BranchInfoAdapter(Context context, List<BranchInfoEntity.DataInfo.BranchInfo> branches) {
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
        // The position serves as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BranchInfoHolder holder;
        // No recycled row is available, so one is inflated and its six child views are cached in a
        // holder stored as the view's tag.
        if (convertView == null) {
            holder = new BranchInfoHolder();
            convertView = View.inflate(context, R.layout.branchinfo_adapter_layout, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_branch_name);
            holder.addressView = (TextView) convertView.findViewById(R.id.tv_branch_address);
            holder.stateView = (TextView) convertView.findViewById(R.id.tv_branch_state);
            holder.checkLayout = (LinearLayout) convertView.findViewById(R.id.ll_branch_check);
            holder.editLayout = (LinearLayout) convertView.findViewById(R.id.ll_branch_edit);
            holder.photoView = (ImageView) convertView.findViewById(R.id.iv_branch_photo);
            convertView.setTag(holder);
        } else {
            holder = (BranchInfoHolder) convertView.getTag();
        }
        final BranchInfoEntity.DataInfo.BranchInfo branch = branches.get(position);
        if (!TextUtils.isEmpty(branches.get(position).getStoreName())) {
            holder.nameView.setText(branch.getStoreName());
        } else {
            holder.nameView.setText("");
        }
        if (!TextUtils.isEmpty(branch.getStoreAddress())) {
            holder.addressView.setText(branch.getStoreAddress());
        } else {
            holder.addressView.setText("");
        }
        // Both handlers are replaced on every bind so they refer to the branch now shown in this
        // row, not one it showed before being recycled.
        holder.checkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCheck(branch);
                }
            }
        });
        holder.editLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEdit(branch);
                }
            }
        });
        String img = branch.getStoreImgUrl();
        if (!TextUtils.isEmpty(img)) {
            // relative paths are resolved against the image server
            if (!img.contains("http")) {
                // Any value containing "http" anywhere is treated as a full URL; everything else
                // is prefixed with the image server path.
                img = "https://image.store-cdn.example/phpthumb/images/" + img;
            }
            ImageLoader.getInstance().displayImage(img, holder.photoView);
        } else {
            // A plain color replaces any recycled photo when the branch has no image URL.
            holder.photoView.setImageResource(R.color.mybranchadapter);
        }
        if (!TextUtils.isEmpty(branch.getState())) {
            // The state code is compared as a string. "3" and "4" produce the same label and
            // color, and they keep the edit area visible, as does "6" with its own label. "5",
            // "8", "9" and "0" hide the edit area.
            switch (branch.getState()) {
                case "3":
                    holder.stateView.setText("待审核");
                    holder.stateView.setTextColor(Color.parseColor("#009245"));
                    holder.editLayout.setVisibility(View.VISIBLE);
                    break;
                case "4":
                    holder.stateView.setText("待审核");
                    holder.stateView.setTextColor(Color.parseColor("#009245"));
                    holder.editLayout.setVisibility(View.VISIBLE);

                    break;
                case "5":
                    holder.stateView.setText("已受理");
                    holder.stateView.setTextColor(Color.parseColor("#29abe2"));
                    holder.editLayout.setVisibility(View.GONE);
                    break;
                case "6":
                    holder.stateView.setText("审核未通过");
                    holder.stateView.setTextColor(Color.parseColor("#2e3192"));
                    holder.editLayout.setVisibility(View.VISIBLE);
                    break;
                case "8":
                    holder.stateView.setText("上线");
                    holder.stateView.setTextColor(Color.parseColor("#ff0000"));
                    holder.editLayout.setVisibility(View.GONE);
                    break;
                case "9":
                    holder.stateView.setText("下线");
                    holder.editLayout.setVisibility(View.GONE);
                    break;
                case "0":
                    holder.stateView.setText("锁定");
                    holder.editLayout.setVisibility(View.GONE);
                    break;
                default:
                    holder.stateView.setText("");
                    break;
            }
        } else {
            holder.stateView.setText("");
        }
        return convertView;
    }

    public void setListener(OnBranchActionListener listener) {
        this.listener = listener;
    }

    class BranchInfoHolder {
        TextView nameView;
        TextView addressView;
        TextView stateView;
        LinearLayout checkLayout;
        LinearLayout editLayout;
        ImageView photoView;
    }

    /**
     * Implemented by the screen hosting the list. onCheck comes from a row's check area and onEdit
     * from its edit area, which getView shows only for some states.
     */
    public interface OnBranchActionListener {
        void onCheck(BranchInfoEntity.DataInfo.BranchInfo branchInfo);

        void onEdit(BranchInfoEntity.DataInfo.BranchInfo branchInfo);
    }
}
