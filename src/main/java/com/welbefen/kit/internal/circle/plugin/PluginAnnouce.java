/*
 * Renders an announcement attachment. injectPlugin inflates the layout, keeps the title and
 * content views, and adds the layout to the container at full width and wrapped height. initPlugin
 * then writes the title and content for each message bound to those views.
 */
package com.welbefen.kit.internal.circle.plugin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.circle.adapter.MessageChangeListener;
import com.welbefen.kit.internal.common.bean.circle.AnnouceAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.view.SpannableTextView;

public class PluginAnnouce extends Plugin {
	private SpannableTextView content;
	public TextView annouce_title;
	public Context mContext;
	public View sub;
	public MessageChangeListener changeListener;
	/**
	 * Stored from the constructor; the holder shown in this document passes false.
	 */
	boolean fullscreen = false;

	public PluginAnnouce(Context mContext, MessageChangeListener changeListener, boolean fullscreen) {
		this.mContext = mContext;
		this.changeListener = changeListener;
		this.fullscreen = fullscreen;
	}

	public void injectPlugin(final View convertView, final RelativeLayout plugin) {
		sub = LayoutInflater.from(mContext).inflate(R.layout.mx_message_type_annouce_item, null);
		content = (SpannableTextView) sub.findViewById(R.id.content);
		annouce_title = (TextView) sub.findViewById(R.id.annouce_title);

		// MATCH_PARENT width lets the announcement fill the container horizontally, while its
		// height follows the content.
		plugin.addView(sub, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void initPlugin(final MessagePO message, boolean isDetail) {
		final AnnouceAttachmentPO annouceVO = message.getMessageItemPO().getAnnouceVO();

		// Without an announcement attachment, the views keep their previous text.
		if (annouceVO == null) {
			return;
		}

		String title = annouceVO.getTitle();

		annouce_title.setText(title);
		// Visibility is reset to VISIBLE on every bind before the content text is set.
		content.setVisibility(View.VISIBLE);
		content.setText(annouceVO.getContent());
	}

}
