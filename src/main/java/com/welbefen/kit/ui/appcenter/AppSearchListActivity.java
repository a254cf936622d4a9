/*
 * Shows the apps matching a search condition passed in through the intent, queried once from the
 * local database when the activity is created. handleIntent() must run before the adapter is built
 * so the adapter gets the condition for highlighting, and search() runs last because it fills the
 * list the adapter already holds. Tapping a row follows the same path as the interactive search
 * screen: skip apps being installed, drop fast repeat taps, let a registered listener veto, then
 * hand the app to AppcenterLaunchHelper.
 */
package com.welbefen.kit.ui.appcenter;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.ui.appcenter.internal.AppcenterLaunchHelper;

import java.util.ArrayList;
import java.util.List;

public class AppSearchListActivity extends BaseActivity {

    /**
     * Intent extra key for the search text; when the extra is missing, the condition is null.
     */
    public static final String APP_SEARCH_CONDITION_KEY = "app_search_condition";

    private ListView list;

    private ImageButton leftBtn = null;

    private TextView title = null;

    private ProgressBar firstloading;

    private List<AppInfo> searchResult = new ArrayList<AppInfo>();

    private AppSearchAdapter adapter;

    private String condition;

    private long lastTimeClick = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_app_search_list_layout);
        title = (TextView) findViewById(R.id.title_name);
        title.setText(getResources().getString(R.string.mx_common_search_app_tip));
        leftBtn = (ImageButton) findViewById(R.id.title_left_button);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        list = (ListView) findViewById(R.id.list);
        firstloading = (ProgressBar) findViewById(R.id.firstloading);
        handleIntent();
        adapter = new AppSearchAdapter(this, searchResult, condition);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppInfo appInfo = searchResult.get(position);
                if (AppcenterLaunchHelper.getInstance().getInstallingApps().contains(appInfo.getApp_id())) {
                    return;
                }
                long currTime = System.currentTimeMillis();
                // Taps within 1000 ms of the last accepted one are ignored.
                if ((currTime - lastTimeClick) < 1000) {
                    return;
                }
                lastTimeClick = currTime;
                boolean clickable = true;
                AppCenterManager appCenterManager = MXUIEngine.getInstance().getAppCenterManager();
                AppCenterManager.OnAppClickListener appListener = appCenterManager.getAppListener();
                if (appListener != null) {
                    clickable = appListener.onClick(AppSearchListActivity.this, appInfo.getApp_id());
                }
                if (clickable) {
                    appInstallOrUpdate(appInfo, view, true, true);
                }
            }
        });
        search();
    }

    /**
     * The progress bar and adapter are given to AppcenterLaunchHelper before launch, so the helper
     * holds them while it shows progress and refreshes rows.
     */
    private void appInstallOrUpdate(AppInfo appInfo, View itemView, boolean needInstallApp, boolean needUpdateAppVersion) {
        if (itemView == null) {
            return;
        }
        if (AppcenterLaunchHelper.getInstance().loadingAppContain(appInfo.getApp_id())) {
            return;
        }
        TextView progress = (TextView) itemView.findViewById(R.id.app_upgrade_progress);
        String progressTemp = appInfo.getProgressText();
        if (!TextUtils.isEmpty(progressTemp) && progressTemp.contains("%")) {
            // 正在下载,不做任何相应.
            return;
        }
        firstloading.setVisibility(View.VISIBLE);
        AppcenterLaunchHelper.getInstance().setLoadingView(firstloading);
        AppcenterLaunchHelper.getInstance().setAdapter(adapter);
        AppcenterLaunchHelper.getInstance().launch(this, appInfo, needInstallApp, needUpdateAppVersion);
    }

    void handleIntent() {
        condition = getIntent().getStringExtra(APP_SEARCH_CONDITION_KEY);
    }

    /**
     * Queries synchronously on the calling thread; without a current identity the list stays
     * empty.
     */
    private void search() {
        UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
        if (currentUser == null || currentUser.getCurrentIdentity() == null) {
            return;
        }
        List<AppInfo> apps = DBStoreHelper.getInstance(this).searchAppList(currentUser.getCurrentIdentity().getId(), condition);
        searchResult.clear();
        // The list object is kept and refilled because the adapter holds a reference to it.
        searchResult.addAll(apps);
        adapter.notifyDataSetChanged();

    }
}
