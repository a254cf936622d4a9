package com.welbefen.kit.plugin.web.common;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.welbefen.kit.MXConstants;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.MXHttpRequestInfo;
import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.MXRequestCallBack;
import com.welbefen.kit.api.internal.MXInternalService;
import com.welbefen.kit.internal.common.GalleryActivity;
import com.welbefen.kit.internal.common.ImageDetailsActivity;
import com.welbefen.kit.internal.common.assist.FileDownloadHelper;
import com.welbefen.kit.internal.common.assist.FileViewTool;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.ImageUrl;
import com.welbefen.kit.internal.common.bean.LocalResource;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserToken;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.manager.AudioMediaManager;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.FileType;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.common.util.ImageUtil;
import com.welbefen.kit.internal.common.util.Luban.Luban;
import com.welbefen.kit.internal.common.util.Luban.OnCompressListener;
import com.welbefen.kit.internal.common.util.MXBase64Util;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.contact.ContactDetailPublicActivity;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.internal.core.PushConnectService;
import com.welbefen.kit.internal.core.PushDataHandleService;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.FileDBService;
import com.welbefen.kit.internal.core.service.PanService;
import com.welbefen.kit.internal.core.service.WBMessageService;
import com.welbefen.kit.internal.core.service.WBUserService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.filepicker.FilePickerActivity;
import com.welbefen.kit.internal.filepicker.FilePickerParcelObject;
import com.welbefen.kit.internal.im.ConversationMessageCameraActivity;
import com.welbefen.kit.internal.im.ConversationMessageRecordPreviewActivity;
import com.welbefen.kit.internal.im.assist.ConversationMessageVoiceHelper;
import com.welbefen.kit.internal.im.util.ConversationCacheUtil;
import com.welbefen.kit.internal.im.util.ConversationSmileyConversionUtil;
import com.welbefen.kit.internal.pan.PanUploadQueue;
import com.welbefen.kit.internal.pan.activity.PanMainActivity;
import com.welbefen.kit.internal.pan.db.PanStoreContract;
import com.welbefen.kit.internal.pan.inter.PanUploadFileFinishListener;
import com.welbefen.kit.internal.pan.object.PanUploadFinishInfo;
import com.welbefen.kit.internal.pan.object.SavePanFileInfo;
import com.welbefen.kit.internal.qr.CaptureActivity;
import com.welbefen.kit.internal.upload.HttpFileUploader;
import com.welbefen.kit.internal.upload.UploadFileWrapper;
import com.welbefen.kit.mail.k9.mail.internet.MimeUtility;
import com.welbefen.kit.plugin.api.common.CommonApi;
import com.welbefen.kit.runtimepermission.PermissionListener;
import com.welbefen.kit.runtimepermission.PermissionRequest;
import com.welbefen.kit.ui.appcenter.AppCenterManager;
import com.welbefen.kit.ui.appcenter.internal.AppcenterUtils;
import com.welbefen.kit.ui.web.WebManager;
import com.welbefen.kit.ui.widget.FullScreenProgressDialog;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.utils.ResourceUtil;
import com.welbefen.kit.utils.logutils.LogConfigurator;
import com.welbefen.kit.utils.logutils.LogUploader;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single instance keeps selection, recording and upload state in instance fields between calls,
 * so a later action can rely on data an earlier action registered, such as a local id that
 * uploadImage resolves.
 */
public class MXCommon extends CordovaPlugin {

    public final static String      localResSchem      = "mxlocalresources";

    public final static String      localResSchemPub   = "mxLocalResources";

    /**
     * Scheme for resources bundled inside an installed app. remapUri hands these URLs to
     * convertLocalNativeUrl, which resolves the app name to its www directory on disk.
     */
    public final static String      localAppSchem      = "mxResource";

    /**
     * Source-type strings sent by the page in chooseImage/chooseFile. useFrontCamera compares the
     * source array against these two values.
     */
    private static final String     BACKGROUND_CAMERA  = "camera";

    private static final String     FRONT_CAMERA       = "front_camera";

    /**
     * Action name that execute routes to convertRichText.
     */
    private static final String     API_CONVERT_RICH_TEXT = "convertRichText";

    /**
     * Action name that execute routes to downloadWithParams.
     */
    private static final String     API_DOWNLOAD_WITH_PARAMS = "downloadWithParams";

    /**
     * Full-screen upload progress dialog. upload creates it on the UI thread only when
     * showProgress was requested; the fail, complete and cancel paths dismiss it, each after
     * checking it is non-null.
     */
    private FullScreenProgressDialog progressDialog;

    /**
     * Temporary capture target made by ready() just before the camera intent starts. It is read
     * back in onActivityResult for request codes 7 and 16, and it is null when external storage
     * was not mounted.
     */
    File                            targetFile         = null;

    /**
     * Maps an encoded local id to the absolute file path. Filled whenever a resource is
     * registered; getLocalUrlByLocalId and remapUri read it, and a miss makes the lookup fall back
     * to decoding the id.
     */
    HashMap<String, String>         mediaMap           = new HashMap<String, String>();

    /**
     * Maps an absolute path to its LocalResource metadata. The upload branches call
     * localResMap.get(path).getContentType() without a null check, so the path must first have
     * been registered by a selection or recording in this same plugin instance.
     */
    HashMap<String, LocalResource>  localResMap        = new HashMap<String, LocalResource>();

    /**
     * Per-path byte counts added into the total that the upload branches compare with the
     * configured limit on a non-Wi-Fi connection. A path with no entry adds nothing, so a total
     * made only of such paths stays 0.
     */
    HashMap<String, Long>           limitUploadSizeMap = new HashMap<String, Long>();

    /**
     * Created once, on the first execute call. It holds the callback of whichever action last
     * called setAsyncCallbackContext.
     */
    private OnImageSelectListener   onImageSelectListener;

    /**
     * Recorder used by startRecord/stopRecord; it chooses the file name under audioParentPath.
     */
    private ConversationMessageVoiceHelper     mRecordHelper = new ConversationMessageVoiceHelper();

    /**
     * Directory for recordings, computed once when the plugin is constructed. The trailing
     * separator lets the helper append a bare file name.
     */
    private String                  audioParentPath    = ConversationCacheUtil.getConversationVoiceTemp() + File.separator;

    /**
     * Reused by every stopRecord call. Its localIds/localUrls keys are overwritten each time, so
     * only the latest recording is reported.
     */
    private JSONObject              audioUrlObj        = new JSONObject();

    /**
     * Replaced with a new array on each successful stopRecord, so it always holds exactly the last
     * recording's public id.
     */
    private JSONArray               audioUrlArray      = null;

    /**
     * Path of the recording started by the latest startRecord. stopRecord returns early when it is
     * null or empty.
     */
    private String                  currentRecordPath  = null;

    /**
     * Path last passed to playVoice. pauseVoice and stopVoice act only when their resolved path
     * equals this, so a request for a different clip is ignored.
     */
    private String                  currentPlayPath    = null;

    /**
     * Static, so it is shared by every plugin instance. It maps a "saveFile2Cloud-<callback hash>"
     * key to the number of finish events still expected for that request;
     * Save2CloudUploadFinishListener decrements it.
     */
    private static Map<String, Integer> save2CloudRequest = new HashMap<String, Integer>();

    /**
     * Updated from the onPageStarted message. copyLink and openBrowser act on this URL rather than
     * on any argument.
     */
    private String                  currentUrl;

    /**
     * Set by each chooseImage/chooseFile call. When true, onActivityResult sends captured or
     * gallery images through Luban compression and reports them via onFileSelect instead of
     * onImageSelect.
     */
    private Boolean                 chooseFile         = false;

    /**
     * Size limit taken from chooseFile's third argument. It is divided by 1024 before it reaches
     * Luban (2097152 becomes 2048), and 0 means no compression. It is only assigned when that
     * argument is present, so otherwise it keeps the value from an earlier call.
     */
    private int                     maxSize            = 0;

    /**
     * Collects, for a mixed upload, the attachments that need no upload plus those that finished
     * uploading. uploadMixSourceTypeComplete reports and then clears it.
     */
    private List<UploadFileWrapper> finalAttachments   = new ArrayList<UploadFileWrapper>();

    private String                  encryptImageOutPath = null;

    /**
     * Set by uploadLog and read again inside its completion callback to delete the zip, so a
     * second uploadLog started before the first finishes would replace the path.
     */
    String                          zipFileFullPath    = "";

    /**
     * Request code for the video-capture activity; onActivityResult matches it in its last case.
     */
    public static final int         INTENT_KEY_SELECT_VIDEO   = 202;


