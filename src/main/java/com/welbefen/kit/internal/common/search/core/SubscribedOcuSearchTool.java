/*
 * Searches subscribed ocu owners for the current identity and turns them into OcuSearchResult
 * rows. The query goes through ChatService with a SearchCallBack. On success, owners whose names
 * start with the query come first, and each group is sorted by name. The names are then
 * highlighted and sent to the handler under REFRESH_SEARCH_DATA_SUBSCRIBED_OCU. Each failure path,
 * including a missing signed-in identity, sends null under the same type.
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
import com.welbefen.kit.internal.core.service.SearchCallBack;
import com.welbefen.kit.ui.chat.ChatService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SubscribedOcuSearchTool extends SearchTool {

	@Override
	void search(final Context context, final String condition) {
		UserAccount user = MXCacheManager.getInstance().getCurrentUser();
		// Without a current user and identity there is no id to search under, so the else branch
		// reports null at once.
		if (user != null && user.getCurrentIdentity() != null) {
			// Requests one more item than getShowResultNum, e.g. 4 when it returns 3.
			ChatService
					.getInstance()
					.searchSubscribedOcu(
							user.getCurrentIdentity().getId(),
							condition,
							CommonSearchEngine.getInstance().getShowResultNum() + 1,
							new SearchCallBack(context, condition) {
								@SuppressWarnings("unchecked")
								@Override
								public void success(Object result) {
									super.success(result);
									// Drops the response when the engine's condition list no
									// longer holds this query, so a slow reply for an older query
									// is not shown.
									if(!CommonSearchEngine.getInstance().conditionListContain(getCondition())){
										return;
									}
									if (result == null) {
										sendSearchResult((Activity) context,
												null,
												CommonSearchEngine.REFRESH_SEARCH_DATA_SUBSCRIBED_OCU);
									} else {
										List<ConversationOCUOwner> ocuOwnerList = (List<ConversationOCUOwner>) result;
										List<ConversationOCUOwner> matchFirstWordsOcuOwner = new ArrayList<ConversationOCUOwner>();
										List<ConversationOCUOwner> matchAnyWhereOcuOwner = new ArrayList<ConversationOCUOwner>();
										// startsWith is case-sensitive, so only owners whose name
										// begins with the exact query text go in the first group.
										for (ConversationOCUOwner ocuOwner : ocuOwnerList) {
											if (ocuOwner.getPerson_name()
													.startsWith(condition)) {
												matchFirstWordsOcuOwner
														.add(ocuOwner);
											} else {
												matchAnyWhereOcuOwner
														.add(ocuOwner);
											}
										}
										// Both groups are ordered with String.compareTo, which
										// compares UTF-16 code units.
										Collections
												.sort(matchFirstWordsOcuOwner,
														new Comparator<ConversationOCUOwner>() {

															@Override
															public int compare(
																	ConversationOCUOwner lhs,
																	ConversationOCUOwner rhs) {
																return lhs
																		.getPerson_name()
																		.compareTo(
																				rhs.getPerson_name());
															}
														});
										Collections
												.sort(matchAnyWhereOcuOwner,
														new Comparator<ConversationOCUOwner>() {

															@Override
															public int compare(
																	ConversationOCUOwner lhs,
																	ConversationOCUOwner rhs) {
																return lhs
																		.getPerson_name()
																		.compareTo(
																				rhs.getPerson_name());
															}
														});
										// Rewrites the callback's list in place. For query "ab"
										// and names "xab", "abz", "aba", the order becomes "aba",
										// "abz", "xab".
										ocuOwnerList.clear();
										ocuOwnerList
												.addAll(matchFirstWordsOcuOwner);
										ocuOwnerList
												.addAll(matchAnyWhereOcuOwner);
										List<CommonSearchResult> ocuResultList = new ArrayList<CommonSearchResult>();
										for (ConversationOCUOwner ocuOwner : ocuOwnerList) {
											OcuSearchResult ocuSearchResult = new OcuSearchResult();

											ocuSearchResult
													.setAvatarUrl(ocuOwner
															.getAvatar_url());

											String highLight = StringUtils
													.buildConditionHighlight(
															context,
															new StringBuilder(
																	ocuOwner.getPerson_name()),
															getCondition(), 0);

											// An empty highlight falls back to the plain name, so
											// each row gets a title.
											if (!TextUtils.isEmpty(highLight)) {
												ocuSearchResult
														.setTitle(highLight);
											} else {
												ocuSearchResult
														.setTitle(ocuOwner
																.getPerson_name());

											}
											ocuSearchResult
													.setOcuOwner(ocuOwner);
											// Marks the row as subscribed; the unsubscribed tool
											// sets false on the same result type.
											ocuSearchResult.setSubscribed(true);
											ocuResultList
													.add(ocuSearchResult);
										}

										sendSearchResult(
												(Activity) context,
												ocuResultList,
												CommonSearchEngine.REFRESH_SEARCH_DATA_SUBSCRIBED_OCU);
									}

								}

								@Override
								public void failure(MXError error) {
									super.failure(error);
									// Sends null rather than nothing, so the handler still gets a
									// message for this type after a failed request.
									sendSearchResult(
											(Activity) context,
											null,
											CommonSearchEngine.REFRESH_SEARCH_DATA_SUBSCRIBED_OCU);
								}
							});
		} else {
			sendSearchResult((Activity) context, null,
					CommonSearchEngine.REFRESH_SEARCH_DATA_SUBSCRIBED_OCU);
		}
	}

}
