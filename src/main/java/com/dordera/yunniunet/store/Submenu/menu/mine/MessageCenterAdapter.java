/*
 * Shows message-center entries as rows with an amount and a time, and reports a tap on a row to
 * one listener. getView inflates a row only when no recycled view is given. It builds the holder
 * whenever the row has no tag, then fills the amount, followed by a fixed label, and the time,
 * blanking either one when it is empty. A null message list counts as zero rows, so the list stays
 * empty instead of failing.
 */
package com.dordera.yunniunet.store.Submenu.menu.mine;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.mine.entity.MessageCenterEntity;

import java.util.ArrayList;

public class MessageCenterAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<MessageCenterEntity.MessageCenter> messages;

    public void setOnMessageClickListener(OnMessageClickListener listener) {
        this.listener = listener;
    }

    /**
     * Stays null until setOnMessageClickListener is called, and taps are ignored while it is null.
     */
    private OnMessageClickListener listener;

    public MessageCenterAdapter(Context context,
                                ArrayList<MessageCenterEntity.MessageCenter> messages) {

        this.context = context;
        this.messages = messages;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows. The list view asks getItem and getView only for positions
        // below this count, so those methods need no null check of their own.
        return messages == null ? 0 : messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id matches the same entry only while the list keeps
        // its order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(context).
                    inflate(R.layout.item_message_center_list, null);
        }
        // The holder is found through the tag rather than tied to the inflate branch, so a
        // recycled view that has no tag still gets a holder built here.
        MessageViewHolder messageViewHolder =
                (MessageViewHolder) convertView.getTag();
        if (messageViewHolder == null) {

            messageViewHolder = new MessageViewHolder();
            messageViewHolder.amountView =
                    (TextView) convertView.findViewById(R.id.tv_message_aMoney);
            messageViewHolder.timeView =
                    (TextView) convertView.findViewById(R.id.tv_message_time);
            messageViewHolder.container =
                    (LinearLayout) convertView.findViewById(R.id.ll_message);
            convertView.setTag(messageViewHolder);
        }

        final MessageCenterEntity.MessageCenter message = messages.get(position);
        // An amount of "50" shows as "50" followed by the label. An empty or null amount clears
        // the text so a recycled row shows no old value.
        if (!TextUtils.isEmpty(message.getPayAmoney())) {
            messageViewHolder.amountView.setText(message.getPayAmoney() + "金豆券");
        } else {
            messageViewHolder.amountView.setText("");
        }

        if (!TextUtils.isEmpty(message.getOrderTime())) {
            messageViewHolder.timeView.setText(message.getOrderTime());
        } else {
            messageViewHolder.timeView.setText("");
        }

        // The handler is replaced on every bind and captures this position's message, so a tap on
        // a recycled row reports the entry shown now.
        messageViewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null) {
                    listener.onMessageClick(message);
                }
            }
        });

        return convertView;
    }

    public static class MessageViewHolder {

        TextView amountView;
        TextView timeView;
        LinearLayout container;
    }

    public interface OnMessageClickListener {
        void onMessageClick(MessageCenterEntity.MessageCenter message);
    }
}
