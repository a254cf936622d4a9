/*
 * Renders contact search hits as rows in the shared result container, handling two kinds of hit: a
 * person and a department. For a person, generateSearchData fills in the avatar, the HTML title
 * and the department text. It then shows the quick call, email and chat buttons according to
 * manager switches and feature flags, and enables each one according to the person's permission
 * bits and contact data. The call and eMail helpers turn a tap into a direct dial or a mail intent
 * when there is one target, and into a bottom pop menu when there are several. A department row
 * opens the contact browser at that department, trying a configured custom activity first through
 * isStartCustomActivity.
 */
package com.welbefen.kit.internal.common.search.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Browser;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.contact.ContactDepartment;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.cipher.MXCacheEngine;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.search.bean.CommonSearchResult;
import com.welbefen.kit.internal.common.search.bean.ContactSearchResult;
import com.welbefen.kit.internal.common.util.ImageUtil;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.pop.ContactCallPopMenu;
import com.welbefen.kit.internal.common.view.pop.ContactEmailPopMenu;
import com.welbefen.kit.internal.contact.service.ContactsDataHelper;
import com.welbefen.kit.internal.core.MXFeatureEngine;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.im.ConversationActivity;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.activity.MessageCompose;
import com.welbefen.kit.ui.contacts.ContactIntentAdapter;
import com.welbefen.kit.ui.contacts.ContactManager;
import com.welbefen.kit.utils.ResourceUtil;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.List;

public class ContactSearchResultView extends SearchResultView {
	
	public ContactSearchResultView(Context context) {
		super(context);
	}

