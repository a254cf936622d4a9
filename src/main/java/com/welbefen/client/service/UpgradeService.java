package com.welbefen.client.service;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.welbefen.client.upgrade.AppUpgradeInfo;
import com.welbefen.client.util.PreferenceUtils;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.internal.core.http.MXHttpCallBack;
import com.welbefen.kit.internal.core.http.MXHttpClientAsync;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Asks the server whether a newer version of the client exists.
 */
public class UpgradeService {

    /**
     * Receivers match this exact string; any change must be made wherever it is listened for.
     */
    public static final String ACTION_NEW_VERSION = "com.welbefen.client.refrsh.new.version";

    /**
     * The answer (an AppUpgradeInfo) goes to the callback; the new-version mark is saved or cleared
     * by it, and with announce set the main screen is told through the new-version broadcast.
     */
    public void checkUpgrade(final Context context, String clientId, final int versionCode, final boolean announce,
                             ViewCallBack viewCallBack) {
        List<NameValuePair> ps = new ArrayList<NameValuePair>();
        ps.add(new BasicNameValuePair("client_id", clientId));
        ps.add(new BasicNameValuePair("version_code", String.valueOf(versionCode)));
        // The version code goes as text beside the client id and platform.
        ps.add(new BasicNameValuePair("platform", "android"));
        RequestParams params = new RequestParams();
        params.setRequestType(MXMethod.GET);
        params.setWbinterface(MXInterface.UPGRADE);
        params.setHeaders(null);
        params.setFiles(null);
        params.setParams(ps);
        MXHttpCallBack callBack = new MXHttpCallBack() {

            @Override
            public void success(Object result) {
                // The server answers with its latest release; only a higher version code is an upgrade.
                AppUpgradeInfo info = JSON.toJavaObject((JSON) result, AppUpgradeInfo.class);
                // Only a strictly higher code counts, e.g. server 12 against installed 12 clears
                // the mark.
                info.setNeedUpgrade(info.getVersion_code() > versionCode);
                if (info.isNeedUpgrade()) {
                    // The mark is stored before the broadcast, so receivers reading it see the new
                    // state.
                    PreferenceUtils.saveUpgradeMark(context);
                } else {
                    PreferenceUtils.clearUpgradeMark(context);
                }
                // Sent with or without an upgrade, so listeners can also drop a mark they show.
                if (announce) {
                    // Bound to this package, so only the app's own receivers get it.
                    context.sendBroadcast(new Intent(ACTION_NEW_VERSION).setPackage(context.getPackageName()));
                }
                if (mCallBack != null) {
                    mCallBack.success(info);
                }
            }

            @Override
            public void failure(MXError error) {
                if (mCallBack != null) {
                    mCallBack.failure(error);
                }
            }
        };
        callBack.setViewCallBack(viewCallBack);
        new MXHttpClientAsync(callBack).execute(params);
    }
}
