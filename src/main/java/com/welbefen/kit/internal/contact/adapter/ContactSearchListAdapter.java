/*
 * Builds search-result rows for people and departments, with the search condition highlighted as
 * HTML in each name. A person's row gets quick email, call and chat buttons. Whether a button
 * shows depends on the contact manager's switches and feature flags; whether it is enabled depends
 * on the person's permission bits and contact data. Taps go to call and eMail, which act directly
 * for one number or address and open a popup menu for several. Chat opens ConversationActivity
 * with an existing conversation or a new draft. The popups cast the context to Activity, so the
 * adapter needs an Activity context.
 */
package com.welbefen.kit.internal.contact.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.contact.ContactDepartment;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.cipher.MXCacheEngine;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.ImageUtil;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.pop.ContactCallPopMenu;
import com.welbefen.kit.internal.common.view.pop.ContactEmailPopMenu;
import com.welbefen.kit.internal.core.MXFeatureEngine;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.im.ConversationActivity;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.activity.MessageCompose;
import com.welbefen.kit.ui.contacts.ContactManager;

import java.util.ArrayList;
import java.util.List;

public class ContactSearchListAdapter extends BaseAdapter {

	private Context context;
	private List<IContact> list;
	/**
	 * This is the search text, fixed when the adapter is built, that every row's name is
	 * highlighted against.
	 */
	private String condition;

	class ViewHolder {
		ImageView avatar;
		TextView contact_name;
		TextView contact_dept;
		ImageView email;
		ImageView call;
		ImageView chat;
	}

