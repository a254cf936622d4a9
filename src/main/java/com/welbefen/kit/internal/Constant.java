/*
 * Gathers app-wide constants: menu ids, font sizes, web-view option keys and bit flags, MQTT push
 * strings, intent action and extra keys, request codes and preset Glide RequestOptions. Most
 * members are compile-time constants, inlined into every class that reads them. Some are plain
 * mutable statics that any code can read or reassign: the font sizes, MQTT status codes,
 * image-engine limits, the background flag and activity counter, and the RequestOptions. Class
 * initialization also calls ConversationCacheUtil to fill MX_PHOTO_EDIT_PATH, so the first read of
 * a non-constant member runs that call.
 */
package com.welbefen.kit.internal;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.im.util.ConversationCacheUtil;

public class Constant {

    /**
     * Group ids and item ids are separate namespaces, so CIRCLE_GROUP_ID_CONTENT and
     * CIRCLE_ITEM_COPY can both be 0; 0 is also the value of android.view.Menu.NONE.
     */
    public static final class Menu{
        public static final int CIRCLE_GROUP_ID_CONTENT = 0;
        public static final int CIRCLE_ITEM_COPY = 0;
        public static final int CIRCLE_ITEM_DELETE = 1;
    }

    /**
     * The sizes are not final, so they are read at each use rather than inlined, and reassigning
     * one changes what every later reader gets; no unit is given here.
     */
    public final static class FontSize{
        public static int textSizeSmall = 38;
        public static int textSizeBase = 48;
        public static int textSizeLarger = 52;
        public static int textSizeBig = 62;
        public static int textSizeLargest = 57;
        public static int textSizeBigX = 67;
    }

    public final static class WebViewControll {

        /**
         * String keys for looking up web-view options; the int fields are bit flags.
         */
        public static final String WEB_VIEW_CONTROLLER_KEY = "mxControl";
        public static final String WEB_VIEW_ZOOM = "enableZoom";
        /**
         * Header, footer and toolbar take bits 1, 2 and 4, so they combine with |: header plus
         * toolbar is 1 | 4 = 5, and (flags & WEB_VIEW_FOOTER) != 0 tests the footer bit.
         */
        public static final int WEB_VIEW_HEADER = 0x1;
        public static final int WEB_VIEW_FOOTER = 0x1 << 1;
        public static final String WEB_VIEW_INJECTED_FOLDER = "injected";
        public static final String WEB_VIEW_INJECTED_KEY = "mxInjected";
        public static final String WEB_VIEW_LAYOUT_KEY = "mxLayout";
        public static final String WEB_VIEW_POPU_COLOR = "popUpMenuBgColor";
        public static final double COLORDARKPERCENT = 0.8;
        public static final double COLORWHITEPERCENT = 0.4;
        public static final int WEB_VIEW_HEADER_TOOLBAR = 0x1 << 2;
        public static final String WEB_VIEW_NAV_COLOR = "navBarColor";
        public static final String WEB_VIEW_WATERMARK = "watermark";
        /**
         * Equals WEB_VIEW_HEADER, so a bit test alone cannot tell the two apart; the meaning
         * depends on which value it is tested against.
         */
        public static final int WEB_VIEW_SAVE_PASSWORD = 0x1;
        public static final String WEB_VIEW_AUTO_ORIENTATION = "autoScreenOrientation";

    }

    /**
     * These String literals are compile-time constants, copied into each class that uses them, so
     * changing one needs every user recompiled.
     */
    public static final String MQTT_PUSH_DATA_ACTION = "action";
    //上下线行为
    public static final String MQTT_PUSH_DATA_ONLINE_FEEDBACK = "online";
    public static final String MQTT_PUSH_DATA_OFFLINE_FEEDBACK = "offline";
    //是否重置token行为
    public static final String MQTT_PUSH_DATA_RESET_TOKEN = "reset_token";
    public static final String MQTT_PUSH_DATA_RESPONSE = "response";

    //APP
    public static final String MQTT_PUSH_DATA_APPSTORE = "app_store";

    //会话中的消息行为及其内部字段
    public static final String MQTT_PUSH_DATA_CONVERSATION_MESSAGE = "private_message";
    public static final String MQTT_PUSH_DATA_CONVERSATION_MESSAGE_FEEDBACK = "receipt";//消息回执行为

