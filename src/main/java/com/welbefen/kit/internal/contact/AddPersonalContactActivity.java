/*
 * Shows an add-contact menu in which each row opens another screen: a name search, a star search,
 * a general search or a company directory. initView decides once which rows are visible, using kit
 * configuration flags and the contact manager; the name-search row and the add-new-friend row
 * never show together. The directory row first asks for external storage write permission. Only
 * when that is granted does it open either a configured custom activity or the default contacts
 * activity. The back key and the title back button both finish the activity.
 */
package com.welbefen.kit.internal.contact;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.contact.service.ContactsDataHelper;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.runtimepermission.PermissionListener;
import com.welbefen.kit.runtimepermission.PermissionRequest;
import com.welbefen.kit.ui.contacts.MXContactsActivity;
import com.welbefen.kit.utils.ResourceUtil;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.List;

/**
 * 添加联系人，包括搜索同事、添加公众号等
 */
public class AddPersonalContactActivity extends BaseActivity {

	private RelativeLayout searchName = null;
	private RelativeLayout searchStarFriend = null;
	private RelativeLayout searchContacts = null;
	private RelativeLayout searchAddNewFriend = null;
	private ImageButton leftbutton = null;

	private ImageView search_name_icon;
	private ImageView mx_add_public_num;
	private ImageView mx_add_contacts_company;
	private ImageView mx_search_add_new_friend;
	private View addFriendDivider;

	private PermissionRequest permissionRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initView must run before the listeners below are attached, because it assigns the row
		// fields and permissionRequest that they use; reordering would cause a
		// NullPointerException.
		initView();

