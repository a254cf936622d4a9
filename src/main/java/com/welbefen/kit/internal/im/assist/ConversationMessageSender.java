/*
 * Sends chat messages and their file attachments on background threads. It turns the asynchronous
 * callbacks of ConversationService into one blocked worker thread per send. Each public send or
 * upload method first clears the message's release flag, then submits a task to a shared cached
 * thread pool; the task starts the service call and waits in lockThread until a success, failure
 * or cancel callback calls unlockThread on the same message. Uploads record their progress wrapper
 * in uploadingFileMap, keyed by message id, and report to the listener set with setUploadCallBack;
 * a completed upload continues through sendAttachmentsMessage or
 * sendAttachmentsMessageForNewConversation, depending on whether the conversation is a draft.
 * Draft conversations are created on the server first, and the result is written to the local
 * database before the caller is told.
 */
package com.welbefen.kit.internal.im.assist;

import android.content.Context;

import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.upload.HttpFileUploader;
import com.welbefen.kit.internal.upload.UploadFileWrapper;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 消息发送
 */

public class ConversationMessageSender {

    /**
     * Created lazily in getInstance together with mSenderExecutor, both under the class lock, so
     * the two are set as a pair.
     */
    private static ConversationMessageSender uniqueInstance;
    /**
     * Cached pool: each send holds one thread while it waits in lockThread, and the pool adds
     * threads as needed, so concurrent sends do not queue behind one another.
     */
    private static ExecutorService mSenderExecutor;
    /**
     * Maps a message id to the latest UploadFileWrapper for that message. It is seeded before the
     * upload task starts and overwritten on every progress callback, so readers of
     * getUploadingFileMap see the newest progress; a later wrapper for the same id replaces the
     * earlier one.
     */
    private Map<Integer, UploadFileWrapper> uploadingFileMap = Collections.synchronizedMap(new HashMap<Integer, UploadFileWrapper>());
    /**
     * Release flags for lockThread and unlockThread, keyed by the message object; a present key
     * means that send has finished. Weak keys let an entry go once the message is no longer
     * referenced elsewhere. All access holds a lock on this map.
     */
    private final WeakHashMap<Object, Boolean> releasedMap = new WeakHashMap<Object, Boolean>();
    /**
     * One service instance, made in the constructor and shared by every send task.
     */
    private ConversationService service = null;
    /**
     * Listener for upload progress and upload failures; it is read and written under the instance
     * lock.
     */
    private ConversationMessageFileUploadCallBack uploadCallBack;

    /**
     * Private, so instances come only from getInstance.
     */
    private ConversationMessageSender() {
        service = new ConversationService();
    }

    /**
     * Every call synchronizes on the class, not only the first one, so creating the instance and
     * creating the executor cannot race with each other.
     */
    public static ConversationMessageSender getInstance() {
        synchronized (ConversationMessageSender.class) {
            if (uniqueInstance == null) {
                uniqueInstance = new ConversationMessageSender();
                mSenderExecutor = Executors.newCachedThreadPool();
            }
        }
        return uniqueInstance;
    }

    /**
     * Blocks the calling pool thread until unlockThread has marked obj as released. The flag is
     * checked in a loop rather than by a single wait. A callback that fires before this method is
     * reached has already set the flag, so the method returns at once; a spurious wakeup loops
     * back into wait. If the thread is interrupted, the exception is logged and the method returns
     * without the flag being set.
     */
    private void lockThread(Object obj) {

        synchronized (obj) {
            try {
                while (!isReleased(obj)) {
                    obj.wait();
                }
            } catch (InterruptedException e) {
                MXLog.e("mx_app_warning", e);
            }
        }
    }

    /**
     * Sets the flag while holding obj's monitor, so a waiter cannot miss it between its check and
     * its wait. notifyAll wakes every thread waiting on the same message, because more than one
     * task can wait on it (see resendAttachmentsMessage).
     */
    private void unlockThread(Object obj) {
        synchronized (obj) {
            synchronized (releasedMap) {
                releasedMap.put(obj, Boolean.TRUE);
            }
            obj.notifyAll();
        }
    }

