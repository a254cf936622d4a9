/*
 * Persists app flags and per-network settings in Android SharedPreferences through static get/set
 * pairs, each of which opens its preference file anew on every call. Global flags for debug,
 * popup, last-seen, webview cache, MQTT hashes and socks live in one multi-process file.
 * Per-network settings live in a private system file, where each key is a prefix joined to a
 * networkId. Two more private files each hold one string. Gesture password values go to the
 * key-value store reached through MXAPI; entries still in the system file are copied there the
 * first time a check finds the store empty.
 */
package com.welbefen.kit.internal.common.preference.cipher;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.welbefen.kit.api.MXAPI;

/**
 * All members are static, so callers use it without an instance; the key strings double as the
 * stored names, so changing a string's text loses values already saved under it.
 */
public class MXSharePreferenceEngine {

	/**
	 * Name of the shared file opened in MODE_MULTI_PROCESS; the keys declared from here through
	 * the MQTT hash keys are read and written inside that file. Being public and non-final,
	 * reassigning it redirects every accessor that opens it.
	 */
	public static String MX_SHARED_PREFRENCE = "MX_SHARED_PREFRENCE";

	public static String MX_SHARED_PREFRENCE_DEBUG_ENABLE = "SHARED_PREFRENCE_DEBUG_ENABLE";

	public static String MX_SHARED_PREFRENCE_MAIL_CHAT_DATA_FIXED = "MX_SHARED_PREFRENCE_MAIL_CHAT_DATA_FIXED";

	public static String MX_SHARED_PREFRENCE_MQTT_CONNECT_STATUS = "MX_SHARED_PREFRENCE_MQTT_CONNECT_STATUS";
	public static String MX_SHARED_PREFRENCE_MQTT_CONNECT_LOST_TIME = "MX_SHARED_PREFRENCE_MQTT_CONNECT_LOST_TIME";
	public static String MX_SHARED_PREFRENCE_POPUP_URL = "MX_SHARED_PREFRENCE_POPUP_URL";
	/**
	 * The stored key text is shorter than the constant name; saved popup data is found only under
	 * this exact text.
	 */
	public static String MX_SHARED_PREFRENCE_POPUP_INVALID_TIME = "MX_SHARED_PREFRENCE_INVALID_TIME";
	public static String MX_SHARED_PREFRENCE_POPUP_SHOWED = "MX_SHARED_PREFRENCE_SHOWED";
	public static String MX_SHARED_PREFRENCE_POPUP_CONVERSATION_ID = "MX_SHARED_PREFRENCE_POPUP_CONVERSATION_ID";

	public static String MX_SHARED_PREFRENCE_POPUP_IS_HAS_LASTSEEN_MESSAGE = "MX_SHARED_PREFRENCE_POPUP_IS_HAS_LASTSEEN_MESSAGE";
	public static String MX_SHARED_PREFRENCE_FROMLASTSEEN_FINISHED = "MX_SHARED_PREFRENCE_FROMLASTSEEN_FINISHED";
	public static final String PREFERENCE_WEBVIEW_CACHE_INITED = "PREFERENCE_WEBVIEW_CACHE_INITED";

	public static String MX_SHARED_PREFRENCE_MUTI_MQTT_SERVICE_HASH = "MX_SHARED_PREFRENCE_MUTI_MQTT_SERVICE_HASH";
	public static String MX_SHARED_PREFRENCE_MUTI_MQTT_PUSHERRORDETECTOR_HASH = "MX_SHARED_PREFRENCE_MUTI_MQTT_PUSHERRORDETECTOR_HASH";

	/**
	 * This is a file name, not a key: the recent image path lives alone in its own private file
	 * under the key on the next line.
	 */
	public static String MX_SHARED_PREFRENCE_RECENT_IMAGE = "MX_RECENT_IMAGE";
	public static String MX_SHARED_PREFRENCE_RECENT_IMAGE_IMAGEPATH = "MX_RECENT_IMAGE_IMAGEPATH";