	public ContactSearchResultView(Context context, AttributeSet attrs) {
		super(context,attrs);
	}
	/**
	 * Builds one row per ContactSearchResult; any other result type adds nothing.
	 */
	protected void generateSearchData(final CommonSearchResult result) {
		if(result instanceof ContactSearchResult) {
			View contactItem = LayoutInflater.from(mContext).inflate(R.layout.mx_contact_search_result_item, null);
			final ImageView  contact_avatar = (ImageView) contactItem.findViewById(R.id.avatar);
			TextView contact_name = (TextView) contactItem.findViewById(R.id.contact_name);
			TextView contact_dept_name = (TextView) contactItem.findViewById(R.id.contact_dept_name);
			ImageView call_icon = (ImageView) contactItem.findViewById(R.id.call_icon);
			ImageView chat_icon = (ImageView) contactItem.findViewById(R.id.chat_icon);
			ImageView email_icon = (ImageView) contactItem.findViewById(R.id.email_icon);

			if(((ContactSearchResult)result).getContact() instanceof ContactPeople) {
				final ContactPeople people = (ContactPeople)(((ContactSearchResult)result).getContact());
				// A null or empty avatar URL falls back to the bundled default avatar instead of
				// going through the image loader.
				if(result.getAvatarUrl() != null && !"".equals(result.getAvatarUrl())) {
					ImageLoader.getInstance().displayImage(ImageUtil.inspectUrl(result.getAvatarUrl()),contact_avatar,MXKit.getInstance().getAvatarDisplayImageOptions());
				} else {
					contact_avatar.setImageResource(R.drawable.mx_default_icon_avatar);
				}
				// The title is parsed as HTML, so markup in it is rendered rather than shown as
				// text; an empty title clears the name.
				if(!TextUtils.isEmpty(result.getTitle())) {
					contact_name.setText(Html.fromHtml(result.getTitle()));
				} else {
					contact_name.setText("");
				}
				contact_dept_name.setVisibility(View.VISIBLE);
				contact_dept_name.setText(result.getContent());
				// The quick buttons need the signed-in identity, both to hide them on the user's
				// own entry and to build a chat. Without one the method returns here, before the
				// row click listener is set and before the row is added to the container.
				final UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
				if(userAccount == null || userAccount.getCurrentIdentity() == null) {
					return;
				}
				// Buttons appear only on other people's entries; the user's own result hides all
				// three. Each button is shown only when its ContactManager quick-button switch is
				// on, and the email and chat buttons also need their feature enabled.
				if(people.getPerson_id() != userAccount.getCurrentIdentity().getId()) {
					if (MXUIEngine.getInstance().getContactManager().isQuickBtnMailEnable() && MXFeatureEngine.getInstance(mContext).isMailEnable()) {
						email_icon.setVisibility(View.VISIBLE);
						email_icon.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								eMail(people, content);
							}
						});
					} else {
						email_icon.setVisibility(View.GONE);
					}

					if (MXUIEngine.getInstance().getContactManager().isQuickBtnCallEnable()) {
						call_icon.setVisibility(View.VISIBLE);
						call_icon.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								call(people, content);
							}
						});
					} else {
						call_icon.setVisibility(View.GONE);
					}

					if(MXUIEngine.getInstance().getContactManager().isQuickBtnChatEnable() && MXFeatureEngine.getInstance(mContext).isIMEnable()) {
						chat_icon.setVisibility(View.VISIBLE);
						chat_icon.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(mContext, ConversationActivity.class);
								DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(mContext);
								// Reuses an existing one-to-one conversation with this person if
								// the local store has one; its unread state is handled on the
								// intent before the activity opens.
								final Conversation conversation = dbStoreHelper.queryConversationByInterlocutor(people.getPerson_id(), userAccount.getCurrentIdentity().getId(), null, false);
								if(conversation != null) {
									intent.putExtra("conversation_object", conversation);
									WBSysUtils.handleUnreadMessage(mContext, conversation, intent);
								} else {
									// With no stored conversation, the person is cached and a
									// draft conversation is built only in memory. Its update time
									// is set to now and its id is taken from the object's
									// hashCode, so the chat screen can open before any
									// conversation exists on record.
									MXCacheEngine.getInstance(mContext).saveCachePerson(people);
									Conversation tempInfo = new Conversation();
									tempInfo.setMulti_user("false");
									tempInfo.setInterlocutor_user_ids(String.valueOf(people.getPerson_id()));
									tempInfo.setCreator_id(userAccount.getCurrentIdentity().getId());
									tempInfo.setUpdate_at(String.valueOf(System.currentTimeMillis()));
									tempInfo.setDraft("true");
									tempInfo.setTop_at("");
									tempInfo.setCurrent_user_id(userAccount.getCurrentIdentity().getId());
									tempInfo.setConversation_id(tempInfo.hashCode());
									intent.putExtra("conversation_object", tempInfo);
								}
								intent.putExtra("conversation_back", true);
								mContext.startActivity(intent);
							}
						});
					} else {
						chat_icon.setVisibility(View.GONE);
					}
				} else {
					call_icon.setVisibility(View.GONE);
					email_icon.setVisibility(View.GONE);
					chat_icon.setVisibility(View.GONE);
				}
				// Visibility above and enabled state below are set independently, so a visible
				// button can still be disabled. Email starts disabled and is enabled only if bit 4
				// of the permission mask is set and a valid address exists.
				String call_phones = people.getCall_phones();
				String email = people.getEmail();
				String email_exts = people.getEmail_exts();
				email_icon.setEnabled(false);
				if((people.getPermission() & 4) == 4) {
					if(TextUtils.isEmpty(email_exts)) {
						if(!TextUtils.isEmpty(email)) {
							if (StringUtils.checkEmail(email)) {
								email_icon.setEnabled(true);
							}
						}
					} else {
						String[] email_extArray = email_exts.split(";");
						if(email_extArray.length > 0) {
							for(int j = 0; j < email_extArray.length; j++) {
								if (StringUtils.checkEmail(email_extArray[j])) {
									email_icon.setEnabled(true);
									break;
								}
							}
						}
					}
				} else {
					email_icon.setEnabled(false);
				}
				// Bit 1 gates calling and also needs a non-empty call_phones; bit 2 alone gates
				// chat. With permission 5 (4|1), email and call can be enabled while chat is
				// disabled.
				if((people.getPermission() & 1) == 1) {
					if(TextUtils.isEmpty(call_phones)) {
						call_icon.setEnabled(false);
					} else {
						call_icon.setEnabled(true);
					}
				} else {
					call_icon.setEnabled(false);
				}
				if((people.getPermission() & 2) == 2) {
					chat_icon.setEnabled(true);
				} else {
					chat_icon.setEnabled(false);
				}

				// Tapping the row opens the person's profile and hides the soft keyboard tied to
				// this view's window.
				contactItem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ContactPeople people = (ContactPeople)(((ContactSearchResult)result).getContact());
						WBSysUtils.viewPersonInfo(mContext,people.getPerson_id());
						InputMethodManager imm =(InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getWindowToken(), 0);
					}
				});

			} else if(((ContactSearchResult)result).getContact() instanceof ContactDepartment) {
				// Departments get a fixed icon and no department line or quick buttons; tapping
				// the row opens the contact browser starting at this department.
				ImageLoader.getInstance().displayImage(R.drawable.mx_icon_department,contact_avatar,MXKit.getInstance().getAvatarDisplayImageOptions());
				if(!TextUtils.isEmpty(result.getTitle())) {
					contact_name.setText(Html.fromHtml(result.getTitle()));
				} else {
					contact_name.setText("");
				}
				contact_dept_name.setVisibility(View.GONE);
				call_icon.setVisibility(View.GONE);
				email_icon.setVisibility(View.GONE);
				chat_icon.setVisibility(View.GONE);

				contactItem.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// A custom contact activity named in configuration under
						// mx_contact_activity_custom is tried first; the built-in contact activity
						// starts only when that attempt returns false.
						String start_activity = ResourceUtil.getConfString(mContext, "mx_contact_activity_custom");
						ContactsParams param = new ContactsParams.Builder().setStartDeptID(((ContactDepartment)(((ContactSearchResult)result).getContact())).getDept_id()).build(mContext);
						if(isStartCustomActivity(mContext, start_activity, param) == false) {
							ContactIntentAdapter.getInstance().startContactActivity(mContext, param);
						}
					}
				});
			}
			search_result_container.addView(contactItem);
		}
	}


	/**
	 * Dials one of the person's phone numbers, or offers a choice among them; the numbers are held
	 * in one ';'-separated string and an empty string returns at once. A single number is dialled
	 * directly, unless the dial-plus string is configured and the number passes checkMobileNumber,
	 * in which case a pop menu is shown. More than one number, e.g. "123;456", always shows the
	 * menu. ";" splits into zero entries and does nothing, while "123;" splits into one.
	 */
	private void call(ContactPeople people,View v) {
		String call_phones = people.getCall_phones();
		if(call_phones == null || "".equals(call_phones)) {
			return;
		}
		String[] phones = call_phones.split(";");
		if(phones.length == 1) {
			String configDialPlus = mContext.getString(R.string.mx_config_dial_plus);
			if (configDialPlus == null ||
					"".equals(configDialPlus) ||
					!StringUtils.checkMobileNumber(phones[0])) {

				ContactManager.ContactDialListener contactDialListener = MXUIEngine.getInstance().getContactManager().getDialListener();
				// A dial listener registered on ContactManager takes over dialling; otherwise the
				// system dialer is used.
				if (contactDialListener != null ){
					contactDialListener.onDial(mContext, people.getPerson_name(), people.getAvatar_url(), phones[0]);
				}else{
					WBSysUtils.dialSystem(mContext,phones[0]);
				}
			} else {
				ContactCallPopMenu callPopMenu = new ContactCallPopMenu(
						mContext,
						people.getPerson_name(),
						people.getAvatar_url(),
						phones);
				if (!callPopMenu.isShowing()) {
					// The menu is anchored at the bottom and lifted by the height of the soft
					// buttons bar; this cast requires mContext to be an Activity.
					callPopMenu.showAtLocation(v, Gravity.BOTTOM, 0, WBSysUtils.getSoftButtonsBarSizePort((Activity) mContext));
				}
			}
		} else if(phones.length > 1) {
			ContactCallPopMenu callPopMenu = new ContactCallPopMenu(
					mContext,
					people.getPerson_name(),
					people.getAvatar_url(),
					phones);
			if (!callPopMenu.isShowing()) {
				callPopMenu.showAtLocation(v, Gravity.BOTTOM, 0, WBSysUtils.getSoftButtonsBarSizePort((Activity) mContext));
			}
		}
	}

	/**
	 * Collects valid addresses by the same rule the enabled-state check in generateSearchData
	 * uses: email_exts split on ';' if it is non-empty, otherwise the single email, each filtered
	 * by checkEmail. With no valid address it does nothing, with one it sends a mailto intent, and
	 * with several it opens a pop menu to choose from.
	 */
	private void eMail(ContactPeople people,View v) {
		String email = people.getEmail();
		String email_exts = people.getEmail_exts();
		List<String> email_list = new ArrayList<>();
		if(email_exts == null || "".equals(email_exts)) {
			if(email != null && !"".equals(email)) {
				if (StringUtils.checkEmail(email)) {
					email_list.add(email);
				}
			}
		} else {
			String[] email_extArray = email_exts.split(";");
			if(email_extArray.length > 0) {
				for(int j = 0; j < email_extArray.length; j++) {
					if (StringUtils.checkEmail(email_extArray[j])) {
						email_list.add(email_extArray[j]);
					}
				}
			}
		}
		if(!email_list.isEmpty()) {
			if(email_list.size() == 1) {
				Uri uri = Uri.parse("mailto:" + email_list.get(0));
				PackageManager packageManager = mContext.getPackageManager();
				Intent it = new Intent(Intent.ACTION_SENDTO, uri);
				it.putExtra(Browser.EXTRA_APPLICATION_ID, mContext.getPackageName());
				// The check runs on the implicit mailto intent before any explicit class is set. A
				// device with no mail handler therefore gets a toast and returns, even when the
				// in-app composer is available.
				if (packageManager.resolveActivity(it, 0) == null) {
					WBSysUtils.toast(mContext,mContext.getString(R.string.mx_toast_please_install_mail_app),Toast.LENGTH_SHORT);
					return ;
				}
				// When mail is enabled both as a feature and as an app, the intent is pointed at
				// the built-in composer and keeps its mailto data.
				if (MXFeatureEngine.getInstance(mContext).isMailEnable() && MXMail.isMailAppEnable(mContext)){
					it.setClass(mContext, MessageCompose.class);
				}
				mContext.startActivity(it);
			} else {
				ContactEmailPopMenu eMailPopMenu = new ContactEmailPopMenu(mContext, email_list);
				if(!eMailPopMenu.isShowing()) {
					eMailPopMenu.showAtLocation(v, Gravity.BOTTOM, 0, WBSysUtils.getSoftButtonsBarSizePort((Activity) mContext));
				}
			}
		}
	}

	/**
	 * Starts the activity class named by activityName and passes param, serialized by
	 * ContactsDataHelper, under "params". Returns false for an empty name, for a class that is not
	 * an Activity, and when loading or starting fails (the exception is logged). Returns true only
	 * after startActivity returns.
	 */
	public boolean isStartCustomActivity(Context context, String activityName, ContactsParams param) {
		if(TextUtils.isEmpty(activityName)) {
			return false;
		}
		try {
			Class cl = Class.forName(activityName);
			if (cl != null &
					Activity.class.isAssignableFrom(cl)) {
				Intent mIntent = new Intent(context, cl);
				mIntent.putExtra("params", ContactsDataHelper.getInstance().param2String(param));
				context.startActivity(mIntent);
				return true;
			}
		} catch (Exception e) {
			MXLog.e("mx_app_warning", e);
		}
		return false;
	}

}
