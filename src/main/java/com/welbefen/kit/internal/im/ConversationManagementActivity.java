/*
 * Lets a group's admin change the conversation's settings: invite confirmation, admin-only
 * renaming, handing over the admin role, and dissolving the group. The conversation arrives
 * serialized in the intent, and each switch updates that object, writes it to the local store,
 * sets the refresh mark and then syncs the value to the server. Handing over the admin role opens
 * a contact picker for a result, and onActivityResult sends the chosen user id to the server.
 * Leaving by the title button or the back key returns conversation_id with RESULT_OK. A successful
 * dissolve returns dissove_id instead, and a successful handover returns conversation_id and
 * contact_user_id.
 */
package com.welbefen.kit.internal.im;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.chat.internal.ChatController;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.utils.logutils.MXLog;

/**
 * All of the screen's state comes from the intent's conversation, which the switches change in
 * place.
 */
public class ConversationManagementActivity extends BaseActivity {

	private TextView mTvTitle;

	private ImageButton mBtnLeft;

	private Switch mInviteCheck;
	private Switch mConversationNameModify;

	private LinearLayout mLlAdminTransfer;

	/**
	 * Read from the "conversation" extra. Most of the screen calls methods on it directly, so it
	 * must be present; only isConversationFixed checks it for null.
	 */
	private Conversation mConversation;

	private View conversatinInviteDoneLayout;

	private TextView tvLabelGroupInviteTip;

	private View labelManagementChangeNameLayout;