	/**
	 * Also a file name; the failed screenshot message is stored in it under the key that follows.
	 */
	public static String MX_SHARED_PREFRENCE_SCREENSHOT_MSG = "MX_SCREENSHOT_MESSAGE";

	public static String MX_SHARED_PREFRENCE_SCREENSHOT_MSG_ELE = "MX_SCREENSHOT_MESSAGE_ELE";

	public static String MX_SHARED_PREFRENCE_SAFETYSOCKS_ENABLE = "SHARED_PREFRENCE_SAFETYSOCKS_ENABLE";

	public static String MX_SHARED_PREFRENCE_HUAWEI_PUSH_REGISTED = "mx_huawei_push_registed";
	public static String MX_SHARED_PREFRENCE_XIAOMI_PUSH_REGISTED = "mx_xiaomi_push_registed";

	public static String MX_SHARED_PREFRENCE_BACKGROUND_SELF_START = "mx_background_self_start";

	public static String MX_SHARED_PREFRENCE_REVOKE_SYNC_NO_HANDLE ="mx_no_handle_revoke_sync_msg";

	public static String MX_SHARED_PREFRENCE_READ_SYNC_NO_HANDLE ="mx_no_handle_read_sync_msg";

	private static Object lock = new Object();

	/**
	 * Private file for per-network security and UI settings; most keys below are prefixes that
	 * methods join to a networkId, so each network gets its own entry.
	 */
	private static final String PREFERENCE_SYSTEM = "system_preference";
	/**
	 * Joined to networkId to form the gesture password key, e.g. networkId "7" gives
	 * "gesture_pwd7"; the same key names both the older copy in the system file and the current
	 * copy in the MXAPI store.
	 */
	private static final String PREFERENCE_ITEM_GESTURE_PWD = "gesture_pwd";
	// 手势密码-是否显示手势轨迹
	private static final String PREFERENCE_ITEM_GESTURE_TRACK_SHOW = "gesture_track_show";
	private static final String PREFERENCE_ITEM_FIRST_TIME_SHOW_CLOSE_GESTURE_TRACK_DIALOG = "first_time_show_gesture_track_dialog";
	// 手势密码是否启用
	private static final String PREFERENCE_ITEM_GESTURE_PWD_ENABLE = "gesture_pwd_enable";

	/**
	 * Unlike the gesture keys above, this one is used without a networkId, so one value covers all
	 * networks.
	 */
	private static final String PREFERENCE_ITEM_GESTURE_PWD_VIEW = "preference_gesture_pwd_view_enable";

	// 指纹识别
	private static final String PREFERENCE_FINGER_PRINT = "fingerprint";

	private static final String PREFERENCE_OPEN_APK_VERIFY = "open_apk_verify";

	private static final String PREFERENCE_OPEN_SECRET_CONVERSATION = "open_secret_conversation";

	private static final String PREFERENCE_CONTACT_SELECT_DEPT_CONTAIN_CHILD_TIP = "contact_select_dept_contain_child_tip";

	private static final String PREFERENCE_CONVERSATION_TOPIC_QUICK_INPUT_HINT = "conversation_topic_quick_input_hint";

	private static final String PREFERENCE_GESTURE_INPUT_COUNT = "gesture_input_count";

	private static final String PREFERENCE_PWD_ENDTIME = "pwd_endtime";

	private static final String PREFERENCE_PWD_INPUT_COUNT = "pwd_input_count";

	private static final String PREFERENCE_GESTURE_PWD_ENDTIME = "gesture_pwd_endtime";

	private static final String PREFERENCE_SYSTEM_SETTING_AUDIO_SPEAKER_TURN_OFF = "system_setting_audio_speaker_turn_off";

