/*
 * Renders public-account search hits as rows in the shared result container, reusing the public
 * contact item layout with its add checkbox hidden. Tapping a subscribed account opens its
 * conversation, which is found in the local store or, failing that, requested through
 * ConversationService. Tapping an unsubscribed account opens its public detail page.
 */
package com.welbefen.kit.internal.common.search.view;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.search.bean.CommonSearchResult;
import com.welbefen.kit.internal.common.search.bean.OcuSearchResult;
import com.welbefen.kit.internal.common.util.ImageUtil;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.contact.ContactDetailPublicActivity;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.ConversationActivity;

public class OcuSearchResultView extends SearchResultView {

	public OcuSearchResultView(Context context) {
		super(context);
	}

	public OcuSearchResultView(Context context, AttributeSet attrs) {
		super(context,attrs);
	}
	protected void generateSearchData(final CommonSearchResult result) {
		if(result instanceof OcuSearchResult) {
			View ocuItem = LayoutInflater.from(mContext).inflate(R.layout.mx_cmcontact_public_item, null);
			final ImageView  ocu_avatar = (ImageView) ocuItem.findViewById(R.id.avatar);
			TextView ocu_name = (TextView) ocuItem.findViewById(R.id.name);
			CheckBox ocu_checkbox = (CheckBox) ocuItem.findViewById(R.id.mx_apps_add_check);
			ocu_checkbox.setVisibility(View.GONE);

			if(result.getAvatarUrl() != null && !"".equals(result.getAvatarUrl())) {
				ImageLoader.getInstance().displayImage(ImageUtil.inspectUrl(result.getAvatarUrl()),ocu_avatar,MXKit.getInstance().getAvatarDisplayImageOptions());
			} else {
				ocu_avatar.setImageResource(R.drawable.mx_default_icon_avatar);
			}

			if(!TextUtils.isEmpty(result.getTitle())) {
				ocu_name.setText(Html.fromHtml(result.getTitle()));
			}

			ocuItem.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					OcuSearchResult ocuSearchResult = (OcuSearchResult)result;
					if(ocuSearchResult == null) {
						return ;
					}
					// A signed-in identity is needed before either branch runs; without one the
					// tap does nothing, even for unsubscribed accounts.
					UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
					if(userAccount == null || userAccount.getCurrentIdentity() == null) {
						return ;
					}
					if(ocuSearchResult.isSubscribed()) {
						// The local lookup is keyed by the account owner's public person id and
						// the current identity id.
						Conversation tempConversation = DBStoreHelper.getInstance(mContext).queryConversationByInterlocutor(ocuSearchResult.getOcuOwner().getPublic_person_id(), userAccount.getCurrentIdentity().getId(), null, false);
						final Intent mIntent = new Intent(mContext, ConversationActivity.class);
						if(tempConversation != null) {
							mIntent.putExtra("conversation_object", tempConversation);
							WBSysUtils.handleUnreadMessage(mContext, tempConversation, mIntent);
							mContext.startActivity(mIntent);
						} else {
							// With no local conversation, one is fetched asynchronously and
							// WBViewCallBack receives the context plus the warning title and
							// in-progress strings. The activity starts only from success, after
							// the returned conversation is marked as a draft; a null response
							// opens nothing, and failures are left to the base callback.
							ConversationService conversationService = new ConversationService();
							conversationService.requestConversationByOcu(ocuSearchResult.getOcuOwner().getPublic_person_id(), new WBViewCallBack(mContext, true, mContext.getResources().getString(R.string.mx_warning_dialog_title), mContext.getResources().getString(R.string.mx_warning_dialog_in_progress)) {
								@Override
								public void success(Object response) {
									Conversation conversation = (Conversation)response;
									if(conversation != null) {
										conversation.setDraft("true");
										mIntent.putExtra("conversation_object", conversation);
										mContext.startActivity(mIntent);
									}
								}

								@Override
								public void failure(MXError error) {
									super.failure(error);
								}
							});
						}
					} else {
						// Unsubscribed accounts open the public detail page, keyed by person_id,
						// instead of a chat.
						Intent intent = new Intent(mContext,ContactDetailPublicActivity.class);
						intent.putExtra("person_id",ocuSearchResult.getOcuOwner().getPublic_person_id());
						mContext.startActivity(intent);
					}
				}
			});
			search_result_container.addView(ocuItem);
		}
	}

}
