/*
 * Shows the text body of a circle message and folds long texts into a short view with a toggle
 * link. injectPlugin inflates the text layout into the item container and must run before
 * initPlugin, which reads the views it stores. On each bind, initPlugin sets the rich and plain
 * text, adds a copy menu entry when SafeConfig allows copying, and picks the full or short view by
 * the trimmed plain length. Expanded message ids are kept in expandList, so binding the same
 * message again restores its state, and collapsing asks the MessageChangeListener to scroll back
 * to the message.
 */
package com.welbefen.kit.internal.circle.plugin;

import android.content.Context;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.SafeConfig.SafeConfig;
import com.welbefen.kit.internal.circle.adapter.MessageChangeListener;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.WBTextBodyPO;
import com.welbefen.kit.internal.common.view.SpannableTextView;

import java.util.ArrayList;
import java.util.List;

public class PluginText extends Plugin {

  public Context mContext;
  public SpannableTextView shortContent;
  public TextView fulltext;
  public View sub;
  public MessageChangeListener changeListener;
  /**
   * Trimmed plain-text length above which the fold toggle is offered; a 151-character text folds,
   * a 150-character one does not.
   */
  public static final int SHOWTEXTLENGTH = 150;
  boolean isExpand = false;
  boolean fullscreen = false;
  private SpannableTextView content;
  /**
   * Ids of messages the user expanded, stored as strings; shared by every binding of this plugin
   * instance and changed only by the toggle.
   */
  private List<String> expandList;
  private Handler handler;

  public PluginText(Context mContext, MessageChangeListener changeListener, boolean isActivity) {
    super();
    this.mContext = mContext;
    this.changeListener = changeListener;
    this.fullscreen = isActivity;
    // Handler on the main looper, used to defer changes to the toggle link until the current
    // message-queue pass ends.
    handler = new Handler(this.mContext.getMainLooper());
    expandList = new ArrayList();
  }

  @Override
  public void injectPlugin(View itemView, RelativeLayout relativelayout_subItem) {

    sub = LayoutInflater.from(mContext).inflate(R.layout.mx_message_type_text_item, null);

    content = (SpannableTextView) sub.findViewById(R.id.content);
    shortContent = (SpannableTextView) sub.findViewById(R.id.short_content);
    fulltext = (TextView) sub.findViewById(R.id.fulltext_reply);

    (relativelayout_subItem).addView(sub);
  }

  @Override
  public void initPlugin(final MessagePO data, boolean isFullScreen) {
    final MessagePO message = data;

    WBTextBodyPO textBody = message.getMessageItemPO().getBody();
    // State is reset first because the plugin may be bound to a different message each time.
    isExpand = false;
    fulltext.setText(mContext.getResources().getString(R.string.mx_text_content_expanding));
    fulltext.setVisibility(View.GONE);

    if (textBody.getRich() != null && !textBody.getRich().equals("")) {
      content.setVisibility(View.VISIBLE);
    } else {
      content.setVisibility(View.GONE);
    }
    content.setRichText(textBody.getRich());
    // The full view gets both rich and plain text, while the short view below gets only the rich
    // text.
    content.setPlainText(textBody.getPlain());

    content.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v,
                                      ContextMenu.ContextMenuInfo menuInfo) {
        // The copy entry uses id 0 and is added only when the SafeConfig copy flag is on at the
        // moment the menu opens.
        if (SafeConfig.getInstance().isAllowCircleAndWebCopyMessageEnabled()) {
          menu.add(0, 0, 0, mContext.getResources().getString(R.string.mx_menu_copy));
        }
      }
    });

    shortContent.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v,
                                      ContextMenu.ContextMenuInfo menuInfo) {
        if (SafeConfig.getInstance().isAllowCircleAndWebCopyMessageEnabled()) {
          menu.add(0, 0, 0, mContext.getResources().getString(R.string.mx_menu_copy));
        }
      }
    });
    shortContent.setRichText(textBody.getRich());
    shortContent.setVisibility(View.GONE);

    // Long text: the full or short view is chosen by whether this message id is in expandList, and
    // the matching toggle label is then posted.
    if (textBody.getPlain().trim().length() > SHOWTEXTLENGTH) {
      String key = String.valueOf(message.getMessageItemPO().getId());
      if (expandList.contains(key)) {
        isExpand = true;
        content.setVisibility(View.VISIBLE);
        shortContent.setVisibility(View.GONE);
        handler.post(new Runnable() {
          @Override
          public void run() {
            fulltext.setText(mContext.getResources().getString(R.string.mx_text_content_collapsing));
            fulltext.setVisibility(View.VISIBLE);
          }
        });
      } else {
        isExpand = false;
        content.setVisibility(View.GONE);
        shortContent.setVisibility(View.VISIBLE);
        handler.post(new Runnable() {
          @Override
          public void run() {
            fulltext.setText(mContext.getResources().getString(R.string.mx_text_content_expanding));
            fulltext.setVisibility(View.VISIBLE);
          }
        });
      }

      // Collapsing removes the id and calls onScrollTo so the list can return to the message;
      // expanding records the id so the state survives rebinding.
      fulltext.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (isExpand) {
            content.setVisibility(View.GONE);
            shortContent.setVisibility(View.VISIBLE);
            fulltext.setText(mContext.getResources().getString(R.string.mx_text_content_expanding));
            if (expandList.contains(String.valueOf(message.getMessageItemPO().getId())))
              expandList.remove(String.valueOf(message.getMessageItemPO().getId()));
            changeListener.onScrollTo(message);
          } else {
            content.setVisibility(View.VISIBLE);
            shortContent.setVisibility(View.GONE);
            fulltext.setText(mContext.getResources().getString(R.string.mx_text_content_collapsing));
            expandList.add(String.valueOf(message.getMessageItemPO().getId()));
          }
          isExpand = !isExpand;
        }
      });
    } else {
      // Short text needs no toggle: the full view shows only when rich text exists, and the short
      // view stays hidden.
      if (textBody.getRich() == null || textBody.getRich().equals("")) {
        content.setVisibility(View.GONE);
        shortContent.setVisibility(View.GONE);
      } else {
        content.setVisibility(View.VISIBLE);
        shortContent.setVisibility(View.GONE);
      }
      // The hide is also posted, so it runs after any toggle update still pending from an earlier
      // bind of this view.
      handler.post(new Runnable() {
        @Override
        public void run() {
          fulltext.setVisibility(View.GONE);
        }
      });
    }
  }

}
