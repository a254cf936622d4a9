/*
 * Builds the detail screen for a public account, showing its avatar, name and signature, and
 * choosing which buttons appear from two flags: whether the user is subscribed and whether the
 * account is auto-subscribed. The constructor reads cached account info to set the auto-subscribed
 * flag and openId, then inflates and fills the layout. Subscribing, unsubscribing and the
 * notification switch call ConversationService with WBViewCallBack handlers and then update the
 * local database. openOCU opens the chat, using a locally stored conversation if one exists and
 * otherwise asking the server for one.
 */
package com.welbefen.kit.internal.contact;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.ConversationActivity;
import com.welbefen.kit.internal.im.ConversationSelecterActivity;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.chat.MXChatPluginMessge;
import com.welbefen.kit.utils.ResourceUtil;

/**
 * 公众号详情页视图
 * 
 */
public class ContactDetailPublicAccountScreen extends LinearLayout {
	/**
	 * Shared service used for subscribe, unsubscribe and notify sync; openOCU and the switch
	 * listener create a fresh ConversationService for requestConversationByOcu instead.
	 */
	private ConversationService service = null;
	private View content = null;
	private ContactDetailPublicActivity activity;
	// 层层传递过来 的数据
	private ConversationOCUOwner ocuOwner;
	/**
	 * May be null when passed in; showNotifyView loads it from the database on demand and keeps it
	 * here, so the switch listener can reuse it.
	 */
	private Conversation ocuConversation;
	/**
	 * Read only in openOCU as the "conversation_back" extra, so setNeedBackToRoot must be called
	 * before the user taps enter for the value to take effect.
	 */
	private boolean isNeedBackToRoot;

	private ImageView avatar = null;
	private TextView name = null;
	private TextView function = null;
	private Switch conversatin_notify_check = null;
	private View conversatin_notify_layout = null;
	private View historyBtn = null;
	private Button operationBtn = null;
	private Button enter_btn = null;
	/**
	 * Comes from the constructor and is never changed here; after a later subscribe,
	 * refreshSubscribeView updates the buttons without touching this flag.
	 */
	private boolean isSubscribed = false;
	/**
	 * Defaults to true and stays true when no cached account info exists, which hides both the
	 * subscribe and the cancel button in fillPersonInfo.
	 */
	private boolean isAutoSubscribed = true;
	/**
	 * Stays null when the cache has no entry for this account; it is used in the history URL and
	 * in the file_helper check.
	 */
	private String openId = null;

	private String publicOCUId = null;

	/**
	 * 分享公众号
	 */
	private View llShareOcuCardLayout;
	/**
	 * Unsubscribe button, visible only when subscribed but not auto-subscribed, or after a
	 * subscribe through refreshSubscribeView.
	 */
	private Button mBtnCancelTopic;

