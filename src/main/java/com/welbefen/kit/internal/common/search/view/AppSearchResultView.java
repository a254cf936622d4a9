/*
 * Renders app search hits as rows in the search result container and wires two actions onto each
 * row. The handle button adds the app to common use on the server or removes it. It then mirrors
 * the change in the local database and flips the button between its add and delete states. Tapping
 * the row launches the app through AppcenterLaunchHelper, unless the app is installing or loading,
 * its progress text holds a percent sign, or a registered app listener vetoes the launch. Download
 * progress is shown through a text view registered with AppCenterDownloadManager.
 */
package com.welbefen.kit.internal.common.search.view;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.search.bean.AppSearchResult;
import com.welbefen.kit.internal.common.search.bean.CommonSearchResult;
import com.welbefen.kit.internal.common.util.ImageUtil;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.core.service.AppCenterService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.appcenter.AppCenterManager;
import com.welbefen.kit.ui.appcenter.internal.AppCenterDownloadManager;
import com.welbefen.kit.ui.appcenter.internal.AppcenterLaunchHelper;
import com.welbefen.kit.ui.widget.MXButton;

import java.util.ArrayList;
import java.util.List;

public class AppSearchResultView extends SearchResultView {

	public AppSearchResultView(Context context) {
		super(context);
	}