		searchName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddPersonalContactActivity.this,
						ContactQueryByNameActivity.class);
				startActivity(intent);
			}
		});

		searchStarFriend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddPersonalContactActivity.this,
						ContactQueryByStarActivity.class);
				startActivity(intent);
			}
		});

		searchContacts.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only onGranted opens a screen, so a plain denial makes the tap do nothing. A
				// rationale case shows a dialog whose message is built from the denied permission
				// list.
				permissionRequest.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionListener() {
					@Override
					public void onGranted() {
						// The configuration value names a custom activity class; an empty or
						// missing value falls back to the default contacts screen below.
						String customActvitity = ResourceUtil.getConfString(AddPersonalContactActivity.this, "mx_contact_activity_custom");
						// The directory browse starts at department ID 0.
						ContactsParams params = new ContactsParams.Builder()
								.setStartDeptID(0).build(AddPersonalContactActivity.this);
						// isStartCustomActivity returns false when the name is empty, the class
						// cannot be loaded or the class is not an Activity, so the default screen
						// opens in each of those cases.
						if (!isStartCustomActivity(AddPersonalContactActivity.this, customActvitity, params)) {
							MXContactsActivity.startContactActivity(AddPersonalContactActivity.this, params);
						}
					}

					@Override
					public void onDenied(List<String> deniedPermission) {

					}

					@Override
					public void onShouldShowRationale(List<String> deniedPermission) {
						PermissionRequest.showDialog(AddPersonalContactActivity.this, PermissionRequest.deniedPermissionToMsg(deniedPermission));
					}
				});
			}
		});

		searchAddNewFriend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddPersonalContactActivity.this,
						ContactQueryByAnyActivity.class);
				startActivity(intent);
			}
		});

	}

	private void initView() {
		// Created here because the directory row's click listener in onCreate uses it.
		permissionRequest = new PermissionRequest(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		RelativeLayout layoutAddFriend = (RelativeLayout) inflater.inflate(
				R.layout.mx_contact_search_main, null);
		setContentView(layoutAddFriend);

		TextView titleName = (TextView) findViewById(R.id.title_name);
		titleName.setText(R.string.mx_top_right_add_contact);

		searchName = (RelativeLayout) findViewById(R.id.search_by_name);
		searchStarFriend = (RelativeLayout) findViewById(R.id.find_more_star_friend);
		searchContacts = (RelativeLayout) findViewById(R.id.search_contacts);
		searchAddNewFriend = (RelativeLayout) findViewById(R.id.search_add_new_friend);
		addFriendDivider=findViewById(R.id.view_mx_contact_search_main_friend_divider);
		// The directory row is shown only when the kit configuration enables company contacts.
		if (MXKit.getInstance().getKitConfiguration().isContactCompany()) {
			searchContacts.setVisibility(View.VISIBLE);
		} else {
			searchContacts.setVisibility(View.GONE);
		}

		if (MXKit.getInstance().getKitConfiguration().isContactOcu()) {
			searchStarFriend.setVisibility(View.VISIBLE);
		} else {
			searchStarFriend.setVisibility(View.GONE);
		}

		// When adding new friends is enabled, that row replaces the name-search row and its
		// divider is shown; otherwise the name-search row is shown and the divider is hidden.
		if (MXUIEngine.getInstance().getContactManager()
				.isAddNewFriendEnabled(this)) {
			searchAddNewFriend.setVisibility(View.VISIBLE);
			searchName.setVisibility(View.GONE);
			addFriendDivider.setVisibility(View.VISIBLE);
		} else {
			searchAddNewFriend.setVisibility(View.GONE);
			searchName.setVisibility(View.VISIBLE);
			addFriendDivider.setVisibility(View.GONE);
		}

		leftbutton = (ImageButton) findViewById(R.id.title_left_button);
		leftbutton.setVisibility(View.VISIBLE);
		leftbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		search_name_icon = (ImageView) findViewById(R.id.search_name_icon);
		mx_add_public_num = (ImageView) findViewById(R.id.mx_add_public_num);
		mx_add_contacts_company = (ImageView) findViewById(R.id.mx_add_contacts_company);
		mx_search_add_new_friend = (ImageView) findViewById(R.id.mx_search_add_new_friend);

		// Each row icon is loaded through ImageLoader with the avatar display options, not set
		// directly on the ImageView.
		ImageLoader.getInstance().displayImage(
				R.drawable.mx_contacts_icon_search_by_name, search_name_icon,
				MXKit.getInstance().getAvatarDisplayImageOptions());
		ImageLoader.getInstance().displayImage(
				R.drawable.mx_contacts_icon_add_account, mx_add_public_num,
				MXKit.getInstance().getAvatarDisplayImageOptions());
		ImageLoader.getInstance().displayImage(
				R.drawable.mx_icon_colleague_directory,
				mx_add_contacts_company,
				MXKit.getInstance().getAvatarDisplayImageOptions());
		ImageLoader.getInstance().displayImage(
				R.drawable.mx_add_new_friend_icon, mx_search_add_new_friend,
				MXKit.getInstance().getAvatarDisplayImageOptions());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed (returns true) after finishing; every other key goes to the
		// default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}



	/**
	 * 返回true 如果启动了自定义 activity，否则返回 false
	 */
	public boolean isStartCustomActivity(Context context, String className,
			ContactsParams params) {
		// A null or empty class name returns false before any reflection is tried.
		if (TextUtils.isEmpty(className)) {
			return false;
		}
		try {

			// An unknown class name throws ClassNotFoundException, which the catch below turns
			// into a false result.
			Class classDefine = Class.forName(className);

			// Only Activity subclasses are started. The params are serialized to a string by
			// ContactsDataHelper under the extra key "params", so the target activity must read
			// that key.
			if (classDefine != null & Activity.class.isAssignableFrom(classDefine)) {
				Intent intent = new Intent(context, classDefine);
				intent.putExtra("params", ContactsDataHelper.getInstance()
						.param2String(params));
				context.startActivity(intent);
				return true;
			}
		} catch (Exception e) {
			// Any failure, such as loading the class or starting the activity, is logged and falls
			// through to false, so the caller opens the default screen.
			MXLog.e("mx_app_warning", e);
		}

		return false;
	}
}
