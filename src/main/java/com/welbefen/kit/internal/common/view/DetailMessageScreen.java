/*
 * Shows a pull-to-refresh list of circle messages for a person and query type, loaded through
 * WBMessageService in pages of mDefaultPageSize and held by MessageAdapter. Paging uses a cursor:
 * onLoadMore sends the item id of the last loaded message as older_than, and onRefresh resets it
 * to -1. After each successful load, messages from groups the current identity has not joined are
 * dropped and the rest are sorted. As the adapter's change listener, this class also handles
 * deletes, sharing, more-options and attachment taps through bottom dialogs.
 */
package com.welbefen.kit.internal.common.view;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.circle.CircleMessageEventListener;
import com.welbefen.kit.internal.circle.CircleShareSender;
import com.welbefen.kit.internal.circle.MessageQueryType;
import com.welbefen.kit.internal.circle.adapter.MessageAdapter;
import com.welbefen.kit.internal.circle.adapter.MessageChangeListener;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.WBNormalMessageAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBThreadStatusPO;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.internal.common.view.cal.IXListViewListener;
import com.welbefen.kit.internal.common.view.dialog.DeleteBottomDialog;
import com.welbefen.kit.internal.common.view.dialog.MessageOptionBottomDialog;
import com.welbefen.kit.internal.common.view.dialog.ShareBottomDialog;
import com.welbefen.kit.internal.common.view.pop.AttachClickPopMenu;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.service.WBMessageService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class DetailMessageScreen extends RelativeLayout implements
      IXListViewListener, MessageChangeListener {
   MessageQueryType type;
   private ShareBottomDialog sharePopMenu;
   private MessageOptionBottomDialog optionPopMenu;
   private DeleteBottomDialog popMenu;
   int currentSize = 0;
   int older_than = -1;
   int groupId = -1;
   int personId;
   /**
    * Page size sent with every request, and also the threshold onLoad uses to decide whether more
    * pages may exist.
    */
   private final int mDefaultPageSize = 10;
   /**
    * Read once from the configuration flag mx_disable_circle_show_all_reply, which is false when
    * absent, and passed with every list request.
    */
   private boolean disableShowAllReply = false;
   WBMessageService service;
   Context context;
   MessageAdapter adapter;
   private XListView list;
   ProgressBar firstloading;
   LinearLayout nodata;

   /**
    * The caller supplies the spinner and the empty view. Pull-to-load and the has-more flag start
    * off, and only onLoad turns them on after data arrives.
    */
   public DetailMessageScreen(Context context, ProgressBar firstloading, LinearLayout nodata) {
      super(context);
      service = new WBMessageService();
      this.context = context;
      this.firstloading = firstloading;
      this.nodata = nodata;
      disableShowAllReply = ResourceUtil.getConfBoolean(context, "mx_disable_circle_show_all_reply", false);

      View view = LayoutInflater.from(this.context).inflate(R.layout.mx_contact_message_screen,
            null);
      list = (XListView) view.findViewById(R.id.xlist);
      WBSysUtils.showWatermarkBackground(list,
            WindowUtils.getDisplayMetrics(context).density);
      adapter = new MessageAdapter(context, this);
      list.setPullLoadEnable(false);
      list.setAdapter(adapter);
      list.setXListViewListener(this);
      list.setHasMore(false);
      addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
   }

   /**
    * Must be called before any refresh, because it sets the person and the query type that every
    * request uses.
    */
   public void init(int personId, MessageQueryType type) {
      this.personId = personId;
      this.type = type;
      firstloading.setVisibility(View.VISIBLE);
      onRefresh();
   }

   public MessageAdapter getAdapter() {
      return adapter;
   }

   public ArrayList<MessagePO> getMessages() {
      return adapter.getMessages();
   }

   public int getGroupID() {
      return groupId;
   }

   /**
    * Besides redrawing, it records the circle refresh mark and saves the unread mark keyed by the
    * current identity's id. The delete callbacks run these same steps.
    */
   @Override
   public void messageDataChange(Object object) {
      adapter.notifyDataSetChanged();
      MXContext.getInstance().saveCircleRefreshMark();
      MXPreferenceEngine.getInstance(context).saveCircleTotalUnreadMark(String.valueOf(MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId()));
   }

   /**
    * context is cast to Activity to measure the soft button bar, so this screen must be created
    * with an Activity. With bottom gravity, that height lifts the popup above the bar.
    */
   @Override
   public void onMessageAttachClick(WBNormalMessageAttachmentPO attachment, int messageIndex,
         int attachIndex) {
      AttachClickPopMenu menu = new AttachClickPopMenu(context, attachment,
            messageIndex, attachIndex);
      if (!menu.isShowing()) {
         menu.showAtLocation(list, Gravity.BOTTOM, 0,
               WBSysUtils.getSoftButtonsBarSizePort((Activity) context));
      }
   }

   @Override
   public void onScrollTo(MessagePO message) {

   }

   /**
    * Unlike the file screen, the has-more flag is set before the visibility check, so it is
    * updated even while this view is hidden.
    */
   private void onLoad() {
      firstloading.setVisibility(View.GONE);
      list.stopRefresh();
      list.stopLoadMore();
      String nowTime = WBSysUtils.getNowTime(context
            .getString(R.string.mx_refresh_format_m_d));
      list.setRefreshTime(nowTime);
      // More is assumed when at least a full page is shown; for example, 10 items gives true
      // and 9 items gives false.
      list.setHasMore(adapter.getCount() >= mDefaultPageSize);
      if (!isShown()) {
         return;
      }

      if (adapter.getCount() > 0) {
         list.setPullLoadEnable(true);
         nodata.setVisibility(GONE);
      } else {
         list.setPullLoadEnable(false);
         nodata.setVisibility(VISIBLE);
      }
   }

   @Override
   public void onRefresh() {
      // A cursor of -1 drops the position reached by earlier load-mores, and the result replaces
      // the adapter contents.
      older_than = -1;
      service.getMessageList(false, type, groupId, personId, -1, older_than, -1, null, null, mDefaultPageSize, disableShowAllReply,
            new WBViewCallBack(context) {
         @Override
         public void success(Object object) {
            ArrayList<MessagePO> list = (ArrayList<MessagePO>) object;
            // The contents are replaced first so that removeUnJoinedGroupMessage, which filters
            // the adapter's whole data set, and the sort both work on the new page.
            adapter.replaceAll(list);
            removeUnJoinedGroupMessage(list);
            adapter.sort();
            adapter.notifyDataSetChanged();
            onLoad();
         }

         @Override
         public void failure(MXError error) {
            // On failure only the refresh header is stopped. onLoad does not run, so the spinner
            // and the empty view keep their current state.
            super.failure(error);
            DetailMessageScreen.this.list.stopRefresh();
         }
      });
   }

   @Override
   public void onLoadMore() {
      // The count at request time is both the source of the cursor and the insertion point for the
      // arriving page. For example, with 10 messages loaded, older_than becomes the item id of the
      // message at index 9, and the new page is inserted at index 10.
      currentSize = adapter.getCount();
      if (currentSize > 0) {
         older_than = ((MessagePO) adapter.getItem(currentSize - 1))
               .getMessageItemPO().getId();
      } else {
         older_than = -1;
      }
      service.getMessageList(false, type, groupId, personId, -1, older_than, -1, null, null, mDefaultPageSize, disableShowAllReply,
            new WBViewCallBack(context) {
         @Override
         public void success(Object object) {
            ArrayList<MessagePO> list = (ArrayList<MessagePO>) object;
            // An empty page disables pull-to-load. onLoad is skipped, so the has-more flag and the
            // empty view keep their previous values.
            if (list == null || list.isEmpty()) {
               firstloading.setVisibility(View.GONE);
               DetailMessageScreen.this.list.stopRefresh();
               DetailMessageScreen.this.list.stopLoadMore();
               DetailMessageScreen.this.list.setPullLoadEnable(false);
            } else {
               // Filtering and sorting run over the whole adapter after the insert, so earlier
               // pages are filtered again as well.
               adapter.addAll(currentSize, list);
               removeUnJoinedGroupMessage(list);
               adapter.sort();
               adapter.notifyDataSetChanged();
               onLoad();
            }

         }

         @Override
         public void failure(MXError error) {
            super.failure(error);
            DetailMessageScreen.this.list.stopLoadMore();
         }
      });
   }

   /**
    * Collects messages whose group id, as a string, is not among the current identity's joined
    * groups, then removes them in one call after the loop so the data set is not changed while it
    * is iterated. For example, with joined groups "3" and "7", a message in group 5 is removed.
    * With no current user or identity, nothing is removed.
    */
   private void removeUnJoinedGroupMessage(ArrayList<MessagePO> inputlist) {
      ArrayList<MessagePO> removeList = new ArrayList<MessagePO>();
      ArrayList<MessagePO> dataSet = adapter.getMessages();
      UserAccount account = MXCacheManager.getInstance().getCurrentUser();
      if (account != null && account.getCurrentIdentity() != null) {
         List<String> contacts = account.getCurrentIdentity().getJoined_groups();
         for (MessagePO message : dataSet) {
            if (!contacts.contains(String.valueOf(message.getGroupPO().getId()))) {
               removeList.add(message);
            }

         }
         adapter.removeAll(removeList);
      }
   }

   @Override
   public void messageRemoved(final MessagePO message) {
      popMenu = new DeleteBottomDialog(context);
      popMenu.setDataChangedListener(new DeleteBottomDialog.DataChangedListener() {
         @Override
         public void updateDataAfterChange() {
            service.deleteMessage(message.getMessageItemPO().getId(),
                  new WBViewCallBack(context, true, context
                        .getResources()
                        .getString(R.string.mx_warning_dialog_title), context
                        .getResources()
                        .getString(R.string.mx_warning_dialog_in_progress)) {
                  @Override
                  public void success(Object object) {

                     adapter.remove(message);
                     adapter.notifyDataSetChanged();
                     MXContext.getInstance().saveCircleRefreshMark();
                     MXPreferenceEngine.getInstance(context).saveCircleTotalUnreadMark(String.valueOf(MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId()));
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

   @Override
   public void messageReplyRemoved(final MessagePO message, final MessagePO reply) {
      popMenu = new DeleteBottomDialog(context);
      popMenu.setDataChangedListener(new DeleteBottomDialog.DataChangedListener() {
         @Override
         public void updateDataAfterChange() {
            service.deleteMessage(reply.getMessageItemPO().getId(),
                  new WBViewCallBack(context, true, context
                        .getResources()
                        .getString(R.string.mx_warning_dialog_title), context
                        .getResources()
                        .getString(R.string.mx_warning_dialog_in_progress)) {
                  @Override
                  public void success(Object object) {
                     message.getReplyList().remove(reply);
                     WBThreadStatusPO statusPO = message.getThreadVO()
                           .getStats();
                     int updateCount = statusPO.getUpdates() - 1;
                     if (updateCount >= 0) {
                        statusPO.setUpdates(updateCount);
                     } else {
                        statusPO.setUpdates(0);
                     }
                     adapter.notifyDataSetChanged();
                     MXContext.getInstance().saveCircleRefreshMark();
                     MXPreferenceEngine.getInstance(context).saveCircleTotalUnreadMark(String.valueOf(MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId()));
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
    * context must be an Activity, since it is cast when the CircleShareSender for this message is
    * built as the dialog's share listener.
    */
   @Override
   public void messageShare(MessagePO message) {
      sharePopMenu = new ShareBottomDialog(context);
      sharePopMenu.setShareDataListener(new CircleShareSender((Activity) context,
            message));
      if (!sharePopMenu.isShowing()) {
         sharePopMenu.show();
      }
   }

   /**
    * The dialog is built for this message with a CircleMessageEventListener that is given the
    * context, a false flag, the message and this screen.
    */
   @Override
   public void messageMoreOption(MessagePO message) {
      optionPopMenu = new MessageOptionBottomDialog(context, message, new CircleMessageEventListener(
            context, false, message, this));
      if (!optionPopMenu.isShowing()) {
         optionPopMenu.show();
      }
   }
}
