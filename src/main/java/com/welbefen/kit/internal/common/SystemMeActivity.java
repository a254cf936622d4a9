/*
 * Profile screen that shows the current user's avatar and name, taken from MXCacheManager. Its
 * rows open the user's detail view, the favourites list, the circle messages, and
 * DownloadedFileActivity in two modes. onResume re-reads the cached user and redraws the header,
 * so changes made on another screen appear on return.
 */
package com.welbefen.kit.internal.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.contact.WorkCircleMyFavActivity;
import com.welbefen.kit.internal.contact.WorkCircleMyMessageActivity;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;

public class SystemMeActivity extends BaseActivity {

	private LinearLayout my_detail_layout = null;
	private LinearLayout my_fav = null;
	private LinearLayout my_circle_message = null;
	private LinearLayout my_circle_file = null;
	private LinearLayout dowlonaded_file = null;
	private ImageView my_avatar = null;
	private TextView my_name = null;
	private ImageButton backButton = null;
	/**
	 * Cached current user, which may be null. It is refreshed in onResume and checked before each
	 * use.
	 */
	private UserAccount currentUserInfo = null;

	/**
	 * Returns false for every key, back included after finishing, so no key event is reported as
	 * consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_me);
		currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
		TextView title = (TextView) this.findViewById(R.id.title_name);
		title.setText(R.string.mx_more);

		backButton = (ImageButton) findViewById(R.id.title_left_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SystemMeActivity.this.finish();
			}
		});

		my_avatar = (ImageView) findViewById(R.id.my_avatar);
		my_name = (TextView) findViewById(R.id.my_name);
		my_detail_layout = (LinearLayout) findViewById(R.id.my_detail_layout);
		my_detail_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a cached user there is no identity id to open, so the tap does nothing.
				if (currentUserInfo == null) {
					return;
				}

				WBSysUtils.viewCurrentDetail(SystemMeActivity.this,currentUserInfo.getCurrentIdentity().getId());
	

			}
		});

		my_fav = (LinearLayout) findViewById(R.id.my_fav);
		my_fav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SystemMeActivity.this,
						WorkCircleMyFavActivity.class);
				SystemMeActivity.this.startActivity(intent);
			}
		});

		my_circle_message = (LinearLayout) findViewById(R.id.my_circle_message);
		my_circle_message.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SystemMeActivity.this,
						WorkCircleMyMessageActivity.class);
				SystemMeActivity.this.startActivity(intent);
			}
		});

		my_circle_file = (LinearLayout) findViewById(R.id.my_circle_file);
		dowlonaded_file = (LinearLayout) findViewById(R.id.dowlonaded_file);
		my_circle_file.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SystemMeActivity.this,
						DownloadedFileActivity.class);
				// Sends request_type 1, whereas the downloaded-file row below opens the same
				// activity with no extra.
				intent.putExtra("request_type", 1);
				SystemMeActivity.this.startActivity(intent);
			}
		});

		dowlonaded_file.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SystemMeActivity.this,
						DownloadedFileActivity.class);
				SystemMeActivity.this.startActivity(intent);
			}
		});

		// onResume runs right after onCreate and repeats this, so the header is drawn twice on
		// first show.
		if (currentUserInfo != null) {
			ImageLoader.getInstance().displayImage(currentUserInfo.getCurrentIdentity().getAvatar_url(),my_avatar,MXKit.getInstance().getAvatarDisplayImageOptions());
			my_name.setText(currentUserInfo.getCurrentIdentity().getName());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-fetches the user so that edits made elsewhere show when returning to this screen.
		currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
		if (currentUserInfo != null) {
			ImageLoader.getInstance().displayImage(currentUserInfo.getCurrentIdentity().getAvatar_url(),my_avatar,MXKit.getInstance().getAvatarDisplayImageOptions());
			my_name.setText(currentUserInfo.getCurrentIdentity().getName());
		}
	}

}
