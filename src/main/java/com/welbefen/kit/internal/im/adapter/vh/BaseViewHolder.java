/*
 * Provides the shared base for chat message row holders: subclasses build their row view through
 * createCurrentView, and the helpers here bind the time header, avatar, sender name, voice bubble
 * width and secret-chat countdown. User gestures are not handled here but forwarded as Message
 * objects to viewEventHandler, each with a fixed what code and, in most cases, the row position as
 * a String in obj; with no handler set, these helpers send nothing. The long-press path asks
 * getDisableItems, which consults isNeedShowRevokeOption, for the menu labels to disable and ships
 * them in the message's Bundle.
 */
package com.welbefen.kit.internal.im.adapter.vh;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.cache.MXPersonCacheHolder;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.core.MXFeatureEngine;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.adapter.SecretChatTimerQueue;
import com.welbefen.kit.internal.im.adapter.SecretChatTimerViewUpdate;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public abstract class BaseViewHolder
{
    //baseViewHolder 是否需要显示发送者姓名
    private boolean isNeedSenderName    = false;

    //当前消息是不是OCU消息
    private boolean isOCUConversation   = false;

    /**
     * Receives every forwarded row event; while it is null, each handle method does nothing and
     * the boolean ones return false. The avatar click listener reads this field at click time, not
     * at bind time, so setting it later still takes effect.
     */
    protected Handler               viewEventHandler    = null;

    /**
     * Compared against the current identity id in SendBaseViewHolder.needShowUnreadMarker, where 0
     * is treated the same as a different user.
     */
    private int direct_to_user_id;//消息被查看用户的userid

    /**
     * Built once per holder instance: it loads through the disk cache of source data, shows the
     * default avatar while loading and on error, and rounds corners by the radius MXKit reports
     * when the holder is created, with zero margin.
     */
    private final RequestOptions avatarOptions = new RequestOptions().
            skipMemoryCache(false).
            diskCacheStrategy(DiskCacheStrategy.DATA).
            error(R.drawable.mx_default_icon_avatar).
            placeholder(R.drawable.mx_default_icon_avatar).
            transform(new RoundedCornersTransformation(
                    MXKit.getInstance().getAvatarRoundPixels(),0));

    public abstract View createCurrentView(Context context);

    public void setViewEventHandler(Handler viewEventHandler)
    {
        this.viewEventHandler = viewEventHandler;
    }

    /**
     * 设置是否需要显示发送者姓名
     * @param isNeedSenderName
     */
    public void setNeedSenderName(boolean isNeedSenderName)
    {
        this.isNeedSenderName = isNeedSenderName;
    }

    /**
     * Returns the same flag that setNeedSenderName sets; subclasses pass it as the multi-user
     * argument to the read-marking calls.
     */
    public boolean isMutiUser()
    {
        return  isNeedSenderName;
    }

    public boolean isOCUConversation()
    {
        return isOCUConversation;
    }

    public void setOCUConversation(boolean isOCUConversation)
    {
        this.isOCUConversation = isOCUConversation;
    }

    public int getDirect_to_user_id() {
        return direct_to_user_id;
    }

    public void setDirect_to_user_id(int direct_to_user_id) {
        this.direct_to_user_id = direct_to_user_id;
    }

    /**
     * Sends what code 5 with the position as a String in obj, without the disable list that the
     * three-argument overload attaches.
     */
    protected boolean handleLongClickEvent(int position)
    {
        if (viewEventHandler != null)
        {
            Message message = viewEventHandler.obtainMessage(5, String.valueOf(position));
            viewEventHandler.sendMessage(message);
            return true;
        }

        return false;
    }

    /**
     * Code 15 carries the position String in obj and the file and version ids in arg1 and arg2, so
     * the receiver gets all three from one message.
     */
    protected boolean handleFileClickEvent(int position, int file_id, int file_version_id)
    {
        if (viewEventHandler != null)
        {
            Message message = viewEventHandler.obtainMessage(15, String.valueOf(position));
            message.arg1 = file_id;
            message.arg2 = file_version_id;
            viewEventHandler.sendMessage(message);
            return true;
        }

        return false;
    }

    protected void handleTopicClickEvent(Context context,int position,ConversationMessage message){
        if(viewEventHandler!=null) {
            // Unlike the other events, obj here is the boxed Integer position, not a String; the
            // context and message arguments are not read.
            Message msg = viewEventHandler.obtainMessage(17, position);
            viewEventHandler.sendMessage(msg);
        }
    }

    /**
     * Uses the same code 5 as the one-argument overload; a receiver tells them apart only by
     * whether the data Bundle carries "disableItems".
     */
    protected boolean handleLongClickEvent(Context context, int position, ConversationMessage message)
    {
        if (viewEventHandler != null)
        {
            Message msg = viewEventHandler.obtainMessage(5, String.valueOf(position));
            List<String> disableItems = getDisableItems(context, message);
            // An empty or null list leaves the message without a data Bundle rather than with an
            // empty array.
            if(disableItems != null && disableItems.size() > 0){
                Bundle bundle = new Bundle();
                String[] disableItemArray = new String[disableItems.size()];
                for(int i = 0; i < disableItems.size(); i++){
                    disableItemArray[i] = disableItems.get(i);
                }
                bundle.putStringArray("disableItems", disableItemArray);
                msg.setData(bundle);
            }
            viewEventHandler.sendMessage(msg);
            return true;
        }

        return false;
    }

    /**
     * Null or empty content returns false before the handler is checked. Otherwise code 7 carries
     * "@", the content and the localized at-me suffix joined into one String.
     */
    protected boolean handleAtEvent(Context context,String msgContent)
    {
        if(msgContent == null || "".equals(msgContent))
        {
            return false;
        }

        if (viewEventHandler != null)
        {
            Message message = viewEventHandler.obtainMessage(7, "@" + msgContent + context.getString(R.string.mx_conversation_person_at_me));
            viewEventHandler.sendMessage(message);
            return true;
        }

        return false;
    }

    /**
     * 处理未读消息
     * @param aboveBody
     * @param position
     * @param messages
     */
    protected void displayMessageDescriptHeader(LinearLayout aboveBody, int position, List<ConversationMessage> messages)
    {
        RelativeLayout messageNewReminder = (RelativeLayout) aboveBody.findViewById(R.id.mx_message_items_new_reminder);
        TextView timeTextView = (TextView) aboveBody.findViewById(R.id.message_time);

        // Recycled rows keep the visibility of earlier binds, which is why every branch below sets
        // the reminder and time visibility explicitly.
        ConversationMessage currentMessage = messages.get(position);
        if (currentMessage.isNewMessageIconShown())
        {
            messageNewReminder.setVisibility(View.VISIBLE);
        }
        else
        {
            messageNewReminder.setVisibility(View.GONE);
        }

        // Only messages in the normal send state get a time label; any other state hides it. The
        // current message's created_at must parse as a long.
        if (currentMessage.getMessageSendState() == ConversationMessage.MESSAGE_STATE_NORMAL)
        {
            long currentTime = Long.parseLong(currentMessage.getCreated_at());
            // The first row always shows its time because there is no earlier message to compare
            // with.
            if (position == 0)
            {
                timeTextView.setText(SystemDateUtils.formateTime2(timeTextView.getContext(), currentTime));
                timeTextView.setVisibility(View.VISIBLE);
            }
            else
            {
                // If the previous timestamp fails to parse, lastTime stays 0 and the gap test is
                // skipped, so the time shows only when the message asks for it through isNeedTime.
                long lastTime = 0;
                try {
                    lastTime = Long.parseLong(messages.get(position - 1).getCreated_at());
                } catch (Exception e) {
                    MXLog.e("mx_app_warning",e);
                }
                // The gap threshold is 3*60*1000 = 180000. Example: previous 1000000 and current
                // 1200000 give a gap of 200000, so the time shows; current 1100000 gives 100000,
                // so it hides unless isNeedTime is set.
                if ((lastTime != 0 && (currentTime - lastTime) > 3 * 60 * 1000) || currentMessage.isNeedTime())
                {
                    timeTextView.setText(SystemDateUtils.formateTime2(timeTextView.getContext(), currentTime));
                    timeTextView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeTextView.setVisibility(View.GONE);
                }
            }
        }
        else
        {
            timeTextView.setVisibility(View.GONE);
        }
    }

    /**
     * 显示发送人的头像
     * @param imageView
     * @param sender_avatar_url
     * @param viewPosition
     */
    protected void displayUserAvatar(ImageView imageView,String sender_avatar_url,final int viewPosition)
    {
        // A null URL shows the default avatar and removes the click listener, so a recycled view
        // keeps nothing from an earlier message.
        if(sender_avatar_url == null)
        {
            Glide.with(imageView).clear(imageView);
            imageView.setImageResource(R.drawable.mx_default_icon_avatar);
            imageView.setOnClickListener(null);
        }
        else
        {
            // The click listener captures viewPosition from this bind, and rebinding the view
            // replaces it with the new position; each click sends code 6 with that position as a
            // String.
            ImageLoader.getInstance().displayImage( sender_avatar_url, imageView, avatarOptions);

            imageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (viewEventHandler != null)
                    {
                        Message message = viewEventHandler.obtainMessage(6, String.valueOf(viewPosition));
                        viewEventHandler.sendMessage(message);
                    }
                }
            });
        }
    }

    /**
     * 在TextView上显示发送人的名字
     * @param showSenderNameTextView
     * @param sender_name
     */
    protected void displayUserName(final TextView showSenderNameTextView,String sender_name)
    {
        // The name shows only in holders flagged to show names and only for a non-empty name;
        // every other case hides it, and a null view is ignored.
        if(isNeedSenderName == true && showSenderNameTextView != null)
        {
            if(sender_name != null && ! "".equals(sender_name))
            {
                showSenderNameTextView.setText(sender_name);
                showSenderNameTextView.setVisibility(View.VISIBLE);
            }
            else
            {
                showSenderNameTextView.setVisibility(View.GONE);
            }
        }
        else
        {
            if(showSenderNameTextView != null)
            {
                showSenderNameTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 根据选中状态显示或隐藏两个视图
     * @param progressBar
     * @param resendImageView
     * @param selected
     */
    protected void setSelectedView(View progressBar,View resendImageView, Boolean selected){
        // Both views follow the same flag together; selected is unboxed here, so it must not be
        // null.
        if(selected){
            progressBar.setVisibility(View.VISIBLE);
            resendImageView.setVisibility(View.VISIBLE);
        }else{
            progressBar.setVisibility(View.GONE);
            resendImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the list of localized menu labels to disable for a long press on this message,
     * checking type, sender and send state in turn; message_type must be non-null. Example: a
     * failed text message sent by the current user disables save, collection, safety deposit box
     * and cancel, plus the backlog label when tasks are disabled.
     */
    protected List<String> getDisableItems(Context context, ConversationMessage currentMessage){
        List<String> disableItems = new ArrayList<String>();
        String message_type = currentMessage.getMessage_type();
        if(!(message_type.equals("text_message") || message_type.equals("notice_message"))
                && !disableItems.contains(context.getResources().getString(R.string.mx_ask_copy_conversation_message))) {
            disableItems.add(context.getResources().getString(R.string.mx_ask_copy_conversation_message));
        }
        if(message_type.equals("rich_content_message") || message_type.equals("notification") ||
                message_type.equals("no_file")){
            if(!disableItems.contains(context.getResources().getString(R.string.mx_ask_forward_conversation_message))) {
                disableItems.add(context.getResources().getString(R.string.mx_ask_forward_conversation_message));
            }
            if(!disableItems.contains(context.getResources().getString(R.string.mx_ask_collection_conversation_message))) {
                disableItems.add(context.getResources().getString(R.string.mx_ask_collection_conversation_message));
            }
            if(!disableItems.contains(context.getResources().getString(R.string.mx_conversation_ask_safety_deposit_box))) {
                disableItems.add(context.getResources().getString(R.string.mx_conversation_ask_safety_deposit_box));
            }
            if(!disableItems.contains(context.getResources().getString(R.string.mx_ask_more_conversation_message))) {
                disableItems.add(context.getResources().getString(R.string.mx_ask_more_conversation_message));
            }
        }
        // Only doc, xls and ppt messages keep the save entry; every other type disables it here.
        if(message_type.equals("doc") || message_type.equals("xls")
                || message_type.equals("ppt")){
        }else{
            if(!disableItems.contains(context.getResources().getString(R.string.mx_pan_save))) {
                disableItems.add(context.getResources().getString(R.string.mx_pan_save));
            }
        }

        // For a message from someone else, the cancel entry stays enabled only when
        // isNeedShowRevokeOption allows it; the user's own messages are not affected by this rule.
        if(currentMessage.getSender_id() != currentMessage.getCurrent_user_id() && !isNeedShowRevokeOption(context,currentMessage)){
            if(!disableItems.contains(context.getResources().getString(R.string.mx_ask_cancel_conversation_message))){
                disableItems.add(context.getResources().getString(R.string.mx_ask_cancel_conversation_message));
            }
        }
        if(currentMessage.getMessageSendState() != ConversationMessage.MESSAGE_STATE_NORMAL) {
            if(!disableItems.contains(context.getResources().getString(R.string.mx_ask_collection_conversation_message))) {
                disableItems.add(context.getResources().getString(R.string.mx_ask_collection_conversation_message));
            }
            if(!disableItems.contains(context.getResources().getString(R.string.mx_conversation_ask_safety_deposit_box))) {
                disableItems.add(context.getResources().getString(R.string.mx_conversation_ask_safety_deposit_box));
            }
        }
        if(currentMessage.getMessageSendState() == ConversationMessage.MESSAGE_STATE_FAIL){
            if(!disableItems.contains(context.getResources().getString(R.string.mx_ask_cancel_conversation_message))){
                disableItems.add(context.getResources().getString(R.string.mx_ask_cancel_conversation_message));
            }
        }
        if(message_type.equals("interact_message")) {
            if (!disableItems.contains(context.getResources().getString(R.string.mx_ask_more_conversation_message))) {
                disableItems.add(context.getResources().getString(R.string.mx_ask_more_conversation_message));
            }
            if (!disableItems.contains(context.getResources().getString(R.string.mx_ask_forward_conversation_message))) {
                disableItems.add(context.getResources().getString(R.string.mx_ask_forward_conversation_message));
            }
            if (!disableItems.contains(context.getResources().getString(R.string.mx_ask_copy_conversation_message))) {
                disableItems.add(context.getResources().getString(R.string.mx_ask_copy_conversation_message));
            }
            if (!disableItems.contains(context.getResources().getString(R.string.mx_pan_save))) {
                disableItems.add(context.getResources().getString(R.string.mx_pan_save));
            }
            if (!disableItems.contains(context.getResources().getString(R.string.mx_ask_cancel_conversation_message))) {
                disableItems.add(context.getResources().getString(R.string.mx_ask_cancel_conversation_message));
            }
        }

        // The backlog entry stays only for text messages when the tasks feature is enabled; no
        // earlier rule adds this label, so no contains check precedes it.
        if(!message_type.equals("text_message") || !MXFeatureEngine.getInstance(context).isGTasksEnable()){
            disableItems.add(context.getResources().getString(R.string.mx_conversation_msg_become_backlog));
        }

        // Document-view plugin messages lose forward, collection and safety deposit box, unless
        // the more label is already in the list.
        if(currentMessage.getMessage_type().equals("plugin_message") && "mx_doc_view".equals(currentMessage.getPluginKey())
                && !disableItems.contains(context.getResources().getString(R.string.mx_ask_more_conversation_message))){
            disableItems.add(context.getResources().getString(R.string.mx_ask_forward_conversation_message));
            disableItems.add(context.getResources().getString(R.string.mx_ask_collection_conversation_message));
            disableItems.add(context.getResources().getString(R.string.mx_conversation_ask_safety_deposit_box));
        }
        if(currentMessage.getMessage_type().equals("voice_file")){
            if(!disableItems.contains(context.getResources().getString(R.string.mx_ask_forward_conversation_message))) {
                disableItems.add(context.getResources().getString(R.string.mx_ask_forward_conversation_message));
            }
        }
        return disableItems;
    }

    /**
     * Decides whether a message from someone else may be revoked: never in a locally stored
     * conversation that is not multi-user, never when the chat manager's admin-revoke setting is
     * off, and otherwise only when the conversation is not stored locally or the current user
     * created it.
     */
    private boolean isNeedShowRevokeOption(Context context,ConversationMessage currentMessage){
        DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(context);
        // Requires a cached current user with a current identity; the conversation lookup is
        // scoped to that identity's id.
        int currentIdentityId = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
        int currentConversationId = currentMessage.getConversation_id();
        Conversation currentConversation = dbStoreHelper.queryConversationByID(currentConversationId, currentIdentityId);
        if(currentConversation != null && !currentConversation.isMultiUser()){
            return false;
        }

        if(!MXUIEngine.getInstance().getChatManager().isAdminShouldRevokeAnyMessage()){
            return false;
        }

        //本地无此会话或当前用户是会话创建者时显示撤回
        if(currentConversation == null || currentConversation.getCreator_id() == currentMessage.getCurrent_user_id()){
            return true;
        }

        return false;
    }

    /**
     * Scales the voice bubble linearly from minWidth for durations under 5 up to maxWidth at
     * duration 60, clamping anything longer. Example: with min 100 and max 320 pixels, k is 4, so
     * duration 20 gives 100 + 15 * 4 = 160 and duration 90 clamps to 320.
     */
    public void setVoiceViewLength(Context context, ConversationMessage currentMessage, View bodyView) {
        int minWidth = context.getResources().getDimensionPixelSize(R.dimen.mx_conversation_voice_content_min_width);
        int maxWidth = context.getResources().getDimensionPixelSize(R.dimen.mx_conversation_voice_content_max_width);
        float width = maxWidth - minWidth;
        float k = width / 55.0f;
        ViewGroup.LayoutParams contentParams = bodyView
                .getLayoutParams();
        if (currentMessage.getDuration()< 5) {
            contentParams.width = minWidth;
        } else {
            contentParams.width = (int) (minWidth + (currentMessage
                    .getDuration() - 5) * k);
        }
        if (contentParams.width > maxWidth) {
            contentParams.width = maxWidth;
        }
        bodyView.setLayoutParams(contentParams);
    }

    /**
     * When the chat manager keeps secret messages from local deletion, this returns before
     * touching the view, so its visibility stays as the previous bind left it. Otherwise the view
     * is registered for live updates first, then seeded from the queue's remaining time, and then
     * the deletion timer is started.
     */
    protected void secretChatTimeStart(Context context,ConversationMessage currentMessage,TextView remainView){
        if(MXUIEngine.getInstance().getChatManager().isNotDelSecretMsgByLocal()){
            return;
        }

        remainView.setVisibility(View.VISIBLE);

        int messageId = currentMessage.getMessage_id();
        SecretChatTimerViewUpdate.getInstance().startUpdate(messageId,remainView);

        long remainMilliseconds = SecretChatTimerQueue.getInstance().getMillisUntilFinishedByMsgId(messageId);
        // A value of -1 means the queue has no remaining time for this message, so the text is
        // left to the update loop; otherwise milliseconds become whole seconds, e.g. 15300 shows
        // as 15".
        if(remainMilliseconds != -1){
            remainView.setText(String.valueOf(remainMilliseconds/1000) + "\"");
        }
        //开启自动删除消息的timer
        SecretChatTimerQueue.getInstance().start(context,currentMessage);
    }
    /**
     * Reverses secretChatTimeStart for a view: it unregisters the view from updates so the
     * countdown stops writing to it, then hides it.
     */
    protected void secretChatTimeStop(ConversationMessage currentMessage, TextView remainView){
        SecretChatTimerViewUpdate.getInstance().stopUpdate(currentMessage.getMessage_id(),remainView);
        remainView.setVisibility(View.GONE);
    }

    public interface OnSelectedListener {
        public void onSelect(Boolean selected);
    }

    /**
     * 发送者在内存和数据库中都查不到时，从网络重新获取会话信息
     */
    public void checkNullSender(Context context, CachePerson cachePerson, int sender_id, int conversation_id){
        // Does nothing when a sender was found. Otherwise it clears the person cache's init flag
        // and queries again; the re-queried person only decides whether to fall back to the
        // network and is not returned to the caller.
        if(cachePerson == null){
            MXLog.log("error", "conversation(" + conversation_id + ") item query person is null by person_id (" + sender_id + ") in memory");
            MXPersonCacheHolder.getInstance().clearInitFlag();
            cachePerson = MXPersonCacheHolder.getInstance().getCachePersonByID(context, sender_id);
            if(cachePerson == null){
                MXLog.log("error", "conversation(" + conversation_id + ") item query person is null by person_id (" + sender_id + ") in DB");
                MXLog.log("error", "get conversation(" + conversation_id + ") info by net ...");
                ConversationService conversationService = new ConversationService();
                UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
                // Without a current identity there is no network id for the request, so the
                // fallback stops without fetching.
                if(userAccount == null|| userAccount.getCurrentIdentity() == null){
                    return;
                }
                // The request is asynchronous and its outcome is only logged here; any handling of
                // the data happens in the WBViewCallBack super calls.
                conversationService.getConversationInfo(conversation_id, userAccount.getCurrentIdentity().getNetwork_id(), new WBViewCallBack(context) {
                    @Override
                    public void success(Object data) {
                        super.success(data);
                        MXLog.log("error", "get conversation info success by net...");
                    }

                    @Override
                    public void failure(MXError error) {
                        super.failure(error);
                        MXLog.log("error", "get conversation info fail by net ...");
                    }
                });
            }
        }
    }
}