	public AppSearchResultView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void generateSearchData(final CommonSearchResult result) {
		// Results of any other type are skipped, leaving the container unchanged.
		if (result instanceof AppSearchResult) {
			final CommonSearchResult appSearchResult = result;
			LayoutInflater inflater = LayoutInflater.from(mContext);
			// Inflated with a null parent; the row is attached later by addView at the end of this
			// method.
			final View appItemLayout = inflater.inflate(
					R.layout.mx_app_search_item_layout, null);
			ImageView avatarImageView = (ImageView) appItemLayout
					.findViewById(R.id.mx_app_icon);
			TextView mxAppName = (TextView) appItemLayout
					.findViewById(R.id.mx_app_name);
			TextView mxAppPosition = (TextView) appItemLayout
					.findViewById(R.id.mx_app_position);
			final MXButton mxHandelAppBtn = (MXButton) appItemLayout
					.findViewById(R.id.mx_handle_app_btn);
			final TextView progressText = (TextView) appItemLayout
					.findViewById(R.id.app_upgrade_progress);
			String avatarUrl = appSearchResult.getAvatarUrl();
			// A null or empty URL shows the default avatar instead of starting an image load.
			if (avatarUrl != null && !"".equals(avatarUrl)) {
				ImageLoader.getInstance().displayImage(Uri.parse(ImageUtil.inspectUrl(avatarUrl)),
						avatarImageView,
						MXKit.getInstance().getAppIconImageOptions(), false);
			} else {
				avatarImageView.setImageResource(R.drawable.mx_default_icon_avatar);
			}
			if (!TextUtils.isEmpty(appSearchResult.getTitle())) {
				// The title is parsed as HTML, so highlight markup from the search tools is
				// rendered rather than shown as text. An empty title leaves the name view
				// untouched.
				mxAppName.setText(Html.fromHtml(appSearchResult.getTitle()));
			}
			mxAppPosition.setText(appSearchResult.getContent());
			AppSearchResult commonAppSearchResult = (AppSearchResult) appSearchResult;
			// A common-use flag of exactly "Y" means the app is already added, so the button is
			// selected and shows the delete label. Any other value, including null, shows the add
			// label.
			if (TextUtils.equals("Y", commonAppSearchResult.getAppInfo()
					.getCommonUse())) {
				mxHandelAppBtn.setSelected(true);
				mxHandelAppBtn
						.setText(R.string.mx_app_search_item_handle_app_delete);
			} else {
				mxHandelAppBtn.setSelected(false);
				mxHandelAppBtn
						.setText(R.string.mx_app_search_item_handle_app_add);
			}
			// Registers this row's progress text with the download manager under the app id. The
			// text is made visible only while that app is downloading.
			AppCenterDownloadManager.getInstance().addProgressView(
					((AppSearchResult) appSearchResult).getAppInfo()
							.getApp_id(), progressText);
			if (AppCenterDownloadManager.getInstance().appIsDownloading(
					((AppSearchResult) appSearchResult).getAppInfo()
							.getApp_id())) {
				progressText.setVisibility(View.VISIBLE);
			} else {
				progressText.setVisibility(View.GONE);
			}
			mxHandelAppBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					final AppInfo appInfo = ((AppSearchResult) appSearchResult)
							.getAppInfo();
					AppCenterService appCenterService = new AppCenterService();
					// The current flag picks the action, so repeated taps alternate between delete
					// and add as each request succeeds.
					if (TextUtils.equals("Y", appInfo.getCommonUse())) {
						appCenterService.deleteApp(appInfo.getApp_id(),
								new WBViewCallBack(mContext) {
									@Override
									public void success(Object response) {
										super.success(response);
										UserAccount userAccount = MXCacheManager
												.getInstance().getCurrentUser();
										// The local removal and the button change both wait for a
										// signed-in identity. Without one, the row keeps its
										// delete state and flag.
										if (userAccount != null
												&& userAccount
														.getCurrentIdentity() != null) {
											DBStoreHelper.getInstance(context)
													.removeAppById(
															appInfo.getApp_id(),
															userAccount
																	.getCurrentIdentity()
																	.getId());
											appInfo.setCommonUse("N");
											((MXButton) v).setSelected(false);
											((MXButton) v)
													.setText(R.string.mx_app_search_item_handle_app_add);
										}
									}

									// On failure the flag and the button are left as they were.
									@Override
									public void failure(MXError error) {
										super.failure(error);
									}
								});
					} else {
						final UserAccount userAccount = MXCacheManager
								.getInstance().getCurrentUser();
						// Adding needs the identity id up front; without a signed-in identity the
						// tap does nothing.
						if (userAccount != null
								&& userAccount.getCurrentIdentity() != null) {
							appCenterService.AddApp(appInfo.getApp_id(),
									userAccount.getCurrentIdentity().getId(),
									new WBViewCallBack(mContext) {
										@Override
										public void success(Object response) {
											super.success(response);

											// Sets the in-memory flag first, so the next tap on
											// this button takes the delete path.
											appInfo.setCommonUse("Y");
											DBStoreHelper
													.getInstance(context)
													.updateAppCommonUse(
															appInfo.getApp_id(),
															userAccount
																	.getCurrentIdentity()
																	.getId());
											List<String> categories = appInfo
													.getCategories();
											if (categories != null
													&& categories.size() != 0) {
												// Each category listed for the app has its cached
												// app list reordered so this app's oid sits at the
												// end. For example, apps "3", "7", "9" with oid 7
												// become "3", "9", "7", and oid 5 gives "3", "7",
												// "9", "5".
												for (String categoryId : categories) {
													// 让本地的缓存文件关系改变
													AppInfo cateAppInfo = DBStoreHelper
															.getInstance(
																	context)
															.queryCateAppByOid(
																	userAccount
																			.getCurrentIdentity()
																			.getId(),
																	categoryId);
													// Categories missing from the local store are
													// skipped.
													if (cateAppInfo != null) {
														List<String> apps = cateAppInfo
																.getApps();
														if (apps != null) {
															if (apps.contains(String.valueOf(appInfo.getOid()))) {
																apps.remove(String.valueOf(appInfo.getOid()));
																apps.add(String.valueOf(appInfo.getOid()));
															} else {
																apps.add(String.valueOf(appInfo.getOid()));
															}
															
															DBStoreHelper
																	.getInstance(
																			mContext)
																	.updateCategoryAppsOrder(
																			cateAppInfo.getApp_id(),
																			apps,
																			userAccount
																					.getCurrentIdentity()
																					.getId());
														} else {
															// A category with no app list gets a new list
															// holding only this app's oid.
															apps = new ArrayList<String>();
															apps.add(String
																	.valueOf(appInfo
																			.getOid()));
															DBStoreHelper
																	.getInstance(
																			mContext)
																	.updateCategoryAppsOrder(
																			cateAppInfo.getApp_id(),
																			apps,
																			userAccount
																					.getCurrentIdentity()
																					.getId());
														}
													}
												}
											}
											((MXButton) v).setSelected(true);
											((MXButton) v)
													.setText(R.string.mx_app_search_item_handle_app_delete);
										}

										@Override
										public void failure(MXError error) {
											super.failure(error);
										}
									});
						}
					}

				}
			});
			// Row taps launch the app; each guard below returns early without showing the loading
			// view.
			appItemLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final AppInfo appInfo = ((AppSearchResult) appSearchResult)
							.getAppInfo();
					// An app that is still being installed is not launched again.
					if (AppcenterLaunchHelper.getInstance().getInstallingApps()
							.contains(appInfo.getApp_id())) {
						return;
					}
					boolean openApp = true;
					final AppCenterManager.OnAppClickListener listener = MXUIEngine
							.getInstance().getAppCenterManager().getAppListener();
					// A registered listener sees the tap first, and returning false stops the
					// built-in launch.
					if (listener != null) {
						openApp = listener.onClick(mContext,
								appInfo.getApp_id());
					}
					if (openApp) {
						if (AppcenterLaunchHelper.getInstance()
								.loadingAppContain(appInfo.getApp_id())) {
							return;
						}
						// Progress text containing "%", e.g. "40%", blocks the launch.
						String progressText = appInfo.getProgressText();
						if (!TextUtils.isEmpty(progressText)
								&& progressText.contains("%")) {
							return;
						}
						// The loading view is shown when present and is handed to the launch
						// helper even when it is null.
						if (loadingView != null)
							loadingView.setVisibility(View.VISIBLE);
						AppcenterLaunchHelper.getInstance().setLoadingView(
								loadingView);
						AppcenterLaunchHelper.getInstance().launch(mContext,
								appInfo, true, true);
					}
				}
			});
			// Each call appends one row, so the container grows by one per app result.
			search_result_container.addView(appItemLayout);
		}
	}

}
