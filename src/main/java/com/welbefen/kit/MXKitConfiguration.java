/*
 * Holds the kit's runtime settings: server and push hosts, storage paths, timeouts, feature flags
 * and tunnel options. Instances are created only through the nested Builder, whose build fills
 * unset paths with defaults under external storage before the private constructor copies the
 * builder's values across. Lookups for the HTTP, push and VPN hosts read values persisted by
 * MXPreferenceEngine first and fall back to the values given at build time, so a stored value wins
 * until it is empty. Turning VPN on or off can also change a local WebView proxy, and the upload
 * chunk size depends on that VPN state. appRomCache and uploadChunkSize are filled lazily after
 * construction.
 */
package com.welbefen.kit;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.welbefen.kit.api.bean.MXLogBean;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.core.proxy.WebViewProxy;
import com.welbefen.kit.utils.ResourceUtil;

import java.io.File;
import java.util.List;

/**
 * The object stays mutable after build: the switch methods, setUploadChunkSize and initAPPDataDir
 * change its state, so the results of later reads can differ from the builder input.
 */
public class MXKitConfiguration {
    /**
     * Build-time host; getServerHost returns it only while no HTTP server address is persisted in
     * preferences.
     */
    private String serverHost = null;
    private String pushHost = null;
    private String grantType = null;

    /**
     * No builder method sets this, so it is null after build until initAPPDataDir fills it with
     * the app's data directory.
     */
    private String appRomCache = null;
    private String cacheRoot = null;
    private String imageEnginePath = null;
    private String downloadFileRoot = null;
    private String downloadApkRoot = null;
    private String mailDownloadRoot = null;
    private String crashLogRoot = null;
    /**
     * Returned by getAppStoreHome; the builder chooses it between the app's private data directory
     * and the card folder.
     */
    private String appcenterRoot = null;
    private String sdCardFolder = null;
    private String appClientId = "2";
    /**
     * Both timeouts default to 30000 in the builder; setConnTimeout and configConnTimeout write
     * the same builder field, so whichever is called last wins.
     */
    private int connTimeout;
    private int soTimeout;

    private boolean contactOcu = true;
    private boolean contactCompany = true;
    private boolean contactMultiChat = true;
    private boolean contactVip = true;

    private boolean appForceRefresh = false;

    private String encryptCellphone = null;
    private boolean waterMarkEnable = true;
    private boolean fileDownloadForbidden = false;
    private boolean appCenterAddButton = false;
    private boolean syncPersonalContactAll = false;
    private boolean circleShowAllLikePerson = false;
    private boolean circleShowAllDisLikePerson = false;
    // 视频会议图标是否展示
    private boolean videoWidgetIconDisplay = false;
    private boolean chatSettingsShowContactVip = true;
    // 是否使用安全键盘
    private boolean safeKeyboardEnabled = false;

    /**
     * 是否使用带分割线的type显示CallShow
     */
    private boolean callShowDefalut = false;
    /**
     * 是否隐藏用户个性签名来电状态
     */
    private boolean hiddenPhoneState = false;
    /**
     * 配置日志
     */
    private List<MXLogBean> mxLogBeanList;
    /**
     * 配置banner是否显示
     */
    private boolean bannerShow;
    // maximum apk size for automatic download in the app center
    private long appCenterAutoDownMaxSize;
    // gallery image compress setting
    private float galleryImageCompress = 0;
    // whether save image to media storage after take picture from camera
    private boolean saveCameraPictureEnable = true;
    /**
     * Fallback for getVpnServerHost; switchVpnServerHost never changes this field, only the
     * persisted value.
     */
    private String vpnServerHost = "";
    /**
     * Cached lazily by getUploadChunkSize; in the non-VPN path, 0 means not yet loaded.
     */
    private int uploadChunkSize;
    /**
     * Filled from app configuration during build, not by any builder method; it decides whether
     * setVpnEnable touches the WebView proxy.
     */
    private boolean useJVMProxy = false;

    public boolean isAppCenterAddButton() {
        return appCenterAddButton;
    }

    public boolean isShowAllSyncPersonalContact() {
        return syncPersonalContactAll;
    }

    public boolean isCircleShowAllLikePerson() {

        return circleShowAllLikePerson;
    }

    public boolean isCircleShowAllDisLikePerson() {
        return circleShowAllDisLikePerson;
    }

