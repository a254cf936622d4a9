/*
 * Looks up a contact by the mobile number typed into the form and, on a hit, opens the detail
 * screen for the first match. The title-bar search button validates the text, shows a progress
 * dialog and passes the number to ContactService.queryConact. The callback dismisses the dialog
 * and then either shows a "user does not exist" toast or starts ContactDetailActivity. Both the
 * back key and the title-bar back button just finish the activity.
 */
package com.welbefen.kit.internal.contact;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.service.ContactService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.widget.skin.MXThemeTitleBarButton;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactQueryByMobileActivity extends BaseActivity {

	// 搜索组件
	private EditText searchInput = null;

	// 顶部返回按钮
	private ImageButton leftbutton = null;

	// 确定查询
	private MXThemeTitleBarButton searchButton = null;

	// 标题
	private TextView system_titleName = null;

	// 联系人业务类
	private ContactService service = null;

	/**
	 * Created by each valid search click and dismissed in the success callback, so the callback
	 * closes the dialog that its own click opened.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.initView();
		service = new ContactService();
	}

	private void initView() {
		RelativeLayout contentView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.mx_contact_search_mobile, null);
		setContentView(contentView);
		system_titleName = (TextView) this.findViewById(R.id.title_name);
		system_titleName.setText(R.string.mx_search_mobile);
		searchInput = (EditText) this.findViewById(R.id.contact_search_account_et);
		searchButton = (MXThemeTitleBarButton) this.findViewById(R.id.title_right_button);
		searchButton.setText(R.string.mx_search);
		searchButton.setVisibility(View.VISIBLE);
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String number = searchInput.getText().toString();
				// Blank or whitespace-only input goes to the toast branch, and so does any text
				// that fails checkNumber. The digit check runs on the untrimmed text, so
				// "13800000000" passes but the same number with a trailing space is rejected.
				if (!"".equals(number.trim()) && checkNumber(number)) {
					// The last two arguments make the dialog indeterminate and cancelable, so the
					// user can close it with back while the query runs.
					progressDialog = ProgressDialog.show(ContactQueryByMobileActivity.this,
							ContactQueryByMobileActivity.this.getString(R.string.mx_warning_dialog_title), ContactQueryByMobileActivity.this.getString(R.string.mx_dialog_search_in_progress_pls_wait), true, true);
					service.queryConact(number, new WBViewCallBack(ContactQueryByMobileActivity.this) {

						@Override
						public void success(Object data) {
							progressDialog.dismiss();
							List conList = (List) data;
							// A null or empty result means no account has this number. When
							// several accounts match, only the first one is used.
							if (conList == null || conList.isEmpty()) {
								WBSysUtils.toast(ContactQueryByMobileActivity.this, ContactQueryByMobileActivity.this.getString(R.string.mx_toast_user_not_exist), Toast.LENGTH_SHORT);
								return;
							}
							ContactPeople person = (ContactPeople) conList.get(0);
							// 用户存在进入详细,否则提示用户不存在
							Intent intent = new Intent(ContactQueryByMobileActivity.this, ContactDetailActivity.class);
							intent.putExtra("person_id", person.getPerson_id());
							intent.putExtra("searched_person_detail", true);
							startActivity(intent);
						}

						@Override
						public void failure(MXError error) {
							super.failure(error);
						}
					});

				} else {
					WBSysUtils.toast(ContactQueryByMobileActivity.this, ContactQueryByMobileActivity.this.getString(R.string.mx_toast_please_input_mobile_num), Toast.LENGTH_SHORT);
				}
			}

		});

		leftbutton = (ImageButton) this.findViewById(R.id.title_left_button);
		leftbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContactQueryByMobileActivity.this.finish();
			}
		});

	}

	/**
	 * Returns true only when every character is an ASCII digit, because the anchored pattern must
	 * cover the whole string: "0123" passes, while "+86123" and "12a" fail. An empty string would
	 * also match, which is why the caller rejects blank input first.
	 */
	private boolean checkNumber(String number) {
		String regex = "^[0-9]*$";
		Pattern p1 = Pattern.compile(regex);
		Matcher m1 = p1.matcher(number);
		return m1.find();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Consumes the back key and finishes directly, returning true so the default back handling
		// does not also run.
		case KeyEvent.KEYCODE_BACK:
			ContactQueryByMobileActivity.this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
