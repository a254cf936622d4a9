/*
 * Binds mail search hits to list rows, one row per SearchResult, and highlights the query text in
 * the subject, sender name, preview and attachment name. The constructor reads the preview-line
 * and font-size settings and loads the reply and forward icons once. setmStrQueryWords must be
 * called before rows are drawn, because getView lowercases the query for every row. For each row,
 * getView unpacks the address lists, works out the avatar text and colour, builds the preview, and
 * sets the flags from the result's read, flagged, answered and attachment fields.
 * getMessageAtPosition opens the result's local folder read-only to load the Message, and getView
 * uses that only for its uid when checking the forwarded flag.
 */
package com.welbefen.kit.mail.k9.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.FontSizes;
import com.welbefen.kit.mail.k9.Preferences;
import com.welbefen.kit.mail.k9.helper.MessageHelper;
import com.welbefen.kit.mail.k9.helper.StringUtils;
import com.welbefen.kit.mail.k9.helper.Utility;
import com.welbefen.kit.mail.k9.mail.Address;
import com.welbefen.kit.mail.k9.mail.Folder;
import com.welbefen.kit.mail.k9.mail.Message;
import com.welbefen.kit.mail.k9.mail.MessagingException;
import com.welbefen.kit.mail.k9.mail.internet.MimeUtility;
import com.welbefen.kit.mail.k9.mail.store.LocalStore;
import com.welbefen.kit.mail.k9.preferences.MessageListAvatarColorPreference;
import com.welbefen.kit.mail.k9.search.SearchResult;
import com.welbefen.kit.mail.util.PreferenceUtils;
import com.welbefen.kit.ui.widget.skin.MXThemeSkinPreferenceUtil;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.List;

public class MailSearchAdapter extends BaseAdapter {

	private Context mContext;

	/**
	 * The constructor and setmSearchResult store the caller's list reference without copying it,
	 * so clear() empties the caller's list as well.
	 */
	private List<SearchResult> mSearchResult = new ArrayList();

	/**
	 * Preview line count from the mail settings. At 0 no preview text is appended, though the
	 * preview view is still given at least one line.
	 */
	private int mPreviewLines;

	/**
	 * The Account for every row is looked up from this uuid, whatever the row position.
	 */
	String mStrAccountUuid;

	private FontSizes mFontSizes;

	private int mTab;

	private Drawable mAnsweredIcon;

	private Drawable mForwardedIcon;

	private Drawable mForwardedAnsweredIcon;

	private AdapterView.OnItemClickListener onContentClicklListener;

	private String mStrQueryWords;

	private boolean mThreadedList;

	/**
	 * When this equals "Draft", no row shows the unread marker.
	 */
	private String mStrFolderName;

	/**
	 * The three status drawables are loaded once here and shared by every row.
	 */
	public MailSearchAdapter(Context context, List<SearchResult> data, String accountuuid, String strFolderName) {
		mPreviewLines = MXMail.messageListPreviewLines();
		mFontSizes = MXMail.getFontSizes();
		this.mContext = context;
		this.mStrFolderName = strFolderName;
		this.mSearchResult = data;
		this.mStrAccountUuid = accountuuid;

		mAnsweredIcon = mContext.getResources().getDrawable(R.drawable.mx_mail_ic_email_answered_small);
		mForwardedIcon = mContext.getResources().getDrawable(R.drawable.mx_mail_ic_email_forwarded_small);
		mForwardedAnsweredIcon = mContext.getResources().getDrawable(R.drawable.mx_mail_ic_email_forwarded_answered_small);

	}

	public void setmStrQueryWords(String mStrQueryWords) {
		this.mStrQueryWords = mStrQueryWords;
	}

	public void setmThreadedList(boolean mThreadedList) {
		this.mThreadedList = mThreadedList;
	}

	public int getmTab() {
		return mTab;
	}

	public void setmTab(int mTab) {
		this.mTab = mTab;
	}

	/**
	 * No notifyDataSetChanged is called here, so the list only redraws when the caller triggers
	 * it.
	 */
	public void setmSearchResult(List<SearchResult> mSearchResult) {
		this.mSearchResult = mSearchResult;
	}

	@Override
	public int getCount() {
		return mSearchResult.size();
	}

	@Override
	public Object getItem(int position) {
		return mSearchResult.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position is used as the id, so an id follows the slot rather than the result
		// once the list changes.
		return position;
	}