    /**
     * The lookup uses WeakHashMap's equals and hashCode matching on the message.
     */
    private boolean isReleased(Object obj) {
        synchronized (releasedMap) {
            return releasedMap.containsKey(obj);
        }
    }

    /**
     * Must run before a new send of the same message is submitted; otherwise a flag left over from
     * an earlier send would make lockThread return immediately.
     */
    private void resetRelease(Object obj) {
        synchronized (releasedMap) {
            releasedMap.remove(obj);
        }
    }

    /**
     * Uploads the message's voice file, then sends the message. Progress and failures go to the
     * listener stored by setUploadCallBack, which must be set before the upload reports back,
     * because its result is dereferenced directly.
     */
    public void uploadVoiceFile(final Context context, final Conversation sendConversation, final ConversationMessage cm, final ConversationMessageFileUploadCallBack callBack) {

        resetRelease(cm);
        // getFileWrapperList yields at most one wrapper, so this puts at most one entry under the
        // message id; a message without upload files adds nothing.
        for (UploadFileWrapper wrapper : getFileWrapperList(cm)) {
            uploadingFileMap.put(cm.getMessage_id(), wrapper);
        }
        // 把此文件加入到map中，以便在上传中更新进度
        mSenderExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // Runs on the pool thread. The callbacks below end the wait by calling
                // unlockThread, directly or through the follow-up send.
                service.uploadVoiceFile(context, cm, new HttpFileUploader.UploadCallback() {

                    @Override
                    public void onComplete(UploadFileWrapper uploadFileWrapper) {
                        // Here a null wrapper on completion counts as a failed send, and a null
                        // error is passed on.
                        if (uploadFileWrapper == null) {
                            cm.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                            getUploadCallBack().onMessageSendFail(null);
                            unlockThread(cm);
                        } else if (uploadFileWrapper.getUpluadStatus() == UploadFileWrapper.UPLOAD_STATUS_CANCEL) {
                            unlockThread(cm);
                        } else {
                            // On success this callback does not unlock. The follow-up send calls
                            // unlockThread on the same message when it finishes, which also
                            // releases this task. sendAttachmentsMessage resets the flag itself
                            // and submits a second task, so two pool threads can wait on cm at the
                            // same time.
                            if (sendConversation.isDraft()) {
                                sendAttachmentsMessageForNewConversation(context, sendConversation, cm, getUploadCallBack());
                            } else {
                                sendAttachmentsMessage(context, sendConversation, cm, getUploadCallBack());
                            }
                        }
                    }

                    @Override
                    public void onProgress(UploadFileWrapper uploadFileWrapper) {
                        // Replaces the seeded wrapper with the one that carries the current
                        // progress.
                        uploadingFileMap.put(cm.getMessage_id(), uploadFileWrapper);
                        getUploadCallBack().onFileProgressUpdate(cm, uploadFileWrapper);
                    }

                    @Override
                    public void onFail(UploadFileWrapper wrapper, MXError error) {
                        cm.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                        getUploadCallBack().onMessageSendFail(error);
                        unlockThread(cm);
                    }

                    @Override
                    public void onSingleComplete(UploadFileWrapper uploadFileWrapper, String responseString) {

                    }

                    @Override
                    public void onReupload(UploadFileWrapper wrapper) {

                    }

                });
                // Holds this pool thread until a callback above, or the follow-up send, calls
                // unlockThread(cm).
                lockThread(cm);
            }
        });
    }

    /**
     * 上传多个（或只有一个）附件，然后发送消息
     */
    public void uploadAttachments(final Context context, final Conversation sendConversation, final ConversationMessage cm) {

        // Same flow as uploadVoiceFile, but for any attachment and without a callback parameter.
        // Both the upload results and the final send results go to the listener from
        // getUploadCallBack, which is passed on as the ConversationMessageSendedCallBack of the
        // follow-up send.
        resetRelease(cm);
        for (UploadFileWrapper wrapper : getFileWrapperList(cm)) {
            uploadingFileMap.put(cm.getMessage_id(), wrapper);
        }

        // Captured once, before the task is submitted; it only decides whether the image-upload
        // log lines are written.
        final boolean isImage = cm.isImage();

        mSenderExecutor.submit(new Runnable() {
            @Override
            public void run() {
                service.uploadAttachments(context, cm, new HttpFileUploader.UploadCallback() {
                    @Override
                    public void onProgress(UploadFileWrapper uploadFileWrapper) {
                        uploadingFileMap.put(cm.getMessage_id(), uploadFileWrapper);
                        getUploadCallBack().onFileProgressUpdate(cm, uploadFileWrapper);
                        // Logs only at progress values divisible by 10: for example, 30 is logged
                        // and 35 is not. A wrapper that reports the same multiple twice is logged
                        // twice.
                        if (isImage && uploadFileWrapper != null && uploadFileWrapper.getProgress() % 10 == 0) {
                            MXLog.log("glide", "MessageSender#uploadImage() percent is {}%", uploadFileWrapper.getProgress());
                        }
                    }

                    @Override
                    public void onFail(UploadFileWrapper wrapper, MXError error) {
                        // The unlock comes before the optional log line; only an image upload with
                        // a non-null error is logged.
                        getUploadCallBack().onMessageSendFail(error);
                        unlockThread(cm);
                        if (isImage && error != null) {
                            MXLog.log("glide", "MessageSender#uploadImage() error code is {}, message is {}", error.getErrorCode(), error.getMessage());
                        }
                    }

                    @Override
                    public void onComplete(UploadFileWrapper uploadFileWrapper) {
                        // Unlike in uploadVoiceFile, a null wrapper is not a failure here. Only an
                        // explicit cancel status stops the flow; any other completion, null
                        // included, goes on to send the message.
                        if (uploadFileWrapper != null && uploadFileWrapper.getUpluadStatus() == UploadFileWrapper.UPLOAD_STATUS_CANCEL) {
                            unlockThread(cm);
                        } else {
                            if (isImage) {
                                MXLog.log("glide", "MessageSender#uploadImageComplete() then send real message");
                            }
                            if (sendConversation.isDraft()) {
                                sendAttachmentsMessageForNewConversation(context, sendConversation, cm, getUploadCallBack());
                            } else {
                                sendAttachmentsMessage(context, sendConversation, cm, getUploadCallBack());
                            }
                        }
                    }

                    @Override
                    public void onSingleComplete(UploadFileWrapper uploadFileWrapper, String responseString) {

                    }

                    @Override
                    public void onReupload(UploadFileWrapper wrapper) {

                    }

                });
                // Waits until the upload fails, is cancelled, or the follow-up send unlocks cm.
                lockThread(cm);
            }
        });
    }

    /**
     * 上传多个（或只有一个）附件，然后发送消息
     */
    public void uploadAttachments(final Context context, final Conversation sendConversation, final ConversationMessage cm, final ConversationMessageSendedCallBack callBack) {

        // In this variant, upload progress and upload errors still go to the shared listener,
        // while the final send result goes to callBack. On an upload failure the listener gets the
        // error first, then unlockThread runs, then callBack gets the same error.
        resetRelease(cm);
        for (UploadFileWrapper wrapper : getFileWrapperList(cm)) {
            uploadingFileMap.put(cm.getMessage_id(), wrapper);
        }

        mSenderExecutor.submit(new Runnable() {
            @Override
            public void run() {
                service.uploadAttachments(context, cm, new HttpFileUploader.UploadCallback() {

                    @Override
                    public void onComplete(UploadFileWrapper uploadFileWrapper) {
                        // Same cancel rule as the variant above; a null wrapper continues on to
                        // sending.
                        if (uploadFileWrapper != null && uploadFileWrapper.getUpluadStatus() == UploadFileWrapper.UPLOAD_STATUS_CANCEL) {
                            unlockThread(cm);
                        } else {
                            if (sendConversation.isDraft()) {
                                sendAttachmentsMessageForNewConversation(context, sendConversation, cm, callBack);
                            } else {
                                sendAttachmentsMessage(context, sendConversation, cm, callBack);
                            }
                        }
                    }

                    @Override
                    public void onSingleComplete(UploadFileWrapper uploadFileWrapper, String responseString) {

                    }

                    @Override
                    public void onReupload(UploadFileWrapper wrapper) {

                    }

                    @Override
                    public void onProgress(UploadFileWrapper uploadFileWrapper) {
                        uploadingFileMap.put(cm.getMessage_id(), uploadFileWrapper);
                        getUploadCallBack().onFileProgressUpdate(cm, uploadFileWrapper);
                    }

                    @Override
                    public void onFail(UploadFileWrapper wrapper, MXError error) {
                        getUploadCallBack().onMessageSendFail(error);
                        unlockThread(cm);
                        callBack.onMessageSendFail(error);
                    }

                });
                lockThread(cm);
            }
        });
    }

    /**
     * Builds the wrappers used to seed the progress map. Only the first UploadFile is wrapped,
     * with the message's upload start index and its conversation id as a string context id. For
     * example, a message with three files and start index 2 yields one wrapper for file 0 with
     * start index 2. A null or empty list yields an empty list.
     */
    private List<UploadFileWrapper> getFileWrapperList(ConversationMessage message) {
        List<UploadFile> uploadFiles = message.getUploadFiles();
        List<UploadFileWrapper> wrapperList = new ArrayList<UploadFileWrapper>();
        if (uploadFiles == null || uploadFiles.isEmpty()) {
            return wrapperList;
        } else {
            UploadFile uploadFile = uploadFiles.get(0);
            UploadFileWrapper wrapper = new UploadFileWrapper(uploadFile);
            wrapper.setStartIndex(message.getFile_upload_start_index());
            wrapper.setContextID("" + message.getConversation_id());
            wrapperList.add(wrapper);
        }
        return wrapperList;
    }

    /**
     * Sends a text message. For a draft conversation, the conversation is created on the server
     * together with this message, with true as the first flag where attachment sends pass false.
     * Otherwise the message is posted as a reply with the flags true and false. Either way, the
     * task waits in lockThread until a callback unlocks cm.
     */
    public void sendTextMessage(final Context context, final Conversation sendConversation, final ConversationMessage cm, final ConversationMessageSendedCallBack callBack) {
        resetRelease(cm);
        mSenderExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (sendConversation.isDraft()) {
                    service.createNewConversation(true, cm, sendConversation.getInterlocutor_user_ids(), null, new WBViewCallBack(context) {

                        @Override
                        public void success(Object result) {
                            // success has three outcomes: null and MXError are failures that mark
                            // the message failed, and any other result is cast to Conversation.
                            if (result == null) {
                                cm.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                                callBack.onMessageSendFail(null);
                                unlockThread(cm);
                            } else if (result instanceof MXError) {
                                cm.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                                callBack.onMessageSendFail((MXError) result);
                                unlockThread(cm);
                            } else {
                                Conversation newConversation = (Conversation) result;
                                DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(context);
                                // If the draft's id is not -999, the new server conversation takes
                                // over that local id; the local row found by the draft's
                                // conversation_id is updated in place, and so is its draft text.
                                // With -999, the conversation is stored through
                                // updateConversation(newConversation, true). Only this text path
                                // updates draft text.
                                if (sendConversation.getId() != -999) {
                                    newConversation.setId(sendConversation.getId());
                                    dbStoreHelper.updateLocalConversation(sendConversation.getConversation_id(), newConversation);
                                    dbStoreHelper.updateConversationDraftText(newConversation);
                                } else {
                                    dbStoreHelper.updateConversation(newConversation, true);
                                }
                                // The caller is notified before unlockThread, so work done in the
                                // callback runs while the worker thread is still held.
                                callBack.onNewConversationSuccess(newConversation);
                                unlockThread(cm);
                            }
                        }

                        @Override
                        public void failure(MXError error) {
                            cm.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                            callBack.onMessageSendFail(error);
                            unlockThread(cm);
                        }
                    });
                } else {
                    MXLog.log("mxdebug", "[mesage_send]before  sendReplyMessage");
                    // Existing conversation: the message is posted as a reply, using the
                    // conversation's secret-chat setting.
                    service.sendReplyMessage(true, false, sendConversation.isSecretChat(), cm, new WBViewCallBack(context) {

                        @Override
                        public void success(Object result) {
                            if (result == null) {
                                cm.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                                callBack.onMessageSendFail(null);
                                unlockThread(cm);
                            } else if (result instanceof MXError) {
                                cm.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                                callBack.onMessageSendFail((MXError) result);
                                unlockThread(cm);
                            } else {
                                // On success, the message object that was passed in is handed
                                // back, not the service result.
                                callBack.onMessageReplySuccess(sendConversation, cm);
                                unlockThread(cm);
                            }
                        }

                        @Override
                        public void failure(MXError error) {
                            cm.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                            callBack.onMessageSendFail(error);
                            unlockThread(cm);
                        }
                    });
                }
                lockThread(cm);
            }
        });

    }

    /**
     * Topic send never creates a conversation, even for a draft. It always posts with the flags
     * false and true plus the conversation's secret-chat setting.
     */
    public void sendTopicMessage(final Context context, final Conversation sendConversation, final ConversationMessage cm, final ConversationMessageSendedCallBack callBack) {
        resetRelease(cm);
        mSenderExecutor.submit(new Runnable() {
            @Override
            public void run() {
                service.sendReplyMessage(false, true, sendConversation.isSecretChat(), cm, new WBViewCallBack(context) {

                    @Override
                    public void success(Object result) {
                        if (result == null) {
                            cm.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                            callBack.onMessageSendFail(null);
                            unlockThread(cm);
                        } else if (result instanceof MXError) {
                            cm.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                            callBack.onMessageSendFail((MXError) result);
                            unlockThread(cm);
                        } else {
                            callBack.onMessageReplySuccess(sendConversation, cm);
                            unlockThread(cm);
                        }
                    }

                    @Override
                    public void failure(MXError error) {
                        cm.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                        callBack.onMessageSendFail(error);
                        unlockThread(cm);
                    }
                });
                lockThread(cm);
            }
        });

    }

    /**
     * Sends a message whose attachments are already uploaded; it is also the follow-up step of the
     * upload methods. It works like sendTextMessage, but with false as the first flag of both
     * service calls and without the draft-text update. It resets cm's flag and submits its own
     * task, so a caller already waiting on cm is released by the same unlockThread.
     */
    public void sendAttachmentsMessage(final Context context, final Conversation sendConversation, final ConversationMessage cm, final ConversationMessageSendedCallBack callBack) {
        resetRelease(cm);

        mSenderExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (sendConversation.isDraft()) {
                    service.createNewConversation(false, cm, sendConversation.getInterlocutor_user_ids(), null, new WBViewCallBack(context) {

                        @Override
                        public void success(Object result) {
                            if (result == null) {
                                cm.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                                callBack.onMessageSendFail(null);
                                unlockThread(cm);
                            } else if (result instanceof MXError) {
                                cm.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                                callBack.onMessageSendFail((MXError) result);
                                unlockThread(cm);
                            } else {
                                Conversation newConversation = (Conversation) result;
                                DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(context);
                                // Same -999 rule as in sendTextMessage, without the draft-text
                                // update.
                                if (sendConversation.getId() != -999) {
                                    newConversation.setId(sendConversation.getId());
                                    dbStoreHelper.updateLocalConversation(sendConversation.getConversation_id(), newConversation);
                                } else {
                                    dbStoreHelper.updateConversation(newConversation, true);
                                }
                                callBack.onNewConversationSuccess(newConversation);
                                unlockThread(cm);
                            }
                        }

                        @Override
                        public void failure(MXError error) {
                            cm.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                            callBack.onMessageSendFail(error);
                            unlockThread(cm);
                        }
                    });
                } else {
                    service.sendReplyMessage(false, false, sendConversation.isSecretChat(), cm, new WBViewCallBack(context) {

                        @Override
                        public void success(Object result) {
                            if (result == null) {
                                cm.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                                callBack.onMessageSendFail(null);
                                unlockThread(cm);
                            } else if (result instanceof MXError) {
                                cm.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                                callBack.onMessageSendFail((MXError) result);
                                unlockThread(cm);
                            } else {
                                callBack.onMessageReplySuccess(sendConversation, cm);
                                unlockThread(cm);
                            }
                        }

                        @Override
                        public void failure(MXError error) {
                            cm.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                            callBack.onMessageSendFail(error);
                            unlockThread(cm);
                        }
                    });
                }
                lockThread(cm);
            }
        });
    }

    /**
     * Same flow and same service flags as sendAttachmentsMessage, for graph messages.
     */
    public void sendGraphMessage(final Context context, final Conversation sendConversation, final ConversationMessage cm, final ConversationMessageSendedCallBack callBack) {
        resetRelease(cm);
        mSenderExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (sendConversation.isDraft()) {
                    service.createNewConversation(false, cm, sendConversation.getInterlocutor_user_ids(), null, new WBViewCallBack(context) {

                        @Override
                        public void success(Object result) {
                            if (result == null) {
                                cm.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                                callBack.onMessageSendFail(null);
                                unlockThread(cm);
                            } else if (result instanceof MXError) {
                                cm.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                                callBack.onMessageSendFail((MXError) result);
                                unlockThread(cm);
                            } else {
                                Conversation newConversation = (Conversation) result;
                                DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(context);
                                if (sendConversation.getId() != -999) {
                                    newConversation.setId(sendConversation.getId());
                                    dbStoreHelper.updateLocalConversation(sendConversation.getConversation_id(), newConversation);
                                } else {
                                    dbStoreHelper.updateConversation(newConversation, true);
                                }
                                callBack.onNewConversationSuccess(newConversation);
                                unlockThread(cm);
                            }
                        }

                        @Override
                        public void failure(MXError error) {
                            cm.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                            callBack.onMessageSendFail(error);
                            unlockThread(cm);
                        }
                    });
                } else {
                    service.sendReplyMessage(false, false, sendConversation.isSecretChat(), cm, new WBViewCallBack(context) {

                        @Override
                        public void success(Object result) {
                            if (result == null) {
                                cm.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                                callBack.onMessageSendFail(null);
                                unlockThread(cm);
                            } else if (result instanceof MXError) {
                                cm.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                                callBack.onMessageSendFail((MXError) result);
                                unlockThread(cm);
                            } else {
                                callBack.onMessageReplySuccess(sendConversation, cm);
                                unlockThread(cm);
                            }
                        }

                        @Override
                        public void failure(MXError error) {
                            cm.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                            callBack.onMessageSendFail(error);
                            unlockThread(cm);
                        }
                    });
                }
                lockThread(cm);
            }
        });
    }

    /**
     * Resends without uploading again. For a non-draft conversation, this task calls
     * sendAttachmentsMessage, which resets the flag again and submits a second task; both tasks
     * then wait on cm, and the one unlockThread from the send wakes both through notifyAll. For a
     * draft, createNewConversation starts from this task and only this task waits.
     */
    public void resendAttachmentsMessage(final Context context, final Conversation sendConversation, final ConversationMessage cm, final ConversationMessageSendedCallBack callBack) {
        resetRelease(cm);
        mSenderExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (sendConversation.isDraft()) {
                    sendAttachmentsMessageForNewConversation(context, sendConversation, cm, callBack);
                } else {
                    sendAttachmentsMessage(context, sendConversation, cm, callBack);
                }
                lockThread(cm);
            }
        });
    }

    /**
     * Creates the conversation on the server with the message and stores it locally. It submits no
     * task and does not reset the flag: the service call starts on the caller's thread, and the
     * final unlockThread releases whichever task is waiting on cm, such as the upload task that
     * called it.
     */
    public void sendAttachmentsMessageForNewConversation(final Context context, final Conversation sendConversation, final ConversationMessage cm, final ConversationMessageSendedCallBack callBack) {
        service.createNewConversation(false, cm, sendConversation.getInterlocutor_user_ids(), null, new WBViewCallBack(context) {

            @Override
            public void success(Object result) {
                // A null result or an MXError is handled as failure here. Any other result is
                // cast to Conversation.
                if (result == null) {
                    cm.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                    callBack.onMessageSendFail(null);
                    unlockThread(cm);
                } else if (result instanceof MXError) {
                    cm.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                    callBack.onMessageSendFail((MXError) result);
                    unlockThread(cm);
                } else {
                    Conversation newConversation = (Conversation) result;
                    DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(context);
                    // Same -999 rule as in sendAttachmentsMessage.
                    if (sendConversation.getId() != -999) {
                        newConversation.setId(sendConversation.getId());
                        dbStoreHelper.updateLocalConversation(sendConversation.getConversation_id(), newConversation);
                    } else {
                        dbStoreHelper.updateConversation(newConversation, true);
                    }
                    callBack.onNewConversationSuccess(newConversation);
                    unlockThread(cm);
                }
            }

            @Override
            public void failure(MXError error) {
                cm.setMessageSendState(ConversationMessage.MESSAGE_STATE_FAIL);
                callBack.onMessageSendFail(error);
                unlockThread(cm);
            }
        });
    }

    /**
     * Returns the live synchronized map, not a copy; per Collections.synchronizedMap, iterating it
     * requires holding the map's lock.
     */
    public Map<Integer, UploadFileWrapper> getUploadingFileMap() {
        return uploadingFileMap;
    }

    /**
     * Synchronized with the setter, so a listener set on one thread is seen by upload callbacks on
     * another. Returns null until setUploadCallBack has been called.
     */
    public ConversationMessageFileUploadCallBack getUploadCallBack() {
        synchronized (this) {
            return uploadCallBack;
        }
    }

    public void setUploadCallBack(ConversationMessageFileUploadCallBack uploadCallBack) {
        synchronized (this) {
            this.uploadCallBack = uploadCallBack;
        }
    }

    /**
     * Delegates to the service; it does not touch uploadingFileMap or the release flags.
     */
    public void removeUploadFile(ConversationMessage msg) {
        service.removeUploadFile(msg);
    }

    /**
     * Results of a send. Failure covers null results, MXError results and service failures, and
     * the error can be null. onNewConversationSuccess follows the creation of a draft
     * conversation, and onMessageReplySuccess follows a post to an existing conversation.
     */
    public interface ConversationMessageSendedCallBack {

        void onMessageSendFail(MXError error);

        void onNewConversationSuccess(Conversation conversation);

        void onMessageReplySuccess(Conversation sendConversation, ConversationMessage cm);

    }

    /**
     * Listener for the upload paths: it gets a call on each progress callback, plus the send
     * results when an upload method without a callBack passes it on to the follow-up send.
     */
    public interface ConversationMessageFileUploadCallBack extends ConversationMessageSendedCallBack {

        void onFileProgressUpdate(ConversationMessage cm, UploadFileWrapper wrapper);

    }

}
