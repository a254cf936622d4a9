/*
 * Shows the logged-in user's name, phone number and ID number, loaded through
 * MXAPI.requestPersonDetail into a list of rows. The phone row and the change-password entry open
 * other screens for result. onActivityResult reloads the details after a phone change, or returns
 * to login after a password change. The title's right button logs out after a confirmation dialog.
 */
package com.welbefen.client.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.client.AppApplication;
import com.welbefen.client.ClientTabActivity;
import com.welbefen.client.R;
import com.welbefen.client.RootActivity;
import com.welbefen.client.login.ChangePhoneNumberActivity;
import com.welbefen.client.regist.util.IntentUtil;
import com.welbefen.client.util.Utils;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.MXRequestCallBack;
import com.welbefen.kit.internal.common.SystemChangePasswordActivity;
import com.welbefen.kit.internal.common.bean.UserDetailShow;
import com.welbefen.kit.internal.common.bean.WBPersonExtension;

import java.util.List;

/**
 * 查看个人资料
 */
public class PersonalInformationActivity extends RootActivity {

	/**
	 * Request codes that onActivityResult uses to tell the two child screens apart. Both only act
	 * on RESULT_OK.
	 */
	public static final int REQUEST_CODE_CHANGE_PHONE = 21;

	public static final int REQUEST_CODE_CHANGE_PASSWROD = 22;

	private LinearLayout detailContainer;

	private ProgressBar firstloading;

	private TextView titleName;

	private ImageButton titleLeftButton;

	private Button titleRightButton;

	private View llChangePwd;

	private WBPersonExtension personExtension;

