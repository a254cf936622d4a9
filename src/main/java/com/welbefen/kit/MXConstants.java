/*
 * Shared string and int keys grouped by area into nested classes: intent actions and extras, chat
 * types, licensed module names, plugin types and folders, preference keys and screen-lock modes.
 * The static final String and int fields are compile-time constants, so callers compile the
 * literal values into their own code, and changing one means recompiling those callers. The fields
 * in MXActivityStartAnim and MXScreenlock are not final, so any code can reassign them at runtime
 * and readers see the current value.
 */
package com.welbefen.kit;

public class MXConstants
{
  /**
   * Folder names used under the app center storage: the store folder, plus a temp folder for
   * downloads and a plugin folder.
   */
  public static final class APP
  {
    public static final String MXKIT_APPCENTER_DOWNLOAD_TEMP_FOLDER_NAME = "tmp";
    public static final String MXKIT_APPCENTER_FOLDER_NAME = "appstore";
    public static final String MXKIT_APPCENTER_PLUGIN_FOLDER_NAME = "plugin";
  }
  
  /**
   * App kind codes are declared out of numeric order. Android is 1, remote web is 2 and plugin is
   * 3, so code that branches on the int must use these exact values.
   */
  public static final class APPType
  {
    public static final int MXKIT_APP_TYPE_ANDROID = 1;
    public static final int MXKIT_APP_TYPE_PLUGIN = 3;
    public static final int MXKIT_APP_TYPE_REMOTE_WEB = 2;
  }
  
  public static final class AES
  {
    public static final String COMMON_ENCRYPT_IV = "YOUR_ENCRYPT_IV";
    public static final String COMMON_ENCRYPT_JS_KEY = "YOUR_ENCRYPT_JS_KEY";
    public static final String COMMON_ENCRYPT_KEY = "YOUR_ENCRYPT_KEY";
  }
  
  /**
   * Broadcast action strings. Intent filters match actions by exact string, so the refresh and
   * refresh-with-reload actions are separate broadcasts. A receiver registered for one does not
   * get the other, even though one value is a prefix of the other.
   */
  public static final class BroadcastAction
  {
    public static final String MXKIT_ACTION_FINISH_AUTH_ACTIVITY = "com.welbefen.action.FINISH_AUTH_ACTIVITY";
    public static final String MXKIT_APPSTORE_REFRESH = "com.welbefen.appstore.refresh";
    public static final String MXKIT_APPSTORE_REFRESH_ISNEED_RELOAD = "com.welbefen.appstore.refresh.isNeedReoload";
    public static final String MXKIT_AUTO_ENTER_CHAT = "com.welbefen.conversation.autoenter";
    public static final String MXKIT_COMMON_APPS_FINISHED_EDITING = "com.welbefen.action.APPCENTER_COMMON_APPS_FINISH_EDITING";
    public static final String MXKIT_OUTSIDE_PUSH_MESSAGE = "com.welbefen.kit.outside.push.message";
    public static final String MXKIT_REVOKE_DISPATCH_UNSEEN = "com.welbefen.kit.dispatch.unread";
  }
  
  /**
   * Chat type tokens compared as plain lowercase strings. String.equals is case-sensitive, so
   * "Single" would not match MXKIT_CHAT_TYPE_SINGLE. The email token has the same value as
   * FileOrigin.MXKIT_FILE_ORIGIN_EMAIL.
   */
  public static final class ChatType
  {
    public static final String MXKIT_CHAT_TYPE_APP = "app";
    public static final String MXKIT_CHAT_TYPE_CUSTOM = "custom";
    public static final String MXKIT_CHAT_TYPE_EMAIL = "email";
    public static final String MXKIT_CHAT_TYPE_MUTI = "multi";
    public static final String MXKIT_CHAT_TYPE_NOTIFICATION = "notification";
    public static final String MXKIT_CHAT_TYPE_OCU = "ocu";
    public static final String MXKIT_CHAT_TYPE_SINGLE = "single";
  }
  
