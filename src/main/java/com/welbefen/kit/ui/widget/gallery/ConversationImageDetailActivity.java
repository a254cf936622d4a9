/*
 * Shows a conversation's image messages in a swipeable viewer. handleIntentData reads the tapped
 * message from the intent, loads the ids of every image message in that conversation for the
 * current identity, and opens on the tapped one. Each page is built on demand by reloading its
 * message from the database and choosing which URLs to display. For secret chats, the long-press
 * action and the save button are withheld. Viewed pages are marked read, and secret messages may
 * take a destroy-and-sync path.
 */
package com.welbefen.kit.ui.widget.gallery;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.internal.common.ImageDetailsActivity;
import com.welbefen.kit.internal.common.bean.ImageUrl;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.ui.chat.internal.MessageReadMarker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ConversationImageDetailActivity extends ImageDetailsActivity {
    public static String TARGET_CONVERSATION_MESSAGE = "TARGET_CONVERSATION_MESSAGE";
    /**
     * Static, so it holds whatever message the most recent handleIntentData call read;
     * isSecretResource depends on it.
     */
    public static ConversationMessage conversationMessage;
    /**
     * The position of an id in this list is the pager index used by getCurrentImage,
     * getImagesCount and markReadMessage.
     */
    private List<Integer> messageIdList = new ArrayList<Integer>();

    @Override
    protected void handleIntentData(){
        // If any step throws, the steps after it are skipped and imagePosition and mFileId keep
        // their earlier values; the cancelable flag is still read after the block.
        try {
            conversationMessage = (ConversationMessage) getIntent().getSerializableExtra(TARGET_CONVERSATION_MESSAGE);
            // This has to run before getImagePosition, which searches this list.
            messageIdList = queryMessageIdList();
            imagePosition = getImagePosition();
            mFileId = conversationMessage.getFile_id();
        }catch(Exception e){
            e.printStackTrace();
        }
        cancelable = this.getIntent().getBooleanExtra("INTENT_KEY_CANCELABLE", false);

    }
    /**
     * Stores the query result in the field and also returns it, so the assignment at the caller
     * assigns the same list again.
     */
    private List<Integer> queryMessageIdList(){
        int currentIdentityId = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId() ;
        messageIdList = DBStoreHelper.getInstance(this).queryMessageIdsByMessageType(
                conversationMessage.getConversation_id(),
                currentIdentityId,
                "image");
        return messageIdList;
    }
    /**
     * This is a linear search. For example, with ids [5, 9, 12] and a tapped message id of 9 it
     * returns 1; if the id is not found, it returns 0 and the viewer opens on the first image.
     */
    private int getImagePosition(){
        for(int i = 0 ;i < messageIdList.size(); i++){
            if(messageIdList.get(i) == conversationMessage.getMessage_id()){
                return i;
            }
        }
        return 0;
    }
    @Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
        //会话界面不需要下载
        saveButton.setVisibility(View.GONE);
	}
    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
    }
    protected void initLongPressListener(){
        //加密消息没有权限保存
        if (isSecretResource())
            return;
        super.initLongPressListener();
    }
    /**
     * Returns null when the message for this index is no longer in the database.
     */
    protected ImageUrl getCurrentImage(int index){
        int currentIdentityId = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
        Integer messageId = messageIdList.get(index);
        ConversationMessage message = DBStoreHelper.getInstance(this).queryMessageByID(messageId.toString(),currentIdentityId);
        if(message == null){
            return null;
        }
        String openPreviewUrl = message.getOpen_preview_url();
        String thumbUrl = message.getThumbnail_url();
        String orignalUrl = message.getDownload_url();
        boolean isOriginal = message.isOriginal_image();
        ImageUrl imageUrl = new ImageUrl();
        imageUrl.setOriginal_image(isOriginal);
        imageUrl.setThumbnailUrl(thumbUrl);
        imageUrl.setMessage_id(messageId);
        imageUrl.setMxFileId(message.getFile_id());
        // Without a preview URL, both sizes use the thumbnail. Otherwise the preview is the normal
        // size, and the download URL is the original, falling back to the preview when the
        // download URL is empty.
        if(openPreviewUrl==null || "".equals(openPreviewUrl)){
            imageUrl.setNormalUrl(thumbUrl);
            imageUrl.setOrignalUrl(thumbUrl);
        }else{
            imageUrl.setNormalUrl(openPreviewUrl);
            if(orignalUrl == null || "".equals(orignalUrl)){
                imageUrl.setOrignalUrl(openPreviewUrl);
            }else{
                imageUrl.setOrignalUrl(orignalUrl);
            }
        }
        String localPath = message.getLocalFileUrl();
        if(!TextUtils.isEmpty(localPath) && new File(localPath.replace("file://","")).exists()){
            imageUrl.setNormalUrl(localPath);
            imageUrl.setOrignalUrl(localPath);
        }
        return imageUrl;
    }
    protected int getImagesCount(){
        // An empty list gives zero pages.
        return messageIdList.size();
    }

    /**
     * @return 当前图片是否来自加密会话
     */
    @Override
    protected boolean isSecretResource(){
        // Secrecy is judged from the opening message only, not from the message shown on each
        // page.
        if(conversationMessage != null && conversationMessage.isSecretChat()){
            return true;
        }
        return false;
    }

    @Override
    public void markReadMessage(int index) {
        super.markReadMessage(index);
        int currentIdentityId = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();
        Integer messageId = messageIdList.get(index);
        ConversationMessage message = DBStoreHelper.getInstance(this).queryMessageByID(messageId.toString(),currentIdentityId);
        if(message == null){
            return;
        }
        // Assumes the conversation is still in the database; a null conversation throws here.
        Conversation tempConversation = DBStoreHelper.getInstance(this).queryConversationByID(message.getConversation_id(), currentIdentityId);
        // A non-secret message is always marked read normally. A secret one uses
        // destroySyncAfterMarkRead, passing the file id as a string, only when the chat manager
        // setting is on.
        if (!message.isSecretChat()) {
            MessageReadMarker.getInstance().markRead(this, message, tempConversation.isMultiUser(), message.isSecretChat(), tempConversation.isOCUConversation());

        } else {
            if(MXUIEngine.getInstance().getChatManager().isNotDelSecretMsgByLocal()){
                MessageReadMarker.getInstance().destroySyncAfterMarkRead(this, message, String.valueOf(message.getFile_id()),tempConversation.isMultiUser(), message.isSecretChat(), tempConversation.isOCUConversation());

            }else{
                MessageReadMarker.getInstance().markRead(this, message, tempConversation.isMultiUser(), message.isSecretChat(), tempConversation.isOCUConversation());

            }
        }
    }
}
