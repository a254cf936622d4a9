/*
 * Carries the settings for running an app as a plugin: base path, id, launcher and its parameters,
 * launch URL, the locations it appears in, and how its toolbar, web view title, progress bar,
 * menu, zoom, orientation and watermark behave. It is a serializable data holder with no logic of
 * its own. AppConfig.getAppID reads its appID when no AppInfo is set.
 */
package com.welbefen.kit.internal.common.bean.appstore;

import java.io.Serializable;

public class AppPluginConfig implements Serializable{

	/**
	 * Fixed so that previously serialized configs still load after compatible field changes.
	 */
	private static final long serialVersionUID = -3559057555239027694L;

	private String appBasePath;

	private String appID;

	/** 是否隐藏顶部 toolbar */
	private boolean hideToolbar = true;

	/**
	 * The array reference is stored and returned as given, so a caller that edits the returned
	 * array changes this config.
	 */
	private String[] displayLocation;

	private String launcher;

	private String launcher_params;

	private String navBarColor;

	/** popuMenu选项背景色值 */
	private String popUpMenuBgColor;

	/** webView title 的显示 */
	private boolean hideWebViewTitle;

	/** 是否允许显示水印 */
	private boolean waterMarkEnabled = false;

	/** 是否隐藏进度条 */
	private boolean hideProgressbar;

	/**
	 * hideOptionMenu, autoScreenOrientation, enableZoom, hideWebViewTitle and hideProgressbar all
	 * start false. hideToolbar starts true and waterMarkEnabled false. So a config with nothing
	 * set hides the toolbar and leaves every other option off.
	 */
	private boolean hideOptionMenu;

	private boolean autoScreenOrientation;

	private boolean enableZoom;

	private String launchUrl;

	private String unsupportType;

	public String getAppID(){
		return appID;
	}

	public void setAppID(String appID){
		this.appID = appID;
	}

	public boolean isHideWebViewTitle(){
		return hideWebViewTitle;
	}

	public void setHideWebViewTitle(boolean hideWebViewTitle){
		this.hideWebViewTitle = hideWebViewTitle;
	}

	public boolean isHideOptionMenu(){
		return hideOptionMenu;
	}

	public void setHideOptionMenu(boolean hideOptionMenu){
		this.hideOptionMenu = hideOptionMenu;
	}

	public boolean isHideToolbar(){
		return hideToolbar;
	}

	public void setHideToolbar(boolean hideToolbar){
		this.hideToolbar = hideToolbar;
	}

	public boolean isHideProgressbar(){
		return hideProgressbar;
	}

	public void setHideProgressbar(boolean hideProgressbar){
		this.hideProgressbar = hideProgressbar;
	}

	public String getLauncher(){
		return launcher;
	}

	public void setLauncher(String launcher){
		this.launcher = launcher;
	}

	public String getLauncher_params(){
		return launcher_params;
	}

	public void setLauncher_params(String launcher_params){
		this.launcher_params = launcher_params;
	}

	public String getNavBarColor(){
		return navBarColor;
	}

	public void setNavBarColor(String navBarColor){
		this.navBarColor = navBarColor;
	}

	public String getPopUpMenuBgColor(){
		return popUpMenuBgColor;
	}

	public void setPopUpMenuBgColor(String popUpMenuBgColor){
		this.popUpMenuBgColor = popUpMenuBgColor;
	}

	public String getLaunchUrl(){
		return launchUrl;
	}

	public void setLaunchUrl(String launchUrl){
		this.launchUrl = launchUrl;
	}

	public String getAppBasePath(){
		return appBasePath;
	}

	public void setAppBasePath(String appBasePath){
		this.appBasePath = appBasePath;
	}

	public String[] getDisplayLocation(){
		return displayLocation;
	}

	public void setDisplayLocation(String[] displayLocation){
		this.displayLocation = displayLocation;
	}

	public void setAutoScreenOrientation(boolean autoScreenOrientation){
		this.autoScreenOrientation = autoScreenOrientation;
	}

	public boolean isAutoScreenOrientation(){
		return autoScreenOrientation;
	}

	public void setEnableZoom(boolean enableZoom){
		this.enableZoom = enableZoom;
	}

	public boolean isEnableZoom(){
		return enableZoom;
	}

	public boolean isWaterMarkEnabled(){
		return waterMarkEnabled;
	}

	public void setWaterMarkEnabled(boolean waterMarkEnabled){
		this.waterMarkEnabled = waterMarkEnabled;
	}

    public String getUnsupportType() {
        return unsupportType;
    }

    public void setUnsupportType(String unsupportType) {
        this.unsupportType = unsupportType;
    }
}
