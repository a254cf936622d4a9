/*
 * Builds the lists that the app center screens show from app and category records (AppInfo). A
 * record of type 0 is a category, and its getApps() lists child ids: an id made only of digits is
 * an app oid, and any other id is the app_id of a nested category. Most methods apply the same
 * visibility checks: the hidden flag, commonUse equal to "Y", and the per-user hide setting in
 * MXPreferenceEngine. Some methods also drop intranet-enabled apps when the app center manager
 * asks for network filtering. Apps with no categories are gathered into an "others" group, placed
 * first or last according to the config flag mx_appcenter_other_position_first. Grid outputs are
 * padded with placeholder entries so that rows are full.
 */
package com.welbefen.kit.ui.appcenter.handler;

import android.content.Context;
import android.text.TextUtils;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AllAppInfo;
import com.welbefen.kit.internal.common.bean.appstore.AppCategoryInfo;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.appstore.GroupApp;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.core.service.AppCenterService;
import com.welbefen.kit.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state of its own, so the shared instance only saves repeated allocation.
 */
public class HandleAppCenterData {

	private static HandleAppCenterData instance;

	private HandleAppCenterData() {
	}

	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	public static HandleAppCenterData getInstance() {
		if (instance == null) {
			instance = new HandleAppCenterData();
		}
		return instance;
	}

	/**
	 * Filters the main screen list for the current user, keeping input order, and returns an empty
	 * list when there is no user or identity. Entries flagged as the add button are always kept.
	 */
	public List<AppInfo> handleMainData(Context context, List<AppInfo> appInfos) {
		List<AppInfo> apps = new ArrayList<AppInfo>();
		UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
		if (userAccount == null || userAccount.getCurrentIdentity() == null) {
			return apps;
		}
		int current_user_id = userAccount.getCurrentIdentity().getId();

		for (AppInfo appInfo : appInfos) {
			if (appInfo.isAppCenterAddButton()) {
				apps.add(appInfo);
			} else {
				// In show-all mode, every non-category app that passes the three visibility checks
				// is kept, even if it belongs to a category, and categories themselves are
				// dropped.
				if (ResourceUtil.getConfBoolean(context, "mx_appcenter_no_category_show_all", false)) {
					if (appInfo.getType() != 0) {
						if (!appInfo.isHidden() && TextUtils.equals("Y", appInfo.getCommonUse()) && !MXPreferenceEngine.getInstance(context).isAppHide(appInfo.getCurrent_user_id(), appInfo.getApp_id())) {
							apps.add(appInfo);
						}
					}
				} else {
					// Otherwise, only top-level categories (depth 0) that still hold a visible app
					// are kept, plus visible apps that have no category.
					if (appInfo.getType() == 0) {
						if (appInfo.getDepth() == 0) {
							if (!recursionCategoryIsEmpty(context, current_user_id, appInfo)) {
								apps.add(appInfo);
							}
						}
					} else {
						if (appInfo.getCategories() == null || appInfo.getCategories().isEmpty()) {
							if (TextUtils.equals("Y", appInfo.getCommonUse()) && !appInfo.isHidden() && !MXPreferenceEngine.getInstance(context).isAppHide(appInfo.getCurrent_user_id(), appInfo.getApp_id())) {
								apps.add(appInfo);
							}
						}
					}
				}
			}
		}
		return apps;
	}

	/**
	 * 递归判断该分类是否为空
	 * 
	 * @param context
	 * @param current_user_id
	 * @param parent
	 * @return
	 */
	public boolean recursionCategoryIsEmpty(Context context, int current_user_id, AppInfo parent) {
		if (parent == null || parent.getApps() == null || parent.getApps().isEmpty()) {
			return true;
		}
		for (String child_id : parent.getApps()) {
			// The whole id must be digits, so "12a" or an empty id is looked up as a category
			// app_id.
			if (child_id.matches("[0-9]+")) {
				AppInfo appInfo = DBStoreHelper.getInstance(context).queryAppByOid(current_user_id, child_id);
				if (appInfo != null && !appInfo.isHidden() && TextUtils.equals("Y", appInfo.getCommonUse()) && !MXPreferenceEngine.getInstance(context).isAppHide(appInfo.getCurrent_user_id(), appInfo.getApp_id())) {
					// When network filtering is on, an intranet-enabled app does not count as
					// content.
					if (!MXUIEngine.getInstance().getAppCenterManager().isNeedFilterByNet() || !appInfo.isIntranet_enable()) {
						return false;
					}
				}
			} else {
				AppInfo appInfo = DBStoreHelper.getInstance(context).queryAppById(current_user_id, child_id);
				if (appInfo != null) {
					boolean result = recursionCategoryIsEmpty(context, current_user_id, appInfo);
					if (!result) {
						return result;
					}
				}
			}
		}
		return true;
	}

