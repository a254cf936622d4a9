// Stand-in for the APICloud engine's UZWidgetInfo (the engine is not served anywhere): the widget
// (web app) a page belongs to, with the folder its widget:// paths start from.
package com.uzmap.pkg.uzkit.data;

public class UZWidgetInfo {

    public final String widgetPath;

    public UZWidgetInfo(String widgetPath) {
        this.widgetPath = widgetPath;
    }
}