    //远程信号同步请求
    public static final String MQTT_PUSH_DATA_SYSTEMSYNC = "sync";
    public static final String MQTT_PUSH_DATA_SYSTEMSYNC_TARGET_NETWORK_SIGNAL = "network_sync_signal";//network 网络信号通知
    public static final String MQTT_PUSH_DATA_SYSTEMSYNC_TARGET_CONVERSATION = "conversation";//conversation 会话信号同步
    public static final String MQTT_PUSH_DATA_SYSTEMSYNC_TARGET_CURRENTUSER = "current_user";//currenUser信号同步
    public static final String MQTT_PUSH_DATA_SYSTEMSYNC_TARGET_USER = "user";//通讯录同步
    public static final String MQTT_PUSH_DATA_SYSTEMSYNC_TARGET_GROUPS = "group";
    public static final String MQTT_PUSH_DATA_SYSTEMSYNC_TARGET_MESSAGE = "message";//消息同步
    public static final String MQTT_PUSH_DATA_SYSTEMSYNC_TARGET_APPINFOS = "app_sync_signal";//应用同步
    public static final String MQTT_PUSH_DATA_SYSTEMSYNC_TARGET_OCUINFOS = "ocu_sync_signal";//ocu 同步
    public static final String MQTT_PUSH_DATA_SYSTEMSYNC_TARGET_TUNNEL_WHITE_LIST="tunnel_white_list_sync_signal";//Ssl双向认证白名单更新
    public static final String MQTT_PUSH_DATA_SYSTEMSYNC_TARGET_ONLINE_STATUS = "online_status";
    public static final String MQTT_PUSH_DATA_SYSTEMSYNC_TARGET_ADD_FRIEND_SIGNAL = "add_friend_signal";
    public final static String MQTT_PUSH_DATA_MASTER_CLEAR = "master_clear";
    public final static String MQTT_PUSH_DATA_NOTIFICATION = "notification";
    public final static String MQTT_PUSH_DATA_SYSTEMCLEAR_TARGET_DEVICE = "device";
    public final static String MQTT_PUSH_DATA_OUTSIDE = "push";
    public final static String MQTT_PUSH_DATA_REVOKE_MESSAGE = "revoke_message";//撤回
    
    /**
     * Action strings here and below carry the package prefix, which keeps them apart from actions
     * other apps define.
     */
    public static final String MX_WEAKUP_ALARM = "com.welbefen.kit.weakup.alarm";

    /**
     * Codes are not contiguous, since 3 and 4 are unused. They are not final either, so they are
     * read at run time and a reassignment changes what later comparisons match.
     */
    public static final class LastMqttStatus {
        public static int CONNECTED = 1;
        public static int LOST = 2;
        public static int BLANK = 7;
        public static int SUBSCRIBE_FAIL = 5;
        public static int SUBSCRIBEED = 6;
        public static int CLOSE_FAIL = 8;
        public static int CONNECT_FAIL = 9;
        public static int CONNECT_ING = 10;
    }

    public final static String MXKIT_PUSH_LAUNCH = "com.welbefen.kit.push.c.service.launch";
    public final static String MXKIT_PUSH_LAUNCH_ALARM = "com.welbefen.kit.push.service.launch.alarm";


    /**
     * Six origins numbered 1 to 6, each distinct.
     */
    public final static int DOWNFILE_ORIGIN_CONVERSATION_MULTI = 1;
    public final static int DOWNFILE_ORIGIN_CONVERSATION_PRIVATE = 2;
    public final static int DOWNFILE_ORIGIN_CONVERSATION_OCU = 3;
    public final static int DOWNFILE_ORIGIN_CIRCLE = 4;
    public final static int DOWNFILE_ORIGIN_LINK = 5;
    public final static int DOWNFILE_ORIGIN_MAIL = 6;

    /**
     * 2 * 1024 * 1024 evaluates to 2097152; this value, the quality of 100 and the 5 core threads
     * are not final, so any code can change them before they are read.
     */
    public static int IMAGE_ENGINE_FREQ_LIMITED_MEMECACHE = 2 * 1024 * 1024;
    public static int IMAGE_ENGINE_COMPRESS_QUALITY = 100;
    public static int IMAGE_ENGINE_CORETHREAD = 5;

