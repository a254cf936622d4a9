/*
 * Performs automatic attendance check-in for the current user. init checks the feature flag and
 * the stored attended flag, asks for fine location permission on API 23 and above, and then calls
 * internalInit. internalInit loads a cached policy, or fetches one from the server and caches it,
 * and stores it in mPolicy. validateAndUpload picks a check-in path: the Wi-Fi MAC address when it
 * matches the policy, otherwise a location from MXKit's provider. Both paths check the time
 * window, upload, and on a non-null success set the attended flag and clear the cached policy.
 * destroy resets both so a later init can check in again.
 */
package com.welbefen.kit.attendance;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.api.bean.MXLocationData;
import com.welbefen.kit.api.callback.MXCommonCallBack;
import com.welbefen.kit.api.callback.MXLocationProvider;
import com.welbefen.kit.attendance.model.AttendModel;
import com.welbefen.kit.attendance.model.bean.AttendInfo;
import com.welbefen.kit.attendance.model.bean.PolicyInfo;
import com.welbefen.kit.attendance.util.AttendUtils;
import com.welbefen.kit.internal.core.MXFeatureEngine;
import com.welbefen.kit.runtimepermission.PermissionListener;
import com.welbefen.kit.runtimepermission.PermissionRequest;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.List;

public class AttendManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static volatile AttendManager INSTANCE = new AttendManager();
    /**
     * Shared by all the check-in steps. It is set in internalInit before validateAndUpload runs,
     * and while it is null validateAndUpload does nothing.
     */
    private PolicyInfo.Policy mPolicy;

    private AttendManager() {
    }

    public static AttendManager getInstance() {
        return INSTANCE;
    }

    /**
     * Does nothing for a null context, a disabled attendance feature, or a day already marked as
     * attended.
     */
    public void init(final Context ctx) {
        if (ctx == null || !MXFeatureEngine.getInstance(ctx).isAttendEnable()) {
            return;
        }

        if (AttendUtils.isAttend(ctx)) {
            return;
        }

        // Only an Activity can host the permission request, so any other context leaves init with
        // no effect.
        if (ctx instanceof Activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int isGranted = ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION);
                if (isGranted != PackageManager.PERMISSION_GRANTED) {
                    new PermissionRequest((Activity) ctx).requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new PermissionListener() {
                        @Override
                        public void onGranted() {
                            internalInit(ctx);
                        }

                        // A denial does nothing, so check-in waits until init is called again and
                        // permission is granted.
                        @Override
                        public void onDenied(List<String> deniedPermission) {

                        }

                        @Override
                        public void onShouldShowRationale(List<String> deniedPermission) {
                            // The rationale path only shows an explanation dialog and does not
                            // continue with internalInit.
                            PermissionRequest.showDialog(ctx, PermissionRequest.deniedPermissionToMsg(deniedPermission));
                        }
                    });
                } else {
                    internalInit(ctx);
                }
            } else {
                internalInit(ctx);
            }
        }
    }

    private void internalInit(final Context ctx) {
        // The asynchronous callbacks below keep the application context rather than the Activity
        // passed to init.
        final Context context = ctx.getApplicationContext();
        // A locally cached policy avoids the server request entirely.
        final PolicyInfo validInfo = AttendUtils.getFromLocal(context);
        if (validInfo != null) {
            mPolicy = validInfo.getPolicy();
            validateAndUpload(context);
        } else {
            AttendModel.getPolicyFromServer(context, new MXCommonCallBack() {
                @Override
                public void onSuccess(Object callBack) {
                    // A null server result leaves mPolicy unchanged and stops the flow.
                    if (callBack != null) {
                        PolicyInfo policyInfo = (PolicyInfo) callBack;
                        // The policy is cached before use, so the next init reads it locally until
                        // a successful upload clears it.
                        AttendUtils.save2local(context, policyInfo);
                        mPolicy = policyInfo.getPolicy();
                        validateAndUpload(context);
                    }
                }

                @Override
                public void mxError(Object error) {
                    MXLog.e("Attend", String.valueOf(error));
                }
            });

        }
    }

    private void validateAndUpload(Context context) {
        // Both isNeedCheckIn and isNeedAutoCheckIn must be true for any check-in to happen.
        if (mPolicy == null || !mPolicy.isNeedCheckIn() || !mPolicy.isNeedAutoCheckIn()) {
            return;
        }

        String curWifi = AttendUtils.getWifiMacAddress(context);
        // An empty MAC address, or one that the policy rejects, falls back to the location path.
        if (!TextUtils.isEmpty(curWifi)) {
            boolean isValidWifi = AttendModel.validateMacAddress(mPolicy, curWifi);
            if (isValidWifi) {
                attendWithMacAddress(context, curWifi);
            } else {
                attendWithLocation(context);
            }
        } else {
            attendWithLocation(context);
        }
    }

    private void attendWithMacAddress(final Context context, String macAddress) {
        // The time window is checked only after a MAC match. An invalid time returns here without
        // trying location.
        boolean isValidTime = AttendModel.validateTime(mPolicy);
        if (!isValidTime) {
            return;
        }
        AttendInfo attendInfo = new AttendInfo();
        attendInfo.setAutomatic(true);
        attendInfo.setWifiMacAddress(macAddress);
        AttendModel.uploadAttendance(context, attendInfo, new MXCommonCallBack() {
            @Override
            public void onSuccess(Object callBack) {
                if (callBack != null) {
                    // Marks the user as attended and saves null as the cached policy. Later init
                    // calls therefore stop early until destroy resets the flag.
                    AttendUtils.setAttend(context, true);
                    AttendUtils.save2local(context, null);
                }
            }

            @Override
            public void mxError(Object error) {
                MXLog.e("Attend", String.valueOf(error));
            }
        });
    }

    private void attendWithLocation(final Context context) {
        // When MXKit has no location provider, the location path ends silently.
        MXLocationProvider provider = MXKit.getInstance().getLocationProvider();
        if (provider != null) {
            provider.getLocationContent(new MXCommonCallBack() {
                @Override
                public void onSuccess(Object object) {
                    // The cast expects the provider to deliver an MXLocationData; any other type
                    // throws ClassCastException.
                    MXLocationData locationData = (MXLocationData) object;
                    MXLog.d("AttendManager", "locationData:" + locationData);
                    addendWithLocation(context, locationData);
                }

                @Override
                public void mxError(Object object) {
                    MXLog.d("AttendManager", "locationData:mxError");
                }
            }, true);
        }
    }

    private void addendWithLocation(final Context context, MXLocationData data) {
        boolean isValidLoc = AttendModel.validateLocation(mPolicy, data);
        // Both the location and the time window must pass before an upload is sent.
        if (!isValidLoc || !AttendModel.validateTime(mPolicy)) {
            return;
        }
        AttendInfo attendInfo = new AttendInfo();
        attendInfo.setAutomatic(true);
        attendInfo.setLatitude(data.getMXLatitude());
        attendInfo.setLongitude(data.getMXLongitide());
        AttendModel.uploadAttendance(context, attendInfo, new MXCommonCallBack() {

            @Override
            public void onSuccess(Object callBack) {
                if (callBack != null) {
                    AttendUtils.setAttend(context, true);
                    AttendUtils.save2local(context, null);
                }
            }

            @Override
            public void mxError(Object error) {
                MXLog.e("Attend", String.valueOf(error));
            }
        });
    }

    /**
     * Clears the attended flag and the cached policy, so the next init fetches a fresh policy from
     * the server.
     */
    public void destroy(Context context) {
        AttendUtils.setAttend(context, false);
        AttendUtils.save2local(context, null);
    }
}
