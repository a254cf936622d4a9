/*
 * Searches ocu owners the current identity has not subscribed to, using a new ConversationService
 * per call. The hits are reported as OcuSearchResult rows under
 * REFRESH_SEARCH_DATA_UNSUBSCRIBED_OCU. Rows keep the order the service returns, with no
 * reordering, and each title is highlighted where possible. A missing identity, a null result or a
 * failure each send null under the same type.
 */
package com.welbefen.kit.internal.common.search.core;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.search.bean.CommonSearchResult;
import com.welbefen.kit.internal.common.search.bean.OcuSearchResult;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.SearchCallBack;

import java.util.ArrayList;
import java.util.List;

public class UnSubscribedOcuSearchTool extends SearchTool {

	@Override
	void search(final Context context, final String condition) {
		UserAccount user = MXCacheManager.getInstance().getCurrentUser();
		if (user != null && user.getCurrentIdentity() != null) {
			ConversationService conversationService = new ConversationService();
			// Passes -1 where the subscribed tool passes a count based on getShowResultNum.
			conversationService.searchUnsubscribedOcus(
					user.getCurrentIdentity().getId(), condition, -1, new SearchCallBack(
							context, condition) {

						@SuppressWarnings("unchecked")
						@Override
						public void success(Object result) {
							super.success(result);
							// Ignores replies for a query the engine no longer lists, so late
							// results for an older query are discarded.
							if(!CommonSearchEngine.getInstance().conditionListContain(getCondition())){
								return;
							}
							if (result == null) {
								sendSearchResult(
										(Activity) context,
										null,
										CommonSearchEngine.REFRESH_SEARCH_DATA_UNSUBSCRIBED_OCU);
							} else {
								List<ConversationOCUOwner> ocuOwnerList = (List<ConversationOCUOwner>) result;
								List<CommonSearchResult> ocuResultList = new ArrayList<CommonSearchResult>();
								for (ConversationOCUOwner ocuOwner : ocuOwnerList) {
									OcuSearchResult ocuSearchResult = new OcuSearchResult();
									ocuSearchResult.setAvatarUrl(ocuOwner
											.getAvatar_url());
									String highLight = StringUtils
											.buildConditionHighlight(
													context,
													new StringBuilder(
															ocuOwner.getPerson_name()),
													getCondition(), 0);
									// Uses the plain name when the highlight comes back empty.
									if (!TextUtils.isEmpty(highLight)) {
										ocuSearchResult.setTitle(highLight);
									} else {
										ocuSearchResult.setTitle(ocuOwner
												.getPerson_name());
									}
									ocuSearchResult.setOcuOwner(ocuOwner);
									// Flags the row as unsubscribed, which is what sets it apart
									// from rows built by the subscribed tool.
									ocuSearchResult.setSubscribed(false);
									ocuResultList.add(ocuSearchResult);
								}
								sendSearchResult(
										(Activity) context,
										ocuResultList,
										CommonSearchEngine.REFRESH_SEARCH_DATA_UNSUBSCRIBED_OCU);
							}
						}

						@Override
						public void failure(MXError error) {
							super.failure(error);
							// A failure still reports null, so the handler gets one message for
							// this type either way.
							sendSearchResult(
									(Activity) context,
									null,
									CommonSearchEngine.REFRESH_SEARCH_DATA_UNSUBSCRIBED_OCU);
						}
					});
		}else{
			// With no current identity, null is reported straight away without calling the
			// service.
			sendSearchResult(
					(Activity) context,
					null,
					CommonSearchEngine.REFRESH_SEARCH_DATA_UNSUBSCRIBED_OCU);
		}
	}

}