  /**
   * Two lowercase underscore strings for app-to-app starts: one key for the data type and one
   * start type value.
   */
  public static final class MXAPP2APP
  {
    public static final String SYSTEM_APP2APP_TYPE = "app2app_data_type";
    public static final String SYSTEM_START_TYPE_APP2APP = "start_type_app2app";
  }
  
  /**
   * Start animation codes 100, 101 and 102. These fields are static but not final, so they are not
   * constant expressions and cannot be used as switch case labels. Any assignment elsewhere
   * changes what every reader sees.
   */
  public static final class MXActivityStartAnim
  {
    public static int ACTIVITY_START_ALPHA = 102;
    public static int ACTIVITY_START_BOTTOM_TO_TOP = 101;
    public static int ACTIVITY_START_DEFAULT = 100;
  }
  
  /**
   * Chat plugin keys. Only some values carry an "mx_" prefix, so each lookup must use the exact
   * string. MXKIT_CHAT_SECRET sits in this group even though its name lacks PLUGIN_KEY.
   */
  public static final class MXChatPluginKey
  {
    public static final String MXKIT_CHAT_PLUGIN_KEY_CONTACT_CARD = "contact_card";
    public static final String MXKIT_CHAT_PLUGIN_KEY_CREATE_A_TOPIC = "create_a_topic";
    public static final String MXKIT_CHAT_PLUGIN_KEY_HEALTH_WALK = "walking";
    public static final String MXKIT_CHAT_PLUGIN_KEY_LOCATION = "mx_location";
    public static final String MXKIT_CHAT_PLUGIN_KEY_OCU_CARD = "ocu_card";
    public static final String MXKIT_CHAT_PLUGIN_KEY_RED_PACKET = "red_packet";
    public static final String MXKIT_CHAT_PLUGIN_KEY_SHARE_DOCS = "mx_doc_view";
    public static final String MXKIT_CHAT_PLUGIN_KEY_TRANSFER = "mx_finance_transfer";
    public static final String MXKIT_CHAT_PLUGIN_KEY_VIDEO_STATUS = "chat_video_status";
    public static final String MXKIT_CHAT_SECRET = "mx_chat_secret";
  }
  
  /**
   * Metadata key names, written in camelCase unlike most values in this class.
   */
  public static final class MXLicensedMeta
  {
    public static final String MX_LICENSED_META_MESSAGE = "countAlertMessage";
    public static final String MX_LICENSED_META_PREFIX = "countAlertRoomPrefix";
    public static final String MX_LICENSED_META_THRESHOLD = "countAlertThreshold";
  }
  
  /**
   * Module names compared as strings. The group has 19 constants but only 18 distinct values.
   */
  public static final class MXLicensedModules
  {
    public static final String MX_LICENSED_FILE_PREVIEW = "file_preview";
    public static final String MX_LICENSED_MODULES_APPSTORE = "appstore";
    public static final String MX_LICENSED_MODULES_ATTENDANCE = "attendance";
    public static final String MX_LICENSED_MODULES_CAFE = "cafe";
    public static final String MX_LICENSED_MODULES_CLOUD_DRIVE = "cloud_drive";
    public static final String MX_LICENSED_MODULES_FENCE = "fence";
    /**
     * Same value as MX_LICENSED_FILE_PREVIEW above. A check against either constant matches the
     * same module string.
     */
    public static final String MX_LICENSED_MODULES_FILE_PREVIEW = "file_preview";
    public static final String MX_LICENSED_MODULES_FILE_SHARE = "file_share";
    public static final String MX_LICENSED_MODULES_GTASKS = "gtasks";
    public static final String MX_LICENSED_MODULES_IM = "im";
    public static final String MX_LICENSED_MODULES_MAIL = "mail";
    public static final String MX_LICENSED_MODULES_MDM = "mdm";
    public static final String MX_LICENSED_MODULES_MXPP = "mxpp";
    public static final String MX_LICENSED_MODULES_RED_ENVELOPE = "red_envelope";
    public static final String MX_LICENSED_MODULES_RUNNING_MAN = "running_man";
    public static final String MX_LICENSED_MODULES_STRONGBOX = "strongbox";
    public static final String MX_LICENSED_MODULES_TUNNEL = "tunnel";
    public static final String MX_LICENSED_MODULES_VIDEO_CHAT = "video_chat";
    public static final String MX_LICENSED_MODULES_WORK_CIRCLE = "work_circle";
  }
  