	/**
	 * 外网过滤在该处处理
	 * 
	 * @param context
	 * @param ids
	 * @return
	 */
	public List<AppInfo> getAppInfoByCategoryId(Context context, List<String> ids) {
		// Same as the three-argument form with no commonUse filter. Returns null for null or empty
		// ids.
		return getAppInfoByCategoryId(context, ids, false);
	}

	/***
	 * 外网过滤在该处处理
	 * @param context
	 * @param ids
	 * @param filterByCommonUse
	 * @return
	 */
	public List<AppInfo> getAppInfoByCategoryId(Context context, List<String> ids, boolean filterByCommonUse) {
		if (ids == null || ids.isEmpty()) {
			return null;
		}
		List<AppInfo> appInfos = new ArrayList<AppInfo>();
		UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
		int current_user_id = currentUser.getCurrentIdentity().getId();
		for (String id : ids) {
			if (id.matches("[0-9]+")) {
				AppInfo appInfo = DBStoreHelper.getInstance(context).queryAppByOid(current_user_id, id);
				// The intranet check comes first, so a filtered app is skipped whatever its other
				// flags are.
				if (appInfo != null && MXUIEngine.getInstance().getAppCenterManager().isNeedFilterByNet() && appInfo.isIntranet_enable()) {
					continue;
				}
				if (appInfo != null && !appInfo.isHidden() && !MXPreferenceEngine.getInstance(context).isAppHide(appInfo.getCurrent_user_id(), appInfo.getApp_id())) {
					if (filterByCommonUse) {
						if (TextUtils.equals("Y", appInfo.getCommonUse())) {
							appInfos.add(appInfo);
						}
					} else {
						appInfos.add(appInfo);
					}
				}
			} else {
				AppInfo appInfo = DBStoreHelper.getInstance(context).queryAppById(current_user_id, id);
				// A null lookup result counts as empty, so unknown category ids are dropped.
				boolean childIsEmpty = recursionCategoryIsEmpty(context, current_user_id, appInfo);
				if (!childIsEmpty && appInfo != null) {
					appInfos.add(appInfo);
				}
			}
		}
		return appInfos;
	}

	/**
	 * In-memory form that reads no database and does not check commonUse. With ids, each id gives
	 * at most the first app in allApps whose oid matches it, kept in id order. With null or empty
	 * ids, it returns every non-category app whose categories list is null. Returns null when
	 * allApps is null or empty.
	 */
	public List<AppInfo> getAppInfoByCategoryId(Context context, List<String> ids, List<AppInfo> allApps) {
		if (allApps == null || allApps.isEmpty()) {
			return null;
		}
		List<AppInfo> appInfos = new ArrayList<AppInfo>();
		if (ids != null && !ids.isEmpty()) {
			for (String id : ids) {
				for (AppInfo appInfo : allApps) {
					// Oids are compared as strings, so id "7" matches oid 7 but "07" does not.
					// Repeated ids add the same app again.
					if (TextUtils.equals(String.valueOf(appInfo.getOid()), id) && !appInfo.isHidden() && !MXPreferenceEngine.getInstance(context).isAppHide(appInfo.getCurrent_user_id(), appInfo.getApp_id())) {
						appInfos.add(appInfo);
						break;
					}
				}
			}
		} else {
			for (AppInfo appInfo : allApps) {
				if (appInfo.getType() != 0 && appInfo.getCategories() == null && !appInfo.isHidden() && !MXPreferenceEngine.getInstance(context).isAppHide(appInfo.getCurrent_user_id(), appInfo.getApp_id())) {
					appInfos.add(appInfo);
				}
			}
		}
		return appInfos;
	}