	/**
	 * The constructor dereferences ocuOwner at once, so a null owner fails here.
	 */
	public ContactDetailPublicAccountScreen(
			ContactDetailPublicActivity activity, ConversationOCUOwner ocuOwner, Conversation ocuConversation,
			boolean isSubscribed, String id) {
		super(activity);
		this.activity = activity;
		this.service = new ConversationService();
		this.ocuOwner = ocuOwner;
		this.ocuConversation = ocuConversation;
		this.isSubscribed = isSubscribed;
		this.publicOCUId = id;
		// The cache is keyed by the current user id, converted to a string, and the account's OCU
		// id.
		ConversationOcuInfo ocuInfo = MXCacheManager.getInstance().cachedOcu(String.valueOf(ocuOwner.getCurrent_user_id()), ocuOwner.getOcuID());
		if (null != ocuInfo) {
			this.isAutoSubscribed = ocuInfo.isAuto_subscribed();
			this.openId = ocuInfo.getOcu_id();
		}
		// init creates content, so it must run before addView attaches it to fill this layout.
		init();
		addView(content, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	public void setNeedBackToRoot(boolean isNeedBackToRoot) {
		this.isNeedBackToRoot = isNeedBackToRoot;
	}

	/**
	 * Looks up every child view from the inflated layout before fillPersonInfo, because that
	 * method and its listeners use these fields.
	 */
	private void init() {
		// 0.绑定前端的代码
		content = LayoutInflater.from(activity).inflate(R.layout.mx_person_detail_simple_public, null);
		avatar = (ImageView) content.findViewById(R.id.avatar);
		name = (TextView) content.findViewById(R.id.name);
		function = (TextView) content.findViewById(R.id.function);
		historyBtn = content.findViewById(R.id.history_layout);
		operationBtn = (Button) content.findViewById(R.id.operation_btn);
		mBtnCancelTopic = (Button) content.findViewById(R.id.btn_cancel_topic);
		enter_btn = (Button) content.findViewById(R.id.enter_btn);
		conversatin_notify_layout = content.findViewById(R.id.conversatin_notify_layout);
		conversatin_notify_check = (Switch) content.findViewById(R.id.conversatin_notify_check);
		llShareOcuCardLayout = content.findViewById(R.id.ll_share_ocu);
		// 1.填入数据
		fillPersonInfo();
	}

	/**
	 * Chooses one of three layouts: subscribed (enter, notify and history, plus cancel only if not
	 * auto-subscribed), not subscribed but auto-subscribed (enter and notify, no cancel), or
	 * neither (only the subscribe button).
	 */
	private void fillPersonInfo() {
		String avatar_url = ocuOwner.getAvatar_url();
		String nameStr = ocuOwner.getPerson_name();
		fillAvatar(ocuOwner.getAvatar_url(), avatar);
		name.setText(ocuOwner.getPerson_name());
		function.setText(ocuOwner.getSignature());
		if (isSubscribed) {
			showNotifyView(true);
			enter_btn.setVisibility(View.VISIBLE);
			enter_btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// 跳到yige界面
					openOCU();
				}
			});
			// History is hidden for the file_helper account or when the display name equals the
			// contact_detail_public_personal_infoe string. showNotifyView(true), called just
			// above, applies the same rule.
			if ("file_helper".equalsIgnoreCase(openId) || ocuOwner.getPerson_name().equals(getContext().getString(R.string.contact_detail_public_personal_infoe))) {
				historyBtn.setVisibility(View.GONE);
			}
			historyBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					//跳转到网页界面查看历史消息
					String url = MXKit.getInstance().getKitConfiguration().getServerHost() + "/ocus/" + openId + "/messages?mxLayout=1";
					Intent intent = new Intent(activity, MXWebActivity.class);
					intent.putExtra("MXKIT_WEB_LAUNCH_URL", url);
					activity.startActivity(intent);
				}
			});

			// Auto-subscribed accounts offer no way to unsubscribe here, so both the subscribe and
			// the cancel button are hidden.
			if (isAutoSubscribed) {
				operationBtn.setVisibility(View.GONE);
				mBtnCancelTopic.setVisibility(View.GONE);
			} else {
				operationBtn.setVisibility(View.GONE);
				mBtnCancelTopic.setVisibility(View.VISIBLE);
				mBtnCancelTopic.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showCancelTopicDialog();
					}
				});
			}
		} else {
			// These hides run before the isAutoSubscribed branch. In the auto case,
			// showNotifyView(true) shows the notify layout and history again.
			historyBtn.setVisibility(View.GONE);
			conversatin_notify_layout.setVisibility(View.GONE);
			mBtnCancelTopic.setVisibility(View.GONE);
			if (isAutoSubscribed) {
				showNotifyView(true);
				enter_btn.setVisibility(View.VISIBLE);
				enter_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						openOCU();
					}
				});
				operationBtn.setVisibility(View.GONE);


			} else {
				showNotifyView(false);
				enter_btn.setVisibility(View.GONE);
				operationBtn.setVisibility(View.VISIBLE);
				operationBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The true argument asks the server to subscribe; the two strings are the
						// title and in-progress text given to the callback.
						service.syncOCUOwnerToServer(true, ocuOwner.getPublic_person_id(), new WBViewCallBack(activity,
								true, activity.getResources().getString(R.string.mx_warning_dialog_title), activity
										.getResources().getString(R.string.mx_warning_dialog_in_progress)) {

							@Override
							public void success(Object data) {
								// On success the owner is stored locally first, then the chat
								// opens.
								DBStoreHelper.getInstance(activity).syncConversationOCUOwner(ocuOwner);
								openOCU();

								// After 500 ms the screen behind switches to the subscribed
								// layout. This Handler uses the looper of the thread running
								// success.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										refreshSubscribeView();
									}
								}, 500);
							}

							@Override
							public void failure(MXError error) {
								super.failure(error);
							}
						});
					}
				});

			}

		}


	}

	/**
	 * Changes the unsubscribed layout to the subscribed one in place. Unlike
	 * showCancelTopicDialog, its cancel button unsubscribes at once with no confirmation dialog.
	 */
	private void refreshSubscribeView() {
		enter_btn.setVisibility(View.VISIBLE);
		enter_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 跳到yige界面
				openOCU();
			}
		});
		operationBtn.setVisibility(View.GONE);
		mBtnCancelTopic.setVisibility(View.VISIBLE);
		mBtnCancelTopic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				service.syncOCUOwnerToServer(false, ocuOwner.getPublic_person_id(), new WBViewCallBack(
						activity, true, activity.getResources().getString(R.string.mx_warning_dialog_title),
						activity.getResources().getString(R.string.mx_warning_dialog_in_progress)) {

					@Override
					public void success(Object data) {
						// After the server confirms, the local owner record is removed and the app
						// returns to its main screen.
						service.removeOcuOwnerInfo(activity, ocuOwner.getCurrent_user_id(), ocuOwner.getPublic_person_id());
						MXKit.getInstance().switchToMainScreen(activity);
					}

					@Override
					public void failure(MXError error) {
						super.failure(error);
					}
				});
			}
		});
		showNotifyView(true);
	}

	/**
	 * 进入一个OCU
	 */
	protected void openOCU() {
		// With no logged-in user, nothing opens and no message is shown.
		UserAccount me = MXCacheManager.getInstance().getCurrentUser();
		if (me == null) {
			return;
		}
		// The id of the user's current identity, used as the self side of the conversation lookup.
		int self_id = me.getCurrentIdentity().getId();
		if (ocuOwner == null) {
			Intent it = new Intent(activity, ContactQueryByStarActivity.class);
			activity.startActivity(it);
		} else {

			// Finds a stored conversation whose interlocutor is this public account.
			Conversation conversation = DBStoreHelper.getInstance(activity.getBaseContext())
					.queryConversationByInterlocutor(ocuOwner.getPublic_person_id(), self_id, null, false);
			final Intent intent = new Intent(activity, ConversationActivity.class);
			intent.putExtra("conversation_back", isNeedBackToRoot);
			if (conversation != null) {
				intent.putExtra("conversation_object", conversation);
				// handleUnreadMessage gets the intent before it is started. CLEAR_TOP is set only
				// in this local-hit path.
				WBSysUtils.handleUnreadMessage(activity, conversation, intent);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
			} else {
				// With no local conversation, one is requested from the server. That path marks it
				// with draft "true" and starts the chat without CLEAR_TOP, and a null result opens
				// nothing.
				new ConversationService().requestConversationByOcu(ocuOwner.getPublic_person_id(), new WBViewCallBack(activity,
						false, activity.getResources().getString(R.string.mx_warning_dialog_title), activity
								.getResources().getString(R.string.mx_warning_dialog_in_progress)) {

					@Override
					public void success(Object data) {
						Conversation conversation = (Conversation) data;
						if (conversation != null) {
							conversation.setDraft("true");
							intent.putExtra("conversation_object", conversation);
							activity.startActivity(intent);
						}
					}

					@Override
					public void failure(MXError error) {
						super.failure(error);
					}
				});
			}
		}
	}

	/**
	 * With true it sets up share, the notify switch and history; with false it hides all three.
	 */
	private void showNotifyView(boolean isSubscribe) {
		if (isSubscribe) {
			if (ResourceUtil.getConfBoolean(activity, "mx_share_ocu_card_enabled")) {
				llShareOcuCardLayout.setVisibility(View.VISIBLE);
				// TODO 暂时影藏掉分享功能。
				llShareOcuCardLayout.setVisibility(View.GONE);
				llShareOcuCardLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String avatarUrl = ocuOwner.getAvatar_url();
						String nameStr = ocuOwner.getPerson_name();
						// The card payload is a JSON string with name, avatar_url and the public
						// person id as text, wrapped as an "ocu_card" plugin message for the
						// conversation picker.
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("name", nameStr);
						jsonObject.put("avatar_url", avatarUrl);
						jsonObject.put("id", String.valueOf(ocuOwner.getPublic_person_id()));
						MXChatPluginMessge message = new MXChatPluginMessge(jsonObject.toJSONString(), "ocu_card");
						Intent appIntent = new Intent(activity, ConversationSelecterActivity.class);
						appIntent.putExtra("MXKIT_PLUGIN_MESSAGE", message);
						appIntent.putExtra("app2app_data_type", 9);
						activity.startActivity(appIntent);
					}
				});
			} else {
				llShareOcuCardLayout.setVisibility(View.GONE);
			}

			conversatin_notify_layout.setVisibility(View.VISIBLE);
			// Same history rule as in fillPersonInfo. In other cases it makes history visible and
			// binds its web link here too.
			if ("file_helper".equalsIgnoreCase(openId) || ocuOwner.getPerson_name().equals(getContext().getString(R.string.contact_detail_public_personal_infoe))) {
				historyBtn.setVisibility(View.GONE);
			} else {
				historyBtn.setVisibility(View.VISIBLE);
				historyBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						//跳转到网页界面查看历史消息
						String url = MXKit.getInstance().getKitConfiguration().getServerHost() + "/ocus/" + openId + "/messages?mxLayout=1";
						Intent intent = new Intent(activity, MXWebActivity.class);
						intent.putExtra("MXKIT_WEB_LAUNCH_URL", url);
						activity.startActivity(intent);
					}
				});
			}

			// Fills the field from the database by OCU id, as a string, and the current user id,
			// so later toggles reuse the result.
			if (ocuConversation == null) {
				int self_id = MXAPI.getInstance(activity).currentUser().getId();
				ocuConversation = DBStoreHelper.getInstance(activity).queryConversationByOcuId(String.valueOf(ocuOwner.getPublic_person_id()), self_id);
			}

			// The switch defaults to on when no conversation can be found.
			if (ocuConversation != null) {
				conversatin_notify_check.setChecked(ocuConversation.isNotify());
			} else {
				conversatin_notify_check.setChecked(true);
			}
			// The listener is attached after setChecked on a fresh screen, so setting the starting
			// state does not send anything to the server.
			conversatin_notify_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Offline toggles show a toast and return before any local or server update.
					if (!WBSysUtils.isNetworkConnected(activity)) {
						WBSysUtils.toast(activity, R.string.mx_error_no_network, Toast.LENGTH_SHORT);
						return;
					}

					// With no cached conversation, lookups go from OCU id, to interlocutor id, and
					// then to a server request.
					if (ocuConversation == null) {
						final int self_id = MXAPI.getInstance(activity).currentUser().getId();
						Conversation storedOcuConversation = DBStoreHelper.getInstance(activity)
								.queryConversationByOcuId(String.valueOf(ocuOwner.getPublic_person_id()), self_id);
						// The interlocutor lookup and the server request run only when the OCU-id
						// lookup finds nothing.
						if (storedOcuConversation == null) {
							Conversation conversation = DBStoreHelper.getInstance(activity.getBaseContext())
									.queryConversationByInterlocutor(ocuOwner.getPublic_person_id(), self_id, null, false);
							if (conversation != null) {
								switchNotify(conversation);
							} else {
								new ConversationService().requestConversationByOcu(ocuOwner.getPublic_person_id(), new WBViewCallBack(
										activity, false, activity.getResources().getString(R.string.mx_warning_dialog_title), activity
												.getResources().getString(R.string.mx_warning_dialog_in_progress)) {

									@Override
									public void success(Object data) {
										Conversation conversation = (Conversation) data;
										if (conversation != null) {
											switchNotify(conversation);
										}
									}

									@Override
									public void failure(MXError error) {
										super.failure(error);
									}
								});
							}
						}
					} else {
						switchNotify(ocuConversation);
					}
				}
			});
		} else {
			llShareOcuCardLayout.setVisibility(View.GONE);
			conversatin_notify_layout.setVisibility(View.GONE);
			historyBtn.setVisibility(View.GONE);
		}
	}

	private void fillAvatar(String url, ImageView v) {
		ImageLoader.getInstance().displayImage(url, v, MXKit.getInstance().getAvatarDisplayImageOptions());
	}

	/**
	 * Marks the activity for refresh and keeps only the first conversation passed in. It then
	 * saves the switch state locally, sets the refresh mark, updates the given object and sends
	 * the value to the server.
	 */
	private void switchNotify(Conversation conversation) {
		// 标记刷新 marked refresh
		activity.isNeedRefresh = true;
		if (activity.refreshConversation == null) {
			activity.refreshConversation = conversation;
		}

		// The switch state becomes the string "true" or "false", the form stored locally and sent
		// to the server.
		String notify = String.valueOf(conversatin_notify_check.isChecked());
		// The update object carries only the conversation id, user id and notify value, so only
		// the notify setting is written for that conversation.
		Conversation brief = new Conversation();
		brief.setConversation_id(conversation.getConversation_id());
		brief.setCurrent_user_id(conversation.getCurrent_user_id());
		brief.setNotify(notify);
		DBStoreHelper.getInstance(activity).updateConversationNotify(brief);
		MXContext.getInstance().saveConversationRefreshMark();
		// 更改本地信息
		conversation.setNotify(notify);
		// 提交服务器
		service.syncConversationNotifyToServer(notify, conversation.getConversation_id(), new WBViewCallBack(activity));

	}

	/**
	 * Asks for confirmation before unsubscribing; confirming runs the same unsubscribe-and-exit
	 * sequence as the cancel button in refreshSubscribeView.
	 */
	private void showCancelTopicDialog() {
		String deleteTip = getContext().getString(R.string.mx_delete_star_to_personal_contact);
		SpannableString content = new SpannableString(deleteTip);
		ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
		// The red span runs from 0 to the full length, so the whole warning text is red.
		content.setSpan(span, 0, deleteTip.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		WBSysUtils.showSystemDialog(getContext(), // context
				getContext().getString(R.string.mx_alert),
				getContext().getString(R.string.mx_cancel_top_ocu_tip),
				content, getContext().getString(R.string.mx_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//取消订阅
						service.syncOCUOwnerToServer(false, ocuOwner.getPublic_person_id(), new WBViewCallBack(
								activity, true, activity.getResources().getString(R.string.mx_warning_dialog_title),
								activity.getResources().getString(R.string.mx_warning_dialog_in_progress)) {

							@Override
							public void success(Object data) {
								service.removeOcuOwnerInfo(activity, ocuOwner.getCurrent_user_id(), ocuOwner.getPublic_person_id());
								MXKit.getInstance().switchToMainScreen(activity);
							}

							@Override
							public void failure(MXError error) {
								super.failure(error);
							}
						});
					}
				}, null, true);
	}
}
