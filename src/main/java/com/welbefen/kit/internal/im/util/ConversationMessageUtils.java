/*
 * Integer codes from 1 to 7 describing what a file message allows: preview, download, view only,
 * save to cloud or not, or nothing.
 */
package com.welbefen.kit.internal.im.util;

public class ConversationMessageUtils {
    // 支持预览和下载
    public final static int SUPPORT_DOWNLOAD_AND_PREVIEW = 1;
    // 支持在线预览但不支持下载
    public final static int SUPPORT_ONLY_PREVIEW = 2;
    // 不支持预览但支持下载
    public final static int SUPPORT_DOWNLOAD = 3;
    // 只支持浏览
    public final static int SUPPORT_VIEW = 4;
    //支持保存到云盘
    public final static int SAVE_TO_CLOUD_ENABLED = 5;

    //不支持保存到云盘
    public final static int SAVE_TO_CLOUD_DISABLED = 6;

    //不支持任何操作
    public final static int UNSUPPORT = 7;



}