    public static final int MX_DOMAIN = 1;

    public static final int ATTACHMENTS_MAX_SIZE = 9;
    /**
     * The hundreds digit separates the to-network codes (1xx) from the from-network codes (2xx).
     * The last digit separates enabled (0) from time out (1).
     */
    public static final int CHAT_VIDEO_STATUS_TO_NETWORK_ENABLED = 100;
    public static final int CHAT_VIDEO_STATUS_TO_NETWORK_TIME_OUT = 101;
    public static final int CHAT_VIDEO_STATUS_FROM_NETWORK_ENABLED = 200;
    public static final int CHAT_VIDEO_STATUS_FROM_NETWORK_TIME_OUT = 201;
    /**
     * Action strings built from the same package prefix, so each differs from the others only in
     * its last segments.
     */
    public final static String ACTION_REFRESH_APPINFOS = "com.welbefen.refresh.appinfos";
    public final static String ACTION_REFRESH_OCUINFOS = "com.welbefen.refresh.ocuinfos";
    public final static String ACTION_REFRESH_CONTACTS = "com.welbefen.refresh.contact";

    public static final String ACTION_REFRESH_NETWORK_STATUS = "com.welbefen.action.network.status";

    public static final String ACTION_REFRESH_MESSAGE = "com.welbefen.action.message.refresh";

    public static final String ACTION_REFRESH_MAIL_THREAD = "com.welbefen.action.mailthread.refresh";
    public static final String ACTION_REFRESH_MAIL_THREAD_LIST = "com.welbefen.action.mailthread.list.refresh";
    public static final String ACTION_UPDATE_MESSAGE = "com.welbefen.action.message.update";

    public final static String COMMON_ENCRYPT_IV = "a6s2qm4rfq9o5uh7";
    public final static String VERIFY_REAL_CHK_KEY = "chk_key";

    public static final String SYSTEM_START_TYPE_APP2APP = "is_start_type_app2app";
    public static final String SYSTEM_APP2APP_CONFIRM_AFTER_SHARE = "app2app_confirm_after_share";
    public static final String SYSTEM_APP2APP_TYPE = "app2app_data_type";

    public static final String CALL_RING_OFF = "call_ring_off";


    public static final String DOWN_LOAD_FILE_TYPE = "mail";



    /**
     * The codes run 0 to 9 without gaps, each distinct.
     */
    public final static int SYSTEM_APP2APP_TYPE_SHARE_TEXT = 0;
    public final static int SYSTEM_APP2APP_TYPE_SHARE_SINGLE_IMAGE = 1;
    public final static int SYSTEM_APP2APP_TYPE_SHARE_MULTI_IMAGE = 2;
    public final static int SYSTEM_APP2APP_TYPE_MAILTO = 3;
    public final static int SYSTEM_APP2APP_TYPE_SHARE_GRAPH = 4;
    public final static int SYSTEM_APP2APP_TYPE_MESSAGE_FORWARD = 5;
    public final static int SYSTEM_APP2APP_TYPE_PLUGIN_MESSAGE = 6;
    public final static int SYSTEM_APP2APP_TYPE_SHARE_FILE = 7;
    public final static int SYSTEM_APP2APP_TYPE_SHARE_MULTI_FILE = 8;
    public final static int SYSTEM_APP2APP_TYPE_SHARE_OCU_CARD = 9;

    /**
     * A path starting with "/" with no scheme or host, so it has to be joined to a base address
     * before use.
     */
    public final static String APP_HELP_URL = "/html/help.html";
    public static final int MESSAGE_IF_UPDATE = 1;
    public static final int MESSAGE_REPLY_UPDATE = 2;

    public static final String CONTACT_DATA_KEY = "contact_peoples";


    /**
     * Plain static fields, neither final nor volatile, so a write on one thread is not guaranteed
     * to be seen by another; they start as false and 0.
     */
    public static boolean isAppBackground;
    public static int activeActivityCount = 0;

    public static final String LOCATION_TITLE = "amap_location_title";
    public static final String LOCATION_SMALL_TITLE = "amap_location_small_title";
    public static final String LOCATION_IMAGE = "amap_location_image";
    public static final String LOCATION_LATITUDE = "amap_location_latitude";
    public static final String LOCATION_LONGITUDE = "amap_location_longitude";

