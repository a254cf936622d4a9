/*
 * Provides the shared screen for composing a message to a circle group, with subclasses supplying
 * commit() and optionally overriding checkElementsOrTime(). onCreate inflates the layout and reads
 * the intent extras. It then picks the target group in one of two ways: from the postable groups
 * the user joined, preferring a saved choice while it is still postable, or from a fixed
 * SELECTED_GROUP_ID extra. The title bar's right button resolves a group id and validates the
 * draft, may show a main-group confirmation, and then calls commit(). Attachment views in
 * attachement_file are kept in step with the bottom bar's count and with upload progress
 * callbacks, while the group and topic pickers report back through onActivityResult.
 */
package com.welbefen.kit.internal.circle;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.helper.AdjustLayoutByKeyBoard;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.common.GroupSelectActivity;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.circle.TopicAttachmentPO;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.AutoFeedLayout;
import com.welbefen.kit.internal.common.view.FlowLayout;
import com.welbefen.kit.internal.common.view.NewMessageBottomBar;
import com.welbefen.kit.internal.core.service.WBMessageService;
import com.welbefen.kit.internal.upload.UploadFileWrapper;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.ui.widget.skin.MXThemeTitleBarButton;
import com.welbefen.kit.utils.ResourceUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Concrete screens implement commit() to send the draft; the right button reaches it only after
 * its checks pass, except in conversation-topic mode, where it calls commit() at once.
 */
public abstract class NewMessageActivity extends NewMessageBottomBarActivity {

	public static final String SELECTED_ITEM_NAME = "SELECTED_ITEM_NAME";

	public static final String IS_NEED_SEND_CONTACT = "is_need_send_contact";

	public static final String IS_CONVERSATION_START_TOPIC = "is_conversation_create_a_topic";

	/**
	 * Request code for GroupSelectActivity, matched by the first case in onActivityResult.
	 */
	final int GROUP_SELECTED = 0;
	TextView sendto;

	public static final String SELECTED_GROUP_ID = "selected_group_id";

	/**
	 * -1 means no group; if the resolved id is still -1 when sending, the right button shows a
	 * toast and stops.
	 */
	protected int defaultGroupID = -1;

	/**
	 * Taken from the IS_NEED_SEND_CONTACT extra, defaulting to true; when false the picker row is
	 * hidden and the group comes from the SELECTED_GROUP_ID extra.
	 */
	protected boolean isNeedGroupSelected = true;

	protected LinearLayout send_contact;
	protected String title;

	public ImageButton leftButton;

	public MXThemeTitleBarButton rightButton;

	public TextView titeName;

	protected GroupPO selectedGroup;

	protected View baseView;

	/**
	 * When true, the right button skips group resolution, validation and the main-group alert, and
	 * the allow-share row is hidden.
	 */
	protected boolean isConversationCreateTopic = false;

	public static final String MESSAGE_DEFAULT_TEXT = "MESSAGE_DEFAULT_TEXT";

	ScrollView new_message_scroll_view;

	NewMessageBottomBar new_message_bottombar;

	AutoFeedLayout attachement_file;
	FlowLayout topic_container;
	WBMessageService service;

	protected String defaultText;

	/**
	 * Replaced as a whole by each topic-picker result; chip delete buttons remove entries from
	 * whichever list is current at that moment.
	 */
	protected List<TopicAttachmentPO> selectedTopics = new ArrayList<TopicAttachmentPO>();

