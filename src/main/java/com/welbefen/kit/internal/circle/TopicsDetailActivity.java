/*
 * Shows one topic's content as two switchable screens, a message flow and a file list, hosted one
 * at a time inside the root LinearLayout. onCreate reads the topic id and name from the intent and
 * binds the views. initScreen then wires the tab switcher and shows the message screen first. Both
 * screens share the same loading bar and empty-state view, which each tab click hides before
 * building a fresh screen. Context-menu items copy link text or notify a delete listener.
 * onRestart refreshes the file list, and onActivityResult hands results to the current message
 * screen's data.
 */
package com.welbefen.kit.internal.circle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.circle.adapter.FileClickListener;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.DetailFileListScreen;
import com.welbefen.kit.internal.common.view.DetailMessageScreen;
import com.welbefen.kit.internal.common.view.SpannableTextView;
import com.welbefen.kit.internal.common.view.TabSwitcher;
import com.welbefen.kit.internal.common.view.pop.FileClickPopMenu;
import com.welbefen.kit.ui.circle.CircleManager;

/**
 * 话题详情进入数据页面
 * 
 */
public class TopicsDetailActivity extends BaseActivity {

    /**
     * The message screen currently or last shown; it is rebuilt on every click of tab 0, and
     * onActivityResult works on whichever instance is stored here.
     */
    private DetailMessageScreen messageFlow = null;

    /**
     * Stays null until the file tab is first chosen, which is why onRestart checks it before
     * refreshing.
     */
    private DetailFileListScreen fileList = null;

    /**
     * -1 when the intent carries no TOPIC_ID; the value is passed unchanged to both screens.
     */
    private int topicId;

    private String topicName;

    private LinearLayout root = null;

    private TabSwitcher person_detail_switcher;

    private ImageButton titleLeftButton = null;

    private TextView titleName = null;

    /**
     * The loading bar and empty-state view are owned by the activity's layout but handed to every
     * screen, which toggle them while loading.
     */
    private ProgressBar firstloading;
    private LinearLayout nodata;

