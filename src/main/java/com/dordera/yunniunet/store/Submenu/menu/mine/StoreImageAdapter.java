/*
 * Shows a list of store image records as rows, each with an image and a delete button. Each image
 * is loaded with Universal Image Loader from a fixed host path plus the record's storeImgUrl. The
 * adapter keeps the caller's list by reference, so later changes to that list appear after the
 * usual BaseAdapter refresh. A delete tap only reports the row position through
 * OnDeleteClickListener and leaves removing the item to the listener.
 */
package com.dordera.yunniunet.store.Submenu.menu.mine;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.mine.entity.BsIamgeEntity;

import java.util.List;

public class StoreImageAdapter extends BaseAdapter {
    /**
     * Must not be null, because getCount and getView read it without a check.
     */
    private List<BsIamgeEntity.BsIamgeInfo> images;
    private Context context;
    private OnDeleteClickListener listener;
    public StoreImageAdapter(Context context, List<BsIamgeEntity
            .BsIamgeInfo> images) {
        this.images = images;
        this.context = context;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when an earlier item is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are inflated once and then recycled; the ViewHolder kept in the tag avoids repeated
        // findViewById calls on reuse.
        if(convertView==null){
            convertView=View.inflate(context, R.layout.shopadapter_layout,null);
            holder=new ViewHolder();
            holder.imageView=(ImageView) convertView.findViewById(R.id.iv_sl);
            holder.deleteButton=(Button) convertView.findViewById(R.id.bt_sl);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolder) convertView.getTag();
        }
        // TextUtils.isEmpty treats null and "" the same way. In that case a gray color resource is
        // shown, which also replaces any image left on a recycled row.
        if(!TextUtils.isEmpty(images.get(position).getStoreImgUrl())){
            ImageLoader.getInstance().displayImage("https://image.imagehost.example/phpthumb/images/"
                    +images.get(position).getStoreImgUrl(),
                    holder.imageView);
        }else{
            holder.imageView.setImageResource(R.color.mybank_gray);
        }
        // The listener is set again on every bind so a recycled button reports this row's position
        // and not the one it was created for. Taps do nothing until setListener has been called.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeleteClick(position);
                }
            }
        });
        return convertView;
    }
    class ViewHolder{

        ImageView imageView;

        Button deleteButton;
    }

    public void setListener(OnDeleteClickListener listener){
        this.listener = listener;
    }
    //删除按钮点击事件
    public interface OnDeleteClickListener {
        /**
         * Receives the adapter position of the row whose delete button was tapped.
         */
        void onDeleteClick(int position);
    }
}
