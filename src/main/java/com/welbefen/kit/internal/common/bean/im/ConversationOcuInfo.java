/*
 * Serializable description of a conversation's OCU entry: launch and install data, type codes,
 * account level, removability and a menu list. construct fills it from a fastjson object. Each
 * element of the "menus" array goes to ConversationOcuMenu.construct. getOcuType maps the
 * account_level string onto the OCU_TYPE enum and falls back to BASIC. Most fields are overwritten
 * on every construct call. removable, service_ocu and ocuMenus change only when their key is
 * present.
 */
package com.welbefen.kit.internal.common.bean.im;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConversationOcuInfo implements Serializable {

	private static final long serialVersionUID = 1317774797003100911L;
	private int id;
	private String android_launcher;
	private boolean auto_subscribed;
	private String install_url;
	private String url;
	/**
	 * Stays null until construct sees a "menus" array or setOcuMenus is called, so callers must
	 * handle null.
	 */
	private List<ConversationOcuMenu> ocuMenus;
	private String open_id;
	private int ocu_type;
	private int app_type;
	private String app_name;
	private int version_code;
	private String upgrade_info_url;
	private String package_name;
	/**
	 * construct never sets this field. It changes only through setOcuUserID.
	 */
	private int ocuUserID;
	private String launch_app_id;
	/**
	 * Starts true, and construct changes it only when "conv_can_rm" is present. An object without
	 * that key is therefore removable.
	 */
	private boolean removable = true;
	private String account_level;
	private boolean service_ocu;

	/**
	 * Matched case-sensitively against account_level in getOcuType.
	 */
	private static final String OCU_TYPE_BASIC = "basic";
	private static final String OCU_TYPE_ADVANCED = "advanced";

	public int getId() {
		return id;
	}

	public boolean isAuto_subscribed() {
		return auto_subscribed;
	}

	public List<ConversationOcuMenu> getOcuMenus() {
		return ocuMenus;
	}

	public String getUrl() {
		return url;
	}

	public String getAndroid_launcher() {
		return android_launcher;
	}

	public String getInstall_url() {
		return install_url;
	}

	public int getOcu_type() {
		return ocu_type;
	}

	public String getLaunch_app_id() {
		return launch_app_id;
	}

	public void setLaunch_app_id(String launch_app_id) {
		this.launch_app_id = launch_app_id;
	}

	/**
	 * A null argument returns at once and leaves every field unchanged. For missing keys,
	 * getIntValue yields 0, getBooleanValue false and getString null.
	 */
	public void construct(JSONObject ocuInfo) {
		if (ocuInfo == null) {
			return;
		}
		this.id = ocuInfo.getIntValue("id");
		this.account_level = ocuInfo.getString("account_level");
		this.android_launcher = ocuInfo.getString("android_launcher");
		this.auto_subscribed = ocuInfo.getBooleanValue("auto_subscribed");
		this.install_url = ocuInfo.getString("install_url");
		this.url = ocuInfo.getString("url");
		// The JSON key "ocu_id" is stored in open_id, which getOcu_id and setOcu_id expose.
		this.open_id = ocuInfo.getString("ocu_id");
		this.ocu_type = ocuInfo.getIntValue("ocu_type");
		this.app_type = ocuInfo.getIntValue("app_type");
		this.app_name = ocuInfo.getString("app_name");
		this.version_code = ocuInfo.getIntValue("version_code");
		this.upgrade_info_url = ocuInfo.getString("upgrade_info_url");
		this.package_name = ocuInfo.getString("package_name");
		this.launch_app_id = ocuInfo.getString("launch_app_id");
		if (ocuInfo.containsKey("conv_can_rm")) {
			this.removable = ocuInfo.getBooleanValue("conv_can_rm");
		}
		if (ocuInfo.containsKey("service_ocu")) {
			this.service_ocu = ocuInfo.getBooleanValue("service_ocu");
		}
		// Without "menus", the previous ocuMenus is kept. With it, a fresh list replaces the old
		// one, in array order. An element that is not a JSON object makes the cast throw
		// ClassCastException.
		JSONArray ocuMenuJSONArray = ocuInfo.getJSONArray("menus");
		if (ocuMenuJSONArray != null) {
			ocuMenus = new ArrayList<ConversationOcuMenu>();
			for (int i = 0; i < ocuMenuJSONArray.size(); i++) {
				JSONObject ocuMenu = (JSONObject) ocuMenuJSONArray.get(i);
				ConversationOcuMenu conversationOcuMenu = new ConversationOcuMenu();
				conversationOcuMenu.construct(ocuMenu);
				ocuMenus.add(conversationOcuMenu);
			}
		}
	}

	public static enum OCU_TYPE {
		BASIC, ADVANCED;
	}

	/**
	 * Example: "advanced" gives ADVANCED, while "basic", "Advanced", null or any other string give
	 * BASIC.
	 */
	public OCU_TYPE getOcuType() {
		if (OCU_TYPE_BASIC.equals(this.account_level)) {
			return OCU_TYPE.BASIC;
		} else if (OCU_TYPE_ADVANCED.equals(this.account_level)) {
			return OCU_TYPE.ADVANCED;
		} else {
			return OCU_TYPE.BASIC;
		}
	}

	public String getAccount_level() {
		return account_level;
	}

	public void setAccount_level(String account_level) {
		this.account_level = account_level;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setAndroid_launcher(String android_launcher) {
		this.android_launcher = android_launcher;
	}

	public void setInstall_url(String install_url) {
		this.install_url = install_url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setAuto_subscribed(boolean auto_subscribed) {
		this.auto_subscribed = auto_subscribed;
	}

	public void setOcu_type(int ocu_type) {
		this.ocu_type = ocu_type;
	}

	public void setOcuMenus(List<ConversationOcuMenu> ocuMenus) {
		this.ocuMenus = ocuMenus;
	}

	public String getOcu_id() {
		return open_id;
	}

	public void setOcu_id(String open_id) {
		this.open_id = open_id;
	}

	public int getApp_type() {
		return app_type;
	}

	public void setApp_type(int app_type) {
		this.app_type = app_type;
	}

	public String getApp_name() {
		return app_name;
	}

	public void setApp_name(String app_name) {
		this.app_name = app_name;
	}

	public int getVersion_code() {
		return version_code;
	}

	public void setVersion_code(int version_code) {
		this.version_code = version_code;
	}

	public String getUpgrade_info_url() {
		return upgrade_info_url;
	}

	public void setUpgrade_info_url(String upgrade_info_url) {
		this.upgrade_info_url = upgrade_info_url;
	}

	public String getPackage_name() {
		return package_name;
	}

	public void setPackage_name(String package_name) {
		this.package_name = package_name;
	}

	public int getOcuUserID() {
		return ocuUserID;
	}

	public void setOcuUserID(int ocuUserID) {
		this.ocuUserID = ocuUserID;
	}

	public boolean isRemovable() {
		return removable;
	}

	public void setRemovable(boolean removable) {
		this.removable = removable;
	}

	public void setService_ocu(boolean service_ocu) {
		this.service_ocu = service_ocu;
	}

	public boolean isService_ocu() {
		return service_ocu;
	}
}
