/*
 * Renders a person's detail fields as a vertical list of rows, built once in the constructor from
 * the person's UserDetailShow list. Phone fields (isDial) show a masked number that opens a bottom
 * dialog for calling back or saving to the device contacts. Email values open a mail composer, and
 * other values show as plain text, with id_number passed through a hiding helper. The qrcode,
 * avatar and name columns are skipped. Once the rows are built, a contact refresh mark is saved
 * for the current identity.
 */
package com.welbefen.kit.internal.contact;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Browser;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.UserDetailShow;
import com.welbefen.kit.internal.common.bean.WBPersonExtension;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.dialog.ContactDetailBottomDialog;
import com.welbefen.kit.internal.core.MXFeatureEngine;
import com.welbefen.kit.internal.core.service.LocalContactService;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.activity.MessageCompose;

import java.util.List;

public class ContactDetailAccountScreen extends LinearLayout {

	private View content = null;

	private LinearLayout detailContent = null;

	private WBPersonExtension personInfo = null;

	private LinearLayout detailContainer = null;

	private Activity ctx = null;

	private ContactDetailBottomDialog popMenu = null;

	private LayoutInflater mInflater = null;

	/**
	 * Read once at construction from the cache; fillPersonInfo uses it as the key for the refresh
	 * mark.
	 */
	private int currentUserID;

	public ContactDetailAccountScreen(Activity context, WBPersonExtension p,
			boolean isUpdateGroup, boolean isStatButton) {
		super(context);
		ctx = context;
		personInfo = p;

		// The cache must already hold a current user with a current identity, or construction
		// fails.
		currentUserID = MXCacheManager.getInstance().getCurrentUser()
				.getCurrentIdentity().getId();
		mInflater = LayoutInflater.from(ctx);

		init(context);

		// -1 is MATCH_PARENT, so the inflated content fills this layout in both directions.
		addView(content, new LinearLayout.LayoutParams(-1, -1));
	}

	private void init(Context context) {

		content = LayoutInflater.from(ctx).inflate(
				R.layout.mx_person_detail_simple, null);

		detailContent = (LinearLayout) content.findViewById(R.id.detail_content);

		detailContainer = (LinearLayout) content
				.findViewById(R.id.detail_content_container);

		fillPersonInfo(context);

	}