    public static final String TOPIC_ID = "topic_id";
    public static final String TOPIC_NAME = "topic_name";
    public static final String PERSONAL_CONTACT_ADD_SEARCH = "searched_person_detail";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_topic_switch_detail);
        root = (LinearLayout) this.findViewById(R.id.contact_detail_content);
        // Default -1 applies when the caller omits the extra.
        topicId = getIntent().getIntExtra(TOPIC_ID, -1);
        topicName = getIntent().getStringExtra(TOPIC_NAME);
        // initView must run before initScreen, because initScreen uses the title, switcher, nodata
        // and firstloading views that initView looks up.
        initView();
        initScreen();
    }

    private void initView() {
        titleName = (TextView) findViewById(R.id.title_name);
        titleLeftButton = (ImageButton) findViewById(R.id.title_left_button);
        titleLeftButton.setVisibility(View.VISIBLE);
        titleLeftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TopicsDetailActivity.this.finish();
            }
        });
        person_detail_switcher = (TabSwitcher) findViewById(R.id.topic_detail_switcher);
        nodata = (LinearLayout) findViewById(R.id.nodata);
        firstloading = (ProgressBar) findViewById(R.id.firstloading);
    }

    private void initScreen() {
        // With a null name the title keeps whatever the layout gives it.
        if (topicName != null) titleName.setText(topicName);
        // One params object makes each screen fill the root; the click listener captures it, so
        // both tabs use the same sizing.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        // If the layout has no switcher, no tab listener is set and only the default message
        // screen below is ever shown.
        if (person_detail_switcher != null) {
            person_detail_switcher.setOnItemClickLisener(new TabSwitcher.OnItemClickLisener() {

                @Override
                public void onItemClickLisener(View v, int position) {
                    // Both indicators are hidden first because the previous screen may have left
                    // one visible; the new screen receives the same views and shows them again as
                    // needed.
                    nodata.setVisibility(View.GONE);
                    firstloading.setVisibility(View.GONE);
                    switch (position) {
                        case 0:
                            // A new instance on every click, so returning to this tab reloads the
                            // messages instead of restoring the old list.
                            messageFlow = new DetailMessageScreen(TopicsDetailActivity.this, firstloading, nodata);
                            messageFlow.init(topicId, MessageQueryType.MESSAGE_QUERY_TYPE_ABOUT_TOPIC);
                            // Clearing root first keeps exactly one screen attached at a time.
                            root.removeAllViews();
                            root.addView(messageFlow, params);
                            break;
                        case 1:
                            fileList = new DetailFileListScreen(TopicsDetailActivity.this, firstloading, nodata);
                            fileList.setOnFileClickListener(new FileClickListener() {

                                @Override
                                public void onFileOpenTypeChange(final ProgressBar progress_bar, final FilePO file) {
                                    // The option check only picks which menu variant is built; the
                                    // two branches differ only in the third constructor argument,
                                    // 5 versus 6.
                                    if (WBSysUtils.isDisplaySaveToCloudDiskOption(TopicsDetailActivity.this)) {
                                        FileClickPopMenu fileClickPopMenu = new FileClickPopMenu(
                                                TopicsDetailActivity.this, file, 5, 1);

                                        fileClickPopMenu.setOnDownloadClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                // Download delegates to the file list, passing the
                                                // row's progress bar so that row shows its own
                                                // progress.
                                                fileList.downloadOrOpenFile(progress_bar, file);
                                            }
                                        });

                                        if (!fileClickPopMenu.isShowing()) {
                                            // The menu is anchored to the bottom of the file list
                                            // and raised by the soft-buttons bar height so it sits
                                            // above the navigation bar.
                                            fileClickPopMenu
                                                    .showAtLocation(
                                                            fileList,
                                                            Gravity.BOTTOM,
                                                            0,
                                                            WBSysUtils
                                                                    .getSoftButtonsBarSizePort(TopicsDetailActivity.this));
                                        }
                                    } else {
                                        FileClickPopMenu fileClickPopMenu = new FileClickPopMenu(
                                                TopicsDetailActivity.this, file, 6, 1);
                                        fileClickPopMenu.setOnDownloadClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                fileList.downloadOrOpenFile(progress_bar, file);
                                            }
                                        });

                                        if (!fileClickPopMenu.isShowing()) {
                                            fileClickPopMenu
                                                    .showAtLocation(
                                                            fileList,
                                                            Gravity.BOTTOM,
                                                            0,
                                                            WBSysUtils
                                                                    .getSoftButtonsBarSizePort(TopicsDetailActivity.this));
                                        }
                                    }

                                }
                            });
                            fileList.init(topicId);
                            root.removeAllViews();
                            root.addView(fileList, params);
                            break;

                    }

                }
            });
        }

        // The initial screen is built exactly as tab 0 builds it, so the activity opens on
        // messages.
        messageFlow = new DetailMessageScreen(this, firstloading, nodata);
        messageFlow.init(topicId, MessageQueryType.MESSAGE_QUERY_TYPE_ABOUT_TOPIC);
        root.removeAllViews();
        root.addView(messageFlow, params);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and simply finishes; other keys fall through to the base class.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group 0, item 0 is copy: the menu info is cast to SpannableTextViewContextMenuInfo, so
        // this item must come from a SpannableTextView's context menu. Its link plain text goes to
        // the clipboard through the older android.text.ClipboardManager API.
        if (item.getGroupId() == 0 && item.getItemId() == 0) {
            ContextMenu.ContextMenuInfo info = item.getMenuInfo();
            SpannableTextView.SpannableTextViewContextMenuInfo spannableTextViewContextMenuInfo = (SpannableTextView.SpannableTextViewContextMenuInfo) info;
            String content = spannableTextViewContextMenuInfo.targetView.getLinkPlainText();
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(content);
            WBSysUtils.toast(this, getString(R.string.mx_toast_have_copy_to_clipboard), Toast.LENGTH_SHORT);

        } else if (item.getGroupId() == 0 && item.getItemId() == 1) {
            // Group 0, item 1 is delete: the action is delegated to the listener registered on the
            // engine's CircleManager, and nothing happens when none is registered.
            CircleManager.ReplyMessageDeleteListener replyMessageDeleteListener = MXUIEngine.getInstance().getCircleManager()
                    .getReplyMessageDeleteListener();
            if (replyMessageDeleteListener != null) replyMessageDeleteListener.onDelete();

        }
        // Returning false after both branches lets normal context-menu processing continue.
        return false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Refreshes the file list each time the activity comes back to the front, if the file tab
        // was ever opened.
        if (fileList != null) fileList.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to WBSysUtils.messageChange together with the message list, adapter and group
        // id of the stored message screen.
        if (messageFlow != null) WBSysUtils.messageChange(this, messageFlow.getMessages(), messageFlow.getAdapter(),
                requestCode, resultCode, data, messageFlow.getGroupID());

    }
}
