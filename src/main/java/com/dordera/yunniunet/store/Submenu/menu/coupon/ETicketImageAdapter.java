/*
 * Binds a list of e-ticket images into a RecyclerView, one tile per entry. An entry whose image
 * URL is null or empty becomes the add tile, with the add icon and no delete icon. Any other entry
 * has its URL expanded by StringUtils.fullImageUrl and loaded through the Universal Image Loader
 * singleton, and shows a delete icon unless the adapter is read-only. Item clicks, long clicks and
 * delete taps go to the one ItemActionListener given to setItemListener, and are dropped while
 * none is set.
 */
package com.dordera.yunniunet.store.Submenu.menu.coupon;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.coupon.entity.ETicketImage;
import com.dordera.yunniunet.store.common.utils.StringUtils;

import java.util.List;

/**
 * 图片选择适配器
 */

public class ETicketImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, View.OnLongClickListener{
    private Context context;
    /**
     * Holds the caller's list reference, so the caller edits that list and then notifies the
     * adapter.
     */
    private List<ETicketImage> images;
    private ItemActionListener listener;
    /**
     * Defaults to false and is set only by the three-argument constructor; it hides the delete
     * icon, but item clicks and long clicks still reach the listener.
     */
    private boolean readOnly = false;


    public ETicketImageAdapter(Context context,List<ETicketImage> list){
        this.context = context;
        this.images = list;
    }

    public ETicketImageAdapter(Context context,List<ETicketImage> list, boolean readOnly){
        this.context = context;
        this.images = list;
        this.readOnly = readOnly;
    }

    public void setItemListener(ItemActionListener listener){
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(context, R.layout.image_recyclerview_adapter, null);
        view.setOnClickListener(this);
        // The adapter itself handles both gestures for every item view, so the listener receives
        // only the tapped view and must work out its position itself.
        view.setOnLongClickListener(this);
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof ImageViewHolder){
            // TextUtils.isEmpty is true for both null and "", so either marks the add tile.
            if(TextUtils.isEmpty(images.get(position).getImgUrl())){
                ((ImageViewHolder)holder).deleteView.setVisibility(View.GONE);
                ((ImageViewHolder)holder).imageView.setImageResource(R.mipmap.ic_add_icon);
            }else {
                if(readOnly){
                    ((ImageViewHolder)holder).deleteView.setVisibility(View.GONE);
                }else {
                    ((ImageViewHolder)holder).deleteView.setVisibility(View.VISIBLE);
                }
                ((ImageViewHolder)holder).deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(listener != null){
                            listener.onImageDeleteClick(holder.getAdapterPosition());
                        }
                    }
                });
                ImageLoader.getInstance().displayImage(StringUtils.fullImageUrl(images.get(position).getImgUrl()), ((ImageViewHolder) holder).imageView);
            }
        }
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    @Override
    public void onClick(View v) {
        if(listener != null){
            listener.onItemClick(v);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if(listener != null){
            listener.onItemLongClick(v);
        }
        // Returning true consumes the long press, so the same gesture does not also fire onClick.
        return true;
    }

    private class ImageViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private ImageView deleteView;
        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_recyclerView);
            deleteView = itemView.findViewById(R.id.image_del);
        }
    }

    /**
     * onImageDeleteClick is reached only from the delete icon, which is hidden on the add tile and in
     * read-only mode.
     */
    public interface ItemActionListener{
        /**
         * Receives the item root view for any tile, the add tile included.
         */
        public void onItemClick(View view);
        public void onItemLongClick(View view);
        public void onImageDeleteClick(int position);
    }
}