	/**
	 * Pads the list in place up to a multiple of oneLineSize. Example: 7 apps and 4 per row give 7
	 * % 4 = 3, so 1 placeholder brings the list to 8. A full last row gets none, and oneLineSize 0
	 * throws ArithmeticException.
	 */
	public List<AppInfo> addPlaceHolder(List<AppInfo> apps, Context context, int oneLineSize) {
		int placeSize = 0;
		if (apps.size() % oneLineSize > 0) {
			placeSize = oneLineSize - apps.size() % oneLineSize;
		}
		for (int i = 0; i < placeSize; i++) {
			AppInfo appInfo = new AppInfo();
			appInfo.setPlaceHolder(true);
			apps.add(appInfo);
		}
		return apps;
	}

	/**
	 * 根据AppInfo对象获取app_id，分类则以逗号拼接其子应用的app_id
	 * 
	 * @param context
	 * @param appInfo
	 * @return
	 */
	public String getAppIds(Context context, AppInfo appInfo) {
		if (appInfo == null) {
			return "";
		}
		if (appInfo.getType() == 0) {
			// getAppInfoByCategoryId returns null when the category has no apps, and the result
			// is then an empty string.
			List<AppInfo> appInfos = getAppInfoByCategoryId(context, appInfo.getApps());
			// Child categories returned by the lookup also contribute their own app_id, so the
			// joined string can mix app and category ids, for example "a,b,sub".
			StringBuilder appIdEx = new StringBuilder();
			for (int i = 0; appInfos != null && i < appInfos.size(); i++) {
				if (i == 0) {
					appIdEx.append(appInfos.get(i).getApp_id());
				} else {
					appIdEx.append(",");
					appIdEx.append(appInfos.get(i).getApp_id());
				}
			}
			return appIdEx.toString();
		} else {
			return appInfo.getApp_id();
		}
	}

	/**
	 * Loads the full app list for the current user and returns type 3 apps that need installing or
	 * upgrading. Other non-category types are ignored. An app is included when getCurrentVersion
	 * gives 0, or when its version_code is larger. Example: current 5 and new 6 gives included,
	 * but 6 and 6 does not.
	 */
	public List<AppInfo> getAutoUpgradeOrInstallApp(Context context) {
		List<AppInfo> appAutoUpgradeInfos = new ArrayList<AppInfo>();
		UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
		if (userAccount == null || userAccount.getCurrentIdentity() == null) {
			return appAutoUpgradeInfos;
		}
		int current_user_id = userAccount.getCurrentIdentity().getId();
		AppCenterService appCenterService = new AppCenterService();
		List<AppInfo> appInfos = appCenterService.loadAppList(context, current_user_id);
		for (AppInfo appInfo : appInfos) {
			// Only an exact "N" excludes the app, so a null commonUse passes here.
			if (TextUtils.equals(appInfo.getCommonUse(), "N")) {
				continue;
			}
			if (appInfo.getType() == 0) {
				continue;
			} else if (appInfo.getType() == 3) {
				int oldVersion = MXUIEngine.getInstance().getAppCenterManager().getCurrentVersion(context, appInfo);
				int newVersion = appInfo.getVersion_code();
				if (oldVersion == 0) {
					appAutoUpgradeInfos.add(appInfo);
				} else {
					if (newVersion > oldVersion) {
						appAutoUpgradeInfos.add(appInfo);
					}
				}
			}
		}
		return appAutoUpgradeInfos;
	}