	public static void setDebugEnable(Context mContext, boolean isDebugEnable) {
		// commit writes synchronously and returns a success flag that is dropped here; the same
		// pattern repeats in the setters below.
		SharedPreferences pref = mContext.getSharedPreferences(MX_SHARED_PREFRENCE, Context.MODE_MULTI_PROCESS);
		pref.edit().putBoolean(MX_SHARED_PREFRENCE_DEBUG_ENABLE, isDebugEnable).commit();
	}

	public static boolean isDebugEnable(Context mContext) {
		SharedPreferences pref = mContext.getSharedPreferences(MX_SHARED_PREFRENCE, Context.MODE_MULTI_PROCESS);
		// Returns false when the key was never written.
		return pref.getBoolean(MX_SHARED_PREFRENCE_DEBUG_ENABLE, false);
	}

	public static void setMailChatDataFixed(Context mContext, boolean dataFixed) {
		SharedPreferences pref = mContext.getSharedPreferences(MX_SHARED_PREFRENCE, Context.MODE_MULTI_PROCESS);
		pref.edit().putBoolean(MX_SHARED_PREFRENCE_MAIL_CHAT_DATA_FIXED, dataFixed).commit();
	}

	public static boolean isMailChatDataFixed(Context mContext) {
		SharedPreferences pref = mContext.getSharedPreferences(MX_SHARED_PREFRENCE, Context.MODE_MULTI_PROCESS);
		return pref.getBoolean(MX_SHARED_PREFRENCE_MAIL_CHAT_DATA_FIXED, false);
	}

	public static String getPopupUrl(Context mContext) {
		SharedPreferences pref = mContext.getSharedPreferences(MX_SHARED_PREFRENCE, Context.MODE_MULTI_PROCESS);
		// Returns an empty string, not null, when no URL was saved.
		return pref.getString(MX_SHARED_PREFRENCE_POPUP_URL, "");
	}

	public static void setPopupUrl(Context mContext, String value) {
		SharedPreferences pref = mContext.getSharedPreferences(MX_SHARED_PREFRENCE, Context.MODE_MULTI_PROCESS);
		pref.edit().putString(MX_SHARED_PREFRENCE_POPUP_URL, value).commit();
	}

	public static String getPopupInvalidTime(Context mContext) {
		SharedPreferences pref = mContext.getSharedPreferences(MX_SHARED_PREFRENCE, Context.MODE_MULTI_PROCESS);
		// The invalid time is kept as text, so callers receive a string and get "" when nothing
		// was stored.
		return pref.getString(MX_SHARED_PREFRENCE_POPUP_INVALID_TIME, "");
	}

	public static void setPopupInvalidTime(Context mContext, String value) {
		SharedPreferences pref = mContext.getSharedPreferences(MX_SHARED_PREFRENCE, Context.MODE_MULTI_PROCESS);
		pref.edit().putString(MX_SHARED_PREFRENCE_POPUP_INVALID_TIME, value).commit();
	}

	public static void setPopupShowed(Context mContext, boolean value) {
		SharedPreferences pref = mContext.getSharedPreferences(MX_SHARED_PREFRENCE, Context.MODE_MULTI_PROCESS);
		pref.edit().putBoolean(MX_SHARED_PREFRENCE_POPUP_SHOWED, value).commit();
	}

	public static boolean isPopupShowed(Context mContext) {
		SharedPreferences pref = mContext.getSharedPreferences(MX_SHARED_PREFRENCE, Context.MODE_MULTI_PROCESS);
		return pref.getBoolean(MX_SHARED_PREFRENCE_POPUP_SHOWED, false);
	}

	public static void setPopupConversationId(Context mContext, int value) {
		SharedPreferences pref = mContext.getSharedPreferences(MX_SHARED_PREFRENCE, Context.MODE_MULTI_PROCESS);
		pref.edit().putInt(MX_SHARED_PREFRENCE_POPUP_CONVERSATION_ID, value).commit();
	}

