/*
 * Declares a single callback, scroolTo, that receives a View.
 */
package com.welbefen.kit.internal.mail;

import android.view.View;

public interface OnScroolListener {
	void scroolTo(View v);
}