	@SuppressLint("ResourceType")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Inflation and text sizing happen only when no recycled row is supplied. Recycled rows
		// reuse the ViewHolder kept in the tag, so every per-row value below must be set on both
		// paths.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.mx_mail_messages_list_item, null);
			convertView.setId(R.layout.mx_mail_messages_list_item);
			viewHolder.date = (TextView) convertView.findViewById(R.id.date);
			mFontSizes.setViewTextSize(viewHolder.date, mFontSizes.getMessageListDate());

			viewHolder.avatar = (TextView) convertView.findViewById(R.id.tv_mail_message_list_item_avatar);
			viewHolder.avatarDefault = (ImageView) convertView.findViewById(R.id.tv_mail_message_list_item_avatar_default);

			viewHolder.flagged = (ImageView) convertView.findViewById(R.id.iv_mail_list_flagged);
			viewHolder.attachmentFlag = (ImageView) convertView.findViewById(R.id.mx_mail_attachment_flag);
			viewHolder.subject_unread_flag = (TextView) convertView.findViewById(R.id.subject_unread_flag);
			viewHolder.mail_status_flag = (TextView) convertView.findViewById(R.id.mail_status_flag);
			viewHolder.from = (TextView) convertView.findViewById(R.id.from);
			mFontSizes.setViewTextSize(viewHolder.from, mFontSizes.getMessageListSender());
			viewHolder.threadCount = (TextView) convertView.findViewById(R.id.thread_count);
			mFontSizes.setViewTextSize(viewHolder.threadCount, mFontSizes.getMessageListSubject());
			viewHolder.preview = (TextView) convertView.findViewById(R.id.preview);
			// Keeps at least one line even when mPreviewLines is 0.
			viewHolder.preview.setLines(Math.max(mPreviewLines, 1));
			mFontSizes.setViewTextSize(viewHolder.preview, mFontSizes.getMessageListPreview());
			viewHolder.subject = (TextView) convertView.findViewById(R.id.subject);

			viewHolder.selectedCheckbox = (CheckBox) convertView.findViewById(R.id.selected_checkbox);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Account account = getAccountFromCursor(position);
		String fromList = mSearchResult.get(position).getSender_list();
		String toList = mSearchResult.get(position).getTo_list();
		String ccList = mSearchResult.get(position).getCc_list();

		// Each raw list field is unpacked into Address arrays that feed both the "me" checks and
		// the display name.
		Address[] fromAddrs = Address.unpack(fromList);
		Address[] toAddrs = Address.unpack(toList);
		Address[] ccAddrs = Address.unpack(ccList);

		// The same toMe check is applied to the From list to detect mail sent by this account.
		boolean fromMe = MessageHelper.getInstance(mContext).toMe(account, fromAddrs);
		boolean toMe = MessageHelper.getInstance(mContext).toMe(account, toAddrs);
		boolean ccMe = MessageHelper.getInstance(mContext).toMe(account, ccAddrs);

		CharSequence displayName = MessageHelper.getInstance(mContext).getDisplayName(account, fromAddrs, toAddrs);

		long date = mSearchResult.get(position).getData();

		String formatedTime = SystemDateUtils.formateTime(mContext, date);

		int thread_count = mSearchResult.get(position).getThread_count();

		// Thread counts are ignored unless the list is threaded, so the badge and subject
		// stripping below apply only in threaded mode.
		int threadCount = (mThreadedList) ? thread_count : 0;

		String subject = mSearchResult.get(position).getSubject();
		// An empty subject is replaced with the localized placeholder. Only a real subject in a
		// thread larger than one is passed through Utility.stripSubject.
		if (StringUtils.isNullOrEmpty(subject)) {
			subject = mContext.getString(R.string.mx_mail_general_no_subject);
		} else if (threadCount > 1) {
			subject = Utility.stripSubject(subject);
		}

		// The read, flagged and answered flags are stored as integers, and only the value 1 counts
		// as set.
		boolean read = mSearchResult.get(position).getRead() == 1 ? true : false;
		boolean flagged = mSearchResult.get(position).getFlagged() == 1 ? true : false;
		boolean answered = mSearchResult.get(position).getAnswer() == 1 ? true : false;

		Message message = getMessageAtPosition(position);
		String mStrUid = message != null ? message.getUid() : null;

		// The forwarded state comes from preferences keyed by the message uid. When the folder or
		// message cannot be loaded, the key passed is null.
		boolean forward = PreferenceUtils.isHasForwardedFlag(mContext, (message == null ? null : mStrUid));

