/*
 * Opens the tab news screen when the plugin starts, passing the app's ocu id, news API, name and
 * banner flag as intent extras. Uninstall and init only defer to the base class.
 */
package com.welbefen.kit.plugin.android.news;

import android.content.Context;
import android.content.Intent;

import com.welbefen.kit.api.bean.MXAppInfo;
import com.welbefen.kit.plugin.android.MXPlugin;
import com.welbefen.kit.ui.news.activity.MXTabNewsActivity;
import com.welbefen.kit.utils.logutils.MXLog;

public class TabNewsPlugin extends MXPlugin {

	@Override
	public void start(Context context, MXAppInfo app, String action, String params) {
		super.start(context, app, action, params);
		Intent intent = new Intent(context, MXTabNewsActivity.class);

		// Logs the action, params and banner flag under a fixed tag before launching; action and
		// params are otherwise unused here.
		MXLog.e("zxh77","=params="+action+"   "+params+"  "+app.isNeed_banner());
		intent.putExtra("mx_data", app.getOcu_id());
		intent.putExtra("plugin", true);
		intent.putExtra("news_api", app.getNews_api());
		intent.putExtra("title_name", app.getName());
		intent.putExtra("need_banner", app.isNeed_banner());
		context.startActivity(intent);
	}

	@Override
	public void uninstall(Context context, MXAppInfo app) {
		super.uninstall(context, app);
	}

	@Override
	public void init(Context context) {
		super.init(context);
	}

}
