/*
 * Groups what is known about one app (its store record, display settings, plugin settings, plugin
 * details and a scheme URL) in one holder filled through setters. getAppID reads the id from
 * whichever source is set, with the store record taking first place.
 */
package com.welbefen.kit.internal.common.bean.appstore;

public class AppConfig{

	public static final String MX_APP_SCHEME_CLOUD_DRIVE = "cloud_drive://";

	public static final String MX_APP_SCHEME_MAIL = "mail://";

	public static final String MX_APP_SCHEME_VIDEO = "video://";

	private AppDetailConfig appDetailConfig;

	private AppInfo appInfo;

	private AppPluginConfig appPluginConfig;

	private PluginInfo pluginInfo;

	private String scheme_url;

	public AppDetailConfig getAppDetailConfig(){
		return appDetailConfig;
	}

	public void setAppDetailConfig(AppDetailConfig appDetailConfig){
		this.appDetailConfig = appDetailConfig;
	}

	public AppInfo getAppInfo(){
		return appInfo;
	}

	public void setAppInfo(AppInfo appInfo){
		this.appInfo = appInfo;
	}

	public AppPluginConfig getAppPluginConfig(){
		return appPluginConfig;
	}

	public void setAppPluginConfig(AppPluginConfig appPluginConfig){
		this.appPluginConfig = appPluginConfig;
	}

	/**
	 * Returns the AppInfo id whenever AppInfo is set, even if that id is null. It falls back to
	 * the plugin config id only when AppInfo is null, and returns null when neither is set.
	 */
	public String getAppID(){
		if(appInfo != null){
			return appInfo.getApp_id();
		}else if(appPluginConfig != null){
			return appPluginConfig.getAppID();
		}else{
			return null;
		}
	}

	public String getScheme_url(){
		return scheme_url;
	}

	public void setScheme_url(String scheme_url){
		this.scheme_url = scheme_url;
	}

	public PluginInfo getPluginInfo(){
		return pluginInfo;
	}

	public void setPluginInfo(PluginInfo pluginInfo){
		this.pluginInfo = pluginInfo;
	}
}
