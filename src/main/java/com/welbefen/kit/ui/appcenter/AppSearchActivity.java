/*
 * Lets the user type a query, lists the matching apps from the local app database for the current
 * identity, and hands a tapped app to AppcenterLaunchHelper. Each text change passes the trimmed
 * text to search(), which stores it on one shared SearchRunnabel and runs it. If all apps are not
 * stored locally yet, the runnable first starts a full load through AppCenterService, and the load
 * callback runs the search again. Results are posted to the main looper and handed to
 * handleSearchResult, which swaps the list contents and toggles the result, no-data and
 * default-tip views.
 */
package com.welbefen.kit.ui.appcenter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.service.AppCenterService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.appcenter.internal.AppcenterLaunchHelper;

import java.util.ArrayList;
import java.util.List;

public class AppSearchActivity extends BaseActivity {

    private ImageButton leftBtn = null;

    private EditText search_input = null;

    private ListView searchResultListView;

    private List<AppInfo> searchResult = new ArrayList<AppInfo>();

    private AppSearchAdapter adapter;

    private ProgressBar loadingView;

    private ImageView searchInputDelete;

    private Thread searchThread;

    private SearchRunnabel searchRunnabel;

    private int currentUseId;

    private LinearLayout nodata;

    private LinearLayout default_tips;

    private long lastTimeClick = 0;

    /**
     * Three states of the local full-app store: not loaded, load in progress, loaded. The runnable
     * switches on them to decide whether to query or to load first.
     */
    private static final int ALL_APP_NO_READY = 100;

    private static final int ALL_APP_READYING = 101;

    private static final int ALL_APP_READY = 102;