	public ContactSearchListAdapter(Context context, List<IContact> list,
			String condition) {
		this.context = context;
		this.list = list;
		this.condition = condition;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		final ViewHolder holder;
		View v = convertView;
		if (v == null) {
			holder = new ViewHolder();
			v = View.inflate(context, R.layout.mx_contact_search_result_item,
					null);
			holder.avatar = (ImageView) v.findViewById(R.id.avatar);
			holder.contact_name = (TextView) v.findViewById(R.id.contact_name);
			holder.contact_dept = (TextView) v
					.findViewById(R.id.contact_dept_name);
			holder.call = (ImageView) v.findViewById(R.id.call_icon);
			holder.chat = (ImageView) v.findViewById(R.id.chat_icon);
			holder.email = (ImageView) v.findViewById(R.id.email_icon);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		final IContact contact = list.get(position);
		if (contact instanceof ContactPeople) {
			ContactPeople cp = (ContactPeople) contact;
			// A null or empty URL shows the default avatar drawable without going through the
			// image loader.
			if (cp.getAvatar_url() == null || "".equals(cp.getAvatar_url())) {
				holder.avatar.setImageResource(R.drawable.mx_default_icon_avatar);
			} else {
				ImageLoader.getInstance().displayImage(
						ImageUtil.inspectUrl(cp.getAvatar_url()),
						holder.avatar,
						MXKit.getInstance().getAvatarDisplayImageOptions());
			}
			// The result is treated as HTML. An empty result falls back to the raw name, which is
			// still passed through Html.fromHtml.
			String personNameTem = StringUtils.buildConditionHighlight(
					context, new StringBuilder(cp.getPerson_name()), condition,
					0);
			if (TextUtils.isEmpty(personNameTem)) {
				holder.contact_name.setText(Html.fromHtml(cp.getPerson_name()));
			} else {
				holder.contact_name.setText(Html.fromHtml(personNameTem));
			}

			holder.contact_dept.setVisibility(View.VISIBLE);
			holder.contact_dept.setText(cp.getDept_name());

			final String call_phones = cp.getCall_phones();
			String email = cp.getEmail();
			String email_exts = cp.getEmail_exts();
			final UserAccount userAccount = MXCacheManager.getInstance()
					.getCurrentUser();
			// With no current user or identity, the method returns after the name and department
			// are set and before any button is configured.
			if (userAccount == null || userAccount.getCurrentIdentity() == null)
				return v;

			// A person's own row hides all three buttons.
			if (cp.getPerson_id() != userAccount.getCurrentIdentity().getId()) {
				// Email shows only when the manager's quick-mail switch and the mail feature are
				// both on. Chat below needs the quick-chat switch plus the IM feature, while call
				// needs only its switch.
				if (MXUIEngine.getInstance().getContactManager()
						.isQuickBtnMailEnable()
						&& MXFeatureEngine.getInstance(context).isMailEnable()) {
					holder.email.setVisibility(View.VISIBLE);
					holder.email.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							eMail((ContactPeople) contact, parent);
						}

					});
				} else {
					holder.email.setVisibility(View.GONE);
				}

				if (MXUIEngine.getInstance().getContactManager()
						.isQuickBtnCallEnable()) {
					holder.call.setVisibility(View.VISIBLE);
					holder.call.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							call((ContactPeople) contact, parent);
						}

					});
				} else {
					holder.call.setVisibility(View.GONE);
				}

				if (MXUIEngine.getInstance().getContactManager()
						.isQuickBtnChatEnable()
						&& MXFeatureEngine.getInstance(context).isIMEnable()) {
					holder.chat.setVisibility(View.VISIBLE);
					holder.chat.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context,
									ConversationActivity.class);
							// This looks up an existing one-to-one conversation between this
							// person and the current identity. When one is found, it is passed on
							// after unread-message handling.
							Conversation conversation = DBStoreHelper.getInstance(
									context).queryConversationByInterlocutor(
									(((ContactPeople) contact).getPerson_id()),
									userAccount.getCurrentIdentity().getId(),
									null, false);
							if (conversation != null) {
								intent.putExtra("conversation_object",
										conversation);
								WBSysUtils.handleUnreadMessage(context, conversation, intent);
							} else {
								// Otherwise the person is cached and an unsaved draft conversation
								// is built, with its id taken from the new object's hashCode. In
								// both branches the "conversation_back" extra is added before the
								// activity starts.
								MXCacheEngine.getInstance(context).saveCachePerson(
										(ContactPeople) contact);
								conversation = new Conversation();
								conversation.setMulti_user("false");
								conversation.setInterlocutor_user_ids(String.valueOf(((ContactPeople) contact).getPerson_id()));
								conversation.setCreator_id(userAccount.getCurrentIdentity().getId());
								conversation.setUpdate_at(String.valueOf(System.currentTimeMillis()));
								conversation.setDraft("true");
								conversation.setTop_at("");
								conversation.setCurrent_user_id(userAccount.getCurrentIdentity().getId());
								conversation.setConversation_id(conversation.hashCode());
								intent.putExtra("conversation_object",conversation);
							}
							intent.putExtra("conversation_back", true);
							context.startActivity(intent);
						}
					});
				} else {
					holder.chat.setVisibility(View.GONE);
				}
			} else {
				holder.email.setVisibility(View.GONE);
				holder.call.setVisibility(View.GONE);
				holder.chat.setVisibility(View.GONE);
			}
			
			// Visibility and enabled state are set separately, so a visible button can still be
			// disabled. Email starts disabled and is enabled only once a valid address is found.
			holder.email.setEnabled(false);
			// permission bits: 4 = email, 1 = call, 2 = chat
			if ((cp.getPermission() & 4) == 4) {
				// email_exts wins over email: when it is non-empty, the plain email is ignored
				// even if no ext is valid. For example, "a@x;bad" enables the button because one
				// entry passes checkEmail.
				if (!TextUtils.isEmpty(email_exts)) {
					String[] mails = email_exts.split(";");
					if (mails.length > 0) {
						for (int i = 0; i < mails.length; i++) {
							if (StringUtils.checkEmail(mails[i])) {
								holder.email.setEnabled(true);
								break;
							}
						}
					}
				} else {
					if (!TextUtils.isEmpty(email)
							&& StringUtils.checkEmail(email)) {
						holder.email.setEnabled(true);
					}
				}
			} else {
				holder.email.setEnabled(false);
			}
			if ((cp.getPermission() & 1) == 1) {
				// Call is enabled whenever call_phones is non-empty; the number format is not
				// checked here.
				if (TextUtils.isEmpty(call_phones)) {
					holder.call.setEnabled(false);
				} else {
					holder.call.setEnabled(true);
				}
			} else {
				holder.call.setEnabled(false);
			}
			if ((cp.getPermission() & 2) == 2) {
				holder.chat.setEnabled(true);
			} else {
				holder.chat.setEnabled(false);
			}

		} else if (contact instanceof ContactDepartment) {
			// A department row shows the department icon and its highlighted short name, and hides
			// the department line and all buttons.
			ImageLoader.getInstance().displayImage(
					R.drawable.mx_icon_department, holder.avatar,
					MXKit.getInstance().getAvatarDisplayImageOptions());
			ContactDepartment cd = (ContactDepartment) contact;
			String deptNameTem = StringUtils.buildConditionHighlight(context,
					new StringBuilder(cd.getShort_name()), condition, 0);
			if (TextUtils.isEmpty(deptNameTem)) {
				holder.contact_name.setText(Html.fromHtml(cd.getShort_name()));
			} else {
				holder.contact_name.setText(Html.fromHtml(deptNameTem));
			}
			holder.contact_dept.setVisibility(View.GONE);
			holder.email.setVisibility(View.GONE);
			holder.call.setVisibility(View.GONE);
			holder.chat.setVisibility(View.GONE);
		}

		return v;
	}

	/**
	 * call splits the numbers on ";". A string made only of separators, such as ";", yields no
	 * numbers, so nothing happens.
	 */
	private void call(ContactPeople contact, View parent) {
		String call_phones = contact.getCall_phones();
		if (call_phones != null && !"".equals(call_phones)) {
			String[] numbers = call_phones.split(";");
			if (numbers.length == 1) {
				String regx = context.getString(R.string.mx_config_dial_plus);
				// A single number is dialled directly, through the app's dial listener if one is
				// set or the system dialer otherwise, when the dial-plus config string is empty or
				// the number fails checkMobileNumber. Otherwise it goes to the same popup used for
				// several numbers.
				if (regx == null || "".equals(regx)
						|| !StringUtils.checkMobileNumber(numbers[0])) {
					ContactManager.ContactDialListener listener = MXUIEngine.getInstance()
							.getContactManager().getDialListener();
					if (listener != null) {
						listener.onDial(context, contact.getPerson_name(),
								contact.getAvatar_url(), numbers[0]);
					} else {
						WBSysUtils.dialSystem(context, numbers[0]);
					}
				} else {
					ContactCallPopMenu menu = new ContactCallPopMenu(context,
							contact.getPerson_name(), contact.getAvatar_url(),
							numbers);
					if (!menu.isShowing()) {
						// The popup is anchored at the bottom and raised by the soft-button bar
						// height, which needs context to be an Activity.
						menu.showAtLocation(parent, Gravity.BOTTOM, 0,
								WBSysUtils
										.getSoftButtonsBarSizePort((Activity) context));
					}
				}

			} else if (numbers.length > 1) {
				ContactCallPopMenu menu = new ContactCallPopMenu(context,
						contact.getPerson_name(), contact.getAvatar_url(),
						numbers);
				if (!menu.isShowing()) {
					menu.showAtLocation(parent, Gravity.BOTTOM, 0,
							WBSysUtils
									.getSoftButtonsBarSizePort((Activity) context));
				}
			}
		}
	}

	/**
	 * eMail collects the valid addresses, again preferring email_exts over email. It does nothing
	 * when none are valid.
	 */
	private void eMail(ContactPeople contact, View parent) {
		String email = contact.getEmail();
		String email_exts = contact.getEmail_exts();
		List<String> mCache = new ArrayList<String>();
		if (email_exts != null && !"".equals(email_exts)) {
			String[] mails = email_exts.split(";");
			if (mails.length > 0) {
				for (int i = 0; i < mails.length; i++) {
					if (StringUtils.checkEmail(mails[i]))
						mCache.add(mails[i]);
				}
			}
		} else {
			if (email != null && !"".equals(email)
					&& StringUtils.checkEmail(email))
				mCache.add(email);
		}
		if (!mCache.isEmpty()) {
			if (mCache.size() == 1) {
				// With exactly one address, a mailto SENDTO intent is built. It is redirected to
				// the built-in compose screen only when a mailto handler resolves and both the
				// mail feature and the built-in mail app are enabled.
				Uri uri = Uri.parse("mailto:" + mCache.get(0));
				PackageManager packageManager = context.getPackageManager();
				final Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				intent.putExtra("com.android.browser.application_id",
						context.getPackageName());
				// 验证是否有邮箱app的解析
				if (packageManager.resolveActivity(intent, 0) != null) {
					if (MXFeatureEngine.getInstance(context).isMailEnable()) {
						if (MXMail.isMailAppEnable(context)) {
							intent.setClass(context, MessageCompose.class);
						}
					}
					context.startActivity(intent);
				} else {
					WBSysUtils.toast(context, context.getString(
							R.string.mx_toast_please_install_mail_app), 0);
				}
			} else {
				ContactEmailPopMenu menu = new ContactEmailPopMenu(context,
						mCache);
				if (!menu.isShowing()) {
					menu.showAtLocation(parent, Gravity.BOTTOM, 0,
							WBSysUtils
									.getSoftButtonsBarSizePort((Activity) context));
				}
			}
		}
	}
}
