/*
 * Feeds an expandable list of app categories. mItems holds one AppInfo per group, whose name is
 * the header text, and childItems holds that group's apps at the same index. Child rows show icon,
 * name, download progress and at most one install or new-version badge. In editing mode a switch
 * per row marks whether the app is added, and toggling it posts ALL_APPS_ADD or ALLED_APPS_DELETE
 * with the AppInfo to the handler set through setEditHandler. changeData clears and refills both
 * lists in place, so the lists passed to the constructor must be non-null and mutable for it to
 * work.
 */
package com.welbefen.kit.ui.appcenter;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.ui.appcenter.internal.AppCenterDownloadManager;
import com.welbefen.kit.utils.ResourceUtil;

import java.util.List;

public class AllAppExpandableListAdapter<T> extends BaseExpandableListAdapter {
	private List<AppInfo> mItems;
	private List<List<AppInfo>> childItems;
	private Context mContext;
	/**
	 * Read once from the mx_app_loading_is_silent config flag; when true, only type 1 apps can get
	 * a badge.
	 */
	private final boolean isSilent;
	private boolean editing = false;
	/**
	 * Oids of added apps as strings, matched against String.valueOf(getOid()) to set each switch.
	 */
	private List<String> addedOid;
	private AllAppsActivity.AllAppsHandler editHandler;

