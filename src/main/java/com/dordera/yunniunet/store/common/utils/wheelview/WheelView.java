/*
 * Draws a vertical picker from an adapter by filling a LinearLayout that is never attached to the
 * window and drawing that layout itself, shifted so the current item sits in the centre band.
 * buildItems fills the layout with the rows around currentItem and reuses views through
 * WheelViewRecycler. layoutItems measures the layout, and onMeasure, onDraw and dragBy all take
 * the row height from it. Touch moves go to dragBy, which updates currentItem and scrollOffset;
 * finishScrolling snaps back and notifies the listeners.
 */
package com.dordera.yunniunet.store.common.utils.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.dordera.yunniunet.store.common.utils.wheelview.adapter.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 *    desc   : 滚轮选择控件
 *    Shows the visible items of its adapter in a column, the current item in the middle row
 *    (marked by a band). A vertical drag moves the current item one row per row height; on
 *    release the wheel settles on the item in the middle row and tells its scrolling listeners.
 * </pre>
 */
public class WheelView extends View {

    private WheelViewAdapter viewAdapter;
    /**
     * Whenever the adapter has items, this stays within 0 .. count - 1, in cyclic mode as well.
     */
    private int currentItem = 0;
    private int visibleItems = 5;
    private boolean cyclic = false;

    /**
     * 存放item视图的线性布局，不挂在视图树上，由本控件测量并绘制
     */
    private LinearLayout itemsLayout;
    /**
     * 布局中第一个视图对应的item位置
     */
    private int firstItem;
    /**
     * Takes back the views of rows that leave the range so getItemView can reuse them; resetItems
     * empties it.
     */
    private WheelViewRecycler recycler = new WheelViewRecycler(this);

    /**
     * 拖动中相对当前item的偏移（像素），向下为正
     */
    private float scrollOffset;
    private float lastTouchY;
    /**
     * True from the first move of a drag until release or cancel.
     */
    private boolean scrolling;

