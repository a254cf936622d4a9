/*
 * Base list adapter that copies the given items into its own list when constructed, so later
 * changes to the caller's list do not reach it. A null list gives zero items. Subclasses supply
 * getView.
 */
package com.welbefen.kit.internal.third.list;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter over a fixed list of items; subclasses make the item views.
 */
public abstract class BaseDynamicListAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<Object> mItems = new ArrayList<Object>();

    protected BaseDynamicListAdapter(Context context, List<?> items) {
        this.mContext = context;
        if (items != null) {
            // addAll copies the element references into the adapter's own list; the list object
            // passed in is not kept.
            mItems.addAll(items);
        }
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id. The list does not change after construction, so a given
        // position always names the same item.
        return position;
    }
}
