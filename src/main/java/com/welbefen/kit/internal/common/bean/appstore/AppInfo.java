/*
 * Holds one app's store record: identity, version and size data, ordering, install and visibility
 * flags, icon and launch addresses, and the categories it belongs to. Instances are plain data
 * filled through setters. Two records count as the same app when their app_id matches, and equals
 * and hashCode both rest on that, so records can be deduplicated in hash sets and maps.
 * getAvatar_url is the one accessor that derives its result: it turns a relative icon path into a
 * full address using the server host from the kit configuration.
 */
package com.welbefen.kit.internal.common.bean.appstore;

import android.text.TextUtils;

import com.welbefen.kit.MXKit;

import java.io.Serializable;
import java.util.List;

public class AppInfo implements Serializable{

	/**
	 * A fixed serialVersionUID keeps previously serialized records readable after compatible field
	 * changes. Changing this value makes those stored records fail to deserialize.
	 */
	private static final long serialVersionUID = -8157224198218252741L;

	/** app站点中的唯一标识 */
	private String app_id;

	/** 应用名 */
	private String name;

	/** 版本 */
	private String version;

	/** 版本Code */
	private int version_code;

	/** 最大版本大小 */
	private long max_version_size;

	/** 最大版本指纹 */
	private String max_version_fingerprint;

	/** 应用排序 */
	private int app_order;

	/** 网络id */
	private int network_id;

	/** 当前用户id */
	private int current_user_id;

	/** 是否为默认安装 */
	private boolean is_default_install;

	/** 是否打包安装的 */
	private boolean bundled_install;

	/** 应用类型 */
	private int type;

	/** 应用描述 */
	private String description;

	/** 应用图标头像 */
	private String avatar_url;

	/** 应用图标头像 */
	private String flipper_avatar_url;

	/** 应用地址 */
	private String url;

	/** oid */
	private int oid;

	/** 移动端id */
	private int id;

	/** android包路径 */
	private String android_launcher;

	/** 包名 */
	private String package_name;

	/** 应用当前进度文案,在进度条上显示 */
	private String progressText;

	/** 升级地址 */
	private String upgrade_info_url;

	/** 是否展示在LaunchPad */
	private int show_in_flipper;

	/** 是否隐藏应用 */
	private boolean hidden;

	/** 应用所属的目录 */
	private List<String> categories;

	/** 是否为占位对象 */
	private boolean isPlaceHolder = false;

	/** 用于标记是否在应用中心添加 **/
	private boolean appCenterAddButton = false;

	/** 经常使用标识 */
	private String commonUse = "Y";

	/**
	 * Starts false, while the intranet and internet flags below start true and commonUse starts as
	 * "Y". So a record built without those values set reads as usable on both networks, commonly
	 * used, and not auth-enabled.
	 */
	private boolean auth_enable = false;

	/** 内网是否可用 */
	private boolean intranet_enable = true;

	/** 外网是否可用 */
	private boolean internet_enable = true;

	/** 应用所在目录的深度 **/
	private int depth;

	/** 应用所在目录的内容 **/
	private List<String> apps;

	public boolean isAppCenterAddButton(){
		return appCenterAddButton;
	}

	public void setAppCenterAddButton(boolean appCenterAddButton){
		this.appCenterAddButton = appCenterAddButton;
	}

	/**
	 * The getter and setter pass the list reference straight through, so a caller that edits the
	 * returned or supplied list changes this record's categories too; the same holds for apps
	 * below.
	 */
	public List<String> getCategories(){
		return categories;
	}

	public void setCategories(List<String> categories){
		this.categories = categories;
	}

	public List<String> getApps(){
		return apps;
	}

	public void setApps(List<String> apps){
		this.apps = apps;
	}

	public boolean isBundled_install(){
		return bundled_install;
	}

	public void setBundled_install(boolean bundled_install){
		this.bundled_install = bundled_install;
	}

	public String getAndroid_launcher(){
		return android_launcher;
	}

	public void setAndroid_launcher(String android_launcher){
		this.android_launcher = android_launcher;
	}

	public String getApp_id(){
		return app_id;
	}

	public void setApp_id(String app_id){
		this.app_id = app_id;
	}

	public int getId(){
		return id;
	}

	public void setId(int id){
		this.id = id;
	}

	public int getOid(){
		return oid;
	}

	public void setOid(int oid){
		this.oid = oid;
	}

	public boolean isIs_default_install(){
		return is_default_install;
	}

	public void setIs_default_install(boolean is_default_install){
		this.is_default_install = is_default_install;
	}

	public String getName(){
		return name;
	}

	public void setName(String name){
		this.name = name;
	}

	public int getNetwork_id(){
		return network_id;
	}

	public void setNetwork_id(int network_id){
		this.network_id = network_id;
	}

	public String getPackage_name(){
		return package_name;
	}

