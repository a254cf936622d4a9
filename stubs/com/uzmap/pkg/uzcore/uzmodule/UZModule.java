// Stand-in for the APICloud engine's UZModule: the base of native modules a page calls. A module
// puts its views into the page's window: the web view's parent, or the web view itself (scrolling
// with the page) when the view is not fixed or the web view has no parent, at the margins the module sets.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzkit.UZUtility;

public class UZModule {

    protected Context mContext;
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
        this.mContext = webView.getContext();
    }

    /** The real file path or URL of a widget://, fs://, cache:// or plain path of the page. */
    public String makeRealPath(String path) {
        return UZUtility.makeRealPath(path, webView.getWidgetInfo());
    }

    /**
     * Adds view with params to the window; fixedOn names a frame, and this host has only the page's
     * window. onTop puts the view above the window's other views, else beneath them.
     */
    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params, String fixedOn, boolean fixed, boolean onTop) {
        ViewGroup window = fixed && webView.getParent() instanceof ViewGroup ? (ViewGroup) webView.getParent() : webView;
        // the web view (an AbsoluteLayout) places a view by x and y, not by margins
        ViewGroup.LayoutParams lp = window == webView
                ? new AbsoluteLayout.LayoutParams(params.width, params.height, params.leftMargin, params.topMargin) : params;
        window.addView(view, onTop ? -1 : 0, lp);
    }

    public void removeViewFromCurWindow(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
