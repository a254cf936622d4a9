/*
 * Shows one circle message thread in full and lets the user act on it. handleIntent reads the
 * passed MessagePO, and loadMessage then fetches the full thread by its thread id through
 * WBMessageService. On success, initPublic fills the header, like and dislike lists, group,
 * topics, link card, attachments and replies, and initMainMessage hands the body to a Plugin
 * chosen by message type. Delete, reply, share, like and option actions change the shared
 * `message` field, then re-run initPublic and refreshPlugin. handleBackKey returns the possibly
 * changed message, an operator flag and any new shares to the caller.
 */
package com.welbefen.kit.internal.circle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXDataPlugin;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.api.internal.NativeOperationInvoker;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.circle.adapter.GridAdapter;
import com.welbefen.kit.internal.circle.adapter.MessageChangeListener;
import com.welbefen.kit.internal.circle.plugin.Plugin;
import com.welbefen.kit.internal.circle.plugin.PluginAction;
import com.welbefen.kit.internal.circle.plugin.PluginAnnouce;
import com.welbefen.kit.internal.circle.plugin.PluginPoll;
import com.welbefen.kit.internal.circle.plugin.PluginTask;
import com.welbefen.kit.internal.circle.plugin.PluginText;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.circle.GraphAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.MessageAttributePO;
import com.welbefen.kit.internal.common.bean.circle.MessageItemPO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.TopicAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBNormalMessageAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBThreadStatusPO;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.internal.common.view.FlowLayout;
import com.welbefen.kit.internal.common.view.MessageReply;
import com.welbefen.kit.internal.common.view.ReplyPopupWindow;
import com.welbefen.kit.internal.common.view.SpannableTextView;
import com.welbefen.kit.internal.common.view.dialog.DeleteBottomDialog;
import com.welbefen.kit.internal.common.view.dialog.MessageOptionBottomDialog;
import com.welbefen.kit.internal.common.view.dialog.ShareBottomDialog;
import com.welbefen.kit.internal.common.view.pop.AttachClickPopMenu;
import com.welbefen.kit.internal.core.service.WBMessageService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;
import com.welbefen.kit.ui.circle.CircleManager;
import com.welbefen.kit.ui.widget.MXVariableTextView;
import com.welbefen.kit.utils.ResourceUtil;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessageDetailActivity extends BaseActivity implements MessageChangeListener {

	/**
	 * Thread being shown. It starts as the intent extra, is replaced by the server copy in
	 * loadMessage and may be replaced again in onActivityResult. Every render method reads it.
	 */
	private MessagePO message = null;

	/**
	 * Read from the cache in handleIntent. Its current identity id decides delete visibility and
	 * whether the popup shows the message as already liked or disliked.
	 */
	private UserAccount currentUserInfo = null;

	private View contentView;

	private WBMessageService service = null;

	/**
	 * Messages created by the share screen, stored in onActivityResult and handed back to the
	 * caller in handleBackKey.
	 */
	private List<MessagePO> returnShare = null;

	private TextView title_name = null;// 标题栏文本

	private ImageButton title_left_button = null;// 返回按钮

	// 控件
	private TextView delete = null;

	private ImageView avatar = null;

	private SpannableTextView name = null;

	// 所属圈子视图
	private View group_layout = null;

	private TextView group_name = null;

	private ProgressBar reply_loading_pb;

	private SpannableTextView stinky_egg_text;

	private FlowLayout topic_container;

	// 图片和图片标题
	private ImageView graph_avatar;

	private SpannableTextView graph_name;

	private View graph_attachment;

	private GridView attachement_file = null;

	// 赞, 回复和分享
	private ImageView comment_btn = null;

	private SpannableTextView like_text = null;

	private LinearLayout message_like_container = null;

	private LinearLayout message_reply_container = null;

	private MessageReply message_reply = null;

	private TextView more_reply = null;

	private ReplyPopupWindow replyPopupwindow = null;

	private LinearLayout message_like_and_reply_container = null;

	private TextView like = null;

	private LinearLayout more_container;

	private LinearLayout like_container, stinkyEggLayout;

	private LinearLayout share_container;

	private LinearLayout comment_container, more_reply_container;

	private GridAdapter attachmentAdapter = null;

	private Plugin commPlugin;

	private RelativeLayout message_content;

	private RelativeLayout plugin = null;

	private RelativeLayout message_erroring;

	private TextView message_error_text;

	private boolean isLoadMesageFail;

	/**
	 * Paging cursor for "view more" replies: the id of the first entry in the reply list, or -1
	 * when no replies are loaded.
	 */
	private int older_than = -1;

	/**
	 * Thread id used when paging replies. It stays -999 until initMessageReply sees at least one
	 * reply.
	 */
	private int threadId = -999;

	/**
	 * Stops a second reply-page request while one is running. A click sets it, and it is cleared
	 * on failure or at the end of initMessageReply.
	 */
	private boolean isRunningRequest = false;

	private ProgressBar firstloading = null;

	private View circle_like_comment_divider;

	/**
	 * Stays null while nothing has changed. Set to UPDATE or DELETE so handleBackKey can tell the
	 * caller how to refresh its list.
	 */
	private MessageOperator operator = null;

	private boolean isNotification = false;

	/**
	 * Raw intent extra, read through isConversationTopicMessage(). Only the exact string "true"
	 * counts.
	 */
	private String isConversationTopicMessage = "false";// 是否是话题消息

	private DeleteBottomDialog popMenu;

	private ShareBottomDialog sharePopMenu;

	private MessageOptionBottomDialog optionPopMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentView = LayoutInflater.from(this).inflate(R.layout.mx_message_detail, null);
		setContentView(contentView);
		service = new WBMessageService();

		// Must run before the view setup below, which reads the topic flag, and before
		// loadMessage, which reads the thread id from the intent message.
		handleIntent();

		plugin = (RelativeLayout) this.findViewById(R.id.attachment);
		firstloading = (ProgressBar) findViewById(R.id.firstloading);
		message_content = (RelativeLayout) findViewById(R.id.mx_message_content);
		message_erroring = (RelativeLayout) findViewById(R.id.mx_message_erroring);
		message_error_text = (TextView) findViewById(R.id.mx_message_error_text);

		avatar = (ImageView) this.findViewById(R.id.avatar);
		name = (SpannableTextView) this.findViewById(R.id.name);

		group_layout = this.findViewById(R.id.group_layout);
		group_name = (TextView) this.findViewById(R.id.group_name);
		topic_container = ((FlowLayout) this.findViewById(R.id.topic_container));

		graph_attachment = this.findViewById(R.id.graph_attachment);
		graph_avatar = (ImageView) graph_attachment.findViewById(R.id.avatar);
		graph_name = (SpannableTextView) graph_attachment.findViewById(R.id.name);

		attachement_file = (GridView) this.findViewById(R.id.attachement_file);
		message_reply = (MessageReply) this.findViewById(R.id.message_reply);

		created_at = (TextView) this.findViewById(R.id.created_at);
		comment_btn = (ImageView) this.findViewById(R.id.comment_btn);
		more_reply = (TextView) this.findViewById(R.id.more_reply);

		more_reply_container = (LinearLayout) this.findViewById(R.id.more_reply_container);

		reply_loading_pb = (ProgressBar) this.findViewById(R.id.reply_loading_pb);

		delete = (TextView) findViewById(R.id.mx_id_circel_delete);

		message_like_and_reply_container = (LinearLayout) this.findViewById(R.id.message_like_and_reply_container);

		like_text = (SpannableTextView) this.findViewById(R.id.like_text);
		stinky_egg_text = (SpannableTextView) this.findViewById(R.id.stinky_egg_text);

		MXVariableTextView like_image_text = (MXVariableTextView) this.findViewById(R.id.like_image_textview);
		message_reply_container = (LinearLayout) this.findViewById(R.id.message_reply_container);
		message_like_container = (LinearLayout) this.findViewById(R.id.message_like_container);
		// 没使用 避免混乱 隐藏调
		View mx_divider = findViewById(R.id.message_divider);
		// The layout's message divider is always hidden on this screen;
		// circle_like_comment_divider is used instead.
		mx_divider.setVisibility(View.GONE);

		stinkyEggLayout = (LinearLayout) this.findViewById(R.id.stinky_egg_layout);
		circle_like_comment_divider = findViewById(R.id.circle_like_comment_divider);

		title_name = (TextView) this.findViewById(R.id.title_name);

		// Topic messages never show the dislike row and use their own title. Other messages show
		// the flower icon and dislike row unless the config key turns them off; it defaults to
		// true.
		if (isConversationTopicMessage()) {
			stinkyEggLayout.setVisibility(View.GONE);
			title_name.setText(R.string.mx_conversation_topic_detail_title);
		} else {
			if (ResourceUtil.getConfBoolean(this, "circle_display_flower_egg", true)) {
				like_image_text.setCompoundDrawablesWithIntrinsicBounds(
						this.getResources().getDrawable(R.drawable.send_flowers), null, null, null);
				stinkyEggLayout.setVisibility(View.VISIBLE);
			}

			title_name.setText(R.string.mx_message_detail);
		}

		title_left_button = (ImageButton) this.findViewById(R.id.title_left_button);
		title_left_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBackKey();
			}
		});

		// Asynchronous. The header, replies and plugin are only filled in its success callback, so
		// views stay empty until the server answers.
		loadMessage();

		// 设置背景水印
		WBSysUtils.showWatermarkBackground(this.findViewById(R.id.detail_layout),
				WindowUtils.getDisplayMetrics(this).density);

		initOnCommentItemClickListener();
	}

	/**
	 * The current user is cached before the null-intent check, so initPublic can compare
	 * identities either way. A missing topic extra becomes null, which isConversationTopicMessage
	 * treats as false.
	 */
	private void handleIntent() {
		currentUserInfo = MXCacheManager.getInstance().getCurrentUser();

		if (getIntent() == null)
			return;

		message = (MessagePO) getIntent().getSerializableExtra("message");
		isConversationTopicMessage = getIntent().getStringExtra("isConversationTopicMessage");
		isNotification = getIntent().getBooleanExtra("notification", false);
	}

	/**
	 * Re-run after every change: reply added or removed, share, like or edit. Each section
	 * therefore resets its own visibility and contents rather than assuming a fresh layout.
	 */
	private void initPublic() {
		if (message == null) {
			return;
		}

		// Only the sender sees the delete link. It opens the confirmation in messageRemoved.
		if (message.getMessageItemPO().getSender_id() != currentUserInfo.getCurrentIdentity().getId()) {
			delete.setVisibility(View.GONE);
		} else {
			delete.setVisibility(View.VISIBLE);
			delete.setOnClickListener(new RelativeLayout.OnClickListener() {
				@Override
				public void onClick(View v) {
					messageRemoved(message);
				}
			});
		}

		MessageItemPO messageItem = message.getMessageItemPO();
		ArrayList<WBNormalMessageAttachmentPO> attachments = messageItem.getAttachments();
		// 点赞模块
		List<String> identityIds = null;
		// 赞数量
		Integer total_size = 0;
		// total_size counts every liker id, including people missing from the person cache.
		MessageAttributePO likeMap = message.getMessageItemPO().getLiked_by();
		if (likeMap != null) {
			total_size = likeMap.getIds().size();
			identityIds = likeMap.getIds();
		}
		int k = 0;
		boolean isAllLike = MXKit.getInstance().getKitConfiguration().isCircleShowAllLikePerson();

		StringBuffer likePerson = new StringBuffer();
		// Builds comma-separated "#users/<id>" anchors for SpannableTextView. Uncached people are
		// skipped and do not count toward k. For example, with 12 cached likers and isAllLike
		// false, 10 names are written, then the count text formatted with 12.
		if (identityIds != null && identityIds.size() > 0) {
			for (int m = 0; m < identityIds.size(); m++) {
				CachePerson person = MXPersonCacheHolder.getInstance().getCachePersonByID(this, identityIds.get(m));
				if (person == null) {
					continue;
				}
				if (k > 0) {
					likePerson.append(", ");
				}
				likePerson.append("<a href=\"#users/" + person.getPersonID() + "\">");
				likePerson.append(person.getName());
				likePerson.append("</a>");
				k++;
				if (k == 10 && !isAllLike) {
					likePerson
							.append(String.format(getString(R.string.mx_work_circle_message_item_likecount), total_size));
					break;
				}
			}
			like_text.setText(likePerson.toString());
			message_like_container.setVisibility(View.VISIBLE);
		} else {
			message_like_container.setVisibility(View.GONE);
		}

		// 点踩模块
		List<String> dislikeIdentityIds = null;
		// 踩赞数量
		Integer dis_total_size = 0;
		MessageAttributePO dislikeMap = message.getMessageItemPO().getDis_liked_by();
		if (dislikeMap != null) {
			dis_total_size = dislikeMap.getIds().size();
			dislikeIdentityIds = dislikeMap.getIds();
		}
		// k is reset so the dislike list gets its own limit of 10 names.
		k = 0;

		StringBuffer disLikePerson = new StringBuffer();
		if (dislikeIdentityIds != null && dislikeIdentityIds.size() > 0) {
			for (int m = 0; m < dislikeIdentityIds.size(); m++) {

				CachePerson person = MXPersonCacheHolder.getInstance().getCachePersonByID(this,
						dislikeIdentityIds.get(m));
				if (person == null) {
					continue;
				}

				if (k > 0) {
					disLikePerson.append(", ");
				}
				disLikePerson.append("<a href=\"#users/" + person.getPersonID() + "\">");
				disLikePerson.append(person.getName());
				disLikePerson.append("</a>");
				k++;
				if (k == 10 && !isAllLike) {
					disLikePerson.append(
							String.format(getString(R.string.mx_work_circle_message_item_likecount), dis_total_size));
					break;
				}
			}
			stinky_egg_text.setText(disLikePerson.toString());
			stinkyEggLayout.setVisibility(View.VISIBLE);
		} else {
			stinkyEggLayout.setVisibility(View.GONE);
		}

		// 分隔线，控制分隔线是否显示。
		if (!TextUtils.isEmpty(disLikePerson.toString()) && !TextUtils.isEmpty(likePerson.toString())) {
			circle_like_comment_divider.setVisibility(View.VISIBLE);
		} else {
			circle_like_comment_divider.setVisibility(View.GONE);
		}

		// 显示发布连接
		CachePerson person = MXPersonCacheHolder.getInstance().getCachePersonByID(this,
				message.getMessageItemPO().getSender_id());
		if (person != null) {
			String link = "<a href=\"#users/" + person.getPersonID() + "\">";
			String personName = person.getName();
			name.setText(link + personName + "</a>");
			name.getPaint().setFakeBoldText(true);
			WBSysUtils.initHead(person.getAvatar_url(), avatar);

			avatar.setVisibility(View.VISIBLE);
		}

		GroupPO group = null;
		// A cached group's name takes priority over the name carried inside the message.
		if (message.getGroupPO() != null) {
			group = MXCacheManager.getInstance().cachedGroups().get(String.valueOf(message.getGroupPO().getId()));
			if (group != null) {
				group_name.setText(group.getName());
			} else {
				group_name.setText(message.getGroupPO().getName());
			}
		}

		// 如果是话题消息，则不显示群名
		if (message.getGroupPO() == null) {
			group_layout.setVisibility(View.GONE);
		} else {
			if (isConversationTopicMessage()) {
				group_layout.setVisibility(View.GONE);
			} else {
				group_layout.setVisibility(View.VISIBLE);
			}
		}

		List<TopicAttachmentPO> topics = message.getThreadVO().getTopics();

		// Cleared first because initPublic runs many times; otherwise the topic chips would pile
		// up.
		topic_container.removeAllViews();
		if (topics != null && !topics.isEmpty()) {
			for (int i = 0; i < topics.size(); i++) {
				// Horizontal spacing comes from a dimension resource and vertical spacing is 5.
				// Each chip wraps its content.
				FlowLayout.LayoutParams layoutparams = new FlowLayout.LayoutParams(
						getResources().getDimensionPixelSize(R.dimen.mx_topic_horizontal_space), 5);
				layoutparams.height = LayoutParams.WRAP_CONTENT;
				layoutparams.width = LayoutParams.WRAP_CONTENT;

				final View layout = View.inflate(MessageDetailActivity.this, R.layout.mx_message_topic_item, null);
				TextView topic_btn = (TextView) layout.findViewById(R.id.topic_btn);
				final TopicAttachmentPO topic = topics.get(i);

				topic_btn.setText(topic.getName());

				topic_btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MessageDetailActivity.this, TopicsDetailActivity.class);
						intent.putExtra("topic_id", topic.getId());
						intent.putExtra("topic_name", topic.getName());
						// CLEAR_TOP reuses a TopicsDetailActivity already on the back stack
						// instead of stacking another one.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						MessageDetailActivity.this.startActivity(intent);
					}
				});

				topic_container.addView(layout, i, layoutparams);
			}
			topic_container.setVisibility(View.VISIBLE);
		} else {
			topic_container.setVisibility(View.GONE);
		}

		// 服务端图文消息
		GraphAttachmentPO graphAttachmentPO = message.getMessageItemPO().getGraphVO();
		if (graphAttachmentPO != null) {
			graph_attachment.setVisibility(View.VISIBLE);
			final String title = graphAttachmentPO.getTitle();
			final String imgUrl = graphAttachmentPO.getThumbnail_url();
			final String url = graphAttachmentPO.getUrl();
			final String app_url = graphAttachmentPO.getApp_url();

			String desc = graphAttachmentPO.getDescription();
			String sourceId = graphAttachmentPO.getSource_id();
			String sourceType = graphAttachmentPO.getSource_type();

			// The ShareLink carries every card field. It is passed to the share-link listener and
			// to the web screen as the share payload.
			final ShareLink link = new ShareLink();
			link.setTitle(title);
			link.setThumbnail(imgUrl);
			link.setUrl(url);
			link.setAppUrl(app_url);
			link.setDesc(desc);
			link.setSource_id(sourceId);
			link.setSource_type(sourceType);

			if (imgUrl != null && !"".equals(imgUrl)) {
				// Relative thumbnails are prefixed with the server host. For example, "/img/a.png"
				// becomes getServerHost() + "/img/a.png".
				if (imgUrl.startsWith("http")) {
					WBSysUtils.initHead(imgUrl, graph_avatar);
				} else {
					WBSysUtils.initHead(MXKit.getInstance().getKitConfiguration().getServerHost() + imgUrl,
							graph_avatar);
				}

				graph_avatar.setVisibility(View.VISIBLE);
			} else {
				graph_avatar.setVisibility(View.GONE);
			}
			graph_name.setText(title);

			// A card with an app_url tries, in order: the host's share-link listener (true means
			// it handled the click), UrlAppLaunchHelper, NativeOperationInvoker, and finally the
			// web URL. The group id is added as an extra parameter. If nothing applies, the card
			// stops being clickable.
			if (app_url != null && !"".equals(app_url)) {
				View.OnClickListener listener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						MXDataPlugin.MXShareLinkListener shareLinkListener = MXDataPlugin.getInstance()
								.getMXShareLinkListener();

						if (shareLinkListener != null && shareLinkListener.onLinkClicked(MessageDetailActivity.this,
								link)) {
						} else {
							NativeOperation operation = new NativeOperation();
							operation.construct(link.getAppUrl());
							Map<String, String> paramsMap = operation.getExtParamMap();
							paramsMap.put("group_id", String.valueOf(messageItem.getGroup_id()));
							if (UrlAppLaunchHelper.getInstance().launch(MessageDetailActivity.this, operation, null)) {
								// nothing need to do ,launch success
							} else if (NativeOperationInvoker.getInstance()
									.handleNativeInvoke(MessageDetailActivity.this, operation, null)) {
								// nothing need to do ,launch success
							} else {
								if (link.getUrl() != null && !"".equals(link.getUrl())) {
									Intent intent = new Intent(MessageDetailActivity.this, MXWebActivity.class);
									intent.putExtra("MXKIT_WEB_LAUNCH_URL", link.getUrl());
									intent.putExtra("MXKIT_WEB_SHARE_GRAPH", link);
									intent.putExtra("MXKIT_WEB_LAUNCH_EXT_PARAMS", operation.getExtParamForUrl());
									MessageDetailActivity.this.startActivity(intent);
								} else {
									graph_attachment.setClickable(false);
								}

							}
						}
					}
				};
				graph_attachment.setClickable(true);
				graph_attachment.setOnClickListener(listener);
				graph_name.setOnClickListener(listener);
			} else if (url != null && !"".equals(url)) {
				View.OnClickListener urlListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MessageDetailActivity.this, MXWebActivity.class);
						intent.putExtra("MXKIT_WEB_LAUNCH_URL", link.getUrl());
						intent.putExtra("MXKIT_WEB_SHARE_GRAPH", link);
						if (!WBSysUtils.isInParamWhiteList(MessageDetailActivity.this, url)) {
							intent.putExtra("MXKIT_WEB_LAUNCH_EXT_PARAMS", "group_id="
									+ String.valueOf(messageItem.getGroup_id()));
						}
						MessageDetailActivity.this.startActivity(intent);
					}
				};
				graph_attachment.setClickable(true);
				graph_attachment.setOnClickListener(urlListener);
				graph_name.setOnClickListener(urlListener);
			} else {
				graph_attachment.setClickable(false);
			}
		} else {
			graph_name.setText("");
			graph_attachment.setVisibility(View.GONE);
		}

		if (attachments == null || attachments.isEmpty()) {
			attachement_file.setVisibility(View.GONE);
		} else {
			attachement_file.setVisibility(View.VISIBLE);
			// The adapter is created once and registers this activity as its listener, so
			// attachment taps arrive in onMessageAttachClick. Later calls only swap the data and
			// refresh.
			if (attachmentAdapter == null) {
				attachmentAdapter = new GridAdapter(this);
				attachmentAdapter.updateAttachments(attachments);
				attachmentAdapter.setChangeListener(this);
				attachement_file.setAdapter(attachmentAdapter);
			}
			attachmentAdapter.updateAttachments(attachments);
			attachmentAdapter.notifyDataSetChanged();
		}

		initMessageReply();

		// 消息发布时间
		String createdTime = messageItem.getCreated_at();
		String dateTime = SystemDateUtils.iso8601ToCustomerDate(createdTime,
				getString(R.string.mx_date_format_m_d_h_m));
		created_at.setText(dateTime);

		avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WBSysUtils.viewPersonInfo(MessageDetailActivity.this, message.getMessageItemPO().getSender_id());
			}
		});

		// A new popup layout is inflated on each tap, and the like and share containers are looked
		// up again from it. Liked and disliked states compare the current identity id, as a
		// string, with the message's id lists.
		comment_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final View content = LayoutInflater.from(MessageDetailActivity.this)
						.inflate(R.layout.mx_circle_comment_popupwindow, null);
				like = (TextView) content.findViewById(R.id.like);
				more_container = (LinearLayout) content.findViewById(R.id.more_container);
				like_container = (LinearLayout) content.findViewById(R.id.like_container);
				share_container = (LinearLayout) content.findViewById(R.id.share_container);
				comment_container = (LinearLayout) content.findViewById(R.id.comment_container);

				replyPopupwindow = new ReplyPopupWindow(content, isConversationTopicMessage(),
						FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
						new CircleMessageEventListener(MessageDetailActivity.this, isConversationTopicMessage(),
								message, MessageDetailActivity.this));
				replyPopupwindow.setOutsideTouchable(true);
				replyPopupwindow.setTouchable(true);
				replyPopupwindow.setFocusable(true);

				boolean isLiked = message.getMessageItemPO().getLiked_by() != null
						&& message.getMessageItemPO().getLiked_by().getIds() != null
						&& message.getMessageItemPO().getLiked_by().getIds()
								.contains(String.valueOf(currentUserInfo.getCurrentIdentity().getId()));

				replyPopupwindow.setLike(isLiked);

				boolean isDisliked = message.getMessageItemPO().getDis_liked_by() != null
						&& message.getMessageItemPO().getDis_liked_by().getIds() != null
						&& message.getMessageItemPO().getDis_liked_by().getIds()
								.contains(String.valueOf(currentUserInfo.getCurrentIdentity().getId()));

				replyPopupwindow.setDislike(isDisliked);

				replyPopupwindow.init();
				// Measured with UNSPECIFIED specs to get the popup's natural size before it is
				// shown.
				content.measure(
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				int height = content.getMeasuredHeight();
				int width = content.getMeasuredWidth();
				// Places the popup left of the button by its width plus padding. If it is taller
				// than the button it is centred on it. For example, with popup 120 and button 40,
				// yoff = -120 + 40 = -80, so it spans from 40 above the button's top to 40 below
				// its bottom.
				int contentWidth = width
						+ (int) getResources().getDimension(R.dimen.mx_reply_popupwindow_padding);
				int yoff = 0;
				if (height > view.getHeight()) {
					yoff = -height + (height - view.getHeight()) / 2;
				} else {
					yoff = -view.getHeight() / 2;
				}
				replyPopupwindow.showAsDropDown(view, -contentWidth, yoff);
				replyPopupwindow.update();
			}
		});

		comment_btn.setVisibility(View.VISIBLE);
		// 如果所在群组锁定了回复，并且当前用户可以发表回复时才显示回复按钮
		if (message.getGroupPO() != null) {
			group = MXCacheManager.getInstance().cachedGroups().get(String.valueOf(message.getGroupPO().getId()));
			if (group != null) {

				if (group.isLimit_post_reply()) {
					String currentUserId = Integer
							.toString(MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId());
					if (group.getCan_post_user_ids().contains(currentUserId)) {
						comment_btn.setVisibility(View.VISIBLE);
					} else {
						comment_btn.setVisibility(View.GONE);
					}
				} else {
					comment_btn.setVisibility(View.VISIBLE);
				}
			}
		}

	}

	/**
	 * Re-run after each reply page loads or a reply changes, so it also resets the cursor and the
	 * request guard.
	 */
	private void initMessageReply() {

		ArrayList<MessagePO> replyList = message.getReplyList();

		// The thread's updates count is treated as the original post plus its replies. For
		// example, updates = 5 means 4 replies.
		int replyCount = message.getThreadVO().getStats().getUpdates() - 1;

		if (replyCount == 0) {
			message_reply_container.setVisibility(View.GONE);
			older_than = -1;
			more_reply_container.setVisibility(View.GONE);
			// 没有回复时，有赞或踩仍显示赞和回复区域
			message_like_and_reply_container.setVisibility(View.GONE);
			if (message_like_container.getVisibility() == View.VISIBLE || stinkyEggLayout.getVisibility() == View.VISIBLE) {
				message_like_and_reply_container.setVisibility(View.VISIBLE);
			}

		} else {
			message_reply_container.setVisibility(View.VISIBLE);
			message_like_and_reply_container.setVisibility(View.VISIBLE);
			this.threadId = message.getMessageItemPO().getThread_id();
			if (replyList != null && !replyList.isEmpty()) {
				// Older pages are inserted at the front of the list, so index 0 is the oldest
				// loaded reply and serves as the cursor.
				this.older_than = message.getReplyList().get(0).getMessageItemPO().getId();
			} else {
				this.older_than = -1;
			}

			message_reply.init(message, isConversationTopicMessage(), replyList, MessageDetailActivity.this);

			int items = (replyList == null || replyList.isEmpty()) ? 0 : replyList.size();

			// "View more" appears only when the server reports more replies than are loaded and
			// the config flag is true. For example, 4 replies with 2 loaded shows a remaining
			// count of 2.
			if (replyCount > items) {
				boolean isAllComments = ResourceUtil.getConfBoolean(MessageDetailActivity.this,
						"mx_disable_circle_show_all_reply", false);
				if (isAllComments) {
					more_reply_container.setVisibility(View.VISIBLE);
					more_reply
							.setText(String.format(getString(R.string.mx_view_more_reply), replyCount - items));
					more_reply.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (isRunningRequest) {
								return;
							}

							isRunningRequest = true;
							reply_loading_pb.setVisibility(View.VISIBLE);
							boolean boolValue = ResourceUtil.getConfBoolean(MessageDetailActivity.this,
									"mx_disable_circle_show_all_reply", false);
							WBMessageService service = new WBMessageService();
							// Fetches replies older than the cursor. Results are inserted at the
							// front in their received order, then initMessageReply recomputes the
							// cursor and clears the guard.
							service.getReplyList(MessageDetailActivity.this.threadId, older_than,
									boolValue, new WBViewCallBack(MessageDetailActivity.this) {
										@Override
										public void success(Object data) {
											reply_loading_pb.setVisibility(View.GONE);
											ArrayList<MessagePO> result = (ArrayList<MessagePO>) data;
											if (message.getReplyList() == null) {
												message.setReplyList(new ArrayList<MessagePO>());
											}
											int i = 0;
											for (MessagePO po : result) {
												message.getReplyList().add(i, po);
												i++;
											}

											initMessageReply();
										}

										@Override
										public void failure(MXError error) {
											reply_loading_pb.setVisibility(View.GONE);
											isRunningRequest = false;
											super.failure(error);
										}

									});
						}
					});
				}
			} else {
				more_reply_container.setVisibility(View.GONE);
			}
		}
		isRunningRequest = false;
	}

	private TextView created_at;

	/**
	 * Requires `message` to be set by handleIntent, because its thread id drives the request. The
	 * spinner is shown after the call is issued and hidden by either callback.
	 */
	private void loadMessage() {
		MXLog.e("===消息详情==", "==loadMessage==");

		int thread_id = message.getMessageItemPO().getThread_id();
		WBViewCallBack callBack = new WBViewCallBack(this) {

			@Override
			public void success(Object data) {
				firstloading.setVisibility(View.GONE);
				// A null result leaves the screen unfilled. Otherwise the server copy replaces the
				// intent message before rendering.
				if (data == null) {
					return;
				}

				message = (MessagePO) data;
				MXLog.e("===消息详情==", "==success==");
				initPublic();

				MessageDetailActivity.this.initMainMessage();
			}

			@Override
			public void failure(MXError error) {
				firstloading.setVisibility(View.GONE);
				MXLog.e("===消息详情==", "==error==" + error.getMessage());
				super.failure(error);
			}

		};

		// The same config flag is passed here and to reply paging.
		boolean isAllReply = ResourceUtil.getConfBoolean(this, "mx_disable_circle_show_all_reply", false);
		service.loadMessage(thread_id, isNotification, isAllReply, callBack);
		firstloading.setVisibility(View.VISIBLE);

	}

	/**
	 * The plugin is built once per activity, from the type of the first loaded message. Later
	 * refreshes reuse it and only call initPlugin.
	 */
	private void initMainMessage() {

		if (this.commPlugin == null) {
			switch (this.message.getType()) {
			case MESSAGE_TYPE_TEXT:
				commPlugin = new PluginText(this, this, true);
				break;
			case MESSAGE_TYPE_ACTIVITY:
				commPlugin = new PluginAction(this, this);
				break;
			case MESSAGE_TYPE_POLL:
				commPlugin = new PluginPoll(this, this);
				break;
			case MESSAGE_TYPE_TASK:
				commPlugin = new PluginTask(this, false, this);
				break;
			case MESSAGE_TYPE_ANNOUCEMENT:
				commPlugin = new PluginAnnouce(this, this, false);
				break;
			// Unknown types fall back to the text plugin.
			default:
				commPlugin = new PluginText(this, this, true);
			}
			// Inserts the plugin's views into the attachment container inside contentView.
			commPlugin.injectPlugin(contentView, plugin);
		}

		refreshPlugin();
	}

	/**
	 * Runs the state check before initPlugin, so the plugin already sees the task's can_modify
	 * flag cleared.
	 */
	private void refreshPlugin() {
		if (message.getMessageItemPO().getState() == 1) {
			/*
			 * state 为 1 时不显示评论、回复和删除入口
			 */
			comment_btn.setVisibility(View.GONE);
			delete.setVisibility(View.GONE);
			message_like_and_reply_container.setVisibility(View.GONE);
			// 任务也不可再修改
			if (message.getMessageItemPO() != null && message.getMessageItemPO().getTaskVO() != null)
				message.getMessageItemPO().getTaskVO().setCan_modify(false);
		}

		// The second argument is true only for third-party messages.
		commPlugin.initPlugin(message, message.getType() == MessageType.MESSAGE_TYPE_THIRDPART ? true : false);
	}

	/**
	 * Called back by plugins and the attachment adapter after they change the message in place.
	 * The screen is redrawn and the caller is told to refresh.
	 */
	@Override
	public void messageDataChange(Object data) {
		initPublic();
		refreshPlugin();
		operator = MessageOperator.UPDATE;

	}

	/**
	 * Shows a confirmation dialog first. Only after confirmation is the message deleted by its
	 * item id, with a progress dialog. On success the screen closes with operator DELETE.
	 */
	@Override
	public void messageRemoved(final MessagePO message) {
		popMenu = new DeleteBottomDialog(this);
		popMenu.setDataChangedListener(new DeleteBottomDialog.DataChangedListener() {
			@Override
			public void updateDataAfterChange() {
				service.deleteMessage(message.getMessageItemPO().getId(), new WBViewCallBack(MessageDetailActivity.this, true,
						getResources().getString(R.string.mx_warning_dialog_title),
						getResources().getString(R.string.mx_warning_dialog_in_progress)) {
					@Override
					public void success(Object data) {
						operator = MessageOperator.DELETE;
						// 删除成功
						handleBackKey();
					}

					@Override
					public void failure(MXError error) {
						super.failure(error);
					}
				});
			}
		});
		if (!popMenu.isShowing()) {
			popMenu.show();
		}
	}

	/**
	 * Deletes a single reply after confirmation. On success the reply is dropped from the list and
	 * updates is lowered but kept at zero or above (for example, 1 becomes 0), so the reply count
	 * stays consistent.
	 */
	@Override
	public void messageReplyRemoved(final MessagePO message, final MessagePO reply) {
		popMenu = new DeleteBottomDialog(this);
		popMenu.setTitle(R.string.mx_work_circle_delete_message_reply);
		popMenu.setDataChangedListener(new DeleteBottomDialog.DataChangedListener() {
			@Override
			public void updateDataAfterChange() {
				service.deleteMessage(reply.getMessageItemPO().getId(), new WBViewCallBack(MessageDetailActivity.this, true,
						getResources().getString(R.string.mx_warning_dialog_title),
						getResources().getString(R.string.mx_warning_dialog_in_progress)) {
					@Override
					public void success(Object data) {
						message.getReplyList().remove(reply);

						WBThreadStatusPO statusPO = message.getThreadVO().getStats();
						int num = statusPO.getUpdates() - 1;
						if (num >= 0) {
							statusPO.setUpdates(num);
						} else {
							statusPO.setUpdates(0);
						}
						initPublic();
						refreshPlugin();
						operator = MessageOperator.UPDATE;
					}

					@Override
					public void failure(MXError error) {
						super.failure(error);
					}
				});
			}
		});
		if (!popMenu.isShowing()) {
			popMenu.show();
		}
	}

	/**
	 * Always returns RESULT_OK with the current message and share list, either of which may be
	 * null. operator is added only when something changed.
	 */
	private void handleBackKey() {
		Intent result = new Intent();

		if (operator != null) {
			result.putExtra("operator", operator);
		}
		result.putExtra("message", message);
		result.putExtra("share", (Serializable) returnShare);
		setResult(Activity.RESULT_OK, result);

		MessageDetailActivity.this.finish();

	}

	/**
	 * Back is handled here, so the result intent is set before finish. super is not called for it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBackKey();

			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * A null data intent skips all handling, including the super call. Errors while reading extras
	 * or updating the message are logged and swallowed, so the screen stays open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data == null) {
			return;
		}

		try {
			// A reply raises updates by exactly one, whatever the returned list size, and the
			// returned replies are appended to the end of the list.
			if (requestCode == Constant.MESSAGE_REPLY_UPDATE && resultCode == Activity.RESULT_OK) {
				operator = MessageOperator.UPDATE;
				ArrayList<MessagePO> list = (ArrayList<MessagePO>) data.getSerializableExtra("reply");

				int num = message.getThreadVO().getStats().getUpdates();
				message.getThreadVO().getStats().setUpdates(num + 1);

				if (message.getReplyList() == null) {
					message.setReplyList(new ArrayList<MessagePO>());
				}

				message.getReplyList().addAll(list);

				initPublic();
				refreshPlugin();
			} else if (requestCode == Constant.MESSAGE_SHARE && resultCode == Activity.RESULT_OK) {
				returnShare = (ArrayList<MessagePO>) data.getSerializableExtra("share");

				if (returnShare != null && returnShare.size() > 0) {
					WBThreadStatusPO statusPO = message.getThreadVO().getStats();
					statusPO.setShares(statusPO.getShares() + returnShare.size());
					initPublic();
					refreshPlugin();
				}
			} else if (requestCode == Constant.MESSAGE_IF_UPDATE && resultCode == Activity.RESULT_OK) {
				// The edited message from the returned intent replaces the current one. Redrawing
				// happens only when that message is present.
				operator = MessageOperator.UPDATE;
				message = (MessagePO) data.getSerializableExtra("message");
				if (message != null) {
					initPublic();
					refreshPlugin();
				}

			}
		} catch (Exception e) {
			MXLog.e("mx_app_warning", e);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {

		// Item 0 of group 0 copies the long-pressed SpannableTextView's link plain text to the
		// clipboard. Item 1 passes reply deletion to the CircleManager listener, if one is set.
		if (aItem.getGroupId() == 0 && aItem.getItemId() == 0) {
			ContextMenuInfo info = aItem.getMenuInfo();
			SpannableTextView targetView = ((SpannableTextView.SpannableTextViewContextMenuInfo) info).targetView;
			String plain = targetView.getLinkPlainText();
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(plain);
			WBSysUtils.toast(this, getString(R.string.mx_toast_have_copy_to_clipboard), Toast.LENGTH_SHORT);
		} else if (aItem.getGroupId() == 0 && aItem.getItemId() == 1) {

			CircleManager.ReplyMessageDeleteListener listener = MXUIEngine.getInstance().getCircleManager().getReplyMessageDeleteListener();

			if (listener != null) {
				listener.onDelete();
			}

		}
		return false;
	}

	@Override
	public void onScrollTo(MessagePO message) {
		// Does nothing on this screen.
		return;

	}

	/**
	 * Opens the share dialog. CircleShareSender does the sending for the given message.
	 */
	@Override
	public void messageShare(MessagePO message) {
		sharePopMenu = new ShareBottomDialog(this);
		sharePopMenu.setShareDataListener(new CircleShareSender(this,message));
		if (!sharePopMenu.isShowing()) {
			sharePopMenu.show();
		}
	}

	/**
	 * The options dialog receives the same kind of event listener that the reply popup uses.
	 */
	@Override
	public void messageMoreOption(MessagePO message) {
		optionPopMenu = new MessageOptionBottomDialog(this, message,new CircleMessageEventListener(this,isConversationTopicMessage(),message,this));
		if (!optionPopMenu.isShowing()) {
			optionPopMenu.show();
		}
	}

	/**
	 * Shows the attachment's action menu at the bottom of the screen, raised by the soft-button
	 * bar height.
	 */
	@Override
	public void onMessageAttachClick(WBNormalMessageAttachmentPO attach, int type, int icon_res) {
		AttachClickPopMenu popMenu = new AttachClickPopMenu(this, attach, type,icon_res);
		if (!popMenu.isShowing()) {
			popMenu.showAtLocation((View) this.findViewById(R.id.detail_layout), Gravity.BOTTOM, 0, WBSysUtils.getSoftButtonsBarSizePort(this));// 设置layout在PopupWindow中显示的位置
		}
	}

	private View.OnClickListener onCommentItemClickListener;

	/**
	 * Built once in onCreate. It dispatches on the tapped view's id, which is compared with the
	 * quick-comment string resource ids and with the more container's layout id.
	 */
	private void initOnCommentItemClickListener() {
		onCommentItemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int popID = v.getId();

				if (popID == R.string.circle_quick_comment_id_like) {
					WBSysUtils.like(MessageDetailActivity.this,message,MessageDetailActivity.this);
					if (replyPopupwindow != null) {
						replyPopupwindow.dismiss();
					}

				}

				else if (popID == R.string.circle_quick_comment_id_reply)// 评论
				{
					// The reply screen is started for MESSAGE_REPLY_UPDATE, so its result comes
					// back through onActivityResult's reply branch.
					Intent i = new Intent(MessageDetailActivity.this, MessageReplyActivity.class);
					i.putExtra("replied_to_id", String.valueOf(message.getMessageItemPO().getId()));
					i.putExtra("send_group_key", message.getGroupPO());
					i.putExtra("isConversationTopic", isConversationTopicMessage);
					MessageDetailActivity.this.startActivityForResult(i, Constant.MESSAGE_REPLY_UPDATE);
					if (replyPopupwindow != null) {
						replyPopupwindow.dismiss();
					}
				} else if (popID == R.string.circle_quick_comment_id_share)// 分享
				{
					messageShare(message);
					if (replyPopupwindow != null) {
						replyPopupwindow.dismiss();
					}
				} else if (popID == R.id.more_container)// 更多菜单
				{
					if (replyPopupwindow != null) {
						replyPopupwindow.dismiss();
					}
					messageMoreOption(message);
				}
			}

		};
	}

	/**
	 * Null, empty or any value other than the exact "true" (for example "TRUE") counts as a normal
	 * message.
	 */
	private boolean isConversationTopicMessage() {
		if (TextUtils.isEmpty(isConversationTopicMessage)) {
			return false;
		}
		if ("true".equals(isConversationTopicMessage)) {
			return true;
		}
		return false;
	}
}
