package com.welbefen.kit.internal.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.adapter.ConversationListAdapter;
import com.welbefen.kit.ui.chat.ChatManager;
import com.welbefen.kit.ui.widget.MXDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen listing the conversations of one catalog, taken from the "catalog_id" extra and titled
 * from "catalog_name"; it reloads when the shared refresh mark is set or the refresh broadcast
 * arrives.
 */
public class ConversationCatalogActivity extends BaseActivity {
    private ImageButton leftBtn = null;
    private TextView title = null;
    private ListView list;
    private List<Conversation> conversationList = new ArrayList<Conversation>();
    private ConversationListAdapter adapter;
    private Handler mHandler = null;
    private UserAccount currentUserInfo;
    private TextView leftUnreadCount;
    private BroadcastReceiver refreshBroadcastReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
        setContentView(R.layout.mx_conversation_catalog_list);
        title = (TextView) findViewById(R.id.title_name);
        title.setText(getIntent().getStringExtra("catalog_name"));
        leftBtn = (ImageButton) findViewById(R.id.title_left_button);

        leftBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        leftUnreadCount = (TextView) findViewById(R.id.title_left_unread_count);
        leftUnreadCount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        mHandler = new Handler();
        list = (ListView) findViewById(R.id.list);
        adapter = new ConversationListAdapter(this, conversationList);
        adapter.setCatalogConversation(true);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {

                // A position equal to the list size lies past the last conversation (for example a
                // footer row), so it is ignored rather than passed to get().
                if (position == conversationList.size()) {
                    return;
                }

                Conversation conversation = conversationList.get(position);


                Intent intent = new Intent(ConversationCatalogActivity.this, ConversationActivity.class);

                // Unread handling runs before the extras are added, so it works on the same intent
                // that is started below.
                WBSysUtils.handleUnreadMessage(ConversationCatalogActivity.this, conversation, intent);

                // The unread badge and image on the tapped row are hidden at once, without waiting
                // for a reload.
                View smsNumView = view.findViewById(R.id.sms_num);
                if (smsNumView != null) {
                    smsNumView.setVisibility(View.GONE);
                }
                View headImageView = view.findViewById(R.id.sms_unread_image);
                if (headImageView != null) {
                    headImageView.setVisibility(View.GONE);
                }

                intent.putExtra("conversation_show_left_unread_count", false);
                intent.putExtra("conversation_object", conversation);

                startActivity(intent);
                // Setting the refresh mark makes onResume reload this list when the user returns
                // from the conversation.
                MXContext.getInstance().saveConversationRefreshMark();
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {


            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View view,
                                           int position, long id) {
                // Long-press past the last row is consumed without a dialog.
                if (position == conversationList.size()) {
                    return true;
                }

                final Conversation conversation = conversationList
                        .get(position);
                int type = 0;
                // A positive display order gives type 0, which offers only delete; any other order
                // also offers top or untop.
                if (conversation.getDisplay_order() > 0) {
                    type = 0;
                } else {
                    type = 1;
                }
                MXDialog.Builder dialog = new MXDialog.Builder(ConversationCatalogActivity.this);
                dialog.setTitle(getConversationName(conversation, view));

                if (type != 0) {
                    dialog.setItems(new String[]{getString(R.string.mx_ask_delete_conversation),
                            conversation.isTop() ? getString(R.string.mx_ask_untop_conversation) : getString(R.string.mx_ask_top_conversation)}, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DBStoreHelper helper = DBStoreHelper.getInstance(ConversationCatalogActivity.this);
                            // Item 0 is delete; any other index toggles top state locally and
                            // reloads straight away.
                            if (which == 0) {
                                ConversationService conversationService = new ConversationService();
                                conversationService.removeLocalConversation(ConversationCatalogActivity.this, conversation, new WBViewCallBack(ConversationCatalogActivity.this, true, getResources()
                                        .getString(R.string.mx_warning_dialog_title), getString(R.string.mx_dialog_delete_inprogress_please_wait)) {
                                    public void success(Object obj) {
                                        // On delete the list reloads only after the service
                                        // reports success; on failure a toast is shown and the
                                        // list stays as it was.
                                        loadConversationList();
                                    }

                                    public void failure(MXError mxError) {
                                        WBSysUtils.toast(mContext, R.string.mx_conversation_delete_disable_alert, Toast.LENGTH_SHORT);
                                    }
                                });
                                dialog.dismiss();
                            } else {
                                helper.updateConversationTopAt(conversation);
                                loadConversationList();
                                dialog.dismiss();
                            }

                            // In this dialog the refresh mark is set at once, even while the
                            // delete is still running; the delete-only dialog below sets it only
                            // on success.
                            MXContext.getInstance().saveConversationRefreshMark();
                        }
                    });
                } else {
                    if (type == 0) {
                        CharSequence[] items = {getString(R.string.mx_ask_delete_conversation)};
                        dialog.setItems(items, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ConversationService conversationService = new ConversationService();
                                conversationService.removeLocalConversation(ConversationCatalogActivity.this, conversation, new WBViewCallBack(ConversationCatalogActivity.this, true, getResources()
                                        .getString(R.string.mx_warning_dialog_title), getString(R.string.mx_dialog_delete_inprogress_please_wait)) {
                                    public void success(Object obj) {
                                        loadConversationList();
                                        MXContext.getInstance().saveConversationRefreshMark();
                                    }

                                    public void failure(MXError mxError) {
                                        WBSysUtils.toast(mContext, R.string.mx_conversation_delete_disable_alert, Toast.LENGTH_SHORT);
                                    }
                                });
                                dialog.dismiss();
                            }
                        });
                    }
                }
                dialog.show();

                return true;
            }
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welbefen.action.conversationList.refresh");
        refreshBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.welbefen.action.conversationList.refresh".equals(intent.getAction())) {
                    loadConversationList();
                }
            }
        };
        // The receiver is guarded by the app signature permission, so only senders holding it can
        // trigger a reload; it is unregistered in onDestroy.
        registerReceiver(refreshBroadcastReceiver, intentFilter, MXKit.getInstance().getAppSignaturePermission(), null);
        loadConversationList();
        updateLeftUnreadCount();
    }

    private void updateLeftUnreadCount() {
        MXUIEngine.getInstance().getChatManager().addChatItemNotifierListener(new ChatManager.ChatItemNotifier() {
            public void refreshChatUnReadCount(int unreadCount) {
                // Counts of zero or below leave the label as it is, so it is never hidden again
                // once shown.
                if (unreadCount <= 0) {
                    return;
                }
                // Capped at 999 so the label stays short; for example 1500 is shown as 999.
                if (unreadCount >= 999) {
                    unreadCount = 999;
                }
                String title = MXUIEngine.getInstance().getChatManager().getHeaderTitleView().getText().toString();
                leftUnreadCount.setVisibility(View.VISIBLE);
                leftUnreadCount.setText(String.format(getString(R.string.mx_system_title_left_unread_count), title, unreadCount));
            }
        });
    }

    /**
     * For group chats the member count is the number of comma-separated ids, so "3,7,9" gives 3.
     * For other chats the name is read from the row's view, so the view must be the row of this
     * conversation.
     */
    private String getConversationName(Conversation conversation, View view) {
        if (conversation.isMultiUser()) {
            if (conversation.getConversation_name() != null) {
                return conversation.getConversation_name() + String.format(getString(R.string.mx_conversation_multi_title_detail), conversation.getInterlocutor_user_ids().split(",").length);
            } else {
                return getString(R.string.mx_conversation_multi_title_label) + String.format(getString(R.string.mx_conversation_multi_title_detail), conversation.getInterlocutor_user_ids().split(",").length);
            }
        } else {
            TextView nameTxt = (TextView) view.findViewById(R.id.conversation_name);
            return nameTxt.getText().toString();
        }
    }


    private List<Conversation> queryConversationListByCatalog(String catalogId) {
        currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
        // Returns null when no user is cached; the caller treats that the same as an empty result.
        if (currentUserInfo == null) return null;
        return DBStoreHelper.getInstance(this).queryConversationListByCatalog(currentUserInfo.getCurrentIdentity().getId(), catalogId);
    }

    private void onLoad() {
        mHandler.post(new Runnable() {
            public void run() {
                handleTotalUnreadCount();

            }
        });
    }

    private void handleTotalUnreadCount() {
        WBSysUtils.sendDispatchUnseen(this, false);

    }

    /**
     * Posted to the handler so the reload runs on the main thread, even when it is called from a
     * service callback.
     */
    private void loadConversationList() {
        mHandler.post(new Runnable() {
            public void run() {
                String catalogId = getIntent().getStringExtra("catalog_id");
                loadConversationCatalogList(catalogId);
            }
        });
    }


    private void loadConversationCatalogList(String catalogId) {
        List<Conversation> list = queryConversationListByCatalog(catalogId);
        // A null or empty result clears the list, so deleted conversations do not linger.
        if (list != null && !list.isEmpty()) {
            conversationList.clear();
            conversationList.addAll(list);
            adapter.notifyDataSetChanged();
        } else {
            conversationList.clear();
            adapter.notifyDataSetChanged();
        }
        // The unseen count is sent again after every reload.
        onLoad();
    }

    protected void onResume() {
        super.onResume();
        currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
        // With no signed-in identity the list is left unchanged, because the query needs the
        // identity id.
        if (currentUserInfo == null || currentUserInfo.getCurrentIdentity() == null) {
            return;
        }
        if (MXContext.getInstance().checkConversationRefreshMark())
            loadConversationList();
    }

    @Override
    protected void onDestroy() {

        unregisterReceiver(refreshBroadcastReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }


}
