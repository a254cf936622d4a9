/*
 * Callback contract with one method for a successful result and one for an error, both taking
 * untyped objects; SimpleCallback implements both as no-ops, so callers override only the side
 * they need.
 */
package com.welbefen.kit.api.callback;

/** 定义通用回调接口：<br> */
public interface MXCommonCallBack
{

    /**
     * 调用成功回调.<br>
     * 
     * @param data
     *            : 数据对象
     */
    public void onSuccess(Object data);

    /**
     * 调用失败回调.<br>
     * 
     * @param error
     *            : 错误信息
     */
    public void mxError(Object error);

    /** 回调基本实现 */
    public static class SimpleCallback implements MXCommonCallBack
    {

        public void onSuccess(Object data)
        {

        }

        public void mxError(Object error)
        {

        }
    }
}