	/**
	 * 获取分组数据
	 * 
	 * @param context
	 * @param categoryAppInfos
	 * @param allApps
	 * @return
	 */
	public List<AppCategoryInfo> getCategoryApps(Context context, List<AppInfo> categoryAppInfos, List<AppInfo> allApps) {
		if (categoryAppInfos == null || categoryAppInfos.isEmpty()) {
			return null;
		}
		List<AppCategoryInfo> categoryApps = new ArrayList<AppCategoryInfo>();
		AppCategoryInfo otherCategoryInfo = new AppCategoryInfo();
		// The display order of "others" follows the same flag that later decides where it is
		// inserted.
		if(ResourceUtil.getConfBoolean(context, "mx_appcenter_other_position_first")){
			otherCategoryInfo.setDisPlayOrder(Integer.MAX_VALUE);
		} else {
			otherCategoryInfo.setDisPlayOrder(-1);
		}
		otherCategoryInfo.setCategoryName(context.getString(R.string.mx_app_category_others));
		otherCategoryInfo.setCategoryAppId(context.getString(R.string.mx_app_category_others_app_id));
		// The oid resource string must parse as an integer, or Integer.valueOf throws
		// NumberFormatException.
		otherCategoryInfo.setOid(Integer.valueOf(context.getString(R.string.mx_app_category_others_app_oid)));
		otherCategoryInfo.setChildApps(new ArrayList<AppInfo>());
		// The current user is only checked here, and its id is not used by this overload.
		UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
		if (userAccount == null || userAccount.getCurrentIdentity() == null) {
			return categoryApps;
		}
		for (AppInfo appInfo : categoryAppInfos) {
			if (appInfo.getType() == 0) {
				if (!TextUtils.equals("Y", appInfo.getCommonUse())) {
					continue;
				}
				AppCategoryInfo appCategory = new AppCategoryInfo();
				appCategory.setCategoryName(appInfo.getName());
				appCategory.setDisPlayOrder(appInfo.getApp_order());
				appCategory.setCategoryAppId(appInfo.getApp_id());
				appCategory.setNetWorkId(appInfo.getNetwork_id());
				appCategory.setOid(appInfo.getOid());
				// Child apps found here are not checked for commonUse, unlike the parent category.
				List<AppInfo> childApps = getAppInfoByCategoryId(context, appInfo.getApps(), allApps);
				if (childApps == null || childApps.isEmpty()) {
					continue;
				}
				appCategory.setChildApps(childApps);
				categoryApps.add(appCategory);
			} else {
				if (appInfo.getCategories() == null) {
					if (!TextUtils.equals("Y", appInfo.getCommonUse())) {
						continue;
					}
					if (appInfo.isHidden()) {
						continue;
					}
					if (!MXPreferenceEngine.getInstance(context).isAppHide(appInfo.getCurrent_user_id(), appInfo.getApp_id())) {
						otherCategoryInfo.getChildApps().add(appInfo);
					}
				}
			}
		}
		// If no uncategorized app passed the checks, "others" is refilled from allApps without the
		// commonUse check. The refill is null when allApps is null or empty. Either way, "others"
		// is always added.
		if (otherCategoryInfo.getChildApps().isEmpty()) {
			List<AppInfo> othersApps = getAppInfoByCategoryId(context, null, allApps);
			otherCategoryInfo.setChildApps(othersApps);
		}
		if(ResourceUtil.getConfBoolean(context, "mx_appcenter_other_position_first")){
			categoryApps.add(0, otherCategoryInfo);
		} else {
			categoryApps.add(otherCategoryInfo);
		}
		return categoryApps;
	}

	/**
	 * Same grouping as the other overload, but it loads apps for the current user through
	 * AppCenterService. Only depth-0 categories are used, and children come from the database with
	 * commonUse filtering. "others" is added only when it is not empty.
	 */
	public List<AppCategoryInfo> getCategoryApps(Context context) {
		List<AppCategoryInfo> categoryApps = new ArrayList<AppCategoryInfo>();
		AppCategoryInfo otherCategoryInfo = new AppCategoryInfo();
		if(ResourceUtil.getConfBoolean(context, "mx_appcenter_other_position_first")){
			otherCategoryInfo.setDisPlayOrder(Integer.MAX_VALUE);
		} else {
			otherCategoryInfo.setDisPlayOrder(-1);
		}
		
		otherCategoryInfo.setCategoryName(context.getString(R.string.mx_app_category_others));
		otherCategoryInfo.setCategoryAppId(context.getString(R.string.mx_app_category_others_app_id));
		otherCategoryInfo.setOid(Integer.valueOf(context.getString(R.string.mx_app_category_others_app_oid)));
		otherCategoryInfo.setChildApps(new ArrayList<AppInfo>());
		UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
		if (userAccount == null || userAccount.getCurrentIdentity() == null) {
			return categoryApps;
		}
		int current_user_id = userAccount.getCurrentIdentity().getId();
		AppCenterService appCenterService = new AppCenterService();
		List<AppInfo> appInfos = appCenterService.loadAppList(context, current_user_id);
		for (AppInfo appInfo : appInfos) {
			if (appInfo.getType() == 0) {
				if (appInfo.getDepth() == 0 && TextUtils.equals("Y", appInfo.getCommonUse())) {
					AppCategoryInfo appCategory = new AppCategoryInfo();
					appCategory.setCategoryName(appInfo.getName());
					appCategory.setDisPlayOrder(appInfo.getApp_order());
					appCategory.setCategoryAppId(appInfo.getApp_id());
					appCategory.setNetWorkId(appInfo.getNetwork_id());
					appCategory.setOid(appInfo.getOid());
					List<AppInfo> childApps = getAppInfoByCategoryId(context, appInfo.getApps(), true);
					if (childApps == null || childApps.isEmpty()) {
						continue;
					}
					appCategory.setChildApps(childApps);
					categoryApps.add(appCategory);
				}
			} else {
				if (appInfo.getCategories() == null) {
					if (!TextUtils.equals("Y", appInfo.getCommonUse())) {
						continue;
					}
					if (appInfo.isHidden()) {
						continue;
					}
					if (!MXPreferenceEngine.getInstance(context).isAppHide(appInfo.getCurrent_user_id(), appInfo.getApp_id())) {
						otherCategoryInfo.getChildApps().add(appInfo);
					}
				}
			}
		}
		if (!otherCategoryInfo.getChildApps().isEmpty()) {
			if (ResourceUtil.getConfBoolean(context, "mx_appcenter_other_position_first")) {
				categoryApps.add(0, otherCategoryInfo);
			} else {
				categoryApps.add(otherCategoryInfo);
			}
		}
		return categoryApps;
	}