    public static final String MX_ISORIGIN = "isorigin";


    public static final String IS_MULTI_SELECT_VIDEO = "is_multi_select";
    public static final String SELECT_VIDEO_ITEM_ID = "select_video_item_id";


    /**
     * Bits 1, 2 and 4 combine with |: dial plus mail is 0x01 | 0x04 = 5, and (mask &
     * PERSON_OPERATION_PERMISSION_IM) != 0 tests the second.
     */
    public static final int PERSON_OPERATION_PERMISSION_DIAL = 0x01;
    public static final int PERSON_OPERATION_PERMISSION_IM = 0x02;
    public static final int PERSON_OPERATION_PERMISSION_MAIL = 0x04;

    public static final String MX_EDIT_IMAGE = "image_edit";
    public static final String MX_RECENT_IMAGE = "recent_image";
    public static final String MX_EDIT_IMAGE_IMAGEID = "image_edit_id";
    public static final String MX_PHOTO_ADDTEXT_ITEM = "photo_addtext_item";
    public static final String MX_PHOTO_TEMP_EDITPATH = "photoedit_path";
    public static final String MX_PHOTO_EDIT_IMAGENAME = "edittemp";

    public static final String SAFE_DEPOSIT_BOX_RANDOM_CODE = "randomcode";
    public static final String CAMERA_FILE_JS_ENCRYPT_PATH = "CameraCache";

    /**
     * Twelve values; inserting one in the middle shifts the ordinal() of every value after it,
     * which matters to any code that stores or compares ordinals.
     */
    public enum ShareAppInfo_Type {
        SHARETO_FRIENDS, SHARETO_CIRCLE, SHARETO_WX, SHARETO_WXCIRCLE, SHARETO_WB, SHARETO_QQ, SHARETO_QQZONE, COPY_LINK, COLLECTION_LINK, OPEN_IN_BROWSER, ADJUST_FONTSIZE, CUSTOM_TYPE
    }

    public static final String CONVERSATION_ID = "conversation_id";
    public static final String CONVERSATION = "conversation";
    public static final int NEW_MESSAGE_REQUEST = 0;
    public static final String ACTION_UPDATE_CONVERSATION = "com.welbefen.action.conversation.update";
    public static final String ACTION_FINISH_CONVERSATION = "com.welbefen.action.conversation.finish";
    public static final int FAKE_MAIL_CONVERSATION_ID = -9991;
    //secret chat feature
    public static final int SECRET_CONVERSATION_MESSAGE_DESTROY_TIME_DEFAULT = 30 * 1000;


    /**
     * Codes for capture, pick and play requests. ADD_PERSON, SAVE_TEXT and
     * CHOOSE_FILE_FROM_CLOUD_DRIVE all equal 20, so code that branches on the number sees one
     * value for all three.
     */
    public static final int AUDIO_CAPTURE = 6;
    public static final int IMAGE_CAPTURE = 2;
    public static final int VIDEO_CAPTURE = 4;
    public static final int IMAGE_PIC = 3;
    public static final int VIDEO_PIC = 5;
    public static final int AUDIO_PIC = 7;
    public static final int ATTACH_PIC = 8;
    public static final int ADD_AT = 9;
    public static final int REQUEST_CODE_CONTACT = 10;
    public static final int ADD_TOPIC = 14;
    public static final int VIDEO_PLAY = 12;
    public static final int IMG_SCREEN_SHOT = 18;

    public static final int AUDIO_PLAY = 13;
    public static final int ADD_PERSON = 20;
    public static final int SAVE_TEXT = 20;
    public static final int IMAGE_PIC_GALLERY = 11;
    public static final int File_PICKER = 15;
    public static final int File_PICKER_MEDIA_LIBRARY = 16;
    public static final int CHOOSE_FILE_FROM_CLOUD_DRIVE = 20;
    public static final int File_PICKER_CAMERA = 17;
    public static final int File_PICKER_FOR_DOCVIEW = 19;

    public static final int DOWNLOAD_FILE_NOTIFICATION_ID = 998876;

    public final static int MESSAGE_SHARE = 3;

