/*
 * Extends MXApiCallback with onResult, which hands the caller a raw JSON string;
 * SimpleJsonCallback gives empty bodies for it and for the inherited onLoading, onFail and
 * onSuccess, so subclasses override only the events they use.
 */
package com.welbefen.kit.api.callback;

import com.welbefen.kit.api.bean.MXError;

public interface MXJsonCallBack extends MXApiCallback
{

    /**
     * 返回JSON字符串
     * @param json
     */
    public void onResult(String json);

    /** 回调基本实现 */
    public static class SimpleJsonCallback implements MXJsonCallBack
    {

        @Override
        public void onLoading()
        {

        }

        @Override
        public void onFail(MXError error)
        {

        }

        @Override
        public void onSuccess()
        {

        }

        @Override
        public void onResult(String json)
        {

        }

    }
}