    /**
     * Written by the load callbacks and read in SearchRunnabel.run(). It moves to loaded once the
     * service reports either success or failure.
     */
    private int allAppReadyStatus = ALL_APP_NO_READY;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mx_app_search_layout);
        UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
        // Without a user identity the activity returns before any view is looked up or any
        // listener is set, so the layout stays inert.
        if (currentUser == null || currentUser.getCurrentIdentity() == null) {
            return;
        }
        currentUseId = currentUser.getCurrentIdentity().getId();
        // Picks the starting state from whether the database already holds all apps for this
        // identity, so a store that is already filled is searched directly.
        if (!DBStoreHelper.getInstance(this).isStoreAllApps(currentUseId)) {
            allAppReadyStatus = ALL_APP_NO_READY;
        } else {
            allAppReadyStatus = ALL_APP_READY;
        }
        searchRunnabel = new SearchRunnabel(this);
        leftBtn = (ImageButton) findViewById(R.id.title_left_button);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();

            }
        });

        loadingView = (ProgressBar) findViewById(R.id.mx_loading);
        search_input = (EditText) findViewById(R.id.search_input);
        searchResultListView = (ListView) findViewById(R.id.mx_app_search_result_view);
        nodata = (LinearLayout) findViewById(R.id.nodata);
        default_tips = (LinearLayout) findViewById(R.id.default_tips);
        search_input.setHint(R.string.mx_app_search_hint);
        searchInputDelete = (ImageView) findViewById(R.id.mx_search_input_delete);
        searchInputDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                search_input.setText("");
            }
        });
        search_input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Input of only whitespace counts as empty: it hides the clear button, result list
                // and no-data view and shows the default tips instead of running a query.
                String condition = s.toString().trim();
                if (TextUtils.isEmpty(condition)) {
                    searchInputDelete.setVisibility(View.GONE);
                    searchResultListView.setVisibility(View.GONE);
                    nodata.setVisibility(View.GONE);
                    default_tips.setVisibility(View.VISIBLE);

                } else {
                    searchInputDelete.setVisibility(View.VISIBLE);
                    search(condition);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        adapter = new AppSearchAdapter(this, searchResult, "");
        searchResultListView.setAdapter(adapter);
        searchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the activity's searchResult list, which is the same list object
                // the adapter displays.
                AppInfo appInfo = searchResult.get(position);
                if (AppcenterLaunchHelper.getInstance().getInstallingApps().contains(appInfo.getApp_id())) {
                    return;
                }
                long currTime = System.currentTimeMillis();
                // Taps less than 1000 ms after the last accepted one are dropped. For example,
                // with a tap accepted at 5000 ms, a tap at 5600 ms gives 600 and is ignored, while
                // one at 6200 ms is accepted and becomes the new reference.
                if ((currTime - lastTimeClick) < 1000) {
                    return;
                }
                lastTimeClick = currTime;
                boolean clickable = true;
                AppCenterManager appCenterManager = MXUIEngine.getInstance().getAppCenterManager();
                AppCenterManager.OnAppClickListener appListener = appCenterManager.getAppListener();
                // A registered app-click listener can veto the launch by returning false. With no
                // listener, every tap that got this far proceeds.
                if (appListener != null) {
                    clickable = appListener.onClick(AppSearchActivity.this, appInfo.getApp_id());
                }
                if (clickable) {
                    appInstallOrUpdate(appInfo, view, true, true);
                }
            }
        });
        searchResultListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change of scroll state closes the soft keyboard.
                if (search_input != null) {
                    WBSysUtils.hideSoftInput(AppSearchActivity.this, search_input);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * Skips apps already loading or showing a download percentage, then hands the item to
     * AppcenterLaunchHelper. The helper receives the progress bar and adapter before launch so it
     * can use them during the install or update.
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
        // Shown here; hiding it is left to the helper, which now holds the view.
        loadingView.setVisibility(View.VISIBLE);
        AppcenterLaunchHelper.getInstance().setLoadingView(loadingView);
        AppcenterLaunchHelper.getInstance().setAdapter(adapter);
        AppcenterLaunchHelper.getInstance().launch(this, appInfo, needInstallApp, needUpdateAppVersion);
    }

    /**
     * Reuses one runnable and one Thread object for every query; only the condition changes
     * between calls.
     */
    private void search(String condition) {
        if (null == searchRunnabel) {
            searchRunnabel = new SearchRunnabel(this, condition);
        } else {
            searchRunnabel.setCondition(condition);
        }
        loadingView.setVisibility(View.VISIBLE);
        if (searchThread == null) {
            searchThread = new Thread(searchRunnabel);
        }
        // run() executes the runnable directly on the calling thread, so the database lookup
        // happens inside the text-change callback. The Thread object only holds the runnable.
        searchThread.run();
    }

    /**
     * On null or empty results the list is cleared and the no-data view replaces both the list and
     * the tips. Otherwise the new rows are copied into the shared list, and the adapter gets the
     * condition for highlighting before it is notified.
     */
    private void handleSearchResult(List<AppInfo> searchResultTemp, String condition) {
        loadingView.setVisibility(View.GONE);
        searchResult.clear();
        if (searchResultTemp == null || searchResultTemp.size() == 0) {
            searchResultListView.setVisibility(View.GONE);
            default_tips.setVisibility(View.GONE);
            nodata.setVisibility(View.VISIBLE);
            return;
        }
        searchResult.addAll(searchResultTemp);
        searchResultListView.setVisibility(View.VISIBLE);
        default_tips.setVisibility(View.GONE);
        nodata.setVisibility(View.GONE);
        adapter.setCondition(condition);
        adapter.notifyDataSetChanged();
    }

    private void startReadyAllApps() {
        // Marks the load as in progress so that further runs of the runnable neither query nor
        // start a second load until a callback fires.
        allAppReadyStatus = ALL_APP_READYING;
        AppCenterService appCenterService = new AppCenterService();
        appCenterService.loadAllApps(new WBViewCallBack(this) {
            @Override
            public void success(Object data) {
                super.success(data);
                // Failure also counts as ready, so the search then runs against whatever the
                // database holds instead of retrying the load.
                allAppReadyStatus = ALL_APP_READY;
                // searchThread was created in search() before the runnable first ran. Rerunning it
                // searches with the condition most recently stored, which may be newer than the
                // one that started the load.
                searchThread.run();
            }

            @Override
            public void failure(MXError error) {
                super.failure(error);
                allAppReadyStatus = ALL_APP_READY;
                searchThread.run();
            }
        });

    }

    /**
     * Runnable holding the current query text; on each run it decides whether to load all apps or
     * query the database.
     */
    class SearchRunnabel implements Runnable {

        String condition;

        Context context;

        public SearchRunnabel(Context context, String condition) {
            this.condition = condition;
            this.context = context;
        }

        public SearchRunnabel(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            // While a load is in progress neither case matches, so the run does nothing and the
            // progress bar stays up until the load callback reruns the search.
            switch (allAppReadyStatus) {
                case ALL_APP_NO_READY: {
                    startReadyAllApps();
                    break;
                }
                case ALL_APP_READY: {
                    UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
                    if (currentUser == null || currentUser.getCurrentIdentity() == null) {
                        return;
                    }
                    // This local variable shadows the activity's searchResult field and carries
                    // the query result to the main thread.
                    final List<AppInfo> searchResult = DBStoreHelper.getInstance(context).searchAppList(currentUser.getCurrentIdentity().getId(), condition);
                    // Posting to the main looper means handleSearchResult runs after this call
                    // returns and on the UI thread, whichever thread ran the query.
                    Handler handler = new Handler(context.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleSearchResult(searchResult, condition);
                        }
                    });
                    break;
                }
            }


        }

        public void setCondition(String condition) {

            this.condition = condition;
        }
    }
}