    /**
     * Always iterated over a copy, so a listener may add listeners from inside its callback.
     */
    private List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private Paint bandPaint = new Paint();
    private Paint linePaint = new Paint();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        bandPaint.setColor(0xFFE8F0FA);
        linePaint.setColor(0xFF3F8FE0);
        linePaint.setStrokeWidth(2);
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        int count = getItemsCount();
        // With an empty adapter count - 1 is -1, and the clamp leaves currentItem at 0.
        currentItem = Math.max(0, Math.min(currentItem, count - 1));
        resetItems();
    }

    public WheelViewAdapter getViewAdapter() {
        return viewAdapter;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        // The rows are rebuilt because the same out-of-range index shows a blank row when not
        // cyclic and a wrapped item when cyclic.
        resetItems();
    }

    public boolean isCyclic() {
        return cyclic;
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        // The wheel's height is the row height times visibleItems, so a new count needs a new
        // measure.
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Makes the item at index the current one (kept within the items, or wrapped when cyclic).
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        // With 10 items, index -3 becomes 7 when cyclic, and index 12 becomes 9 otherwise;
        // scrolling listeners are not called.
        currentItem = cyclic ? ((index % count) + count) % count : Math.max(0, Math.min(index, count - 1));
        scrollOffset = 0;
        invalidate();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    private void resetItems() {
        recycler.clearAll();
        itemsLayout.removeAllViews();
        scrollOffset = 0;
        requestLayout();
        invalidate();
    }

    /**
     * Fills the items layout with the rows around the current item (one extra row above and
     * below for dragging), reusing the views that scrolled out.
     */
    private void buildItems() {
        int count = getItemsCount();
        if (count == 0) {
            itemsLayout.removeAllViews();
            return;
        }
        // One extra row beyond each visible edge means the row that enters during a drag is
        // already built; with currentItem 4 and five visible rows the range starts at item 1 and
        // holds seven rows.
        WheelRange range = new WheelRange(currentItem - visibleItems / 2 - 1, visibleItems + 2);
        if (itemsLayout.getChildCount() > 0) {
            // Rows outside the new range go back to the recycler, and its result becomes the item
            // of the first remaining row.
            firstItem = recycler.removeInvisibleItems(itemsLayout, firstItem, range);
        }
        if (itemsLayout.getChildCount() == 0) {
            // When nothing was kept, the first loop adds nothing and the second builds the whole
            // range.
            firstItem = range.getStart();
        }
        for (int i = firstItem - 1; i >= range.getStart(); i--) {
            itemsLayout.addView(getItemView(i, count), 0);
            firstItem = i;
        }
        // The last child holds item firstItem + childCount - 1, so appending starts just after it.
        for (int i = firstItem + itemsLayout.getChildCount(); i <= range.getEnd(); i++) {
            itemsLayout.addView(getItemView(i, count));
        }
    }

    private View getItemView(int index, int count) {
        if (cyclic) {
            index = ((index % count) + count) % count;
        } else if (index < 0 || index >= count) {
            // In non-cyclic mode, rows before the first or after the last item are blanks that
            // only hold space, so the end items can still reach the band.
            return viewAdapter.getEmptyItem(recycler.getEmptyView(), itemsLayout);
        }
        return viewAdapter.getItem(index, recycler.getRecycledView(), itemsLayout);
    }

    /**
     * Builds, measures and lays out the items for the given width.
     *
     * @return the height of one row
     */
    private int layoutItems(int width) {
        buildItems();
        // An unknown width measures the rows at their natural width, and the unspecified height
        // lets every row take its full height.
        itemsLayout.measure(width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        itemsLayout.layout(0, 0, itemsLayout.getMeasuredWidth(), itemsLayout.getMeasuredHeight());
        // The first row's height stands for every row, so adapters need equal row heights; 0 means
        // there are no rows.
        return itemsLayout.getChildCount() > 0 ? itemsLayout.getChildAt(0).getMeasuredHeight() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? 0 : MeasureSpec.getSize(widthMeasureSpec);
        int itemHeight = layoutItems(width);
        // With 48-pixel rows and five visible items the wheel asks for 240 pixels unless the
        // parent's spec limits it.
        setMeasuredDimension(resolveSize(itemsLayout.getMeasuredWidth(), widthMeasureSpec),
                resolveSize(itemHeight * visibleItems, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The layout is rebuilt on each draw because currentItem, and with it the row range, can
        // change between draws.
        int itemHeight = layoutItems(getWidth());
        if (itemHeight == 0) {
            return;
        }
        // With a 240-pixel view and 48-pixel rows the band spans 96 to 144.
        float bandTop = (getHeight() - itemHeight) / 2f;
        canvas.drawRect(0, bandTop, getWidth(), bandTop + itemHeight, bandPaint);
        // buildItems puts item firstItem + k in child k, so this child holds the current item.
        int centerChild = currentItem - firstItem;
        for (int i = 0; i < itemsLayout.getChildCount(); i++) {
            itemsLayout.getChildAt(i).setAlpha(i == centerChild ? 1f : 0.5f);
        }
        canvas.save();
        // The current item's row starts at centerChild * itemHeight in the layout; this shift puts
        // its top at bandTop, then moves all rows by the drag offset.
        canvas.translate(0, bandTop - centerChild * itemHeight + scrollOffset);
        itemsLayout.draw(canvas);
        canvas.restore();
        canvas.drawLine(0, bandTop, getWidth(), bandTop, linePaint);
        canvas.drawLine(0, bandTop + itemHeight, getWidth(), bandTop + itemHeight, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            // Returning false lets the gesture go to other views while the wheel is disabled or
            // empty.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                if (getParent() != null) {
                    // This stops a scrolling parent from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - lastTouchY;
                lastTouchY = event.getY();
                if (dy != 0) {
                    dragBy(dy);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A tap with no movement never sets scrolling, so the listeners hear nothing about
                // it.
                if (scrolling) {
                    finishScrolling();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Moves the rows by dy pixels; each time the offset passes half a row the next item
     * (dragging up) or the previous one (dragging down) becomes current.
     */
    private void dragBy(float dy) {
        if (!scrolling) {
            scrolling = true;
            for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                listener.onScrollingStarted(this);
            }
        }
        int itemHeight = layoutItems(getWidth());
        int count = getItemsCount();
        if (itemHeight == 0) {
            return;
        }
        scrollOffset += dy;
        // With 48-pixel rows, a drag of 30 pixels down from offset 0 passes 24, so the offset
        // becomes -18 and the previous item becomes current; when not cyclic, the loop stops at
        // item 0.
        while (scrollOffset > itemHeight / 2f && (cyclic || currentItem > 0)) {
            scrollOffset -= itemHeight;
            currentItem = (currentItem - 1 + count) % count;
        }
        while (scrollOffset < -itemHeight / 2f && (cyclic || currentItem < count - 1)) {
            scrollOffset += itemHeight;
            currentItem = (currentItem + 1) % count;
        }
        // The offset stays within half a row, so at the ends of a non-cyclic wheel the rows stop
        // moving.
        scrollOffset = Math.max(-itemHeight / 2f, Math.min(itemHeight / 2f, scrollOffset));
        invalidate();
    }

    /**
     * Settles on the current item and tells the listeners.
     */
    private void finishScrolling() {
        scrolling = false;
        scrollOffset = 0;
        invalidate();
        // Listeners run after the offset is reset, so getCurrentItem already returns the settled
        // item.
        for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
            listener.onScrollingFinished(this);
        }
    }
}