	@SuppressLint("InflateParams")
	private void fillPersonInfo(Context context) {
		// Clearing first keeps a rebuild from duplicating rows.
		detailContainer.removeAllViews();
		final List<UserDetailShow> userDetailList = personInfo.getUserShow();
		// A null or empty field list leaves the container empty and also skips saving the refresh
		// mark at the end.
		if (userDetailList == null || userDetailList.isEmpty()) {
			return;
		}
		for (final UserDetailShow userDetailShow : userDetailList) {

			final String columnName = userDetailShow.getColumn();
			final String value = userDetailShow.getValue();

			LinearLayout itemLayout = null;

			// These columns are never turned into rows here.
			if ("qrcode".equals(columnName) || "avatar".equals(columnName)
					|| "name".equals(columnName)) {
				continue;
			}

			// A value that is null or only whitespace gets the name-only item layout, so the row
			// shows just its label.
			if (value == null || "".equals(value.trim())) {
				itemLayout = null;
				if ("name".equals(userDetailShow.getColumn())
						&& !personInfo.isActived()) {
					itemLayout.findViewById(R.id.item_value_click)
							.setVisibility(View.GONE);
					itemLayout.findViewById(R.id.item_value).setVisibility(
							View.VISIBLE);
				} else {
					itemLayout = (LinearLayout) mInflater.inflate(
							R.layout.mx_person_detail_name_only_item, null);
				}

			} else {
				itemLayout = (LinearLayout) mInflater.inflate(
						R.layout.mx_person_detail_simple_item, null);

				final TextView textBodyValueText = (TextView) itemLayout
						.findViewById(R.id.item_value);

				final TextView textBodyClickValueText = (TextView) itemLayout
						.findViewById(R.id.item_value_click);

				if (userDetailShow.isDial()) {
					textBodyValueText.setVisibility(View.GONE);
					textBodyClickValueText.setVisibility(View.VISIBLE);
					// Only the displayed text is masked; the dialog and its callbacks receive the
					// raw value.
					textBodyClickValueText.setText(WBSysUtils
							.getEncryptCellPhone(value));

					textBodyClickValueText
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									// Each tap builds a new dialog that holds the raw number along
									// with the person's name and avatar URL.
									popMenu = new ContactDetailBottomDialog(
											ctx, personInfo.getName(),
											personInfo.getAvatar_url(), value);
									popMenu.setListener(new ContactDetailBottomDialog.ContactDetailClickListener() {

										@Override
										public void onClickDialBack(
												String number) {
											WBSysUtils.dialWaitForCall(ctx,
													personInfo.getName(),
													personInfo.getAvatar_url(),
													number);
										}

										@Override
										public void onAddToMobile(String mobile) {
											String name = personInfo.getName();
											// Saving to the device needs both a non-empty person
											// name and a non-empty number; otherwise only an
											// "incomplete info" toast is shown.
											if (name == null
													|| "".equals(name)
													|| (mobile == null || ""
															.equals(mobile))) {
												WBSysUtils
														.toast(ctx,
																ctx.getString(R.string.mx_toast_contact_can_not_add_info_not_complete),
																Toast.LENGTH_SHORT);
											} else {
												LocalContactService
														.getInstance().addContact(
																ctx, name,
																mobile, null);
												WBSysUtils.toast(
														ctx,
														ctx.getString(R.string.mx_toast_have_been_added),
														Toast.LENGTH_SHORT);
											}
										}
									});
									if (!popMenu.isShowing()) {
										popMenu.show();
									}
								}
							});
				} else if (StringUtils.checkEmail(value)) {
					// Values accepted by StringUtils.checkEmail become clickable text that starts
					// a mailto compose.
					textBodyValueText.setVisibility(View.GONE);
					textBodyClickValueText.setVisibility(View.VISIBLE);
					textBodyClickValueText.setText(value);

					textBodyClickValueText
							.setOnClickListener(new OnClickListener() {
								public void onClick(View arg0) {

									Uri uri = Uri.parse("mailto:" + value);

									PackageManager packageManager = ctx
											.getPackageManager();

									Intent it = new Intent(Intent.ACTION_SENDTO,
											uri);

									it.putExtra(Browser.EXTRA_APPLICATION_ID,
											ctx.getPackageName());

									// resolveActivity checks whether any installed app handles
									// SENDTO for this mailto URI; if none does, a toast asks for a
									// mail app and nothing is started.
									ResolveInfo info = packageManager
											.resolveActivity(it, 0);
									if (info == null) {
										WBSysUtils.toast(
												ctx,
												ctx.getString(R.string.mx_toast_please_install_mail_app),
												0);
										return;
									}

									// When both the mail feature and the built-in mail app are
									// enabled, the intent is pointed explicitly at MessageCompose
									// while keeping its mailto data; otherwise the system chooses
									// the handler.
									if (MXFeatureEngine.getInstance(ctx)
											.isMailEnable()
											&& MXMail.isMailAppEnable(ctx)) {
										it.setClass(ctx,
												MessageCompose.class);
									}

									ctx.startActivity(it);

								}
							});

				} else {
					textBodyValueText.setVisibility(View.VISIBLE);
					textBodyClickValueText.setVisibility(View.GONE);

					if ("name".equals(userDetailShow.getColumn())
							&& !personInfo.isActived()) {
						if (TextUtils.isEmpty(value) || "null".equals(value)) {
							textBodyValueText.setText("");
						} else {
							textBodyValueText.setText(value + "（已删除）");
							userDetailShow.setDeleted(true);
						}
					} else {
						// The literal string "null" counts as empty and shows blank text;
						// setDeleted(false) is set only for a real value.
						if (TextUtils.isEmpty(value) || "null".equals(value)) {
							textBodyValueText.setText("");
						} else {
							// An id_number column is rendered through setHideCardId instead of
							// showing the raw value.
							if (TextUtils.equals(userDetailShow.getColumn(),
									"id_number")) {
								WBSysUtils.setHideCardId(textBodyValueText,
										value);
							} else {
								textBodyValueText.setText(value);
							}
							userDetailShow.setDeleted(false);
						}

					}
				}
			}
			ImageView divideImage = (ImageView) itemLayout
					.findViewById(R.id.item_divider);
			// The first row added has its divider hidden so the list does not begin with a
			// separator; later rows keep the layout's own divider visibility.
			if (detailContainer.getChildCount() == 0) {
				divideImage.setVisibility(View.GONE);
			}

			TextView name = (TextView) itemLayout.findViewById(R.id.item_name);
			// Concatenating with "" makes a null field name show as the text "null".
			name.setText(userDetailShow.getName() + "");
			detailContainer.addView(itemLayout);

		}

		// Saved after every row is built, keyed by the identity read in the constructor.
		MXPreferenceEngine.getInstance(ctx).saveContactRefreshMark(
				currentUserID);

	}

}
