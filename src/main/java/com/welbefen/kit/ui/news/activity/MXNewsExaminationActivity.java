/*
 * The same news screen with examination news on, which selects the examination header view.
 */
package com.welbefen.kit.ui.news.activity;

public class MXNewsExaminationActivity extends MXNewsActivity {

	@Override
	public boolean isExaminationNews() {
		return true;
	}
}