    public AllAppExpandableListAdapter(Context mContext, List<AppInfo> mItems,List<List<AppInfo>> childItems) {
        this.mContext = mContext;
        this.mItems = mItems;
        this.childItems = childItems;
        isSilent = ResourceUtil.getConfBoolean(this.mContext, "mx_app_loading_is_silent", false);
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
	public int getGroupCount() {
        // A null group list counts as zero groups.
        return mItems == null ? 0 : mItems.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		//表示一级项目的多个item没有子item
		if(childItems == null || childItems.size() <= groupPosition){
			return 0;
		}
		return childItems.get(groupPosition)==null?0:childItems.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Null only when mItems is null; an index out of range still throws from List.get.
		return mItems == null?null:mItems.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		if(childItems == null){
			return null;
		}
		// A null childItems, or a null entry for this group, yields null.
		return childItems.get(groupPosition)==null?null:childItems.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are positions within the group, so the first app of every group has id 0.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		//group视图
		HeaderViewHolder headerViewHolder;
		if (convertView == null) {
			headerViewHolder = new HeaderViewHolder();
			convertView = View.inflate(parent.getContext(),
					R.layout.mx_all_app_header_item_layout, null);
			headerViewHolder.groupView = convertView
					.findViewById(R.id.mx_all_app_expandable_group_layout);
			headerViewHolder.headerName = (TextView) convertView
					.findViewById(R.id.mx_all_apps_header_name);
			convertView.setTag(headerViewHolder);
		} else {
			headerViewHolder = (HeaderViewHolder) convertView.getTag();
		}

			// The header is hidden only when mx_appcenter_no_category_show_all is on and there is
			// exactly one group; with two or more groups, or the flag off, it shows.
			if (ResourceUtil.getConfBoolean(mContext,
					"mx_appcenter_no_category_show_all", false) && mItems != null && mItems.size() == 1) {
				headerViewHolder.groupView.setVisibility(View.GONE);
			} else {
				headerViewHolder.groupView.setVisibility(View.VISIBLE);
			}
			AppInfo group = (AppInfo) getGroup(groupPosition);
			// The group's AppInfo name is used as the category title.
			headerViewHolder.headerName.setText(group.getName());
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Child-row views found once at inflation; both badge sizes are held because isBoderShown
	 * picks one per bind.
	 */
	protected class ViewHolder {
		//应用图标
		ImageView app_avatar_iv;
		//应用名称
		TextView brand_service_nickname;
		//更新标签
		ImageView app_new_flag;
		//待安装标签
		ImageView app_need_install_flag;
		//应用更新时的提示
		TextView app_upgrade_progress;
		//父容器
		RelativeLayout app_info_container;
		ImageView app_new_flag_small;
		ImageView app_need_install_flag_small;
		ImageView app_remove_status_img;
		//添加开关
		Switch enable_switch;
		ImageView del_btn;
		TextView app_unread_tv;
	}

	protected class HeaderViewHolder {
		//标题
		TextView headerName;
		//父容器
		View groupView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		//child视图  ===== 下面所有的列表内容基本上在这个里面实现
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.mx_cmcontact_public_list_item, null);
			viewHolder.app_avatar_iv = (ImageView) convertView
					.findViewById(R.id.app_avatar_iv);
			viewHolder.brand_service_nickname = (TextView) convertView
					.findViewById(R.id.brand_service_nickname);
			viewHolder.app_new_flag = (ImageView) convertView
					.findViewById(R.id.app_new_flag);
			viewHolder.app_need_install_flag = (ImageView) convertView
					.findViewById(R.id.app_need_install_flag);
			viewHolder.app_upgrade_progress = (TextView) convertView
					.findViewById(R.id.app_upgrade_progress);
			viewHolder.app_info_container = (RelativeLayout) convertView
					.findViewById(R.id.app_info_container);
			viewHolder.app_need_install_flag_small = (ImageView) convertView
					.findViewById(R.id.app_need_install_flag_small);
			viewHolder.app_new_flag_small = (ImageView) convertView
					.findViewById(R.id.app_new_flag_small);
			viewHolder.app_remove_status_img = (ImageView) convertView
					.findViewById(R.id.app_remove_status_img);
			viewHolder.enable_switch = (Switch) convertView.findViewById(R.id.app_add_switch);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// With no current user a bare new View is returned and the inflated or recycled row is not
		// used.
		if(MXCacheManager.getInstance().getCurrentUser() == null){
			return new View(mContext);
		}

		final AppInfo appInfo = (AppInfo) getChild(groupPosition, childPosition);
		ImageLoader imageLoader = ImageLoader.getInstance();

		// set the upgrade progress
		AppCenterDownloadManager.getInstance().addProgressView(appInfo.getApp_id(), viewHolder.app_upgrade_progress);
		// The progress view is registered for this app id on every bind and shown only while that
		// app is downloading.
		if (AppCenterDownloadManager.getInstance().appIsDownloading(appInfo.getApp_id())) {
			viewHolder.app_upgrade_progress.setVisibility(View.VISIBLE);
		} else {
			viewHolder.app_upgrade_progress.setVisibility(View.GONE);
		}

		// Placeholders keep their row but hide the content and both sizes of both badges, so a
		// recycled row shows nothing stale.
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
			// A null URL falls back to the default head drawable, which also replaces a recycled
			// row's old icon.
			imageLoader.displayImage(appInfo.getAvatar_url(),viewHolder.app_avatar_iv,MXKit.getInstance().getAppIconImageOptions());
		} else {
			viewHolder.app_avatar_iv.setImageResource(R.drawable.mx_brand_default_head);
		}

		viewHolder.brand_service_nickname.setText(appInfo.getName());
		// Run before the switch logic; badges read the editing flag and stay hidden while editing.
		showUpdateFlag(appInfo, viewHolder);
		if(editing ){
			viewHolder.enable_switch.setVisibility(View.VISIBLE);
			// Default installs and the app-center add button show as checked and disabled so they
			// cannot be toggled. Other apps are checked only when their oid is in addedOid, and
			// unchecked when it is null or empty.
			if(appInfo.isIs_default_install() || appInfo.isAppCenterAddButton()){
				viewHolder.enable_switch.setEnabled(false);
				viewHolder.enable_switch.setChecked(true);
			}else{
				viewHolder.enable_switch.setEnabled(true);
				if(addedOid == null || addedOid.isEmpty()){
					viewHolder.enable_switch.setChecked(false);
				}else{
					if(addedOid.contains(String.valueOf(appInfo.getOid()))){
						viewHolder.enable_switch.setChecked(true);
					}else{
						viewHolder.enable_switch.setChecked(false);
					}
				}
			}
		}else{
			viewHolder.enable_switch.setVisibility(View.GONE);
		}
		// The anonymous listener needs a final reference to reach the switch of this row.
		final ViewHolder finalViewHolder = viewHolder;
		viewHolder.enable_switch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A Switch toggles its state before calling the click listener, so true here means
				// the user just turned it on.
				boolean checked = finalViewHolder.enable_switch.isChecked();
				Message message = Message.obtain();
				message.obj = appInfo;
				// 101 adds the app, 102 removes it
				if(checked){
					message.what = AllAppsActivity.ALL_APPS_ADD;
				}
				else{
					message.what = AllAppsActivity.ALLED_APPS_DELETE;
				}
				// With no handler set the message is built but never sent.
				if(editHandler != null){
					editHandler.sendMessage(message);
				}
			}
		});
		return convertView;
	}


	/**
	 * 刷新数据
	 * @param apps
	 * @param child
	 */
	public void changeData(List<AppInfo> apps,List<List<AppInfo>> child){
		// The lists the adapter already holds are cleared and refilled rather than replaced, so
		// callers holding them see the new contents; apps and child must be non-null.
		mItems.clear();
		childItems.clear();
		mItems.addAll(apps);
		childItems.addAll(child);
		notifyDataSetChanged();
	}

	/**
	 * Chooses the large need-install badge when the grid item stroke is non-zero, else the small
	 * one; the new-version chooser below matches it.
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
		return mContext.getResources().getDimension(R.dimen.mx_appcenter_grid_item_stroke) != 0;
	}

	/**
	 * Clears badges, then shows at most one. Only type 1, or type 3 with isSilent off, gets past
	 * both checks; e.g. type 3 with isSilent stops at the first. A getCurrentVersion of 0 shows
	 * need-install; a version_code above it, say 4 against 3, shows new-version.
	 */
	private void showUpdateFlag(AppInfo appInfo, ViewHolder viewHolder) {
		// hide the flag
		getAppNeedInstallFlagIcon(viewHolder).setVisibility(View.GONE);
		getAppNewFlagIcon(viewHolder).setVisibility(View.GONE);
		// The small install badge is hidden by name too, since the call above hides only the size
		// isBoderShown picks.
		viewHolder.app_need_install_flag_small.setVisibility(View.GONE);

		// do not show flag icon for the silent loading type
		if (isSilent && appInfo.getType() != 1) {
			return;
		}

		// do not show flag icon for the app loading type
		if (appInfo.getType() != 3 && appInfo.getType() != 1) {
			return;
		}

		// Reaching here, the type is 1, or 3 with silent loading off.
		int currentVersion = MXUIEngine.getInstance().getAppCenterManager().getCurrentVersion(mContext, appInfo);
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
	 * Expanding or collapsing a group changes no adapter state, so both overrides are empty.
	 */
	@Override
	public void onGroupCollapsed(int groupPosition) {
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
	}
}
