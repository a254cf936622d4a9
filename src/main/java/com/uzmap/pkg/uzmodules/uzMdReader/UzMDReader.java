/*
 * Shows a Markdown file in a view placed over the current window, driven by calls from JavaScript.
 * Two fields hold the state that all the calls share. open builds mMarkdownView inside mLayout and
 * inserts it. setPath, show and hide then act on that view, and each does nothing before open.
 * close removes the layout and clears both fields, so a later open builds everything again. The
 * file is not loaded at once; it loads when the view is attached to the window.
 */
package com.uzmap.pkg.uzmodules.uzMdReader;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;
import com.uzmap.pkg.uzmodules.uzMdReader.utils.MarkdownView;

import org.json.JSONObject;

public class UzMDReader extends UZModule {

    private MarkdownView mMarkdownView;
    private LinearLayout mLayout;

    public UzMDReader(UZWebView webView) {
        super(webView);
    }

    public void jsmethod_open(final UZModuleContext moduleContext) {
        // If the reader is already open, this only makes it visible again, and the new path, rect
        // and styles are ignored.
        if (mLayout != null) {
            mLayout.setVisibility(View.VISIBLE);
        } else {
            mMarkdownView = new MarkdownView(mContext);
            String path = moduleContext.optString("path");
            // The listener is registered before insertView, so the first attach, which insertion
            // triggers, loads the file.
            onAttach(makeRealPath(path));
            insertView(moduleContext);
        }
    }

    public void jsmethod_setPath(final UZModuleContext moduleContext) {
        if (mMarkdownView != null) {
            String pathStr = moduleContext.optString("path");
            // The file is reloaded in the existing view, and its position and background stay as
            // they are.
            mMarkdownView.loadMarkdownFile(makeRealPath(pathStr));
        }
    }

    public void jsmethod_show(final UZModuleContext moduleContext) {
        if (mLayout != null) {
            mLayout.setVisibility(View.VISIBLE);
        }
    }

    public void jsmethod_hide(final UZModuleContext moduleContext) {
        if (mLayout != null) {
            mLayout.setVisibility(View.GONE);
        }
    }

    public void jsmethod_close(final UZModuleContext moduleContext) {
        if (mMarkdownView != null) {
            // The check on mMarkdownView guards mLayout too, because both are set during open and
            // cleared together here.
            removeViewFromCurWindow(mLayout);
            mMarkdownView = null;
            mLayout = null;
        }
    }

    @SuppressLint("NewApi")
    private void onAttach(final String path) {
        mMarkdownView.addOnAttachStateChangeListener(new View
                .OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // This runs on every attach, not just the first, so a view that is detached and
                // reattached loads the path from open again.
                mMarkdownView.loadMarkdownFile(path);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    private void insertView(final UZModuleContext moduleContext) {
        JsParamsUtil jsParamsUtil = JsParamsUtil.getInstance();
        int x = jsParamsUtil.x(moduleContext);
        int y = jsParamsUtil.y(moduleContext);
        int width = jsParamsUtil.w(moduleContext, mContext);
        int height = jsParamsUtil.h(moduleContext, mContext);


        RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams
                (width, height);
        // Only the left and top margins are set, which places the top-left corner at (x, y) inside
        // the parent.
        mLayoutParams.setMargins(x, y, 0, 0);

        String fixedOn = moduleContext.optString("fixedOn");
        boolean fixed = moduleContext.optBoolean("fixed", false);

        // mLayout must be assigned before initBg, because initBg sets the background on the
        // mLayout field and not on its parameter.
        mLayout = new LinearLayout(mContext);
        initBg(moduleContext, mLayout);
        mLayout.addView(mMarkdownView);
        insertViewToCurWindow(mLayout, mLayoutParams, fixedOn, fixed, true);
    }

    private void initBg(final UZModuleContext moduleContext, LinearLayout layout) {
        // The Markdown view is made transparent so that the layout's background shows through it.
        mMarkdownView.setBackgroundColor(Color.TRANSPARENT);
        JsParamsUtil paramsUtil = JsParamsUtil.getInstance();
        JSONObject jsStyles = moduleContext.optJSONObject("styles");
        if (jsStyles != null) {
            String bg = jsStyles.optString("bg");
            if (bg != null && !bg.isEmpty()) {
                if (bg.contains("://")) {
                    Bitmap bitmap = paramsUtil.getBitmap(makeRealPath(bg));
                    // If the image cannot be decoded, getBitmap returns null and the drawable has
                    // no bitmap.
                    mLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
                } else {
                    int color = UZUtility.parseCssColor(bg);
                    mLayout.setBackgroundColor(color);
                }
            }
        }
    }
}
