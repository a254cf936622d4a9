/*
 * Feeds one page of smiley entries to a grid as image cells: each cell is sized from the kit's
 * smiley dimension, and its picture comes from a drawable resource, from
 * ConversationSmileyConversionUtil's rendering of the smiley's key, or is left blank.
 */
package com.welbefen.kit.internal.im.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.im.ConversationSmiley;
import com.welbefen.kit.internal.im.util.ConversationSmileyConversionUtil;

import java.util.List;

/**
 * One page of the smiley panel: a cell per smiley, the delete key showing its own image and the
 * padding cells staying empty.
 */
public class ConversationSmileyAdapter extends BaseAdapter {

    private final Context context;

    private final List<ConversationSmiley> smileys;

    public ConversationSmileyAdapter(Context context, List<ConversationSmiley> smileys) {
        this.context = context;
        this.smileys = smileys;
    }

    @Override
    public int getCount() {
        return smileys.size();
    }

    @Override
    public Object getItem(int position) {
        return smileys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are always ImageViews, because this method creates no other kind.
        ImageView cell = (ImageView) convertView;
        int size = context.getResources().getDimensionPixelSize(R.dimen.mx_conversation_smiley_size);
        if (cell == null) {
            cell = new ImageView(context);
            cell.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Cells fill the column's width and are twice the smiley size high, for example 80 px
            // for a 40 px smiley, with the picture centred.
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size * 2));
        }
        ConversationSmiley smiley = smileys.get(position);
        // A resource id wins over a key, which is how the delete key gets its own image.
        if (smiley.getImageID() != 0) {
            cell.setImageResource(smiley.getImageID());
        } else if (smiley.getKey() != null) {
            cell.setImageDrawable(ConversationSmileyConversionUtil.getInstace(context)
                    .getSmileyDrawable(context, smiley.getKey(), size));
        } else {
            // Padding cells clear the picture, so a recycled cell does not keep a smiley it showed
            // before.
            cell.setImageDrawable(null);
        }
        return cell;
    }
}
