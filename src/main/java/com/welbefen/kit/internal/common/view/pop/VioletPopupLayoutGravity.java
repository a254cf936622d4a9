package com.welbefen.kit.internal.common.view.pop;

/**
 * Where a drop-down popup sits under its anchor: left edges aligned, centred, or right edges
 * aligned.
 */
public enum VioletPopupLayoutGravity {
	LEFT, CENTER, RIGHT
}
