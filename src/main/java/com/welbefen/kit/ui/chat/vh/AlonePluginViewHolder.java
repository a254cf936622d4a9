/*
 * Base for chat rows that show a plugin view in a layout of their own. createCurrentView inflates
 * the row and caches its header, plugin container, selection button and forward view, and
 * subclasses then fill it through addPluginView and their own init. createCurrentView must run
 * first, because the cached views stay null until it does.
 */
package com.welbefen.kit.ui.chat.vh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.im.adapter.vh.BaseViewHolder;

import java.util.List;

public abstract class AlonePluginViewHolder extends BaseViewHolder {

    protected View currentView = null;

    protected LinearLayout mx_message_descript_header;

    protected LinearLayout pluginContent = null;

    protected Boolean isselected = false;

    protected ImageButton imgbtn_message_selected = null;

    protected OnSelectedListener mOnselectedListener;

    protected View forwardView = null;

    @Override public final View createCurrentView(Context context) {
        // Inflated without a parent, so the row is not attached here and the caller places the
        // returned view.
        currentView = LayoutInflater.from(context).inflate(R.layout.mx_conversation_message_plugin_alone, null);
        mx_message_descript_header = (LinearLayout) currentView.findViewById(R.id.mx_message_descript_header);
        pluginContent = (LinearLayout) currentView.findViewById(R.id.plugin_content);
        imgbtn_message_selected = (ImageButton) currentView.findViewById(R.id.message_forward_selected);
        forwardView = currentView.findViewById(R.id.forward_click_view);
        return currentView;
    }

    protected void addPluginView(View view) {
        if (pluginContent != null && view != null) {
            // Clearing first keeps only one plugin view in the container when the holder is bound
            // again; a null view, or a row not yet built, is ignored.
            pluginContent.removeAllViews();
            pluginContent.addView(view);
        }
    }

    public abstract void init(Context context, int position, List<ConversationMessage> messages, Boolean isSelected);


}
