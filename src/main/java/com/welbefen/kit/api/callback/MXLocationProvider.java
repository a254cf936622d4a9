package com.welbefen.kit.api.callback;

/** 获取定位 */
public interface MXLocationProvider
{

    /**
     * 获取位置
     * @param commonCallBack
     * @param isFresh: 是否强制刷新
     */
    public void getLocationContent(MXCommonCallBack commonCallBack,boolean isFresh);
}
