/*
 * Reads a module call's layout rectangle and background settings and loads bitmaps for the
 * Markdown reader. One shared instance, made lazily on first getInstance call, serves every
 * caller, and it holds no other state. The x and y positions default to 0; width and height
 * default to the screen size, converted with UZCoreUtil.pixToDip. For example, {"rect":{"y":40}}
 * gives x 0, y 40, and full screen width and height.
 */
package com.uzmap.pkg.uzmodules.uzMdReader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class JsParamsUtil {

    /**
     * Stays null until the first getInstance call, which creates it; later calls return the same
     * object.
     */
    private static JsParamsUtil instance = null;

    public static JsParamsUtil getInstance() {
        if (instance == null) {
            instance = new JsParamsUtil();
        }
        return instance;
    }

    public int x(UZModuleContext moduleContext) {
        JSONObject rect = moduleContext.optJSONObject("rect");
        int x = 0;
        // When "rect" is missing or null, the default of 0 is kept and rect is never dereferenced.
        if (!moduleContext.isNull("rect")) {
            x = rect.optInt("x", 0);
        }
        return x;
    }

    public int y(UZModuleContext moduleContext) {
        JSONObject rect = moduleContext.optJSONObject("rect");
        int y = 0;
        if (!moduleContext.isNull("rect")) {
            y = rect.optInt("y", 0);
        }
        return y;
    }

    public int w(UZModuleContext moduleContext, Context context) {
        // The context must be an Activity, because the cast is needed to reach its window manager;
        // any other Context type throws ClassCastException.
        int screenWidth = getScreenWidth((Activity) context);
        JSONObject rect = moduleContext.optJSONObject("rect");
        int w = screenWidth;
        if (!moduleContext.isNull("rect")) {
            // A rect without "w", such as {"x":10}, falls back to the full screen width.
            w = rect.optInt("w", screenWidth);
        }
        return w;
    }

    public int h(UZModuleContext moduleContext, Context context) {
        int screenHeight = getScreenHeight((Activity) context);
        JSONObject rect = moduleContext.optJSONObject("rect");
        int h = screenHeight;
        if (!moduleContext.isNull("rect")) {
            h = rect.optInt("h", screenHeight);
        }
        return h;
    }

    public Bitmap bg(UZModuleContext moduleContext, UzMDReader mdReader) {
        String bgPath = moduleContext.optString("bg");
        Bitmap bitmap = null;
        if (bgPath != null && !bgPath.isEmpty()) {
            bitmap = getBitmap(mdReader.makeRealPath(bgPath));
        }
        return bitmap;
    }

    public int bgColor(UZModuleContext moduleContext) {
        String bg = moduleContext.optString("bg");
        // This starting value is replaced in both branches below.
        int color = 0x000000;
        if (bg != null && !bg.isEmpty()) {
            color = UZUtility.parseCssColor(bg);
        } else {
            // With no "bg", the color is fully transparent black.
            color = UZUtility.parseCssColor("rgba(0,0,0,0)");
        }
        return color;
    }

    /**
     * get bitmap
     */
    public Bitmap getBitmap(String path) {
        InputStream is = null;
        Bitmap bm = null;
        try {
            is = UZUtility.guessInputStream(path);
            // decodeStream returns null for data it cannot decode, and an IOException also leaves
            // bm null, so callers must handle null.
            bm = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The stream is closed whether decoding worked or threw.
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bm;
    }

    //get screen width
    public int getScreenWidth(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return UZCoreUtil.pixToDip(dm.widthPixels);
    }

    //get screen height
    public int getScreenHeight(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return UZCoreUtil.pixToDip(dm.heightPixels);
    }

}
