/*
 * Shows one section of a message search: a label, up to five conversation rows and a more button.
 * init must run first, because it clears the view, inflates the section layout and stores the
 * container and button. refreshSearchData then fills the container from a list of Conversation
 * objects, and it hides the whole section when that list is null or empty. A row click posts a
 * Message to the Handler given by setHandler, with the conversation as obj and what set to 1 for
 * message hits or 0 otherwise. With no handler set, clicks do nothing.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.im.util.ConversationSmileyConversionUtil;

import java.util.List;

/**
 * 消息搜索附加到ListItem的层
 */
public class SearchResultConversation extends LinearLayout {

	private View content = null;
	private TextView search_result_label = null;
	private LinearLayout search_result_container = null;
	private LinearLayout search_more_btn = null;
	/**
	 * The divider of the most recently built row; after a refresh it points at the last row's
	 * divider.
	 */
	private ImageView mIvItemDivider;

	private Handler mHandler = null;

	/**
	 * Set only by the two-argument constructor, and used for every inflation.
	 */
	private Context mContext;

	public SearchResultConversation(Context context) {
		super(context);
	}

	public SearchResultConversation(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		this.setOrientation(LinearLayout.VERTICAL);
		setClickable(false);
		setLongClickable(false);
		setFocusable(false);
		setFocusableInTouchMode(false);
	}

	public void setHandler(Handler mHandler){
		this.mHandler = mHandler;
	}

	public void init(String label, OnClickListener searchMore) {
		this.removeAllViews();

		content = LayoutInflater.from(mContext).inflate(R.layout.mx_conversation_search_result, null);

		search_result_label = (TextView) content.findViewById(R.id.search_result_label);
		search_result_container = (LinearLayout) content.findViewById(R.id.search_result_container);
		search_more_btn = (LinearLayout) content.findViewById(R.id.search_more_btn);

		search_result_label.setText(label);

		search_more_btn.setOnClickListener(searchMore);

		addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

	}

	public void refreshSearchData(List<Conversation> conversations, final boolean isHitMessage) {

		if (search_result_container != null) {
			search_result_container.removeAllViews();
		}

		// The container is cleared before this check, so an empty result leaves no stale rows
		// inside the hidden section.
		if (conversations == null || conversations.isEmpty()) {
			this.setVisibility(View.GONE);
			return;
		}

		for (int i = 0; i < conversations.size(); i++) {
			// The loop stops after indices 0 to 4; null entries are skipped but still use up one
			// of the five slots.
			if (i > 4) {
				break;
			}
			final Conversation conversation = conversations.get(i);
			if (conversation == null) {
				continue;
			}
			View view = LayoutInflater.from(mContext).inflate(R.layout.mx_conversation_search_result_item, null);

			ImageView avatar = (ImageView) view.findViewById(R.id.avatar);

			TextView conversation_name = (TextView) view.findViewById(R.id.conversation_name);

			TextView search_result = (TextView) view.findViewById(R.id.search_result);

			TextView search_message_time = (TextView) view.findViewById(R.id.search_message_time);

			ImageView image_mute = (ImageView) view.findViewById(R.id.image_mute);

			ImageView message_send_img = (ImageView) view.findViewById(R.id.mx_message_send_fail_img);

			mIvItemDivider = (ImageView) view.findViewById(R.id.iv_mx_conversation_result_item_divider);

			if (conversation.getAvatar_url() != null && !"".equals(conversation.getAvatar_url())) {
				// The stored avatar path gets the server host prepended; an empty path falls back
				// to the default avatar.
				ImageLoader.getInstance().displayImage(MXKit.getInstance().getKitConfiguration().getServerHost()
						+ conversation.getAvatar_url(), avatar, MXKit.getInstance().getAvatarDisplayImageOptions());
			} else {
				avatar.setImageResource(R.drawable.mx_default_icon_avatar);
			}
			// Names are chosen in this order: the search-hit name, then the conversation name,
			// both parsed as HTML, then the interlocutor user name as plain text.
			if (conversation.getSearchHitName() != null && !"".equals(conversation.getSearchHitName())) {
				conversation_name.setText(Html.fromHtml(conversation.getSearchHitName()));
			} else {
				if (conversation.getConversation_name() != null && !"".equals(conversation.getConversation_name())) {
					conversation_name.setText(Html.fromHtml(conversation.getConversation_name()));
				} else {
					// An empty interlocutor name is derived here, and the updated conversation is
					// written back through DBStoreHelper.
					if(conversation.getInterlocutor_user_name() == null || "".equals(conversation.getInterlocutor_user_name())){
						conversation.convertInterlocutor_user_name(mContext);
						//将名字更新到数据库
						DBStoreHelper.getInstance(mContext).updateConversationInterlocutorUserName(conversation);
					}
					conversation_name.setText(conversation.getInterlocutor_user_name());
				}
			}

			if (conversation.getUpdate_at() != null && !"".equals(conversation.getUpdate_at())) {
				// update_at must hold a decimal number string; otherwise Long.parseLong throws
				// NumberFormatException, and nothing here catches it.
				search_message_time.setText(SystemDateUtils.formateTime(mContext, Long.parseLong(conversation.getUpdate_at())));
			} else {
				search_message_time.setVisibility(GONE);
			}

			if (conversation.getLast_msg_text() != null) {
				// The cast relies on Html.fromHtml returning a SpannableStringBuilder; the spans
				// then pass through ConversationSmileyConversionUtil at the view's text size.
				SpannableStringBuilder sp =(SpannableStringBuilder) Html.fromHtml(conversation.getLast_msg_text());
				search_result.setText(ConversationSmileyConversionUtil.getInstace(mContext).getExpressionStringByBuilder
						(mContext, sp, search_result.getTextSize()));
				search_result.setVisibility(VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the row's layout unchanged when there is no
				// last message.
				search_result.setVisibility(INVISIBLE);
			}
			if (conversation.isNotify()) {
				image_mute.setVisibility(GONE);
			} else {
				image_mute.setVisibility(VISIBLE);
			}
			if (conversation.getLast_msg_state() == 2) {
				message_send_img.setVisibility(VISIBLE);
			} else {
				message_send_img.setVisibility(GONE);
			}

			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(mHandler != null){
						if (isHitMessage) {
							Message msg = mHandler.obtainMessage(1,conversation);
							mHandler.sendMessage(msg);
						}else{
							Message msg = mHandler.obtainMessage(0,conversation);
							mHandler.sendMessage(msg);
						}

					}

				}
			});
			search_result_container.addView(view);
		}
		setVisibility(VISIBLE);
		// The sizes here include null entries. For 7 conversations, five rows show and the more
		// button appears; for 3, the button is hidden and the last divider is visible; for exactly
		// 1, the only divider is made invisible.
		if (conversations.size() <= 5) {
			search_more_btn.setVisibility(GONE);
			if (conversations.size() == 1) {
				mIvItemDivider.setVisibility(INVISIBLE);
			}else {
				mIvItemDivider.setVisibility(VISIBLE);
			}
		} else {
			search_more_btn.setVisibility(VISIBLE);
		}
	}
}
