/*
 * Exposes three native functions to Weex scripts: a toast, a contact picker and a window close,
 * each flagged to run on the UI thread. select_contact opens the user selector through MXAPI. When
 * a result arrives, it serialises the chosen user or users to JSON and hands the JSON back to the
 * script through the callback, as a map whose "data" entry holds the JSON text. close_window
 * finishes the activity that hosts the Weex instance.
 */
package com.welbefen.kit.plugin.weex.module;

import android.app.Activity;

import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.MXUser;
import com.welbefen.kit.api.callback.UserCallback;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.utils.logutils.MXLog;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.common.WXModuleAnno;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * weex 自定义模块，调用原生功能
 */
public class WXDemoModule extends WXModule {

    @WXModuleAnno(runOnUIThread = true)
    public void toast(String msg) {
        WBSysUtils.toast(mWXSDKInstance.getContext(), msg, 0);
    }

    @WXModuleAnno(runOnUIThread = true)
    public void select_contact(final JSCallback callback) {
        final MXAPI api = MXAPI.getInstance(this.mWXSDKInstance.getContext());
        // The title and both false flags are passed to selectUser as given. The script callback is
        // invoked only from the two onResult overloads, so loading, success and failure send
        // nothing back.
        api.selectUser(this.mWXSDKInstance.getContext(), "选择联系人", false, false, new UserCallback() {

            @Override
            public void onLoading() {
            }

            @Override
            public void onResult(MXUser result) {
                JSONObject object = new JSONObject();
                // If any put throws, the exception is logged and the partly filled object is still
                // sent, so the script may receive fewer than the eight keys.
                try {
                    object.put("id", result.getId());
                    object.put("email", result.getEmail());
                    object.put("name", result.getName());
                    object.put("login_name", result.getLoginName());
                    object.put("avatar_url", result.getAvatarUrl());
                    object.put("dept_id", result.getDept_id());
                    object.put("dept_code", result.getDept_code());
                    object.put("dept_name", result.getDept_name());
                } catch (Exception e) {
                    MXLog.e("mx_app_warning",e);
                }
                // The script receives {"data": "<json text>"}: the value is a string, not a nested
                // object.
                Map<String, String> ret = new HashMap<String, String>();
                ret.put("data", object.toString());
                callback.invoke(ret);

            }

            @Override
            public void onResult(List<MXUser> results) {
                JSONArray array = new JSONArray();
                try {
                    // Each user becomes one object with the same eight keys as the single-user
                    // case; an exception ends the loop, and the entries added so far are still
                    // sent.
                    for (MXUser result : results) {
                        JSONObject object = new JSONObject();
                        object.put("id", result.getId());
                        object.put("email", result.getEmail());
                        object.put("name", result.getName());
                        object.put("login_name", result.getLoginName());
                        object.put("avatar_url", result.getAvatarUrl());
                        object.put("dept_id", result.getDept_id());
                        object.put("dept_code", result.getDept_code());
                        object.put("dept_name", result.getDept_name());
                        array.put(object);
                    }
                } catch (Exception e) {
                    MXLog.e("mx_app_warning",e);
                }
                Map<String, String> ret = new HashMap<String, String>();
                ret.put("data", array.toString());
                callback.invoke(ret);
            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onFail(MXError error) {
            }
        });

    }

    /**
     * Casts the instance context to Activity, so the instance must have been created with an
     * Activity; any other context throws ClassCastException.
     */
    @WXModuleAnno(runOnUIThread = true)
    public void close_window() {
        (((Activity) mWXSDKInstance.getContext())).finish();
    }

}
