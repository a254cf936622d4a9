/*
 * Backs a list of circle messages with one ordered list of MessagePO objects. Every mutator works
 * on that list under a lock on the list itself. After replaceAll, add and addAll, the list is
 * trimmed to the single message type set on the CircleManager, if one is set. getView maps each
 * message type to one of six view types and gets a matching view holder, reusing the holder tagged
 * on a recycled view when the cast succeeds. It then lets that holder build the row, and the
 * holders receive the MessageChangeListener given to the constructor.
 */
package com.welbefen.kit.internal.circle.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.internal.circle.adapter.vh.ViewHolderAction;
import com.welbefen.kit.internal.circle.adapter.vh.ViewHolderAnnouce;
import com.welbefen.kit.internal.circle.adapter.vh.ViewHolderPoll;
import com.welbefen.kit.internal.circle.adapter.vh.ViewHolderTask;
import com.welbefen.kit.internal.circle.adapter.vh.ViewHolderText;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.ui.circle.CircleManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MessageAdapter extends BaseAdapter {

    private Context mContext;
    private MessageChangeListener changeListener;
    /**
     * The same list object is kept for the adapter's lifetime and every mutator synchronizes on
     * it. getMessages returns this object itself rather than a copy, so changes made through that
     * reference are neither locked nor filtered.
     */
    private ArrayList<MessagePO> messages = new ArrayList<MessagePO>();
    /**
     * Passed only to text holders, so it affects rows of text type and of any type that falls to
     * the default branch.
     */
    private boolean isConversationTopicMessage = false;

    public MessageAdapter(Context context, MessageChangeListener listener) {
        mContext = context;
        changeListener = listener;
    }

    /**
     * 设置是否显示话题中的话题帖
     *
     * @param isConversationTopicMessage
     */
    public void setConversationTopicMessage(boolean isConversationTopicMessage) {
        // Only holders built after this call see the new value; holders reused from a recycled
        // view's tag keep the value they were built with.
        this.isConversationTopicMessage = isConversationTopicMessage;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int i) {
        return messages.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so a message's id changes whenever the list is reordered,
        // trimmed or inserted into.
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        MessagePO message = messages.get(position);
        switch (message.getType()) {
            case MESSAGE_TYPE_TEXT:
                return 0;
            case MESSAGE_TYPE_TASK:
                return 1;
            case MESSAGE_TYPE_ACTIVITY:
                return 2;
            case MESSAGE_TYPE_POLL:
                return 3;
            case MESSAGE_TYPE_ANNOUCEMENT:
                return 4;
            case MESSAGE_TYPE_THIRDPART:
                return 5;
            default:
                return 0;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must match the range 0 to 5 returned by getItemViewType, or the list's view recycling
        // would index outside its pools.
        return 6;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row reports itself disabled, so the list's own item click and selection do not
        // fire. Taps are handled by views inside the holders.
        return false;
    }

    public void clear() {
        synchronized (messages) {
            messages.clear();
        }
    }

    /**
     * Elements of the given list are copied in and that list is not kept. The result is then
     * trimmed by the type filter.
     */
    public void replaceAll(List<MessagePO> messages) {
        // Locks on the list object, not the adapter; that object is kept for the adapter's
        // lifetime.
        synchronized (this.messages) {
            this.messages.clear();
            this.messages.addAll(messages);
            filterMessageByType();
        }
    }

    public ArrayList<MessagePO> getMessages() {
        return messages;
    }

    public void removeAll(ArrayList<MessagePO> removes) {
        synchronized (messages) {
            messages.removeAll(removes);
        }
    }

    public void sort() {
        synchronized (messages) {
            Collections.sort(messages);
        }

    }

    public void sort(Comparator<MessagePO> comparator) {
        synchronized (messages) {
            Collections.sort(messages, comparator);
        }
    }

    public void remove(MessagePO message) {
        synchronized (messages) {
            messages.remove(message);
        }
    }

    /**
     * A message already present (by equals) is moved to the end rather than duplicated; for
     * example, adding B to [A, B, C] gives [A, C, B].
     */
    public void add(MessagePO message) {

        synchronized (messages) {
            // 如果消息在列表中存在,则移除并加到列表末尾
            if (messages.contains(message)) {
                messages.remove(message);
                messages.add(message);
            } else {
                messages.add(message);
            }
            filterMessageByType();
        }

    }

    /**
     * Inserts the batch at index, then rebuilds the list so each equal message appears once. It
     * stays at the position of its first occurrence but holds the object seen last. For example,
     * inserting [B'] at 0 into [A, B], where B' equals B, gives [B', A, B], which rebuilds to [B,
     * A].
     */
    public void addAll(int index, ArrayList<MessagePO> add) {
        ArrayList<MessagePO> addMessages = new ArrayList<MessagePO>();

        synchronized (messages) {
            messages.addAll(index, add);

            // copy messages to new list
            for (MessagePO message : messages) {

                if (!addMessages.contains(message)) {
                    addMessages.add(message);
                } else {
                    int oldIndex = addMessages.indexOf(message);
                    addMessages.remove(oldIndex);
                    addMessages.add(oldIndex, message);
                }

            }
            // Copies the rebuilt contents back into the same list object that holds the lock.
            messages.clear();
            messages.addAll(addMessages);

            filterMessageByType();
        }
    }

    /**
     * Does nothing when there is no CircleManager or no type is set on it. Otherwise it keeps only
     * messages whose type equals that type. Callers hold the list lock, and each message's type
     * must be non-null for the equals call.
     */
    private void filterMessageByType() {
        CircleManager circleManager = MXUIEngine.getInstance().getCircleManager();
        if (circleManager == null) {
            return;
        }
        if (circleManager.getMessageType() != null) {// 如果设置了详细的消息类型,则只显示对应的消息
            ArrayList<MessagePO> resultMessages = new ArrayList<MessagePO>();
            for (MessagePO message : messages) {
                if (message.getType().equals(circleManager.getMessageType())) {
                    resultMessages.add(message);
                }
            }
            messages.clear();
            messages.addAll(resultMessages);

        }
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        MessagePO message = messages.get(position);

        ViewHolderText holder = null;
        ViewHolderTask holderTask = null;
        ViewHolderAction holderActivity = null;
        ViewHolderPoll holderPoll = null;
        ViewHolderAnnouce holderAnnoucement = null;
        // The holder is chosen by view type. When a recycled view's tag is not the expected holder
        // class, the failed cast is caught and a new holder is built. View type 5 has no case of
        // its own and gets a text holder from the default branch.
        switch (getItemViewType(position)) {

            case 0:
                if (view == null) {
                    holder = new ViewHolderText(mContext, isConversationTopicMessage, changeListener);

                } else {
                    // 获取ViewHolder实例
                    try {
                        holder = (ViewHolderText) view.getTag();
                    } catch (Exception e) {
                        holder = new ViewHolderText(mContext, isConversationTopicMessage, changeListener);
                    }
                }

                break;
            case 1:
                if (view == null) {
                    holderTask = new ViewHolderTask(mContext, changeListener);

                } else {
                    // 获取ViewHolder实例
                    try {
                        holderTask = (ViewHolderTask) view.getTag();
                    } catch (Exception e) {
                        holderTask = new ViewHolderTask(mContext, changeListener);
                    }
                }

                break;
            case 2:
                if (view == null) {
                    holderActivity = new ViewHolderAction(mContext, changeListener);

                } else {
                    // 获取ViewHolder实例
                    try {
                        holderActivity = (ViewHolderAction) view.getTag();
                    } catch (Exception e) {
                        holderActivity = new ViewHolderAction(mContext, changeListener);
                    }
                }
                break;
            case 3:
                if (view == null) {
                    holderPoll = new ViewHolderPoll(mContext, changeListener);

                } else {
                    // 获取ViewHolder实例
                    try {
                        holderPoll = (ViewHolderPoll) view.getTag();
                    } catch (Exception e) {
                        holderPoll = new ViewHolderPoll(mContext, changeListener);
                    }
                }
                break;
            case 4:
                if (view == null) {
                    holderAnnoucement = new ViewHolderAnnouce(mContext, changeListener);

                } else {
                    // 获取ViewHolder实例
                    try {
                        holderAnnoucement = (ViewHolderAnnouce) view.getTag();
                    } catch (Exception e) {
                        holderAnnoucement = new ViewHolderAnnouce(mContext, changeListener);
                    }
                }

                break;
            default:
                if (view == null) {
                    holder = new ViewHolderText(mContext, isConversationTopicMessage, changeListener);

                } else {
                    // 获取ViewHolder实例
                    try {
                        holder = (ViewHolderText) view.getTag();
                    } catch (Exception e) {
                        holder = new ViewHolderText(mContext, isConversationTopicMessage, changeListener);
                    }
                }
                break;
        }

        // This switches on the message type rather than the view type. Third-party and unknown
        // types fall to the default branch and use the text holder built above. The returned row
        // is whatever init returns; the incoming view is only the starting value.
        View messageView = view;
        switch (message.getType()) {

            case MESSAGE_TYPE_TEXT:
                messageView = holder.init(message);
                break;

            case MESSAGE_TYPE_TASK:
                messageView = holderTask.init(message);
                break;

            case MESSAGE_TYPE_ACTIVITY:

                messageView = holderActivity.init(message);
                break;
            case MESSAGE_TYPE_POLL:

                messageView = holderPoll.init(message);
                break;
            case MESSAGE_TYPE_ANNOUCEMENT:
                messageView = holderAnnoucement.init(message);
                break;
            default:
                messageView = holder.init(message);
                break;

        }

        return messageView;
    }
}
