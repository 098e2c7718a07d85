/*
 * Describes a window of consecutive wheel item positions, start plus count, used to decide which
 * items should have a view.
 */
package com.dordera.yunniunet.store.common.utils.wheelview;

/**
 * <pre>
 *    desc   : 用于判断当前item是否需要被添加视图
 * </pre>
 */
public class WheelRange {
    /**
     * 默认初始化起始位置是0
     * 个数是0
     */
    private int start = 0;
    private int count = 0;

    public WheelRange() {
        this(0, 0);
    }

    /**
     * @param start 最上面可见 item 的位置
     * @param count 同时可见 item 的个数
     */
    public WheelRange(int start, int count) {
        this.start = start;
        this.count = count;
    }

    public int getStart() {
        return start;
    }

    /**
     * Inclusive end: start 3 with count 5 gives 7; count 0 gives start minus 1, so nothing is
     * contained.
     */
    public int getEnd() {
        return getStart() + getCount() - 1;
    }

    public int getCount() {
        return count;
    }

    /**
     * Inclusive on both ends; with start 3 and count 5, indexes 3 through 7 match.
     */
    public boolean contains(int index) {
        return index >= getStart() && index <= getEnd();
    }
}