  /**
   * Screen-lock settings. Every field here is static and non-final, so code may change them at
   * runtime. The mode ints are FREE 0, FORCE 1, BACKGROUND 2 and CANCEL_ONLY 3.
   * PWD_SCREEN_MODE_KEY holds its own name as its value.
   */
  public static final class MXScreenlock
  {
    public static String AUTO_ENTER_CHAT_ID = "auto_chat_id";
    public static String AUTO_OPEN_APP_URL = "auto_open_app_url";
    public static int PWD_SCREEN_MODE_BACKGROUND = 2;
    public static int PWD_SCREEN_MODE_CANCEL_ONLY = 3;
    public static int PWD_SCREEN_MODE_FORCE = 1;
    /**
     * Has no initializer, so Java gives it the int default of 0. That keeps it distinct from the
     * other three modes.
     */
    public static int PWD_SCREEN_MODE_FREE;
    public static String PWD_SCREEN_MODE_KEY = "PWD_SCREEN_MODE_KEY";
    public static String SHOW_CHAT_LIST_FLAG = "show_chat_list";
  }
  
  /**
   * Preference file name plus keys within it. MXKIT_SHARE_PREFERENCE_UNIQUE_IDENTIFIER_DEFAULT and
   * MXKIT_SHARE_PREFERENCE_UNIQUE_IDENTIFIER_KEY hold different strings, so swapping them would
   * read or write a different entry.
   */
  public static final class MXSharePreferenceKey
  {
    public static final String MXKIT_SHARE_PREFERENCE_NAME = "MX_SHARE_PREFERENCE_COMMON";
    public static final String MXKIT_SHARE_PREFERENCE_OCU_IMAGE_LIST = "mx_ocu_image_list";
    public static final String MXKIT_SHARE_PREFERENCE_UNIQUE_IDENTIFIER_DEFAULT = "NO_UNIQUE_IDENTIFIER";
    public static final String MXKIT_SHARE_PREFERENCE_UNIQUE_IDENTIFIER_KEY = "UNIQUE_IDENTIFIER";
    public static final String MXKIT_SYNC_SERVER_TIME = "SYNC_SERVER_TIME";
  }
  
