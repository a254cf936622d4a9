/*
 * Shows a title bar whose left button closes the screen and a BackLogListView that is set up once,
 * in onCreate, for the cached user's current identity. On each resume the list reloads only when
 * BackLogService.NEED_REFRESH is set.
 */
package com.welbefen.kit.internal.backlog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.backlog.service.BackLogService;
import com.welbefen.kit.internal.backlog.view.BackLogListView;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;

public class BackLogDoneActivity extends BaseActivity {

	private ImageButton leftBtn;
	private TextView titleName;
	private BackLogListView listView;

	public static void start(Context context) {
		Intent intent = new Intent(context, BackLogDoneActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_backlog_done_layout);

		leftBtn = (ImageButton) findViewById(R.id.title_left_button);
		titleName = (TextView) findViewById(R.id.title_name);
		titleName.setText(R.string.mx_backlog_done_title);

		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (BackLogListView) findViewById(R.id.mx_backlog_done_list_view);

		// If no user or identity is cached, setup is skipped, yet onResume can still call
		// onRefresh on this list.
		UserAccount account = MXCacheManager.getInstance().getCurrentUser();
		if (account != null && account.getCurrentIdentity() != null) {
			// Unlike the three-argument setup used by the calendar pager, this call uses the
			// four-argument form, with null as the third value and true as the last.
			listView.setup(-1L, account.getCurrentIdentity().getId(), null, true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (BackLogService.NEED_REFRESH) {
			listView.onRefresh();
		}
	}
}
