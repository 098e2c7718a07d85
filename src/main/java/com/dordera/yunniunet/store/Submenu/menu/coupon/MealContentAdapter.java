/*
 * Shows package content rows (name, label, number, price and a delete button) in a RecyclerView,
 * from a list of EticketPackageContentEntity that it keeps by reference. Taps go to one optional
 * MealItemClickListener. onCreateViewHolder makes the adapter itself the click and long-click
 * handler on each row root. onBindViewHolder fills the four text views and attaches a fresh delete
 * handler each time a row is bound. Because the list is not copied, a caller that changes it must
 * also notify the adapter, so that getItemCount and the bound rows stay in step.
 */
package com.dordera.yunniunet.store.Submenu.menu.coupon;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.coupon.entity.EticketPackageContentEntity;

import java.util.List;

public class MealContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
View.OnClickListener ,View.OnLongClickListener{
    private Context context;
    private List<EticketPackageContentEntity> mealContents;
    /**
     * Null until setMealItemClickListener is called; every callback checks it, so taps made before
     * then do nothing.
     */
    private MealItemClickListener mealItemClickListener;

    public void setMealItemClickListener(MealItemClickListener mealItemClickListener) {
        this.mealItemClickListener = mealItemClickListener;
    }

    /**
     * onDeleteClick receives the adapter position of the row whose delete button was tapped, while
     * the other two callbacks receive only the tapped row's root view, so the receiver has to work
     * out the index itself.
     */
    interface MealItemClickListener{
        void onDeleteClick(int position);
        void onMealItemClick(View v);
        void onMealItemLongClick(View v);
    }

    public MealContentAdapter(Context context,List<EticketPackageContentEntity> mealContents){
        this.context = context;
        this.mealContents = mealContents;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(context,R.layout.meal_content_adapter,null);
        // The adapter itself handles clicks and long clicks on every row root, so all rows share
        // one listener instance.
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        return new MealContentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Each of the four text fields is set either to its value or to an empty string and is
        // never left untouched, because a recycled holder would otherwise still show the previous
        // row's text.
        if(holder != null && holder instanceof MealContentViewHolder){
            if(!TextUtils.isEmpty(mealContents.get(position).getName())){
                ((MealContentViewHolder) holder).nameView.setText(mealContents.get(position).getName());
            }else {
                ((MealContentViewHolder) holder).nameView.setText("");
            }
            if(!TextUtils.isEmpty(mealContents.get(position).getLabel())){
                ((MealContentViewHolder) holder).labelView.setText(mealContents.get(position).getLabel());
            }else {
                ((MealContentViewHolder) holder).labelView.setText("");
            }
            // getNum and getPrice are strings, so they are passed straight to setText as text
            // rather than being read as resource ids.
            if(!TextUtils.isEmpty(mealContents.get(position).getNum())){
                ((MealContentViewHolder) holder).numView.setText(mealContents.get(position).getNum());
            }else {
                ((MealContentViewHolder) holder).numView.setText("");
            }
            if(!TextUtils.isEmpty(mealContents.get(position).getPrice())){
                ((MealContentViewHolder) holder).priceView.setText(mealContents.get(position).getPrice());
            }else {
                ((MealContentViewHolder) holder).priceView.setText("");
            }
            ((MealContentViewHolder) holder).deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    // The position is read with holder.getAdapterPosition() at tap time, not taken
                    // from the bound position, so after inserts or removals the reported index
                    // follows the row's current place; it can be RecyclerView.NO_POSITION (-1)
                    // while the row is being removed.
                    if(mealItemClickListener != null){
                        mealItemClickListener.onDeleteClick(holder.getAdapterPosition());
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mealContents.size();
    }

    @Override
    public void onClick(android.view.View v) {
        if(mealItemClickListener != null){
            mealItemClickListener.onMealItemClick(v);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if(mealItemClickListener != null){
            mealItemClickListener.onMealItemLongClick(view);
        }
        // Returns true even when no listener is set, so the long press is always consumed and no
        // ordinary click follows it.
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * Holds the five child views, looked up once per inflated row, so that binding needs no
     * repeated findViewById calls.
     */
    private class MealContentViewHolder extends RecyclerView.ViewHolder {
        private TextView labelView;
        private TextView nameView;
        private TextView numView;
        private TextView priceView;
        private Button deleteButton;
        MealContentViewHolder(android.view.View itemView) {
            super(itemView);
            labelView = itemView.findViewById(R.id.tv_meal_label);
            nameView = itemView.findViewById(R.id.tv_meal_name);
            numView = itemView.findViewById(R.id.tv_meal_num);
            priceView = itemView.findViewById(R.id.tv_meal_price);
            deleteButton = itemView.findViewById(R.id.bt_meal_del);
        }
    }

}
