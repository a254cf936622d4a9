package com.welbefen.client;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.client.activity.OpenHorizontalScreenActivity;
import com.welbefen.client.activity.PersonalInformationActivity;
import com.welbefen.client.activity.SystemAboutActivity;
import com.welbefen.client.activity.SystemAppSettingActivity;
import com.welbefen.client.activity.SystemChangeSkinActivity;
import com.welbefen.client.service.UpgradeService;
import com.welbefen.client.util.PreferenceUtils;
import com.welbefen.kit.MXConstants;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.ui.widget.skin.service.ThemeCallBack;
import com.welbefen.kit.ui.widget.skin.service.ThemeService;
import com.welbefen.kit.internal.common.FontSettingActivity;
import com.welbefen.kit.internal.common.DebugActivity;
import com.welbefen.kit.internal.common.MXDeviceManagerActivity;
import com.welbefen.kit.internal.common.SystemMeActivity;
import com.welbefen.kit.plugin.android.dignostic.DiagnosticActivity;
import com.welbefen.kit.plugin.android.maintain.CleanCacheActivity;
import com.welbefen.kit.plugin.test.ImageUploadTestActivity;
import com.welbefen.kit.internal.screenlock.SystemSettingGesturePasswordActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * The main screen: a bar of tabs (the list is the client_tab_items setting) over the chosen tab's
 * screen. The kit's tab screens run inside this one as child activities; "settings" is the client's
 * own page leading to its settings screens. A tab whose screen is not in the build shows its title.
 */
public class ClientTabActivity extends ActivityGroup implements View.OnClickListener {

    private static final Map<String, String> TAB_SCREENS = new HashMap<String, String>();

    static {
        TAB_SCREENS.put("chat", "com.welbefen.kit.ui.chat.MXChatActivity");
        TAB_SCREENS.put("contacts", "com.welbefen.kit.ui.contacts.MXContactsActivity");
        TAB_SCREENS.put("circle", "com.welbefen.kit.ui.circle.MXCircleActivity");
        TAB_SCREENS.put("appcenter", "com.welbefen.kit.ui.appcenter.MXAppCenterActivity");
        TAB_SCREENS.put("news", "com.welbefen.kit.ui.news.activity.MXNewsActivity");
        TAB_SCREENS.put("discovery", "com.welbefen.kit.ui.news.activity.MXDiscoveryActivity");
    }

    private String[] tabNames;

    private LinearLayout tabBar;

    private FrameLayout tabContent;

    private View settingsPage;

