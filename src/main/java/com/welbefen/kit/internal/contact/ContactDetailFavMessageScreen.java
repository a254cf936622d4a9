/*
 * Favorited-message list screen that, when a message changes, drops it if the current identity is
 * no longer among its bookmarked-by ids, then refreshes the adapter and saves circle refresh and
 * unread marks for that identity.
 */
package com.welbefen.kit.internal.contact;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.welbefen.kit.internal.common.bean.circle.MessageAttributePO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.view.DetailMessageScreen;
import com.welbefen.kit.internal.core.MXContext;

public class ContactDetailFavMessageScreen extends DetailMessageScreen {
	private Context context;

	public ContactDetailFavMessageScreen(Context context,
			ProgressBar progressBar, LinearLayout emptyView) {
		super(context, progressBar, emptyView);
		this.context = context;
	}

	@Override
	public void messageDataChange(Object obj) {
		// The changed object must be a MessagePO, or the cast throws.
		final MessagePO item = (MessagePO) obj;
		final MessageAttributePO bookmarkedBy = item.getMessageItemPO()
				.getBookmarked_by();

		// The ids are strings, so the numeric identity id is converted first. For example, with id
		// 42 and ids ["7"], the item is removed. A null bookmarkedBy keeps the item.
		if (bookmarkedBy != null
				&& !bookmarkedBy.getIds().contains(
						String.valueOf(MXCacheManager.getInstance()
								.getCurrentUser().getCurrentIdentity().getId()))) {
			// 从列表中清除
			getMessages().remove(item);
		}

		// The adapter is refreshed whether or not an item was removed.
		getAdapter().notifyDataSetChanged();

		MXContext.getInstance().saveCircleRefreshMark();
		MXPreferenceEngine.getInstance(context).saveCircleTotalUnreadMark(
				String.valueOf(MXCacheManager.getInstance().getCurrentUser()
						.getCurrentIdentity().getId()));
	}
}
