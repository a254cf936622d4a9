// Stand-in for the APICloud engine's UZUtility: CSS values, units and paths for modules.
package com.uzmap.pkg.uzkit;

import android.app.AppGlobals;
import android.app.Application;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;

import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class UZUtility {

    private static final String ASSET_PREFIX = "file:///android_asset/";

    public static int dipToPix(int dip) {
        return Math.round(dip * Resources.getSystem().getDisplayMetrics().density);
    }

    /** "12" or "12px" (CSS pixels, i.e. dip) in device pixels; 0 when not a number. */
    public static int parseCssPixel(String value) {
        try {
            return dipToPix(Math.round(Float.parseFloat(value.trim().replace("px", ""))));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** #rgb, #rrggbb, #aarrggbb, rgb(r,g,b), rgba(r,g,b,a) with a from 0 to 1, or a colour name; 0 when none. */
    public static int parseCssColor(String value) {
        String css = value == null ? "" : value.trim().toLowerCase();
        try {
            if (css.startsWith("rgb")) {
                String[] parts = css.substring(css.indexOf('(') + 1, css.indexOf(')')).split(",");
                int alpha = parts.length > 3 ? Math.round(Float.parseFloat(parts[3].trim()) * 255) : 255;
                return Color.argb(alpha, Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
            }
            if (css.matches("#[0-9a-f]{3}")) {
                css = "#" + css.charAt(1) + css.charAt(1) + css.charAt(2) + css.charAt(2) + css.charAt(3) + css.charAt(3);
            }
            return Color.parseColor(css);
        } catch (RuntimeException e) {
            return Color.TRANSPARENT;
        }
    }

    /** widget:// paths start at the widget's folder, fs:// at the app's files, cache:// at its cache. */
    public static String makeRealPath(String path, UZWidgetInfo info) {
        if (path == null) {
            return null;
        }
        Application app = AppGlobals.getInitialApplication();
        if (path.startsWith("widget://") && info != null) {
            return new File(info.widgetPath, path.substring("widget://".length())).getPath();
        }
        if (path.startsWith("fs://")) {
            return new File(new File(app.getFilesDir(), "fs"), path.substring("fs://".length())).getPath();
        }
        if (path.startsWith("cache://")) {
            return new File(app.getCacheDir(), path.substring("cache://".length())).getPath();
        }
        return path;
    }

    /** Opens an asset (file:///android_asset/...), a file, a content URI or an http(s) URL. */
    public static InputStream guessInputStream(String path) throws IOException {
        if (path.startsWith(ASSET_PREFIX)) {
            return AppGlobals.getInitialApplication().getAssets().open(path.substring(ASSET_PREFIX.length()));
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return new URL(path).openStream();
        }
        if (path.startsWith("content://")) {
            return AppGlobals.getInitialApplication().getContentResolver().openInputStream(Uri.parse(path));
        }
        return new FileInputStream(path.startsWith("file://") ? path.substring("file://".length()) : path);
    }
}
