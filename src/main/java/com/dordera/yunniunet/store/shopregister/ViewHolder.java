/*
 * Inflates a list-row layout once and reuses it: get builds a holder when convertView is null and
 * tags the row with it, or reads the tag back from a recycled row. getView caches child lookups by
 * id, and setText and loadImage chain off that cache.
 */
package com.dordera.yunniunet.store.shopregister;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ViewHolder {

    /**
     * Keyed by view id and filled lazily by getView; it survives recycling because a recycled row
     * keeps its layout.
     */
    private final SparseArray<View> views;
    private View convertView;
    private int position;


    private ViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
        this.position = position;
        this.views = new SparseArray<>();
        convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        convertView.setTag(this);
    }

    // 拿到一个ViewHolder对象
    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder(context, parent, layoutId, position);
        } else {
            // Relies on the tag set in the constructor. A row first built for position 0 and
            // recycled for position 5 keeps its holder and cached views; only position changes.
            holder = (ViewHolder) convertView.getTag();
            holder.position = position;
        }
        return holder;
    }

    public View getConvertView() {
        return convertView;
    }

    /**
     * 通过控件的Id获取对于的控件，如果没有则加入views
     */
    public <T extends View> T getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = convertView.findViewById(viewId);
            views.put(viewId, view);
        }
        // The cast is unchecked, so asking for the wrong view type fails at the caller's
        // assignment.
        return (T) view;
    }


    /**
     * 为TextView 设置字符串
     */
    public ViewHolder setText(int viewId, String text) {
        TextView view = getView(viewId);
        view.setText(text);
        return this;
    }

    public ViewHolder loadImage(int viewId, String path) {
        ImageLoader.getInstance(3, ImageLoader.Type.LIFO).loadImage(path, getView(viewId));
        return this;
    }
}
