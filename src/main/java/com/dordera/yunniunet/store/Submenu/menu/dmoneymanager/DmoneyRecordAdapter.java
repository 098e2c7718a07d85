/*
 * Renders outgoing transfer records as rows showing phone number, transfer time and amount, using
 * the view-holder pattern. The adapter keeps the caller's list by reference rather than a copy, so
 * the caller must call notifyDataSetChanged after changing it.
 */
package com.dordera.yunniunet.store.Submenu.menu.dmoneymanager;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.dmoneymanager.entity.DmoneyRecordEntity;

import java.util.List;

public class DmoneyRecordAdapter extends BaseAdapter {
    private Context context;
    private List<DmoneyRecordEntity.PageInfo.DmoneyRecords> records;
    public DmoneyRecordAdapter(Context context ,List<DmoneyRecordEntity.PageInfo.DmoneyRecords> records){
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
        DmoneyRecordViewHolder holder;
        // A null convertView means no recycled row is available, so the layout is inflated and its
        // views are looked up once. Otherwise the holder stored with setTag is reused, which
        // avoids repeated findViewById calls.
        if(null==convertView){
            holder=new DmoneyRecordViewHolder();
            convertView=View.inflate(context, R.layout.dmoneyrecords_adapter_layout,null);
            holder.phoneView= convertView.findViewById(R.id.tv_adl_phone);
            holder.timeView= convertView.findViewById(R.id.tv_adl_time);
            holder.dmoneyView= convertView.findViewById(R.id.tv_adl_dmoney);
            convertView.setTag(holder);
        }else{
            holder= (DmoneyRecordViewHolder) convertView.getTag();
        }
        DmoneyRecordEntity.PageInfo.DmoneyRecords record=records.get(position);
        // Each field is written on both branches, so a recycled row never keeps text from the
        // record it showed before.
        if(!TextUtils.isEmpty(record.getUserTel())){
            holder.phoneView.setText(record.getUserTel());
        }else{
            holder.phoneView.setText("无手机号码信息");
        }
        if(!TextUtils.isEmpty(record.getTransferTime())){
            holder.timeView.setText(record.getTransferTime());
        }else{
            holder.timeView.setText("无送云票时间信息");
        }

        if(!TextUtils.isEmpty(record.getTransferDmoney())){
            // Amounts are shown as outgoing with a minus sign, so "50" displays as "-50". The
            // exception is "0", which is shown as is rather than as "-0".
            if("0".equals(record.getTransferDmoney())){
                holder.dmoneyView.setText(record.getTransferDmoney());
            }else{
                holder.dmoneyView.setText("-"+record.getTransferDmoney());
            }
        }else{
            holder.dmoneyView.setText("无送出云票信息");
        }
        return convertView;
    }

    /**
     * 送云票历史
     * */
    private class DmoneyRecordViewHolder{
        TextView phoneView;
        TextView timeView;
        TextView dmoneyView;
    }
}