    /**
     * Six consecutive codes, 18881 to 18886, far above the small codes above, so they do not
     * overlap them.
     */
    public static final int REQUEST_SELECT_USER_FOR_THIRDPART_SINGLE = 18881;
    public static final int REQUEST_SELECT_USER_FOR_THIRDPART_MULTI = 18882;
    public static final int REQUEST_SELECT_USER_FOR_NATIVE = 18883;
    public static final int REQUEST_SELECT_LOCAL_USER = 18884;
    public static final int REQUEST_SELECT_ONLY_DEPARTMENT_SINGLE = 18885;
    public static final int REQUEST_SELECT_ONLY_DEPARTMENT_MULTI = 18886;

    public static final String kTrackingId = "UA-00000000-0";

    /**
     * Memory caching stays on, and DiskCacheStrategy.RESOURCE stores the decoded, transformed
     * image on disk. The same default avatar drawable shows while loading and on error. Like every
     * RequestOptions field here, it is public, non-final and shared by reference.
     */
    public static RequestOptions AVATAR_OPTIONS = new RequestOptions().skipMemoryCache(false)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .error(R.drawable.mx_default_icon_avatar)
            .placeholder(R.drawable.mx_default_icon_avatar);

    public static RequestOptions AVATAR_SHARE_OPTIONS = new RequestOptions().skipMemoryCache(false)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .error(R.drawable.mx_bg_link_avatar)
            .placeholder(R.drawable.mx_bg_link_avatar);

    public static RequestOptions PIC_MESSAGE_OPTIONS = new RequestOptions().skipMemoryCache(false)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE);

    public static RequestOptions DEFAULT_IMAGE_OPTIONS = new RequestOptions().skipMemoryCache(false)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE);

    /**
     * skipMemoryCache(true) leaves these images out of the memory cache, while RESOURCE still
     * keeps them on disk, so repeat loads come from disk.
     */
    public static RequestOptions ARTICLE_BIG_OPTIONS = new RequestOptions().skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE);

    public static RequestOptions ARTICLE_SMALL_OPTIONS = new RequestOptions().skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE);

    /**
     * DATA stores the original source bytes rather than the transformed result. PREFER_RGB_565
     * asks for 2 bytes per pixel instead of 4, and the library may still decode images with
     * transparency at full depth.
     */
    public static RequestOptions GALLERY_OPTIONS = new RequestOptions()
            .placeholder(R.drawable.mx_image_placeholder)
            .skipMemoryCache(false)
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .format(DecodeFormat.PREFER_RGB_565);

    public static RequestOptions GALLERY_GROUP_OPTIONS = new RequestOptions()
            .placeholder(R.drawable.mx_image_placeholder)
            .skipMemoryCache(false)
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .format(DecodeFormat.PREFER_RGB_565);

    public static RequestOptions GRAPH_IMAGE_OPTION = new RequestOptions()
            .skipMemoryCache(false)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .format(DecodeFormat.PREFER_RGB_565)
            .error(R.drawable.mx_image_placeholder)
            .placeholder(R.drawable.mx_image_placeholder);

    public static RequestOptions CONVERSATION_IMAGE_OPTION = new RequestOptions()
            .skipMemoryCache(false)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .error(R.drawable.mx_image_placeholder)
            .placeholder(R.drawable.mx_image_placeholder);

    /**
     * File thumbnails show the attachment icon while loading and when loading fails.
     */
    public static RequestOptions THUMBNAIL_FILE = new RequestOptions()
            .skipMemoryCache(false)
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .format(DecodeFormat.PREFER_RGB_565)
            .error(R.drawable.mx_default_icon_attach)
            .placeholder(R.drawable.mx_default_icon_attach);

    /**
     * Refers to the same object as ImageLoader.CACHE_NONE, not a copy.
     */
    public static RequestOptions NO_CACHE_OPTIONS = ImageLoader.CACHE_NONE;

    /**
     * static final but not a compile-time constant, so it is computed once during class
     * initialization. An exception thrown by the ConversationCacheUtil call fails that
     * initialization with ExceptionInInitializerError.
     */
    public static final String MX_PHOTO_EDIT_PATH = ConversationCacheUtil.getConversationPictureTemp();

}
