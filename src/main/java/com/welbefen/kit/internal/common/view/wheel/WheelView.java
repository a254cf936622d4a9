package com.welbefen.kit.internal.common.view.wheel;

import android.content.Context;
import android.util.AttributeSet;

import com.welbefen.kit.internal.common.view.cal.StrericWheelAdapter;

import java.util.List;

/**
 * A wheel over a list of strings, as the bottom wheel dialogs use it.
 */
public class WheelView extends com.welbefen.kit.internal.common.view.cal.WheelView {

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the items with the given one current (an index not in the list shows the first). */
    public void setItems(List<String> items, int selectedIndex) {
        // The wheel gets an array of the items as they are at this call.
        setAdapter(new StrericWheelAdapter(items.toArray(new String[0])));
        setCurrentItem(selectedIndex);
    }

    public String getSelectedItem() {
        return getCurrentItemValue();
    }
}
