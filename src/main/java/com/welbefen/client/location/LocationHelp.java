/*
 * Requests one AMap location fix and passes it to an OnceLocationCallBack, optionally checking
 * first that the GPS provider is on. Both public entry points lead to startGpsLocation. It
 * configures the option, attaches a listener that delivers one result and then stops and destroys
 * the client, and starts the request. If GPS is wanted but off, a dialog offers the system
 * location settings instead, and no request starts on that path. The retry counter is a field of
 * the shared instance.
 */
package com.welbefen.client.location;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.welbefen.client.R;
import com.welbefen.client.location.callBack.OnceLocationCallBack;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.utils.logutils.MXLog;

public class LocationHelp {

    /**
     * Request code used when the settings screen is opened, so the calling Activity can pick out
     * the result in onActivityResult.
     */
    public static int                  REQUEST_CODE_LOCATION_SETTINGS = 100;

    private static LocationHelp        help;

    /**
     * Counts ignored error-code-12 results for the current request; shared by every request made
     * through the instance.
     */
    private int                        retryTimes                     = 0;

    /**
     * Creates the single instance on the first call and returns that same instance afterwards.
     */
    public static LocationHelp getInstance() {
        if (help == null)
            help = new LocationHelp();
        return (help);
    }

    /**
     * 普通获取位置信息
     * @param context
     * @param onceLocationCallBack
     */
    public void getLocationDetailOnce(Context context, OnceLocationCallBack onceLocationCallBack) {
        // Delegates with useGps false, so the request runs in Battery_Saving mode without any GPS
        // check.
        getLocationDetailOnce(context, false, onceLocationCallBack);
    }

    /**
     * 是否使用gps来定位
     * @param context
     * @param useGps
     * @param onceLocationCallBack
     */
    public void getLocationDetailOnce(final Context context, Boolean useGps, final OnceLocationCallBack onceLocationCallBack) {
        final AMapLocationClient locationClient = new AMapLocationClient(context);
        AMapLocationClientOption option = new AMapLocationClientOption();

        // useGps is a boxed Boolean, so passing null throws NullPointerException here on unboxing.
        if (useGps) {
            if (!isGpsEnable(context)) {
                MXLog.log("web_error", "[MXLocation]Gps not Enable");
                // The settings button casts context to Activity to call startActivityForResult, so
                // this path needs an Activity context. No location request is made on this path,
                // so the callback is not called.
                MXDialog.Builder builder = (MXDialog.Builder) new MXDialog.Builder(context).setMessage(context.getString(R.string.location_gps_enable_message))
                        .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton(context.getString(R.string.title_setting), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                ((Activity) context).startActivityForResult(intent, REQUEST_CODE_LOCATION_SETTINGS);
                            }
                        });
                builder.create();
                builder.setCancelable(false);
                builder.show();
            } else {
                startGpsLocation(locationClient, option, onceLocationCallBack);
            }
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        } else {
            // The mode is set before startGpsLocation reads it, so this request is not one-shot
            // and the code-12 retry in the listener applies.
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
            startGpsLocation(locationClient, option, onceLocationCallBack);
        }
    }

    /**
     * 当使用GPS的时候，一次只能应用一次定位
     */
    private void startGpsLocation(final AMapLocationClient locationClient, final AMapLocationClientOption option, final OnceLocationCallBack onceLocationCallBack) {
        MXLog.log("web_error", "[LocationHelp][startGpsLocation] ");
        // Reset on each request, so each one gets up to 20 ignored code-12 results.
        retryTimes = 0;
        // One-shot and GPS-first are enabled only in Hight_Accuracy mode; in other modes the
        // client keeps reporting until the listener delivers a result and stops it.
        if (option.getLocationMode() == AMapLocationClientOption.AMapLocationMode.Hight_Accuracy) {
            option.setOnceLocation(true);
            option.setGpsFirst(true);
        }
        option.setHttpTimeOut(30000);
        option.setNeedAddress(false);

        locationClient.setLocationListener(new AMapLocationListener() {

            @Override
            public void onLocationChanged(AMapLocation loc) {
                MXLog.log("web_error", "[MXLocation]locationClient onLocationChanged retryTimes:{}", retryTimes);
                MXLog.log("web_error", "[MXLocation]locationClient onLocationChanged loc:{}", loc);
                if (loc == null)
                    return;
                // Unless the request is one-shot, error code 12 is ignored up to 20 times while
                // waiting for a usable fix; the 21st such result, or any other result, is
                // delivered once.
                if (retryTimes < 20 && loc.getErrorCode() == 12 && !option.isOnceLocation()) {
                    retryTimes++;
                } else {
                    MXLog.log("web_error", "[MXLocation]locationClient onLocationChanged getErrorCode:{}", loc.getErrorCode());
                    onceLocationCallBack.onLocationChanged(loc);
                    // Once a result is delivered, the client is torn down, so each call yields at
                    // most one callback and the client is never reused.
                    locationClient.unRegisterLocationListener(this);
                    locationClient.stopLocation();
                    locationClient.onDestroy();
                }
            }
        });

        locationClient.setLocationOption(option);

        locationClient.stopLocation();
        locationClient.startLocation();
    }

    /**
     * Checks only the GPS provider; network location being enabled does not make this true.
     */
    public static boolean isGpsEnable(Context context) {
        LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
    }
}
