/*
 * Provides static helpers for attendance code: great-circle distance between two coordinates,
 * conversion between epoch milliseconds and a fixed timestamp text, device and access-point
 * hardware addresses, and per-user, per-day storage of a PolicyInfo and an attended flag. The
 * hardware address lookup tries four strategies in order, each falling through to the next only
 * when the previous returns the placeholder constant. The daily storage helpers all build their
 * keys from the current user's login name and today's date, so values written on one day are not
 * found on the next.
 */
package com.welbefen.kit.attendance.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.RequiresPermission;
import android.text.TextUtils;

import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.attendance.model.bean.PolicyInfo;
import com.welbefen.kit.internal.common.sp.MXSharePreferenceUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.utils.logutils.MXLog;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;

public final class AttendUtils {

    /**
     * Placeholder returned by each address strategy on failure; getMacAddress compares against it
     * to decide whether to try the next strategy.
     */
    private final static String DEFAULT_MAC_ADDRESS = "02:00:00:00:00:00";

    /**
     * 通过两地经纬度，获取距离
     *
     * @param lat1 地点1纬度
     * @param lng1 地点1经度
     * @param lat2 地点2纬度
     * @param lng2 地点2经度
     * @return 距离(m)，保留三位小数
     */
    public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
        // Degrees become radians, then each point becomes a unit vector on the sphere so the
        // straight-line chord between them can be measured.
        double radLat1 = lat1 * (Math.PI / 180);
        double radLng1 = lng1 * (Math.PI / 180);
        double radLat2 = lat2 * (Math.PI / 180);
        double radLng2 = lng2 * (Math.PI / 180);
        double sinLat1 = Math.sin(radLat1);
        double sinLng1 = Math.sin(radLng1);
        double cosLat1 = Math.cos(radLat1);
        double cosLng1 = Math.cos(radLng1);
        double sinLat2 = Math.sin(radLat2);
        double sinLng2 = Math.sin(radLng2);
        double cosLat2 = Math.cos(radLat2);
        double cosLng2 = Math.cos(radLng2);
        double[] cartesian1 = new double[3];
        double[] cartesian2 = new double[3];
        cartesian1[0] = cosLat1 * cosLng1;
        cartesian1[1] = cosLat1 * sinLng1;
        cartesian1[2] = sinLat1;
        cartesian2[0] = cosLat2 * cosLng2;
        cartesian2[1] = cosLat2 * sinLng2;
        cartesian2[2] = sinLat2;
        double d = Math.sqrt((cartesian1[0] - cartesian2[0]) * (cartesian1[0] - cartesian2[0])
                + (cartesian1[1] - cartesian2[1]) * (cartesian1[1] - cartesian2[1])
                + (cartesian1[2] - cartesian2[2]) * (cartesian1[2] - cartesian2[2]));
        // For a unit sphere the central angle is 2·asin(chord/2), so asin(d/2) times the diameter
        // gives the arc length; e.g. (0,0) and (0,90) give d = √2, asin(√2/2) = π/4, about
        // 1.0007E7 m, and identical points give 0.
        double distance = Math.asin(d / 2) * 1.27420015798544E07;    //地球直径(m)
        // Rounds to at most three decimal places before parsing back; the format uses US symbols
        // so the decimal separator is always a dot, as parseDouble expects.
        DecimalFormat df=new DecimalFormat("##.###", new DecimalFormatSymbols(Locale.US));
        return Double.parseDouble(df.format(distance));
    }

    /**
     * Shared by str2millis and millis2str. SimpleDateFormat is not thread-safe, so every use locks
     * on this instance. The +08:00 suffix is literal text that must appear in parsed input and is
     * always written; no time zone is set on the formatter.
     */
    private final static SimpleDateFormat DEFAULT_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+08:00", Locale.SIMPLIFIED_CHINESE);


    /**
     * Returns 0 for null or empty input and for text that does not match the pattern (the parse
     * error is only logged), so callers cannot tell a failure from a zero timestamp.
     */
    public static long str2millis(final String str) {
        if (!TextUtils.isEmpty(str)) {
            try {
                synchronized (DEFAULT_FORMAT) {
                    return DEFAULT_FORMAT.parse(str).getTime();
                }
            } catch (ParseException e) {
                MXLog.d(AttendUtils.class.getSimpleName(), e.getMessage());
            }
        }

        return 0L;
    }


    /**
     * Zero and negative millis return null rather than a formatted string.
     */
    public static String millis2str(final long millis) {
        if (millis > 0) {
            synchronized (DEFAULT_FORMAT) {
                return DEFAULT_FORMAT.format(new Date(millis));
            }
        }
        return null;
    }


    /**
     * 获取UUID
     */
    public static String getUUID() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    /**
     * 以wifi连接状态获取MAC地址
     *
     * @param context
     */
    public static String getWifiMacAddress(Context context) {
        String macAddress = null;
        if (context == null) {
            return macAddress;
        }
        final WifiManager wifiManager = (WifiManager) context
                .getApplicationContext().getSystemService(
                        Context.WIFI_SERVICE);
        //判断当前wifi是否打开
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            MXLog.d(AttendUtils.class.getSimpleName(), "wifiInfo = " + wifiInfo.toString());
            // This is the BSSID of the connected access point, not this device's own address; null
            // is returned when context is null or Wi-Fi is off.
            macAddress = wifiInfo.getBSSID();
        }

        return macAddress;
    }

    @RequiresPermission(allOf = {
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.INTERNET})
    public static String getMacAddress(Context context) {
        // 第一种
        String macAddress = getMacAddressByWifiInfo(context);
        // Only the exact placeholder moves on to the next strategy; a null from the first strategy
        // is returned unchanged.
        if (DEFAULT_MAC_ADDRESS.equals(macAddress)) {
            // 第二种
            macAddress = getMacAddressByNetworkInterface();
            // 第三种
            if (DEFAULT_MAC_ADDRESS.equals(macAddress)) {
                macAddress = getMacAddressByInetAddress();
                // 第四种
                if (DEFAULT_MAC_ADDRESS.equals(macAddress)) {
                    macAddress = getMacAddressByFile();
                    if (DEFAULT_MAC_ADDRESS.equals(macAddress)) {
                        // When all four strategies fail, a message string is returned in place of
                        // an address, so callers must not assume the result is a MAC.
                        return "please open wifi";
                    }
                }
            }
        }
        return macAddress;
    }

    /**
     * 根据WifiInfo获取MAC地址
     *
     * @param context
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    private static String getMacAddressByWifiInfo(Context context) {
        // Any exception, including a null context, is logged and turns into the placeholder.
        try {
            final WifiManager wifiManager = (WifiManager) context
                    .getApplicationContext().getSystemService(
                            Context.WIFI_SERVICE);
            if (wifiManager != null) {
                final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    return wifiInfo.getMacAddress();
                }
            }
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }

        return DEFAULT_MAC_ADDRESS;
    }

    /**
     * 根据NetworkInterface获取MAC
     */
    private static String getMacAddressByNetworkInterface() {
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                // Only the interface named wlan0 (case-insensitive) is considered; other
                // interfaces are skipped.
                if (ni != null && "wlan0".equalsIgnoreCase(ni.getName())) {
                    byte[] macBytes = ni.getHardwareAddress();
                    if (macBytes != null && macBytes.length > 0) {
                        StringBuilder macAddress = new StringBuilder();
                        for (byte b : macBytes) {
                            // Each byte is written as two lowercase hex digits plus a colon, and
                            // the trailing colon is cut; bytes {0x0a, 0xff} give "0a:ff:" and then
                            // "0a:ff".
                            macAddress.append(String.format("%02x:", b));
                        }
                        return macAddress.substring(0, macAddress.length() - 1);
                    }
                }
            }
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }

        return DEFAULT_MAC_ADDRESS;
    }

    /**
     * 根据InetAddress获取Mac地址
     */
    private static String getMacAddressByInetAddress() {
        try {
            InetAddress inetAddress = getInetAddress();
            if (inetAddress != null) {
                NetworkInterface ni = NetworkInterface.getByInetAddress(inetAddress);
                if (ni != null) {
                    byte[] macBytes = ni.getHardwareAddress();
                    if (macBytes != null && macBytes.length > 0) {
                        StringBuilder macAddress = new StringBuilder();
                        for (byte b : macBytes) {
                            macAddress.append(String.format("%02x:", b));
                        }
                        return macAddress.substring(0, macAddress.length() - 1);
                    }
                    // An interface with no hardware address returns the placeholder at once.
                    return DEFAULT_MAC_ADDRESS;
                }
            }
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
        }

        return DEFAULT_MAC_ADDRESS;
    }

    /**
     * 获取已启用网卡上第一个非回环的IPv4地址
     */
    private static InetAddress getInetAddress() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface ni = en.nextElement();
                if (!ni.isUp()) {
                    continue;
                }
                Enumeration<InetAddress> enumIpAddress = ni.getInetAddresses();
                while (enumIpAddress.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddress.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        // A textual address without ':' is treated as IPv4; IPv6 forms always
                        // contain a colon and are skipped.
                        if (inetAddress.getHostAddress().indexOf(':') < 0) {
                            return inetAddress;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            MXLog.e("mx_app_warning", e);
        }

        return null;
    }

    /**
     * 根据读取系统网卡文件，获取MAC地址
     */
    private static String getMacAddressByFile() {
        // Asks the system property for the Wi-Fi interface name; a non-zero result code or null
        // output leads to the placeholder.
        final ShellUtils.CommandResult result = ShellUtils.execCmd("getprop wifi.interface", false);
        if (result.result == 0) {
            String name = result.successMsg;
            if (name != null) {
                // The interface name is inserted into the sysfs path as returned, and any
                // non-empty output of the read is returned as the address.
                ShellUtils.CommandResult result2 = ShellUtils.execCmd("cat /sys/class/net/" + name + "/address", false);
                if (result2.result == 0) {
                    String address = result2.successMsg;
                    if (address != null && address.length() > 0) {
                        return address;
                    }
                }
            }
        }

        return DEFAULT_MAC_ADDRESS;
    }

    /**
     * 缓存策略
     *
     * @param context
     * @param policy
     */
    public static void save2local(Context context, PolicyInfo policy) {
        // Caches the policy under loginName followed by today's yyyy-MM-dd, so one entry exists
        // per user per day and later saves that day overwrite it.
        MXLog.d(AttendUtils.class.getName(), "save2local");

        MXCurrentUser user = MXAPI.getInstance(context).currentUser();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
        String date = format.format(new Date());

        // With no current user nothing is written; the date is still formatted first.
        if (user == null) {
            return;
        }
        WBSysUtils.saveObj(user.getLoginName() + date, policy);
    }

    /**
     * 获取本地策略
     *
     * @param context
     */
    public static PolicyInfo getFromLocal(Context context) {
        // Reads the entry that save2local wrote today for the current user; a different user or a
        // different day yields a different key.
        MXLog.d(AttendUtils.class.getName(), "getFromLocal");

        MXCurrentUser user = MXAPI.getInstance(context).currentUser();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
        String date = format.format(new Date());

        if (user == null) {
            return null;
        }

        // The stored object is cast straight to PolicyInfo.
        return (PolicyInfo) WBSysUtils.readObj(user.getLoginName() + date);

    }


    /**
     * Returns true only when a user is logged in, the stored flag is "true", and current_date
     * matches today plus "_" plus the login name, so the flag lapses at a date change or user
     * switch without being cleared.
     */
    public static boolean isAttend(Context context) {
        MXSharePreferenceUtils sp = new MXSharePreferenceUtils(context);

        MXCurrentUser user = MXAPI.getInstance(context).currentUser();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
        String date = format.format(new Date());

        String attend = sp.getString("is_attend");
        // The key here puts the date first, unlike the loginName-then-date key used for the policy
        // cache.
        if (user != null && "true".equals(attend)
                && (date + "_" + user.getLoginName()).equals(sp.getString("current_date", null))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes the date-user stamp and the flag together so isAttend can check they belong to the
     * same day and user.
     */
    public static void setAttend(Context context, boolean isAttend) {
        MXSharePreferenceUtils sp = new MXSharePreferenceUtils(context);

        MXCurrentUser user = MXAPI.getInstance(context).currentUser();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
        String date = format.format(new Date());
        // With no current user neither value is written, and whatever was stored before remains.
        if (user != null) {
            sp.saveString("current_date", date + "_" + user.getLoginName());
            sp.saveString("is_attend", String.valueOf(isAttend));
        }

    }


}
