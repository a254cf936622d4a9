/*
 * Binds one circle message (`MessagePO`) to an inflated row layout and handles taps on that row.
 * The constructor inflates `mx_message_type_item`, caches its child views and calls `init` to
 * attach click listeners. `initBase` must then be called for each message: it fills in the sender,
 * group, topics, link preview, attachments, likes, dislikes, replies, time, delete and comment
 * controls, and the error panel. It also stores the message, `threadId`, `older_than` and
 * `isRunningRequest` in fields. The shared `listener` reads those fields later, when the user taps
 * the avatar, "more replies" or the comment button.
 */
package com.welbefen.kit.internal.circle.adapter.vh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.MXDataPlugin;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.api.internal.NativeOperationInvoker;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.Constant;
import com.welbefen.kit.internal.circle.CircleMessageEventListener;
import com.welbefen.kit.internal.circle.TopicsDetailActivity;
import com.welbefen.kit.internal.circle.adapter.GridAdapter;
import com.welbefen.kit.internal.circle.adapter.MessageChangeListener;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.circle.GraphAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.MessageAttributePO;
import com.welbefen.kit.internal.common.bean.circle.MessageItemPO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.TopicAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBNormalMessageAttachmentPO;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.FlowLayout;
import com.welbefen.kit.internal.common.view.MessageReply;
import com.welbefen.kit.internal.common.view.ReplyPopupWindow;
import com.welbefen.kit.internal.common.view.SpannableTextView;
import com.welbefen.kit.internal.core.service.WBMessageService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;
import com.welbefen.kit.ui.widget.FontStyle;
import com.welbefen.kit.ui.widget.MXVariableTextView;
import com.welbefen.kit.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

class ViewHolderBase {

    /**
     * Sentinel value until the constructor or `initBase` stores the current identity's ID. It is
     * compared with the sender ID and, as a string, searched for in the like and dislike ID lists.
     */
    private int currentUserID = -999;
    private MessageChangeListener changeListener;
    private Context mContext;
    private MessagePO message;

    private TextView like = null;
    private View news_mark = null;
    private View message_divider = null;
    private ReplyPopupWindow replyPopupwindow = null;

    /**
     * Paging state for "view more replies": `threadId` names the thread and `older_than` is the ID
     * of the oldest loaded reply. A value of -1 in `older_than` means there is no reply to page
     * back from.
     */
    private int threadId = -999;
    private int older_than = -1;

    /**
     * Root of the inflated row; it is protected so that code outside this class's own methods can
     * add to or return the row.
     */
    protected View currentView;

    private RelativeLayout message_content;
    private RelativeLayout message_erroring;
    private TextView message_error_text;

    /**
     * Container for the attachment area. The code shown here only looks it up and never fills it.
     */
    protected RelativeLayout plugin; // 附件

    private ImageView avatar; // 头像
    private SpannableTextView tvname;// 姓名
    private LinearLayout group_layout;
    private TextView group_name;// 组名
    private FlowLayout topic_container;
    private View graph_attachment;
    private ImageView graph_avatar;
    private SpannableTextView graph_name;// 链接标题
    private GridView attachment;

    private MessageReply message_reply; // 回复信息
    private TextView created_at;// 时间
    private ImageView comment_btn;// 评论按钮

    private LinearLayout more_reply_container; // 查看更多的回复container
    private TextView more_reply; // 查看更多回复
    private ProgressBar reply_loading_pb;

    private TextView delete; // 删除

    private LinearLayout message_like_and_reply_container; // 点赞和回复消息容器
    private SpannableTextView like_text;// 点赞
    private LinearLayout message_reply_container; // 回复消息容器
    private LinearLayout message_like_container; // 点赞消息container
    private View circle_like_comment_divider;
    /**
     * Final because they are assigned once in the constructor; they hold the dislike section, just
     * as `message_like_container` and `like_text` hold the like section.
     */
    private final LinearLayout stinky_egg_layout;
    private final SpannableTextView tinky_egg_text;
    /**
     * Returns the extra horizontal shift, in pixels, for the reply popup when the user's font
     * setting differs from the base size. It is 0 with no current user, positive for larger
     * settings and negative for smaller ones.
     */
    protected int getFontOffset() {
        UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
        // Without a current user there is no font preference to read, so the popup keeps its
        // default position.
        if (currentUser == null) {
            return 0;
        }
        FontStyle fontSizeByUser = MXPreferenceEngine.getInstance(mContext).getFontSize(
                currentUser.getAccount_id());
        float currentFontSize = Constant.FontSize.textSizeBase;
        // Maps the stored `FontStyle` to its size constant; any unlisted value falls back to the
        // base size, which gives an offset of 0.
        switch (fontSizeByUser) {
        case Small:
            currentFontSize = Constant.FontSize.textSizeSmall;
            break;
        case Base:
            currentFontSize = Constant.FontSize.textSizeBase;
            break;
        case Larger:
            currentFontSize = Constant.FontSize.textSizeLarger;
            break;
        case Largest:
            currentFontSize = Constant.FontSize.textSizeLargest;
            break;
        case Big:
            currentFontSize = Constant.FontSize.textSizeBig;
            break;
        case BigX:
            currentFontSize = Constant.FontSize.textSizeBigX;
            break;
        default:
            currentFontSize = Constant.FontSize.textSizeBase;
            break;
        }
        float defaultTextSize = mContext.getResources().getDimension(
                R.dimen.mx_circle_item_reply_popup_text_size);
        // The popup text dimension is truncated to whole pixels before scaling.
        int offset = (int) defaultTextSize;

        // The relative size change is scaled by the popup text size and by 7. For example, with a
        // 14 px dimension and a setting 1.25 times the base, 7 * (14 * 0.25) = 24.5, which casts
        // to 24.
        return (int) (7 * ((offset * (currentFontSize / Constant.FontSize.textSizeBase - 1))));
    }