	public static int getPopupConversationId(Context mContext) {
		SharedPreferences pref = mContext.getSharedPreferences(MX_SHARED_PREFRENCE, Context.MODE_MULTI_PROCESS);
		// Returns -1 when unset, so a stored -1 cannot be told apart from a missing value.
		return pref.getInt(MX_SHARED_PREFRENCE_POPUP_CONVERSATION_ID, -1);
	}

	public static void setIsHasLastSeenMsg(Context mContext, boolean value) {
		SharedPreferences pref = mContext.getSharedPreferences(MX_SHARED_PREFRENCE, Context.MODE_MULTI_PROCESS);
		pref.edit().putBoolean(MX_SHARED_PREFRENCE_POPUP_IS_HAS_LASTSEEN_MESSAGE, value).commit();
	}

	public static boolean hasLastSeenMsg(Context mContext) {
		SharedPreferences pref = mContext.getSharedPreferences(MX_SHARED_PREFRENCE, Context.MODE_MULTI_PROCESS);
		return pref.getBoolean(MX_SHARED_PREFRENCE_POPUP_IS_HAS_LASTSEEN_MESSAGE, false);
	}

	public static void setFromLastSeenFinished(Context mContext, boolean value) {
		SharedPreferences pref = mContext.getSharedPreferences(MX_SHARED_PREFRENCE, Context.MODE_MULTI_PROCESS);
		pref.edit().putBoolean(MX_SHARED_PREFRENCE_FROMLASTSEEN_FINISHED, value).commit();
	}

	public static boolean isFromLastSeenFinished(Context mContext) {
		SharedPreferences pref = mContext.getSharedPreferences(MX_SHARED_PREFRENCE, Context.MODE_MULTI_PROCESS);
		return pref.getBoolean(MX_SHARED_PREFRENCE_FROMLASTSEEN_FINISHED, false);
	}

	public static boolean isWebviewCacheUsed(Context mContext) {
		SharedPreferences pref = mContext.getSharedPreferences(MX_SHARED_PREFRENCE, Context.MODE_MULTI_PROCESS);
		return pref.getBoolean(PREFERENCE_WEBVIEW_CACHE_INITED, false);
	}

	public static void setWebviewCacheUsed(Context mContext, boolean value) {
		SharedPreferences pref = mContext.getSharedPreferences(MX_SHARED_PREFRENCE, Context.MODE_MULTI_PROCESS);
		pref.edit().putBoolean(PREFERENCE_WEBVIEW_CACHE_INITED, value).commit();
	}

	public static void setMqttClientHash(Context mContext, int value) {
		SharedPreferences pref = mContext.getSharedPreferences(MX_SHARED_PREFRENCE, Context.MODE_MULTI_PROCESS);
		pref.edit().putInt(MX_SHARED_PREFRENCE_MUTI_MQTT_SERVICE_HASH, value).commit();
	}

	public static int getMqttClientHash(Context mContext) {
		SharedPreferences pref = mContext.getSharedPreferences(MX_SHARED_PREFRENCE, Context.MODE_MULTI_PROCESS);
		// Same -1 default as the popup conversation id; a saved hash of -1 reads back like no hash
		// at all.
		return pref.getInt(MX_SHARED_PREFRENCE_MUTI_MQTT_SERVICE_HASH, -1);
	}

	public static void setMqttDetectorHash(Context mContext, int value) {
		SharedPreferences pref = mContext.getSharedPreferences(MX_SHARED_PREFRENCE, Context.MODE_MULTI_PROCESS);
		pref.edit().putInt(MX_SHARED_PREFRENCE_MUTI_MQTT_PUSHERRORDETECTOR_HASH, value).commit();
	}

	public static int getMqttDetectorHash(Context mContext) {
		SharedPreferences pref = mContext.getSharedPreferences(MX_SHARED_PREFRENCE, Context.MODE_MULTI_PROCESS);
		return pref.getInt(MX_SHARED_PREFRENCE_MUTI_MQTT_PUSHERRORDETECTOR_HASH, -1);
	}

