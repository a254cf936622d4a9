package com.welbefen.kit.internal.common.view.cal;

/**
 * 滑动控件每一项加入内容
 * <p>
 * implements this interface in order to supply data for the wheel
 *
 */
public interface WheelAdapter {
    /**
     * Gets items number
     *
     * @return the count of wheel items
     */
    public int getItemsCount();

    /**
     * Gets a wheel item by index.
     *
     * @param index the item index
     * @return the wheel item text
     */
    public String getItem(int index);

    /**
     * Gets maximum item length. It is used to determine the wheel width.
     *
     * @return the maximum item length
     */
    public int getMaximumLength();
}
