package com.welbefen.kit.internal.im.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.util.MXUrlUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;

import java.util.List;

/**
 * The grid of a conversation's pictures and videos: a thumbnail each (the local one while the
 * file is this device's), videos with a play mark.
 */
public class ConversationImageAdapter extends BaseAdapter {

    private final Context context;

    /**
     * Kept by reference, so changes made to the list show once the adapter is notified.
     */
    private final List<ConversationMessage> messages;

    public ConversationImageAdapter(Context context, List<ConversationMessage> messages) {
        this.context = context;
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Cells are inflated once and then reused. The mark and picture are reset on every call,
        // so a recycled cell never keeps the previous message's state.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.mx_conversation_image_item, null);
        }
        ConversationMessage message = messages.get(position);
        ImageView image = (ImageView) view.findViewById(R.id.conversation_image);
        view.findViewById(R.id.conversation_video_mark)
                .setVisibility("video".equals(message.getMessage_type()) ? View.VISIBLE : View.GONE);
        String thumbnail = message.getThumbnail_url();
        if (TextUtils.isEmpty(thumbnail)) {
            thumbnail = message.getAdaptUrl();
        }
        if (TextUtils.isEmpty(thumbnail)) {
            image.setImageResource(R.drawable.mx_default_icon_attach);
        } else {
            ImageLoader.getInstance().displayImage(thumbnail.startsWith("file://") ? thumbnail
                    : MXUrlUtils.inspectUrl(thumbnail), image);
        }
        return view;
    }
}