  /**
   * Intent extra keys. This is the only nested group not declared final, so it can be subclassed.
   * The values must be used verbatim, including their spelling, because extras are looked up by
   * exact string.
   */
  public static class IntentKey
  {
    public static final String EXTRA_NEW_MESSAGE_ADDRESS_FROM = "extra_new_message_from";
    public static final String INTENT_TAB_MENU_INFO = "INTENT_TAB_MENU_INFO";
    public static final String MXKIT_CONTACT_CUSTOM_CONTAIN_COMMON = "mxkit_contact_custom_cotain_common";
    public static final String MXKIT_CONTACT_CUSTOM_DEPAET = "mxkit_contact_custom_depart";
    public static final String MXKIT_CONTACT_CUSTOM_DEPART_ID = "mxkit_contact_custom_depart_id";
    public static final String MXKIT_CONTACT_DEPART_ID = "mxkit_contact_depart_id";
    public static final String MXKIT_CONTACT_DEPART_SELECTABLE = "mxkit_contact_depart_selectable";
    public static final String MXKIT_CONTACT_HAD_SELECTED = "mxkit_contact_had_selected";
    public static final String MXKIT_CONTACT_ISALLDEPT = "mxkit_contact_isAllDept";
    public static final String MXKIT_CONTACT_JUDGE_PERMISSION = "mxkit_contact_judge_permission";
    public static final String MXKIT_CONTACT_MODEL = "mxkit_contact_model";
    public static final String MXKIT_CONTACT_NEED_SEARCH = "mxkit_contact_need_search";
    public static final String MXKIT_CONTACT_PARAMS = "mxkit_contact_params";
    public static final String MXKIT_CONTACT_PERSON_INFO = "mxkit_contact_person_info";
    public static final String MXKIT_FROM_SECRET_CHAT = "mxkit_from_secret_chat";
    public static final String MXKIT_JS_RECOARD_QUALIY = "js_record_quality";
    public static final String MXKIT_LAUNCH_REMOTE_WEB_APP = "launch_remote_web_app";
    public static final String MXKIT_OUTSIDE_PUSH_MESSAGE_BODY_KEY = "outside_push_message_body_key";
    public static final String MXKIT_OUTSIDE_PUSH_MESSAGE_KEY = "outside_push_message_key";
    public static final String MXKIT_PC_LOGIN_STATUS = "mxkit_pc_login_status";
    public static final String MXKIT_PLUGIN_MESSAGE = "MXKIT_PLUGIN_MESSAGE";
    public static final String MXKIT_SHARE_GRAPH = "MXKIT_WEB_SHARE_GRAPH";
    public static final String MXKIT_WEB_APP_LAUNCH_HOME_PATH = "MXKIT_WEB_APP_LAUNCH_HOME_PATH";
    public static final String MXKIT_WEB_APP_LAUNCH_NAME = "MXKIT_WEB_APP_LAUNCH_NAME";
    public static final String MXKIT_WEB_IS_POPUP = "MXKIT_WEB_IS_POPUP";
    public static final String MXKIT_WEB_IS_SHOW_CACHE_IF_NET_ERROR = "MXKIT_WEB_IS_SHOW_CACHE_IF_NET_ERROR";
    public static final String MXKIT_WEB_LAUNCH_EXT_PARAMS = "MXKIT_WEB_LAUNCH_EXT_PARAMS";
    public static final String MXKIT_WEB_LAUNCH_LOCAL_H5_PARAMS = "MXKIT_WEB_LAUNCH_LOCAL_H5_PARAMS";
    /**
     * Unlike its neighbours, this value begins with a slash. Any code matching it must include
     * that leading character.
     */
    public static final String MXKIT_WEB_LAUNCH_OWA_FLAG = "/mx_owa_url";
    public static final String MXKIT_WEB_LAUNCH_PLUGIN_CONFIG = "MXKIT_WEB_LAUNCH_PLUGIN_CONFIG";
    public static final String MXKIT_WEB_LAUNCH_TITLE = "MXKIT_WEB_LAUNCH_TITLE";
    public static final String MXKIT_WEB_LAUNCH_URL = "MXKIT_WEB_LAUNCH_URL";
    /**
     * The value reads LAUNCH_CUSTOM_TITLE_FLAG although the constant name says VIEW, so the stored
     * extra key follows the value.
     */
    public static final String MXKIT_WEB_VIEW_CUSTOM_TITLE_FLAG = "MXKIT_WEB_LAUNCH_CUSTOM_TITLE_FLAG";
    public static final String MX_ACTIVITY_START_ANIM = "activity_start_anim";
    public static final String MX_CONVERSAION_SHOW_DETAIL_MSG = "mx_conversation_show_detail_msg";
    public static final String MX_CONVERSAION_SHOW_LEFT_UNREAD_COUNT = "conversation_show_left_unread_count";
    public static final String MX_CONVERSATION_FROM_DOCVIEW = "from_docview";
    public static final String MX_CONVERSATION_ID = "conversation_id";
    public static final String MX_CONVERSATION_ID_START_PAN = "conversation_id_to_start_pan";
    public static final String MX_CONVERSATION_MESSAGE_ADD_ATTACHMENT = "conversation_message_add_attachment";
    public static final String MX_CONVERSATION_MESSAGE_ADD_BODYTEXT = "conversation_message_add_body_text";
    public static final String MX_INTENT_ACTION_SAVE_TO_PAN = "save_to_pan";
    public static final String MX_JS_OPEN_PAN = "js_open_pan";
    public static final String MX_JS_START_LOCATION = "start_location_from_js";
    public static final String MX_PAN_CONVERSATION_FILE_ID = "pan_file_id";
    public static final String SELECT_USER_TITLE = "select_user_title";
    public static final String SHOW_CURRENT_CHAT_ID = "chat_id";
    public static final String SHOW_CURRENT_GROUP_WORK_CIRCLE = "group_id";
  }
  