	/**
	 * Flattens categories into one grid list for spanCount columns. Each depth-0 category gives
	 * entries tagged with its oid and name, padded to full rows. Uncategorized visible apps follow
	 * as "others", padded too. Returns an empty list when there are no apps.
	 */
	public List<GroupApp> handleGroupApps(Context context, AllAppInfo allAppInfo, int spanCount) {
		List<GroupApp> groupApps = new ArrayList<GroupApp>();
		if (allAppInfo == null) {
			return groupApps;
		}
		if (allAppInfo.getAllAppList() == null || allAppInfo.getAllAppList().isEmpty()) {
			return groupApps;
		}
		List<GroupApp> otherList = new ArrayList<GroupApp>();

		for (AppInfo appInfo : allAppInfo.getAllAppList()) {
			GroupApp groupApp = parseGroupApp(appInfo);
			if (appInfo.getCategories() == null || allAppInfo.getAllAppList().isEmpty()) {
				// Uncategorized entries take the "others" oid and name so that their placeholders
				// join that group.
				groupApp.setCategoryOid(Integer.valueOf(context.getString(R.string.mx_app_category_others_app_oid)));
				groupApp.setCategoryName(context.getString(R.string.mx_app_category_others));
				if (!groupApp.isHidden() && !MXPreferenceEngine.getInstance(context).isAppHide(groupApp.getCurrent_user_id(), groupApp.getApp_id())) {
					otherList.add(groupApp);
				}
			}
		}

		List<List<GroupApp>> apps = new ArrayList<List<GroupApp>>();
		if (allAppInfo.getAllCategoryList() != null && !allAppInfo.getAllCategoryList().isEmpty()) {
			for (AppInfo appInfo : allAppInfo.getAllCategoryList()) {
				List<GroupApp> childApps = new ArrayList<GroupApp>();
				if (appInfo.getApps() == null || appInfo.getApps().isEmpty()) {
					continue;
				}
				// Nested categories get no group of their own. They appear as single entries
				// inside their parent, found by app_id in the category list.
				if (appInfo.getDepth() <= 0) {
					for (String appId : appInfo.getApps()) {
						if (appId.matches("[0-9]+")) {
							AppInfo appInfoTemp = getAppInfoByOid(appId, allAppInfo.getAllAppList());
							if (appInfoTemp != null && !appInfoTemp.isHidden() && !MXPreferenceEngine.getInstance(context).isAppHide(appInfoTemp.getCurrent_user_id(), appInfoTemp.getApp_id())) {
								GroupApp groupApp = parseGroupApp(appInfoTemp);
								groupApp.setCategoryOid(appInfo.getOid());
								groupApp.setCategoryName(appInfo.getName());
								childApps.add(groupApp);
							}
						} else {
							AppInfo appInfoTemp = getAppInfoByAppId(appId, allAppInfo.getAllCategoryList());
							if (appInfoTemp != null) {
								GroupApp groupApp = parseGroupApp(appInfoTemp);
								groupApp.setCategoryOid(appInfo.getOid());
								groupApp.setCategoryName(appInfo.getName());
								childApps.add(groupApp);
							}
						}
					}
					// A category whose children were all filtered out adds an empty list, and the
					// padding step returns it unchanged, so it shows nothing.
					apps.add(childApps);
				}
			}
		}
		for (List<GroupApp> childApps : apps) {
			// Padding each group on its own makes every category start on a new row. Example: 5
			// entries with spanCount 4 get 3 placeholders.
			groupApps.addAll(addGroupPlaceHolder(childApps, context, spanCount));
		}
		if (ResourceUtil.getConfBoolean(context, "mx_appcenter_other_position_first")) {
			groupApps.addAll(0, addGroupPlaceHolder(otherList, context, spanCount));
		} else {
			groupApps.addAll(addGroupPlaceHolder(otherList, context, spanCount));
		}
		return groupApps;
	}