    public boolean isVideoWidgetIconDisplay() {
        return videoWidgetIconDisplay;
    }

    /**
     * Updates the field and persists the value, so later reads through getServerHost and
     * getServerUrl, which check preferences first, also return the new address.
     */
    public void switchHttpServerConfig(Context context, String configServerHost) {

        serverHost = configServerHost;
        MXPreferenceEngine.getInstance(context).saveHttpServerConfig(serverHost);

    }

    /**
     * Uses ContextProvider's context, not a caller's. Example: if the stored value is empty, the
     * build-time host is returned; if a value is stored, it is returned even when the field holds
     * another host.
     */
    public String getServerHost() {
        String httpUrl =
                MXPreferenceEngine.getInstance(ContextProvider.getContext()).getHttpServerConfig();
        if (TextUtils.isEmpty(httpUrl)) {
            return serverHost;
        } else {
            return httpUrl;
        }
    }

    /**
     * Same pattern as the HTTP switch: the field is updated and the value is persisted for
     * getPushServerUrl.
     */
    public void switchPushServerConfig(Context context, String pushServiceHost) {
        this.pushHost = pushServiceHost;
        MXPreferenceEngine.getInstance(context).savePushServerConfig(this.pushHost);
    }

    /**
     * Falls back to the push host of the configuration held by MXKit, not to this instance's
     * field; the two match only when this object is the kit's configuration.
     */
    public String getPushServerUrl(Context context) {
        String pushUrl = MXPreferenceEngine.getInstance(context).getPushServerConfig();
        if (TextUtils.isEmpty(pushUrl)) {
            return MXKit.getInstance().getKitConfiguration().getPushHost();
        } else {
            return pushUrl;
        }
    }

    /**
     * Same order as getServerHost but with the caller's context; the fallback calls getServerHost
     * on MXKit's configuration, which reads the preference again before returning its own field.
     */
    public String getServerUrl(Context context) {
        String serverUrl = MXPreferenceEngine.getInstance(context).getHttpServerConfig();
        if (TextUtils.isEmpty(serverUrl)) {
            return MXKit.getInstance().getKitConfiguration().getServerHost();
        } else {
            return serverUrl;
        }
    }

    public String getPushHost() {
        return pushHost;
    }

    public String getGrantType() {
        return grantType;
    }

    public String getAppRomCache() {
        return appRomCache;
    }

    public String getSdCardFolder() {
        return sdCardFolder;
    }

    public String getCacheRoot() {
        return cacheRoot;
    }

    public String getImageEnginePath() {
        return imageEnginePath;
    }

    public String getDownloadFileRoot() {
        return downloadFileRoot;
    }

    public String getDownloadApkRoot() {
        return downloadApkRoot;
    }

    public String getMailDownloadRoot() {
        return mailDownloadRoot;
    }

    public String getCrashLogRoot() {
        return crashLogRoot;
    }

    /**
     * Returns a static path under the public DCIM directory that the builder cannot change.
     */
    public String getCameraroot() {
        return cameraRoot;
    }

    public int getConntimeout() {
        return connTimeout;
    }

    public int getSotimeout() {
        return soTimeout;
    }

    /**
     * Both values are computed once, when the class loads; sdCardRoot is the base of sdCardFolder
     * and of every default path derived from it.
     */
    private static final String cameraRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
            + File.separator + "CAMERA";
    private static final String sdCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

    public boolean isContactOcu() {
        return contactOcu;
    }

    public boolean isContactCompany() {
        return contactCompany;
    }

    public boolean isContactMultiChat() {
        return contactMultiChat;
    }

    public boolean isContactVip() {
        return contactVip;
    }

    public boolean isAppForceRefresh() {
        return appForceRefresh;
    }

    public String getEncryptCellphone() {
        return encryptCellphone;
    }

    public String getAppStoreHome() {
        return appcenterRoot;
    }

    public String getAppClientId() {
        return appClientId;
    }

    public boolean isWaterMarkEnable() {
        return waterMarkEnable;
    }

    public boolean isFileDownloadForbidden() {
        return fileDownloadForbidden;
    }

    public boolean isCallShowDefalut() {
        return callShowDefalut;
    }

    public boolean isHiddenPhoneState() {
        return hiddenPhoneState;
    }

    public List<MXLogBean> getMXLogBean() {
        return mxLogBeanList;
    }

