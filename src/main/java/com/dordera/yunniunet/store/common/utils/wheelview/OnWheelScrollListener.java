package com.dordera.yunniunet.store.common.utils.wheelview;

/**
 * Wheel scrolled listener interface.
 * <p>
 * Wheel scrolling has two states: started and finished.
 * There are methods for both states in the interface.
 * </p>
 */
public interface OnWheelScrollListener {

    /**
     * Callback method to be invoked when scrolling started.
     *
     * @param wheel the wheel view whose state has changed.
     */
    void onScrollingStarted(WheelView wheel);

    /**
     * Callback method to be invoked when scrolling ended.
     *
     * @param wheel the wheel view whose state has changed.
     */
    void onScrollingFinished(WheelView wheel);
}
