/*
 * Bridges web page share requests to in-app chat and circle sharing, favorites, and social sharing
 * through Umeng ShareAction. execute reads the first argument object into a ShareLink and
 * dispatches on the action name. The "share" action runs on Cordova's thread pool and either
 * shares straight to the platform chosen by mPlatform or opens a bottom share board on the UI
 * thread. Board item clicks arrive through the pop listener registered when a page finishes
 * loading. That listener builds a ShareAction from whichever of mBoardText, mBoardImage or uMweb
 * is set, and results go to the callback saved in mCallbackContext.
 */
package com.welbefen.kit.plugin.web.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.api.callback.MXJsonCallBack;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.WebviewBottomSharePopMenu;
import com.welbefen.kit.internal.core.service.CollectionService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.web.WebManager;
import com.welbefen.kit.utils.logutils.MXLog;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Share extends CordovaPlugin {
    private static final String SHARE_TYPE_OCU = "ocu";
    /**
     * Replaced on every execute call with a non-empty action. UMShareCallBack reports to whatever
     * context is stored here when the share result arrives, not to the context of the call that
     * started that share.
     */
    private CallbackContext mCallbackContext;
    /**
     * Page title cached from the onReceivedTitle message and used as the title of the page link
     * built by makeShareData.
     */
    private String mTitle;
    /**
     * String form of the "platform_json" array, passed to WebviewBottomSharePopMenu. When a call
     * omits that array, the value from an earlier call is kept.
     */
    private String shareJson;
    /**
     * Link payload for the share board. makeShareData sets it to the current page, and shareLink
     * then overwrites it with the requested link.
     */
    private UMWeb uMweb;
    /**
     * 1 maps to WeChat, 2 to WeChat circle and 3 to Sina. Any other value, including the 0 that
     * optInt returns when the key is absent, makes getShareMedia return null, which opens the
     * share board.
     */
    private int mPlatform;
    /**
     * Board payloads. makeShareData clears both, and each share method sets at most one of them
     * after the board opens.
     */
    private UMImage mBoardImage;
    private String mBoardText;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final WebManager webManager = MXUIEngine.getInstance().getWebManager();
        if (TextUtils.isEmpty(action)) {
            return false;
        }
        // Stored before the action is checked, so an unsupported but non-empty action still
        // replaces the saved callback.
        mCallbackContext = callbackContext;
        if (!action.equals("shareToChat") && !action.equals("shareToCircle") && !action.equals("shareToChatAuto") && !action
                .equals("saveToFavorite") && !action.equals("share")) {
            return false;
        }
        // getJSONObject throws JSONException when the first argument is missing or is not an
        // object, and execute passes that exception on.
        JSONObject obj = args.getJSONObject(0);
        mPlatform = obj.optInt("platform");
        JSONArray platformJson = obj.optJSONArray("platform_json");
        if (platformJson != null) {
            shareJson = platformJson.toString();
        }
        final int type = obj.optInt("type");
        final String text = obj.optString("text");
        final String title = obj.optString("title");
        final String imageUrl = obj.optString("image_url");
        final String url = obj.optString("url");
        final String thumb = obj.optString("thumb");
        final String appUrl = obj.optString("app_url");
        final String description = obj.optString("description");
        final String sourceId = obj.optString("source_id");
        final String sourceType = obj.optString("source_type");
        // Built for every supported action, but the "share" action ignores it and uses the raw
        // fields captured above.
        final ShareLink link = new ShareLink();
        link.setTitle(title);
        link.setThumbnail(imageUrl);
        link.setUrl(url);
        link.setAppUrl(appUrl);
        link.setDesc(description);
        link.setSource_id(sourceId);
        link.setSource_type(sourceType);
        if (action.equals("shareToChat") || action.equals("shareToCircle")) {
            // The listener stays registered until onFail or onResult clears it; onSuccess leaves
            // it in place.
            webManager.setShareJSListener(new MXJsonCallBack() {
                @Override
                public void onSuccess() {
                    MXLog.i("Share", "[onSuccess]");
                    callbackContext.success();
                }

                @Override
                public void onFail(MXError error) {
                    MXLog.i("Share", "[onFail]");
                    callbackContext.mxError(error.getMessage());
                    MXUIEngine.getInstance().getWebManager().setShareJSListener(null);
                }

                @Override
                public void onResult(String result) {
                    MXLog.i("Share", "[onResult]:" + result);
                    callbackContext.success(result);
                    MXUIEngine.getInstance().getWebManager().setShareJSListener(null);
                }

                @Override
                public void onLoading() {

                }
            });
            // OCU links and links without a url are shared unchanged.
            if (link.isOcu() || TextUtils.isEmpty(link.getUrl())) { // ocu link or no url
            } else   // normal link
            {
                if (TextUtils.isEmpty(link.getAppUrl())) {
                    AppInfo info = MXUIEngine.getInstance().getAppCenterManager().getAppInfoByAppId(webView.getContext(), webManager.getCurrentAppId());
                    if (info != null) {
                        link.setAppUrl("launchApp://" + info.getApp_id());
                        link.setTitle(info.getName());
                        link.setThumbnail(info.getAvatar_url());
                        link.setUrl(TextUtils.isEmpty(info.getDescription()) ? info.getName() : info.getDescription());
                    }
                }
            }
        }

        if (action.equals("shareToChat")) {
            MXAPI.getInstance(cordova.getActivity()).shareToChat(cordova.getActivity(), link);
        } else if (action.equals("shareToCircle")) {
            MXAPI.getInstance(cordova.getActivity()).shareToCircle(cordova.getActivity(), link);
        } else if (action.equals("shareToChatAuto")) {

            // -1 serves as the "absent" marker. Without a conversation id nothing is shared and
            // this path sends no callback.
            int conversationId = obj.optInt("conversation_id", -1);
            if (conversationId != -1) {
                MXAPI.getInstance(cordova.getActivity()).shareToChatAuto(cordova.getActivity(), link, conversationId, new MXJsonCallBack() {
                    @Override
                    public void onSuccess() {
                        callbackContext.success();
                    }

                    @Override
                    public void onFail(MXError error) {
                        callbackContext.mxError(error.getMessage());
                    }

                    @Override
                    public void onLoading() {

                    }

                    @Override
                    public void onResult(String result) {

                    }
                });
            }

        } else if (action.equals("saveToFavorite")) {
            CollectionService service = new CollectionService();
            // On success, a toast is shown and success is reported. On failure, the superclass
            // handling runs first and then the error message is sent to the page.
            service.addCollectionForBrowser(link, new WBViewCallBack(cordova.getActivity(),
                    true,
                    cordova.getActivity().getString(R.string.mx_warning_dialog_title),
                    cordova.getActivity().getString(R.string.mx_warning_dialog_in_progress)) {
                @Override
                public void success(Object obj) {
                    WBSysUtils.toast(mContext, R.string.mx_work_circle_message_fav, Toast.LENGTH_SHORT);
                    callbackContext.success();
                }

                @Override
                public void failure(MXError error) {
                    super.failure(error);
                    callbackContext.error(error.getMessage());
                }
            });
        } else if ("share".equals(action)) {
            // Runs off the main thread, and each branch posts any UI work back itself. A type
            // other than 1, 2 or 3 does nothing, and no callback is sent from this path.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    if (type == 1) {
                        shareText(text, callbackContext);
                    } else if (type == 2) {
                        shareImage(imageUrl, callbackContext);
                    } else if (type == 3) {
                        shareLink(title, url, thumb, description, callbackContext);
                    }
                }
            });

        }
        // Returned for every supported action as soon as the work is dispatched; results reach the
        // page later through the callbacks.
        return true;
    }


    /**
     * Clears the pop listeners when a page starts, registers the share and favorite listeners
     * again when it finishes, and caches the title for makeShareData.
     */
    @Override
    public Object onMessage(String id, Object data) {
        if ("onPageStarted".equals(id)) {
            WebManager webManager = null;
            if (cordova.getActivity() instanceof CordovaActivity) {
                webManager = ((CordovaActivity) cordova.getActivity()).getWebManager();
            }
            if (webManager == null) return null;
            webManager.clearPopListener();
        } else if ("onPageFinished".equals(id)) {
            initShareClickListener();
            initCollectionClickListener();
        } else if ("onReceivedTitle".equals(id)) {
            mTitle = (String) data;
        }
        return super.onMessage(id, data);
    }

    /**
     * Hooks the web view's share buttons to the page's MXShare JavaScript functions and its
     * share-board items to Umeng platforms. It returns quietly when the activity is not a
     * CordovaActivity or has no WebManager.
     */
    private void initShareClickListener() {
        WebManager webManager = null;
        if (cordova.getActivity() instanceof CordovaActivity) {
            webManager = ((CordovaActivity) cordova.getActivity()).getWebManager();
        }
        if (webManager == null) return;
        webManager.setOnShareClickListener(new WebManager.OnShareClickListener() {
            @Override
            public void onShareToCircleClick() {
                ((CordovaActivity) cordova.getActivity()).sendJavascript("MXShare.shareToCircle()");
            }

            @Override
            public void onShareToChatClick() {
                ((CordovaActivity) cordova.getActivity()).sendJavascript("MXShare.shareToChat()");
            }
        });
        // Maps "wechat", "wxcircle" and "sina" to Umeng platforms; any other item type is ignored.
        webManager.addPopListenerList(new WebManager.WebViewPopListener() {
            @Override
            public void onPopItemClickListener(String type) {
                if ("wechat".equals(type)) {
                    newBoardShareAction()
                            .setCallback(new UMShareCallBack()).setPlatform(SHARE_MEDIA.WEIXIN).share();
                } else if ("wxcircle".equals(type)) {
                    newBoardShareAction()
                            .setCallback(new UMShareCallBack()).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).share();
                } else if ("sina".equals(type)) {
                    newBoardShareAction()
                            .setCallback(new UMShareCallBack()).setPlatform(SHARE_MEDIA.SINA).share();
                }
            }
        });
    }


    /**
     * Text takes priority over the image, and the image over the web link. Example: shareImage
     * opens the board (both payloads cleared) and then sets mBoardImage, so picking "wechat"
     * shares that image. When neither is set, the page or requested link in uMweb is used.
     */
    private ShareAction newBoardShareAction() {
        ShareAction shareAction = new ShareAction(cordova.getActivity());
        if (mBoardText != null) {
            return shareAction.withText(mBoardText);
        } else if (mBoardImage != null) {
            return shareAction.withMedia(mBoardImage);
        }
        return shareAction.withMedia(uMweb);
    }

    /**
     * Like initShareClickListener, it returns quietly without a CordovaActivity web manager, and
     * the favorite button runs the page's saveToFavorite script.
     */
    private void initCollectionClickListener() {
        WebManager webManager = null;
        if (cordova.getActivity() instanceof CordovaActivity) {
            webManager = ((CordovaActivity) cordova.getActivity()).getWebManager();
        }
        if (webManager == null) return;
        webManager.setOnCollectionClickListener(new WebManager.OnCollectionClickListener() {
            @Override
            public void onLinkCollection() {
                ((CordovaActivity) cordova.getActivity()).sendJavascript("MXShare.saveToFavorite()");
            }
        });
    }

    /**
     * Builds a web payload with its thumbnail loaded from img_url. It shares it directly when a
     * platform was given and otherwise leaves it for the board.
     */
    private void shareLink(String title, String url, String img_url, String description, CallbackContext callbackContext) {
        final UMWeb umWeb = new UMWeb(url);
        umWeb.setTitle(title);
        umWeb.setDescription(description);
        umWeb.setThumb(new UMImage(cordova.getActivity(), img_url));
        if (getShareMedia() == null) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //未指定平台时显示分享板
                    showShareBoard();
                    // Must come after showShareBoard, because makeShareData inside it replaces
                    // uMweb with the current page link. In the reverse order, the board would
                    // share the page instead of the requested url.
                    uMweb = umWeb;
                }
            });
        } else {
            ShareAction shareAction = new ShareAction(cordova.getActivity());
            shareAction.withMedia(umWeb);
            shareAction.setCallback(new UMShareCallBack());
            shareAction.setPlatform(getShareMedia());
            shareAction.share();
        }
    }

    private void shareImage(String img_url, CallbackContext callbackContext) {

        // The image is loaded from img_url by UMImage and follows the same direct-or-board choice
        // as shareLink.
        final UMImage image = new UMImage(cordova.getActivity(), img_url);
        if (getShareMedia() == null) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //未指定平台时显示分享板
                    showShareBoard();
                    // Set after showShareBoard, which clears mBoardImage through makeShareData.
                    mBoardImage = image;
                }
            });
        } else {
            ShareAction shareAction = new ShareAction(cordova.getActivity());
            shareAction.withMedia(image);
            shareAction.setCallback(new UMShareCallBack());
            shareAction.setPlatform(getShareMedia());
            shareAction.share();
        }
    }

    private void shareText(final String text, CallbackContext callbackContext) {
        ShareAction shareAction = new ShareAction(cordova.getActivity());
        if (getShareMedia() == null) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //未指定平台时显示分享板
                    showShareBoard();
                    // Set after the board opens so the clearing in makeShareData does not erase
                    // it. Because text is checked first in newBoardShareAction, this text wins
                    // when a board item is picked.
                    mBoardText = text;
                }
            });
        } else {
            shareAction.withText(text);
            shareAction.setCallback(new UMShareCallBack());
            shareAction.setPlatform(getShareMedia());
            shareAction.share();
        }
    }

    /**
     * Reports Umeng share results to the page through mCallbackContext. Success also shows a toast
     * with the platform name.
     */
    private class UMShareCallBack implements UMShareListener {

        @Override
        public void onStart(SHARE_MEDIA platform) {

        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(cordova.getActivity(), platform + " 分享成功啦", Toast.LENGTH_SHORT).show();
            mCallbackContext.success();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            // An error without a throwable sends nothing to the page.
            if (t != null) {
                mCallbackContext.error(t.getMessage());
            }

        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            // Cancelling is reported as an error with an empty message.
            mCallbackContext.error("");
        }
    }

    /**
     * Only the three platform codes used by execute are mapped, and anything else returns null to
     * mean "let the user choose".
     */
    private SHARE_MEDIA getShareMedia() {
        if (mPlatform == 1) {
            return SHARE_MEDIA.WEIXIN;
        } else if (mPlatform == 2) {
            return SHARE_MEDIA.WEIXIN_CIRCLE;
        } else if (mPlatform == 3) {
            return SHARE_MEDIA.SINA;
        }
        return null;
    }

    /**
     * 组装分享数据
     */

    private void makeShareData() {

        // Both are cleared so that a text or image left over from an earlier share cannot take
        // priority over the new board request.
        mBoardImage = null;
        mBoardText = null;
        // Default payload: the current page url, with the cached title, a bundled thumbnail and
        // the url repeated as the description.
        uMweb = new UMWeb(webView.getUrl());
        uMweb.setTitle(mTitle);
        Bitmap bmp = BitmapFactory.decodeResource(cordova.getActivity().getResources(), R.drawable.mx_bg_link_avatar);
        UMImage thumb = new UMImage(cordova.getActivity(), bmp);
        uMweb.setThumb(thumb);
        uMweb.setDescription(webView.getUrl());
    }


    /**
     * 显示分享板
     */
    private void showShareBoard() {
        // Rebuilds the default page payload before the board opens, which is why callers set their
        // own payload only after this call.
        makeShareData();
        WebviewBottomSharePopMenu share = new WebviewBottomSharePopMenu(cordova.getActivity(), shareJson);


        if (!share.isShowing()) {
            // The board is anchored to the bottom of the web view and raised by the soft button
            // bar height, so it is drawn above the navigation buttons.
            share.showAtLocation(webView.getView(), Gravity.BOTTOM, 0, WBSysUtils.getSoftButtonsBarSizePort(cordova.getActivity()));
        }
    }
}
