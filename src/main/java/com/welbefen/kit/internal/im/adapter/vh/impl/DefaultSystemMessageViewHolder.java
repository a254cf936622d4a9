/*
 * Shows a system message row. createCurrentView must run before init, because init uses the fields
 * it sets. Secret-chat messages get fixed padding and spaced text. Other messages get the layout's
 * own padding back and their body as rich text, or empty text when there is no body. In both cases
 * the inherited description header is then drawn for the same position.
 */
package com.welbefen.kit.internal.im.adapter.vh.impl;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.view.SpannableTextView;
import com.welbefen.kit.ui.chat.vh.SystemMessageViewHolder;

import java.util.List;

public final class DefaultSystemMessageViewHolder extends SystemMessageViewHolder {
  private LinearLayout mx_message_descript_header = null;
  private SpannableTextView simpleText = null;
  private int defaultPaddingLeft = 0;
  private int defaultPaddingTop = 0;
  private int defaultPaddingRight = 0;
  private int defaultPaddingBottom = 0;

  @Override
  public View createCurrentView(Context context) {
    View view = LayoutInflater.from(context).inflate(R.layout.mx_conversation_message_item_system, null);
    mx_message_descript_header = (LinearLayout) view.findViewById(R.id.mx_message_descript_header);

    simpleText = (SpannableTextView) view.findViewById(R.id.message_text);
    // The layout's padding is saved here so that init can restore it when this recycled view moves
    // from a secret-chat message to a normal one.
    defaultPaddingLeft = simpleText.getPaddingLeft();
    defaultPaddingTop = simpleText.getPaddingTop();
    defaultPaddingRight = simpleText.getPaddingRight();
    defaultPaddingBottom = simpleText.getPaddingBottom();
    return view;
  }

  @Override
  public void init(Context context, int position, List<ConversationMessage> messageList) {

    ConversationMessage message = messageList.get(position);
    if (message.isSecretChat()) {
      // setPadding takes pixels, so this gives a fixed 50 px on all four sides and replaces the
      // layout padding saved in createCurrentView.
      simpleText.setPadding(50, 50, 50, 50);
      simpleText.setSpacing(2.5f);
      simpleText.setSpacingText(message.getBody_text());
    } else {
      // Without this reset, a view last used for a secret-chat message would keep its 50 px
      // padding.
      simpleText.setPadding(defaultPaddingLeft, defaultPaddingTop, defaultPaddingRight, defaultPaddingBottom);
      // An empty body clears whatever text the recycled view already showed.
      if (!TextUtils.isEmpty(message.getBody_text())) {
        simpleText.setRichText(message.getBody_text());
      } else {
        simpleText.setText("");
      }
    }

    // This runs after both branches, so every system message gets its header, secret or not.
    displayMessageDescriptHeader(mx_message_descript_header, position, messageList);
  }
}