	public static void setRecentImage(Context mContext, String value) {
		// Opens its own file in MODE_PRIVATE rather than the multi-process file used by the
		// methods above.
		SharedPreferences pref = mContext.getSharedPreferences(MX_SHARED_PREFRENCE_RECENT_IMAGE, Context.MODE_PRIVATE);
		pref.edit().putString(MX_SHARED_PREFRENCE_RECENT_IMAGE_IMAGEPATH, value).commit();
	}

	public static String getRecentImage(Context mContext) {
		SharedPreferences pref = mContext.getSharedPreferences(MX_SHARED_PREFRENCE_RECENT_IMAGE, Context.MODE_PRIVATE);
		// Returns null when unset, unlike the popup getters, which return "".
		return pref.getString(MX_SHARED_PREFRENCE_RECENT_IMAGE_IMAGEPATH, null);
	}

	public static void setFailScreenShotMsg(Context mContext, String value) {
		SharedPreferences pref = mContext.getSharedPreferences(MX_SHARED_PREFRENCE_SCREENSHOT_MSG, Context.MODE_PRIVATE);
		pref.edit().putString(MX_SHARED_PREFRENCE_SCREENSHOT_MSG_ELE, value).commit();
	}

	public static String getFailScreenShotMsg(Context mContext) {
		SharedPreferences pref = mContext.getSharedPreferences(MX_SHARED_PREFRENCE_SCREENSHOT_MSG, Context.MODE_PRIVATE);
		// Returns null when no failed screenshot message was stored.
		return pref.getString(MX_SHARED_PREFRENCE_SCREENSHOT_MSG_ELE, null);
	}

	public static void setSafetySocksEnable(Context mContext, boolean value) {
		SharedPreferences pref = mContext.getSharedPreferences(MX_SHARED_PREFRENCE, Context.MODE_MULTI_PROCESS);
		pref.edit().putBoolean(MX_SHARED_PREFRENCE_SAFETYSOCKS_ENABLE, value).commit();
	}

	public static boolean isSafetySocksEnable(Context mContext) {
		SharedPreferences pref = mContext.getSharedPreferences(MX_SHARED_PREFRENCE, Context.MODE_MULTI_PROCESS);
		return pref.getBoolean(MX_SHARED_PREFRENCE_SAFETYSOCKS_ENABLE, false);
	}

	/**
	 * 初始化手势密码
	 */
	public static void saveGesturePwd(Context mContext, String networkId, String saveKey) {
		// The new value goes to the MXAPI store first, and only then is the legacy system-file
		// copy removed, so the later checks cannot fall back to a stale old password.
		MXAPI.getInstance(mContext).saveKeyValue(mContext, PREFERENCE_ITEM_GESTURE_PWD + networkId, saveKey);

		SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
		sp.edit().remove((PREFERENCE_ITEM_GESTURE_PWD + networkId)).commit();
	}

	/**
	 * 检查是否已经初始化过了
	 * 
	 * @param mContext
	 * @param networkId
	 * @return
	 */
	public static boolean isInitGesturePwd(Context mContext, String networkId) {
		SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
		// Legacy value read from the system file, "" when absent.
		String oldEncryptGesturePwd = sp.getString((PREFERENCE_ITEM_GESTURE_PWD + networkId), "");
		String newEncryptGesturePwd = MXAPI.getInstance(mContext).getValue(mContext,
				PREFERENCE_ITEM_GESTURE_PWD + networkId);

		// A non-null, non-empty value in the MXAPI store counts as initialized; the "" literal is
		// the receiver, so a null value does not throw here.
		if (!"".equals(newEncryptGesturePwd) && newEncryptGesturePwd != null) {
			return true;
		}

		// Only reached when the store has nothing; e.g. store "" and legacy "abc" gives true,
		// while both empty gives false.
		return !"".equals(oldEncryptGesturePwd);
	}

