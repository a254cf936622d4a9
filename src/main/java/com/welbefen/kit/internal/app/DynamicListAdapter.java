/*
 * Binds each AppInfo item to an app-center cell and keeps one inflated view per app id in
 * viewHolderMap, so an app always reuses its own row and the Android-supplied convertView is never
 * recycled. getView sets, in order, the delete marker, the download progress view, placeholder
 * handling, the icon and name, and the install or update flag that showUpdateFlag works out by
 * comparing versions. installApp queues an item, and the next getView for that item hands its row
 * to OnAppInstallListener and dequeues it. updateDownUIByAppId attaches a download listener whose
 * callbacks update the cached holder's progress text as the download and install move forward.
 */
package com.welbefen.kit.internal.app;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.AppUpgradeInfo;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.third.list.BaseDynamicListAdapter;
import com.welbefen.kit.ui.appcenter.AppCenterManager;
import com.welbefen.kit.ui.appcenter.internal.AppCenterAutoDownHelper;
import com.welbefen.kit.ui.appcenter.internal.AppCenterDownloadManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DynamicListAdapter extends BaseDynamicListAdapter {

	/**
	 * Read on every getView call, so enableDeleteStatus and disabeDeleteStatus only change rows
	 * that are bound again afterwards.
	 */
	private boolean isDeleteStatus = false;

	public interface OnAppInstallListener {

		/**
		 * Callback to perform when app is prepared install.
		 */
		public boolean onInstall(AppInfo appInfo, View viewItem);
	}

	/**
	 * Apps waiting for their row to be handed to OnAppInstallListener. installApp and
	 * removeInstallApp lock on this list, and contains/remove match items with AppInfo.equals.
	 */
	private final ArrayList<AppInfo> waitInstallItems = new ArrayList<>();

	private OnAppInstallListener onAppInstallListener;

	public void setOnAppInstallListener(OnAppInstallListener onAppInstallListener) {
		this.onAppInstallListener = onAppInstallListener;
	}

	/**
	 * Cache of holders keyed by app id. Nothing in this class removes entries, and the download
	 * callbacks can only reach apps that getView has already bound.
	 */
	private HashMap<String, ViewHolder> viewHolderMap = new HashMap<String, ViewHolder>();

	private ImageLoader mImageLoader;

	private UserAccount mUserAccount;

	private AppCenterDownloadManager mDownloadManager;

	private Context context;
	private AppCenterManager appCenterManager;

	/**
	 * The current user is read once here, so a later change of user is not seen by this adapter.
	 */
	public DynamicListAdapter(Context context, List<?> items) {
		super(context, items);
		this.context = context;
		appCenterManager = new AppCenterManager(this.context);

		this.mUserAccount = MXCacheManager.getInstance().getCurrentUser();
		this.mImageLoader = ImageLoader.getInstance();
		this.mDownloadManager = AppCenterDownloadManager.getInstance();

	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final AppInfo appInfo = (AppInfo) getItem(position);

		// The lookup is by app id, not by convertView, so two items with the same app id would
		// share, and fight over, one view.
		ViewHolder holder = viewHolderMap.get(appInfo.getApp_id());
		if (holder != null) {
			convertView = holder.root;
		} else {
			convertView = View.inflate(getContext(), R.layout.mx_cmcontact_public_list_item, null);
			holder = new ViewHolder(convertView);
			viewHolderMap.put(appInfo.getApp_id(), holder);
		}

		// With no current user, a blank view is returned, although the holder above has already
		// been created and cached.
		if (this.mUserAccount == null) {
			return new View(this.context);
		}

		if (holder.app_remove_status_img != null) {
			if (isDeleteStatus) {
				holder.app_remove_status_img.setVisibility(View.VISIBLE);
			} else {
				holder.app_remove_status_img.setVisibility(View.GONE);
			}
		}

		// Show download progress.
		mDownloadManager.addProgressView(appInfo.getApp_id(), holder.app_upgrade_progress);
		if (mDownloadManager.appIsDownloading(appInfo.getApp_id())) {
			holder.app_upgrade_progress.setVisibility(View.VISIBLE);
		} else {
			holder.app_upgrade_progress.setVisibility(View.GONE);
		}

		// Placeholder rows return early. The "more" placeholder is returned untouched, while every
		// other placeholder keeps its space but hides the app info and both flags.
		if (appInfo.isPlaceHolder()) {
			// 除 More 之外的占位项隐藏应用信息
			if (!"more".equals(appInfo.getApp_id())) {
				holder.app_info_container.setVisibility(View.INVISIBLE);
				convertView.setVisibility(View.VISIBLE);
				// PlaceHolder 不需要显示新来的标记
				getAppNeedInstallFlagIcon(holder).setVisibility(View.GONE);
				getAppNewFlagIcon(holder).setVisibility(View.GONE);
			}
			return convertView;
		}

		holder.app_info_container.setVisibility(View.VISIBLE);

		if (appInfo.getAvatar_url() != null) {
			this.mImageLoader.displayImage(Uri.parse(appInfo.getAvatar_url()), holder.app_avatar_iv, MXKit
					.getInstance().getAppIconImageOptions(), false);
			this.mImageLoader.displayImage(appInfo.getAvatar_url(), holder.app_avatar_iv, MXKit.getInstance()
					.getAppIconImageOptions());
		} else {
			holder.app_avatar_iv.setImageResource(R.drawable.mx_brand_default_head);
		}

		// The add button replaces whatever avatar was set just above and shows no flags.
		if (appInfo.isAppCenterAddButton()) {
			holder.app_avatar_iv.setImageResource(R.drawable.mx_btn_bg_grid_add_selector);
			// 添加按钮不显示安装标记
			getAppNeedInstallFlagIcon(holder).setVisibility(View.GONE);
			// 添加按钮不显示新标记
			getAppNewFlagIcon(holder).setVisibility(View.GONE);
		}
		holder.brand_service_nickname.setText(appInfo.getName());

		// 非添加按钮显示更新 flag
		if (this.mUserAccount != null && this.mUserAccount.getCurrentIdentity() != null && !appInfo.isAppCenterAddButton()) {
            showUpdateFlag(appInfo, holder);
        }

		// The listener gets this exact row view. The item is dequeued whether or not a listener is
		// set, so each installApp call fires at most once.
		if (waitInstallItems.contains(appInfo)) {
			if (onAppInstallListener != null) {
				onAppInstallListener.onInstall(appInfo, convertView);
			}

			removeInstallApp(appInfo);
		}

		convertView.setVisibility(View.VISIBLE);
		return convertView;
	}

	/**
	 * Hides every flag first so a rebound row keeps no stale flag. Only types 3 and 1 get a flag:
	 * an installed version of 0 shows the install flag, installed 5 with online 7 shows the new
	 * flag, and 7 with 7 shows none.
	 */
	private void showUpdateFlag(AppInfo appInfo, ViewHolder holder) {

		ImageView appNeedInstallFlagIcon = getAppNeedInstallFlagIcon(holder);
		ImageView appNewFlagIcon = getAppNewFlagIcon(holder);
		appNeedInstallFlagIcon.setVisibility(View.GONE);
		appNewFlagIcon.setVisibility(View.GONE);

		// When the border is shown, the getters return the large icons, so the small install icon
		// is also hidden here on purpose.
		holder.app_need_install_flag_small.setVisibility(View.GONE);

		// 只处理类型 3 和类型 1 的应用
		if (appInfo.getType() != 3 && appInfo.getType() != 1) {
            return;
        }

		int currentVersion = appCenterManager.getCurrentVersion(context, appInfo);
		int onLineVersion = appInfo.getVersion_code();
		if (currentVersion == 0) {
			// 未安装
			appNeedInstallFlagIcon.setVisibility(View.VISIBLE);
		} else if (onLineVersion > currentVersion) {
			// 更新
			appNewFlagIcon.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Get whether the mobile app border is displayed
	 */
	private boolean isBoderShown() {

		// A non-zero grid stroke dimension selects the large flag icons in both getters below, and
		// zero selects the small ones.
		return getContext().getResources().getDimension(R.dimen.mx_appcenter_grid_item_stroke) == 0 ? false : true;
	}

	private ImageView getAppNeedInstallFlagIcon(ViewHolder holder) {
		if (isBoderShown()) {
            return holder.app_need_install_flag;
        } else {
            return holder.app_need_install_flag_small;
        }
	}

	private ImageView getAppNewFlagIcon(ViewHolder holder) {
		if (isBoderShown()) {
            return holder.app_new_flag;
        } else {
            return holder.app_new_flag_small;
        }
	}

	static class ViewHolder {
		View root;
		ImageView app_avatar_iv;
		TextView brand_service_nickname;
		ImageView app_new_flag;
		ImageView app_need_install_flag;
		TextView app_upgrade_progress;
		RelativeLayout app_info_container;

		ImageView app_need_install_flag_small;
		ImageView app_new_flag_small;

		ImageView app_remove_status_img;
		Switch enable_switch;

		ViewHolder(View v) {
			this.root = v;
			this.app_avatar_iv = (ImageView) v.findViewById(R.id.app_avatar_iv);
			this.brand_service_nickname = (TextView) v.findViewById(R.id.brand_service_nickname);
			this.app_new_flag = (ImageView) v.findViewById(R.id.app_new_flag);
			this.app_need_install_flag = (ImageView) v.findViewById(R.id.app_need_install_flag);
			this.app_upgrade_progress = (TextView) v.findViewById(R.id.app_upgrade_progress);
			this.app_info_container = (RelativeLayout) v.findViewById(R.id.app_info_container);

			this.app_new_flag_small = (ImageView) v.findViewById(R.id.app_new_flag_small);
			this.app_need_install_flag_small = (ImageView) v.findViewById(R.id.app_need_install_flag_small);
			this.app_remove_status_img = (ImageView) v.findViewById(R.id.app_remove_status_img);
			this.enable_switch = (Switch) v.findViewById(R.id.app_add_switch);
		}
	}

	public void enableDeleteStatus() {
		this.isDeleteStatus = true;
	}

	public void disabeDeleteStatus() {
		this.isDeleteStatus = false;
	}

	/**
	 * Linear scan that returns the first index whose app id matches. It returns -1 when the id is
	 * empty or not found.
	 */
	public int getPosition(AppInfo appinfo) {
		int result = -1;
		if (TextUtils.isEmpty(appinfo.getApp_id())) {
            return result;
        }
		int count = getCount();
		for (int i = 0; i < count; ++i) {
			AppInfo appItem = (AppInfo) getItem(i);
			if (appinfo.getApp_id().equals(appItem.getApp_id())) {
				result = i;
				break;
			}
		}

		return result;
	}

	/**
	 * Type 0 apps are never queued, and an app already in the list is not added again.
	 */
	public void installApp(AppInfo appInfo) {
		synchronized (this.waitInstallItems) {
			if (appInfo.getType() != 0 && !waitInstallItems.contains(appInfo)) {
				waitInstallItems.add(appInfo);
			}
		}
	}

	public void removeInstallApp(AppInfo appInfo) {
		synchronized (this.waitInstallItems) {
			if (waitInstallItems.contains(appInfo)) {
				waitInstallItems.remove(appInfo);
			}
		}
	}

	/**
	 * Does nothing unless the app has a cached holder. Each callback checks the map again. onStart
	 * clears all four flag icons directly, and onUpdateFail calls notifyDataSetChanged so getView
	 * can restore the correct flags.
	 */
	public void updateDownUIByAppId(final String appId) {

		if (!this.viewHolderMap.containsKey(appId)) {
            return;
        }
		AppCenterAutoDownHelper.getInstance().addDownListener(appId, new AppCenterManager.OnAPPUpgradeListener() {
			@Override
			public void onStart(String appId) {
				if (!viewHolderMap.containsKey(appId)) {
                    return;
                }
				ViewHolder item = viewHolderMap.get(appId);
				item.app_upgrade_progress.setVisibility(View.VISIBLE);
				item.app_upgrade_progress.setText("0%");
				item.app_need_install_flag.setVisibility(View.GONE);
				item.app_new_flag.setVisibility(View.GONE);
				item.app_new_flag_small.setVisibility(View.GONE);
				item.app_need_install_flag_small.setVisibility(View.GONE);
			}

			@Override
			public void onProgressUpdate(int progress, String appId) {
				if (!viewHolderMap.containsKey(appId)) {
                    return;
                }
				ViewHolder item = viewHolderMap.get(appId);
				item.app_upgrade_progress.setText(progress + "%");
				item.app_upgrade_progress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onInstallComplete(String appId) {
				if (!viewHolderMap.containsKey(appId)) {
                    return;
                }
				ViewHolder item = viewHolderMap.get(appId);
				item.app_upgrade_progress.setVisibility(View.GONE);
			}

			@Override
			public void onDownloadComplete(String appId) {
				if (!viewHolderMap.containsKey(appId)) {
                    return;
                }
				ViewHolder item = viewHolderMap.get(appId);
				// A finished download shows the localized completion text until onStartInstall
				// clears it.
				item.app_upgrade_progress.setText(context.getString(R.string.mx_tip_complete));
				item.app_upgrade_progress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onStartInstall(String appId) {
				if (!viewHolderMap.containsKey(appId)) {
                    return;
                }
				ViewHolder item = viewHolderMap.get(appId);
				item.app_upgrade_progress.setText("");
				item.app_upgrade_progress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onUpdateFail(String appId, MXError error) {
				if (!viewHolderMap.containsKey(appId)) {
                    return;
                }
				ViewHolder item = viewHolderMap.get(appId);
				item.app_upgrade_progress.setVisibility(View.GONE);
				notifyDataSetChanged();
			}

			@Override
			public void onGetUpdateInfoSuccess(AppUpgradeInfo appUpgradeInfo) {

			}
		});
	}
}