    public boolean isBannerShow() {
        return bannerShow;
    }

    public float getGalleryImageCompress() {
        return galleryImageCompress;
    }

    public long getAppCenterAutoDownMaxSize() {
        return appCenterAutoDownMaxSize;
    }

    /**
     * Returns the persisted value first, then the builder's vpnServerHost, which defaults to an
     * empty string.
     */
    public String getVpnServerHost(Context context) {
        final String cachedVpnHost = MXPreferenceEngine.getInstance(context).getVpnServerConfig();
        if (TextUtils.isEmpty(cachedVpnHost)) {
            return vpnServerHost;
        } else {
            return cachedVpnHost;
        }
    }

    /**
     * Only persists the host; passing an empty string makes getVpnServerHost fall back to the
     * build-time host again.
     */
    public void switchVpnServerHost(Context context, String vpnServerHost) {
        MXPreferenceEngine.getInstance(context).saveVpnServerConfig(vpnServerHost);
    }

    /**
     * The flag lives only in preferences, so it persists beyond this instance, and
     * getUploadChunkSize branches on it.
     */
    public boolean isVpnEnable(Context context) {
        return MXPreferenceEngine.getInstance(context).getVpnEnable();
    }


    /**
     * Persists the flag first; the WebView proxy is touched only when useJVMProxy was true at
     * build.
     */
    public void setVpnEnable(Context context, boolean enable) {
        MXPreferenceEngine.getInstance(context).setVpnEnable(enable);
        if (useJVMProxy){
            if (!enable) {
                // Disabling restores the WebView proxy settings without checking the port.
                WebViewProxy.revertProxyKKPlus(context);
            } else {
                int proxyPort = MXKit.getInstance().getProxyPort();
                // A port of 0 skips setting the local proxy, so no proxy is applied until a later
                // enable call sees a nonzero port from MXKit.
                if (proxyPort != 0) {
                    WebViewProxy.setProxyKitKat(context, "127.0.0.1", MXKit.getInstance().getProxyPort());
                }
            }
        }
    }

    public boolean isChatSettingsShowContactVip() {
        return chatSettingsShowContactVip;
    }

    /**
     * Result depends on the stored VPN flag, so the same instance can return different sizes as
     * VPN is turned on or off.
     */
    public int getUploadChunkSize(Context context) {
        if (isVpnEnable(context)) {
            // With VPN on, the tunnel chunk size is reread from app configuration on every call
            // and overwrites the field; a missing key gives 0.
            uploadChunkSize = ResourceUtil.getConfInt(context, "mx_file_tunnel_upload_chunk_size", 0);
        } else {
            // With VPN off, configuration is read only while the field is 0, so a nonzero value
            // from the builder or setUploadChunkSize is kept. Example: the field is 0 and the key
            // holds a size, so that size is cached and later calls skip the lookup.
            if (uploadChunkSize == 0) {
                uploadChunkSize = ResourceUtil.getConfInt(context, "mx_file_upload_chunk_size", 0);
            }
        }
        return uploadChunkSize;
    }

    /**
     * A value set here is kept by the non-VPN path but replaced on the next call made while VPN is
     * on.
     */
    public void setUploadChunkSize(int uploadChunkSize) {
        this.uploadChunkSize = uploadChunkSize;
    }

    public boolean isUseJVMProxy() {
        return useJVMProxy;
    }

    /**
     * Collects options in plain fields, and every setter returns this for chaining. The stored
     * context is read during build for the app-center storage flag and the files directory.
     */
    public static class Builder {
        private String serverHost = null;
        private String pushHost = null;
        private String grantType = null;
        private int connTimeout = MXKitConfiguration.defaultConnTimeout;
        private int soTimeout = MXKitConfiguration.defaultSoTimeout;

        private String appRomCache = null;
        private String sdCardFolder = null;
        private String cacheRoot = null;
        private String imageEnginePath = null;
        private String downloadFileRoot = null;
        private String downloadApkRoot = null;
        private String mailDownloadRoot = null;
        private String crashLogRoot = null;
        private String appcenterRoot = null;

        private boolean contactOcu = true;
        private boolean contactCompany = true;
        private boolean contactMultiChat = true;
        private boolean contactVip = true;