	/**
	 * 检查输入的手势是否与原始手势一致
	 * 
	 * @param mContext
	 * @param networkId
	 * @param checkedKey
	 * @return
	 */
	public static boolean checkGesturePwd(Context mContext, String networkId, String checkedKey) {
		SharedPreferences oldSp = mContext.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
		// The store value is fetched before the input is validated, so that lookup happens even
		// for an empty input.
		String newKey = MXAPI.getInstance(mContext).getValue(mContext, PREFERENCE_ITEM_GESTURE_PWD + networkId);

		// An empty or null input never matches, whichever copy exists.
		if (checkedKey == null || "".equals(checkedKey)) {
			return false;
		}

		// An empty or null store value means no password has been saved there yet; the legacy
		// entry is consulted next.
		if ("".equals(newKey) || newKey == null) {
			if (!oldSp.getString((PREFERENCE_ITEM_GESTURE_PWD + networkId), "").equals("")) {
				// Migration: the legacy value is copied into the MXAPI store, then removed from
				// the system file, so later calls take the direct comparison at the end.
				MXAPI.getInstance(mContext).saveKeyValue(mContext, PREFERENCE_ITEM_GESTURE_PWD + networkId,
						oldSp.getString((PREFERENCE_ITEM_GESTURE_PWD + networkId), ""));
				oldSp.edit().remove((PREFERENCE_ITEM_GESTURE_PWD + networkId)).commit();
				// The comparison uses the value read back from the store after saving, not the
				// legacy string itself; e.g. legacy "1234" with input "1234" returns true whenever
				// the store returns "1234".
				return checkedKey
						.equals(MXAPI.getInstance(mContext).getValue(mContext, PREFERENCE_ITEM_GESTURE_PWD + networkId));
			}

			// Neither location holds a password, so any input fails.
			return false;
		}

		// Exact, case-sensitive string equality against the stored value.
		return checkedKey.equals(newKey);
	}

	/**
	 * 重置手势密码，将原有的保存清除
	 * 
	 * @param mContext
	 * @param networkId
	 */
	public static void resetGesturePwd(Context mContext, String networkId) {

		// Clears both locations: the legacy entry is removed, and the store entry is overwritten
		// with "", which isInitGesturePwd and checkGesturePwd treat as unset.
		SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
		sp.edit().remove((PREFERENCE_ITEM_GESTURE_PWD + networkId)).commit();

		MXAPI.getInstance(mContext).saveKeyValue(mContext, PREFERENCE_ITEM_GESTURE_PWD + networkId, "");
	}

	public static void showGestureTrack(Context mContext, String networkId) {
		SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
		sp.edit().putBoolean((PREFERENCE_ITEM_GESTURE_TRACK_SHOW + networkId), true).commit();
	}

	public static void hideGestureTrack(Context mContext, String networkId) {
		SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
		sp.edit().putBoolean((PREFERENCE_ITEM_GESTURE_TRACK_SHOW + networkId), false).commit();
	}

	public static boolean isGestureTrackShow(Context mContext, String networkId) {
		SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
		// Defaults to true, so the gesture track is shown until hideGestureTrack has run for that
		// network.
		return sp.getBoolean((PREFERENCE_ITEM_GESTURE_TRACK_SHOW + networkId), true);
	}

	/**
	 * Only ever writes true; nothing in this class sets the flag back to false, so it stays marked
	 * once recorded.
	 */
	public static void closeGestureTrackDialogShowed(Context mContext, String networkId) {
		SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
		sp.edit()
				.putBoolean((PREFERENCE_ITEM_FIRST_TIME_SHOW_CLOSE_GESTURE_TRACK_DIALOG + networkId), true)
				.commit();
	}

	public static boolean isCloseGestureTrackDialogShowed(Context mContext, String networkId) {
		SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
		// False until closeGestureTrackDialogShowed has run for this network.
		return sp.getBoolean((PREFERENCE_ITEM_FIRST_TIME_SHOW_CLOSE_GESTURE_TRACK_DIALOG + networkId), false);
	}

