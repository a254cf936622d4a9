/*
 * Lists the current user's multi-person conversations from a local database, refreshing them from
 * the server when a sync flag is set. A tapped row either opens that conversation or, in share
 * mode, sends the content held for sharing into it. onResume calls loadConversationList, which
 * refills the shared conversationList that the adapter, the search intent and the click handlers
 * all read. In share mode, sendReplyMessage sets how many messages are expected, and the upload
 * callback registered in onCreate counts successes until they match, then shows a confirmation
 * dialog. isSendingShare is true while a share is in flight and stops the back key from closing
 * the screen.
 */
package com.welbefen.kit.internal.contact;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.internal.contact.adapter.GroupContactAdapter;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.ConversationActivity;
import com.welbefen.kit.internal.im.assist.ConversationMessageSender;
import com.welbefen.kit.internal.upload.UploadFileWrapper;
import com.welbefen.kit.ui.chat.internal.ChatController;
import com.welbefen.kit.ui.widget.MXDialog;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 多人会话联系人
 */
public class GroupContactActivity extends BaseActivity {

	private ListView list = null;

	private GroupContactAdapter adapter;

	private ImageButton left_button = null;

	private TextView nodata = null;

	private TextView title_name = null;

	/**
	 * The adapter holds this same list object, so the code only clears and refills it and never
	 * replaces it; otherwise the adapter would keep showing stale rows.
	 */
	private List<Conversation> conversationList = new ArrayList<Conversation>();

	/**
	 * -999 marks that no identity id has been read yet; queryConversationList retries the lookup
	 * while it still holds this value.
	 */
	private int currentUserID = -999;

	public static final String SELECT_CONVERSATION_FOR_SHARE_KEY = "isSelectForShare";

	// 选择分享时为true，否则为默认的false
	private boolean isSelectForShare = false;

	/**
	 * Taken from the app2app_data_type extra: 0 sends held text, 1 sends one held image Uri, 2
	 * sends a held list of image Uris; any other value sends nothing.
	 */
	private int shareContentType = 0;

	// 是否正在分享中
	private boolean isSendingShare = false;

	private ProgressBar firstloading = null;

	// 消息分享回调
	private ConversationMessageSender.ConversationMessageFileUploadCallBack shareMessageCallbBack = null;

	/**
	 * Number of messages the current share expects to succeed; onMessageReplySuccess compares the
	 * running total against it.
	 */
	private int shareMessageCount = 0;

	/**
	 * Successes counted so far for the current share; reset to 0 whenever a new share starts or
	 * one fails.
	 */
	private int shareMessageSum = 0;

	/**
	 * Footer row showing the conversation count; because it follows every conversation row, its
	 * position equals conversationList.size().
	 */
	private View list_footer = null;

	private TextView contact_count = null;