	/**
	 * Builds one flat grid with no category tags. Children found by oid in each category are
	 * joined in category order, and the visible uncategorized apps go first or last. The whole
	 * list is padded once. Depth is not checked, so an app listed under several categories appears
	 * once for each of them.
	 */
	public List<GroupApp> handleAppsForNoCategoryShowAll(Context context, AllAppInfo allAppInfo, int spanCount) {
		List<GroupApp> groupApps = new ArrayList<GroupApp>();
		if (allAppInfo == null) {
			return groupApps;
		}
		if (allAppInfo.getAllAppList() == null || allAppInfo.getAllAppList().isEmpty()) {
			return groupApps;
		}
		List<GroupApp> otherList = new ArrayList<GroupApp>();

		for (AppInfo appInfo : allAppInfo.getAllAppList()) {
			GroupApp groupApp = parseGroupApp(appInfo);
			if (appInfo.getCategories() == null || allAppInfo.getAllAppList().isEmpty()) {
				if (!groupApp.isHidden() && !MXPreferenceEngine.getInstance(context).isAppHide(groupApp.getCurrent_user_id(), groupApp.getApp_id())) {
					otherList.add(groupApp);
				}
			}
		}

		List<List<GroupApp>> apps = new ArrayList<List<GroupApp>>();
		if (allAppInfo.getAllCategoryList() != null && !allAppInfo.getAllCategoryList().isEmpty()) {
			for (AppInfo appInfo : allAppInfo.getAllCategoryList()) {
				List<GroupApp> childApps = new ArrayList<GroupApp>();
				if (appInfo.getApps() == null || appInfo.getApps().isEmpty()) {
					continue;
				}
				for (String childOid : appInfo.getApps()) {
					AppInfo appInfoTemp = getAppInfoByOid(childOid, allAppInfo.getAllAppList());
					if (appInfoTemp != null && !appInfoTemp.isHidden() && !MXPreferenceEngine.getInstance(context).isAppHide(appInfoTemp.getCurrent_user_id(), appInfoTemp.getApp_id())) {
						GroupApp groupApp = parseGroupApp(appInfoTemp);
						childApps.add(groupApp);
					}
				}
				apps.add(childApps);
			}
		}
		List<GroupApp> allGroupApps = new ArrayList<GroupApp>();
		for (List<GroupApp> childApps : apps) {
			allGroupApps.addAll(childApps);
		}
		if (ResourceUtil.getConfBoolean(context, "mx_appcenter_other_position_first")) {
			allGroupApps.addAll(0, otherList);
		} else {
			allGroupApps.addAll(otherList);
		}

		groupApps.addAll(addGroupPlaceHolder(allGroupApps, context, spanCount));
		return groupApps;
	}

