/*
 * Opens the QR capture screen when the plugin starts; the app, action and params are ignored and
 * the base start is not called.
 */
package com.welbefen.kit.plugin.android.scan;

import android.content.Context;
import android.content.Intent;

import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.internal.qr.CaptureActivity;
import com.welbefen.kit.plugin.android.MXPlugin;

public class Scan extends MXPlugin{

	@Override
	public void start(Context context, MXAppInfo app, String action, String params) {
		Intent intent = new Intent(context,CaptureActivity.class);
		context.startActivity(intent);
	}

}
