/*
 * Binds a list of bank card records to ListView rows. Empty fields get fixed placeholder texts,
 * and a "1" default flag swaps the selection icon and label. Each bind rewires the edit, delete
 * and set-default areas so that they report the row's position to an optional
 * OnBankItemClickListener. An adapter built with type 1 hides edit and delete and shows an arrow
 * instead. The list is held by reference, so the caller changes it and then calls
 * notifyDataSetChanged.
 */
package com.dordera.yunniunet.store.Submenu.menu.mybank;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.mybank.entity.BankInfoEntity;

import java.util.List;

public class BankInfoAdapter extends BaseAdapter {
    private Context context;
    /**
     * getCount and getView read this list directly, so it must not be null, and the positions
     * reported to the listener index into it.
     */
    private List<BankInfoEntity.BankPage.BankInfo> bankInfos;
    /**
     * Stays 0 with the two-argument constructor. Only the value 1 changes how rows are drawn.
     */
    private int type;
    private OnBankItemClickListener listener;

    public BankInfoAdapter(Context context, List<BankInfoEntity.BankPage.BankInfo> bankInfos) {
        this.context = context;
        this.bankInfos = bankInfos;
    }

    public BankInfoAdapter(Context context, List<BankInfoEntity.BankPage.BankInfo> bankInfos, int type) {
        this.context = context;
        this.bankInfos = bankInfos;
        this.type = type;
    }

    @Override
    public int getCount() {
        return bankInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return bankInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers identify rows by the position passed to the listener.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BankInfoViewHolder holder;
        BankInfoEntity.BankPage.BankInfo bankInfo = bankInfos.get(position);
        // Inflates and looks up the views only when there is no recycled row. The holder is stored
        // as the tag so that a reused row skips the lookups.
        if (null == convertView) {
            holder = new BankInfoViewHolder();
            convertView = View.inflate(context, R.layout.bankinfo_layout, null);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_bankinfo_myname);
            holder.cardNumText = (TextView) convertView.findViewById(R.id.tv_bankinfo_banknum);
            holder.mainBankText = (TextView) convertView.findViewById(R.id.tv_bankinfo_mainbank);
            holder.branchBankText = (TextView) convertView.findViewById(R.id.tv_bankinfo_branchbank);
            holder.selectImage = (ImageView) convertView.findViewById(R.id.iv_noselect);
            holder.editText = (TextView) convertView.findViewById(R.id.tv_mybank_edit);
            holder.deleteText = (TextView) convertView.findViewById(R.id.tv_mybank_del);
            holder.defaultText = (TextView) convertView.findViewById(R.id.tv_mybank_isdefaultbank);
            holder.deleteLayout = (LinearLayout) convertView.findViewById(R.id.ll_mybank_del);
            holder.editLayout = (LinearLayout) convertView.findViewById(R.id.ll_mybank_edit);
            holder.defaultLayout = (LinearLayout) convertView.findViewById(R.id.ll_mybank_default);
            holder.arrowImage = (ImageView) convertView.findViewById(R.id.iv_arrows_right);
            convertView.setTag(holder);
        } else {
            holder = (BankInfoViewHolder) convertView.getTag();
        }

        // Visibility is changed only for type 1. Because type is fixed for the adapter, recycled
        // rows never mix the two states.
        if (1 == type) {
            holder.deleteLayout.setVisibility(View.GONE);
            holder.editLayout.setVisibility(View.GONE);
            holder.arrowImage.setVisibility(View.VISIBLE);
        }

        // Only the exact string "1" counts as default. Null, empty or any other value shows the
        // "set as default" state.
        String isDefault = bankInfos.get(position).getIsDefault();
        // Every field writes either its value or a placeholder, so a recycled row never keeps the
        // previous record's text.
        if (!TextUtils.isEmpty(bankInfo.getUserName())) {
            holder.nameText.setText(bankInfo.getUserName());
        } else {
            holder.nameText.setText("无用户名称");
        }
        if (!TextUtils.isEmpty(bankInfo.getBankCard())) {
            holder.cardNumText.setText(bankInfo.getBankCard());
        } else {
            holder.cardNumText.setText("无银行卡号");
        }
        if (!TextUtils.isEmpty(bankInfo.getBankName())) {
            holder.mainBankText.setText(bankInfo.getBankName());
        } else {
            holder.mainBankText.setText("无开户行信息");
        }
        if (!TextUtils.isEmpty(bankInfo.getSubsidiaryBankName())) {
            holder.branchBankText.setText(bankInfo.getSubsidiaryBankName());
        } else {
            holder.branchBankText.setText("无支行信息");
        }
        if ("1".equals(isDefault)) {
            holder.selectImage.setImageResource(R.mipmap.ic_select);
            holder.defaultText.setText("默认银行卡");
        } else {
            holder.selectImage.setImageResource(R.mipmap.ic_no_select);
            holder.defaultText.setText("设置为默认");
        }

        // Listeners are set again on every bind so that a recycled row reports its current
        // position, not the one it was first inflated for.
        holder.editLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onEdit(position);
                }
            }
        });

        holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onDelete(position);
                }
            }
        });

        holder.defaultLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onSetDefault(position);
                }
            }
        });

        return convertView;
    }

    public void setOnItemClickListener(OnBankItemClickListener listener) {
        this.listener = listener;
    }

    private class BankInfoViewHolder {
        TextView defaultText;
        TextView editText;
        TextView deleteText;
        TextView cardNumText;
        TextView nameText;
        TextView mainBankText;
        TextView branchBankText;
        ImageView selectImage;
        ImageView arrowImage;
        LinearLayout deleteLayout;
        LinearLayout editLayout;
        LinearLayout defaultLayout;
    }

    /**
     * Each callback gets the row index, not the record, so the receiver looks the record up in the
     * list it gave the adapter.
     */
    public interface OnBankItemClickListener {
        void onEdit(int position);
        void onDelete(int position);
        void onSetDefault(int position);
    }
}
