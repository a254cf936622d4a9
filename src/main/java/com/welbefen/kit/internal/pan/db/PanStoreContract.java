/*
 * Builds content URIs for the pan_store table. The provider authority is resolved once per process
 * by looking up this app's registered PanStoreProvider through the package manager, and it is
 * cached in CONTENT_AUTHORITY. A built-in authority is used instead when the lookup fails or finds
 * no such provider.
 */
package com.welbefen.kit.internal.pan.db;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.BaseColumns;

import com.welbefen.kit.utils.logutils.MXLog;

public class PanStoreContract {

    protected static final String PATH_PAN = "pan_store";
    /**
     * Null until the first getPanStoreUri call fills it; later calls reuse the cached value.
     */
    protected static String CONTENT_AUTHORITY = null;

    public static final class PanEntry implements BaseColumns {
        public static final String TABLE_NAME = PATH_PAN;

        public static Uri getPanStoreUri(Context context) {
            if (CONTENT_AUTHORITY == null) {
                CONTENT_AUTHORITY = initAuthority(context);
            }
            return Uri.parse("content://" + CONTENT_AUTHORITY).buildUpon().appendPath(PATH_PAN).build();
        }

        public static Uri buildUri(Context context, long id) {
            return ContentUris.withAppendedId(getPanStoreUri(context), id);
        }

        private static String initAuthority(Context context) {
            String result = "com.welbefen.pan.store";
            ProviderInfo[] infos = null;
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                        PackageManager.GET_PROVIDERS);
                infos = packageInfo.providers;
            } catch (PackageManager.NameNotFoundException e) {
                MXLog.e("mx_app_warning", e);
            }
            // The first provider whose class name matches PanStoreProvider supplies the authority,
            // and that match ends the scan.
            if (infos != null && infos.length > 0) {
                for (int i = 0; i < infos.length; i++) {
                    if (PanStoreProvider.class.getName().equals(infos[i].name)) {
                        result = infos[i].authority;
                        break;
                    }
                }
            }
            return result;
        }
    }
}
