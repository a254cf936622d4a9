/*
 * Supplies the placeholder layout as a received plugin-message row. init binds nothing, so every
 * message shows that layout as inflated.
 */
package com.welbefen.kit.internal.im.adapter.vh.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.ui.chat.vh.receive.ReceivePluginViewHolder;

import java.util.List;

public final class PlaceHolderViewHolder extends ReceivePluginViewHolder {

  /**
   * This stores the view returned by createCurrentView, though nothing else in the class reads it.
   */
  private View currentView = null;

  @Override
  public View createCurrentView(Context context) {
    currentView = LayoutInflater.from(context).inflate(R.layout.mx_conversation_message_item_placeholder, null);
    return currentView;
  }

  @Override
  public void init(Context context, int position, List<ConversationMessage> messageList, Boolean isGroup) {

  }
}