	/**
	 * Replaced in onCreate by the logged-in user's id. The -999 start value is never used for a
	 * request.
	 */
	private int currentUserID = -999;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_information);
		// Requires a logged-in user, since currentUser() is dereferenced directly.
		currentUserID = MXAPI.getInstance(this).currentUser().getId();
		initView();
		loadPersonDetail();
	}


	private void initView(
	) {
		titleName = (TextView) findViewById(R.id.title_name);
		titleName.setText(getString(R.string.mx_more_current_account_info));
		titleLeftButton = (ImageButton) findViewById(R.id.title_left_button);
		titleLeftButton.setVisibility(View.VISIBLE);
		titleRightButton = (Button) findViewById(R.id.title_right_button);
		titleRightButton.setVisibility(View.VISIBLE);
		titleRightButton.setText(getString(R.string.quit_login));
		detailContainer = (LinearLayout) findViewById(R.id.detail_content_container);
		firstloading = (ProgressBar) findViewById(R.id.firstloading);
		llChangePwd = findViewById(R.id.change_password);
		llChangePwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PersonalInformationActivity.this, SystemChangePasswordActivity.class);
				startActivityForResult(intent, REQUEST_CODE_CHANGE_PASSWROD);
			}
		});
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithAnimation();
			}
		});
		titleRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.showSystemDialog(
						PersonalInformationActivity.this,
						PersonalInformationActivity.this.getResources()
								.getString(R.string.system_tip), getResources().getString(R.string.warning_logout),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								// Any running video conference is told to exit before logout
								// starts.
								if (MXUIEngine.getInstance().getChatManager().getExitVideoConferenceListener() != null) {
									MXUIEngine.getInstance().getChatManager().getExitVideoConferenceListener().exitVideoConference(-1, null, null, true);
								}
								MXKit.getInstance().logout(PersonalInformationActivity.this, new MXKit.MXKitLogoutListener() {
									@Override
									public void onLogout() {
										//退出App,清理数据
										AppApplication.clearMXComponents(PersonalInformationActivity.this);
										// CLEAR_TOP with the "finish" action brings the existing
										// ClientTabActivity to the front, dropping the activities
										// stacked above it, this one included.
										Intent intent = new Intent(PersonalInformationActivity.this, ClientTabActivity.class);
										intent.setAction("finish");
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
									}
								});
							}
						}, null, true);
			}
		});
	}

	private void loadPersonDetail() {
		firstloading.setVisibility(View.VISIBLE);
		// The current user's id is passed as both ids, so the user asks for their own details.
		// Only success() fills the screen, and it must run on the main thread because it touches
		// views.
		MXAPI.getInstance(this).requestPersonDetail(PersonalInformationActivity.this, currentUserID, currentUserID, new MXRequestCallBack(this) {
			@Override
			public void onSuccess(String response) {
			}

			@Override
			public void success(Object result) {
				firstloading.setVisibility(View.GONE);
				personExtension = (WBPersonExtension) result;
				fillPersonInfo();
			}

			@Override
			public void onFailure(MXError error) {
				// On failure the progress bar is left visible.
				super.onFailure(error);
			}
		});
	}

	/**
	 * Rebuilds the rows from scratch on each load, so a reload after a phone change does not
	 * duplicate them. An empty or null list returns early, leaving existing rows and the password
	 * entry as they were.
	 */
	private void fillPersonInfo() {
		List<UserDetailShow> userShow = personExtension.getUserShow();
		if (userShow == null || userShow.isEmpty()) {
			return;
		}

		if (detailContainer != null) {
			detailContainer.removeAllViews();
		}

		llChangePwd.setVisibility(View.VISIBLE);

		int id_number_type = personExtension.getId_number_type();

		for (UserDetailShow item : userShow) {
			String column = item.getColumn();
			String value = item.getValue();
			if (value != null)
				value = value.trim();

			// Every column except name, cellvoice1 and id_number is skipped.
			if (!("name".equals(column)
					|| "cellvoice1".equals(column) || "id_number"
					.equals(column))) {
				continue;
			}

			View detailView = LayoutInflater.from(this).inflate(
					R.layout.person_detail_simple_item, null);

			LinearLayout item_container = (LinearLayout) detailView
					.findViewById(R.id.item_container);
			LinearLayout item_value_container = (LinearLayout) detailView
					.findViewById(R.id.item_value_container);

			TextView item_value = (TextView) detailView
					.findViewById(R.id.item_value);
			item_value.setText(value);

			View item_arrow = detailView.findViewById(R.id.item_arrow);

			if (TextUtils.equals(column, "cellvoice1")) {
				item_arrow.setVisibility(View.VISIBLE);
				item_container.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(PersonalInformationActivity.this, ChangePhoneNumberActivity.class);
						startActivityForResult(intent, REQUEST_CODE_CHANGE_PHONE);
					}
				});
			} else {
				item_arrow.setVisibility(View.INVISIBLE);
			}

			item_value.setVisibility(View.VISIBLE);

			ImageView item_divider = (ImageView) detailView
					.findViewById(R.id.item_divider);
			// The first row added has its divider hidden, so dividers only appear between rows.
			if (detailContainer.getChildCount() == 0) {
				item_divider.setVisibility(View.GONE);
			}
			TextView item_name = (TextView) detailView
					.findViewById(R.id.item_name);
			String name = item.getName();
			if (name != null)
				name = name.trim();
			if (TextUtils.equals(column, "id_number")) {
				// The label follows the document type: 0 uses the ID-card string, 1 the tai
				// string, 2 the gang string, 3 the officer-certificate string and 4 the passport
				// string. Any other value keeps the server's name.
				switch (id_number_type) {
					case 0 :
						name = getString(R.string.document_id_card_name);
						break;
					case 1 :
						name = getString(R.string.document_tai_name);
						break;
					case 2 :
						name = getString(R.string.document_gang_name);
						break;
					case 3 :
						name = getString(R.string.document_officer_certificate_name);

						break;
					case 4 :
						name = getString(R.string.document_passport_name);
						break;
				}
			}
			// Concatenating "" makes a null name display as "null" rather than fail.
			item_name.setText(name + "");

			detailContainer.addView(detailView);

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK :
				finishWithAnimation();
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (requestCode == REQUEST_CODE_CHANGE_PHONE) {
			loadPersonDetail();
		} else if (requestCode == REQUEST_CODE_CHANGE_PASSWROD) {
			// After a password change, the login screen is opened and this screen closes.
			IntentUtil.startLoginActivity(this);
			finishWithAnimation();
		}
	}
}
