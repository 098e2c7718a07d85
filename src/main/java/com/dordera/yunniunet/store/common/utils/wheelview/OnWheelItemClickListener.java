package com.dordera.yunniunet.store.common.utils.wheelview;

/**
 * Wheel item clicked listener interface.
 */
public interface OnWheelItemClickListener {
    /**
     * Callback method to be invoked when wheel item clicked
     *
     * @param wheel the wheel view whose item was clicked
     * @param index the index of the clicked item
     */
    void onItemClicked(WheelView wheel, int index);
}
