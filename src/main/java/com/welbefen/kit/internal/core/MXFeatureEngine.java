/*
 * Answers whether licensed modules are enabled for the cached current user, and builds video
 * licence data from that user's licence metadata. Each module query passes a fixed key to
 * checkFeatureEnable, which reloads the shared licenseMap from the cache on every call.
 * getInstance stores the application context statically and creates the singleton lazily; clear
 * drops the instance.
 */
package com.welbefen.kit.internal.core;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.LicenseMeta;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;

import java.util.HashMap;

public class MXFeatureEngine {

	private static MXFeatureEngine mInstance;

	/**
	 * Kept between calls: when no user is cached, checkFeatureEnable reads whatever map an earlier
	 * call loaded.
	 */
	HashMap<String, Boolean> licenseMap;

	private static Context mContext;

	private MXFeatureEngine() {

	}

	/**
	 * Every call overwrites the static context, even once the instance exists.
	 */
	public static MXFeatureEngine getInstance(Context context) {

		mContext = context.getApplicationContext();
		if (mInstance == null) {
			mInstance = new MXFeatureEngine();
		}
		return mInstance;
	}

	/**
	 * Returns false when the map is null or empty or has no entry for moduleName; otherwise
	 * returns the stored Boolean.
	 */
	public boolean checkFeatureEnable(String moduleName) {

		boolean license_enable = false;

		UserAccount user = MXCacheManager.getInstance().getCurrentUser();
		if (user != null) {
			licenseMap = MXCacheManager.getInstance().getLicensedModules(user.getAccount_id());
		}
		if (licenseMap != null && !licenseMap.isEmpty()) {
			Boolean enable = licenseMap.get(moduleName);
			if (enable != null) {
				license_enable = enable.booleanValue();
			}
		}
		return license_enable;
	}

	/**
	 * Returns an empty string when there is no user or no cached metadata; otherwise returns a
	 * JSON object with the alert threshold, the localized concurrency-limit message and the room
	 * prefix taken from getCidentifier.
	 */
	public String getVideoLicenseMeta(Context context) {
		UserAccount user = MXCacheManager.getInstance().getCurrentUser();
		if (user == null) {
			return "";
		}
		LicenseMeta meta = MXCacheManager.getInstance().getLicenseMeta(user.getAccount_id());
		if (meta == null) {
			return "";
		}
		JSONObject object = new JSONObject();
		String countAlertThreshold;
		// The threshold is 90% of the allowed connections, written as a double string, so 10
		// connections gives "9.0"; zero is kept as the integer string "0".
		if (meta.getVideo_chat().getVideo_chat_connections() == 0) {
			countAlertThreshold = String.valueOf(meta.getVideo_chat().getVideo_chat_connections());
		} else {
			countAlertThreshold = String.valueOf(0.9 * meta.getVideo_chat().getVideo_chat_connections());
		}

		object.put("countAlertThreshold", countAlertThreshold);
		object.put("countAlertMessage", context.getResources().getString(R.string.video_concurrency_limit));
		object.put("countAlertRoomPrefix", meta.getCidentifier());

		return object.toString();

	}

	/**
	 * Does the same lookup as getVideoLicenseMeta but returns null rather than an empty string
	 * when the user or the metadata is missing.
	 */
	public String getVideoCountAlertRoomPrefix(Context context) {
		UserAccount user = MXCacheManager.getInstance().getCurrentUser();
		if (user == null) {
			return null;
		}
		LicenseMeta meta = MXCacheManager.getInstance().getLicenseMeta(user.getAccount_id());
		if (meta == null) {
			return null;
		}
		return meta.getCidentifier();
	}

	public boolean isIMEnable() {
		return checkFeatureEnable("im");
	}

	public boolean isCircleEnable() {
		return checkFeatureEnable("work_circle");
	}

	public boolean isAppCenterEnable() {
		return checkFeatureEnable("appstore");
	}

	public boolean isMailEnable() {
		return checkFeatureEnable("mail");
	}

	public boolean isStrongBoxEnable() {
		return checkFeatureEnable("strongbox");
	}

	public boolean isFenceEnable() {
		return checkFeatureEnable("fence");
	}

	/**
	 * After clear, the next getInstance creates a fresh engine whose licenseMap starts as null.
	 */
	public static void clear() {
		mInstance = null;
	}

	public boolean isAttendEnable() {
		return checkFeatureEnable("attendance");
	}

	public boolean isGTasksEnable() {
		return checkFeatureEnable("gtasks");
	}

	public boolean isFilePreviewEnable() {
		return checkFeatureEnable("file_preview");
	}

}
