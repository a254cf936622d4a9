/*
 * Starts the pedometer screen; the app, action and params only reach the base start and are not
 * passed to the activity.
 */
package com.welbefen.kit.plugin.android.pedometer;

import android.content.Context;
import android.content.Intent;

import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.plugin.android.MXPlugin;

public class Pedometer extends MXPlugin {

	@Override
	public void start(Context context, MXAppInfo app, String action, String params) {
		super.start(context, app, action, params);
		Intent intent = new Intent(context, PedometerActivity.class);
		context.startActivity(intent);
	}
}