  /**
   * Origin tokens for files. The email token equals ChatType's email value, so the string alone
   * does not show which group it came from.
   */
  public static final class FileOrigin
  {
    public static final String MXKIT_FILE_ORIGIN_CIRCLE = "circle";
    public static final String MXKIT_FILE_ORIGIN_CONVERSATION = "conversation";
    public static final String MXKIT_FILE_ORIGIN_EMAIL = "email";
  }
  
  /**
   * Plugin folder names. Each one pairs with the PluginType constant that has the same suffix, for
   * example WEEX maps to "bundlejs" here and to "weex" there. The pairing is by name suffix only.
   */
  public static final class PluginFolder
  {
    public static final String MXKIT_APPSTORE_PLUGIN_FOLDER_APICLOUD = "widget";
    public static final String MXKIT_APPSTORE_PLUGIN_FOLDER_LOCAL_WEB = "www";
    public static final String MXKIT_APPSTORE_PLUGIN_FOLDER_NATIVE = "android";
    public static final String MXKIT_APPSTORE_PLUGIN_FOLDER_WEEX = "bundlejs";
  }
  
  /**
   * Plugin type strings, case-sensitive as written. "APICloud" uses mixed case while the others
   * are lowercase.
   */
  public static final class PluginType
  {
    public static final String MXKIT_APPSTORE_PLUGIN_TYPE_APICLOUD = "APICloud";
    public static final String MXKIT_APPSTORE_PLUGIN_TYPE_LOCAL_WEB = "html5";
    public static final String MXKIT_APPSTORE_PLUGIN_TYPE_NATIVE = "native";
    public static final String MXKIT_APPSTORE_PLUGIN_TYPE_WEEX = "weex";
  }
  
  /**
   * Share intent strings under three prefixes: the share actions, data extras under
   * action.data.share, and share extras for app, conversation and file ids.
   */
  public static final class Share
  {
    public static final String MXKIT_INTENT_ACTION_DATA_SHARE_DESCRIPTION = "com.welbefen.intent.action.data.share.DESCRIPTION";
    public static final String MXKIT_INTENT_ACTION_DATA_SHARE_THUMBNAIL_URL = "com.welbefen.intent.action.data.share.THUMBNAIL_URL";
    public static final String MXKIT_INTENT_ACTION_DATA_SHARE_TITLE = "com.welbefen.intent.action.data.share.TITLE";
    public static final String MXKIT_INTENT_ACTION_DATA_SHARE_URL = "com.welbefen.intent.action.data.share.URL";
    public static final String MXKIT_INTENT_ACTION_SHARE = "com.welbefen.intent.action.SHARE";
    public static final String MXKIT_INTENT_ACTION_SHARE_CHAT = "com.welbefen.intent.action.share.CHAT";
    public static final String MXKIT_INTENT_ACTION_SHARE_CIRCLE = "com.welbefen.intent.action.share.CIRCLE";
    public static final String MXKIT_INTENT_SHARE_APP_ID = "com.welbefen.intent.share.APP_ID";
    public static final String MXKIT_INTENT_SHARE_APP_NAME = "com.welbefen.intent.share.APP_NAME";
    public static final String MXKIT_INTENT_SHARE_CONVERSATION_ID = "com.welbefen.intent.share.CONVERSATION_ID";
    public static final String MXKIT_INTENT_SHARE_FILE_ID = "com.welbefen.intent.share.FILE_ID";
  }
}
