// Stand-in for AMap's AMapLocationClient. This machine has no location hardware: the device's
// position is the setting "latitude,longitude" in the system property amap.location (or else the
// environment variable AMAP_LOCATION). Each fix goes to every registered listener on the main
// thread, once or every interval as the option asks; the address is that of the nearest place in
// the places data file the search stand-in ships.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.Places;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AMapLocationClient {

    /** Error code of a request while no position is set on this machine. */
    private static final int ERROR_NO_POSITION = 6;
    /** Farthest place, in metres, whose address a fix takes. */
    private static final int ADDRESS_RADIUS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AMapLocationListener> listeners = new CopyOnWriteArrayList<AMapLocationListener>();
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            AMapLocation location = locate(option.isNeedAddress());
            if (option.isOnceLocation()) {
                started = false;
            } else {
                handler.postDelayed(this, option.interval);
            }
            for (AMapLocationListener listener : listeners) {
                listener.onLocationChanged(location);
            }
        }
    };

    /**
     * The context is ignored here. Positions come from the amap.location setting, while the SDK's
     * client takes them from GPS, cell and Wi-Fi.
     */
    public AMapLocationClient(Context context) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        if (!started) {
            started = true;
            handler.post(report);
        }
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacks(report);
    }

    public void onDestroy() {
        stopLocation();
        listeners.clear();
    }

    private static AMapLocation locate(boolean needAddress) {
        String setting = System.getProperty("amap.location", System.getenv("AMAP_LOCATION"));
        if (setting == null || setting.trim().isEmpty()) {
            return new AMapLocation(ERROR_NO_POSITION, "No position set on this machine (amap.location / AMAP_LOCATION)");
        }
        String[] parts = setting.split(",");
        try {
            double latitude = Double.parseDouble(parts[0].trim());
            double longitude = Double.parseDouble(parts[1].trim());
            String address = "";
            if (needAddress) {
                Places.Place nearest = Places.nearest(latitude, longitude, ADDRESS_RADIUS);
                address = nearest == null ? "" : nearest.address;
            }
            return new AMapLocation(latitude, longitude, address);
        } catch (RuntimeException e) {
            return new AMapLocation(ERROR_NO_POSITION, "Bad position setting: " + setting);
        }
    }
}
