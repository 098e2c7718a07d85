/*
 * Package-private ListView adapter for the user's payout account entries, each with a name and a
 * card line. A row can report a delete request with the record's id or a tap with the whole
 * record, each through an optional listener. An adapter built with type 1 hides the delete area
 * and shows an arrow. Rows recycle their views through a holder kept in the view tag.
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
import com.dordera.yunniunet.store.Submenu.menu.mybank.entity.MyAlipayEntity;

import java.util.List;

class MyAlipayAdapter extends BaseAdapter {
    private Context context;
    /**
     * Set by the only non-private constructor. Only 1 changes the row layout, by hiding delete and
     * showing the arrow.
     */
    private int type;
    private OnAlipayItemClickListener itemClickListener;
    private OnAlipayDeleteListener deleteListener;
    private List<MyAlipayEntity.MyAlipayData> records;

    public void setOnItemClickListener(OnAlipayItemClickListener listener) {
        this.itemClickListener = listener;
    }

    void setOnDeleteListener(OnAlipayDeleteListener listener) {
        this.deleteListener = listener;
    }

    /**
     * Private and called only by the three-argument constructor, so every instance also gets a
     * type.
     */
    private MyAlipayAdapter(Context context, List<MyAlipayEntity.MyAlipayData> records) {
        this.records = records;
        this.context = context;
    }

    MyAlipayAdapter(Context context, List<MyAlipayEntity.MyAlipayData> records, int type) {
        this(context, records);
        this.type = type;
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
        // Unlike the other adapters here, the id is the position itself.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MyAlipayViewHolder holder = null;
        if (null == convertView) {
            convertView = View.inflate(context, R.layout.myalipay_adapter_layout, null);
            holder = new MyAlipayViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_mal_name);
            holder.cardText = (TextView) convertView.findViewById(R.id.tv_mal_bankCard);
            holder.deleteLayout = (LinearLayout) convertView.findViewById(R.id.ll_del);
            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.ll_myalipay);
            holder.arrowImage = (ImageView) convertView.findViewById(R.id.iv_arrows_right);
            convertView.setTag(holder);
        } else {
            holder = (MyAlipayViewHolder) convertView.getTag();
        }
        // Visibility is changed only for type 1, which is fixed per adapter, so recycled rows
        // never mix the two states.
        if (1 == type) {
            holder.deleteLayout.setVisibility(View.GONE);
            holder.arrowImage.setVisibility(View.VISIBLE);
        }
        // An empty name or card writes an empty string rather than skipping, which clears text
        // left from the recycled row.
        if (!TextUtils.isEmpty(records.get(position).getUserName())) {
            holder.nameText.setText(records.get(position).getUserName());
        } else {
            holder.nameText.setText("");
        }
        if (!TextUtils.isEmpty(records.get(position).getBankCard())) {
            holder.cardText.setText(records.get(position).getBankCard());
        } else {
            holder.cardText.setText("");
        }
        // Both click handlers read records at tap time, so they report whatever entry is at that
        // position when the user taps.
        holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != deleteListener) {
                    // Delete passes only the record's id string, while an item tap passes the
                    // whole record.
                    deleteListener.onDelete(records.get(position).getId());
                }
            }
        });

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != itemClickListener) {
                    itemClickListener.onItemClick(records.get(position));
                }
            }
        });
        return convertView;
    }

    class MyAlipayViewHolder {
        LinearLayout deleteLayout;
        LinearLayout itemLayout;
        ImageView arrowImage;
        // 用户名
        TextView nameText;
        TextView cardText;
    }

    public interface OnAlipayItemClickListener {
        void onItemClick(MyAlipayEntity.MyAlipayData item);
    }

    /**
     * Package-private, like setOnDeleteListener, so only code in this package can receive delete
     * requests.
     */
    interface OnAlipayDeleteListener {
        void onDelete(String id);
    }
}