        private String encryptCellphone = null;
        private boolean appForceRefresh = false;
        private String appClientId = "2";
        private boolean waterMarkEnable = true;
        private boolean fileDownloadForbidden = false;
        private boolean appCenterAddButton = false;
        private boolean syncPersonalContactAll = false;
        /**
         * 是否隐藏用户个性签名来电状态
         */
        private boolean isPhoneHidden = false;

        private boolean circleShowAllLikePerson = false;
        private boolean circleShowAllDisLikePerson = false;
        /**
         * 配置日志
         */
        private List<MXLogBean> mxLogBeanList;
        /**
         * 配置banner是否显示
         */
        private boolean bannerShow = false;
        private float galleryImageCompress = 0f;
        // whether save image to media storage after take picture from camera
        private boolean saveCameraPicture = true;
        /**
         * 是否使用带分割线的type显示CallShow
         */
        private boolean callShowDefalut = false;
        /**
         * 视频会议图标是否展示
         */
        private boolean videoWidgetIconDisplay = false;
        /**
         * 是否开启安全键盘
         */
        private boolean safeKeyboardEnabled = false;

        /**
         *  会话设置是否展示公司高亮
         */
        private boolean chatSettingsShowContactVip = true;
        /**
         * Default is 1024 * 100 = 102400 when setAppCenterAutoDownMaxSize is never called.
         */
        private long appCenterAutoDownMaxSize = 1024 * 100;
        private String vpnServerHost = "";
        private Context context;

        private int uploadChunkSize;
        private boolean useJVMProxy = false;
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Sets both hosts together; build supplies no host defaults, so a null passed here stays
         * null.
         */
        public Builder hostOptions(String serverHost, String pushHost) {
            this.serverHost = serverHost;
            this.pushHost = pushHost;
            return this;
        }

        public Builder grantType(String grantType) {
            this.grantType = grantType;
            return this;
        }

        /**
         * folderName is appended directly to the storage root with no separator added, so it
         * should start with "/", as in the default "/welbefen".
         */
        public Builder sdCardCacheFolder(String folderName) {
            this.sdCardFolder = sdCardRoot + folderName;
            return this;
        }

        public Builder contactVip(boolean contactVip) {
            this.contactVip = contactVip;
            return this;
        }

        public Builder contactMultiChat(boolean contactMultiChat) {
            this.contactMultiChat = contactMultiChat;
            return this;
        }

        public Builder contactOcu(boolean contactOcu) {
            this.contactOcu = contactOcu;
            return this;
        }

        public Builder contactCompany(boolean contactCompany) {
            this.contactCompany = contactCompany;
            return this;
        }

        public Builder encryptCellphone(String cellphone) {
            this.encryptCellphone = cellphone;
            return this;
        }

        public Builder appForceRefresh(boolean forceRefresh) {
            this.appForceRefresh = forceRefresh;
            return this;
        }

        public Builder appClientId(String appClientId) {
            this.appClientId = appClientId;
            return this;
        }

        public Builder waterMarkEnable(boolean enabled) {
            this.waterMarkEnable = enabled;
            return this;
        }

        public Builder fileDownloadForbidden(boolean forbidden) {
            this.fileDownloadForbidden = forbidden;
            return this;
        }

        /**
         * The argument is stored as isPhoneHidden and becomes hiddenPhoneState, so passing true
         * makes isHiddenPhoneState return true.
         */
        public Builder hiddenPhoneNumber(boolean shown) {
            this.isPhoneHidden = shown;
            return this;
        }

        /**
         * Defaults must be filled before the constructor copies fields, or the paths would stay
         * null. A second build call keeps the paths filled by the first, because defaults fill
         * only null fields.
         */
        public MXKitConfiguration build() {
            initEmptyFieldsWithDefaultValues();
            return new MXKitConfiguration(this);
        }

        public Builder callShowDefalut(boolean shown) {
            this.callShowDefalut = shown;
            return this;
        }

        public Builder appCenterAddButton(boolean add_button) {
            this.appCenterAddButton = add_button;
            return this;
        }

        public Builder syncPersonalContactAll(boolean canSyncPersonalContactAll) {
            this.syncPersonalContactAll = canSyncPersonalContactAll;
            return this;
        }

        public Builder videoWidgetIconDisplay(boolean display) {
            this.videoWidgetIconDisplay = display;
            return this;
        }