    private int currentTab = -1;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppApplication.ACTION_FINISH.equals(intent.getAction())) {
                backToLogin();
            } else {
                refreshBadges();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppApplication.ACTION_FINISH.equals(getIntent().getAction())) {
            backToLogin();
            return;
        }
        setContentView(R.layout.activity_client_tab);
        tabBar = (LinearLayout) findViewById(R.id.tab_bar);
        tabContent = (FrameLayout) findViewById(R.id.tab_content);
        tabNames = getResources().getStringArray(R.array.client_tab_items);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < tabNames.length; i++) {
            View item = inflater.inflate(R.layout.client_tab_item, tabBar, false);
            ((TextView) item.findViewById(R.id.tab_title)).setText(tabTitle(tabNames[i]));
            item.setTag(i);
            item.setOnClickListener(this);
            tabBar.addView(item);
        }
        MXKit.getInstance().setClientTabIsExist(true);
        CircleTab.install(this);
        NewsTab.install(this);
        AppsTab.install();
        MXKit.getInstance().setViewSwitchListener(new MXUIEngine.ViewSwitchListener() {
            @Override
            public void switchToCircle(Context context, int tag) {
                for (int i = 0; i < tabNames.length; i++) {
                    if ("circle".equals(tabNames[i])) {
                        selectTab(i);
                        MXUIEngine.getInstance().switchCircleGroup(tag);
                    }
                }
            }
        });
        IntentFilter filter = new IntentFilter(AppApplication.ACTION_FINISH);
        filter.addAction("com.welbefen.kit.dispatch.unread");
        filter.addAction(UpgradeService.ACTION_NEW_VERSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        if (MXKit.getInstance().getTabActivityStatusListener() != null) {
            MXKit.getInstance().getTabActivityStatusListener().onCreate(this);
        }
        selectTab(0);
        openNotifiedChat(getIntent());
        MXKit.getInstance().initAttend(this);
        new ThemeService().requestRemoteTheme(this, new ThemeCallBack(this) {
            @Override
            public void onSuccess(Object obj) {
            }

            @Override
            public void onFail(MXError error) {
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (AppApplication.ACTION_FINISH.equals(intent.getAction())) {
            backToLogin();
        } else {
            openNotifiedChat(intent);
        }
    }

    /** A tapped chat notification names its conversation: the chat tab shows and the conversation opens. */
    private void openNotifiedChat(Intent intent) {
        int conversationId = intent.getIntExtra(MXConstants.IntentKey.SHOW_CURRENT_CHAT_ID, -999);
        if (conversationId == -999) {
            return;
        }
        intent.removeExtra(MXConstants.IntentKey.SHOW_CURRENT_CHAT_ID);
        selectTab(0);
        MXUIEngine.getInstance().getChatManager().autoEnterChat(this, conversationId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (tabBar == null) {
            return;
        }
        refreshBadges();
        if (MXKit.getInstance().getMxMainPageStatusListener() != null) {
            MXKit.getInstance().getMxMainPageStatusListener().onDisplayed(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CircleTab.onActivityResult(requestCode, resultCode, data);
        if (MXKit.getInstance().getTabActivityStatusListener() != null) {
            MXKit.getInstance().getTabActivityStatusListener().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (tabBar != null) {
            unregisterReceiver(receiver);
            MXKit.getInstance().setClientTabIsExist(false);
            if (MXKit.getInstance().getTabActivityStatusListener() != null) {
                MXKit.getInstance().getTabActivityStatusListener().onDestroy(this);
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_my_info:
                startActivity(new Intent(this, PersonalInformationActivity.class));
                break;
            case R.id.setting_app_setting:
                startActivity(new Intent(this, SystemAppSettingActivity.class));
                break;
            case R.id.setting_change_skin:
                startActivity(new Intent(this, SystemChangeSkinActivity.class));
                break;
            case R.id.setting_screen_rotation:
                startActivity(new Intent(this, OpenHorizontalScreenActivity.class));
                break;
            case R.id.setting_about:
                startActivity(new Intent(this, SystemAboutActivity.class));
                break;
            case R.id.setting_me:
                startActivity(new Intent(this, SystemMeActivity.class));
                break;
            case R.id.setting_favorite:
                MXAPI.getInstance(this).viewFavorite();
                break;
            case R.id.setting_safe_box:
                MXAPI.getInstance(this).getSafetyDepositBoxRandomCode(this, MXAPI.getInstance(this).currentUser().getNetworkID());
                MXAPI.getInstance(this).startSafetyDepositBoxActivity(this,
                        MXAPI.getInstance(this).currentUser().getLoginName());
                break;
            case R.id.setting_networks:
                MXAPI.getInstance(this).viewNetworkList();
                break;
            case R.id.setting_devices:
                startActivity(new Intent(this, MXDeviceManagerActivity.class));
                break;
            case R.id.setting_gesture:
                startActivity(new Intent(this, SystemSettingGesturePasswordActivity.class));
                break;
            case R.id.setting_font:
                startActivity(new Intent(this, FontSettingActivity.class));
                break;
            case R.id.setting_debug:
                startActivity(new Intent(this, DebugActivity.class));
                break;
            case R.id.setting_clean_cache:
                startActivity(new Intent(this, CleanCacheActivity.class));
                break;
            case R.id.setting_diagnostic:
                startActivity(new Intent(this, DiagnosticActivity.class));
                break;
            case R.id.setting_upload_test:
                startActivity(new Intent(this, ImageUploadTestActivity.class));
                break;
            case R.id.title_right_secret: // the chat tab header's entry to the secret chats
                MXUIEngine.getInstance().getChatManager().getOnSecretClickListener().onChatHeaderSecretClick();
                break;
            default:
                selectTab((Integer) v.getTag());
                break;
        }
    }

    private void selectTab(int index) {
        if (index == currentTab) {
            return;
        }
        currentTab = index;
        String name = tabNames[index];
        View page;
        if ("settings".equals(name)) {
            page = settingsPage();
        } else {
            Class<?> screen = tabScreen(name);
            if (screen != null) {
                page = getLocalActivityManager().startActivity(name, new Intent(this, screen)).getDecorView();
                if ("chat".equals(name)) {
                    page.findViewById(R.id.title_right_secret).setOnClickListener(this);
                }
            } else {
                TextView title = new TextView(this);
                title.setGravity(Gravity.CENTER);
                title.setText(tabTitle(name));
                page = title;
            }
        }
        if (page.getParent() != null) {
            ((ViewGroup) page.getParent()).removeView(page);
        }
        tabContent.removeAllViews();
        tabContent.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            tabBar.getChildAt(i).setSelected(i == index);
        }
    }

    private View settingsPage() {
        if (settingsPage == null) {
            settingsPage = LayoutInflater.from(this).inflate(R.layout.client_tab_settings, tabContent, false);
            ((TextView) settingsPage.findViewById(R.id.title_name)).setText(tabTitle("settings"));
            int[] rows = {R.id.setting_my_info, R.id.setting_app_setting, R.id.setting_change_skin,
                    R.id.setting_screen_rotation, R.id.setting_about, R.id.setting_me, R.id.setting_favorite,
                    R.id.setting_safe_box, R.id.setting_networks, R.id.setting_devices, R.id.setting_gesture,
                    R.id.setting_font, R.id.setting_debug, R.id.setting_clean_cache, R.id.setting_diagnostic,
                    R.id.setting_upload_test};
            for (int row : rows) {
                settingsPage.findViewById(row).setOnClickListener(this);
            }
        }
        refreshBadges();
        return settingsPage;
    }

    /**
     * The unread count on the chat tab, and the new-version mark on the settings tab and its About row.
     */
    private void refreshBadges() {
        boolean newVersion = PreferenceUtils.hasUpgradeMark(this);
        for (int i = 0; i < tabNames.length; i++) {
            TextView badge = (TextView) tabBar.getChildAt(i).findViewById(R.id.tab_badge);
            if ("chat".equals(tabNames[i])) {
                int unread = MXAPI.getInstance(this).queryAllNetworkChatUnread();
                badge.setText(String.valueOf(unread));
                badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            } else if ("circle".equals(tabNames[i])) {
                com.welbefen.kit.api.bean.MXCurrentUser user = MXAPI.getInstance(this).currentUser();
                badge.setText("");
                badge.setVisibility(user != null && MXAPI.getInstance(this).checkNetworkCircleUnread(user.getNetworkID())
                        ? View.VISIBLE : View.GONE);
            } else if ("settings".equals(tabNames[i])) {
                badge.setText(R.string.start_new_flag);
                badge.setVisibility(newVersion ? View.VISIBLE : View.GONE);
            }
        }
        if (settingsPage != null) {
            settingsPage.findViewById(R.id.setting_about_new_flag).setVisibility(newVersion ? View.VISIBLE : View.GONE);
        }
    }

    private String tabTitle(String name) {
        int id = getResources().getIdentifier("start_tab_" + name, "string", getPackageName());
        return id == 0 ? name : getString(id);
    }

    private Class<?> tabScreen(String name) {
        try {
            return Class.forName(TAB_SCREENS.get(name));
        } catch (Exception e) {
            return null;
        }
    }

    private void backToLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