	// 搜索按钮
	protected LinearLayout search_btn = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_group_contact);
		// If no user or identity is available yet, currentUserID keeps its -999 value until
		// queryConversationList tries again.
		UserAccount account = MXCacheManager.getInstance().getCurrentUser();
		if (account != null && account.getCurrentIdentity() != null) {
			currentUserID = account.getCurrentIdentity().getId();
		}

		isSelectForShare = getIntent().getBooleanExtra(SELECT_CONVERSATION_FOR_SHARE_KEY, false);

		nodata = (TextView) findViewById(R.id.nodata);
		title_name = (TextView) findViewById(R.id.title_name);
		title_name.setText(R.string.mx_multi_chat);
		firstloading = (ProgressBar) findViewById(R.id.firstloading);

		left_button = (ImageButton) findViewById(R.id.title_left_button);
		left_button.setVisibility(View.VISIBLE);
		left_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				handleBackKey();
			}
		});
		search_btn = (LinearLayout) findViewById(R.id.search_btn);
		search_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GroupContactActivity.this, GroupContactSearchActivity.class);
				// The list is passed as a Serializable extra, so the search screen receives a
				// serialized snapshot rather than this live list.
				intent.putExtra("group_contact_list", (Serializable) conversationList);
				startActivity(intent);
			}
		});

		list = (ListView) findViewById(R.id.list);

		list_footer = LayoutInflater.from(this).inflate(R.layout.mx_group_contact_footer, null);
		contact_count = (TextView) list_footer.findViewById(R.id.contact_count);
		// The footer height is 55 dp converted to pixels for the current screen density.
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				WindowUtils.dip2px(this, 55));
		list_footer.setLayoutParams(layoutParams);
		adapter = new GroupContactAdapter(this, conversationList);
		// The footer is added before setAdapter, which older platform versions require for footers
		// to appear.
		list.addFooterView(list_footer);
		list.setAdapter(adapter);

		if (isSelectForShare) {
			shareContentType = getIntent().getIntExtra("app2app_data_type", 0);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Taps on the footer are ignored; for example, with 3 conversations the footer
					// sits at position 3 and would otherwise index past the list.
					if (position == conversationList.size())
						return;
					Conversation c = conversationList.get(position);
					handleShareContent(c);
				}
			});
		} else {
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (position == conversationList.size())
						return;
					Conversation c = conversationList.get(position);
					Intent it = new Intent(GroupContactActivity.this, ConversationActivity.class);
					WBSysUtils.handleUnreadMessage(GroupContactActivity.this, c, it);
					it.putExtra("conversation_object", c);
					startActivity(it);
				}
			});

			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// Long-pressing the footer is consumed without showing the delete dialog.
					if (position == conversationList.size()) {
						return true;
					}
					MXDialog.Builder builder = new MXDialog.Builder(GroupContactActivity.this);
					final Conversation c = conversationList.get(position);
					builder.setMessage(R.string.mx_ask_delete_multi_conversation);

					builder.setPositiveButton(R.string.mx_ok, new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, int which) {

							ConversationService cams = new ConversationService();
							// Deletion is sent to the server first; the local database row and the
							// list entry are removed only in success, so a failed request leaves
							// everything unchanged.
							cams.syncMultiConversationToServer(false, c.getConversation_id(), new WBViewCallBack(
									GroupContactActivity.this, true, getResources().getString(
											R.string.mx_warning_dialog_title), getResources().getString(
													R.string.mx_warning_dialog_in_progress)) {
								@Override
								public void success(Object result) {
									DBStoreHelper.getInstance(mContext).deleteConversationInContact(c);
									// Removing from the shared list and then calling onLoad
									// refreshes the adapter, or switches to the empty view if this
									// was the last conversation.
									conversationList.remove(c);
									contact_count.setText(getString(R.string.mx_group_contact_count, conversationList
											.size()));
									onLoad();
									ChatController.getInstance().refreshChatList(mContext);
									dialog.dismiss();
								}
							});

						}
					});
					builder.setNegativeButton(R.string.mx_cancel, new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
					return true;
				}
			});
		}
		// Image shares call uploadAttachments with no callback argument, so their results arrive
		// only through this callback registered on the shared sender; text shares also pass it
		// directly.
		shareMessageCallbBack = new ConversationMessageSender.ConversationMessageFileUploadCallBack() {

			@Override
			public void onFileProgressUpdate(ConversationMessage msg, UploadFileWrapper progressedTask) {

			}

			@Override
			public void onNewConversationSuccess(Conversation conversation) {

			}

			@Override
			public void onMessageSendFail(MXError err) {
				// A toast appears only when the error carries a non-blank message.
				if (err != null && err.getMessage() != null && err.getMessage().trim().length() > 0) {
					WBSysUtils.toast(GroupContactActivity.this, String.valueOf(err.getMessage()), Toast.LENGTH_SHORT);
				}
				isSendingShare = false;
				firstloading.setVisibility(View.GONE);

				shareMessageSum = 0;
				shareMessageCount = 0;

				// Any single failure ends the whole share and closes the screen, even if earlier
				// images of a multi-image share were already sent.
				GroupContactActivity.this.finish();
			}

			@Override
			public void onMessageReplySuccess(Conversation conversation, ConversationMessage rmsg) {

				MXContext.getInstance().saveConversationRefreshMark();

				WBSysUtils.toast(GroupContactActivity.this,
						GroupContactActivity.this.getString(R.string.mx_toast_share_share_success), Toast.LENGTH_SHORT);

				// Each success shows a toast and counts once; for example, with 3 images the third
				// success makes the total 3, equal to the expected count, which clears the loading
				// state and opens the confirmation dialog.
				shareMessageSum++;
				if (shareMessageSum == shareMessageCount) {
					isSendingShare = false;
					firstloading.setVisibility(View.GONE);

					confirmSharedMessageDialog();
				}
			}
		};
		ConversationMessageSender.getInstance().setUploadCallBack(shareMessageCallbBack);
	}

	/**
	 * Sets the sending state before dispatching, so the back key is blocked from this point until
	 * the callback or sendShareImageContent clears it.
	 */
	private void handleShareContent(Conversation conversation) {

		this.isSendingShare = true;
		firstloading.setVisibility(View.VISIBLE);

		if (conversation != null) {
			sendReplyMessage(conversation);
		}

	}

	private void sendReplyMessage(Conversation c) {
		switch (shareContentType) {
		case 0:
			// The held share content must be a String for type 0, a Uri for type 1 and a List of
			// Uri for type 2; the casts assume the type extra matches it.
			String shareContentString = (String) MXContext.getInstance().getHoldedShareContent();
			ConversationMessage msgString = new ConversationMessage();
			msgString.setConversation_id(c.getConversation_id());
			msgString.setBody_text(shareContentString);

			shareMessageCount = 1;
			shareMessageSum = 0;

			ConversationMessageSender.getInstance().sendTextMessage(this, c, msgString, shareMessageCallbBack);
			break;

		case 1:
			Uri shareContentUri = (Uri) MXContext.getInstance().getHoldedShareContent();

			shareMessageCount = 1;
			shareMessageSum = 0;
			sendShareImageContent(shareContentUri, c);
			break;

		case 2:
			List<Uri> shareContentUris = (List<Uri>) MXContext.getInstance().getHoldedShareContent();

			// The expected count is set to the full list size before any upload starts, so early
			// success callbacks are compared against the total rather than a partial count.
			shareMessageCount = shareContentUris.size();
			shareMessageSum = 0;

			for (int i = 0; i < shareContentUris.size(); i++) {
				Uri u = shareContentUris.get(i);
				if (i == shareContentUris.size() - 1) // 最后一条消息
					sendShareImageContent(u, c);
				else
					sendShareImageContent(u, c); // 不是最后一条
			}
			break;

		default:
			break;
		}
	}

	private void sendShareImageContent(Uri shareContentUri, Conversation c) {
		String filePath = null;
		if (shareContentUri.toString().startsWith("file://")) {
			String localPath = shareContentUri.toString().replaceAll("file://", "");
			if (!isInsideAppDataDir(localPath)) {
				filePath = WBSysUtils.prepareSmallBitmap(localPath);
			}

		} else if (shareContentUri.toString().startsWith("content://")) {
			// Asks the content provider for the media DATA column to get a file path for the Uri.
			Cursor cursor = managedQuery(Uri.parse(shareContentUri.toString()), new String[] {Images.Media.DATA},
					null, null, null);
			String path = null; // 图片文件路径
			// The path is read only when the cursor has a first row and the DATA column exists;
			// otherwise it stays null and nothing is sent.
			if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(Images.Media.DATA) >= 0)
				path = cursor.getString(cursor.getColumnIndex(Images.Media.DATA));
			if (path != null && !"".equals(path) && !isInsideAppDataDir(path)) {
				filePath = WBSysUtils.prepareSmallBitmap(path);
			}
		}

		if (filePath != null) {
			// Any nonzero result means the attachment is rejected; the loading state is cleared
			// and the method returns.
			if (WBSysUtils.checkAttachementSize(this, filePath) != 0) {
				isSendingShare = false;
				firstloading.setVisibility(View.GONE);
				WBSysUtils.showAlertDialog(this, null,
						String.format(getResources().getString(R.string.mx_attachement_oversize), WBSysUtils.uploadFileMaxSize()));
				return;
			}
			ConversationMessage msg = new ConversationMessage();
			if (c != null) {
				msg.setConversation_id(c.getConversation_id());
			}

			// The thumbnail points at the locally prepared file so the message can show it before
			// the upload finishes.
			msg.setThumbnail_url("file://" + filePath);
			List<UploadFile> uf = new ArrayList<UploadFile>();
			UploadFile ucf = new UploadFile(new File(filePath));
			// The uploaded file is named from the current time in milliseconds with a .jpg
			// extension, whatever the source file was called.
			ucf.setFileName(System.currentTimeMillis() + ".jpg");
			uf.add(ucf);
			msg.setUploadFiles(uf);

			if (c != null)
				ConversationMessageSender.getInstance().uploadAttachments(this, c, msg);

		} else {
			// No usable file was found, so the loading indicator is hidden and nothing is uploaded
			// for this Uri.
			isSendingShare = false;
			firstloading.setVisibility(View.GONE);
		}
	}

	/**
	 * Compares canonical paths, which resolve ".." segments and symbolic links, so
	 * "dataDir/../dataDir/files/x" still counts as inside. The separator check stops a sibling
	 * such as "dataDirX" from matching by prefix alone. If canonicalisation throws, the path is
	 * treated as inside and therefore rejected.
	 */
	private boolean isInsideAppDataDir(String path) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * The dialog cannot be cancelled, so the user must choose: return closes this screen, while
	 * stay marks conversations for refresh, switches to the main screen and then closes this one.
	 */
	private void confirmSharedMessageDialog() {

		MXDialog.Builder builder = new MXDialog.Builder(this);
		builder.setMessage(getString(R.string.mx_share_message_success));

		builder.setPositiveButton(R.string.mx_share_message_success_return,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						isSendingShare = false;
						finish();

						dialog.dismiss();
					}
				});
		builder.setNegativeButton(getString(R.string.mx_share_message_success_stay,
				getString(R.string.mx_app_name)), new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				MXContext.getInstance().saveConversationRefreshMark();
				isSendingShare = false;
				MXKit.getInstance().switchToMainScreen(GroupContactActivity.this);
				finish();

				dialog.dismiss();
			}
		});
		Dialog alert = builder.create();
		alert.setCancelable(false);
		alert.show();
	}

	/**
	 * Splits the comma-separated interlocutor ids and builds one contact per id from the person
	 * cache; returns null when the id string is null or empty.
	 */
	private List<ContactPeople> covertInterlocutorIDs(Conversation c) {
		String interlocutor_user_ids = c.getInterlocutor_user_ids();
		if (interlocutor_user_ids != null && !"".equals(interlocutor_user_ids)) {
			List<ContactPeople> peoples = new ArrayList<ContactPeople>();
			String[] ids = interlocutor_user_ids.split(",");

			for (int i = 0; i < ids.length; i++) {
				ContactPeople p = new ContactPeople(IContact.ContactType.PEOPLE);
				CachePerson cachePerson = MXPersonCacheHolder.getInstance().getCachePersonByID(this, ids[i]);
				p.setAvatar_url(cachePerson.getAvatarUrlForDB());
				p.setPerson_id(cachePerson.getPersonID());
				p.setPerson_name(cachePerson.getName());
				p.setPinyin(cachePerson.getPinyin());
				p.setShort_pinyin(cachePerson.getShort_pinyin());
				p.setLogin_name(cachePerson.getLogin_name());
				peoples.add(p);
			}
			return peoples;
		}
		return null;
	}

	private List<Conversation> queryConversationList() {
		// Retries the identity lookup in case no user was available when onCreate ran.
		if (currentUserID == -999) {
			UserAccount account = MXCacheManager.getInstance().getCurrentUser();
			if (account != null && account.getCurrentIdentity() != null) {
				currentUserID = account.getCurrentIdentity().getId();
			}
		}
		List<Conversation> resultCoversations = DBStoreHelper.getInstance(this).queryContactConversationList(
				currentUserID);
		return resultCoversations;
	}

	private void onLoad() {
		// The adapter is notified only when there are rows; an empty list shows the no-data view
		// and hides the footer and search button.
		if (conversationList != null && conversationList.size() > 0) {
			nodata.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
			list_footer.setVisibility(View.VISIBLE);
			search_btn.setVisibility(View.VISIBLE);
		} else {
			nodata.setVisibility(View.VISIBLE);
			list_footer.setVisibility(View.GONE);
			search_btn.setVisibility(View.GONE);
		}
	}

	private void loadConversationList() {
		conversationList.clear();
		List<Conversation> cs = queryConversationList();
		// The count text is updated only when the database returned rows.
		if (cs != null && !cs.isEmpty()) {
			conversationList.addAll(cs);
			contact_count.setText(getString(R.string.mx_group_contact_count, conversationList.size()));
		}
		// When a sync is pending, showing the list waits for the server round trip; otherwise the
		// database rows are shown at once.
		if (MXContext.getInstance().isMultiConversationSync()) {
			requestMultiConversationData();
		} else {
			onLoad();
		}
	}

	private void requestMultiConversationData() {
		firstloading.setVisibility(View.VISIBLE);
		ConversationService cams = new ConversationService();
		cams.syncMultiConversationFromServer(new WBViewCallBack(this) {

			@Override
			public void failure(MXError error) {
				// On failure the rows already loaded from the database are still shown.
				super.failure(error);
				firstloading.setVisibility(View.GONE);
				onLoad();
			}

			@Override
			public void success(Object result) {
				// The sync mark is cleared before reloading, so the nested loadConversationList
				// call goes straight to onLoad instead of requesting again.
				MXContext.getInstance().clearMultiConversationSyncMark();
				firstloading.setVisibility(View.GONE);
				loadConversationList();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up changes made in opened conversations or the search
		// screen.
		loadConversationList();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			// The hardware back key goes through handleBackKey, as the title back button does.
			return handleBackKey();

		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	private boolean handleBackKey() {

		// Finishes and reports the key handled only when no share is in flight; while sending it
		// returns false and leaves the screen open.
		if (!isSendingShare) {
			this.finish();
		} else
			return false;
		return true;
	}

}
