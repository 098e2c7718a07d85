/*
 * Renders recharge records with the same row layout as the transfer list, adding a recharge icon
 * and a status field, and caches each row's views in a holder stored as the view tag. The icon and
 * the current user's phone number, read from UserPrefs, are the same for every row, so they are
 * set only when a row is first inflated. Time, amount and status are rebound on every getView
 * call. The record list is shared by reference with its owner, which must notify after changing
 * it.
 */
package com.dordera.yunniunet.store.Submenu.menu.dmoneymanager;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.dmoneymanager.entity.MoneyRecordEntity;
import com.dordera.yunniunet.store.common.utils.UserPrefs;

import java.util.List;

public class MoneyRecordAdapter extends BaseAdapter {
    private Context context;
    private List<MoneyRecordEntity.PageInfo.MoneyRecords> records;
    public MoneyRecordAdapter(Context context ,List<MoneyRecordEntity.PageInfo.MoneyRecords> records){
        this.context=context;
        this.records=records;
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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MoneyRecordViewHolder holder;
        if(null==convertView){
            holder=new MoneyRecordViewHolder();
            convertView=View.inflate(context, R.layout.dmoneyrecords_adapter_layout,null);
            holder.phoneView= convertView.findViewById(R.id.tv_adl_phone);
            holder.timeView= convertView.findViewById(R.id.tv_adl_time);
            holder.iconView= convertView.findViewById(R.id.iv_adl);
            holder.dmoneyView= convertView.findViewById(R.id.tv_adl_dmoney);
            holder.statusView= convertView.findViewById(R.id.tv_adl_status);
            // Set only at inflation because it does not depend on the record; reused rows already
            // carry it. If the stored phone number is empty, the text view keeps what the layout
            // defines.
            holder.iconView.setImageResource(R.mipmap.ic_chong);
            if(!TextUtils.isEmpty(UserPrefs.getInstance().getUserTel())){
                holder.phoneView.setText(UserPrefs.getInstance().getUserTel());
            }
            convertView.setTag(holder);
        }else{
            holder= (MoneyRecordViewHolder) convertView.getTag();
        }
        MoneyRecordEntity.PageInfo.MoneyRecords record=records.get(position);
        if(!TextUtils.isEmpty(record.getRechargeSuccessTime())){
            holder.timeView.setText(record.getRechargeSuccessTime());
        }else{
            holder.timeView.setText("无充值时间信息");
        }

        if(!TextUtils.isEmpty(record.getRechargeDmoney())){
            // Recharged amounts get a plus sign, so "100" displays as "+100".
            holder.dmoneyView.setText("+"+record.getRechargeDmoney());
        }else{
            holder.dmoneyView.setText("无云票充值信息");
        }
        if(!TextUtils.isEmpty(record.getRechargeState())){
            String state;
            // Maps the server's state code to a label: "1" success, "2" failure, "0" unpaid and
            // "3" in progress. Any other non-empty code gets a generic no-status label.
            switch (record.getRechargeState()){
                case "1":
                    state="充值成功";
                    break;
                case "2":
                    state="充值失败";
                    break;
                case "0":
                    state="未支付";
                    break;
                case "3":
                    state="充值处理中";
                    break;
                default:
                    state="无状态信息";
                    break;
            }
            holder.statusView.setText(state);
        }
        return convertView;
    }

    /**
     * 充值记录
     * */
    private class MoneyRecordViewHolder{
        TextView phoneView;//电话号码
        TextView statusView;//充值状态
        TextView timeView;//充值时间信息
        TextView dmoneyView;//充值云票信息
        ImageView iconView;//充值图标
    }
}