	/**
	 * Copies the AppInfo fields into a new GroupApp. The category oid, category name and
	 * placeholder flag are left for callers to set.
	 */
	private GroupApp parseGroupApp(AppInfo appInfo) {
		GroupApp groupApp = new GroupApp();
		groupApp.setAndroid_launcher(appInfo.getAndroid_launcher());
		groupApp.setApp_id(appInfo.getApp_id());
		groupApp.setType(appInfo.getType());
		groupApp.setDescription(appInfo.getDescription());
		groupApp.setId(appInfo.getId());
		groupApp.setOid(appInfo.getOid());
		groupApp.setAvatar_url(appInfo.getAvatar_url());
		groupApp.setIs_default_install(appInfo.isIs_default_install());
		groupApp.setName(appInfo.getName());
		groupApp.setNetwork_id(appInfo.getNetwork_id());
		groupApp.setPackage_name(appInfo.getPackage_name());
		groupApp.setUpgrade_info_url(appInfo.getUpgrade_info_url());
		groupApp.setUrl(appInfo.getUrl());
		groupApp.setCurrent_user_id(appInfo.getCurrent_user_id());
		groupApp.setApp_order(appInfo.getApp_order());
		groupApp.setShow_in_flipper(appInfo.getShow_in_flipper());
		groupApp.setVersion(appInfo.getVersion());
		groupApp.setVersion_code(appInfo.getVersion_code());
		groupApp.setMax_version_fingerprint(appInfo.getMax_version_fingerprint());
		groupApp.setMax_version_size(appInfo.getMax_version_size());
		groupApp.setAuth_enable(appInfo.isAuth_enable());
		groupApp.setApps(appInfo.getApps());
		groupApp.setBundled_install(appInfo.isBundled_install());
		groupApp.setCategories(appInfo.getCategories());
		groupApp.setFlipper_avatar_url(appInfo.getFlipper_avatar_url());
		groupApp.setProgressText(appInfo.getProgressText());
		groupApp.setHidden(appInfo.isHidden());
		groupApp.setInternet_enable(appInfo.isInternet_enable());
		groupApp.setIntranet_enable(appInfo.isIntranet_enable());
		groupApp.setCommonUse(appInfo.getCommonUse());
		return groupApp;
	}

	/**
	 * 获取分组列表数据
	 * 以分类类型分组
	 * 
	 * @param context
	 * @param allAppInfo
	 * @return
	 */
	public List<GroupApp> getGroupApps(Context context, AllAppInfo allAppInfo) {
		List<GroupApp> apps = new ArrayList<GroupApp>();
		if (allAppInfo == null) {
			return apps;
		}
		GroupApp groupApp = new GroupApp();
		groupApp.setOid(Integer.valueOf(context.getString(R.string.mx_app_category_others_app_oid)));
		groupApp.setName(context.getString(R.string.mx_app_category_others));
		groupApp.setHidden(false);

		if (ResourceUtil.getConfBoolean(context, "mx_appcenter_category_show", true)
				|| !ResourceUtil.getConfBoolean(context, "mx_appcenter_no_category_show_all", false)) {
			// With no categories, this returns a list holding only the "others" entry.
			if (allAppInfo.getAllCategoryList() == null || allAppInfo.getAllCategoryList().isEmpty()) {
				apps.add(groupApp);
				// With a single entry, the position flag does not matter.
				return apps;
			}
			for (AppInfo appInfo : allAppInfo.getAllCategoryList()) {
				if (appInfo.getApps() == null || appInfo.getApps().isEmpty()) {
					continue;
				}
				apps.add(parseGroupApp(appInfo));
			}
		}
		if (ResourceUtil.getConfBoolean(context, "mx_appcenter_other_position_first")) {
			apps.add(0, groupApp);
		} else {
			apps.add(groupApp);
		}
		return apps;
	}

	/***
	 * 获取各分组下的app列表
	 * 
	 * @param context
	 * @param allAppInfo
	 * @return
	 */
	public List<List<AppInfo>> getChildListApps(Context context, AllAppInfo allAppInfo) {
		List<List<AppInfo>> apps = new ArrayList<List<AppInfo>>();
		if (allAppInfo == null) {
			return apps;
		}
		if (allAppInfo.getAllAppList() == null || allAppInfo.getAllAppList().isEmpty()) {
			return apps;
		}
		List<AppInfo> allApps = allAppInfo.getAllAppList();
		List<AppInfo> otherAppList = new ArrayList<AppInfo>();
		for (AppInfo appInfo : allApps) {
			if (appInfo.getCategories() == null) {
				if (!appInfo.isHidden() && !MXPreferenceEngine.getInstance(context).isAppHide(appInfo.getCurrent_user_id(), appInfo.getApp_id())) {
					otherAppList.add(appInfo);
				}
			}
		}
		// This removes the visible uncategorized apps from allAppInfo's own list, so category
		// lookups below cannot find them and later callers see the shorter list.
		allApps.removeAll(otherAppList);

		List<List<AppInfo>> listapp = new ArrayList<List<AppInfo>>();
		// A null category list is treated as empty, so only "others" is listed.
		List<AppInfo> categoryList = allAppInfo.getAllCategoryList() == null ? new ArrayList<AppInfo>() : allAppInfo.getAllCategoryList();
		for (AppInfo appInfo : categoryList) {
			List<AppInfo> childApps = new ArrayList<AppInfo>();
			if (appInfo.getApps() == null || appInfo.getApps().isEmpty()) {
				continue;
			}
			for (String childOid : appInfo.getApps()) {
				AppInfo appInfoTemp = getAppInfoByOid(childOid, allApps);
				if (appInfoTemp == null) {
					continue;
				}
				if (!appInfoTemp.isHidden() && !MXPreferenceEngine.getInstance(context).isAppHide(appInfoTemp.getCurrent_user_id(), appInfoTemp.getApp_id())) {
					childApps.add(appInfoTemp);
				}
			}
			// Categories whose children were all filtered out still add an empty list, which keeps
			// positions aligned with the headers.
			listapp.add(childApps);
		}
		if (ResourceUtil.getConfBoolean(context, "mx_appcenter_other_position_first")) {
			listapp.add(0, otherAppList);
		} else {
			listapp.add(otherAppList);
		}
		return listapp;
	}

