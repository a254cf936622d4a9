// Stand-in for Umeng's SHARE_MEDIA: the platforms a share can go to.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    /**
     * Umeng's enum names many more platforms than these five.
     */
    WEIXIN, WEIXIN_CIRCLE, SINA, QQ, QZONE
}