	public static void enableGesturePwd(Context mContext, String networkId) {
		SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
		sp.edit().putBoolean((PREFERENCE_ITEM_GESTURE_PWD_ENABLE + networkId), true).commit();
	}

	public static void disableGesturePwd(Context mContext, String networkId) {
		SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
		sp.edit().putBoolean((PREFERENCE_ITEM_GESTURE_PWD_ENABLE + networkId), false).commit();
	}

	
	public static boolean isGesturePwdEnable(Context mContext, String networkId) {
		SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
		// Gesture password is treated as disabled for any network without a stored flag.
		return sp.getBoolean((PREFERENCE_ITEM_GESTURE_PWD_ENABLE + networkId), false);
	}

	/**
	 * Global switch with no networkId, shared by all networks.
	 */
	public static void setGesturePwdViewEnable(Context mContext, boolean enable) {
		SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
		sp.edit().putBoolean(PREFERENCE_ITEM_GESTURE_PWD_VIEW, enable).commit();
	}

	public static boolean isGesturePwdViewEnabled(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
		return sp.getBoolean(PREFERENCE_ITEM_GESTURE_PWD_VIEW, false);
	}

	// 是否初始化指纹识别
	public static boolean isInitFingerPrintIdentify(Context mContext, String networkId) {
		SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
		// False until reSetFingerPrintIdentify stores true for this network.
		return sp.getBoolean((PREFERENCE_FINGER_PRINT + networkId), false);
	}

	// 重置指纹识别状态
	public static void reSetFingerPrintIdentify(Context mContext, String networkId, boolean isOpen) {
		SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
		sp.edit().putBoolean((PREFERENCE_FINGER_PRINT + networkId), isOpen).commit();
	}

	// APK验签
	public static void setApkVerity(Context mContext, String networkId, String key) {
		SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
		// Stored as a string, so getApkVerity parses it back into a boolean.
		sp.edit().putString((PREFERENCE_OPEN_APK_VERIFY + networkId), key).commit();
	}

	public static boolean getApkVerity(Context mContext, String networkId) {
		SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);

		// An absent or empty entry is seeded from the current gesture-enable flag, written as
		// "true" or "false". Once written it persists, so later gesture changes do not alter this
		// value.
		if (TextUtils.isEmpty(sp.getString((PREFERENCE_OPEN_APK_VERIFY + networkId), ""))) {
			setApkVerity(mContext, networkId, String.valueOf(isGesturePwdEnable(mContext, networkId)));
		}

