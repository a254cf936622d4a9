// Stand-in for the APICloud engine's UZWebView: a page's web view, belonging to a widget. Modules
// the page calls are built on it and put their views into its window.
package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.webkit.WebView;

import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

public class UZWebView extends WebView {

    private final UZWidgetInfo widgetInfo;

    public UZWebView(Context context, UZWidgetInfo widgetInfo) {
        super(context);
        this.widgetInfo = widgetInfo;
    }

    public UZWidgetInfo getWidgetInfo() {
        return widgetInfo;
    }
}