        public Builder safeKeyboardEnabled(boolean safeKeyboardEnabled) {
            this.safeKeyboardEnabled = safeKeyboardEnabled;
            return this;
        }

        public Builder circleShowAllLikePerson(boolean display) {
            this.circleShowAllLikePerson = display;
            return this;
        }

        public Builder circleShowAllDisLikePerson(boolean display) {
            this.circleShowAllDisLikePerson = display;
            return this;
        }

        public Builder setConnTimeout(int connTimeout) {
            this.connTimeout = connTimeout;
            return this;
        }

        public Builder setSoTimeout(int soTimeout) {
            this.soTimeout = soTimeout;
            return this;
        }

        public Builder setLogConfig(List<MXLogBean> mxLogBeanList) {
            this.mxLogBeanList = mxLogBeanList;
            return this;
        }

        /**
         * Writes the same field as setConnTimeout; whichever is called last wins.
         */
        public Builder configConnTimeout(int connTimeout) {
            this.connTimeout = connTimeout;
            return this;
        }

        public Builder setBannerShow(boolean isShow) {
            this.bannerShow = isShow;
            return this;
        }

        public Builder setAppCenterAutoDownMaxSize(long maxSize) {
            this.appCenterAutoDownMaxSize = maxSize;
            return this;
        }

        /**
         * The int is widened to float, so this method cannot set a fractional compress value; the
         * default is 0.
         */
        public Builder setGalleryImageCompress(int compress) {
            this.galleryImageCompress = compress;
            return this;
        }

        public Builder saveCameraPictureEnable(boolean saveCameraPictureEnable) {
            this.saveCameraPicture = saveCameraPictureEnable;
            return this;
        }

        public Builder setVpnServerHost(String vpnServerHost) {
            this.vpnServerHost = vpnServerHost;
            return this;
        }

        public Builder chatSettingsShowContactVip(boolean show) {
            this.chatSettingsShowContactVip = show;
            return this;
        }

        /**
         * A nonzero value here is kept by getUploadChunkSize while VPN is off.
         */
        public Builder setUploadChunkSize(int uploadChunkSize){
            this.uploadChunkSize = uploadChunkSize;
            return this;

        }

        /**
         * Fills only fields still null, in dependency order: cacheRoot is built from sdCardFolder
         * and imageEnginePath from cacheRoot, so sdCardFolder must be settled first. With no
         * sdCardCacheFolder call, cacheRoot becomes sdCardRoot + "/welbefen/cache" and
         * imageEnginePath sdCardRoot + "/welbefen/cache/image_engine".
         */
        private void initEmptyFieldsWithDefaultValues() {
            if (this.grantType == null) {
                this.grantType = "password";
            }
            // The default card folder is sdCardRoot + "/welbefen"; the paths below read it, so
            // this check must run first.
            if (this.sdCardFolder == null) {
                this.sdCardFolder = sdCardRoot + "/welbefen";
            }
            if (this.cacheRoot == null) {
                this.cacheRoot = this.sdCardFolder + "/cache";
            }
            if (this.imageEnginePath == null) {
                this.imageEnginePath = this.cacheRoot + "/image_engine";
            }
            // The download, install, mail and crash roots end with a slash, unlike cacheRoot and
            // imageEnginePath; with the default folder, downloadFileRoot is sdCardRoot +
            // "/welbefen/download/".
            if (this.downloadFileRoot == null) {
                this.downloadFileRoot = this.sdCardFolder + "/download/";
            }
            if (this.downloadApkRoot == null) {
                this.downloadApkRoot = this.sdCardFolder + "/install/";
            }
            if (this.mailDownloadRoot == null) {
                this.mailDownloadRoot = this.sdCardFolder + "/mail_download/";
            }
            if (this.crashLogRoot == null) {
                this.crashLogRoot = this.sdCardFolder + "/crash_log/";
            }
            if (appcenterRoot == null) {
                // The app configuration flag is false when the key is absent, which selects
                // internal storage.
                boolean external = ResourceUtil.getConfBoolean(this.context, "mx_appcenter_storage_external", false);
                if (!external) {
                    // The parent of the files directory, which is the app's own data directory,
                    // plus a separator.
                    appcenterRoot = context.getFilesDir().getParentFile().getAbsolutePath() + File.separator;
                } else {
                    // External choice places the app center directly in the card folder, with a
                    // trailing separator.
                    appcenterRoot = this.sdCardFolder + File.separator;
                }
            }

            // Creates the image engine directory before first use; any exception is printed and
            // logged, and build still returns a configuration.
            try {
                File imageEngineFile = new File(this.imageEnginePath);
                if (imageEngineFile.exists() && imageEngineFile.isDirectory()) {
                } else {
                    imageEngineFile.mkdirs();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("MXKit", e.getMessage());
            }
            // Always overwritten from app configuration, false when the key is absent, using
            // ContextProvider's context rather than the builder's.
            this.useJVMProxy = ResourceUtil.getConfBoolean(ContextProvider.getContext(),"mx_app_tunnel_proxy_use_jvm_level",false);
        }
    }