	/**
	 * 获取已添加的应用
	 * 
	 * @param context
	 * @param allAppInfo
	 * @return
	 */
	public List<AppInfo> getAddedApps(Context context, AllAppInfo allAppInfo) {
		List<AppInfo> appInfos = new ArrayList<AppInfo>();
		if (allAppInfo == null) {
			return appInfos;
		}
		if (allAppInfo.getAllAppList() == null || allAppInfo.getAllAppList().isEmpty()) {
			return appInfos;
		}
		List<String> addAppOidStr = allAppInfo.getAddAppOids();
		if (addAppOidStr == null || addAppOidStr.isEmpty()) {
			return appInfos;
		}
		for (String id : addAppOidStr) {
			for (AppInfo appInfo : allAppInfo.getAllAppList()) {
				if (TextUtils.equals(id, String.valueOf(appInfo.getOid())) && !appInfo.isHidden()
						&& !MXPreferenceEngine.getInstance(context).isAppHide(appInfo.getCurrent_user_id(), appInfo.getApp_id())) {
					appInfos.add(appInfo);
				}
			}
		}
		return appInfos;
	}

	/**
	 * Returns the first app whose oid, as a string, equals oid, or null.
	 */
	private AppInfo getAppInfoByOid(String oid, List<AppInfo> appInfos) {
		for (AppInfo appInfo : appInfos) {
			if (TextUtils.equals(oid, String.valueOf(appInfo.getOid()))) {
				return appInfo;
			}
		}
		return null;
	}

	/**
	 * Returns the first app whose app_id equals appId, or null.
	 */
	private AppInfo getAppInfoByAppId(String appId, List<AppInfo> appInfos) {
		for (int i = 0; i < appInfos.size(); i++) {
			if (TextUtils.equals(appId, appInfos.get(i).getApp_id())) {
				return appInfos.get(i);
			}
		}
		return null;
	}

	/**
	 * Works like addPlaceHolder, but placeholders copy the category oid and name of the first
	 * entry so they stay in that group. An empty list is returned at once, which makes apps.get(0)
	 * safe.
	 */
	private List<GroupApp> addGroupPlaceHolder(List<GroupApp> apps, Context context, int oneLineSize) {
		if (apps.isEmpty()) {
			return apps;
		}
		int placeSize = 0;
		if (apps.size() % oneLineSize > 0) {
			placeSize = oneLineSize - apps.size() % oneLineSize;
		}
		for (int i = 0; i < placeSize; i++) {
			GroupApp groupApp = new GroupApp();
			groupApp.setCategoryOid(apps.get(0).getCategoryOid());
			groupApp.setCategoryName(apps.get(0).getCategoryName());
			groupApp.setPlaceHolder(true);
			apps.add(groupApp);
		}
		return apps;
	}

	/**
	 * Returns a list holding at most the first category whose name equals name exactly, or an
	 * empty list when none does. Returns null for null or empty categories or an empty name.
	 */
	public List<AppCategoryInfo> getCategoryAppsByName(Context context, List<AppCategoryInfo> appCategoryInfos, String name) {
		if (appCategoryInfos == null || appCategoryInfos.isEmpty() || TextUtils.isEmpty(name)) {
			return null;
		}
		List<AppCategoryInfo> categorys = new ArrayList<AppCategoryInfo>();
		for (AppCategoryInfo categoryInfo : appCategoryInfos) {
			if (name.equals(categoryInfo.getCategoryName())) {
				categorys.add(categoryInfo);
				break;
			}
		}
		return categorys;
	}
}
