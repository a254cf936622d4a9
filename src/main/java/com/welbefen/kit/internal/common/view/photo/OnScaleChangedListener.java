package com.welbefen.kit.internal.common.view.photo;

/**
 * Notified when a pinch changes the zoom.
 */
public interface OnScaleChangedListener {
	
	/**
	 * callback for the gist of the zoom 
	 * 
	 * @param scaleFactor the zoom scale factor 
	 * @param focusX the zoom focus point X 
	 * @param focusY the zoom focus point Y 
	 */
	public void onScaleChange(float scaleFactor, float focusX, float focusY); 

}