    /**
     * Returns true for every handled action except a few paths (forbidden viewPersonInfo, bad
     * chooseImage sources, getVersionInfo, h5Log, openUrlPage, openSharedOcu), which reach a false
     * return. Most branches reply later through callbackContext from another thread or activity,
     * so the return value only says whether the action was accepted.
     */
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (TextUtils.isEmpty(action)) {
            return false;
        }
        // Built lazily and shared by all picker-style actions. asyncCallbackContext is overwritten
        // on each chooseImage/chooseFile/selectVideoFromCamera/previewCameraVideo call, so only
        // the most recent call's callback receives a selection result.
        if (onImageSelectListener == null) {
            onImageSelectListener = new OnImageSelectListener() {

                private CallbackContext asyncCallbackContext;

                /**
                 * 设置异步回调，用于更新UI线程的回调
                 * 
                 * @param callbackContext
                 */
                @Override
                public void setAsyncCallbackContext(CallbackContext callbackContext) {
                    // A new picker call replaces any callback still waiting, and the earlier page
                    // promise then gets no result.
                    asyncCallbackContext = callbackContext;
                }

                // For each path it fixes the EXIF rotation in place, registers the file in both
                // maps, and returns three parallel views: localIds (public ids), localUrls (raw
                // paths) and localRes (rich metadata from getLocalResArray with type 0).
                public void onImageSelect(String[] list) throws JSONException {
                    JSONObject jsonObject = new JSONObject();
                    JSONArray localIds = new JSONArray();
                    JSONArray localUrls = new JSONArray();
                    String[] imageMd5s = new String[list.length];
                    String[] imageNames = new String[list.length];
                    if (list != null && list.length > 0) {
                        for (int i = 0; i < list.length; i++) {
                            String imagePath = list[i];
                            int degree = ImageUtil.getBitmapDegree(imagePath);
                            // A non-zero EXIF angle means the pixels are rotated and written back
                            // over the same file, so later readers see an upright image without
                            // having to read orientation metadata.
                            if (degree != 0) {
                                ImageUtil.compressBmpToFile(ImageUtil.rotateBitmapByDegree(BitmapFactory.decodeFile(imagePath), degree), imagePath);
                            }
                            if (!TextUtils.isEmpty(imagePath)) {
                                try {
                                    // The id is the URL-safe encoding of the path, so
                                    // getLocalUrlByLocalId can still recover the path by decoding
                                    // when mediaMap has no entry.
                                    String id = MXBase64Util.encodeUrl(imagePath);
                                    LocalResource localRes = new LocalResource();
                                    // An empty content type marks the resource as an image for
                                    // later use: the upload branches then choose FileType.IMAGE
                                    // and "image/jpeg", and remapUri serves it straight from the
                                    // file.
                                    localRes.setContentType("");
                                    localRes.setName("");
                                    localRes.setUrl(id);
                                    localResMap.put(imagePath, localRes);
                                    mediaMap.put(id, imagePath);
                                    imageMd5s[i] = id;
                                    imageNames[i] = getFileNameByPath(imagePath);
                                    localIds.put(localResSchemPub + "://" + id);
                                    localUrls.put(imagePath);
                                } catch (UnsupportedEncodingException e) {
                                    MXLog.e("mx_app_warning", e);
                                }
                            }
                        }
                        // The keys localIds and localUrls keep the same order as the input list,
                        // so the page can pair the two arrays by index.
                        jsonObject.put("localIds", localIds);
                        jsonObject.put("localUrls", localUrls);
                        // getLocalResArray registers the same paths again; with type 0 the content
                        // type stays empty, so the entries written above are replaced with
                        // equivalent ones that now also carry a name.
                        jsonObject.put("localRes", getLocalResArray(list, imageNames, null, 0));
                        // With no callback stored, the built result is dropped silently.
                        if (asyncCallbackContext != null) {
                            asyncCallbackContext.success(jsonObject.toString());
                        }
                    }
                }

                // type 0 means camera or gallery images (rotation fix and empty content type); any
                // other value keeps the MIME type derived from each name. thumbnail is attached to
                // every entry.
                public void onFileSelect(String[] list, String[] names, String thumbnail, int type) throws JSONException {
                    JSONObject jsonObject = new JSONObject();
                    // Null or empty lists send nothing, so the page keeps waiting.
                    if (list != null && list.length > 0) {
                        jsonObject.put("localRes", getLocalResArray(list, names, thumbnail, type));
                        if (asyncCallbackContext != null) {
                            asyncCallbackContext.success(jsonObject.toString());
                        }
                    }
                }

                // Cloud-drive picks carry one shared download URL and size, which
                // getCloudDriveLocalRes stores on every entry so the later upload skips
                // re-uploading them.
                @Override
                public void onCloudDriveSelect(String[] list, String[] names, String downloadUrl, long size) throws JSONException {
                    JSONObject jsonObject = new JSONObject();
                    if (list != null && list.length > 0) {
                        jsonObject.put("localRes", getCloudDriveLocalRes(list, names, downloadUrl, size));
                        if (asyncCallbackContext != null) {
                            asyncCallbackContext.success(jsonObject.toString());
                        }
                    }
                }

                // Reached from onActivityResult's catch block, so any exception while turning a
                // picker result into JSON ends up as this error message.
                @Override
                public void onFail() {
                    if (asyncCallbackContext != null) {
                        asyncCallbackContext.error("Image Select Fail!");
                    }
                }
            };
        }
        // Universal Interface
        if (action.equals("getSSOToken")) {
            // The token lookup and the reply are both delegated; the user id is the first argument
            // and must be a string.
            final String userId = args.getString(0);
            CommonApi.getInstance().getSSOToken(cordova.getActivity().getBaseContext(), userId, callbackContext);
            return true;
        } else if (action.equals("getCurrentUser")) {
            // A missing user still goes through success, carrying a localized failure text instead
            // of a JSON object, so the page must check the type of the value it receives.
            JSONObject user = CommonApi.getInstance().getCurrentUser(cordova.getActivity());
            if (user != null) {
                callbackContext.success(user);
            } else {
                callbackContext.success(cordova.getActivity().getString(R.string.mx_error_js_api_get_user_fail));
            }
            return true;
        } else if (action.equals("getServerUrl")) {
            callbackContext.success(CommonApi.getInstance().getServerUrl());
            return true;
        } else if (action.equals("getWaterMarkUrl")) {
            callbackContext.success(CommonApi.getInstance().getWaterMarkUrl());
            return true;
        } else if (action.equals("download")) {
            // Downloads run on Cordova's thread pool because checkAndDownload and the wifi/size
            // check must not block the bridge thread.
            MXLog.e("FileViewTool", "action is download");
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    MXLog.e("FileViewTool", "getThreadPool().execute");
                    String url = null;
                    try {
                        url = args.getString(0);
                        MXLog.e("FileViewTool", "action is download url is " + url);
                    } catch (JSONException e) {
                        MXLog.e("FileViewTool", "JSONException:" + e.toString());
                        MXLog.e("mx_app_warning", e);
                    }
                    // optLong gives 0 when the size is missing or not numeric.
                    long length = args.optLong(1);
                    MXLog.e("FileViewTool", "action is download size is " + length);
                    // A non-zero size chooses the long overload, which asks for confirmation on
                    // mobile data when the size exceeds the configured limit. A zero size passes
                    // null, which resolves to the RequestParams overload and downloads at once
                    // without the size check.
                    if (length != 0) {
                        downloadFile(url, length, callbackContext);
                    } else {
                        downloadFile(url, null, callbackContext);
                    }
                }
            });
            return true;
        } else if (action.equals("call")) {
            // Dialing is delegated to CommonApi; no callback is sent.
            String phoneNumber = args.getString(0);
            CommonApi.getInstance().callnumber(cordova.getActivity(), phoneNumber);
            return true;
        } else if (action.equals("getPersonInfo")) {
            // Fetches the person's data and answers the page through the callback passed along.
            String userId = args.getString(0);
            CommonApi.getInstance().getPersonInfo(cordova.getActivity().getBaseContext(), userId, callbackContext);
            return true;
        } else if (action.equals("viewPersonInfo")) {
            // A configuration flag can block this API; the page then gets an mxError and execute
            // returns false.
            if (ResourceUtil.getConfBoolean(cordova.getActivity().getBaseContext(), "js_api_view_person_info_forbidden")) {
                callbackContext.mxError("forbidden");
                return false;
            }
            String userId = args.optString(0);
            MXAPI.getInstance(cordova.getActivity().getBaseContext()).viewPersonInfo(userId);
            // The success reply is delayed by 1500 ms after the profile screen is asked to open,
            // on the Looper of the calling thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    callbackContext.success();
                }
            }, 1500);
            return true;
        } else if (action.equals("api")) {
            // Generic API call; the two false flags are passed on to CommonApi.invokeRequrst
            // unchanged.
            JSONObject jArgs = args.getJSONObject(0);
            CommonApi.getInstance().invokeRequrst(cordova.getActivity(), jArgs, false, false, callbackContext);
            return true;
        } else if (action.equals("ajax")) {
            // saveIn=true makes invokeAjaxRequrst honour the page's headers object. A null first
            // argument cannot reach the call, because getJSONObject throws for a missing or
            // non-object value first.
            JSONObject jArgs = args.getJSONObject(0);
            if (jArgs != null) {
                return invokeAjaxRequrst(jArgs, true, true, callbackContext);
            }
            return true;
        } else if (action.equals("loginWithToken")) {

            // Six positional string arguments. optString returns "" for a missing index, and
            // Long.parseLong("") throws NumberFormatException, so argument 2 (expires_in) must be
            // a numeric string.
            String access_token = args.optString(0);
            String token_type = args.optString(1);
            String expires_in = args.optString(2);
            String refresh_token = args.optString(3);
            String jpush_password = args.optString(4);
            String mqtt_password = args.optString(5);
            UserToken ut = new UserToken();
            ut.setAccess_token(access_token);
            ut.setToken_type(token_type);
            ut.setExpires_in(Long.parseLong(expires_in));
            ut.setRefresh_token(refresh_token);
            ut.setMqtt_password(mqtt_password);
            // The token is persisted before any network call so that the identity request made
            // below is authenticated with it.
            MXPreferenceEngine.getInstance(cordova.getActivity()).saveUserToken(ut);

            WBUserService us = new WBUserService();
            // Clearing the current and draft conversation ids stops the new session from reopening
            // the previous user's conversations.
            MXContext.getInstance().resetCurrentConversationID();
            MXContext.getInstance().resetCurrentDraftConversationID();
            WBSysUtils.setHeader2ImageLoader(cordova.getActivity());
            // With no network, or when the identity request returns null, loginFail is signalled
            // and the page itself gets no reply.
            if (WBSysUtils.isNetworkConnected(cordova.getActivity().getBaseContext())) {
                us.getUserAllIdentify(new WBViewCallBack(cordova.getActivity().getBaseContext()) {
                    @Override
                    public void success(Object result) {
                        if (result != null) {

                            // The login listener must be registered before initComplete, which is
                            // what reports the result; onSuccess then switches to the main screen.
                            MXKit.getInstance().setLoginListener(new MXKit.MXKitLoginListener() {

                                @Override
                                public void onSuccess() {
                                    WBSysUtils.setHeader2ImageLoader(context);
                                    MXKit.getInstance().switchToMainScreen(cordova.getActivity());
                                }

                                @Override
                                public void onSMSVerify() {

                                }

                                @Override
                                public void onFail(MXError error) {

                                }

                            });
                            // The web activity is finished right after initialisation starts, so
                            // the listener above works with cordova.getActivity() after this
                            // activity has finished.
                            MXKit.getInstance().initComplete(context);
                            cordova.getActivity().finish();
                        } else {
                            MXKit.getInstance().loginFail();
                        }
                    }

                    @Override
                    public void failure(MXError error) {
                        super.failure(error);
                    }
                });
            } else {
                MXKit.getInstance().loginFail();
            }
            return true;

        } else if (action.equals("scanQRCode") || action.equals("scanBarCode")) {
            // Argument 0 decides whether the scanned text is returned; argument 1 is an id passed
            // to the capture screen. Cancel always sends an error.
            boolean returnResult = args.getBoolean(0);
            int callbackId = args.optInt(1);
            final WebManager webManager = MXUIEngine.getInstance().getWebManager();
            // WebManager holds one scan listener; each result or cancel clears it, so a later scan
            // cannot fire this callback a second time.
            webManager.setScanListener(new WebManager.ScanListener() {

                @Override
                public void onScanResult(String result) {
                    if (returnResult) {
                        callbackContext.success(result);
                    }
                    webManager.setScanListener(null);
                }

                @Override
                public void onScanCancel() {
                    callbackContext.error("Scan Canceled!");
                    webManager.setScanListener(null);
                }

            });
            CaptureActivity.startJSScan(this.cordova.getActivity(), callbackId);
            return true;
        }
        else if (action.equals("lanuchApp")) {
            // Arguments are the app identifier and a source label. An unknown identifier returns
            // true with no callback, so the page gets no reply.
            String identify = args.getString(0);
            String appFrom = args.getString(1);
            AppInfo app = MXUIEngine.getInstance().getAppCenterManager().getAppInfoByAppId(this.cordova.getActivity().getBaseContext(), identify);
            if (app == null) {
                return true;
            }
            MXAppInfo mxAppInfo = WBSysUtils.convertMXAppInfo(app);
            MXUIEngine.getInstance().getAppCenterManager().launchAppInfo(this.cordova.getActivity(), mxAppInfo, appFrom, null);
            return true;
        } else if (action.equals("setAppUnreadCount")) {
            // Sets the badge count for the app given by id; no reply is sent to the page.
            String appId = args.getString(0);
            int unreadCount = args.getInt(1);
            MXUIEngine.getInstance().getAppCenterManager().setAppUnreadCount(this.cordova.getActivity().getBaseContext(), appId, unreadCount);
            return true;
        } else if (action.equals("setAppChatUnreadCount")) {
            // Same pattern as setAppUnreadCount, but it updates the app's chat-message unread
            // count.
            String appId = args.getString(0);
            int unreadCount = args.getInt(1);
            MXUIEngine.getInstance().getAppCenterManager().setAPPMessageUnreadCount(this.cordova.getActivity().getBaseContext(), appId, unreadCount);
            return true;
        } else if (action.equals("chooseImage") || action.equals("chooseFile")) {
            // Arguments: 0 is the maximum count, 1 is the array of source types (album, camera,
            // front_camera, file, cloudDrive), and for chooseFile 2 is the byte limit for
            // compression.
            MXLog.log("web_error", "[chooseFile] args {} ", args.toString());
            final int params = args.getInt(0);
            JSONArray sourceTypeArray = args.getJSONArray(1);
            // This flag stays set until the next choose call, and onActivityResult reads it to
            // choose between plain results and compression.
            chooseFile = action.equals("chooseFile");
            if (action.equals("chooseFile")) {
                chooseFile = true;
                if (args.length() > 2) {
                    maxSize = args.getInt(2);
                }
            }
            // getJSONArray already throws when the argument is missing, so this check only catches
            // an empty array.
            if (sourceTypeArray == null || sourceTypeArray.length() < 1) {
                callbackContext.mxError("Wrong SourceType!");
                return false;
            }
            // Copies the JSON array into a String[] so selectPhoto can match on its length and its
            // first element.
            final String[] typeStr = new String[sourceTypeArray.length()];
            for (int i = 0; i < sourceTypeArray.length(); i++) {
                typeStr[i] = sourceTypeArray.getString(i);
            }
            PluginResult pr = new PluginResult(PluginResult.Status.OK);
            pr.setKeepCallback(true);

            if (onImageSelectListener != null) {
                // The callback must be stored before the picker opens, because onActivityResult
                // reaches the page only through the listener.
                onImageSelectListener.setAsyncCallbackContext(callbackContext);
            }
            // selectPhoto builds dialogs and asks for permissions, which must happen on the UI
            // thread.
            cordova.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    selectPhoto(typeStr, params, chooseFile);
                }
            });

            return true;

        } else if (action.equals("uploadImage") || action.equals("uploadFile")) {
            // Argument 0 is an array of local ids and argument 1 says whether to show progress.
            // Every id must have been registered earlier in this plugin instance, because
            // localResMap.get(path) is dereferenced directly.
            JSONArray imageArray = args.getJSONArray(0);
            List<UploadFileWrapper> attachments = new ArrayList<UploadFileWrapper>();
            List<UploadFileWrapper> attachmentsInPan = new ArrayList<UploadFileWrapper>();
            long fileTotalSize = 0;
            for (int i = 0; i < imageArray.length(); i++) {
                String imagePath = trimPublicLocalResUrl((String) imageArray.get(i));
                imagePath = getLocalUrlByLocalId(imagePath);
                File imageFile = new File(imagePath);
                // One missing file ends the whole request with true and no callback, so the
                // remaining entries are not uploaded and the page is not told.
                if (!imageFile.exists()) {
                    return true;
                }
                UploadFile f = new UploadFile(new File(imagePath));
                String fileName = "";
                // The name is the text after the last "/"; a path without a slash keeps the empty
                // name, and the MIME lookup then has no extension to use.
                if (imagePath.indexOf("/") != -1) {
                    fileName = imagePath.substring(imagePath.lastIndexOf("/") + 1);
                }
                f.setFileName(fileName);
                // The content type sets the upload category: empty means an image registered by
                // onImageSelect or type 0, otherwise the catalog decides. An unknown non-empty
                // catalog gives UNKNOWN, and an empty catalog leaves the file type unset.
                if (TextUtils.isEmpty(localResMap.get(imagePath).getContentType())) {
                    f.setFileType(FileType.IMAGE);
                } else {
                    String fileType = FileUtils.getCatalogFromContentType(localResMap.get(imagePath).getContentType());
                    if (!TextUtils.isEmpty(fileType)) {
                        if (fileType.equals("image")) {
                            f.setFileType(FileType.IMAGE);
                        } else if (fileType.equals("doc")) {
                            f.setFileType(FileType.DOC);
                        } else if (fileType.equals("video")) {
                            f.setFileType(FileType.VIDEO);
                        } else if (fileType.equals("audio")) {
                            f.setFileType(FileType.AUDIO);
                        } else {
                            f.setFileType(FileType.UNKNOWN);
                        }
                    }
                }
                f.setResUrl(imagePath);
                UploadFileWrapper attachment = new UploadFileWrapper(f);
                // An empty content type gives "image/jpeg" outright; otherwise the MIME type is
                // guessed again from the file name's extension instead of using the stored content
                // type.
                if (TextUtils.isEmpty(localResMap.get(imagePath).getContentType())) {
                    attachment.setMimeType("image/jpeg");
                } else {
                    attachment.setMimeType(MimeUtility.getMimeTypeByExtension(fileName));
                }
                // The download root plus the bare file name gives the path this file would have if
                // it had been downloaded earlier. If a file exists there, the current user's
                // download records are searched for that exact absolute path.
                String currentDir = MXKit.getInstance().getKitConfiguration().getDownloadFileRoot();
                File downloadFile = new File(currentDir + f.getFileName());
                int fileId = 0;
                if (downloadFile.exists()) {
                    int userId = MXAPI.getInstance(cordova.getActivity()).currentUser().getId();
                    // 已下载过的同名文件复用原有文件id
                    for (FilePO fileObj : FileDBService.getInstance(cordova.getActivity()).getDownloadedFileByUser(userId)) {
                        if (fileObj.getLocal_file_path().equals(downloadFile.getAbsolutePath())) {
                            fileId = fileObj.getFile_id();
                            break;
                        }
                    }
                }
                // A reused download id or a cloud-drive download URL marks the attachment as not
                // needing upload and sends it to attachmentsInPan. Both kinds are still added to
                // attachments, so the mixed path sees the whole list.
                if (fileId != 0) {
                    attachment.setNeedUpload(false);
                    attachment.setFileId(String.valueOf(fileId));
                    attachmentsInPan.add(attachment);
                } else if (localResMap.get(imagePath).getDownloadUrl() != null) {
                    // 云盘文件不需要重新上传
                    attachment.setNeedUpload(false);
                    attachment.setPanDownloadUrl(localResMap.get(imagePath).getDownloadUrl());
                    attachment.setPanFileSize(String.valueOf(localResMap.get(imagePath).getSize()));
                    attachmentsInPan.add(attachment);
                }
                attachments.add(attachment);
                // Only sizes recorded in limitUploadSizeMap count toward the mobile-data
                // confirmation threshold.
                if (limitUploadSizeMap.containsKey(imagePath)) {
                    fileTotalSize += limitUploadSizeMap.get(imagePath);
                }
            }
            // Read after the loop, so a missing boolean at index 1 throws only after all files
            // were checked.
            boolean showProgress = args.getBoolean(1);
            // A single pre-existing attachment is enough to take the mixed route, which uploads
            // only what is needed and merges the results; otherwise everything goes straight to
            // uploadRes.
            if (attachmentsInPan.size() > 0) {
                uploadMixAttachment(attachments, showProgress, fileTotalSize, callbackContext);
            } else {
                uploadRes(attachments, showProgress, fileTotalSize, false, callbackContext);
            }

            PluginResult pr = new PluginResult(PluginResult.Status.OK);
            pr.setKeepCallback(true);
            return true;

        } else if (action.equals("copyLink")) {
            // Copies the URL saved from the last onPageStarted message, not one supplied by the
            // page.
            MXAPI.getInstance(cordova.getActivity()).copyLink(cordova.getActivity(), currentUrl);
            return true;

        } else if (action.equals("favoriteLink")) {
            ((CordovaActivity) cordova.getActivity()).sendJavascript("MXShare.saveToFavorite()");
            // The favourite action is sent back into the page as the MXShare.saveToFavorite()
            // script; nothing is returned through the callback.
            return true;

        } else if (action.equals("openBrowser")) {
            // Opens the current page URL (from onPageStarted) in an external browser.
            MXAPI.getInstance(cordova.getActivity()).openBrowser(cordova.getActivity(), currentUrl);
            return true;

        } else if (action.equals("browseImages")) {
            // Argument 0 holds the image URLs, argument 1 the start position and argument 2 a
            // boolean passed as intent_key_browse_js.
            JSONArray images = args.getJSONArray(0);
            int source = args.getInt(1);
            boolean beEncrypt = args.getBoolean(2);
            List<ImageUrl> imageList = new ArrayList<ImageUrl>();
            for (int i = 0; i < images.length(); i++) {
                ImageUrl imageUrl = new ImageUrl();
                String url = trimPublicLocalResUrl(images.getString(i));
                if (!TextUtils.isEmpty(url) && url.startsWith(localResSchem)) {
                    url = "file://" + getLocalUrlByLocalId(url);
                }
                // One URL fills all three sizes, so the viewer shows the same resource as
                // thumbnail, normal and original.
                imageUrl.setThumbnailUrl(url);
                imageUrl.setOrignalUrl(url);
                imageUrl.setNormalUrl(url);
                imageList.add(imageUrl);
            }
            Intent intent = new Intent(cordova.getActivity(), ImageDetailsActivity.class);
            intent.putExtra("image_position", source);
            intent.putExtra("intent_key_browse_js", beEncrypt);
            intent.putExtra("image_urls", (Serializable) imageList);
            intent.putExtra("activity_start_anim", MXConstants.MXActivityStartAnim.ACTIVITY_START_ALPHA);
            this.cordova.getActivity().startActivity(intent);
            return true;
        } else if (action.equals("setGoBackListener")) {
            // Replaces any earlier page-event listener; every back navigation then calls the
            // callback again with the URL, which stays open because of the true keep flag.
            WebManager webManager = MXUIEngine.getInstance().getWebManager();
            webManager.setPageEventListener(new WebManager.WebViewPageEventListener() {
                @Override
                public void onGoBack(String url) {
                    callbackContext.mxSuccess(url, true);
                }

                @Override
                public void finish() {

                }
            });
            return true;
        } else if (action.equals("uploadLog")) {
            // The log file name comes from the current user, so argument 0 is only the message
            // sent with the upload.
            String name = args.getString(0);
            uploadLog(name, callbackContext);
            // A NO_RESULT with keepCallback keeps the page's callback open, so the OK or ERROR
            // that uploadLog sends later can still reach it.
            PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
            pr.setKeepCallback(true);
            callbackContext.sendPluginResult(pr);
            return true;
        } else if (action.equals("startRecord")) {
            // 调用开始录音方法
            mRecordHelper.startRecording(audioParentPath);
            // The path is read back from the helper right after recording starts, because the
            // helper chooses the file name.
            currentRecordPath = mRecordHelper.getCurrentFilePath();
            return true;
        } else if (action.equals("stopRecord")) {
            // 调用停止录音方法
            mRecordHelper.stopRecording();
            // stopRecord without an earlier startRecord returns with no callback.
            if (currentRecordPath == null || currentRecordPath.equals("")) {
                return true;
            }
            // The new recording is registered like a selected file so the page can pass its id to
            // playVoice or uploadFile.
            JSONArray audioArray = new JSONArray();
            try {
                String id = MXBase64Util.encodeUrl(currentRecordPath);
                LocalResource localRes = new LocalResource();
                audioUrlArray = new JSONArray();
                // "audio/amr" is stored as the content type, so uploads classify the file as audio
                // and remapUri falls back to a server default thumbnail for it.
                localRes.setContentType("audio/amr");
                localRes.setName("");
                localRes.setUrl(id);
                localResMap.put(currentRecordPath, localRes);
                mediaMap.put(id, currentRecordPath);
                audioUrlArray.put(localResSchemPub + "://" + id);
                audioArray.put(currentRecordPath);
            } catch (UnsupportedEncodingException e) {
                MXLog.e("mx_app_warning", e);
            }
            try {
                // An encoding failure above leaves the arrays null or empty, but a success is
                // still sent with whatever they hold.
                audioUrlObj.put("localIds", audioUrlArray);
                audioUrlObj.put("localUrls", audioArray);
                callbackContext.success(audioUrlObj.toString());
            } catch (JSONException e) {
                MXLog.e("mx_app_warning", e);
            }
            return true;
        } else if (action.equals("playVoice")) {
            // Only the first entry of argument 0 is played. Its path becomes currentPlayPath even
            // when the file is missing, so a later pause or stop with the same id still matches.
            JSONArray loaclIdArray = args.getJSONArray(0);
            String localFileId = trimPublicLocalResUrl((String) loaclIdArray.get(0));
            currentPlayPath = getLocalUrlByLocalId(localFileId);
            // 调用播放录音方法
            boolean isPlaying = AudioMediaManager.getInstance().isPlaying();
            // Whatever is playing is stopped first, so starting a clip always replaces the
            // previous one.
            if (isPlaying) {
                AudioMediaManager.getInstance().stopAudio();
            }
            File audioFile = new File(currentPlayPath);
            if (audioFile.exists()) {
                if (!audioFile.exists()) {
                    MXLog.d("error", "the file is not exist,please record the audio ");
                }
                // The clip is played on the music stream through the shared AudioMediaManager,
                // after the background audio-focus call.
                AudioMediaManager.getInstance().setAudioFile(audioFile);
                AudioMediaManager.getInstance().stopBackgroundAudioFocus(cordova.getActivity(), true);
                AudioMediaManager.getInstance().playAudio(AudioManager.STREAM_MUSIC, 0);
            } else {
                // When no local file exists, the first argument's text is used as a download URL
                // with no callback; after the download the file is opened, and audio is played by
                // openFile.
                downloadFile(args.getString(0), null, null);
            }
            return true;
        } else if (action.equals("pauseVoice")) {
            // Pausing happens only when the id resolves to the clip currently playing.
            JSONArray localIdArray = args.getJSONArray(0);
            String localId = trimPublicLocalResUrl((String) localIdArray.get(0));
            String localUrl = getLocalUrlByLocalId(localId);
            if (localUrl != null && localUrl.equals(currentPlayPath)) {
                AudioMediaManager.getInstance().pauseAudio();
            }
            return true;
        } else if (action.equals("stopVoice")) {
            // Stopping happens only when the id resolves to the clip currently playing.
            JSONArray localIdArray = args.getJSONArray(0);
            String localId = trimPublicLocalResUrl((String) localIdArray.get(0));
            String localUrl = getLocalUrlByLocalId(localId);
            if (localUrl != null && localUrl.equals(currentPlayPath)) {
                AudioMediaManager.getInstance().stopAudio();
            }
            return true;
        } else if (action.equals("getVersionInfo")) {

            // The app id is that of the page WebManager considers current, not one passed in.
            String appid = MXUIEngine.getInstance().getWebManager().getCurrentAppId();

            int version_code = AppcenterUtils.getAPPVsrsionCode(cordova.getActivity().getBaseContext(), appid);
            String version_name = AppcenterUtils.getAPPVsrsionName(cordova.getActivity().getBaseContext(), appid);

            // A null version name sends no reply at all, and this branch then reaches the final
            // return false even when it did reply.
            if (version_name != null) {
                com.alibaba.fastjson.JSONObject jsonObj = new com.alibaba.fastjson.JSONObject();
                jsonObj.put("version_code", version_code);
                jsonObj.put("version_name", version_name);
                callbackContext.success(jsonObj.toJSONString());
            }

        } else if (action.equals("h5Log")) {
            // Writes the page's message to the native "web_error" log; no callback, and execute
            // returns false.
            String log = args.getString(0);
            MXLog.log("web_error", log);

        } else if (action.equals("openUrlPage")) {

            // The WebManager is taken from the hosting CordovaActivity; the window listener is
            // looked up by the activity's hashCode as a string.
            WebManager webmanager = null;
            if (cordova.getActivity() instanceof CordovaActivity) {
                CordovaActivity ca = (CordovaActivity) cordova.getActivity();
                webmanager = ca.getWebManager();
            }

            webmanager.getOnWebViewUIChangeListener(String.valueOf(cordova.getActivity().hashCode())).openUrlPage(args.getString(0));
        } else if (action.equals("uploadFileToCloud")) {
            // Arguments are a full path and a file id. The callback is answered from the service
            // result, and failure passes on the error message.
            String fullpath = args.getString(0);
            String fileid = args.getString(1);
            ConversationService cs = new ConversationService();
            cs.storeFileTocloud(fullpath, fileid, new WBViewCallBack(cordova.getActivity().getBaseContext()) {

                @Override
                public void success(Object result) {
                    callbackContext.success();
                }

                @Override
                public void failure(MXError error) {
                    callbackContext.error(error.getMessage());
                }
            });
            return true;
        } else if ("checkLicense".equals(action)) {

            String resouece = args.getString(0);

            // Asks whether the named feature is licensed; the answer goes to the page as the
            // string "true" or "false".
            Boolean result = MXAPI.getInstance(cordova.getActivity()).isFeatureEnable(cordova.getActivity().getBaseContext(), resouece);

            callbackContext.success(String.valueOf(result));
            return true;
        } else if ("jumpLogin".equals(action)) {
            // Logs out and then tears down in order: close the web window, restart the push data
            // service, clear the kit, stop MQTT, and report a user conflict with an empty message.
            // The page's callback is never answered.
            MXKit.getInstance().logout(cordova.getActivity(), new MXKit.MXKitLogoutListener() {

                @Override
                public void onLogout() {

                    // The window is found by the activity's hashCode, the same key openUrlPage
                    // uses.
                    WebManager webmanager = MXUIEngine.getInstance().getWebManager();

                    webmanager.getOnWebViewUIChangeListener(String.valueOf(cordova.getActivity().hashCode())).closeWindow();

                    PushDataHandleService.startService(cordova.getActivity().getApplicationContext(), true);

                    MXKit.getInstance().clear(cordova.getActivity().getApplicationContext());

                    PushConnectService.startServiceToStopMqtt(cordova.getActivity().getApplicationContext());

                    MXError error = new MXError();
                    error.setMessage("");
                    MXKit.getInstance().callbackUserConflict(error);

                }
            });
            return true;
        } else if ("uploadFile2Cloud".equals(action)) {

            // Argument 0 mixes cloud file ids and local ids; argument 1 is the destination folder
            // id (0 when missing).
            JSONArray fileArr = args.optJSONArray(0);

            long parentId = args.optLong(1);
            List<UploadFileWrapper> attachments = new ArrayList<UploadFileWrapper>();
            long fileTotalSize = 0;
            List<Integer> pan_file_id = new ArrayList<Integer>();
            for (int i = 0; i < fileArr.length(); i++) {
                String fileid = (String) fileArr.get(i);
                // The prefix check is case-sensitive. "1024" becomes pan id 1024 and skips the
                // local handling. A value that is neither numeric nor "mxLocalResources..." fails
                // parseInt, is logged, and is then resolved as a local id.
                if (!fileid.startsWith("mxLocalResources")) {
                    try {
                        pan_file_id.add(Integer.parseInt(fileid));
                        continue;
                    } catch (Exception e) {
                        MXLog.e("mx_app_warning", e);
                    }
                }
                String tempUrl = getLocalUrlByLocalId(trimPublicLocalResUrl(fileid));
                File attachmentFile = new File(tempUrl);
                // Missing local files are skipped, unlike uploadImage, which stops the whole
                // request.
                if (!attachmentFile.exists()) {
                    continue;
                }
                UploadFile f = new UploadFile(new File(tempUrl));
                String fileName = "";
                if (tempUrl.indexOf("/") != -1) {
                    fileName = tempUrl.substring(tempUrl.lastIndexOf("/") + 1);
                }
                f.setFileName(fileName);
                // The same content-type rules as uploadImage, so these ids must also have been
                // registered in localResMap.
                if (TextUtils.isEmpty(localResMap.get(tempUrl).getContentType())) {
                    f.setFileType(FileType.IMAGE);
                } else {
                    String fileType = FileUtils.getCatalogFromContentType(localResMap.get(tempUrl).getContentType());
                    if (!TextUtils.isEmpty(fileType)) {
                        if (fileType.equals("image")) {
                            f.setFileType(FileType.IMAGE);
                        } else if (fileType.equals("doc")) {
                            f.setFileType(FileType.DOC);
                        } else if (fileType.equals("video")) {
                            f.setFileType(FileType.VIDEO);
                        } else if (fileType.equals("audio")) {
                            f.setFileType(FileType.AUDIO);
                        } else {
                            f.setFileType(FileType.UNKNOWN);
                        }
                    }
                }
                f.setResUrl(tempUrl);
                UploadFileWrapper attachment = new UploadFileWrapper(f);
                if (TextUtils.isEmpty(localResMap.get(tempUrl).getContentType())) {
                    attachment.setMimeType("image/jpeg");
                } else {
                    attachment.setMimeType(MimeUtility.getMimeTypeByExtension(fileName));
                }
                // Only local files end up in attachments; numeric ids travel separately in
                // pan_file_id.
                attachments.add(attachment);
                if (limitUploadSizeMap.containsKey(tempUrl)) {
                    fileTotalSize = fileTotalSize + limitUploadSizeMap.get(tempUrl);
                }
            }

            // This mobile-data check appears in uploadRes and downloadFile too: Wi-Fi counts only
            // when it is available and CONNECTED.
            ConnectivityManager manager = (ConnectivityManager) this.cordova.getActivity().getSystemService(Activity.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (WBSysUtils.isNetworkConnected(this.cordova.getActivity())) {
                boolean isWifi = wifiInfo.isAvailable() && wifiInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED;
                // The limit is read from configuration. An empty value leaves 0, so any positive
                // total asks for confirmation on mobile data; a non-numeric value makes parseInt
                // throw.
                String sizeLimit = ResourceUtil.getConfString(this.cordova.getActivity(), "mx_down_file_size_limit");
                int maxsize = 0;
                if (!TextUtils.isEmpty(sizeLimit)) {
                    maxsize = Integer.parseInt(sizeLimit);
                }
                // Example: limit "1000", total 1500 and no Wi-Fi gives the confirmation dialog,
                // and uploadToPan runs only if the user confirms; a total of 0 never asks.
                if (!isWifi && fileTotalSize > maxsize) {
                    Resources res = this.cordova.getActivity().getResources();
                    WBSysUtils.showSystemDialog(this.cordova.getActivity(), res.getString(R.string.mx_system_tip), res.getString(R.string.mx_file_to_server_no_wifi_confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            uploadToPan(MXCommon.this.cordova.getActivity(), parentId, attachments, pan_file_id, callbackContext);
                        }
                    }, null, true);
                } else {
                    uploadToPan(this.cordova.getActivity(), parentId, attachments, pan_file_id, callbackContext);
                }
            } else {
                WBSysUtils.toast(this.cordova.getActivity(), R.string.mx_error_no_network, Toast.LENGTH_SHORT);
            }
            // An immediate OK is sent with keepCallback set, so the page is told at once that the
            // request was accepted and the callback stays open.
            PluginResult pr = new PluginResult(PluginResult.Status.OK);
            pr.setKeepCallback(true);
            callbackContext.sendPluginResult(pr);
            return true;

        } else if ("saveFile2Cloud".equals(action)) {
            // Each element is an object whose "url" holds either a numeric cloud id or a local id;
            // a missing array ends the request with no reply.
            JSONArray fileArr = args.optJSONArray(0);
            if (fileArr == null) {
                return true;
            }

            List<SavePanFileInfo> attachments = new ArrayList<SavePanFileInfo>();
            long fileTotalSize = 0;
            ArrayList<Integer> pan_file_id = new ArrayList<Integer>();
            for (int i = 0; i < fileArr.length(); i++) {
                JSONObject jsonObject = (JSONObject) fileArr.get(i);
                // Numeric ids and missing files are skipped below, yet they still count toward the
                // expected total set after the loop.
                String fileid = jsonObject.getString("url");
                if (!fileid.startsWith("mxLocalResources")) {
                    try {
                        pan_file_id.add(Integer.parseInt(fileid));
                        continue;
                    } catch (Exception e) {
                        MXLog.e("mx_app_warning", e);
                    }
                }
                String tempUrl = getLocalUrlByLocalId(trimPublicLocalResUrl(fileid));
                File attachmentFile = new File(tempUrl);
                if (!attachmentFile.exists()) {
                    continue;
                }
                SavePanFileInfo f = new SavePanFileInfo();
                String fileName = "";
                if (tempUrl.indexOf("/") != -1) {
                    fileName = tempUrl.substring(tempUrl.lastIndexOf("/") + 1);
                }
                f.setFileName(fileName);
                // An empty content type becomes "file", the catalog "doc" becomes "word", and
                // other catalogs are copied as they are.
                if (TextUtils.isEmpty(localResMap.get(tempUrl).getContentType())) {
                    f.setFileType("file");
                } else {
                    String fileType = FileUtils.getCatalogFromContentType(localResMap.get(tempUrl).getContentType());
                    if (!TextUtils.isEmpty(fileType)) {
                        if (fileType.equals("doc")) {
                            f.setFileType("word");
                        } else {
                            f.setFileType(fileType);
                        }
                    }
                }
                f.setFilePath(tempUrl);
                // The key joins this request's files to its finish listener and to the counter in
                // save2CloudRequest; the callback's hashCode keeps concurrent requests apart.
                f.setUniqueness("saveFile2Cloud-" + callbackContext.hashCode());
                attachments.add(f);
                if (limitUploadSizeMap.containsKey(tempUrl)) {
                    fileTotalSize = fileTotalSize + limitUploadSizeMap.get(tempUrl);
                }
            }
            // The expected count is the full input length. Example: three entries mean the
            // listener replies after the third finish event brings the counter to 0.
            save2CloudRequest.put("saveFile2Cloud-" + callbackContext.hashCode(), fileArr.length());
            ConnectivityManager manager = (ConnectivityManager) this.cordova.getActivity().getSystemService(Activity.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (WBSysUtils.isNetworkConnected(this.cordova.getActivity())) {
                boolean isWifi = wifiInfo.isAvailable() && wifiInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED;
                String sizeLimit = ResourceUtil.getConfString(this.cordova.getActivity(), "mx_down_file_size_limit");
                int maxsize = 0;
                if (!TextUtils.isEmpty(sizeLimit)) {
                    maxsize = Integer.parseInt(sizeLimit);
                }
                // The same mobile-data confirmation as uploadFile2Cloud; confirming starts the
                // cloud screen with the same extras as the direct path.
                if (!isWifi && fileTotalSize > maxsize) {
                    Resources res = this.cordova.getActivity().getResources();
                    WBSysUtils.showSystemDialog(this.cordova.getActivity(), res.getString(R.string.mx_system_tip), res.getString(R.string.mx_file_to_server_no_wifi_confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(MXCommon.this.cordova.getActivity(), PanMainActivity.class);
                            intent.putExtra("save_to_pan", true);
                            intent.putExtra("savePanResKey", (Serializable) attachments);
                            intent.putIntegerArrayListExtra("pan_file_id", pan_file_id);
                            intent.putExtra("saveAfterFinish", false);
                            // The finish listener is registered before the activity starts, so
                            // events from an upload that finishes quickly are not missed.
                            PanUploadQueue.getInstance().addUploadFinishListener(new Save2CloudUploadFinishListener("saveFile2Cloud-" + callbackContext.hashCode(), callbackContext));
                            MXCommon.this.cordova.getActivity().startActivity(intent);
                        }
                    }, null, true);
                } else {
                    Intent intent = new Intent(this.cordova.getActivity(), PanMainActivity.class);
                    intent.putExtra("save_to_pan", true);
                    intent.putExtra("savePanResKey", (Serializable) attachments);
                    intent.putIntegerArrayListExtra("pan_file_id", pan_file_id);
                    intent.putExtra("saveAfterFinish", false);
                    PanUploadQueue.getInstance().addUploadFinishListener(new Save2CloudUploadFinishListener("saveFile2Cloud-" + callbackContext.hashCode(), callbackContext));
                    this.cordova.getActivity().startActivity(intent);
                }
            } else {
                WBSysUtils.toast(this.cordova.getActivity(), R.string.mx_error_no_network, Toast.LENGTH_SHORT);
            }
            PluginResult pr = new PluginResult(PluginResult.Status.OK);
            pr.setKeepCallback(true);
            callbackContext.sendPluginResult(pr);
            return true;
        } else if ("getAppId".equals(action)) {
            // Replies with the id of the app whose page WebManager considers current.
            callbackContext.success(MXUIEngine.getInstance().getWebManager().getCurrentAppId());

            return true;
        } else if ("getFavoriteApps".equals(action)) {
            // Loads the current user's installed apps and sends them to the page as a JSON array;
            // failure sends the error message.
            AppCenterManager manager = new AppCenterManager();
            manager.getInstallAppOut(cordova.getActivity().getApplicationContext(), MXAPI.getInstance(cordova.getActivity()).currentUser().getId(), new AppCenterManager.MXAppCenterCallBack() {
                @Override
                public void onSuccess(List<MXAppInfo> appList) {
                    JSONArray array = WBSysUtils.convertMXAppInfoListToObj(appList);
                    callbackContext.success(array);
                }

                @Override
                public void onFail(MXError e) {
                    callbackContext.error(e.getMessage());
                }
            });
            return true;
        } else if ("showAllApps".equals(action)) {
            // Opens the app center's add-app screen; no reply.
            MXUIEngine.getInstance().getAppCenterManager().addApp(cordova.getActivity());
            return true;
        } else if ("logOut".equals(action)) {
            // Same teardown as jumpLogin, except that MQTT is not stopped, and the page's callback
            // receives success at the end.
            MXKit.getInstance().logout(cordova.getActivity(), new MXKit.MXKitLogoutListener() {

                @Override
                public void onLogout() {
                    WebManager webmanager = MXUIEngine.getInstance().getWebManager();
                    webmanager.getOnWebViewUIChangeListener(MXCommon.this.cordova.getActivity().hashCode() + "").closeWindow();
                    PushDataHandleService.startService(cordova.getActivity().getApplicationContext(), true);
                    MXKit.getInstance().clear(MXCommon.this.cordova.getActivity().getApplicationContext());
                    MXError error = new MXError();
                    error.setMessage("");
                    MXKit.getInstance().callbackUserConflict(error);
                    callbackContext.success();
                }
            });
            return true;
        } else if ("getUDID".equals(action)) {

            // The identifier comes from WBSysUtils, not from this class's private getUDID; an
            // empty result gives an error message.
            String uuid = WBSysUtils.getUniqueIdentifierByPre(this.cordova.getActivity());
            if (!TextUtils.isEmpty(uuid)) {
                callbackContext.success(uuid);
            } else {
                callbackContext.error("获取失败，请重试");
            }
            return true;
        } else if (API_CONVERT_RICH_TEXT.equals(action)) {
            // Argument 0 must be an object with "message" and an optional "emoji" flag.
            convertRichText(args, callbackContext);
            return true;
        } else if ("selectVideoFromCamera".equals(action)) {
            // The callback is stored on the shared listener because the recorded video comes back
            // through onActivityResult code 202.
            if (onImageSelectListener != null) {
                onImageSelectListener.setAsyncCallbackContext(callbackContext);
            }
            takeVideo(args);
            return true;
        } else if ("previewCameraVideo".equals(action)) {
            if (onImageSelectListener != null) {
                onImageSelectListener.setAsyncCallbackContext(callbackContext);
            }
            // Preview does not return a result, but the callback is still stored on the listener.
            previewVideo(args);
            return true;
        } else if (API_DOWNLOAD_WITH_PARAMS.equals(action)) {
            // Runs the download on Cordova's thread pool with the page's method and headers.
            downloadWithParams(args, callbackContext);
            return true;
        } else if ("openSharedOcu".equals(action)) {
            // Opens the public-account detail screen for argument 0's "ocuid"; execute returns
            // false even though the screen opened.
            JSONObject jsonObject = args.getJSONObject(0);
            int ocuid = jsonObject.getInt("ocuid");
            Intent intent = new Intent(cordova.getActivity(), ContactDetailPublicActivity.class);
            intent.putExtra("person_id", ocuid);
            cordova.getActivity().startActivity(intent);
            return false;
        }
        // Unknown actions return false, which Cordova reports to the page as an invalid action.
        return false;
    }
    /**
     * Needs both camera and microphone permissions before recording. A denial does nothing, so the
     * callback stored in execute just waits.
     */
    private void takeVideo(final JSONArray args){
        PermissionRequest permissionRequest = new PermissionRequest(cordova.getActivity());
        String[] permissions = new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
        permissionRequest.requestPermissions(permissions, new PermissionListener() {
            @Override
            public void onGranted() {
                // A missing or non-object first argument ends the request silently.
                JSONObject jsonObject = null;
                try {
                    jsonObject = args.getJSONObject(0);
                } catch (JSONException e) {
                    MXLog.log("mxdebug", "[MXCommon] [takeVideo] take video exception");
                }
                if (jsonObject == null) {
                    return;
                }
                // A missing "limitedTime" leaves 0, which is passed to the camera activity as it
                // is.
                int limitedTime = 0;
                try {
                    limitedTime = jsonObject.getInt("limitedTime");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The result comes back to this plugin's onActivityResult under
                // INTENT_KEY_SELECT_VIDEO.
                ConversationMessageCameraActivity.cordovaStartVideoActivityForResult(MXCommon.this,cordova.getActivity(),cordova,limitedTime, INTENT_KEY_SELECT_VIDEO);
            }

            // A denial does nothing, and the page is not told.
            @Override
            public void onDenied(List<String> deniedPermissions) {

            }

            // When the permission is still denied, a dialog built from the list of denied
            // permissions asks the user to enable them.
            @Override
            public void onShouldShowRationale(List<String> deniedPermissions) {
                //提示用户开启权限
                String content = PermissionRequest.deniedPermissionToMsg(deniedPermissions);
                PermissionRequest.showDialog(cordova.getActivity(),content);
            }
        });
    }
    /**
     * Expects {"localFileId": "<id>"}. Only lowercase-scheme ids (after the rewrite) are turned
     * into a path; any other value sends a null previewFilePath to the preview screen.
     */
    private void previewVideo(final JSONArray args){
        JSONObject jsonObject = null;
        try {
            jsonObject = args.getJSONObject(0);
        } catch (JSONException e) {
            MXLog.log("mxdebug", "[MXCommon] [previewVideo] preview video exception");
        }
        if (jsonObject == null) {
            return;
        }
        String localFilePath = null;
        try {
            localFilePath = jsonObject.getString("localFileId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A missing localFileId leaves null here, and trimPublicLocalResUrl would then throw on
        // startsWith; that exception leaves execute.
        String localFileUrl = trimPublicLocalResUrl(localFilePath);
        String imagePath = null;
        if (!TextUtils.isEmpty(localFileUrl) && localFileUrl.startsWith(localResSchem)) {
            imagePath = getLocalUrlByLocalId(localFileUrl);
        }
        // The preview screen opens with cancel enabled, and no reply is sent.
        Intent intent = new Intent(cordova.getActivity(), ConversationMessageRecordPreviewActivity.class);
        intent.putExtra("previewFilePath",imagePath);
        intent.putExtra("INTENT_KEY_CANCELABLE",true);
        cordova.getActivity().startActivity(intent);


    }
    /**
     * 带有参数的下载
     *
     * @param args
     * @param callbackContext
     * @throws JSONException
     */
    private void downloadWithParams(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Expects {"url", "method", "header"?}; getString throws JSONException when url or method
        // is missing, which leaves execute.
        final JSONObject jsonObject = args.getJSONObject(0);
        //url、method、header（可以有也可以没有）
        final String url = jsonObject.getString("url");
        // Upper-casing lets "post" match; any method other than GET, POST, DELETE or PUT falls
        // back to GET, so "patch" is sent as GET.
        String method = jsonObject.getString("method").toUpperCase();
        final RequestParams requestParams = new RequestParams();
        //headers
        if (jsonObject.has("header")) {
            // An empty header object sets no headers at all, rather than an empty map.
            JSONObject headersObject = jsonObject.getJSONObject("header");
            if (headersObject != null && headersObject.length() != 0) {
                // Headers are kept in a sorted TreeMap, so they are sent in key order, not in the
                // page's order.
                TreeMap<String, String> headers = new TreeMap<String, String>();
                Iterator<String> keyIterator = headersObject.keys();
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    headers.put(key, headersObject.getString(key));
                }
                requestParams.setHeaders(headers);
            }
        }
        switch (method) {
            case "GET":
                requestParams.setRequestType(MXMethod.GET);
                break;
            case "POST":
                requestParams.setRequestType(MXMethod.POST);
                break;
            case "DELETE":
                requestParams.setRequestType(MXMethod.DELETE);
                break;
            case "PUT":
                requestParams.setRequestType(MXMethod.PUT);
                break;
            default:
                requestParams.setRequestType(MXMethod.GET);
                break;
        }
        // The callback is passed to downloadFile, which answers it on completion or on a
        // duplicate; a download failure sends nothing from here.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                downloadFile(url, requestParams, callbackContext);
            }
        });
    }

    /**
     * 富文本转成纯文本
     *
     * @param args
     * @param callbackContext
     */
    private void convertRichText(@NonNull JSONArray args, CallbackContext callbackContext) {
        // A missing or invalid argument results in an error "转换错误" (conversion error) sent to the
        // page.
        JSONObject jsonObject = null;
        try {
            jsonObject = args.getJSONObject(0);
        } catch (JSONException e) {
            MXLog.e(this.getClass().getSimpleName(), "error = " + e.getMessage(), e);
            callbackContext.error("转换错误");
        }
        if (jsonObject == null) {
            callbackContext.error("转换错误");
        } else {
            //目前只是获取参数message字段的值，将其转为纯文本
            String message = jsonObject.optString("message", "");
            //如果包含emoji字段并且为true，则需要将emoji转义
            if (jsonObject.optBoolean("emoji", false)) {
                // With the emoji flag set, the smiley converter rewrites the message text using
                // the WebView's context.
                Context context = webView.getContext();
                message = ConversationSmileyConversionUtil.getInstace(context).convertRichText(context, message);
            }
            // The plain message goes to the page as a string.
            callbackContext.success(message);
        }
    }

    /**
     * 上传文件到pan
     *
     * @param context
     * @param parentId
     * @param attachments
     * @param pan_file_id
     * @param callbackContext
     */
    private void uploadToPan(Context context, final long parentId, final List<UploadFileWrapper> attachments, final List<Integer> pan_file_id, final CallbackContext callbackContext) {
        // Both lists are consumed one item per call, so this is the stop condition: it only
        // dismisses the shared progress dialog. Example: pan ids [5, 7] and one local file take
        // three rounds before reaching here.
        if ((attachments == null || attachments.isEmpty()) && (pan_file_id == null || pan_file_id.isEmpty())) {
            // The dialog is touched only on the UI thread, because uploads call back from other
            // threads.
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (defaultProgressDialog != null) {
                        if (defaultProgressDialog.isShowing()) {
                            defaultProgressDialog.dismiss();
                            defaultProgressDialog = null;
                        }
                    }
                }
            });
            return;
        }

        // Cloud ids are processed before local files, and each is handled by its own request.
        if (!pan_file_id.isEmpty()) {
            final Integer fileId = pan_file_id.get(0);
            // The progress dialog is created only if none exists, so later rounds reuse it until
            // the final dismissal sets it back to null.
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (defaultProgressDialog == null) {
                        defaultProgressDialog = new ProgressDialog(context);
                        defaultProgressDialog.setCancelable(false);
                        defaultProgressDialog.show();
                    }
                }
            });
            // Success and failure both drop the head id and go on, so one failed copy does not
            // stop the rest. this.context is the callback's own context field.
            new PanService().mxUploadToPan(fileId, parentId, new WBViewCallBack(context) {
                @Override
                public void success(Object result) {
                    super.success(result);
                    pan_file_id.remove(0);
                    uploadToPan(this.context, parentId, attachments,pan_file_id, callbackContext);
                }

                @Override
                public void failure(MXError error) {
                    super.failure(error);
                    pan_file_id.remove(0);
                    uploadToPan(this.context, parentId, attachments, pan_file_id, callbackContext);
                }
            });
        } else if (!attachments.isEmpty()) {
            // The upload service takes a list, so the single head attachment is wrapped in a
            // one-element list.
            List<UploadFileWrapper> list = new ArrayList<>();
            UploadFileWrapper wrapper = attachments.get(0);
            // Wrappers without an upload file are dropped and the recursion continues.
            if (wrapper.getUploadFile() == null) {
                attachments.remove(0);
                uploadToPan(context, parentId, attachments, pan_file_id, callbackContext);
                return;
            }
            // With no current identity, the creator and user id fields below cannot be filled, so
            // the file is skipped.
            UserAccount user = MXCacheManager.getInstance().getCurrentUser();
            if (user == null || user.getCurrentIdentity() == null) {
                attachments.remove(0);
                uploadToPan(context, parentId, attachments, pan_file_id, callbackContext);
                return;
            }
            // A local cloud-store row is inserted first with status "uploading", so the file can
            // show in the cloud-drive lists while the upload runs.
            ContentValues contentValues = new ContentValues();
            contentValues.put("name", wrapper.getUploadFile().getFileName());
            contentValues.put("parent", String.valueOf(parentId));
            contentValues.put("c_ctime", String.valueOf(System.currentTimeMillis()));
            contentValues.put("creator", user.getCurrentIdentity().getName());
            contentValues.put("type", "file");
            contentValues.put("icon", "image");
            contentValues.put("current_user_id", user.getCurrentIdentity().getId());
            contentValues.put("file_local_original_path", wrapper.getUploadFile().getFile().getAbsolutePath());
            contentValues.put("file_upload_status", "uploading");
            contentValues.put("exist_status", "Y");
            Uri uri = context.getContentResolver().insert(PanStoreContract.PanEntry.getPanStoreUri(context),contentValues);
            // The inserted row's URI string is stored as the uploaded-file id, and
            // copyFileToPanDir receives it back through the attachment on completion.
            wrapper.setUploadedFileId(uri.toString());
            list.add(wrapper);
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (defaultProgressDialog == null) {
                        defaultProgressDialog = new ProgressDialog(context);
                        defaultProgressDialog.setCancelable(false);
                        defaultProgressDialog.show();
                    }
                }
            });
            // The upload runs against the destination folder parentId; only onComplete and onFail
            // move the sequence forward.
            new PanService().uploadFile(context, list, parentId, wrapper.getUploadFile().getFileName(), new HttpFileUploader.UploadCallback() {
                @Override
                public void onComplete(UploadFileWrapper attachment) {
                    // On completion the local file is copied into the cloud-drive directory under
                    // the row created above, and then the next file is processed.
                    PanUploadQueue.copyFileToPanDir(context, attachment.getUploadedFileId(), parentId, attachment.getUploadFile().getFileName(), attachment.getUploadFile().getFile().getAbsolutePath());
                    attachments.remove(0);
                    uploadToPan(context, parentId, attachments, pan_file_id, callbackContext);
                }

                @Override
                public void onFail(UploadFileWrapper attachment, MXError error) {
                    // A failed upload is dropped and the sequence continues, with no error to the
                    // page.
                    attachments.remove(0);
                    uploadToPan(context, parentId, attachments, pan_file_id, callbackContext);
                }

                @Override
                public void onProgress(UploadFileWrapper attachment) {

                }

                @Override
                public void onSingleComplete(UploadFileWrapper attachment, String fileId) {

                }

                @Override
                public void onReupload(UploadFileWrapper attachment) {

                }
            });
        }
    }

    /**
     * Progress dialog used only by uploadToPan; it is set to null when dismissed so the next run
     * creates a new one.
     */
    ProgressDialog defaultProgressDialog;

    /**
     * Splits the attachments by isNeedUpload. Ready ones go straight into finalAttachments; the
     * rest are uploaded with isMixSourceType=true, so upload's onComplete adds them to
     * finalAttachments and reports the combined list.
     */
    private void uploadMixAttachment(List<UploadFileWrapper> attachments, boolean showProgressTips, long fileTotalSize, CallbackContext callbackContext) {
        List<UploadFileWrapper> needUploadAttachments = new ArrayList<UploadFileWrapper>();
        for (int i = 0; i < attachments.size(); i++) {
            UploadFileWrapper attachment = attachments.get(i);
            if (attachment.isNeedUpload()) {
                needUploadAttachments.add(attachment);
            } else {
                finalAttachments.add(attachment);
            }
        }
        // When nothing needs uploading, the already-present attachments are reported at once,
        // without a network check or progress dialog.
        if (needUploadAttachments.size() > 0) {
            uploadRes(needUploadAttachments, showProgressTips, fileTotalSize, true, callbackContext);
        } else {
            uploadMixSourceTypeComplete(finalAttachments, showProgressTips, callbackContext);
        }
    }

    /**
     * Checks for a connection and, on mobile data over the configured limit, asks for confirmation
     * before upload. Offline shows a toast only, and the page's callback receives nothing.
     */
    private void uploadRes(List<UploadFileWrapper> attachments, boolean showProgressTips, long fileTotalSize, boolean isMixSourceType, CallbackContext callbackContext) {
        ConnectivityManager manager = (ConnectivityManager) cordova.getActivity().getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (WBSysUtils.isNetworkConnected(cordova.getActivity())) {
            // Wi-Fi counts only when it is available and fully CONNECTED.
            boolean isWifi = wifiInfo.isAvailable() && wifiInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED;
            String sizeLimit = ResourceUtil.getConfString(cordova.getActivity(), "mx_down_file_size_limit");
            int maxsize = 0;
            if (!TextUtils.isEmpty(sizeLimit)) {
                maxsize = Integer.parseInt(sizeLimit);
            }
            // Example: limit "500" and total 800 on mobile data open the dialog; cancelling it
            // leaves the callback unanswered.
            if (!isWifi && fileTotalSize > maxsize) {
                Resources res = cordova.getActivity().getResources();
                WBSysUtils.showSystemDialog(cordova.getActivity(),
                        res.getString(R.string.mx_system_tip),
                        res.getString(R.string.mx_file_to_server_no_wifi_confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                upload(attachments, showProgressTips, isMixSourceType, callbackContext);
                            }
                }, null, true);
            } else {
                upload(attachments, showProgressTips, isMixSourceType, callbackContext);
            }
        } else {
            // No callback is sent offline, so the page keeps waiting.
            WBSysUtils.toast(cordova.getActivity(), R.string.mx_error_no_network, Toast.LENGTH_SHORT);
        }
    }

    /**
     * 上传
     *
     * @param attachments
     * @param showProgressTips
     * @param isMixSourceType
     * @param callbackContext
     */
    private void upload(final List<UploadFileWrapper> attachments, final boolean showProgressTips, final boolean isMixSourceType, final CallbackContext callbackContext) {
        // One service instance per call, so the cancel button stops only this batch's upload.
        final WBMessageService wbMessageService = new WBMessageService();
        // The dialog is built on the UI thread after uploadAttachments has already been called
        // below, so early progress events may find progressDialog null and are skipped.
        if (showProgressTips) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog = new FullScreenProgressDialog(cordova.getActivity(), R.style.dialog);
                    progressDialog.setMax(100);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // Cancel dismisses the dialog, stops the service and replies "Upload canceled"
                    // as an error.
                    progressDialog.setOnUploadCancelListener(new FullScreenProgressDialog.OnUploadCancelListener() {
                        @Override
                        public void onCancel() {
                            cordova.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    wbMessageService.stopUpload();
                                    callbackContext.error("Upload canceled");
                                }
                            });
                        }
                    });
                }
            });
        }
        // Callbacks come from the uploader's thread, so every UI change is posted to the UI
        // thread.
        wbMessageService.uploadAttachments(cordova.getActivity(), attachments, new HttpFileUploader.UploadUiCallback() {
            public void onProgress(UploadFileWrapper attachment, final int globalProgress, final String indicator) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // globalProgress is a 0–100 value matching setMax(100); indicator is the
                        // text label shown with it.
                        if (showProgressTips && progressDialog != null) {
                            progressDialog.setProgress(globalProgress);
                            progressDialog.setIndicator(indicator);
                        }
                    }
                });
            }

            // The first failure is shown as a toast and sent as an error, and the dialog closes.
            @Override
            public void onFail(UploadFileWrapper attachment, final MXError error) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WBSysUtils.toast(cordova.getActivity(), error.getMessage(), Toast.LENGTH_SHORT);
                        callbackContext.error(error.getMessage());
                        if (showProgressTips && progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }

            // The attachments parameter hides the outer list; for mixed uploads these are only the
            // files just uploaded, which are merged into finalAttachments before the combined
            // report.
            @Override
            public void onComplete(ArrayList<String> fileIdList, List<UploadFileWrapper> attachments) {
                MXLog.i("MXCommon","[onComplete]");
                // A mixed batch is reported by uploadMixSourceTypeComplete instead, so the page
                // gets one array covering reused, cloud and newly uploaded files.
                if (isMixSourceType) {
                    finalAttachments.addAll(attachments);
                    uploadMixSourceTypeComplete(finalAttachments, showProgressTips, callbackContext);
                    return;
                }
                // Each uploaded file becomes {serverId, localId, url, name, size} plus
                // contentType, fingerprint and file_pointer when a download record exists.
                JSONArray resourceIdArray = new JSONArray();
                try {
                    for (UploadFileWrapper attachment : attachments) {
                        JSONObject serverIdObj = new JSONObject();
                        UploadFile f = attachment.getUploadFile();
                        File file = f.getFile();
                        // The id is re-encoded from the uploaded file's path, which matches the id
                        // it was registered under, so the page can pair results with its localIds.
                        String id = MXBase64Util.encodeUrl(file.getAbsolutePath());
                        String imagePath = f.getResUrl();
                        // Example: "uploaded_file:123" becomes "123".
                        serverIdObj.put("serverId", attachment.getUploadedFileId().replace("uploaded_file:", ""));
                        serverIdObj.put("localId", localResSchemPub + "://" + id);
                        serverIdObj.put("url", localResSchemPub + "://" + id);
                        if (attachment.getUploadFile() != null) {
                            serverIdObj.put("name", attachment.getUploadFile().getFileName());
                            serverIdObj.put("size", attachment.getFileLength());
                            FilePO po = attachment.getDownloadFile();
                            if (po != null) {
                                String contentType = po.getContent_type();
                                // Content type is taken from the first non-empty of: the record's
                                // type, the wrapper's MIME type, a guess from the extension, and
                                // finally "image/jpeg".
                                if (TextUtils.isEmpty(contentType)) {
                                    contentType = attachment.getMimeType();
                                }
                                if (TextUtils.isEmpty(contentType)) {
                                    contentType = MimeUtility.getMimeTypeByExtension(file.getName());
                                }
                                if (TextUtils.isEmpty(contentType)) {
                                    contentType = "image/jpeg";
                                }
                                serverIdObj.put("contentType", contentType);
                                serverIdObj.put("fingerprint", po.getFingerprint());
                                serverIdObj.put("file_pointer", po.getFile_pointer());
                            }
                        }
                        resourceIdArray.put(serverIdObj);
                    }
                    // The array goes to the page as a JSON string, not as a JSON array.
                    callbackContext.success(resourceIdArray.toString());
                } catch (Exception e) {
                    MXLog.e("mx_app_warning", e);
                } finally {
                    // The dialog closes in finally, so a JSON failure still removes it, though the
                    // page then gets no reply.
                    if (showProgressTips && progressDialog != null) {
                        cordova.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * 当选择的文件类型包含网络资源与本地资源且两种资源都需要上传到服务器的时候，上传完成后的回调
     *
     * @param attachments
     * @param showProgressTips
     * @param callbackContext
     */
    private void uploadMixSourceTypeComplete(List<UploadFileWrapper> attachments, boolean showProgressTips, CallbackContext callbackContext) {
        // Builds one result per attachment, covering reused downloads, cloud-drive picks and
        // freshly uploaded files.
        JSONArray resourceIdArray = new JSONArray();
        try {
            for (UploadFileWrapper attachment : attachments) {
                JSONObject serverIdObj = new JSONObject();
                UploadFile f = attachment.getUploadFile();
                File file = f.getFile();
                String id = MXBase64Util.encodeUrl(file.getAbsolutePath());
                // serverId appears only for attachments that actually went through the upload.
                if (attachment.getUploadedFileId() != null) {
                    serverIdObj.put("serverId", attachment.getUploadedFileId().replace("uploaded_file:", ""));
                }
                serverIdObj.put("localId", localResSchemPub + "://" + id);
                serverIdObj.put("url", localResSchemPub + "://" + id);
                if (attachment.getUploadFile() != null) {
                    serverIdObj.put("name", attachment.getUploadFile().getFileName());
                    // A zero file length (cloud-drive entries) falls back to the cloud file size
                    // string that was recorded at selection.
                    if (attachment.getFileLength() != 0) {
                        serverIdObj.put("size", attachment.getFileLength());
                    } else {
                        serverIdObj.put("size", attachment.getPanFileSize());
                    }
                    // A download record, when present, supplies contentType, fingerprint and
                    // file_pointer, using the same fallback chain as in upload.
                    FilePO po = attachment.getDownloadFile();
                    if (po != null) {
                        String contentType = po.getContent_type();
                        if (TextUtils.isEmpty(contentType)) {
                            contentType = attachment.getMimeType();
                        }
                        if (TextUtils.isEmpty(contentType)) {
                            contentType = MimeUtility.getMimeTypeByExtension(file.getName());
                        }
                        if (TextUtils.isEmpty(contentType)) {
                            contentType = "image/jpeg";
                        }
                        serverIdObj.put("contentType", contentType);
                        serverIdObj.put("fingerprint", po.getFingerprint());
                        serverIdObj.put("file_pointer", po.getFile_pointer());
                    }
                }
                // Cloud-drive entries also carry their download URL, and their contentType is
                // replaced by the wrapper's MIME type or the extension guess.
                if (!TextUtils.isEmpty(attachment.getPanDownloadUrl())) {
                    serverIdObj.put("downloadUrl", attachment.getPanDownloadUrl());
                    String mimeType = attachment.getMimeType();
                    if (TextUtils.isEmpty(mimeType)) {
                        mimeType = MimeUtility.getMimeTypeByExtension(file.getName());
                    }
                    serverIdObj.put("contentType", mimeType);
                }
                // file_id is set only for attachments that reused an id from the download records.
                if (attachment.getFileId() != null) {
                    serverIdObj.put("file_id", attachment.getFileId());
                }
                resourceIdArray.put(serverIdObj);
            }
            // The array is sent as a JSON string, as in the plain upload path.
            callbackContext.success(resourceIdArray.toString());
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        } finally {
            // Cleared in finally, so the next mixed upload starts empty even after an exception;
            // the dialog is closed on the UI thread.
            this.finalAttachments.clear();
            if (showProgressTips && progressDialog != null) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * One instance per saveFile2Cloud request. It collects success and fail arrays over several
     * finish events and replies once the request's counter in save2CloudRequest runs out.
     */
    static class Save2CloudUploadFinishListener implements PanUploadFileFinishListener {
        private String uniqueness;
        private CallbackContext callbackContext;
        private JSONObject jsonObject;

        /**
         * uniqueness must match the key stored in save2CloudRequest before the first finish event,
         * because onUploadFinish unboxes the count for it.
         */
        public Save2CloudUploadFinishListener(String uniqueness, CallbackContext callbackContext) {
            this.uniqueness = uniqueness;
            this.callbackContext = callbackContext;
            this.jsonObject = new JSONObject();
        }

        /**
         * Each call records one finished file, then decrements the shared counter.
         */
        @Override
        public void onUploadFinish(PanUploadFinishInfo panUploadFinishInfo) {
            // Failed files go under "fail"; the array is created on the first failure.
            if (panUploadFinishInfo.isError()) {
                JSONArray failArray = jsonObject.optJSONArray("fail");
                if (failArray == null) {
                    failArray = new JSONArray();
                    try {
                        jsonObject.put("fail", failArray);
                    } catch (Exception e) {
                        MXLog.e("mx_app_warning", e);
                    }
                }
                try {
                    // The finish info's object is expected to be a JSONObject; the error text is
                    // added to it as "errorMsg" before it is stored.
                    JSONObject object = (JSONObject) panUploadFinishInfo.getObject();
                    object.put("errorMsg", panUploadFinishInfo.getErrorMsg());
                    failArray.put(object);
                } catch (Exception e) {
                    MXLog.e("mx_app_warning", e);
                }
            } else {
                // Successful files go under "success"; the array is created on the first success.
                JSONArray successArray = jsonObject.optJSONArray("success");
                if (successArray == null) {
                    successArray = new JSONArray();
                    try {
                        jsonObject.put("success", successArray);
                    } catch (Exception e) {
                        MXLog.e("mx_app_warning", e);
                    }
                }
                try {
                    successArray.put(panUploadFinishInfo.getObject());
                } catch (Exception e) {
                    MXLog.e("mx_app_warning", e);
                }
            }
            // The counter is decremented and written back. Example: 2 expected files give 1 after
            // the first event and 0 after the second, and the collected object is sent then.
            int rest = save2CloudRequest.get(uniqueness) - 1;
            save2CloudRequest.put(uniqueness, rest);
            if (rest == 0) {
                callbackContext.success(jsonObject);
            } else if (rest < 0) {
                // A count already below zero also sends the object again.
                callbackContext.success(jsonObject);
            }
        }
    }

    /**
     * Registers every non-empty path and returns one metadata object per file. names must be at
     * least as long as list, because names[i] is read by the same index.
     */
    private JSONArray getLocalResArray(String[] list, String[] names, String thumbailUrl, int type) throws JSONException {
        JSONArray array = new JSONArray();
        String[] imageMd5s = new String[list.length];
        for (int i = 0; i < list.length; i++) {
            String imagePath = list[i];
            // Null or empty paths (for example slots skipped as oversized in onActivityResult) are
            // left out of the result.
            if (TextUtils.isEmpty(imagePath)) {
                continue;
            }
            // type 0 marks camera or gallery images, whose EXIF rotation is fixed in place, as
            // onImageSelect does.
            if (type == 0) {
                int degree = ImageUtil.getBitmapDegree(imagePath);
                if (degree != 0) {
                    ImageUtil.compressBmpToFile(ImageUtil.rotateBitmapByDegree(BitmapFactory.decodeFile(imagePath), degree), imagePath);
                }
            }
            // The extension of the name decides contentType; a null or empty name leaves it null.
            String name = names[i];
            try {
                File file = new File(imagePath);
                if (!file.exists()) {
                    file.mkdir();
                }
                // File size in bytes, sent to the page as a string.
                long fileSize = file.length();
                // The same path-derived id as in onImageSelect, so repeated registration of one
                // path always produces one id.
                String id = MXBase64Util.encodeUrl(imagePath);
                String contentType = null;
                if (name != null && !TextUtils.isEmpty(name)) {
                    contentType = MimeUtility.getMimeTypeByExtension(name);
                }
                LocalResource localRes = new LocalResource();
                // For type 0 the stored content type stays empty so upload treats the file as an
                // image, while the JSON still reports the extension-derived type.
                if (type == 0) {
                    localRes.setContentType("");
                } else {
                    localRes.setContentType(contentType);
                }
                localRes.setName(name);
                localRes.setUrl(id);
                localRes.setThumbnailUrl(thumbailUrl);
                // The path maps to metadata and the id maps to the path; getLocalUrlByLocalId and
                // remapUri rely on both entries.
                localResMap.put(imagePath, localRes);
                mediaMap.put(id, imagePath);
                imageMd5s[i] = id;
                JSONObject localIdObj = new JSONObject();
                localIdObj.put("url", localResSchemPub + "://" + id);
                localIdObj.put("thumbnailUrl", localResSchemPub + "://" + id);
                localIdObj.put("localUrl", imagePath);
                localIdObj.put("name", name);
                localIdObj.put("contentType", contentType);
                // Size and timestamp are strings and milliseconds respectively.
                localIdObj.put("size", String.valueOf(fileSize));
                localIdObj.put("timestamp", System.currentTimeMillis());
                array.put(localIdObj);
            } catch (UnsupportedEncodingException e) {
                MXLog.e("mx_app_warning", e);
            }
        }
        return array;
    }

    /**
     * Like getLocalResArray, but every entry gets the picker's shared downloadUrl and size. That
     * is what lets uploadImage send it without re-uploading and lets remapUri show a placeholder
     * for cloud images.
     */
    private JSONArray getCloudDriveLocalRes(String[] list, String[] names, String downloadUrl, long size) throws JSONException {
        JSONArray array = new JSONArray();
        String[] imageMd5s = new String[list.length];
        for (int i = 0; i < list.length; i++) {
            String imagePath = list[i];
            // A null path is replaced by the download URL, which then becomes both the map key and
            // the source of the encoded id.
            if (imagePath == null) {
                imagePath = downloadUrl;
            }
            String name = names[i];
            if (!TextUtils.isEmpty(imagePath)) {
                try {
                    File file = new File(imagePath);
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    String id = MXBase64Util.encodeUrl(imagePath);
                    String contentType = null;
                    if (name != null && !TextUtils.isEmpty(name)) {
                        contentType = MimeUtility.getMimeTypeByExtension(name);
                    }
                    LocalResource localRes = new LocalResource();
                    // The content type always comes from the name here; there is no empty-type
                    // image case.
                    localRes.setContentType(contentType);
                    localRes.setName(name);
                    localRes.setUrl(id);
                    // The download URL stored here is the signal uploadImage checks to mark the
                    // attachment as not needing upload.
                    localRes.setDownloadUrl(downloadUrl);
                    localRes.setSize(size);
                    localResMap.put(imagePath, localRes);
                    mediaMap.put(id, imagePath);
                    imageMd5s[i] = id;
                    JSONObject localIdObj = new JSONObject();
                    localIdObj.put("url", localResSchemPub + "://" + id);
                    localIdObj.put("thumbnailUrl", localResSchemPub + "://" + id);
                    localIdObj.put("localUrl", imagePath);
                    localIdObj.put("name", name);
                    localIdObj.put("contentType", contentType);
                    localIdObj.put("size", String.valueOf(size));
                    localIdObj.put("timestamp", System.currentTimeMillis());
                    // put(i, …) places the entry at index i, and org.json pads skipped indexes
                    // with null, so the result stays aligned with the input.
                    array.put(i, localIdObj);
                } catch (UnsupportedEncodingException e) {
                    MXLog.e("mx_app_warning", e);
                }
            }
        }
        return array;
    }

    /**
     * Returns true only when "front_camera" is listed and "camera" is not. Example:
     * ["front_camera","album"] gives true; ["camera","front_camera"] gives false.
     */
    private boolean useFrontCamera(String[] source) {
        List<String> sourceList = Arrays.asList(source);
        if (!sourceList.contains(BACKGROUND_CAMERA) && sourceList.contains(FRONT_CAMERA)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Which menu is shown depends only on the number of source types, not on which ones were sent;
     * only a one-element array is checked by value. Request codes tell the results apart: 7/3 for
     * the image flow, 16/17 for the file flow and the 3- and 4-item menus, 15 for the file picker,
     * 20 for the cloud drive.
     */
    public void selectPhoto(final String source[], final int photoCount, Boolean chooseFile) {
        final PermissionRequest permissionRequest = new PermissionRequest(this.cordova.getActivity());

        // With two sources, the image flow (codes 7 and 3) and the file flow (codes 16 and 17)
        // differ only in request codes and in how the camera output URI is built.
        if (source.length == 2) {
            if (!chooseFile){
                MXDialog.Builder builder = new MXDialog.Builder(this.cordova.getActivity());
                builder.setTitle(cordova.getActivity().getString(R.string.mx_dialog_title_please_select_pic_src));
                builder.setItems(new String[]{
                                cordova.getActivity().getString(R.string.mx_dialog_option_from_camera),
                                cordova.getActivity().getString(R.string.mx_dialog_option_from_media_library)},
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    // Item 0 is the camera and needs only the CAMERA permission.
                                    String[] permissions = new String[]{"android.permission.CAMERA"};
                                    permissionRequest.requestPermissions(permissions, new PermissionListener() {
                                        @Override
                                        public void onGranted() {

                                            MXKit.getInstance().refreshInitTimestamp();
                                            // ready() creates the capture file first; a null
                                            // targetFile means storage is not mounted, and the
                                            // pick stops silently.
                                            MXCommon.this.ready("jpg");
                                            if (MXCommon.this.targetFile == null) return;
                                            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

                                            // The front-camera extra is only a request, sent when
                                            // the sources name the front camera and not the back
                                            // one.
                                            if (useFrontCamera(source)) {
                                                cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
                                            }
                                            // The FileProvider authority is the app's package name
                                            // plus "." followed by "mx.file.provider", except for
                                            // one fixed package name, which uses the bare
                                            // "mx.file.provider".
                                            String packageName = "com.welbefen.client".equals(MXCommon.this.cordova.getActivity().getPackageName()) ? "" : MXCommon.this.cordova.getActivity().getPackageName() + ".";
                                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(MXCommon.this.cordova.getActivity(), packageName + "mx.file.provider", MXCommon.this.targetFile));
                                            // Code 7 sends the photo through prepareSmallBitmap
                                            // and onImageSelect, or through compression in file
                                            // mode.
                                            MXCommon.this.cordova.startActivityForResult(MXCommon.this, cameraIntent, 7);
                                        }

                                        @Override
                                        public void onDenied(List<String> deniedPermissions) {

                                        }

                                        @Override
                                        public void onShouldShowRationale(List<String> deniedPermissions) {
                                            //提示用户开启权限
                                            String content = PermissionRequest.deniedPermissionToMsg(deniedPermissions);
                                            PermissionRequest.showDialog(MXCommon.this.cordova.getActivity(), content);
                                        }
                                    });
                                } else {
                                    // Item 1 is the gallery, which needs storage permission; its
                                    // result returns as code 3 with the "all_path" array.
                                    String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                                    permissionRequest.requestPermissions(permissions, new PermissionListener() {
                                        @Override
                                        public void onGranted() {
                                            Intent intent = new Intent(MXCommon.this.cordova.getActivity(), GalleryActivity.class);
                                            // photoCount is the page's first argument and limits
                                            // how many images the gallery lets the user pick.
                                            intent.putExtra("INTENT_KEY_IMAGE_MAX_SIZE", photoCount);
                                            intent.putExtra("IS_MAX_SIZE_ENABLE", true);
                                            MXCommon.this.cordova.startActivityForResult(MXCommon.this, intent, 3);
                                        }

                                        @Override
                                        public void onDenied(List<String> deniedPermissions) {

                                        }

                                        @Override
                                        public void onShouldShowRationale(List<String> deniedPermissions) {
                                            //提示用户开启权限
                                            String content = PermissionRequest.deniedPermissionToMsg(deniedPermissions);
                                            PermissionRequest.showDialog(MXCommon.this.cordova.getActivity(), content);
                                        }
                                    });
                                }
                            }
                        });
                builder.show();
            } else {
                // The file-flow menu has the same two items; its results come back as codes 16 and
                // 17, which report through onFileSelect.
                MXDialog.Builder builder = new MXDialog.Builder(this.cordova.getActivity());
                builder.setTitle(cordova.getActivity().getString(R.string.mx_dialog_title_please_select_pic_src));
                builder.setItems(new String[]{
                                cordova.getActivity().getString(R.string.mx_dialog_option_from_camera),
                                cordova.getActivity().getString(R.string.mx_dialog_option_from_media_library)},
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    String[] permissions = new String[]{"android.permission.CAMERA"};
                                    permissionRequest.requestPermissions(permissions, new PermissionListener() {
                                        @Override
                                        public void onGranted() {

                                            MXKit.getInstance().refreshInitTimestamp();
                                            MXCommon.this.ready("jpg");
                                            if (MXCommon.this.targetFile == null) return;
                                            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

                                            if (useFrontCamera(source)) {
                                                cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
                                            }

                                            // This capture passes a plain file URI, unlike the
                                            // FileProvider URI used in the image flow.
                                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(MXCommon.this.targetFile));
                                            MXCommon.this.cordova.startActivityForResult(MXCommon.this, cameraIntent, 16);
                                        }

                                        @Override
                                        public void onDenied(List<String> deniedPermissions) {

                                        }

                                        @Override
                                        public void onShouldShowRationale(List<String> deniedPermissions) {
                                            //提示用户开启权限
                                            String content = PermissionRequest.deniedPermissionToMsg(deniedPermissions);
                                            PermissionRequest.showDialog(MXCommon.this.cordova.getActivity(), content);
                                        }
                                    });
                                } else {
                                    String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                                    permissionRequest.requestPermissions(permissions, new PermissionListener() {
                                        @Override
                                        public void onGranted() {
                                            Intent intent = new Intent(MXCommon.this.cordova.getActivity(), GalleryActivity.class);
                                            intent.putExtra("INTENT_KEY_IMAGE_MAX_SIZE", photoCount);
                                            intent.putExtra("IS_MAX_SIZE_ENABLE", true);
                                            // Code 17 reads the gallery paths and, in file mode
                                            // with a size limit, compresses them.
                                            MXCommon.this.cordova.startActivityForResult(MXCommon.this, intent, 17);
                                        }

                                        @Override
                                        public void onDenied(List<String> deniedPermissions) {

                                        }

                                        @Override
                                        public void onShouldShowRationale(List<String> deniedPermissions) {
                                            //提示用户开启权限
                                            String content = PermissionRequest.deniedPermissionToMsg(deniedPermissions);
                                            PermissionRequest.showDialog(MXCommon.this.cordova.getActivity(), content);
                                        }
                                    });
                                }
                            }
                        });
                builder.show();
            }
        } else if (source.length == 3) {
            // Three sources add a file-picker item, whose result comes back as code 15.
            MXDialog.Builder builder = new MXDialog.Builder(this.cordova.getActivity());
            builder.setTitle(cordova.getActivity().getString(R.string.mx_dialog_title_please_select_pic_src));
            builder.setItems(new String[]{
                            cordova.getActivity().getString(R.string.mx_dialog_option_from_camera),
                            cordova.getActivity().getString(R.string.mx_dialog_option_from_media_library),
                            cordova.getActivity().getString(R.string.mx_dialog_option_from_file)},
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                String[] permissions = new String[]{"android.permission.CAMERA"};
                                permissionRequest.requestPermissions(permissions, new PermissionListener() {
                                    @Override
                                    public void onGranted() {

                                        MXKit.getInstance().refreshInitTimestamp();
                                        MXCommon.this.ready("jpg");
                                        if (MXCommon.this.targetFile == null) return;
                                        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

                                        if (useFrontCamera(source)) {
                                            cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
                                        }

                                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(MXCommon.this.targetFile));
                                        MXCommon.this.cordova.startActivityForResult(MXCommon.this, cameraIntent, 16);
                                    }

                                    @Override
                                    public void onDenied(List<String> deniedPermissions) {

                                    }

                                    @Override
                                    public void onShouldShowRationale(List<String> deniedPermissions) {
                                        //提示用户开启权限
                                        String content = PermissionRequest.deniedPermissionToMsg(deniedPermissions);
                                        PermissionRequest.showDialog(MXCommon.this.cordova.getActivity(), content);
                                    }
                                });
                            } else if (which == 1) {
                                String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                                permissionRequest.requestPermissions(permissions, new PermissionListener() {
                                    @Override
                                    public void onGranted() {
                                        Intent intent = new Intent(MXCommon.this.cordova.getActivity(), GalleryActivity.class);
                                        intent.putExtra("INTENT_KEY_IMAGE_MAX_SIZE", photoCount);
                                        intent.putExtra("IS_MAX_SIZE_ENABLE", true);
                                        MXCommon.this.cordova.startActivityForResult(MXCommon.this, intent, 17);
                                    }

                                    @Override
                                    public void onDenied(List<String> deniedPermissions) {

                                    }

                                    @Override
                                    public void onShouldShowRationale(List<String> deniedPermissions) {
                                        //提示用户开启权限
                                        String content = PermissionRequest.deniedPermissionToMsg(deniedPermissions);
                                        PermissionRequest.showDialog(MXCommon.this.cordova.getActivity(), content);
                                    }
                                });
                            } else {
                                // The file picker receives photoCount as its selection limit.
                                FilePickerActivity.cordovaStartFilePickActivityForResult(MXCommon.this, MXCommon.this.cordova.getActivity(), MXCommon.this.cordova, photoCount, 15);
                            }
                        }
                    });
            builder.show();
        } else if (source.length == 4) {
            // Four sources add a cloud-drive item on top of camera, gallery and files.
            MXDialog.Builder builder = new MXDialog.Builder(this.cordova.getActivity());
            builder.setTitle(cordova.getActivity().getString(R.string.mx_dialog_title_please_select_pic_src));
            builder.setItems(new String[]{
                            cordova.getActivity().getString(R.string.mx_dialog_option_from_camera),
                            cordova.getActivity().getString(R.string.mx_dialog_option_from_media_library),
                            cordova.getActivity().getString(R.string.mx_dialog_option_from_file),
                            cordova.getActivity().getString(R.string.mx_dialog_option_from_cloud_drive)},
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                String[] permissions = new String[]{"android.permission.CAMERA"};
                                permissionRequest.requestPermissions(permissions, new PermissionListener() {
                                    @Override
                                    public void onGranted() {

                                        MXKit.getInstance().refreshInitTimestamp();
                                        MXCommon.this.ready("jpg");
                                        if (MXCommon.this.targetFile == null) return;
                                        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

                                        if (useFrontCamera(source)) {
                                            cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
                                        }

                                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(MXCommon.this.targetFile));
                                        MXCommon.this.cordova.startActivityForResult(MXCommon.this, cameraIntent, 16);
                                    }

                                    @Override
                                    public void onDenied(List<String> deniedPermissions) {

                                    }

                                    @Override
                                    public void onShouldShowRationale(List<String> deniedPermissions) {
                                        //提示用户开启权限
                                        String content = PermissionRequest.deniedPermissionToMsg(deniedPermissions);
                                        PermissionRequest.showDialog(MXCommon.this.cordova.getActivity(), content);
                                    }
                                });
                            } else if (which == 1) {
                                String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                                permissionRequest.requestPermissions(permissions, new PermissionListener() {
                                    @Override
                                    public void onGranted() {
                                        Intent intent = new Intent(MXCommon.this.cordova.getActivity(), GalleryActivity.class);
                                        intent.putExtra("INTENT_KEY_IMAGE_MAX_SIZE", photoCount);
                                        intent.putExtra("IS_MAX_SIZE_ENABLE", true);
                                        MXCommon.this.cordova.startActivityForResult(MXCommon.this, intent, 17);
                                    }

                                    @Override
                                    public void onDenied(List<String> deniedPermissions) {

                                    }

                                    @Override
                                    public void onShouldShowRationale(List<String> deniedPermissions) {
                                        //提示用户开启权限
                                        String content = PermissionRequest.deniedPermissionToMsg(deniedPermissions);
                                        PermissionRequest.showDialog(MXCommon.this.cordova.getActivity(), content);
                                    }
                                });
                            } else if (which == 2) {
                                FilePickerActivity.cordovaStartFilePickActivityForResult(MXCommon.this, MXCommon.this.cordova.getActivity(), MXCommon.this.cordova, photoCount, 15);
                            } else {
                                // The cloud-drive item opens only when the cloud option is enabled
                                // for this user; otherwise a toast tells them the app is needed.
                                if (WBSysUtils.isDisplaySaveToCloudDiskOption(MXCommon.this.cordova.getActivity())) {
                                    PanMainActivity.cordovaStartPanMainActivityForResult(MXCommon.this, MXCommon.this.cordova.getActivity(), MXCommon.this.cordova, 20);
                                } else {
                                    WBSysUtils.toast(MXCommon.this.cordova.getActivity(), MXCommon.this.cordova.getActivity().getString(R.string.mx_app_store_app_install_alert), Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    });
            builder.show();
        } else {
            // With one source, only its name decides the action: album and file show a one-item
            // menu first, camera opens directly, and cloudDrive is checked by a separate if after
            // the file check.
            if ("album".equalsIgnoreCase(source[0])) {
                MXDialog.Builder builder = new MXDialog.Builder(this.cordova.getActivity());
                builder.setTitle(cordova.getActivity().getString(R.string.mx_dialog_title_please_select_pic_src));
                builder.setItems(new String[]{cordova.getActivity().getString(R.string.mx_dialog_option_from_media_library)}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                        permissionRequest.requestPermissions(permissions, new PermissionListener() {
                            @Override
                            public void onGranted() {
                                Intent intent = new Intent(MXCommon.this.cordova.getActivity(), GalleryActivity.class);
                                intent.putExtra("INTENT_KEY_IMAGE_MAX_SIZE", photoCount);
                                intent.putExtra("IS_MAX_SIZE_ENABLE", true);
                                MXCommon.this.cordova.startActivityForResult(MXCommon.this, intent, 3);
                            }

                            @Override
                            public void onDenied(List<String> deniedPermissions) {

                            }

                            @Override
                            public void onShouldShowRationale(List<String> deniedPermissions) {
                                //提示用户开启权限
                                String content = PermissionRequest.deniedPermissionToMsg(deniedPermissions);
                                PermissionRequest.showDialog(MXCommon.this.cordova.getActivity(), content);
                            }
                        });
                    }
                });
                builder.show();
            } else if ("camera".equalsIgnoreCase(source[0]) || "front_camera".equalsIgnoreCase(source[0])) {
                // "camera" and "front_camera" start the capture at once, with no menu; the result
                // comes back as code 7.
                final String cameraType = source[0];
                String[] permissions = new String[]{"android.permission.CAMERA"};
                permissionRequest.requestPermissions(permissions, new PermissionListener() {
                    @Override
                    public void onGranted() {

                        MXKit.getInstance().refreshInitTimestamp();
                        MXCommon.this.ready("jpg");
                        if (MXCommon.this.targetFile == null) return;
                        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                        // The front-camera extra is added only when the page asked for
                        // "front_camera", compared without regard to case.
                        if (FRONT_CAMERA.equalsIgnoreCase(cameraType)) {
                            cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
                        }
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(MXCommon.this.targetFile));
                        // Uses code 7 even when chooseFile is true; onActivityResult then uses
                        // chooseFile to decide on compression.
                        MXCommon.this.cordova.startActivityForResult(MXCommon.this, cameraIntent, 7);
                    }

                    @Override
                    public void onDenied(List<String> deniedPermissions) {

                    }

                    @Override
                    public void onShouldShowRationale(List<String> deniedPermissions) {
                        //提示用户开启权限
                        String content = PermissionRequest.deniedPermissionToMsg(deniedPermissions);
                        PermissionRequest.showDialog(MXCommon.this.cordova.getActivity(), content);
                    }
                });

            }
            // The file source opens the file picker with code 15.
            if ("file".equalsIgnoreCase(source[0])) {
                MXDialog.Builder builder = new MXDialog.Builder(this.cordova.getActivity());
                builder.setTitle(cordova.getActivity().getString(R.string.mx_dialog_title_please_select_file_src));
                builder.setItems(new String[]{cordova.getActivity().getString(R.string.mx_dialog_option_from_file)}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        FilePickerActivity.cordovaStartFilePickActivityForResult(MXCommon.this, MXCommon.this.cordova.getActivity(), MXCommon.this.cordova, photoCount, 15);
                    }
                });
                builder.show();
            } if ("cloudDrive".equalsIgnoreCase(source[0])) {
                // The cloud-drive source opens the cloud-drive picker (code 20) if enabled,
                // otherwise shows the same toast as the four-item menu.
                MXDialog.Builder builder = new MXDialog.Builder(this.cordova.getActivity());
                builder.setTitle(cordova.getActivity().getString(R.string.mx_dialog_title_please_select_file_src));
                builder.setItems(new String[]{
                                cordova.getActivity().getString(R.string.mx_dialog_option_from_cloud_drive)},
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (WBSysUtils.isDisplaySaveToCloudDiskOption(MXCommon.this.cordova.getActivity())) {
                                    PanMainActivity.cordovaStartPanMainActivityForResult(MXCommon.this, MXCommon.this.cordova.getActivity(), MXCommon.this.cordova, 20);
                                } else {
                                    WBSysUtils.toast(MXCommon.this.cordova.getActivity(), MXCommon.this.cordova.getActivity().getString(R.string.mx_app_store_app_install_alert), Toast.LENGTH_SHORT);
                                }
                            }
                        });
                builder.show();
            }
        }
    }

    /**
     * Creates the camera's capture target under the image engine path, and sets targetFile to null
     * when external storage is not mounted.
     */
    public void ready(String fileSuffix) {
        // "mounted" is the string value of Environment.MEDIA_MOUNTED, used here as a literal.
        final String extern_storage_state = "mounted";
        // The current milliseconds keep names unique: suffix "jpg" at time 12345 gives
        // "12345TEMP.jpg".
        String fileName = System.currentTimeMillis() + "TEMP." + fileSuffix;
        // When storage is not mounted, targetFile is null and each camera path stops before
        // starting the capture intent.
        if (!Environment.getExternalStorageState().equals(extern_storage_state)) {
            targetFile = null;
            return;
        }

        // targetFile is assigned before the create attempt, so callers still get the path when
        // createNewFile fails and only the log shows the failure.
        targetFile = new File(MXKit.getInstance().getKitConfiguration().getImageEnginePath(), fileName);

        try {
            // The empty file is created up front so the camera app can write into that exact path.
            targetFile.createNewFile();
        } catch (IOException e) {
            MXLog.e("mx_app_warning", e);
        }

    }

    /**
     * resultCode is never checked; each case relies on data or targetFile instead. Any exception
     * inside is logged and turned into onFail, which sends "Image Select Fail!" to the page.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            switch (requestCode) {
                // Gallery in the image flow: the selected paths come in the "all_path" string
                // array.
                case 3:
                    if (data == null) {
                        return;
                    }
                    // In file mode the gallery paths go to Luban compression, which reports them
                    // later through onFileSelect.
                    if (chooseFile) {
                        lubanCompressFiles(data.getStringArrayExtra("all_path"));
                        return;
                    }
                    String[] list = data.getStringArrayExtra("all_path");
                    onImageSelectListener.onImageSelect(list);
                    break;
                // Camera in the image flow; the photo was written to targetFile by the camera app.
                case 7:
                    MXLog.log("web_error", "[MXCommon] [onActivityResult] request code is AUDIO_PIC");
                    // A null targetFile means storage was not mounted when the capture started.
                    if (targetFile == null) {
                        MXLog.log("web_error", "[MXCommon] [onActivityResult] targetFile is not exsit!");
                        return;
                    }
                    MXLog.log("web_error", "[MXCommon] [onActivityResult] targetFile path {} ", targetFile.getAbsolutePath());
                    String proPath = targetFile.getAbsolutePath();
                    // In file mode, the single photo is compressed to the chooseFile limit instead
                    // of being downscaled.
                    if (chooseFile) {
                        try {
                            lubanCompressFile(proPath);
                        } catch (Exception e) {
                            MXLog.log("web_error", "[MXCommon] [onActivityResult] make rummberstamp error {} ", e);
                        }
                        return;
                    }
                    // prepareSmallBitmap makes the reduced copy that is reported; a null path ends
                    // the request with no reply.
                    String smallImagePath = WBSysUtils.prepareSmallBitmap(proPath);
                    MXLog.log("web_error", "[MXCommon] [onActivityResult] prepare small file path {} ", smallImagePath);
                    if (smallImagePath == null) {
                        return;
                    }
                    // The reduced copy is rotated upright according to its EXIF angle and written
                    // over itself.
                    int degree = ImageUtil.getBitmapDegree(smallImagePath);
                    ImageUtil.compressBmpToFile(ImageUtil.rotateBitmapByDegree(BitmapFactory.decodeFile(smallImagePath), degree), smallImagePath);
                    onImageSelectListener.onImageSelect(new String[]{smallImagePath});
                    break;
                // Camera in the file flow: the same steps as code 7, but the reply goes through
                // onFileSelect with type 0.
                case 16:
                    if (targetFile == null) {
                        return;
                    }
                    String filePath = targetFile.getAbsolutePath();
                    // In file mode, compression replaces downscaling and the reply comes from the
                    // compressor.
                    if (chooseFile) {
                        try {
                            lubanCompressFile(filePath);
                        } catch (Exception e) {
                            MXLog.log("web_error", "[MXCommon] [onActivityResult] make rummberstamp error {} ", e);
                        }
                        return;
                    }
                    String smallFilePath = WBSysUtils.prepareSmallBitmap(targetFile.getAbsolutePath());
                    if (smallFilePath == null) {
                        return;
                    }
                    int degreeValue = ImageUtil.getBitmapDegree(smallFilePath);
                    ImageUtil.compressBmpToFile(ImageUtil.rotateBitmapByDegree(BitmapFactory.decodeFile(smallFilePath), degreeValue), smallFilePath);
                    // The single file is reported as a one-element list with its file name as the
                    // display name.
                    onImageSelectListener.onFileSelect(new String[]{smallFilePath}, new String[]{getFileNameByPath(smallFilePath)}, null, 0);
                    break;
                // Gallery in the file flow; the display names are derived from the paths.
                case 17:
                    if (data == null) {
                        return;
                    }
                    if (chooseFile) {
                        lubanCompressFiles(data.getStringArrayExtra("all_path"));
                        return;
                    }
                    String[] galleryPaths = data.getStringArrayExtra("all_path");
                    // Each display name is the last path segment, e.g. "/a/b/c.jpg" gives "c.jpg".
                    String[] galleryNames = new String[galleryPaths.length];
                    for (int i = 0; i < galleryPaths.length; i++) {
                        galleryNames[i] = getFileNameByPath(galleryPaths[i]);
                    }
                    onImageSelectListener.onFileSelect(galleryPaths, galleryNames, null, 0);
                    break;
                // File picker result: images, videos and other files are checked by size, and each
                // oversized one is skipped with a toast.
                case 15:
                    if (data == null) {
                        return;
                    }
                    FilePickerParcelObject filePickerObject = data.getParcelableExtra(FilePickerParcelObject.class.getCanonicalName());
                    // A missing or empty selection replies nothing.
                    if (filePickerObject == null || filePickerObject.count <= 0) {
                        return;
                    }
                    boolean[] isImages = filePickerObject.image;
                    boolean[] isVideos = filePickerObject.video;
                    List<String> selectMediaPathList = filePickerObject.filePaths;
                    List<String> selectMediaNameList = filePickerObject.fileNames;
                    String[] paths = new String[selectMediaPathList.size()];
                    String[] names = new String[selectMediaNameList.size()];
                    for (int i = 0; i < selectMediaPathList.size(); i++) {
                        String image = "";
                        String name = "";
                        // The image and video flags are matched to the path list by index, so both
                        // arrays must be at least as long as the path list.
                        if (isImages[i]) {
                            image = selectMediaPathList.get(i);
                            name = selectMediaNameList.get(i);
                            // A non-zero result from checkAttachementSize means the file is too
                            // big; the toast states the maximum allowed size.
                            if (image != null && WBSysUtils.checkAttachementSize(cordova.getActivity(), image) != 0) {
                                int max_file_size = WBSysUtils.uploadFileMaxSize();
                                String message = String.format(cordova.getActivity().getString(R.string.mx_attachement_oversize), max_file_size);
                                WBSysUtils.toast(cordova.getActivity(), message, Toast.LENGTH_SHORT,true);
                                continue;
                            }
                        } else if (isVideos[i]) {
                            image = selectMediaPathList.get(i);
                            name = selectMediaNameList.get(i);
                            Bitmap firstFrame = null;
                            if (image != null && !"".equals(image)) {
                                int size = WBSysUtils.checkAttachementSize(cordova.getActivity(), image);
                                if (size != 0) {
                                    int max_file_size = WBSysUtils.uploadFileMaxSize();
                                    String message = String.format(cordova.getActivity().getString(R.string.mx_attachement_oversize), max_file_size);
                                    WBSysUtils.toast(cordova.getActivity(), message, Toast.LENGTH_SHORT,true);
                                    continue;
                                }
                                // Videos also need a readable first frame; a null thumbnail marks
                                // a video that cannot be sent.
                                firstFrame = ThumbnailUtils.createVideoThumbnail(image, MediaStore.Images.Thumbnails.MINI_KIND);
                            }
                            // A video is also skipped when no thumbnail could be made, for
                            // instance when its path was empty.
                            if (firstFrame == null) {
                                WBSysUtils.toast(cordova.getActivity(), R.string.mx_toast_video_read_fail_can_not_send, Toast.LENGTH_SHORT);
                                continue;
                            }
                        } else {
                            // Other files only pass the size check.
                            image = selectMediaPathList.get(i);
                            name = selectMediaNameList.get(i);
                            int fileSize = WBSysUtils.checkAttachementSize(cordova.getActivity(), image);
                            if (fileSize != 0) {
                                int max_file_size = WBSysUtils.uploadFileMaxSize();
                                String message = String.format(cordova.getActivity().getString(R.string.mx_attachement_oversize), max_file_size);
                                WBSysUtils.toast(cordova.getActivity(), message, Toast.LENGTH_SHORT,true);
                                continue;
                            }
                        }
                        // Skipped slots stay null, and getLocalResArray later leaves them out.
                        paths[i] = image;
                        names[i] = name;
                    }
                    // Type 1 keeps the extension-based MIME type for every accepted file.
                    onImageSelectListener.onFileSelect(paths, names, null, 1);
                    break;
                // Cloud-drive result: the same size and video checks, and every accepted entry
                // shares the picker's download URL and size.
                case 20:
                    if (data == null) {
                        return;
                    }
                    FilePickerParcelObject filePickerObject1 = data.getParcelableExtra(FilePickerParcelObject.class.getCanonicalName());
                    if (filePickerObject1 == null || filePickerObject1.count <= 0) {
                        return;
                    }
                    boolean[] isImages1 = filePickerObject1.image;
                    boolean[] isVideos1 = filePickerObject1.video;
                    // The download URL and size are given once for the whole pick and are copied
                    // onto every accepted entry.
                    String downloadUrl = filePickerObject1.downloadUrl;
                    long size = filePickerObject1.size;
                    List<String> selectMediaPathList1 = filePickerObject1.filePaths;
                    List<String> selectMediaNameList1 = filePickerObject1.fileNames;
                    String[] paths1 = new String[selectMediaPathList1.size()];
                    String[] names1 = new String[selectMediaNameList1.size()];
                    for (int i = 0; i < selectMediaPathList1.size(); i++) {
                        String image = "";
                        String name = "";
                        if (isImages1[i]) {
                            image = selectMediaPathList1.get(i);
                            name = selectMediaNameList1.get(i);
                            if (image != null && WBSysUtils.checkAttachementSize(cordova.getActivity(), image) != 0) {
                                int max_file_size = WBSysUtils.uploadFileMaxSize();
                                String message = String.format(cordova.getActivity().getString(R.string.mx_attachement_oversize), max_file_size);
                                WBSysUtils.toast(cordova.getActivity(), message, Toast.LENGTH_SHORT,true);
                                continue;
                            }
                        } else if (isVideos1[i]) {
                            image = selectMediaPathList1.get(i);
                            name = selectMediaNameList1.get(i);
                            Bitmap firstFrame = null;
                            if (image != null && !"".equals(image)) {
                                int size1 = WBSysUtils.checkAttachementSize(cordova.getActivity(), image);
                                if (size1 != 0) {
                                    int max_file_size = WBSysUtils.uploadFileMaxSize();
                                    String message = String.format(cordova.getActivity().getString(R.string.mx_attachement_oversize), max_file_size);
                                    WBSysUtils.toast(cordova.getActivity(), message, Toast.LENGTH_SHORT,true);
                                    continue;
                                }
                                firstFrame = ThumbnailUtils.createVideoThumbnail(image, MediaStore.Images.Thumbnails.MINI_KIND);
                            }
                            if (firstFrame == null) {
                                WBSysUtils.toast(cordova.getActivity(), R.string.mx_toast_video_read_fail_can_not_send, Toast.LENGTH_SHORT);
                                continue;
                            }
                        } else {
                            image = selectMediaPathList1.get(i);
                            name = selectMediaNameList1.get(i);
                            int fileSize = WBSysUtils.checkAttachementSize(cordova.getActivity(), image);
                            if (fileSize != 0) {
                                int max_file_size = WBSysUtils.uploadFileMaxSize();
                                String message = String.format(cordova.getActivity().getString(R.string.mx_attachement_oversize), max_file_size);
                                WBSysUtils.toast(cordova.getActivity(), message, Toast.LENGTH_SHORT,true);
                                continue;
                            }
                        }
                        paths1[i] = image;
                        names1[i] = name;
                    }
                    // Goes through onCloudDriveSelect, which stores the download URL so the later
                    // upload can skip these files.
                    onImageSelectListener.onCloudDriveSelect(paths1, names1, downloadUrl, size);
                    break;
                // Recorded video: the path, name and thumbnail come back as intent extras.
                case MXCommon.INTENT_KEY_SELECT_VIDEO:
                    String videoPath = data.getStringExtra("send_file_path");
                    String videoName =  data.getStringExtra("send_file_name");
                    String thumbailPath = data.getStringExtra("thumbail_path");
                    // A missing path ends the request with no reply; a null data intent throws
                    // before this and ends in onFail.
                    if (videoPath == null) {
                        return;
                    }
                    String[] videoPaths = new String[]{videoPath};
                    String[] videoNames = new String[]{videoName};
                    onImageSelectListener.onFileSelect(videoPaths, videoNames, thumbailPath, 1);
                    break;
            }
        } catch (Exception e) {
            // Any exception is logged and reported through onFail, so the page receives "Image
            // Select Fail!".
            MXLog.e("mx_app_warning", e);
            onImageSelectListener.onFail();
        }
    }

    /**
     * Delivery channel from onActivityResult and the compressors back to the page; the only
     * instance is built in execute.
     */
    public interface OnImageSelectListener {

        /**
         * list holds the absolute paths of picked images; they are rotated, registered and
         * reported.
         */
        void onImageSelect(String[] list) throws JSONException;

        /**
         * type 0 marks images that get EXIF rotation and an empty content type; other values keep
         * the extension MIME type.
         */
        void onFileSelect(String[] list, String[] names, String thumbnail, int type) throws JSONException;

        /**
         * downloadUrl and size apply to every entry in list.
         */
        void onCloudDriveSelect(String[] list, String[] names, String downloadUrl, long size) throws JSONException;

        /**
         * Called after an exception while handling a picker result.
         */
        void onFail();

        /**
         * 设置异步回调，用于更新UI线程的回调
         * 
         * @param callbackContext
         */
        void setAsyncCallbackContext(CallbackContext callbackContext);

    }

    /**
     * Builds an HTTP request from the page's {type, url, headers, data}. Headers decide whether
     * data is sent as a raw string or as form pairs, and the response is returned as JSON when it
     * parses.
     */
    private boolean invokeAjaxRequrst(JSONObject jArgs, boolean saveIn, boolean toLocal, CallbackContext callbackContext) throws JSONException {
        if (jArgs != null) {

            // optString gives "" for missing fields; the emptiness check below turns that into a
            // silent true.
            String type = jArgs.optString("type");
            String url = jArgs.optString("url");

            TreeMap<String, String> headers = new TreeMap<String, String>();

            // Cleared by an Accept header containing application/json; it controls whether array
            // values are split into repeated pairs.
            boolean isAcceptJSONForamt = true;
            // Set by a Content-Type containing JSON or text, which sends data unparsed as
            // paramsStr.
            boolean textOrJSON = false;
            String contentType = null;
            // Headers are read only when saveIn is true; execute always passes true.
            if (saveIn) {
                JSONObject jsonheaders = jArgs.optJSONObject("headers");

                if (jsonheaders != null) {
                    Iterator<String> keyIterator = jsonheaders.keys();
                    while (keyIterator.hasNext()) {
                        String key = keyIterator.next();
                        String jsonvlue = jsonheaders.getString(key);
                        // Key comparisons are case-sensitive, so "accept" or "content-type" in
                        // lower case does not affect the flags, though the header is still sent.
                        if ("Accept".equals(key) && jsonvlue.contains("application/json")) {

                            isAcceptJSONForamt = false;
                        }
                        // The JSON and text content-type checks both keep the full header value,
                        // so charset parameters are preserved.
                        if ("Content-Type".equals(key) && jsonvlue.contains("application/json")) {
                            textOrJSON = true;
                            contentType = jsonvlue;
                        }
                        if ("Content-Type".equals(key) && jsonvlue.contains("text")) {
                            textOrJSON = true;
                            contentType = jsonvlue;
                        }
                        headers.put(key, jsonvlue);
                    }
                }
            }

            String paramsStr = null;
            JSONObject dataObj = null;

            // Form mode: data may be an object or a string holding JSON; a string that does not
            // parse throws JSONException out of execute.
            if (!textOrJSON) {
                if (jArgs.has("data")) {
                    try {
                        dataObj = jArgs.getJSONObject("data");
                    } catch (JSONException e) {

                        // Handles data sent as a serialized JSON string rather than as an object.
                        dataObj = new JSONObject(jArgs.getString("data"));
                    }
                }
            } else {
                if (jArgs.has("data")) {
                    paramsStr = jArgs.getString("data");
                }
            }

            // Each data field becomes one or more name/value pairs.
            List<NameValuePair> parames = new ArrayList<NameValuePair>();

            // getString turns nested values into their JSON text, so an array value arrives here
            // as "[...]".
            if (dataObj != null) {
                Iterator<String> keyIterator = dataObj.keys();
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    String value = dataObj.getString(key);
                    // Example: {"ids":["a","b"]} becomes ids=a and ids=b; a plain value, or a list
                    // with nothing added, stays one pair.
                    if (isAcceptJSONForamt) {
                        List<NameValuePair> nv = appendSplitValues(key, value);
                        if (nv != null && !nv.isEmpty()) {
                            parames.addAll(nv);
                        } else {
                            parames.add(new BasicNameValuePair(key, value));
                        }
                    } else {
                        parames.add(new BasicNameValuePair(key, value));
                    }
                }
            }

            // A missing method or URL returns true with no callback.
            if (type == null || "".equals(type) || url == null || "".equals(url)) {

                return true;
            }

            // Raw string and form pairs are both set; which one applies depends on which is
            // non-null.
            MXHttpRequestInfo httpe = new MXHttpRequestInfo();
            httpe.setContentType(contentType);
            httpe.setMethod(type.toUpperCase());
            httpe.setRequestUrl(url);
            httpe.setParams(parames);
            httpe.setParamsStr(paramsStr);
            httpe.setHeaders(headers);
            // 标识为请求来自ajax请求
            httpe.setAjax(true);
            // The base context carries the request; the callbacks answer the page directly.
            MXInternalService.getInstance(cordova.getActivity().getBaseContext()).invokeRequest(httpe, new MXRequestCallBack(
                    cordova.getActivity().getBaseContext()) {
                @Override
                public void onSuccess(String content) {
                    try {
                        // A response that is not a JSON object is returned as the raw string.
                        callbackContext.success(new JSONObject(content));
                    } catch (JSONException e) {
                        MXLog.e("mx_app_warning", e);
                        callbackContext.success(content);
                    }
                }

                @Override
                public void onFailure(MXError error) {
                    try {
                        // An error message that is JSON is returned as an object; otherwise it is
                        // wrapped as {status: -1, data: message, headers: {}}.
                        callbackContext.error(new JSONObject(error.getMessage()));
                    } catch (Exception e) {
                        // The fallback keeps the same shape as a normal ajax response, so the page
                        // can read .status and .data either way.
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("status", -1);
                            jsonObject.put("data", error.getMessage());
                            jsonObject.put("headers", new JSONObject());
                            callbackContext.error(jsonObject);
                            MXLog.e("mx_app_warning", e);
                        } catch (JSONException e1) {
                            MXLog.e("mx_app_warning", e1);
                        }

                    }

                    MXLog.d("MXCommon", "error:" + error);
                    MXLog.log("error", "[invokeRequest][onFailure]logout success!{}", error);
                }

            });

        }

        return true;
    }

    /**
     * Turns a value written as a JSON array into one pair per element, which servers read as a
     * multi-valued form field.
     */
    private List<NameValuePair> appendSplitValues(String key, String value) {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        try {
            // 只要是数组就转化为数组，便于后台处理
            if (value.startsWith("[") && value.endsWith("]")) {
                // fastjson parses the text; each element is cast to String.
                com.alibaba.fastjson.JSONArray array = (com.alibaba.fastjson.JSONArray) com.alibaba.fastjson.JSONArray.parse(value);
                Iterator<Object> it = array.iterator();
                while (it.hasNext()) {
                    // A non-string element throws ClassCastException. It is caught below, and the
                    // pairs added before it are returned.
                    String v = (String) it.next();
                    list.add(new BasicNameValuePair(key, v));
                }
                return list;
            }
        } catch (Exception e) {
            // A parse or cast failure is logged, and the list is returned as far as it got.
            MXLog.e("mx_app_warning", e);
        }

        // An empty list tells the caller to send the raw value as a single pair.
        return list;

    }

    /**
     * Downloads through FileDownloadHelper using the WebView's cookies for the URL, so
     * authenticated links work. callbackContext may be null (playVoice), and each reply checks for
     * that.
     */
    private void downloadFile(final String url, final RequestParams requestParams, final CallbackContext callbackContext) {
        // CookieManager returns the cookies the WebView holds for this URL, so the download runs
        // in the page's session.
        final String cookie = CookieManager.getInstance().getCookie(url);
        // requestParams may be null (plain download) or carry the method and headers from
        // downloadWithParams.
        final FileDownloadHelper downloadHelper = new FileDownloadHelper(cordova.getActivity().getBaseContext(), url, cookie, requestParams);
        downloadHelper.setFileDownloadListener(new FileDownloadHelper.FileDownloadListener() {
            @Override
            public void onComplete(final File file) {
                // Completion may arrive off the main thread, so the reply and the file opening are
                // posted to the main looper after 200 ms.
                Handler handler = new Handler(cordova.getActivity().getMainLooper());
                // The reply comes before openFile, so the page learns the download finished before
                // the viewer appears.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (callbackContext != null) {
                            callbackContext.success();
                        }
                        MXLog.e("FileViewTool", "[downloadFile]onComplete");
                        openFile(url, file);
                    }
                }, 200);
            }

            // A file already downloaded skips the network. Success is sent, then either a
            // reopen/redownload dialog or a direct open, as the configuration says (default: ask).
            @Override
            public void onDuplicate(final FilePO po, final File file) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callbackContext != null) {
                            callbackContext.success();
                        }
                        // The confirmation dialog is on unless the configuration turns it off.
                        if (ResourceUtil.getConfBoolean(cordova.getActivity(), "mx_error_js_api_download_before_open_alert", true)) {
                            showDownloadWarigDialog(downloadHelper, po, file);
                        } else {
                            openFile(po.getDownload_url(), file);
                        }
                    }
                });
            }
        });
        // The helper checks the local download records first, which leads to either onDuplicate or
        // a real download.
        downloadHelper.checkAndDownload();
    }

    /**
     * Gate in front of a download whose size is known: offline replies with an mxError and a
     * toast; on mobile data above the limit it asks first. Either way the download itself uses the
     * cookie-based overload with null params.
     */
    private void downloadFile(final String url, final long size, final CallbackContext callbackContext) {
        MXLog.e("FileViewTool", "[downloadFile]");
        ConnectivityManager manager = (ConnectivityManager) this.cordova.getActivity().getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (WBSysUtils.isNetworkConnected(this.cordova.getActivity())) {
            // Wi-Fi counts only when it is available and CONNECTED.
            boolean isWifi = wifiInfo.isAvailable() && wifiInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED;
            String sizeLimit = ResourceUtil.getConfString(this.cordova.getActivity(), "mx_down_file_size_limit");
            int maxsize = 0;
            if (!TextUtils.isEmpty(sizeLimit)) {
                maxsize = Integer.parseInt(sizeLimit);
            }
            // Example: limit "2048" and size 4096 on mobile data ask first; cancelling leaves the
            // callback unanswered.
            if (!isWifi && size > maxsize) {
                Resources res = this.cordova.getActivity().getResources();
                WBSysUtils.showSystemDialog(this.cordova.getActivity(), res.getString(R.string.mx_system_tip), res.getString(R.string.mx_file_to_server_no_wifi_confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        downloadFile(url, null, callbackContext);
                    }
                }, null, true);
            } else {
                downloadFile(url, null, callbackContext);
            }
        } else {
            // Offline is the one branch of this method that replies with an error.
            callbackContext.mxError(this.cordova.getActivity().getString(R.string.mx_error_no_network));
            WBSysUtils.toast(this.cordova.getActivity(), R.string.mx_error_no_network, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Audio plays in-app through AudioMediaManager; every other catalog goes to FileViewTool with
     * the guessed MIME type and the source URL. Failures are only logged.
     */
    private void openFile(String url, File localFile) {
        try {
            String fileName = localFile.getAbsolutePath();
            String mimeType = FileUtils.guessContentTypeFromName(fileName);
            String catalog = FileUtils.getCatalogFromContentType(mimeType);
            MXLog.e("FileViewTool", "[openFile]fileName:" + fileName);
            MXLog.e("FileViewTool", "[openFile]mimeType:" + mimeType);
            MXLog.e("FileViewTool", "[openFile]catalog:" + catalog);
            // The catalog comes from a MIME guess based on the file name, not from the server's
            // response.
            if ("audio".equals(catalog)) {
                if (localFile.exists()) {
                    AudioMediaManager.getInstance().setAudioFile(localFile);
                    AudioMediaManager.getInstance().stopBackgroundAudioFocus(cordova.getActivity(), true);
                    AudioMediaManager.getInstance().playAudio(AudioManager.STREAM_MUSIC, 0);
                }
            } else {
                // FileViewTool receives the local path, catalog, MIME type and original URL.
                FileViewTool fv = new FileViewTool(this.cordova.getActivity());
                fv.show(localFile.getAbsolutePath(), catalog, mimeType, 0, url, this.cordova.getActivity());
            }
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }
    }

    /**
     * Asks whether to open the existing download or fetch it again.
     */
    private void showDownloadWarigDialog(final FileDownloadHelper downloadHelper, final FilePO po, final File file) {

        MXDialog.Builder builder = new MXDialog.Builder(this.cordova.getActivity());
        builder.setTitle(this.cordova.getActivity().getBaseContext().getResources().getString(R.string.mx_system_tip));
        builder.setMessage(this.cordova.getActivity().getString(R.string.mx_error_js_api_download_before_open_alert));

        // Open reuses the local file with the recorded download URL.
        builder.setPositiveButton(R.string.mx_open, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openFile(po.getDownload_url(), file);
            }
        });

        // Redownload deletes the record first, so the next check does not report a duplicate
        // again, then starts the download.
        builder.setNegativeButton(R.string.mx_redownload, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only the download record is removed here; startDownload then fetches the file
                // again.
                FileDBService.getInstance(cordova.getActivity()).deleteDownloadedFile(po);
                downloadHelper.startDownload();
            }
        });

        builder.create().show();

    }

    /**
     * Every message is first forwarded to the host's web listener. The plugin itself handles two:
     * onPageStarted records the URL, and onPageFinished injects scripts and returns null without
     * calling super.
     */
    @Override
    public Object onMessage(String id, Object data) {

        // The host app's listener sees every message, including ones this plugin ignores.
        WebManager webmanager = MXUIEngine.getInstance().getWebManager();
        if (webmanager != null && webmanager.getMxWebviewListener() != null) {
            webmanager.getMxWebviewListener().onMessage(cordova.getActivity(), id, data);
        }

        // currentUrl must be updated here because copyLink and openBrowser read it.
        if ("onPageStarted".equals(id)) {
            MXLog.log("web", "[onPageStarted] {}", data);
            currentUrl = String.valueOf(data);
        } else {
            // On finish three scripts are injected: the Cordova check (delayed 1 s), the watermark
            // when the URL asks for it, and the debug console when enabled.
            if ("onPageFinished".equals(id)) {
                MXLog.log("web", "[onPageFinished] {}", data);
                injectRemoteCordovaJSLibCheck(data);
                injectWaterMark(data);
                injectWebdebug();
                return null;
            }
            if ("onPageStarted".equals(id)) {
                MXLog.e("Tag", "========" + data);
            }
        }

        // Any other message goes to the default handler.
        return super.onMessage(id, data);
    }

    @Override
    public boolean onOverrideUrlLoading(String url) {

        // The listener call is skipped when no WebManager or no listener exists.
        WebManager webmanager = MXUIEngine.getInstance().getWebManager();
        if (webmanager != null && webmanager.getMxWebviewListener() != null) {
            webmanager.getMxWebviewListener().shouldOverrideUrlLoading(cordova.getActivity(), url);
        }
        // A tapped native:// link runs its operation, answering the page's callback.
        if (webmanager != null && url.startsWith("native://") && webmanager.handleUrl((android.webkit.WebView) webView.getView(), url)) {
            return true;
        }

        return super.onOverrideUrlLoading(url);
    }

    /**
     * Adds cordovacheck.js to the page (and consolelog.js when the URL contains
     * mxlogoverride=true) by appending a script tag whose src ends in "?mxinject", which remapUri
     * then serves from the app's assets.
     */
    private void injectRemoteCordovaJSLibCheck(final Object data) {

        // Only string URLs are handled; other message data is ignored.
        if (data != null && data instanceof String) {

            final String finalUrl = (String) data;
            // The scheme is taken from the first link found when the URL is parsed as HTML; with
            // none, it follows the server host: "https" when the host starts with https, otherwise
            // "http".
            String schemeValue = getSchemeToinject(finalUrl);
            // A null result means no link was found, so the server host decides the scheme.
            if (schemeValue == null) {
                schemeValue = "http";
                String host = MXKit.getInstance().getKitConfiguration().getServerHost();

                if (host != null && host.startsWith("https")) {
                    schemeValue = "https";
                }
            }

            final String finalScheme = schemeValue;
            // Bound to the current thread's Looper; the 1 s delay lets the page body exist before
            // a script is appended to it.
            Handler handler = new Handler(Looper.myLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    ((CordovaActivity) cordova.getActivity())
                            .loadUrl("javascript:(function() { var script=document.createElement('script');  script.setAttribute('type','text/javascript');  script.setAttribute('src', '"
                                    + finalScheme
                                    + "/android_asset/appstore/plugin/core/www/cordovacheck.js?mxinject'); document.body.appendChild(script);})();");

                    // The console override is added only when the URL asks for it, compared in
                    // lower case.
                    if (!TextUtils.isEmpty(finalUrl) && finalUrl.toLowerCase().contains("mxlogoverride=true")) {
                        // 注入log输出函数。
                        ((CordovaActivity) cordova.getActivity())
                                .loadUrl("javascript:(function() { var script=document.createElement('script');  script.setAttribute('type','text/javascript');  script.setAttribute('src', '"
                                        + finalScheme
                                        + "/android_asset/appstore/plugin/core/www/consolelog.js?mxinject'); document.body.appendChild(script);})();");
                    }
                }
            }, 1000);
        }
    }

    /**
     * 是否允许请求本地资源
     */
    @Override
    public Boolean shouldAllowRequest(String url) {
        // An empty URL returns null, which tells Cordova this plugin has no opinion.
        if (TextUtils.isEmpty(url)) {
            return null;
        } else {
            // Both spellings of the local-resource scheme pass, because the check lower-cases the
            // URL first; every other URL returns null and is left to other checks.
            if (url.toLowerCase().startsWith(localResSchem)) {
                return true;
            } else {
                return null;
            }
        }
    }

    /**
     * Serves custom URLs from local storage or assets; null means Cordova loads the URL unchanged.
     */
    @Override
    public Uri remapUri(Uri uri) {
        String path = null;
        // Both a non-null URI and a non-null path are required before any branch is tried.
        if (uri != null && uri.getPath() != null) {
            path = uri.toString();
            MXLog.log("web", "[onPageFinished]url: {}", path);
            // The public scheme is rewritten first, so the string-based lookups below see the
            // lowercase form.
            path = trimPublicLocalResUrl(path);
            if (uri.getScheme().equals(localResSchem)) {
                path = getLocalUrlByLocalId(path);
                // An empty or null content type marks a camera or gallery image, so the file
                // itself is served.
                if (localResMap.get(path) != null && (localResMap.get(path).getContentType() == null || "".equals(localResMap.get(path).getContentType()))) {
                    try {
                        path = encodeFileNameInUrl(path);
                    } catch (Exception e) {
                        MXLog.e("mx_app_warning", e);
                    }
                    return Uri.parse("file://" + path);
                } else if (localResMap.get(path) != null && localResMap.get(path).getContentType().startsWith("image/")) {
                    // A cloud-drive image has no local pixels yet, so the bundled file-image
                    // drawable is shown.
                    if (localResMap.get(path).getDownloadUrl() != null) {
                        return ResourceUtil.getUriFromDrawableRes(cordova.getActivity(), R.drawable.mx_file_image_90x90);
                    } else {
                        try {
                            path = encodeFileNameInUrl(path);
                        } catch (Exception e) {
                            MXLog.e("mx_app_warning", e);
                        }
                        return Uri.parse("file://" + path);
                    }
                } else if (localResMap.get(path) != null && localResMap.get(path).getContentType().startsWith("video/")) {
                    // A recorded video has its captured thumbnail; any other video falls back to a
                    // server URL chosen by content type.
                    String thumbailUrl = localResMap.get(path).getThumbnailUrl();
                    if (thumbailUrl != null) {
                        return Uri.parse("file://" + thumbailUrl);
                    } else {
                        return Uri.parse(MXKit.getInstance().getKitConfiguration().getServerHost() + FileUtils.getDefaultThumbnailFromContentType(localResMap.get(path).getContentType()));
                    }
                } else if (localResMap.get(path) != null) {
                    // Documents, audio and other types are shown with the server's default icon
                    // for their content type.
                    return Uri.parse(MXKit.getInstance().getKitConfiguration().getServerHost() + FileUtils.getDefaultThumbnailFromContentType(localResMap.get(path).getContentType()));
                }
            } else if (uri.getScheme().equals(localAppSchem)) {

                // App-bundled resources resolve to the app's www directory on disk.
                return Uri.parse(convertLocalNativeUrl(path));

            } else if (path.endsWith("?mxinject")) {
                // Injected helpers: the marker is removed and everything before the last
                // "/plugins/" (or the last "/") is replaced by the assets root.
                path = path.replace("?mxinject", "");
                // Scripts inside a plugins folder keep that folder path under the assets root.
                String webdir = "/plugins/";
                if (!path.contains(webdir)) {
                    webdir = "/";
                }
                int index = path.lastIndexOf(webdir);

                // replace swaps every occurrence of the prefix text, which is normally only the
                // leading one.
                String real = path.replace(path.substring(0, index), "file:///android_asset/appstore/plugin/core/www");
                return Uri.parse(real);

            } else if (path.contains("http://android_asset/appstore/plugin/core/www/mx_watermark.js")) {
                return Uri.parse(path.replace("http://", "file:///"));

            } else if (path.contains(localResSchemPub + "://")) {
                // The text after "://" is used as a mediaMap key; an id that was never registered
                // gives a null path here.
                String[] schemes = path.split("://");
                return Uri.parse(mediaMap.get(schemes[1]));
            }

        }
        // null tells Cordova to load the original URI.
        return null;
    }

    /**
     * ACTION_CALL dials without showing the dialer, which requires the CALL_PHONE permission.
     * NEW_TASK is needed because the activity starts from the base context.
     */
    public void callnumber(String number) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_CALL);
        i.setData(Uri.parse("tel:" + Uri.encode(number)));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.cordova.getActivity().getBaseContext().startActivity(i);
    }

    /**
     * 注入水印js代码 请求地址 ${MXKit.getServerHost()}/injected/${url中mxInjected参数的值}.js
     * 
     * @param data
     */
    private void injectWaterMark(Object data) {
        // Only string page URLs that carry an mxInjected parameter lead to an injected watermark
        // script.
        if (data != null && data instanceof String) {

            String url = (String) data;
            if (TextUtils.isEmpty(url)) {
                return;
            }
            String urlinfo = null;
            try {
                // The URL is decoded first, so a parameter that was itself URL-encoded can be
                // found.
                urlinfo = URLDecoder.decode(url, "UTF-8");
            } catch (Exception e) {
                MXLog.e("mx_app_warning", e);
            }
            if (TextUtils.isEmpty(urlinfo)) {
                return;
            }
            // A missing or empty mxInjected parameter ends the method.
            String md5value = StringUtils.getValueByKeyFromUrl(urlinfo, "mxInjected");
            if (TextUtils.isEmpty(md5value)) {
                return;
            }
            // 参数值来自页面地址，编码后再拼入脚本
            try {
                md5value = URLEncoder.encode(md5value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                MXLog.e("mx_app_warning", e);
                return;
            }

            // Injection is posted to the main looper, where the page's JavaScript must be run.
            Handler handler = new Handler(((CordovaActivity) cordova.getActivity()).getMainLooper());
            // Example: mxInjected "ab c" is encoded to "ab+c", which gives host +
            // "/injected/ab+c.js".
            final String jsFullPath = MXKit.getInstance().getKitConfiguration().getServerHost() + "/injected/" + md5value + ".js";
            handler.post(new Runnable() {
                @Override
                public void run() {

                    ((CordovaActivity) cordova.getActivity()).loadUrl("javascript:(function() { var script=document.createElement('script');  script.setAttribute('type','text/javascript');  script.setAttribute('src', '" + jsFullPath + "'); document.body.appendChild(script);})();");

                }
            });

        }

    }

    /**
     * 是否加载网络资源
     */
    @Override
    public Boolean shouldOpenExternalUrl(String url) {
        // Returning false keeps every external URL inside the WebView instead of handing it to
        // another app.
        return false;
    }

    /**
     * 注入js日志调试代码
     */
    private void injectWebdebug() {

        // Injection is off unless the stored web-debug flag is set.
        boolean isDebug = MXPreferenceEngine.getInstance(cordova.getActivity()).getWebDebugFlag();

        if (!isDebug) {
            return;
        }

        String urlinfo = MXPreferenceEngine.getInstance(cordova.getActivity()).getWebDebugOutputAddress();

        // The stored output address is appended unchanged as the query string of the debug script
        // URL.
        final String fullpath = MXKit.getInstance().getKitConfiguration().getServerHost() + "/injected/debuggap.js?" + urlinfo;

        // Posted on the current thread's Looper, so it runs after the current message finishes.
        Handler handler = new Handler(Looper.myLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                ((CordovaActivity) cordova.getActivity()).loadUrl("javascript:(function() { var script=document.createElement('script');  script.setAttribute('type','text/javascript');  script.setAttribute('src', '" + fullpath
                        + "'); document.body.appendChild(script);})();");

            }
        });
    }

    /**
     * Rewrites the public "mxLocalResources" prefix to the lowercase scheme. String.replace
     * changes every occurrence, not only the leading one; strings without the prefix are returned
     * unchanged. A null input throws.
     */
    private String trimPublicLocalResUrl(String str) {
        if (str.startsWith(localResSchemPub)) {
            return str.replace(localResSchemPub, localResSchem);
        }
        return str;
    }

    private String getLocalUrlByLocalId(String localId) {
        String localUrl = "";
        // Text before the scheme is discarded; input without the scheme leaves mxLocalId empty.
        String localIds[] = localId.split("mxlocalresources://");
        String mxLocalId = "";
        if (localIds.length > 1) {
            mxLocalId = localIds[1];
        }
        // Ids registered in this plugin instance resolve through the map.
        localUrl = mediaMap.get(mxLocalId);

        // Unregistered ids are decoded directly, which works because ids are encoded paths.
        if (TextUtils.isEmpty(localUrl)) {
            try {
                localUrl = MXBase64Util.decodeUrl(mxLocalId);
            } catch (UnsupportedEncodingException e) {
                MXLog.e("mx_app_warning", e);
            }
        }
        return localUrl;
    }

    private String encodeFileNameInUrl(String url) throws UnsupportedEncodingException {
        if (url.indexOf("/") != -1) {
            String fileName = url.substring(url.lastIndexOf("/") + 1);
            url = url.replace(fileName, URLEncoder.encode(fileName, "UTF-8"));
        }
        return url;
    }

    /**
     * Zips the log directory into "<package>_<login>.zip" in the SD-card folder, uploads it with
     * the page's message, and on success deletes the zip and the log files. Results go to the
     * callback kept open in execute.
     */
    private void uploadLog(String message, final CallbackContext callbackContext) {

        // The directory whose files are zipped, and emptied after a successful upload.
        String logFilePath = LogConfigurator.getLogPath();

        String fileName = "";
        try {
            String logname = MXCacheManager.getInstance().getCurrentUser().getLogin_name();
            PackageInfo packageInfo = WBSysUtils.getCurrentPackageInfo(cordova.getActivity());
            String packageName = packageInfo.packageName;
            LogUploader.getInstance().addAppInfo(cordova.getActivity(), packageInfo, logname);
            // The zip name comes from the package and login, so repeated uploads by the same user
            // overwrite one file.
            fileName = packageName + "_" + logname + ".zip";
            // Stored in the field so the completion callback can delete the same file.
            zipFileFullPath = MXKit.getInstance().getKitConfiguration().getSdCardFolder() + File.separator + fileName;
            File zipFile = new File(zipFileFullPath);
            // An old zip is deleted first, so the new archive does not mix with stale contents.
            if (zipFile.exists()) {
                zipFile.delete();
            }
            // An exception anywhere above is only logged; the upload still runs with whatever path
            // and name were set.
            FileUtils.zip(logFilePath, zipFileFullPath);
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }

        // Progress, reupload and single-complete events are only logged; only fail and complete
        // reply to the page.
        LogUploader.getInstance().uploadLog(cordova.getActivity(), message, zipFileFullPath, fileName, new HttpFileUploader.UploadCallback() {
            @Override
            public void onSingleComplete(UploadFileWrapper wrapper, String fileId) {
                MXLog.i("DiagnosticActivity", "[onSingleComplete]");
            }

            @Override
            public void onReupload(UploadFileWrapper wrapper) {
                MXLog.i("DiagnosticActivity", "[onReupload]");
            }

            @Override
            public void onProgress(UploadFileWrapper wrapper) {
                MXLog.i("DiagnosticActivity", "[onProgress]");
            }

            // Failure sends ERROR with keepCallback set and shows a toast; the zip and logs are
            // kept.
            @Override
            public void onFail(UploadFileWrapper wrapper, MXError error) {
                MXLog.i("DiagnosticActivity", "[onFail]");
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Keeping the callback lets the page retry through the same callback.
                        PluginResult pr = new PluginResult(PluginResult.Status.ERROR);
                        pr.setKeepCallback(true);
                        callbackContext.sendPluginResult(pr);
                        WBSysUtils.toast(cordova.getActivity(), cordova.getActivity().getString(R.string.mx_log_file_upload_fail), Toast.LENGTH_SHORT);
                    }
                });

            }

            // After a successful upload the local copies are deleted, then the page gets OK and a
            // toast saying "上传成功！" (upload succeeded).
            @Override
            public void onComplete(UploadFileWrapper wrapper) {
                MXLog.i("DiagnosticActivity", "[fileInfo]");
                try {
                    // The zip is deleted using the path field, not the wrapper's file.
                    File zipFile = new File(zipFileFullPath);
                    if (zipFile.exists()) {
                        zipFile.delete();
                    }
                    // The log directory itself is kept; the false argument to
                    // deleteSubFileOrDirectory is passed as it stands.
                    String filepath = LogConfigurator.getLogPath();
                    File file = new File(filepath);
                    if (file.exists()) {
                        FileUtils.deleteSubFileOrDirectory(file, false);
                    }
                } catch (Exception e) {
                    MXLog.e("mx_app_warning", e);
                }

                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // OK with keepCallback set, matching the NO_RESULT sent from execute.
                        PluginResult pr = new PluginResult(PluginResult.Status.OK);
                        pr.setKeepCallback(true);
                        callbackContext.sendPluginResult(pr);
                        WBSysUtils.toast(cordova.getActivity(), "上传成功！", Toast.LENGTH_SHORT);
                    }
                });
            }
        });

    }

    /**
     * Returns the extension including the dot, taken from the last dot: "a.tar.gz" gives ".gz",
     * and a name without a dot gives "".
     */
    private String getFileNameEx(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot > -1) && (dot < (filename.length()))) {
                return filename.substring(dot, filename.length());
            }
        }
        return "";
    }

    /**
     * The text after the last "/"; a path with no slash is returned whole, and null or empty gives
     * null.
     */
    private String getFileNameByPath(String imagePath) {
        if (imagePath != null && !TextUtils.isEmpty(imagePath)) {
            return imagePath.substring(imagePath.lastIndexOf('/') + 1, imagePath.length());
        }
        return null;
    }

    /**
     * Reports one file, compressed or not: when maxSize is 0 the original goes out at once;
     * otherwise Luban shrinks it to at most maxSize/1024 and 1920×1080 as JPEG. A compression
     * error replies nothing.
     */
    private void lubanCompressFile(String proPath) {
        final File file = new File(proPath);
        if (!file.exists()) return;
        // maxSize 0 means no limit, so compression is skipped.
        if (maxSize == 0) {
            try {
                onImageSelectListener.onFileSelect(new String[]{file.getAbsolutePath()}, new String[]{getFileNameByPath(file.getAbsolutePath())}, null, 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        // Example: maxSize 1048576 passes 1024 to setMaxSize.
        Luban.compress(cordova.getActivity(), file)
                .setMaxSize(maxSize / 1024) // 限制图片大小
                .setMaxHeight(1920) // 限制最大长度
                .setMaxWidth(1080) // 限制最大宽度
                .setCompressFormat(Bitmap.CompressFormat.JPEG)
                .putGear(4) // 设定压缩模式
                .launch(new OnCompressListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(File compressedFile) {
                        try {
                            onImageSelectListener.onFileSelect(new String[]{compressedFile.getAbsolutePath()}, new String[]{getFileNameByPath(compressedFile.getAbsolutePath())}, null, 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
    }

    /**
     * Batch state for lubanCompressFiles. count holds how many results are still due, and results
     * are written at index count after each decrement, filling the arrays from the end.
     */
    String[] selectFileSmall, selectFileNames;
    int count;

    /**
     * Marks one batch file as done without a result, leaving its slot null; the last file done
     * triggers the reply.
     */
    private void skipCompressFile() {
        count--;
        if (count == 0) {
            try {
                onImageSelectListener.onFileSelect(selectFileSmall, selectFileNames, null, 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compresses every gallery file and replies once, after all of them have either succeeded or
     * been skipped. A missing file or an error leaves its slot null.
     */
    private void lubanCompressFiles(String[] files) {
        Log.e("WT", "lubanCompressFiles: maxSize: " + maxSize);
        // With no size limit the original paths are returned immediately, in input order.
        if (maxSize == 0) {
            // 不限制大小时直接返回原文件
            String[] fileNames = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                fileNames[i] = getFileNameByPath(files[i]);
            }
            try {
                onImageSelectListener.onFileSelect(files, fileNames, null, 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        // Fresh arrays of the batch size; the callbacks fill them from the last index down.
        count = files.length;
        selectFileNames = new String[count];
        selectFileSmall = new String[count];
        for (int i = 0; i < files.length; i++) {
            File file = new File(files[i]);
            // Missing files are counted off at once, so they reduce the total without a slot of
            // their own.
            if (!file.exists() || maxSize == 0) {
                skipCompressFile();
                continue;
            }
            // Same Luban settings as the single-file path, with the limit divided by 1024.
            Luban.compress(cordova.getActivity(), file)
                    .setMaxSize(maxSize / 1024) // 限制图片大小
                    .setMaxHeight(1920) // 限制最大长度
                    .setMaxWidth(1080) // 限制最大宽度
                    .setCompressFormat(Bitmap.CompressFormat.JPEG)
                    .putGear(4) // 设定压缩模式
                    .launch(new OnCompressListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(File compressedFile) {
                            // Results land in completion order, from the last index down. With
                            // three files the first to finish goes to index 2, so the output order
                            // may differ from the input.
                            count--;
                            selectFileNames[count] = getFileNameByPath(compressedFile.getAbsolutePath());
                            selectFileSmall[count] = compressedFile.getAbsolutePath();
                            if (count == 0) {
                                try {
                                    onImageSelectListener.onFileSelect(selectFileSmall, selectFileNames, null, 0);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // A failed compression counts as done with no result, so the batch still
                        // finishes.
                        @Override
                        public void onError(Throwable e) {
                            skipCompressFile();
                        }
                    });
        }
    }


    /**
     * 解析url中的链接，作为注入脚本使用的scheme
     */
    private String getSchemeToinject(String finalUrl) {
        // The URL is parsed as HTML and the href of the first link found is returned; null when
        // there is none.
        Spanned spanned = Html.fromHtml(finalUrl);
        URLSpan[] urlSpans = ((Spannable) spanned).getSpans(0, spanned.length(), URLSpan.class);
        if (urlSpans.length == 0 || urlSpans[0] == null) {
            return null;
        }
        return urlSpans[0].getURL();

    }

    public static String convertLocalNativeUrl(String path) {
        if (path.startsWith(localAppSchem)) {
            String[] urlarray = path.split("://");
            String[] appinfo = urlarray[1].split("/");
            if (appinfo != null && appinfo.length > 0) {
                String appname = appinfo[0];
                String apppath = AppcenterUtils.getAppPath(appname);
                // Bundled pages live in the app directory's www subfolder.
                apppath = apppath + "/www";
                // replaceFirst treats appname as a regular expression and replaces its first match
                // in "app/path".
                path = urlarray[1].replaceFirst(appname, "file://" + apppath);
            }
        }

        return path;

    }

    /**
     * An ANDROID_ID equal to this constant is treated the same as an empty one and triggers the
     * fallback.
     */
    private static final String FILTER_UDID = "9774d56d682e549c";

    /**
     * Returns ANDROID_ID. When it is empty or matches FILTER_UDID, it returns the telephony device
     * id, "" when that is empty, or null without READ_PHONE_STATE. It is synchronized on the
     * class.
     */
    private static synchronized String getUDID(Context context) {

        String uid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(uid) || FILTER_UDID.equals(uid)) {

            // Without phone-state permission there is no fallback, so null is returned.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            TelephonyManager imeiManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = imeiManager.getDeviceId();
            // An empty device id becomes "", so callers get an empty string rather than null.
            if (TextUtils.isEmpty(imei)) {
                imei = "";
            }
            uid = imei;
        }

        return uid;
    }
}
