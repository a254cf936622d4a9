/*
 * Renders conversation search hits as rows in the shared result container and opens the matching
 * conversation on tap. generateSearchData fills in the avatar, the HTML title, the message snippet
 * with link colouring and emoticons, the time, and the mute and send-failure indicators from a
 * ConversationSearchResult. The click handler sends custom conversations to their own handler and
 * opens all others in ConversationActivity.
 */
package com.welbefen.kit.internal.common.search.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.search.bean.CommonSearchResult;
import com.welbefen.kit.internal.common.search.bean.ConversationSearchResult;
import com.welbefen.kit.internal.common.util.ImageUtil;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.im.ConversationActivity;
import com.welbefen.kit.internal.im.util.ConversationSmileyConversionUtil;
import com.welbefen.kit.mail.AppLoadingActivity;
import com.welbefen.kit.ui.chat.ChatManager;

public class ConversationSearchResultView extends SearchResultView {

	public ConversationSearchResultView(Context context) {
		super(context);
	}

	public ConversationSearchResultView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void generateSearchData(final CommonSearchResult result) {
		if (result instanceof ConversationSearchResult) {
			View conversationItem = LayoutInflater.from(mContext).inflate(R.layout.mx_conversation_search_result_item, null);
			ImageView conversation_avatar = (ImageView) conversationItem.findViewById(R.id.avatar);
			TextView conversation_name = (TextView) conversationItem.findViewById(R.id.conversation_name);
			TextView conversation_search_content = (TextView) conversationItem.findViewById(R.id.search_result);
			TextView search_message_time = (TextView) conversationItem.findViewById(R.id.search_message_time);
			ImageView image_mute = (ImageView) conversationItem.findViewById(R.id.image_mute);
			ImageView send_fail_image = (ImageView) conversationItem.findViewById(R.id.mx_message_send_fail_img);
			// mIvItemDivider is a shared field that each call overwrites, so it ends up pointing
			// at the divider of the most recently built row.
			mIvItemDivider = (ImageView) conversationItem.findViewById(R.id.iv_mx_conversation_result_item_divider);

			if(result.getAvatarUrl() != null && !"".equals(result.getAvatarUrl())) {
				// The multi-user flag is passed along with the URL so group and one-to-one
				// conversations can be loaded differently.
				ImageUtil.loadAvatarByUrlAndIsMultiUser(conversation_avatar,ImageUtil.inspectUrl(result.getAvatarUrl()),((ConversationSearchResult)result).getConversation().isMultiUser());
			} else {
				conversation_avatar.setImageResource(R.drawable.mx_default_icon_avatar);
			}

			if(!TextUtils.isEmpty(result.getTitle())) {
				conversation_name.setText(Html.fromHtml(result.getTitle()));
			}

			if(!TextUtils.isEmpty(result.getContent())) {
				// URL spans in the snippet are first recoloured to dark gray, then emoticon codes
				// are replaced by images sized to the text size; an empty snippet hides the line.
				SpannableStringBuilder ssb = StringUtils.handleUrlSpanColor(mContext, result.getContent(),R.color.mx_dark_gray);
				conversation_search_content.setText(ConversationSmileyConversionUtil.getInstace(mContext).getExpressionStringByBuilder(mContext, ssb, conversation_search_content.getTextSize()));
				conversation_search_content.setVisibility(View.VISIBLE);
			} else {
				conversation_search_content.setVisibility(View.GONE);
			}

			ConversationSearchResult searchResult = (ConversationSearchResult)result;
			// When update_at is non-empty it must be a decimal number, or Long.parseLong throws
			// while the row is being built.
			if(!TextUtils.isEmpty(searchResult.getUpdate_at())) {
				search_message_time.setText(SystemDateUtils.formateTime(mContext,Long.parseLong(searchResult.getUpdate_at())));
			} else {
				search_message_time.setVisibility(View.GONE);
			}

			// The mute icon is the inverse of isNotify: conversations that notify show no mute
			// icon.
			if(searchResult.isNotify()) {
				image_mute.setVisibility(View.GONE);
			} else {
				image_mute.setVisibility(View.VISIBLE);
			}

			// Only send state 2 shows the send-failure mark; every other value hides it.
			if (searchResult.getMsg_send_state() == 2){
				send_fail_image.setVisibility(View.VISIBLE);
			}else {
				send_fail_image.setVisibility(View.GONE);
			}


			conversationItem.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final Conversation conversation = ((ConversationSearchResult)result).getConversation();
					String conversation_type = conversation.getType();
					if("custom_conversation".equals(conversation_type)) {
						String custom_key = conversation.getCustom_key();
						if(custom_key == null || "".equals(custom_key)) {
							return ;
						}
						if (custom_key.startsWith("mxmail://")){
							Uri uri = Uri.parse(custom_key);
							AppLoadingActivity.loadApp(mContext,null,uri.getAuthority());
						} else {
							ChatManager.CustomConversationClickListener customConversationClickListener = MXUIEngine.getInstance().getChatManager().getCustomConversationClickListener();
							if(customConversationClickListener != null) {
								customConversationClickListener.onClick(mContext,conversation.getCustom_key());
							}
						}
						return ;
					}
					Intent intent = new Intent(mContext, ConversationActivity.class);
					// Unread handling is applied to the intent before the conversation is attached
					// and the chat opens.
					WBSysUtils.handleUnreadMessage(mContext, conversation, intent);
					intent.putExtra("conversation_object", conversation);
					mContext.startActivity(intent);
				}
			});

			search_result_container.addView(conversationItem);
		}
	}

}