    /**
     * Fills every part of the row from `message`, reading the current user, the group cache and
     * the person cache. If the user, identity, message, item or delete view is missing, it returns
     * early and leaves the views as earlier calls set them.
     */
    public void initBase(MessagePO message) {
        UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
        if (currentUser == null) {
            return;
        }
        if (currentUser.getCurrentIdentity() == null) {
            return;
        }
        // Refreshed on every bind, so a change of identity after construction is reflected in the
        // delete, like and comment checks.
        currentUserID = currentUser.getCurrentIdentity().getId();
        this.message = message;
        // Here the field already holds the new message (possibly null), which the click listeners
        // will use even though the views are not updated.
        if (this.message == null || this.message.getMessageItemPO() == null || delete == null) {
            return;
        }
        // Only the sender sees the delete control. If the message has no group, or its group is
        // not in the cache, the control's visibility is left as it was.
        if (currentUserID == this.message.getMessageItemPO().getSender_id()) {
            // 根据组的设置情况,决定是否现实删除按钮
            if (this.message.getGroupPO() != null) {
                // Groups are cached under the decimal string of their ID, so the lookup key is
                // built with `String.valueOf`.
                GroupPO groupPO = MXCacheManager.getInstance().cachedGroups()
                        .get(String.valueOf(this.message.getGroupPO().getId()));

                if (groupPO != null) {
                    // 如果限制讨论,只有在可发讨论的人可以删除讨论
                    if (groupPO.isLimit_post_reply()) {
                        // This local shadows the int field and holds the same identity ID as text,
                        // for the substring test below.
                        String currentUserID = Integer.toString(MXCacheManager.getInstance()
                                .getCurrentUser().getCurrentIdentity().getId());
                        // `String.valueOf` turns the allowed-poster value into text (the string
                        // "null" if it is null), and membership is then decided with `contains` on
                        // that text.
                        String canPostReplyUserIDsString = String.valueOf(groupPO.getCan_post_user_ids());
                        // 获取可以回复的用户的id
                        if (canPostReplyUserIDsString.contains(currentUserID)) {
                            delete.setVisibility(View.VISIBLE);
                        } else {
                            // 用INVISIBLE而不是GONE,保持删除按钮的位置不变
                            delete.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        delete.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            // For other users' messages the control is removed entirely, unlike the INVISIBLE case
            // above that keeps its space.
            delete.setVisibility(View.GONE);
        }

        // 点赞
        MessageItemPO messageItemPO = this.message.getMessageItemPO();

        MessageAttributePO liked_by = messageItemPO.getLiked_by();

        // The total counts every liker ID, including IDs the person cache cannot resolve. That is
        // why the "more" count can exceed the number of names shown.
        int likeCount = (liked_by == null || liked_by.getIds() == null) ? 0 : liked_by.getIds().size();

        StringBuffer likeUserStringBuffer = null;
        List<String> likeResult = null;

        likeResult = liked_by == null ? null : liked_by.getIds();
        likeUserStringBuffer = new StringBuffer();

        boolean isDisplayFullLikedUserList = MXKit.getInstance().getKitConfiguration()
                .isCircleShowAllLikePerson();
        // The buffer ends up empty, though it is not null, when no like IDs exist or none resolve;
        // the divider check further down relies on that.
        if (likeResult != null && likeResult.size() > 0) {
            int count = 0;
            for (int i = 0; i < likeResult.size(); i++) {
                CachePerson cachePerson = MXPersonCacheHolder.getInstance().getCachePersonByID(
                        mContext, likeResult.get(i));
                // IDs without a cached person are skipped and do not count toward the 10-name
                // limit, and no separator is added for them.
                if (cachePerson != null) {
                    if (count > 0) {
                        likeUserStringBuffer.append("，");
                    }
                    // Each name is wrapped in an anchor with an `href` of `#users/<personID>`, for
                    // `SpannableTextView` to render as a link.
                    likeUserStringBuffer.append("<a href=\"#users/" + cachePerson.getPersonID()
                            + "\">");
                    likeUserStringBuffer.append(cachePerson.getName());
                    likeUserStringBuffer.append("</a>");
                    count++;
                    // When the full list is not enabled, the loop stops at the tenth resolved name
                    // and appends the total. For example, 15 likers give ten names followed by the
                    // formatted count 15.
                    if (count == 10 && !isDisplayFullLikedUserList) {
                        likeUserStringBuffer.append(String
                                .format(mContext.getString(R.string.mx_work_circle_message_item_likecount),
                                        likeCount));
                        break;

                    }
                }
            }
            // The like row is shown whenever any IDs exist, even if none resolved and the text is
            // empty.
            like_text.setText(likeUserStringBuffer.toString());
            message_like_container.setVisibility(View.VISIBLE);
        } else {
            message_like_container.setVisibility(View.GONE);
        }

        // 踩一下
        MessageAttributePO dis_liked_by = messageItemPO.getDis_liked_by();
        StringBuffer dislikeUserBuffer = new StringBuffer();
        List<String> dislikeResult = null;
        if (dis_liked_by != null) {
            // Total dislike count, used in the same "after ten names" suffix as the likes, with
            // the same shared format string.
            int dislikeCount = dis_liked_by.getIds().size();

            dislikeResult = dis_liked_by.getIds();
            boolean isDisplayFullDisLikedUserList = MXKit.getInstance().getKitConfiguration()
                    .isCircleShowAllDisLikePerson();
            if (dislikeResult != null && dislikeResult.size() > 0) {
                int count = 0;
                for (int i = 0; i < dislikeResult.size(); i++) {
                    CachePerson cachePerson = MXPersonCacheHolder.getInstance().getCachePersonByID(
                            mContext, dislikeResult.get(i));
                    if (cachePerson != null) {
                        if (count > 0) {
                            dislikeUserBuffer.append("，");
                        }
                        dislikeUserBuffer.append("<a href=\"#users/" + cachePerson.getPersonID()
                                + "\">");
                        dislikeUserBuffer.append(cachePerson.getName());
                        dislikeUserBuffer.append("</a>");
                        count++;
                        // The cap mirrors the like list: ten resolved names, unless the full
                        // dislike list is enabled in the kit configuration.
                        if (count == 10 && !isDisplayFullDisLikedUserList) {
                            dislikeUserBuffer.append(String
                                    .format(mContext.getString(R.string.mx_work_circle_message_item_likecount),
                                            dislikeCount));
                            break;
                        }
                    }
                }
                tinky_egg_text.setText(dislikeUserBuffer.toString());
                stinky_egg_layout.setVisibility(View.VISIBLE);
            } else {
                stinky_egg_layout.setVisibility(View.GONE);
            }
        } else {
            stinky_egg_layout.setVisibility(View.GONE);
        }

        // 控制点赞和踩一下之间的分隔线
        if (!TextUtils.isEmpty(likeUserStringBuffer) && !TextUtils.isEmpty(dislikeUserBuffer)) {
            circle_like_comment_divider.setVisibility(View.VISIBLE);
        } else {
            circle_like_comment_divider.setVisibility(View.GONE);
        }

        // 初始发信人的组件
        CachePerson cachePerson = MXPersonCacheHolder.getInstance().getCachePersonByID(mContext,
                this.message.getMessageItemPO().getSender_id());

        // An unknown sender gets an empty name and a null avatar URL, so the default head image
        // replaces any previous avatar.
        if (cachePerson != null) {
            String avatar_url = cachePerson.getAvatar_url();
            String url = "<a href=\"#users/" + cachePerson.getPersonID() + "\">";
            String name = cachePerson.getName();
            String result = url + name + "</a>";
            tvname.setText(result);// 姓名

            WBSysUtils.initHead(avatar_url, avatar);
        } else {
            tvname.setText("");
            WBSysUtils.initHead(null, avatar);
        }
        // 按组名分组
        if (this.message.getGroupPO() != null) {

            // The cached group's name is preferred, and the name embedded in the message is the
            // fallback when the group is not cached.
            GroupPO groupPO = MXCacheManager.getInstance().cachedGroups()
                    .get(String.valueOf(this.message.getGroupPO().getId()));
            if (groupPO != null) {
                group_name.setText(groupPO.getName());// 组名
            } else {
                group_name.setText(this.message.getGroupPO().getName());
            }
        }

        // The group label is hidden when there is no group, when the group says not to show its
        // name, when single-circle mode is configured, or when `isConversationTopicMessages`
        // returns true.
        if (this.message.getGroupPO() == null || !this.message.getGroupPO().isShowGroupName()
                || ResourceUtil.getConfBoolean(mContext, "mx_show_single_circle", false)) {
            group_layout.setVisibility(View.GONE);
        } else {
            if (isConversationTopicMessages()) {
                group_layout.setVisibility(View.GONE);
            } else {
                group_layout.setVisibility(View.VISIBLE);
            }
        }
        avatar.setVisibility(View.VISIBLE);

        // 主题
        List<TopicAttachmentPO> topicArr = this.message.getThreadVO().getTopics();
        // Topic chips are rebuilt on every bind, so clearing first stops chips from an earlier
        // message from accumulating.
        topic_container.removeAllViews();
        if (topicArr != null && !topicArr.isEmpty()) {
            for (int i = 0; i < topicArr.size(); i++) {
                FlowLayout.LayoutParams params;
                int space = mContext.getResources().getDimensionPixelSize(
                        R.dimen.mx_topic_horizontal_space);
                int padding = 5;
                // Each chip gets layout params built from the topic spacing dimension and 5, with
                // both width and height set to wrap their content.
                params = new FlowLayout.LayoutParams(space, padding);
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;

                // Inflated without a parent; `addView` below attaches the chip at index `i`, so
                // chips keep the list order.
                View topicView = View.inflate(mContext, R.layout.mx_message_topic_item, null);
                TextView topic_tv = (TextView) topicView.findViewById(R.id.topic_btn);
                final TopicAttachmentPO topic = topicArr.get(i);
                topic_tv.setText(topic.getName());
                topic_tv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Opens the topic detail screen with the topic's ID and name. The cast
                        // means `mContext` must be an `Activity` for the tap to work.
                        Intent topicsDetailIntent = new Intent(mContext, TopicsDetailActivity.class);
                        topicsDetailIntent.putExtra("topic_id", topic.getId());
                        topicsDetailIntent.putExtra("topic_name", topic.getName());
                        topicsDetailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        ((Activity) mContext).startActivity(topicsDetailIntent);

                    }
                });
                topic_container.addView(topicView, i, params);
            }
            topic_container.setVisibility(View.VISIBLE);
        } else {
            topic_container.setVisibility(View.GONE);
        }

        // A link preview is drawn when the item has graph data; the tap behaviour depends on
        // whether `app_url`, `url` or neither is present.
        GraphAttachmentPO graphVO = this.message.getMessageItemPO().getGraphVO();
        if (graphVO != null) {
            graph_attachment.setVisibility(View.VISIBLE);// 链接列表
            String title = graphVO.getTitle();
            final String thumbnail_url = graphVO.getThumbnail_url();
            final String url = graphVO.getUrl();
            final String app_url = graphVO.getApp_url();
            final String desc = graphVO.getDescription();
            final String source_id = graphVO.getSource_id();
            final String source_type = graphVO.getSource_type();

            // The preview fields are copied into a `ShareLink`, which is handed to the share
            // listener and to the web screen.
            final ShareLink link = new ShareLink();

            link.setTitle(title);
            link.setThumbnail(thumbnail_url);
            link.setUrl(url);
            link.setAppUrl(app_url);
            link.setDesc(desc);
            link.setSource_id(source_id);
            link.setSource_type(source_type);

            if (thumbnail_url != null && !"".equals(thumbnail_url)) {
                // Thumbnails starting with "http" are used as they are. Anything else is treated
                // as relative to the configured server host, so "/img/a.png" becomes host +
                // "/img/a.png".
                if (thumbnail_url.startsWith("http")) {
                    WBSysUtils.initShareLinkHead(thumbnail_url, graph_avatar);
                } else {
                    MXKit kit = MXKit.getInstance();
                    StringBuilder sb = new StringBuilder();
                    sb.append(kit.getKitConfiguration().getServerHost());
                    sb.append(thumbnail_url);
                    WBSysUtils.initShareLinkHead(sb.toString(), graph_avatar);
                }
                graph_avatar.setVisibility(View.VISIBLE);
            } else {
                graph_avatar.setVisibility(View.GONE);
            }

            graph_name.setText(title);
            // An app URL takes priority over the web URL. In this branch the plain URL is used
            // only as the last fallback inside the click handler.
            if (app_url != null && !"".equals(app_url)) {
                View.OnClickListener graphListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        MXDataPlugin.MXShareLinkListener shareLinkListener = MXDataPlugin
                                .getInstance().getMXShareLinkListener();
                        // A registered share listener can consume the tap by returning true, which
                        // stops all further handling. With no listener registered, handling
                        // continues.
                        boolean shouldContinueWork = shareLinkListener == null ? true
                                : !shareLinkListener.onLinkClicked(mContext, link);
                        if (shouldContinueWork) {
                            // 分析要调用的功能

                            NativeOperation op = new NativeOperation();
                            // The app URL is parsed into a native operation, and the message's
                            // group ID is added as an extra parameter for whichever handler runs
                            // it.
                            op.construct(link.getAppUrl());
                            // 添加当前界面的groupID
                            op.getExtParamMap().put("group_id",
                                    String.valueOf(messageItemPO.getGroup_id()));

                            // Handlers are tried in order: the URL app launcher, then the native
                            // operation invoker. The web page is opened only if both return false.
                            boolean handleResult = UrlAppLaunchHelper.getInstance().launch(
                                    (BaseActivity) mContext, op, null);

                            if (!handleResult) {
                                handleResult = NativeOperationInvoker.getInstance()
                                        .handleNativeInvoke((BaseActivity) mContext, op, null);

                            }

                            if (!handleResult) {

                                // If no web URL exists either, the preview is made unclickable, so
                                // later taps do nothing.
                                if (link.getUrl() == null || "".equals(link.getUrl())) {
                                    graph_attachment.setClickable(false);
                                } else {
                                    // The web screen receives the URL, the whole link and the
                                    // operation's extra parameters converted to URL form.
                                    Intent urlIntent = new Intent(mContext, MXWebActivity.class);
                                    urlIntent.putExtra("MXKIT_WEB_LAUNCH_URL",
                                            link.getUrl());
                                    urlIntent.putExtra("MXKIT_WEB_SHARE_GRAPH",
                                            link);
                                    urlIntent
                                            .putExtra("MXKIT_WEB_LAUNCH_EXT_PARAMS",
                                                    op.getExtParamForUrl());
                                    ((Activity) mContext).startActivity(urlIntent);
                                }

                            }

                        }

                    }
                };
                // Clickability is set again on each bind because an earlier tap or bind may have
                // turned it off.
                graph_attachment.setClickable(true);
                graph_attachment.setOnClickListener(graphListener);
                graph_name.setOnClickListener(graphListener);

            } else if (url != null && !"".equals(url)) {

                // Without an app URL, a tap always opens the web screen for the plain URL.
                View.OnClickListener graphListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, MXWebActivity.class);
                        intent.putExtra("MXKIT_WEB_LAUNCH_URL", link.getUrl());
                        intent.putExtra("MXKIT_WEB_SHARE_GRAPH", link);
                        // 如果在参数白名单里面,就不追加group参数
                        if (!WBSysUtils.isInParamWhiteList(mContext, url)) {
                            intent.putExtra("MXKIT_WEB_LAUNCH_EXT_PARAMS", "group_id="
                                    + String.valueOf(messageItemPO.getGroup_id()));

                        }
                        ((Activity) mContext).startActivity(intent);
                    }
                };
                graph_attachment.setClickable(true);
                graph_attachment.setOnClickListener(graphListener);
                graph_name.setOnClickListener(graphListener);

            } else {
                // A preview with neither URL still shows its title and thumbnail but does not
                // respond to taps.
                graph_attachment.setClickable(false);
            }
        } else {
            graph_name.setText("");
            graph_attachment.setVisibility(View.GONE);
        }

        // 特殊的附件
        ArrayList<WBNormalMessageAttachmentPO> attachments = messageItemPO.getAttachments();
        // A new `GridAdapter` is created on every bind. It receives the change listener so that
        // attachment actions can report back.
        if (attachments == null || attachments.isEmpty()) {
            attachment.setVisibility(View.GONE);
        } else {
            attachment.setVisibility(View.VISIBLE);
            attachmentAdapter = new GridAdapter(mContext);
            attachmentAdapter.setChangeListener(changeListener);
            attachment.setAdapter(attachmentAdapter);
            attachmentAdapter.updateAttachments(attachments);
            attachmentAdapter.notifyDataSetChanged();
        }

        // 回复列表
        List<MessagePO> replyList = this.message.getReplyList();
        // 显示评论
        int messageCount = this.message.getThreadVO().getStats().getUpdates() - 1;
        if (messageCount <= 0) {
            // 没有回复,不显示评论
            message_reply_container.setVisibility(View.GONE);
            older_than = -1;
            more_reply_container.setVisibility(View.GONE);
            // 当点赞数量和回复数量都为0的时候,此container隐藏,但是当点赞数量大于0,还是显示
            message_like_and_reply_container.setVisibility(View.GONE);
            // With no replies, the shared like-and-reply container stays visible only if the like
            // or dislike section is showing.
            if (message_like_container.getVisibility() == View.VISIBLE
                    || stinky_egg_layout.getVisibility() == View.VISIBLE) {
                message_like_and_reply_container.setVisibility(View.VISIBLE);
            }
        } else {
            message_reply_container.setVisibility(View.VISIBLE);
            message_like_and_reply_container.setVisibility(View.VISIBLE);
            threadId = this.message.getMessageItemPO().getThread_id();
            if (replyList != null && !replyList.isEmpty()) {
                // The first entry in `replyList` becomes the cursor; `getReplyList` later fetches
                // replies older than its ID.
                MessagePO olderThanPO = this.message.getReplyList().get(0);
                older_than = olderThanPO.getMessageItemPO().getId();
            } else {
                older_than = -1;
            }

            // The reply view receives the same change listener, so edits inside replies flow back
            // through the adapter.
            message_reply.init(this.message, isConversationTopicMessages(), replyList, changeListener);
            int replyCount = (replyList == null || replyList.isEmpty()) ? 0 : replyList.size();
            // Hidden replies are counted by subtracting the loaded count. For example, 4 replies
            // with 2 loaded gives a "view more" label for 2.
            if (messageCount > replyCount) {
                // The link is shown and wired only when this config flag is true. Otherwise the
                // container keeps whatever visibility it had before.
                if (ResourceUtil.getConfBoolean(mContext,
                        "mx_disable_circle_show_all_reply", false)) {
                    more_reply_container.setVisibility(View.VISIBLE);
                    more_reply.setText(String.format(mContext.getString(R.string.mx_view_more_reply),
                            messageCount - replyCount));
                    more_reply.setOnClickListener(listener);
                }
            } else {
                more_reply_container.setVisibility(View.GONE);
            }
        }
        if (message_like_container.getVisibility() == View.VISIBLE
                && message_reply_container.getVisibility() == View.VISIBLE) {
            // This only adds the divider when `dis_liked_by` was absent. In every other case it
            // keeps the value chosen by the like/dislike check above.
            if (dislikeResult == null) {
                circle_like_comment_divider.setVisibility(View.VISIBLE);
            }
        } else {
            circle_like_comment_divider.setVisibility(View.GONE);
        }

        String created_at = messageItemPO.getCreated_at();
        // The ISO 8601 creation time is parsed to milliseconds and then formatted for display.
        long longTime = SystemDateUtils.iso8601FormateTimeToLong(mContext, created_at);
        String _created_at = SystemDateUtils.formateTime3(mContext, longTime);
        this.created_at.setText(_created_at);
        comment_btn.setVisibility(View.VISIBLE);
        // 设置flag
        isRunningRequest = false;
        // 对news_mark进行处理，如果是news_mark，就显示news_mark，不然就显示分隔符
        if (this.message.isNewsMarkItem()) {
            news_mark.setVisibility(View.VISIBLE);
            message_divider.setVisibility(View.GONE);
        } else {
            news_mark.setVisibility(View.GONE);
            message_divider.setVisibility(View.VISIBLE);
        }

        // 如果是限制讨论,群主和创建者也要反映限制
        if (this.message.getGroupPO() != null) {
            GroupPO groupPO = MXCacheManager.getInstance().cachedGroups()
                    .get(String.valueOf(this.message.getGroupPO().getId()));
            // 限制讨论
            if (groupPO != null) {
                if (!groupPO.isLimit_post()) {
                    comment_btn.setVisibility(View.VISIBLE);
                } else {
                    // 限制讨论
                    if (groupPO.isLimit_post_reply()) {
                        String currentUserID = Integer.toString(MXCacheManager.getInstance()
                                .getCurrentUser().getCurrentIdentity().getId());
                        String canPostReplyUserIDsString = String.valueOf(groupPO.getCan_post_user_ids());
                        // 获取可以回复的用户的id
                        if (canPostReplyUserIDsString.contains(currentUserID)) {
                            comment_btn.setVisibility(View.VISIBLE);
                        } else {
                            // INVISIBLE keeps the button's space, so the row layout does not shift
                            // for users who cannot comment.
                            comment_btn.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        comment_btn.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // Runs last, so an errored message hides the fully built content panel and shows the error
        // text instead.
        setIsErroring(message);

    }

    /**
     * State value 1 swaps the content panel for the error panel. Any other state restores the
     * content panel, which matters when a row is bound again.
     */
    private void setIsErroring(MessagePO message){
        if(message.getMessageItemPO().getState() == 1){
            message_content.setVisibility(View.GONE);
            message_erroring.setVisibility(View.VISIBLE);
            message_error_text.setText(mContext.getResources().getString(R.string.mx_work_circle_comment_error_text));
        }else{
            message_content.setVisibility(View.VISIBLE);
            message_erroring.setVisibility(View.GONE);
        }
    }

    // 是否正在请求更多回复
    private boolean isRunningRequest = false;

    /**
     * Rebuilt on each bind that has attachments; it is null until the first such bind.
     */
    private GridAdapter attachmentAdapter = null;

    /**
     * A single listener handles the avatar, "more replies" and comment-button taps, choosing the
     * action by view ID. It reads the fields set by the last `initBase`.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            int i = v.getId();

            if (i == R.id.avatar) {
                // Opens the sender's profile, using the message from the most recent bind.
                WBSysUtils.viewPersonInfo(mContext, message.getMessageItemPO().getSender_id());
            } else if (i == R.id.more_reply) {
                if (isRunningRequest) {
                    return;
                }
                isRunningRequest = true;
                // The spinner is shown before the request and hidden in both callbacks.
                reply_loading_pb.setVisibility(View.VISIBLE);
                boolean isShowAllReplyList = ResourceUtil.getConfBoolean(mContext,
                        "mx_disable_circle_show_all_reply", false);
                // The request pages backward from `older_than` within `threadId`. The config flag
                // is passed along and decides whether all replies are requested.
                new WBMessageService().getReplyList(threadId, older_than, isShowAllReplyList,
                        new WBViewCallBack(mContext) {
                            @Override
                            public void success(Object o) {
                                reply_loading_pb.setVisibility(View.GONE);
                                // 把分页请求返回的列表加到回复列表前面
                                int index = 0;
                                if (message.getReplyList() == null) {
                                    message.setReplyList(new ArrayList<MessagePO>());
                                }
                                for (MessagePO messagePO : (ArrayList<MessagePO>) o) {
                                    message.getReplyList().add(index, messagePO);
                                    index++;
                                }
                                // The listener is told the message data changed so that the row
                                // can be redrawn. `isRunningRequest` stays true here.
                                changeListener.messageDataChange(message);

                            }

                            @Override
                            public void failure(MXError error) {
                                 reply_loading_pb.setVisibility(View.GONE);
                                // Clearing the guard on failure lets the user tap again; the base
                                // class then handles the error.
                                isRunningRequest = false;
                                super.failure(error);
                            }
                        });
            } else if (i == R.id.comment_btn) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                // 引入窗口配置文件
                View view = inflater.inflate(R.layout.mx_circle_comment_popupwindow, null);
                // These popup views are looked up again on every tap, because a new popup layout
                // is inflated each time.
                more_container = (LinearLayout) view.findViewById(R.id.more_container);
                like = (TextView) view.findViewById(R.id.like);
                like_container = (LinearLayout) view.findViewById(R.id.like_container);
                share_container = (LinearLayout) view.findViewById(R.id.share_container);
                comment_container = (LinearLayout) view.findViewById(R.id.comment_container);
                // 创建PopupWindow对象，宽高都自适应内容
                replyPopupwindow=new ReplyPopupWindow(view,
                        isConversationTopicMessages(),
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        new CircleMessageEventListener(mContext, isConversationTopicMessages(), message, changeListener));
                // 设置PopupWindow外部区域是否可触摸
                replyPopupwindow.setOutsideTouchable(true);
                // The popup is made touchable, focusable and dismissible by outside touches. It is
                // built with an event listener bound to the current message and the change
                // listener.
                replyPopupwindow.setTouchable(true);
                // 设置PopupWindow是否能获得焦点
                replyPopupwindow.setFocusable(true);

                // Self-like and self-dislike are found by searching the ID lists for the current
                // user's ID as a decimal string; both flags are passed to the popup before `init`.
                boolean isLikeSelf = false;
                boolean isDisLikeSelf = false;

                if (message.getMessageItemPO().getLiked_by() != null
                        && message.getMessageItemPO().getLiked_by().getIds() != null
                        && message.getMessageItemPO().getLiked_by().getIds()
                                .contains(String.valueOf(currentUserID))) {
                    isLikeSelf = true;
                }

                if (message.getMessageItemPO().getDis_liked_by() != null
                        && message.getMessageItemPO().getDis_liked_by().getIds() != null
                        && message.getMessageItemPO().getDis_liked_by().getIds()
                                .contains(String.valueOf(currentUserID))) {
                    isDisLikeSelf = true;
                }
                replyPopupwindow.setLike(isLikeSelf);
                replyPopupwindow.setDislike(isDisLikeSelf);
                replyPopupwindow.setForwardable(message.getMessageItemPO().isForwardable());

                // `init` runs after the like, dislike and forward flags are set, so it can read
                // them.
                replyPopupwindow.init();

                // Measuring with UNSPECIFIED gives the popup's natural size before it is shown,
                // which the offset maths needs.
                view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int height = view.getMeasuredHeight();
                int width = view.getMeasuredWidth();
                int textSizeOffset = getFontOffset();
                // The popup is placed to the left of the button by its width plus the configured
                // padding and the font offset. For example, width 200, padding 10 and offset 24
                // give -234.
                int offsetX = -width
                        - (int) mContext.getResources().getDimension(
                                R.dimen.mx_reply_popupwindow_padding) - textSizeOffset;
                int offsetY = 0;
                // When the popup is taller than the button, its centre lines up with the button's
                // centre: height 60 and button 40 give -60 + 10 = -50. Otherwise the offset is
                // half the button height, for example -20 for a 40 px button.
                if (height > v.getHeight()) {
                    offsetY = -height + (height - v.getHeight()) / 2;
                } else {
                    offsetY = -v.getHeight() / 2;
                }

                replyPopupwindow.showAsDropDown(v, offsetX, offsetY);
                replyPopupwindow.update();
            }
        }
    };
    /**
     * These popup views are refreshed each time the comment button is tapped; until then they are
     * null.
     */
    private LinearLayout more_container; // popwindow container
    private LinearLayout like_container; // popwindow 喜欢按钮
    private LinearLayout share_container;
    private LinearLayout comment_container;

    /**
     * Reads the current identity straight away, so a current user must exist when a row is
     * created. It then inflates the row, caches its views and wires the listeners.
     */
    public ViewHolderBase(Context context, MessageChangeListener changeListener) {
        this.mContext = context;
        // 此处永远可以保证当前用户是有值得
        this.currentUserID = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity()
                .getId();
        this.changeListener = changeListener;
        // Inflated with no parent; the caller decides where `currentView` is attached.
        currentView = LayoutInflater.from(mContext).inflate(R.layout.mx_message_type_item, null);
        this.message_content = (RelativeLayout) currentView.findViewById(R.id.mx_message_content);
        this.message_erroring = (RelativeLayout) currentView.findViewById(R.id.mx_message_erroring);
        this.message_error_text = (TextView) currentView.findViewById(R.id.mx_message_error_text);
        this.plugin = (RelativeLayout) currentView.findViewById(R.id.attachment);
        this.avatar = (ImageView) currentView.findViewById(R.id.avatar);
        this.tvname = (SpannableTextView) currentView.findViewById(R.id.name);
        this.group_layout = (LinearLayout) currentView.findViewById(R.id.group_layout);
        this.group_name = (TextView) currentView.findViewById(R.id.group_name);
        this.topic_container = (FlowLayout) currentView.findViewById(R.id.topic_container);
        this.graph_attachment = currentView.findViewById(R.id.graph_attachment);
        // The preview's avatar and name are looked up inside `graph_attachment`, because the row
        // has views with the same IDs for the sender.
        this.graph_avatar = (ImageView) graph_attachment.findViewById(R.id.avatar);
        this.graph_name = (SpannableTextView) graph_attachment.findViewById(R.id.name);
        this.attachment = (GridView) currentView.findViewById(R.id.attachement_file);
        this.message_reply = (MessageReply) currentView.findViewById(R.id.message_reply);

        this.created_at = (TextView) currentView.findViewById(R.id.created_at);
        this.comment_btn = (ImageView) currentView.findViewById(R.id.comment_btn);
        this.more_reply_container = (LinearLayout) currentView
                .findViewById(R.id.more_reply_container);
        this.more_reply = (TextView) currentView.findViewById(R.id.more_reply);
        this.reply_loading_pb = (ProgressBar) currentView.findViewById(R.id.reply_loading_pb);
        this.delete = (TextView) currentView.findViewById(R.id.mx_id_circel_delete);
        this.message_like_and_reply_container = (LinearLayout) currentView
                .findViewById(R.id.message_like_and_reply_container);
        this.like_text = (SpannableTextView) currentView.findViewById(R.id.like_text);

        // 点赞和踩的统计前显示送花图标
        if (ResourceUtil.getConfBoolean(mContext, "circle_display_flower_egg", true)) {
            MXVariableTextView like_textview = (MXVariableTextView) currentView.findViewById(R.id.like_image_textview);
            Drawable draw= mContext.getResources().getDrawable(R.drawable.send_flowers);
            like_textview.setCompoundDrawablesWithIntrinsicBounds(draw, null, null, null);
        }
        

        this.message_reply_container = (LinearLayout) currentView
                .findViewById(R.id.message_reply_container);
        this.message_like_container = (LinearLayout) currentView
                .findViewById(R.id.message_like_container);
        this.circle_like_comment_divider = currentView.findViewById(R.id.circle_like_comment_divider);
        stinky_egg_layout = (LinearLayout) currentView.findViewById(R.id.stinky_egg_layout);
        tinky_egg_text = (SpannableTextView) currentView.findViewById(R.id.stinky_egg_text);
        // Must run after the view lookups, because it attaches listeners to `avatar`,
        // `comment_btn` and `delete`.
        init();
    }

    /**
     * Returns false here. Because the method is public and not final, a subclass can override it
     * to change the group label, the replies and the popup behaviour.
     */
    public boolean isConversationTopicMessages() {
        return false;
    }

    /**
     * Attaches the shared listener to the avatar and the comment button, and looks up the news
     * marker and divider that `initBase` toggles.
     */
    private void init() {
        this.avatar.setOnClickListener(listener);
        this.comment_btn.setOnClickListener(listener);
        this.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes whichever message was bound last to the change listener for removal; no
                // confirmation step happens here.
                changeListener.messageRemoved(message);
            }
        });
        this.news_mark = currentView.findViewById(R.id.news_mark);
        this.message_divider = currentView.findViewById(R.id.message_divider);
    }
}
