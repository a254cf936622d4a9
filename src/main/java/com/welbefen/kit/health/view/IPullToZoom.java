/*
 * Contract for a pull-to-zoom view that exposes its header, zoom and typed root views, plus flags
 * for parallax, hiding and zooming.
 */
package com.welbefen.kit.health.view;

import android.content.res.TypedArray;
import android.view.View;

public interface IPullToZoom<T extends View> {

  View getHeaderView();

  T getPullRootView();

  View getZoomView();

  void handleStyledAttributes(TypedArray typedArray);

  boolean isHideHeader();

  boolean isParallax();

  boolean isPullToZoomEnabled();

  boolean isZooming();

}
