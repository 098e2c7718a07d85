/*
 * Shows each label as a button in a RecyclerView, with the label name as its text. A label whose
 * flag is set is drawn as a disabled button with white text, and any other as an enabled button
 * with black text. Taps on an item's root view go to the ViewClickListener passed to
 * setItemListener, or nowhere while it is null.
 */
package com.dordera.yunniunet.store.Submenu.menu.coupon;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.coupon.entity.LabelEntity;
import com.dordera.yunniunet.store.base.ViewClickListener;

import java.util.List;

/**
 * 标签配器
 */

public class LabelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener{
    private Context context;
    private List<LabelEntity> labels;
    private ViewClickListener listener;

    public void setItemListener(ViewClickListener listener){
        this.listener = listener;
    }

    public LabelAdapter(Context context,List<LabelEntity> list){
        this.context = context;
        this.labels = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(context, R.layout.meal_coupon_label_layout, null);
        // The click listener sits on the inflated root view, not on the button, and the listener
        // receives only that view.
        view.setOnClickListener(this);
        return new LabelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof LabelViewHolder){
            ((LabelViewHolder) holder).button.setText(labels.get(position).getName());
            // Both branches set the enabled state and the color because recycled holders would
            // otherwise keep the previous label's look; a flagged label's holder reused for an
            // unflagged one would stay disabled and white.
            if(labels.get(position).isFlag()){
                ((LabelViewHolder) holder).button.setEnabled(false);
                ((LabelViewHolder) holder).button.setTextColor(Color.WHITE);
            }else {
                ((LabelViewHolder) holder).button.setEnabled(true);
                ((LabelViewHolder) holder).button.setTextColor(Color.BLACK);
            }
        }
    }

    @Override
    public int getItemCount() {
        return labels.size();
    }

    @Override
    public void onClick(View v) {
        if(listener != null){
            listener.onViewClick(v);
        }
    }

    private class LabelViewHolder extends RecyclerView.ViewHolder {
        private Button button;

        public LabelViewHolder(View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.bt_label);
        }
    }
}