		// Mail sent by this account shows the first recipient in the avatar, otherwise the sender
		String preTextAbout = null;
		// Example: for mail sent by this account with an empty To list and a first Cc of "Ann
		// <a@x>", the avatar source is "Ann". If Ann had no personal name, the bare address would
		// be used instead.
		try {
			if (fromMe) {
				if (toAddrs != null && toAddrs.length > 0) {
					if (toAddrs[0].getPersonal() != null) {
						preTextAbout = toAddrs[0].getPersonal();
					} else if (toAddrs[0].getAddress() != null) {
						preTextAbout = toAddrs[0].getAddress();
					}
				} else if (ccAddrs != null && ccAddrs.length > 0) {
					if (ccAddrs[0].getPersonal() != null) {
						preTextAbout = ccAddrs[0].getPersonal();
					} else if (ccAddrs[0].getAddress() != null) {
						preTextAbout = ccAddrs[0].getAddress();
					}
				}
			} else {
				preTextAbout = displayName.toString();
			}
		} catch (Exception e) {
			preTextAbout = null;
			MXLog.log("mxmail", "display avatar error {} ", fromList);
		}

		// Picks the avatar character. If the first character passes isNumeric or is a digit, that
		// character is shown. If it passes isChinese, the last character before the first
		// underscore is shown, or the last character of the whole text when there is no
		// underscore. Any exception here is only logged.
		try {
			if (preTextAbout != null && MimeUtility.isNumeric(preTextAbout.subSequence(0, 1))) {
				viewHolder.avatar.setText((preTextAbout.subSequence(0, 1).toString().toUpperCase()));
			} else if (preTextAbout != null && TextUtils.isDigitsOnly(preTextAbout.subSequence(0, 1))) {
				viewHolder.avatar.setText(preTextAbout.subSequence(0, 1));
			} else {
				if (preTextAbout != null && MimeUtility.isChinese(preTextAbout.subSequence(0, 1))) {
					if (preTextAbout.contains("_")) {
						String[] strings = preTextAbout.split("_");
						viewHolder.avatar.setText(strings[0].subSequence(strings[0].length() - 1, strings[0].length()));
					} else {
						viewHolder.avatar.setText(preTextAbout.subSequence(preTextAbout.length() - 1, preTextAbout.length()));
					}
				}
			}
		} catch (Exception e) {
			MXLog.log("mxmail", "display avatar error {} ", fromList);
		}

		// No avatar source means the default image is shown instead of the text avatar.
		if (null == preTextAbout) {
			viewHolder.avatarDefault.setVisibility(View.VISIBLE);
			viewHolder.avatar.setVisibility(View.GONE);
		} else {
			viewHolder.avatarDefault.setVisibility(View.GONE);
			viewHolder.avatar.setVisibility(View.VISIBLE);
			// Colours are remembered per avatar text. On first sight a display colour is picked
			// and saved, so the same name keeps its colour on later rows and redraws. The stroke
			// width is 4 and uses the same colour as the text.
			String fromAvatarColor = MessageListAvatarColorPreference.getInstance().getFromAvatarColor(mContext, preTextAbout);
			if (fromAvatarColor != null) {
				viewHolder.avatar.setTextColor(Color.parseColor(fromAvatarColor));
				((GradientDrawable) viewHolder.avatar.getBackground()).setStroke(4, Color.parseColor(fromAvatarColor));
			} else {
				fromAvatarColor = MessageListAvatarColorPreference.getInstance().getDisplayAvatarColor();
				viewHolder.avatar.setTextColor(Color.parseColor(fromAvatarColor));
				((GradientDrawable) viewHolder.avatar.getBackground()).setStroke(4, Color.parseColor(fromAvatarColor));
				MessageListAvatarColorPreference.getInstance().saveFromAvatarColor(mContext, preTextAbout, fromAvatarColor);
			}
		}
		boolean hasAttachment = mSearchResult.get(position).getAttachment_count() > 0 ? true : false;

		viewHolder.position = position;
		// The selection checkbox is always hidden in search results.
		viewHolder.selectedCheckbox.setVisibility(View.GONE);

		// The To sigil takes precedence over the Cc sigil. Mail addressed to neither gets an empty
		// prefix.
		String statusHolder = recipientSigil(toMe, ccMe);

		SpannableStringBuilder messageStringBuilder = new SpannableStringBuilder(statusHolder);

