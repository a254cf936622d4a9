// Stand-in for Umeng's PlatformConfig: the app keys of each share platform. A platform whose app id
// is not set refuses shares.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.Map;

public class PlatformConfig {

    private static final Map<SHARE_MEDIA, String> appIds = new EnumMap<SHARE_MEDIA, String>(SHARE_MEDIA.class);

    /**
     * The secret is ignored here; Umeng keeps it with the app id.
     */
    public static void setWeixin(String appId, String appSecret) {
        appIds.put(SHARE_MEDIA.WEIXIN, appId);
        appIds.put(SHARE_MEDIA.WEIXIN_CIRCLE, appId);
    }

    public static void setQQZone(String appId, String appKey) {
        appIds.put(SHARE_MEDIA.QQ, appId);
        appIds.put(SHARE_MEDIA.QZONE, appId);
    }

    public static void setSinaWeibo(String appKey, String appSecret, String redirectUrl) {
        appIds.put(SHARE_MEDIA.SINA, appKey);
    }

    static boolean isConfigured(SHARE_MEDIA platform) {
        String appId = appIds.get(platform);
        return appId != null && !appId.trim().isEmpty();
    }
}
