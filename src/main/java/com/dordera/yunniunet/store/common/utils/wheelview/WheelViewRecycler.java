/*
 * Caches item views that leave a wheel's visible range so they can be reused instead of inflated
 * again. removeInvisibleItems moves out-of-range children of the container into one of two lists:
 * views for real items go to recycledItems, and views for positions outside the data on a
 * non-cyclic wheel go to emptyItems. getRecycledView and getEmptyView hand them back oldest first,
 * and both lists are created only on first use.
 */
package com.dordera.yunniunet.store.common.utils.wheelview;

import android.view.View;
import android.widget.LinearLayout;

import java.util.LinkedList;
import java.util.List;

/**
 * <pre>
 *    desc   : 视图缓存实现类
 * </pre>
 */
public class WheelViewRecycler {

    private WheelView wheel;
    /**
     * 实现一个缓存实例
     * 使用链表的集合实现
     */
    private List<View> recycledItems;
    private List<View> emptyItems;


    public WheelViewRecycler(WheelView wheel) {
        this.wheel = wheel;
    }

    /**
     * 将不在可见范围内的视图从布局中移除并放入缓存
     *
     * @param container 存放item视图的线性布局
     * @param firstItem 布局中第一个视图对应的item位置
     * @param range     可见范围
     * @return 移除后布局中第一个视图对应的item位置
     */
    public int removeInvisibleItems(LinearLayout container, int firstItem, WheelRange range) {

        // index is the child position and firstItem the item number of that child; a removal
        // shifts the next child into the same index, so index only advances when a child is kept.
        int index = 0;
        int origin = firstItem;

        /*
         * 将超过这个显示区域的数据添加到缓存集合
         */
        while (index < container.getChildCount()) {
            if (!range.contains(firstItem)) {
                addRecycled(container.getChildAt(index), firstItem);
                container.removeViewAt(index);
                // Only removals at the front move the first item; with firstItem 10, range 12 to
                // 14 and children for 10 to 14, items 10 and 11 are removed and 12 is returned,
                // while removals at the end leave it unchanged.
                if (index == 0) {
                    origin++;
                }
            } else {
                index++;
            }
            firstItem++;
        }
        return origin;
    }

    public View getRecycledView() {
        return takeFirst(recycledItems);
    }

    public View getEmptyView() {
        return takeFirst(emptyItems);
    }

    /**
     * 清空整个缓存
     */
    public void clearAll() {
        if (recycledItems != null) {
            recycledItems.clear();
        }
        if (emptyItems != null) {
            emptyItems.clear();
        }
    }

    /**
     * 集合为空时创建一个链表集合,再将视图添加到集合
     *
     * @param view  需要缓存的视图
     * @param items 已经经过缓存的集合（已经被缓存过的）
     * @return 添加视图后的集合
     */
    private List<View> appendTo(View view, List<View> items) {
        if (items == null) {
            items = new LinkedList<>();
        }
        items.add(view);
        return items;
    }

    /**
     * 根据item位置将视图放入对应的缓存
     *
     * @param view      需要缓存的视图
     * @param itemIndex 该视图对应的item位置
     */
    private void addRecycled(View view, int itemIndex) {
        // Needs the wheel's adapter to be set before any view is recycled.
        int itemsCount = wheel.getViewAdapter().getItemsCount();

        // On a cyclic wheel every index maps to a real item, so only non-cyclic wheels produce
        // empty views.
        if ((itemIndex < 0 || itemIndex >= itemsCount) && !wheel.isCyclic()) {
            emptyItems = appendTo(view, emptyItems);
        } else {
            // Wraps negative positions into range, for example -1 with 10 items becomes 9.
            while (itemIndex < 0) {
                itemIndex += itemsCount;
            }

            itemIndex %= itemsCount;
            recycledItems = appendTo(view, recycledItems);
        }
    }

    /**
     * 获取第一个缓存视图，并从链表中删除自己
     * 接下来则轮到下一个
     *
     * @param items 隐藏的数据集合
     * @return 第一个缓存视图，没有时为null
     */
    private View takeFirst(List<View> items) {
        // Returns null when the list is empty or not yet created, leaving the caller to build a
        // new view.
        View view = null;
        if (items != null && items.size() > 0) {
            view = items.get(0);
            items.remove(0);
        }
        return view;
    }
}