		if (mPreviewLines > 0) {
			String previewText = mSearchResult.get(position).getPreview();
			String mailPreviewLink = mContext.getResources().getString(R.string.mx_mail_preview_link);
			String mailPreviewLinkButton = mContext.getResources().getString(R.string.mx_mail_preview_link_button);
			if (!TextUtils.isEmpty(previewText)) {
				// Both localized link strings are removed from the stored preview before it is
				// shown.
				previewText = previewText.replace(mailPreviewLink, "");
				previewText = previewText.replace(mailPreviewLinkButton, "");
			}

			if (previewText != null) {
				messageStringBuilder.append(" ").append(previewText);
			}

		}

		// Only the first case-insensitive match is coloured. Example: subject "Weekly Report" with
		// query "rep" gives start 7 and end 10.
		if (subject.toLowerCase().contains(mStrQueryWords.toLowerCase())) {
			SpannableString spannableString = new SpannableString(subject);
			ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(MXThemeSkinPreferenceUtil.getThemeColor(mContext));
			int start = subject.toLowerCase().indexOf(mStrQueryWords.toLowerCase());
			int end = start + mStrQueryWords.length();
			spannableString.setSpan(foregroundColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			viewHolder.subject.setText(spannableString);
		} else {
			viewHolder.subject.setText(subject);
		}
		// The sender line is highlighted the same way, using the first match in the display name.
		if (displayName.toString().toLowerCase().contains(mStrQueryWords.toLowerCase())) {
			SpannableString s = new SpannableString(displayName);
			ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(MXThemeSkinPreferenceUtil.getThemeColor(mContext));
			int messageSummaryindex = displayName.toString().toLowerCase().indexOf(mStrQueryWords.toLowerCase());
			s.setSpan(foregroundColorSpan, messageSummaryindex, messageSummaryindex + mStrQueryWords.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			viewHolder.from.setText(s);
		} else {
			viewHolder.from.setText(displayName);
		}
		// The summary is the sigil followed by the preview, trimmed at both ends.
		String messageSummary = messageStringBuilder.toString().trim();
		if (messageStringBuilder.toString().toLowerCase().contains(mStrQueryWords.toLowerCase())) {
			int messageSummaryindex = messageSummary.toLowerCase().indexOf(mStrQueryWords.toLowerCase());
			// A match past index 50 would likely be cut off, so the text shown starts at the match
			// behind "...". Example: for a match at index 80, "..." is followed by the summary
			// from index 80, and the span covers 3 to 3 plus the query length.
			if (messageSummaryindex > 50) {
				ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(MXThemeSkinPreferenceUtil.getThemeColor(mContext));
				StringBuilder bufferString = new StringBuilder();
				String lastString = messageSummary.substring(messageSummaryindex, messageSummary.length());
				bufferString.append("...");
				bufferString.append(lastString);
				SpannableString s = new SpannableString(bufferString.toString().trim());
				int startindex = bufferString.toString().trim().toLowerCase().indexOf(mStrQueryWords.toLowerCase());
				int endindex = startindex + mStrQueryWords.length();
				s.setSpan(foregroundColorSpan, startindex, endindex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				viewHolder.preview.setText(s);
			} else {
				SpannableString s = new SpannableString(messageSummary);
				ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(MXThemeSkinPreferenceUtil.getThemeColor(mContext));
				messageSummaryindex = messageSummary.toLowerCase().indexOf(mStrQueryWords.toLowerCase());
				s.setSpan(foregroundColorSpan, messageSummaryindex, messageSummaryindex + mStrQueryWords.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				viewHolder.preview.setText(s);
			}
		} else {
			viewHolder.preview.setText(messageSummary, TextView.BufferType.SPANNABLE);
		}
		String attachmentName = mSearchResult.get(position).getAttachment_name();
		// A match in the attachment name replaces the preview text set above with "..." followed
		// by the name, with the match highlighted.
		if (!TextUtils.isEmpty(attachmentName) && attachmentName.toLowerCase().contains(mStrQueryWords.toLowerCase())) {
			String attachmentNameNew = "..." + mSearchResult.get(position).getAttachment_name();
			SpannableString s = new SpannableString(attachmentNameNew);
			ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(MXThemeSkinPreferenceUtil.getThemeColor(mContext));
			int startindex = attachmentNameNew.toLowerCase().indexOf(mStrQueryWords.toLowerCase());
			s.setSpan(foregroundColorSpan, startindex, startindex + mStrQueryWords.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			viewHolder.preview.setText(s);
		}

		// The count badge appears only for threads of two or more.
		if (threadCount > 1) {
			viewHolder.threadCount.setText(Integer.toString(threadCount));
			viewHolder.threadCount.setVisibility(View.VISIBLE);
		} else {
			viewHolder.threadCount.setVisibility(View.GONE);
		}

		viewHolder.date.setText(formatedTime);

		if (hasAttachment) {
			viewHolder.attachmentFlag.setVisibility(View.VISIBLE);
		} else {
			viewHolder.attachmentFlag.setVisibility(View.GONE);
		}

		// The unread marker needs an unread message that was not sent by this account and is not
		// in the "Draft" folder.
		if (!read && !fromMe && (mStrFolderName == null || !mStrFolderName.equals("Draft"))) {
			viewHolder.subject_unread_flag.setVisibility(View.VISIBLE);
		} else {
			viewHolder.subject_unread_flag.setVisibility(View.GONE);
		}

		Drawable statusHolderDraw = null;
		// When both the forwarded and answered flags are set, the combined icon wins over each
		// single one.
		if (forward && answered) {
			statusHolderDraw = mForwardedAnsweredIcon;
		} else if (answered) {
			statusHolderDraw = mAnsweredIcon;
		} else if (forward) {
			statusHolderDraw = mForwardedIcon;
		}

		if (statusHolderDraw != null) {
			viewHolder.mail_status_flag.setVisibility(View.VISIBLE);
			// A status icon replaces the unread marker even for an unread message.
			viewHolder.subject_unread_flag.setVisibility(View.GONE);
			viewHolder.mail_status_flag.setCompoundDrawablesRelativeWithIntrinsicBounds(statusHolderDraw, null, null, null);
		} else {
			viewHolder.mail_status_flag.setVisibility(View.GONE);
			// The drawable is cleared as well, so a recycled row does not keep the previous row's
			// icon.
			viewHolder.mail_status_flag.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
		}

		if (flagged) {
			viewHolder.flagged.setVisibility(View.VISIBLE);
		} else {
			viewHolder.flagged.setVisibility(View.GONE);
		}
		return convertView;
	}

	private String recipientSigil(boolean toMe, boolean ccMe) {
		if (toMe) {
			return mContext.getString(R.string.mx_mail_messagelist_sent_to_me_sigil);
		} else if (ccMe) {
			return mContext.getString(R.string.mx_mail_messagelist_sent_cc_me_sigil);
		} else {
			return "";
		}
	}

	/**
	 * Returns null for position -1, for an empty list, when the folder cannot be opened, or when
	 * loading the message throws MessagingException.
	 */
	public Message getMessageAtPosition(int position) {
		if (position == -1) {
			return null;
		}
		if (mSearchResult != null && mSearchResult.size() == 0) {
			return null;
		}
		String mStrUid = mSearchResult.get(position).getUid();

		Account account = getAccountFromCursor(position);
		Folder folder = getFolderById(account, mSearchResult.get(position).getFolder_id());
		if (folder == null) {
			return null;
		}
		Message message = null;
		try {
			message = folder.getMessage(mStrUid);
		} catch (MessagingException e) {
			MXLog.e("MXMail", "Something went wrong while fetching a message", e);
		}
		return message;
	}

	/**
	 * The position is not used. Every row resolves to the account stored at construction.
	 */
	private Account getAccountFromCursor(int position) {
		return Preferences.getPreferences(mContext).getAccount(mStrAccountUuid);
	}

	/**
	 * Opens the local folder read-only before returning it. Any exception during lookup or open is
	 * logged and yields null.
	 */
	private Folder getFolderById(Account account, long folderid) {
		try {
			LocalStore.LocalFolder localFolder = account.getLocalStore().getFolderById(folderid);
			localFolder.open(Folder.OPEN_MODE_RO);
			return localFolder;
		} catch (Exception e) {
			MXLog.e("MXMail", "getFolderNameById() failed.", e);
		}
		return null;
	}

	class ViewHolder {
		public TextView date;

		public LinearLayout mLlBg;

		public CheckBox selectedCheckbox;

		public TextView from;

		public TextView time;

		public TextView preview;

		public TextView threadCount;

		public ImageView attachmentFlag;

		public ImageView flagged;

		public TextView subject;
		
		public TextView subject_unread_flag;
		
		public TextView mail_status_flag;

		/**
		 * Starts at -1 until getView assigns the row position.
		 */
		public int position = -1;

		public TextView avatar;

		public ImageView avatarDefault;
	}

	/**
	 * Clears the shared list in place, then notifies the view so it redraws empty.
	 */
	public void clear() {
		mSearchResult.clear();

		notifyDataSetChanged();
	}
}
