package com.dordera.yunniunet.store.common.utils.wheelview.adapter;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the item views of a WheelView.
 */
public interface WheelViewAdapter {

    /**
     * @return the number of items
     */
    int getItemsCount();

    /**
     * @param index       item position, 0 .. getItemsCount() - 1
     * @param convertView a view to reuse, or null
     * @param parent      the layout the view is added to
     * @return the view showing the item
     */
    View getItem(int index, View convertView, ViewGroup parent);

    /**
     * @return a blank view that fills a row above the first or below the last item
     */
    View getEmptyItem(View convertView, ViewGroup parent);
}
