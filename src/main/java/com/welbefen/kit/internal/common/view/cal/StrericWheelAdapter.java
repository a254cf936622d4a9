package com.welbefen.kit.internal.common.view.cal;

/**
 * A wheel adapter over a fixed array of strings.
 */
public class StrericWheelAdapter implements WheelAdapter {

    private final String[] items;

    public StrericWheelAdapter(String[] items) {
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public String getItem(int index) {
        if (index < 0 || index >= items.length) {
            return null;
        }
        return items[index];
    }

    @Override
    public int getMaximumLength() {
        int max = 0;
        for (String item : items) {
            if (item != null) {
                max = Math.max(max, item.length());
            }
        }
        return max;
    }
}