    /**
     * Copies the builder's values; isPhoneHidden maps to hiddenPhoneState and saveCameraPicture to
     * saveCameraPictureEnable.
     */
    private MXKitConfiguration(Builder builder) {
        this.serverHost = builder.serverHost;
        this.pushHost = builder.pushHost;
        this.grantType = builder.grantType;
        this.appRomCache = builder.appRomCache;
        this.cacheRoot = builder.cacheRoot;
        this.imageEnginePath = builder.imageEnginePath;
        this.downloadFileRoot = builder.downloadFileRoot;
        this.downloadApkRoot = builder.downloadApkRoot;
        this.mailDownloadRoot = builder.mailDownloadRoot;
        this.crashLogRoot = builder.crashLogRoot;
        this.contactOcu = builder.contactOcu;
        this.contactCompany = builder.contactCompany;
        this.contactMultiChat = builder.contactMultiChat;
        this.contactVip = builder.contactVip;
        this.encryptCellphone = builder.encryptCellphone;
        this.appcenterRoot = builder.appcenterRoot;
        this.sdCardFolder = builder.sdCardFolder;
        this.appForceRefresh = builder.appForceRefresh;
        this.appClientId = builder.appClientId;
        this.waterMarkEnable = builder.waterMarkEnable;
        this.fileDownloadForbidden = builder.fileDownloadForbidden;
        this.callShowDefalut = builder.callShowDefalut;
        this.appCenterAddButton = builder.appCenterAddButton;
        this.syncPersonalContactAll = builder.syncPersonalContactAll;
        this.videoWidgetIconDisplay = builder.videoWidgetIconDisplay;
        this.circleShowAllLikePerson = builder.circleShowAllLikePerson;
        this.circleShowAllDisLikePerson = builder.circleShowAllDisLikePerson;
        this.mxLogBeanList = builder.mxLogBeanList;
        this.connTimeout = builder.connTimeout;
        this.soTimeout = builder.soTimeout;
        this.hiddenPhoneState = builder.isPhoneHidden;
        this.bannerShow = builder.bannerShow;
        this.appCenterAutoDownMaxSize = builder.appCenterAutoDownMaxSize;
        this.galleryImageCompress = builder.galleryImageCompress;
        this.saveCameraPictureEnable = builder.saveCameraPicture;
        this.vpnServerHost = builder.vpnServerHost;
        this.chatSettingsShowContactVip = builder.chatSettingsShowContactVip;
        this.uploadChunkSize = builder.uploadChunkSize;
        this.useJVMProxy = builder.useJVMProxy;
    }

    /**
     * 1024 * 8 = 8192; these constants are exposed through the getters at the end of the class.
     */
    private static final int buffSize = 1024 * 8;
    private static final String mailAttServlet = "/minyou/mails/attachments/";
    /**
     * Used as builder defaults above; as compile-time constants, they already hold their values
     * when the Builder field initializers run.
     */
    private static final int defaultConnTimeout = 30000;
    private static final int defaultSoTimeout = 30000;
    private static final boolean supportRedirect = true;

    /**
     * 初始化应用数据目录路径
     */
    public void initAPPDataDir(Context context) {
        // Only the first call made while appRomCache is null sets it; later calls keep the data
        // directory of the first context.
        if (appRomCache == null) {
            appRomCache = context.getApplicationInfo().dataDir;
        }
    }

    public boolean isSaveCameraPictureEnable() {
        return saveCameraPictureEnable;
    }

    public int getBuffsize() {
        return buffSize;
    }

    public String getMailattservlet() {
        return mailAttServlet;
    }

    public boolean isSupportredirect() {
        return supportRedirect;
    }
}
