/*
 * Fetches the device list, deletes a device and renames one. Each call builds a RequestParams,
 * wraps the caller's WBViewCallBack in an anonymous MXHttpCallBack and runs it on a new
 * MXHttpClientAsync. Only the list call reshapes its response into DeviceManager objects; delete
 * and rename pass the raw response object through unchanged. The methods share no state and may be
 * called in any order.
 */
package com.welbefen.kit.internal.core.service;

import com.alibaba.fastjson.JSONArray;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.DeviceManager;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.internal.core.http.MXHttpCallBack;
import com.welbefen.kit.internal.core.http.MXHttpClientAsync;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DeviceManagerService {

    /**
     * 获取设备列表
     *
     * @param callBack
     */
    public void requestDevice(WBViewCallBack callBack) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.GET);
        params.setHeaders(null);
        params.setFiles(null);
        // No body params are set for the list request; the endpoint alone selects what is
        // returned.
        params.setWbinterface(MXInterface.DEVICE_MANAGER);
        MXHttpCallBack mxCallBack = new MXHttpCallBack() {
            @Override
            public void success(Object obj) {
                // A null response is reported as success(null) rather than as an empty list.
                if (obj == null) {
                    mCallBack.success(null);
                    return;
                }
                // The response's string form is trimmed and parsed by fastjson as a JSON array of
                // DeviceManager objects; for example, a body of [] gives an empty list.
                List<DeviceManager> lstDevice = JSONArray.parseArray(obj.toString().trim(), DeviceManager.class);
                mCallBack.success(lstDevice);

            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);

            }
        };
        mxCallBack.setViewCallBack(callBack);
        new MXHttpClientAsync(mxCallBack).execute(params);
    }

    /**
     * 删除设备
     *
     * @param id
     * @param callBack
     */
    public void deleteDevice(int id, WBViewCallBack callBack) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.DELETE);
        params.setHeaders(null);
        params.setFiles(null);
        params.setParams(null);
        // The device id goes into the path through insertParam, so the DELETE has no body.
        params.setWbinterface(MXInterface.DEVICE_MANAGER_DELETE.insertParam(id));
        MXHttpCallBack mxCallBack = new MXHttpCallBack() {
            @Override
            public void success(Object object) {
                mCallBack.success(object);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        mxCallBack.setViewCallBack(callBack);
        new MXHttpClientAsync(mxCallBack).execute(params);
    }

    /**
     * 设备更新
     *
     * @param id
     * @param device_name
     * @param callBack
     */
    public void updateDeviceName(int id, String device_name, WBViewCallBack callBack) {
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.PUT);
        params.setHeaders(null);
        params.setFiles(null);
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        // The new name is the only body field and is added even when null; the device id is placed
        // in the path.
        list.add(new BasicNameValuePair("device_name", device_name));
        params.setParams(list);
        params.setWbinterface(MXInterface.DEVICE_MANAGER_UPDATE.insertParam(id));
        MXHttpCallBack mxCallBack = new MXHttpCallBack() {

            @Override
            public void success(Object object) {
                mCallBack.success(object);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        mxCallBack.setViewCallBack(callBack);
        new MXHttpClientAsync(mxCallBack).execute(params);
    }
}
