/*
 * Feeds a sticky-header grid of apps in which every item is cast to GroupApp, so the generic list
 * must hold only GroupApp instances. getHeaderId returns each item's category oid, and items
 * sharing that id are drawn under one category header whose name comes from the same item. Each
 * cell shows icon, name, download progress and at most one install or new-version badge. Callers
 * set editing, addedOid and the handler through setters and then rebind. In editing mode add and
 * added buttons reflect addedOid, and tapping add posts ALL_APPS_ADD with the GroupApp.
 */
package com.welbefen.kit.ui.appcenter;

import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.appstore.GroupApp;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.view.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.ui.appcenter.internal.AppCenterDownloadManager;
import com.welbefen.kit.utils.ResourceUtil;

import java.util.HashMap;
import java.util.List;

public class AllAppAdapter<T> extends BaseAdapter implements
		StickyGridHeadersSimpleAdapter {
	private List<T> mItems;
	private HashMap<String, String> progressMap = new HashMap<String, String>();
	private Context mContext;
	/**
	 * Read once at construction from the mx_app_loading_is_silent config flag; when true, only
	 * type 1 apps can get a badge.
	 */
	private boolean isSilent;
	private boolean editing = false;
	/**
	 * Oids of added apps as strings; entries are matched against String.valueOf(getOid()), so they
	 * must use that same text form.
	 */
	private List<String> addedOid;
	private AllAppsActivity.AllAppsHandler editHandler;

	public AllAppAdapter(Context mContext, List<T> mItems) {
		this.mContext = mContext;
		this.mItems = mItems;
		isSilent = ResourceUtil.getConfBoolean(this.mContext,
				"mx_app_loading_is_silent", false);
	}

	@Override
	public long getHeaderId(int position) {
		GroupApp groupInfo = (GroupApp) this.getItem(position);
		// The category oid is the header id, so two items with the same category share one sticky
		// header.
		return groupInfo.getCategoryOid();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder headerViewHolder;
		if (convertView == null) {
			headerViewHolder = new HeaderViewHolder();
			convertView = View.inflate(mContext,
					R.layout.mx_all_app_header_item_layout, null);
			headerViewHolder.groupView = convertView
					.findViewById(R.id.mx_all_app_expandable_group_layout);
			headerViewHolder.headerName = (TextView) convertView
			.findViewById(R.id.mx_all_apps_header_name);
			convertView.setTag(headerViewHolder);
		} else {
			headerViewHolder = (HeaderViewHolder) convertView.getTag();
		}

		// The group view is hidden only when categories are configured off and
		// mx_appcenter_no_category_show_all is on; with the defaults, true and false, it stays
		// visible.
		if (!ResourceUtil.getConfBoolean(mContext, "mx_appcenter_category_show",
				true)
				&& ResourceUtil.getConfBoolean(mContext,
						"mx_appcenter_no_category_show_all", false)) {
			headerViewHolder.groupView.setVisibility(View.GONE);
		} else {
			headerViewHolder.groupView.setVisibility(View.VISIBLE);
		}
		GroupApp group = (GroupApp) getItem(position);
		headerViewHolder.headerName.setText(group.getCategoryName());
		return convertView;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the framework ask isEnabled per position instead of assuming every
		// cell is clickable.
		return false;
	}

	@Override
	public int getCount() {
		// A null list is not guarded here, so the list passed to the constructor must be non-null.
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setAddedOid(List<String> addedOid) {
		this.addedOid = addedOid;
	}

	public void setEditing(boolean editing){
		this.editing = editing;
	}
	public void setEditHandler(AllAppsActivity.AllAppsHandler editHandler) {
		this.editHandler = editHandler;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(mContext,
					R.layout.mx_cmcontact_public_grid_item, null);
			convertView.setBackgroundResource(R.drawable.mx_grid_list_selector);
			viewHolder.app_avatar_iv = (ImageView) convertView
					.findViewById(R.id.app_avatar_iv);
			viewHolder.app_unread_tv = (TextView) convertView
					.findViewById(R.id.app_unread_tv);
			viewHolder.del_btn = (ImageView) convertView
					.findViewById(R.id.del_btn);
			viewHolder.brand_service_nickname = (TextView) convertView
					.findViewById(R.id.brand_service_nickname);
			viewHolder.app_new_flag = (ImageView) convertView
					.findViewById(R.id.app_new_flag);
			viewHolder.app_need_install_flag = (ImageView) convertView
					.findViewById(R.id.app_need_install_flag);
			viewHolder.app_new_flag_small = (ImageView) convertView
					.findViewById(R.id.app_new_flag_small);
			viewHolder.app_need_install_flag_small = (ImageView) convertView
					.findViewById(R.id.app_need_install_flag_small);
			viewHolder.app_info_container = (RelativeLayout) convertView
					.findViewById(R.id.app_info_container);
			viewHolder.app_upgrade_progress = (TextView) convertView
					.findViewById(R.id.app_upgrade_progress);

			viewHolder.add_btn = (ImageView) convertView.findViewById(R.id.add_btn);
			viewHolder.added_btn = (ImageView) convertView.findViewById(R.id.added_btn);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// With no current user a bare new View is returned and the inflated or recycled cell is
		// not used for this position.
		if(MXCacheManager.getInstance().getCurrentUser() == null){
			return new View(mContext);
		}

		final GroupApp appInfo = (GroupApp) getItem(position);
		ImageLoader imageLoader = ImageLoader.getInstance();

		// set the upgrade progress
		AppCenterDownloadManager.getInstance().addProgressView(
				appInfo.getApp_id(), viewHolder.app_upgrade_progress);
		// The progress view is registered with the download manager for this app id on every bind,
		// and then shown only while that app is downloading.
		if (AppCenterDownloadManager.getInstance().appIsDownloading(
				appInfo.getApp_id())) {
			viewHolder.app_upgrade_progress.setVisibility(View.VISIBLE);

		} else {
			viewHolder.app_upgrade_progress.setVisibility(View.GONE);
		}

		// Placeholder cells keep their grid slot but hide the content container and both sizes of
		// both badges, so nothing left from a recycled cell shows through.
		if (appInfo.isPlaceHolder()) {
			viewHolder.app_info_container.setVisibility(View.INVISIBLE);
			convertView.setVisibility(View.VISIBLE);
			getAppNeedInstallFlagIcon(viewHolder).setVisibility(View.GONE);
			getAppNewFlagIcon(viewHolder).setVisibility(View.GONE);
			viewHolder.app_new_flag_small.setVisibility(View.GONE);
			viewHolder.app_need_install_flag_small.setVisibility(View.GONE);
			return convertView;
		}

		viewHolder.app_info_container.setVisibility(View.VISIBLE);
		// 加载应用图标
		if (appInfo.getAvatar_url() != null) {
			imageLoader.displayImage(Uri.parse(appInfo.getAvatar_url()),
					viewHolder.app_avatar_iv, null, false);
			imageLoader.displayImage(appInfo.getAvatar_url(),
					viewHolder.app_avatar_iv,
					MXKit.getInstance().getAppIconImageOptions());
		} else {
			// With no avatar URL the default head drawable is set, which also replaces any icon
			// left in a recycled view.
			viewHolder.app_avatar_iv
					.setImageResource(R.drawable.mx_brand_default_head);
		}

		viewHolder.brand_service_nickname.setText(appInfo.getName());

		// The badge logic reads the editing flag, so badges stay hidden while editing.
		showUpdateFlag(appInfo, viewHolder);

		// While editing exactly one button shows: added when the app's oid is in addedOid, add
		// otherwise, also when addedOid is null or empty. Outside editing both are hidden.
		if(editing ){
			if(addedOid == null || addedOid.isEmpty()){
				viewHolder.add_btn.setVisibility(View.VISIBLE);
				viewHolder.added_btn.setVisibility(View.GONE);
			}else{
				if(addedOid.contains(String.valueOf(appInfo.getOid()))){
					viewHolder.add_btn.setVisibility(View.GONE);
					viewHolder.added_btn.setVisibility(View.VISIBLE);
				}else{
					viewHolder.add_btn.setVisibility(View.VISIBLE);
					viewHolder.added_btn.setVisibility(View.GONE);
				}
			}
		}else{
			viewHolder.add_btn.setVisibility(View.GONE);
			viewHolder.added_btn.setVisibility(View.GONE);
		}
		// Rebound on every bind so it captures this position's GroupApp; with no handler set, the
		// message is dropped.
		viewHolder.add_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message message = Message.obtain();
				// add the app
				message.what = AllAppsActivity.ALL_APPS_ADD;
				message.obj = appInfo;
				if(editHandler != null){
					editHandler.sendMessage(message);
				}
			}
		});
		return convertView;
	}

	/**
	 * Chooses the large need-install badge when the grid item stroke dimension is non-zero, else
	 * the small one; the new-version chooser below works the same way.
	 */
	private ImageView getAppNeedInstallFlagIcon(ViewHolder viewHolder) {
		if (isBoderShown()) {
			return viewHolder.app_need_install_flag;
		} else {
			return viewHolder.app_need_install_flag_small;
		}
	}

	private ImageView getAppNewFlagIcon(ViewHolder viewHolder) {
		if (isBoderShown()) {
			return viewHolder.app_new_flag;
		} else {
			return viewHolder.app_new_flag_small;
		}
	}

	/**
	 * A stroke dimension of exactly 0 counts as no border and selects the small badge views.
	 */
	private boolean isBoderShown() {
		return mContext.getResources().getDimension(
				R.dimen.mx_appcenter_grid_item_stroke) != 0;
	}

	/**
	 * Clears badges, then shows at most one. A getCurrentVersion of 0 shows need-install; a
	 * version_code above it shows new-version, e.g. current 5 and version_code 7 gives the new
	 * badge, while 7 and 7 gives none. While editing both stay hidden.
	 */
	private void showUpdateFlag(GroupApp appInfo, ViewHolder viewHolder) {
		// hide the flag
		getAppNeedInstallFlagIcon(viewHolder).setVisibility(View.GONE);
		getAppNewFlagIcon(viewHolder).setVisibility(View.GONE);
		// The small install badge is also hidden by name, because the call above hides only
		// whichever size isBoderShown picks.
		viewHolder.app_need_install_flag_small.setVisibility(View.GONE);

		// do not show flag icon for the app loading type
		if (appInfo.getType() != 3
				&& appInfo.getType() != 1) {
			return;
		}

		// do not show flag icon for the silent loading type
		if (isSilent && appInfo.getType() != 1) {
			return;
		}

		// To get here the type is 1, or 3 with silent loading off.
		int currentVersion = MXUIEngine.getInstance().getAppCenterManager()
				.getCurrentVersion(mContext, appInfo);
		int version_code = appInfo.getVersion_code();
		if (currentVersion == 0) {
			// need to install
			if(editing){
				getAppNeedInstallFlagIcon(viewHolder).setVisibility(View.GONE);
			}else{
				getAppNeedInstallFlagIcon(viewHolder).setVisibility(View.VISIBLE);
			}
		} else if (version_code > currentVersion) {
			// have new version
			if(editing){
				getAppNewFlagIcon(viewHolder).setVisibility(View.GONE);
			}else{
				getAppNewFlagIcon(viewHolder).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Caches the header's title and the group view that the category config can hide.
	 */
	protected class HeaderViewHolder {

		TextView headerName;
		View groupView;

	}

	/**
	 * Child views of a cell, found once at inflation; both sizes of each badge are held because
	 * isBoderShown picks one per bind.
	 */
	protected class ViewHolder {
		ImageView app_avatar_iv;
		ImageView del_btn;
		TextView brand_service_nickname;
		TextView app_unread_tv;
		ImageView app_new_flag;
		ImageView app_need_install_flag;
		RelativeLayout app_info_container;
		ImageView app_new_flag_small;
		ImageView app_need_install_flag_small;
		TextView app_upgrade_progress;
		// 编辑状态下的按钮
		ImageView add_btn;
		ImageView added_btn;
	}
}