	private RelativeLayout conversatin_admin_dissolve_group;
	/**
	 * Tells onActivityResult that a result came from the new-admin picker.
	 */
	private static final int REQUEST_CODE_SET_NEW_ADMIN = 1001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_conversation_management);
		handleIntentData();
		initLayout();
	}

	private void handleIntentData() {
		mConversation = (Conversation) getIntent().getSerializableExtra(
				"conversation");
	}

	private void initLayout() {
		mTvTitle = (TextView) findViewById(R.id.title_name);
		mBtnLeft = (ImageButton) findViewById(R.id.title_left_button);
		mInviteCheck = (Switch) findViewById(R.id.conversatin_invite_check);
		mConversationNameModify = (Switch) findViewById(R.id.conversatin_name_modify);
		mLlAdminTransfer = (LinearLayout) findViewById(R.id.conversatin_admin_right_transfer);
		conversatinInviteDoneLayout = findViewById(R.id.conversatin_invite_done);
		tvLabelGroupInviteTip = (TextView) findViewById(R.id.mx_label_group_invite_tip);
		labelManagementChangeNameLayout = findViewById(R.id.mx_label_management_change_name);
		conversatin_admin_dissolve_group = (RelativeLayout) findViewById(R.id.conversatin_admin_dissolve_group);
		mBtnLeft.setVisibility(View.VISIBLE);
		// The switches get their stored values before any listener is attached, so setting them
		// here does not write to the store or call the server.
		mInviteCheck.setChecked(mConversation.isInvite());
		mConversationNameModify.setChecked(mConversation
				.isOnlyAdminChangeName());
		mTvTitle.setText(R.string.mx_label_group_management);
		
		/**
		 *固定群隐藏群管理选项
		 */
		if(isConversationFixed()){
			conversatinInviteDoneLayout.setVisibility(View.GONE);
			tvLabelGroupInviteTip.setVisibility(View.GONE);
			labelManagementChangeNameLayout.setVisibility(View.GONE);
			conversatin_admin_dissolve_group.setVisibility(View.GONE);
			
		}else{
			conversatinInviteDoneLayout.setVisibility(View.VISIBLE);
			 tvLabelGroupInviteTip.setVisibility(View.VISIBLE);
			 labelManagementChangeNameLayout.setVisibility(View.VISIBLE);
			 conversatin_admin_dissolve_group.setVisibility(View.VISIBLE);
		}
		

		// Does the same as the back key in onKeyDown: it returns conversation_id with RESULT_OK
		// and finishes.
		mBtnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("conversation_id",
						mConversation.getConversation_id());
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		mInviteCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Without a network connection the method returns before anything is saved
						// or sent.
						if (!WBSysUtils
								.isNetworkConnected(ConversationManagementActivity.this)) {
							WBSysUtils.toast(ConversationManagementActivity.this,
									R.string.mx_error_no_network,
									Toast.LENGTH_SHORT);
							return;
						}

						// The switch's state is stored and sent as the string "true" or "false".
						String is_invite_check = String.valueOf(mInviteCheck
								.isChecked());
						mConversation.setInvite_confirm(is_invite_check);
						DBStoreHelper.getInstance(
								ConversationManagementActivity.this)
								.updateConversationInvite(mConversation);

						// The refresh mark is set after the local write and before the server
						// call, so it is set even if the server call fails.
						MXContext
								.getInstance()
								.saveConversationRefreshMark();
						new ConversationService()
								.syncConversationInviteToServer(
										is_invite_check,
										mConversation.getConversation_id(),
										new WBViewCallBack(
												ConversationManagementActivity.this));
					}
				});
		mConversationNameModify
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
				if (!WBSysUtils
						.isNetworkConnected(ConversationManagementActivity.this)) {
					WBSysUtils.toast(ConversationManagementActivity.this,
							R.string.mx_error_no_network,
							Toast.LENGTH_SHORT);
					return;
				}
		
				String is_only_admin = String.valueOf(mConversationNameModify.isChecked());
				mConversation.setOnly_admin_change_name(is_only_admin);
				DBStoreHelper.getInstance(
						ConversationManagementActivity.this)
						.updateConversationNameModify(mConversation);
		
				MXContext.getInstance()
						.saveConversationRefreshMark();
				new ConversationService().syncConversationNameModifyToServer(
						is_only_admin,
						mConversation.getConversation_id(),
						new WBViewCallBack(
								ConversationManagementActivity.this));
			}
		});

		mLlAdminTransfer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentContact = new Intent(
						ConversationManagementActivity.this, ConversationAtPersonActivity.class);
				intentContact.putExtra("conversation_id",
						mConversation.getConversation_id());
				// The "new_admin" flag and the full conversation go to the picker; the chosen user
				// comes back in onActivityResult.
				intentContact.putExtra("new_admin", true);
				intentContact.putExtra(
						"conversation_at_conversation", mConversation);
				intentContact
						.putExtra("contact_peoples_title",
								getString(R.string.mx_label_group_select_new_admin));
				startActivityForResult(intentContact, REQUEST_CODE_SET_NEW_ADMIN);

			}
		});
		/*************
		 * 管理员解散群
		 ***********************/
		conversatin_admin_dissolve_group
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						new MXDialog.Builder(
								ConversationManagementActivity.this)
								.setTitle(getResources().getString(
										R.string.mx_label_group_management_dialog_title))
								.setMessage(
										getResources().getString(
												R.string.mx_label_group_management_dialog_message))
								.setPositiveButton(
										getResources().getString(
												R.string.mx_dialog_ok),
										new android.content.DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												// Runs only after the user confirms the dialog.
												// Local data is deleted and the screen closes only
												// when the server reports success.
												new ConversationService()
														.disssoveConversation(
																mConversation
																		.getConversation_id(),
																new WBViewCallBack(
																		ConversationManagementActivity.this) {
																	@Override
																	public void success(
																			Object response) {
																		super.success(response);
																		 DBStoreHelper
																		 .getInstance(
																		 ConversationManagementActivity.this)
																		 .deleteConversationInChat(
																		 mConversation);
																		 ChatController
																		 .getInstance()
																		 .refreshChatList(
																		 context);
																		WBSysUtils
																				.toast(context,
																						getResources()
																								.getString(
																										R.string.mx_delete_converastion_dailog_success),
																						Toast.LENGTH_SHORT);
																		Intent intent = new Intent();
																		intent.putExtra(
																				"dissove_id",
																				mConversation
																						.getConversation_id());
																		setResult(
																				Activity.RESULT_OK,
																				intent);
																		finish();
																	}

																	@Override
																	public void failure(
																			MXError error) {
																		// On failure nothing else happens, so the screen
																		// stays open with the conversation unchanged
																		// locally.
																		super.failure(error);
																	}

																});
											}

										})
								.setNegativeButton(
										getResources().getString(
												R.string.mx_cancel),
										new android.content.DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).create().show();

					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A picker closed without a chosen user can deliver a null intent, and in that case
		// nothing is sent.
		if (data == null) {
			return;
		}

		final String newAdminUserId;
		if (REQUEST_CODE_SET_NEW_ADMIN == requestCode) {

			// A missing "contact_user_id" extra gives 0, which is sent as "0".
			int newAdminId = data.getIntExtra("contact_user_id", 0);
			newAdminUserId = Integer.toString(newAdminId);
			new ConversationService().setConversationNewAdmin(
					mConversation.getConversation_id(), newAdminUserId,
					new WBViewCallBack(
							this) {
						@Override
						public void success(Object response) {
							super.success(response);
							try {
								// The callback pauses its thread for 200 ms before setting the
								// result and finishing.
								Thread.sleep(200);
							} catch (InterruptedException e) {
								MXLog
										.e("mx_app_warning", e);
							}
							Intent intentResult = new Intent();
							intentResult.putExtra(
									"conversation_id",
									mConversation.getConversation_id());
							// The id is parsed back to an int, so the caller gets the same number
							// the picker returned.
							intentResult.putExtra("contact_user_id",
									Integer.parseInt(newAdminUserId));
							setResult(Activity.RESULT_OK, intentResult);
							finish();
						}

						@Override
						public void failure(MXError error) {
							// A failed handover closes the screen without setting a result.
							super.failure(error);
							finish();
						}
					});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key sets the result and finishes here without calling super. The method returns
		// false for every key, the back key included.
		if (KeyEvent.KEYCODE_BACK == keyCode) {

			Intent intent = new Intent();
			intent.putExtra("conversation_id",
					mConversation.getConversation_id());
			setResult(Activity.RESULT_OK, intent);
			finish();
		}

		return false;
	}
	
	/**
	 * Single-user conversations are never treated as fixed, and a missing conversation counts as
	 * not fixed; only multi-user conversations report isFixed.
	 */
	private boolean isConversationFixed(){
		if (mConversation==null) {
			return false;
		}
		
		if(mConversation.isMultiUser()== false){
			return false;
		}
		return mConversation.isFixed();
	}
	

}