	public void setPackage_name(String package_name){
		this.package_name = package_name;
	}

	public String getUpgrade_info_url(){
		return upgrade_info_url;
	}

	public void setUpgrade_info_url(String upgrade_info_url){
		this.upgrade_info_url = upgrade_info_url;
	}

	public int getCurrent_user_id(){
		return current_user_id;
	}

	public void setCurrent_user_id(int current_user_id){
		this.current_user_id = current_user_id;
	}

	public int getApp_order(){
		return app_order;
	}

	public void setApp_order(int app_order){
		this.app_order = app_order;
	}

	public int getShow_in_flipper(){
		return show_in_flipper;
	}

	public void setShow_in_flipper(int show_in_flipper){
		this.show_in_flipper = show_in_flipper;
	}

	public String getVersion(){
		return version;
	}

	public void setVersion(String version){
		this.version = version;
	}

	public int getVersion_code(){
		return version_code;
	}

	public void setVersion_code(int version_code){
		this.version_code = version_code;
	}

	public int getType(){
		return type;
	}

	public void setType(int type){
		this.type = type;
	}

	public String getDescription(){
		return description;
	}

	public void setDescription(String description){
		this.description = description;
	}

	/**
	 * A null or empty value is returned unchanged. A value starting with "http" (which also covers
	 * "https") counts as already complete and is returned as is. Any other value is prefixed with
	 * the configured server host, so "/icons/a.png" becomes host + "/icons/a.png".
	 */
	public String getAvatar_url(){
		if(avatar_url != null && !"".equals(avatar_url)){
			/*
			 * 已是完整地址时直接返回，避免重复拼接服务器domain
			 */
			if(avatar_url.startsWith("http"))
				return avatar_url;
			return MXKit.getInstance().getKitConfiguration().getServerHost() + avatar_url;
		}
		return avatar_url;
	}

	/**
	 * Returns the stored value without the host prefix, for copying into another record. Feeding
	 * getAvatar_url() into setAvatar_url instead would store the prefixed form.
	 */
	public String getAvatarUrlForCopy(){
		return avatar_url;
	}

	public void setAvatar_url(String avatar_url){
		this.avatar_url = avatar_url;
	}

	public String getUrl(){
		return url;
	}

	public void setUrl(String url){
		this.url = url;
	}

	@Override
	public boolean equals(Object o){
		// The argument is cast to AppInfo, so only AppInfo instances, including GroupApp, should
		// be compared. The result is true only when the argument's app_id is non-empty and equals
		// this one. For example, two records with app_id "a" are equal whatever their names, while
		// two records whose app_id is null or empty are never equal.
		AppInfo info = (AppInfo) o;
		return !TextUtils.isEmpty(info.getApp_id()) && info.getApp_id().equals(getApp_id());
	}

	@Override
	public int hashCode(){
		// Hashes app_id alone to match equals, so equal records share a hash. A null id hashes to
		// 0.
		return app_id == null ? 0 : app_id.hashCode();
	}

	public boolean isPlaceHolder(){
		return isPlaceHolder;
	}

	public void setPlaceHolder(boolean isPlaceHolder){
		this.isPlaceHolder = isPlaceHolder;
	}

	public String getFlipper_avatar_url(){
		return flipper_avatar_url;
	}

	public void setFlipper_avatar_url(String flipper_avatar_url){
		this.flipper_avatar_url = flipper_avatar_url;
	}

	public String getProgressText(){
		return progressText;
	}

	public void setProgressText(String progressText){
		this.progressText = progressText;
	}

	public long getMax_version_size(){
		return max_version_size;
	}

	public String getMax_version_fingerprint(){
		return max_version_fingerprint;
	}

	public void setMax_version_fingerprint(String max_version_fingerprint){
		this.max_version_fingerprint = max_version_fingerprint;
	}

	public void setMax_version_size(long max_version_size){
		this.max_version_size = max_version_size;
	}

	public boolean isAuth_enable(){
		return auth_enable;
	}

	public void setAuth_enable(boolean auth_enable){
		this.auth_enable = auth_enable;
	}

	public void setHidden(boolean hidden){
		this.hidden = hidden;
	}

	public boolean isHidden(){
		return hidden;
	}

	public void setCommonUse(String commonUse){
		this.commonUse = commonUse;
	}

	public String getCommonUse(){
		return commonUse;
	}

	public void setInternet_enable(boolean internet_enable){
		this.internet_enable = internet_enable;
	}

	public void setIntranet_enable(boolean intranet_enable){
		this.intranet_enable = intranet_enable;
	}

	public boolean isInternet_enable(){
		return internet_enable;
	}

	public boolean isIntranet_enable(){
		return intranet_enable;
	}

	public void setDepth(int depth){
		this.depth = depth;
	}

	public int getDepth(){
		return depth;
	}
}