		// Boolean.valueOf yields true only for "true" ignoring case; e.g. with no entry and
		// gesture enabled it writes "true" and returns true, and any other text gives false.
		return Boolean.valueOf(sp.getString((PREFERENCE_OPEN_APK_VERIFY + networkId), "false"));
	}

	// open secret conversation
	public static void turnOnSecretPasswordProtection(Context mContext,String networkId,boolean isEnable) {
		SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
		// Key is prefix plus networkId, so protection is toggled per network.
		sp.edit().putBoolean(PREFERENCE_OPEN_SECRET_CONVERSATION + networkId, isEnable).commit();
	}

	public static boolean isOpenSecretPasswordProtection(Context mContext,String networkId) {
		SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
		return sp.getBoolean(PREFERENCE_OPEN_SECRET_CONVERSATION + networkId, false);
	}

	public static void setContactSelectDeptContainChildTip(Context mContext,String networkId,boolean tip) {
		SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
		// The key has no networkId suffix, so the tip value is shared across networks even though
		// one is passed in.
		sp.edit().putBoolean(PREFERENCE_CONTACT_SELECT_DEPT_CONTAIN_CHILD_TIP, tip).commit();
	}

	public static boolean getContactSelectDeptContainChildTip(Context mContext,String networkId) {
		SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
		// Defaults to true, so the tip counts as shown until a false is stored.
		return sp.getBoolean(PREFERENCE_CONTACT_SELECT_DEPT_CONTAIN_CHILD_TIP, true);
	}

	public static boolean isConversationTopicQuickHintShow(Context mContext) {
		SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
		// True until setConversationTopicQuickHintInvisible runs; no method here sets it back to
		// true.
		return sp.getBoolean(PREFERENCE_CONVERSATION_TOPIC_QUICK_INPUT_HINT, true);
	}

	public static void setConversationTopicQuickHintInvisible(Context mContext) {
		SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
		sp.edit().putBoolean(PREFERENCE_CONVERSATION_TOPIC_QUICK_INPUT_HINT, false).commit();
	}

	public static void setGestureInputCount(Context mContext,String networkId,int gestureInputCount){
		SharedPreferences oldSp = mContext.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
		// apply updates the in-memory value at once and writes to disk in the background, unlike
		// the commit calls elsewhere; a read right after sees the new count.
		oldSp.edit().putInt(PREFERENCE_GESTURE_INPUT_COUNT+networkId,gestureInputCount).apply();
	}

	public static int getGestureInputCount(Context mContext,String networkId){
		SharedPreferences oldSp = mContext.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
		// Counts start at 0 for a network that has no stored value.
		return oldSp.getInt(PREFERENCE_GESTURE_INPUT_COUNT+networkId,0);
	}

	public static void setPasswordEndTime(Context mContext,String networkId,long endTime){
		SharedPreferences oldSp = mContext.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
		// Stored as a long; 0 is returned when no end time was saved, so callers get 0 rather than
		// a missing marker.
		oldSp.edit().putLong(PREFERENCE_PWD_ENDTIME+networkId,endTime).apply();
	}

	public static long getPasswordEndTime(Context mContext,String networkId){
		SharedPreferences oldSp = mContext.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
		return oldSp.getLong(PREFERENCE_PWD_ENDTIME+networkId,0);
	}

	public static void setPwdInputCount(Context mContext,String networkId,int count){
		SharedPreferences oldSp = mContext.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
		// Also written with apply, under its own per-network key separate from the gesture count.
		oldSp.edit().putInt(PREFERENCE_PWD_INPUT_COUNT+networkId,count).apply();
	}

	public static int getPwdInputCount(Context mContext,String networkId){
		SharedPreferences oldSp = mContext.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
		// Returns 0 when this network has no saved count.
		return oldSp.getInt(PREFERENCE_PWD_INPUT_COUNT+networkId,0);
	}

	public static void setGesturePasswordEndTime(Context mContext,String networkId,long endTime){
		SharedPreferences oldSp = mContext.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
		// Gesture end time is kept apart from the password end time, so the two can be set and
		// read independently.
		oldSp.edit().putLong(PREFERENCE_GESTURE_PWD_ENDTIME+networkId,endTime).apply();
	}

	public static long getGesturePasswordEndTime(Context mContext,String networkId){
		SharedPreferences oldSp = mContext.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
		// Returns 0 when no gesture end time was saved for this network.
		return oldSp.getLong(PREFERENCE_GESTURE_PWD_ENDTIME+networkId,0);
	}

	public static void turnOffSpeaker(Context mContext,String networkId,boolean closed) {
		SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
		// Stored per network; true means the speaker setting is turned off.
		sp.edit().putBoolean(PREFERENCE_SYSTEM_SETTING_AUDIO_SPEAKER_TURN_OFF + networkId, closed).commit();
	}

	public static boolean isSpeakerClosed(Context mContext,String networkId) {
		SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_SYSTEM, Context.MODE_PRIVATE);
		// False by default, so the speaker counts as on until turnOffSpeaker stores true.
		return sp.getBoolean(PREFERENCE_SYSTEM_SETTING_AUDIO_SPEAKER_TURN_OFF + networkId, false);
	}
}