	/**
	 * 标识为要刷新未读消息为回复
	 */
	protected boolean unReadRefresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		service = new WBMessageService();
		baseView = LayoutInflater.from(NewMessageActivity.this).inflate(R.layout.mx_new_message, null);
		setContentView(baseView);
		leftButton = (ImageButton) baseView.findViewById(R.id.title_left_button);
		rightButton = (MXThemeTitleBarButton) baseView.findViewById(R.id.title_right_button);
		titeName = (TextView) baseView.findViewById(R.id.title_name);
		new_message_scroll_view = (ScrollView) baseView.findViewById(R.id.new_message_scroll_view);
		newMessageBottomBar = (NewMessageBottomBar) findViewById(R.id.new_message_bottombar);

		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Unsent attachments bring up a confirmation dialog whose positive action finishes
				// the activity; with no attachments it finishes at once.
				if (attachement_file.getChildCount() > 0) {
					WBSysUtils.showSystemDialog(NewMessageActivity.this,
							getResources().getString(R.string.mx_warning_dialog_title),
							getString(R.string.mx_dialog_message_reply_cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}, null, true);
				} else {
					finish();
				}
			}
		});

		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: with selection enabled and a selected group of id 12, group_id becomes
				// 12; with no selection it falls back to defaultGroupID, which stays -1 unless the
				// intent set it.
				int group_id = -1;

				if (isConversationCreateTopic) {
					commit();
					return;
				}

				if (isNeedGroupSelected) {
					if (selectedGroup != null) {
						group_id = selectedGroup.getId();
					} else {
						group_id = defaultGroupID;
					}
				} else {
					group_id = defaultGroupID;
				}

				if (group_id == -1) {
					WBSysUtils.toast(
							NewMessageActivity.this,
							getResources().getString(R.string.mx_toast_receiver_select),
							Toast.LENGTH_SHORT);
					return;
				}

				// Subclass hook; the base version always returns true.
				if (checkElementsOrTime() == false) {
					return;
				}

				// The group cache is keyed by the id as a string; a missing group or no current
				// user makes the click do nothing.
				GroupPO group =
						MXCacheManager.getInstance().cachedGroups().get(String.valueOf(group_id));
				final UserAccount user = MXCacheManager.getInstance().getCurrentUser();

				if (group == null || user == null) {
					return;
				}

				// The alert below appears only when the single-circle config is off, the group is
				// the main group, and the account's preference still allows the alert.
				final int accountID = user.getAccount_id();

				// 发送之前弹出一次全员圈提示,然后发送
				if (ResourceUtil.getConfBoolean(NewMessageActivity.this, "mx_show_single_circle",
						false) == false && group.isMain() && MXPreferenceEngine.getInstance(NewMessageActivity.this)
						.isMainGroupAlert(accountID) == true) {
					try {
						MXDialog.Builder dialog = new MXDialog.Builder(NewMessageActivity.this);
						dialog.setTitle(getString(R.string.mx_warning_dialog_title));
						dialog.setMessage(getString(R.string.mx_dialog_all_group_send_alert));
						View view =
								View.inflate(NewMessageActivity.this, R.layout.mx_action_dialog_checkbox, null);
						CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
						checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(CompoundButton arg0, boolean checked) {
								// The preference changes on every checkbox toggle, before either
								// dialog button is pressed.
								if (checked) {
									MXPreferenceEngine.getInstance(NewMessageActivity.this)
											.disableMainGroupAlert(accountID);
								} else {
									MXPreferenceEngine.getInstance(NewMessageActivity.this)
											.enableMainGroupAlert(accountID);
								}
							}
						});
						dialog.setView(view);

						dialog.setPositiveButton(R.string.mx_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										commit();
										dialog.dismiss();
									}
								});

						dialog.setNegativeButton(R.string.mx_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// Cancel turns the alert back on if the checkbox had
										// turned it off, so the opt-out only lasts when the user
										// confirms with OK.
										if (!MXPreferenceEngine.getInstance(NewMessageActivity.this)
												.isMainGroupAlert(accountID)) {
											MXPreferenceEngine.getInstance(NewMessageActivity.this)
													.enableMainGroupAlert(accountID);
										}

										dialog.dismiss();
										return;
									}
								});

						Dialog alert = dialog.create();
						alert.setCancelable(true);
						alert.show();
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					commit();
				}

			}
		});

		// These extras are read after the listeners are attached; that works because the click
		// handlers read the fields only when clicked.
		isConversationCreateTopic =
				getIntent().getBooleanExtra(IS_CONVERSATION_START_TOPIC, false);
		isNeedGroupSelected = getIntent().getBooleanExtra(IS_NEED_SEND_CONTACT, true);
		unReadRefresh = getIntent().getBooleanExtra("unReadRefresh", false);

		send_contact = (LinearLayout) findViewById(R.id.send_contact);

		if (isNeedGroupSelected) {

			// The single-circle config hides the picker row, but the default group is still chosen
			// below.
			if (ResourceUtil
					.getConfBoolean(NewMessageActivity.this, "mx_show_single_circle", false)) {
				send_contact.setVisibility(View.GONE);
			}

			send_contact.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The picker is opened with the current group id, so when nothing is selected
					// it only shows a toast.
					if (selectedGroup == null) {
						WBSysUtils.toast(NewMessageActivity.this,
								getString(R.string.mx_toast_group_not_exist_send_fail),
								Toast.LENGTH_SHORT);
						return;
					}

					Intent intent = new Intent();
					intent.setClass(NewMessageActivity.this, GroupSelectActivity.class);
					intent.putExtra("groupId", selectedGroup.getId());
					startActivityForResult(intent, GROUP_SELECTED);
				}
			});
			List<String> groups =
					MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity()
							.getJoined_groups();
			List<String> can_send_group_ids = new ArrayList<String>();
			HashMap<String, GroupPO> all_groups = MXCacheManager.getInstance().cachedGroups();
			List<GroupPO> can_send_groups = new ArrayList<GroupPO>();
			// A joined group is postable when it is not limited, or when the current identity's
			// id, as a string, is in its can-post list; for example, identity 7 keeps a limited
			// group whose list is ["3","7"].
			for (String group : groups) {
				GroupPO g = all_groups.get(group);
				if (g.isLimit_post() == false) {
					can_send_groups.add(g);
					can_send_group_ids.add(group);
					continue;
				}
				String identity =
						Integer.toString(MXCacheManager.getInstance().getCurrentUser()
								.getCurrentIdentity().getId());
				if (g.getCan_post_user_ids().contains(identity)) {
					can_send_groups.add(g);
					can_send_group_ids.add(group);
				}
			}

			if (can_send_group_ids.size() > 0) {
				final UserAccount account = MXCacheManager.getInstance().getCurrentUser();
				if (account != null && account.getCurrentIdentity() != null) {

					// This local int shadows the field; the saved id is used only while it is
					// still postable, otherwise the first postable group is taken.
					int selectedGroup =
							MXPreferenceEngine.getInstance(NewMessageActivity.this)
									.getUserSelectedGroup(account.getCurrentIdentity().getId());

					if (can_send_group_ids.contains(String.valueOf(selectedGroup))) {
						this.selectedGroup =
								MXCacheManager.getInstance().cachedGroups()
										.get(String.valueOf(selectedGroup));
					} else {
						this.selectedGroup =
								MXCacheManager.getInstance().cachedGroups().get(can_send_group_ids.get(0));
					}
					sendto = (TextView) findViewById(R.id.sendto);
					sendto.setText(this.selectedGroup.getName());
				}

			}

		} else {
			send_contact.setVisibility(View.GONE);
			// Falls back to -1, which the right button treats as no receiver.
			defaultGroupID = getIntent().getIntExtra(SELECTED_GROUP_ID, -1);
			selectedGroup =
					MXCacheManager.getInstance().cachedGroups().get(String.valueOf(defaultGroupID));
		}

		topic_container = (FlowLayout) findViewById(R.id.topic_container);
		attachement_file = (AutoFeedLayout) findViewById(R.id.attachement_file);
		new_message_bottombar = (NewMessageBottomBar) findViewById(R.id.new_message_bottombar);
		new_message_bottombar.setSendGroup(selectedGroup);

		title = getIntent().getStringExtra(SELECTED_ITEM_NAME);
		defaultText = getIntent().getStringExtra(MESSAGE_DEFAULT_TEXT);

		// The allow-share row is changed only when this config is true (the default), and is then
		// hidden in conversation-topic mode.
		if (ResourceUtil.getConfBoolean(this, "client_circle_allow_share", true)) {
			if (isConversationCreateTopic) {
				findViewById(R.id.mx_allow_share_layout).setVisibility(View.GONE);
			} else {
				findViewById(R.id.mx_allow_share_layout).setVisibility(View.VISIBLE);
			}
		}

		// Registered here and removed in onDestroy.
		AdjustLayoutByKeyBoard.getInstance().addAssistant(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AdjustLayoutByKeyBoard.getInstance().removeAssistant();
	}

	public abstract void commit();

	/**
	 * Return false to block sending; the right button then stops without any message from this
	 * class.
	 */
	protected boolean checkElementsOrTime() {
		return true;
	}

	@Override
	public void onBackPressed() {
		// Same guard as the left button, but confirming continues with the default back handling.
		if (attachement_file.getChildCount() > 0) {
			WBSysUtils.showSystemDialog(NewMessageActivity.this,
					getResources().getString(R.string.mx_warning_dialog_title),
					getString(R.string.mx_dialog_message_reply_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Calls the superclass handler directly, because calling this override
							// again would reopen the dialog.
							NewMessageActivity.super.onBackPressed();
						}
					}, null, true);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A result with no data intent is ignored for both request codes.
		if (data == null) {
			return;
		}

		switch (requestCode) {
			case GROUP_SELECTED:
				if (resultCode == RESULT_OK) {
					// The group picker returns a serialized GroupPO under the "group" key.
					Serializable ser = data.getSerializableExtra("group");
					selectedGroup = (GroupPO) ser;
					if (selectedGroup != null) {
						sendto.setText(selectedGroup.getName());
					}
					if (new_message_bottombar != null) {
						new_message_bottombar.setSendGroup(selectedGroup);
					}
					// 根据选择不同的圈子，来限定回复按钮的显示与隐藏
					if (selectedGroup.isLimit_post() == false) {
						rightButton.setVisibility(View.VISIBLE);
					} else {
						// Same postability rule as in onCreate; the send button is hidden for a
						// limited group the identity cannot post to.
						String identity =
								Integer.toString(MXCacheManager.getInstance().getCurrentUser()
										.getCurrentIdentity().getId());
						if (selectedGroup.getCan_post_user_ids().contains(identity)) {
							rightButton.setVisibility(View.VISIBLE);
						} else {
							rightButton.setVisibility(View.GONE);
						}
					}

				}
				break;
			// ADD_TOPIC is the topic picker. Its result replaces every topic chip and the
			// selected-topics list.
			case Constant.ADD_TOPIC:
				// 话题选择程序返回
				if (resultCode == RESULT_OK) {
					List<TopicAttachmentPO> topics =
							(List<TopicAttachmentPO>) data.getSerializableExtra("topics");
					// Existing chips are cleared so the result's topics are rebuilt from scratch.
					topic_container.removeAllViews();
					topic_container.invalidate();
					selectedTopics = topics;
					newMessageBottomBar.setSelectTopics(selectedTopics);
					for (final TopicAttachmentPO topic : topics) {
						FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(5, 5);
						params.height = FlowLayout.LayoutParams.WRAP_CONTENT;
						params.width = FlowLayout.LayoutParams.WRAP_CONTENT;

						final View topicView =
								View.inflate(NewMessageActivity.this,
										R.layout.mx_message_draft_topic_item, null);
						TextView topic_btn = (TextView) topicView.findViewById(R.id.topic_btn);
						ImageView del_btn = (ImageView) topicView.findViewById(R.id.del_btn);
						del_btn.setVisibility(View.VISIBLE);
						del_btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								topic_container.removeView(topicView);
								selectedTopics.remove(topic);
							}
						});
						topic_btn.setText(topic.getName());
						topic_container.addView(topicView, topic_container.getChildCount(), params);
						topic_container.setVisibility(View.VISIBLE);
						topic_container.invalidate();
					}

					// The delay lets the new chips be laid out first; ScrollView clamps the huge
					// offset, so the view lands at the bottom.
					new Handler(getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							new_message_scroll_view.scrollTo(0, 1000000);
						}
					}, 300);

				}
				break;
			default:
				break;
		}
	}

	/**
	 * The saved id is what onCreate reads back to preselect the group next time, if it is still
	 * postable.
	 */
	protected void storeSelectedGroup() {
		if (selectedGroup == null)
			return;

		MXPreferenceEngine
				.getInstance(NewMessageActivity.this)
				.saveUserSelectedGroup(
						MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId(),
						selectedGroup.getId());
	}

	AtpersonListener listener;

	/**
	 * Only one listener is kept; a later registration replaces the earlier one.
	 */
	public void registerAtPersonListener(AtpersonListener listener) {
		this.listener = listener;
	}

	@Override
	public void onSelectedFile(View wrapper) {
		// The bottom bar's attachment count is updated from the child count after each add or
		// remove.
		attachement_file.addView(wrapper);
		attachement_file.setVisibility(View.VISIBLE);
		new_message_bottombar.updateAttachmentsSize(attachement_file.getChildCount());
		new Handler(getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				new_message_scroll_view.scrollTo(0, 1000000);
			}
		}, 300);
	}

	@Override
	public void onUnSelectedFile(int position) {
		// The position indexes child views, so it must match the order in which the files were
		// added.
		attachement_file.removeViewAt(position);
		if (attachement_file.getChildCount() == 0) {
			attachement_file.setVisibility(View.GONE);
		}
		new_message_bottombar.updateAttachmentsSize(attachement_file.getChildCount());
	}

	@Override
	public void onSelectedContact(List<WBPersonPO> contact) {
		// With no listener registered, the picked contacts are dropped.
		if (listener == null) {
			return;
		}
		listener.onAtPerson(contact);
	}

	@Override
	public void updateFileProgress(UploadFileWrapper wrapper) {
		// The index in getAttachments() is used as the child index, so both must stay in the same
		// order; an index of -1 yields a null child and the update is skipped.
		int index = getAttachments().indexOf(wrapper);
		View view = attachement_file.getChildAt(index);
		ViewGroup itemView = (ViewGroup) view;
		if (itemView == null) {
			return;
		}
		TextView progress = (TextView) itemView.findViewById(R.id.upload_progress);
		progress.setVisibility(View.VISIBLE);
		String process_text = "";
		// For example, progress 45 shows "45%"; at 100 or more the text is cleared and hidden and
		// the finished icon is shown.
		if (wrapper.getProgress() >= 100) {
			progress.setVisibility(View.GONE);
			ImageView finish_view =
					(ImageView) itemView.findViewById(R.id.icon_upload_finish);
			finish_view.setVisibility(View.VISIBLE);
		} else {
			process_text = wrapper.getProgress() + "%";
		}
		progress.setText(process_text);
		progress.invalidate();
	}

	@Override
	public void updateFileComplete() {
		// Marks every attachment view as finished, whatever progress each one last reported.
		int fileSize = attachement_file.getChildCount();
		if(fileSize == 0 ){
			return;
		}
		for(int i =0;i<fileSize;i++){
			View view = attachement_file.getChildAt(i);
			ViewGroup itemView = (ViewGroup) view;
			if(itemView != null){
				TextView progress = (TextView) itemView.findViewById(R.id.upload_progress);
				progress.setVisibility(View.GONE);
				ImageView finish_view =
						(ImageView) itemView.findViewById(R.id.icon_upload_finish);
				finish_view.setVisibility(View.VISIBLE);
			}
		}
		attachement_file.invalidate();
	}
}
