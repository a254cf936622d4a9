/*
 * Mail feature plugin. start stops early unless featureEnable passes for "mail" (called with
 * true), and otherwise hands the app info and name to the MXMail singleton's loadApp. uninstall
 * delegates to MXMail's uninstall.
 */
package com.welbefen.kit.plugin.android.mail;

import android.content.Context;

import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.plugin.android.MXPlugin;

public class Mail extends MXPlugin {

	@Override
	public void start(Context context, MXAppInfo appInfo,
			String appIdentifier, String appName) {
		if (!super.featureEnable(context, "mail", true)) {
			return;
		}
		if (MXMail.getInstance().isFtt(context)) {
			MXMail.getInstance().loadApp(context, appInfo, appName);
		} else {
			MXMail.getInstance().loadApp(context, appInfo, appName);
		}
	}

	@Override
	public void uninstall(Context context, MXAppInfo appInfo) {
		MXMail.getInstance().uninstall(context);
	}

}
