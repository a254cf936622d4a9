/*
 * A news screen set up by intent extras: mx_data gives the group, news_api the request URL, plugin
 * the title mode, title_name the title text, and need_banner (default true) the banner.
 */
package com.welbefen.kit.ui.news.activity;

public class MXTabNewsActivity extends MXNewsActivity {

	@Override
	public String getgroupParams() {
		return getIntent().getStringExtra("mx_data");
	}

	@Override
	public String getNewsRequestUrl() {
		return getIntent().getStringExtra("news_api");
	}

	@Override
	public boolean isPlugin() {
		return getIntent().getBooleanExtra("plugin", false);
	}

	@Override
	public String getTitleName() {
		return getIntent().getStringExtra("title_name");
	}

	@Override
	public boolean isBannerShow() {

		return getIntent().getBooleanExtra("need_banner", true);
	}

}
