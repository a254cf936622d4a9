/*
 * Shows the app-center catalogue either as a grid of category groups or as an expandable category
 * list, and lets the user edit which apps belong to the added set. onCreate wires the views and
 * listeners, then requestAllApps loads the server data and seeds three lists: originalAddedApps
 * (the committed set), editAddedApps with editAddedAppOids (the working copy used while editing),
 * and unChangeAddedApps (the baseline for spotting new additions). AllAppsHandler is handed to
 * every adapter; it receives add and delete messages and, in grid mode, rebuilds the paged
 * added-app panel through prepareAddedAppPanel. editComplete sends the working set to the server
 * and, on success, reconciles the local database and leaves edit mode, while cancel copies the
 * committed set back into the working copy. An optional "assign_category_id" intent extra narrows
 * the grid groups and the added-app panel to a single category.
 */
package com.welbefen.kit.ui.appcenter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AllAppInfo;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.internal.common.bean.appstore.GroupApp;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.internal.common.view.NoScrollGridView;
import com.welbefen.kit.internal.common.view.WrapContentHeightViewPager;
import com.welbefen.kit.internal.core.service.AppCenterService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.adapter.ConversationSmileyViewPagerAdapter;
import com.welbefen.kit.ui.appcenter.handler.HandleAppCenterData;
import com.welbefen.kit.ui.appcenter.internal.AppCenterController;
import com.welbefen.kit.ui.appcenter.internal.AppcenterLaunchHelper;
import com.welbefen.kit.ui.widget.skin.MXThemeSkinPreferenceUtil;
import com.welbefen.kit.ui.widget.skin.MXThemeTitleBarButton;
import com.welbefen.kit.utils.ResourceUtil;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.List;

public class AllAppsActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Values of Message.what that AllAppsHandler understands: ALL_APPS_ADD puts msg.obj into the
     * working set and ALLED_APPS_DELETE takes it out.
     */
    public static final int ALL_APPS_ADD     = 101;
    public static final int ALLED_APPS_DELETE = 102;

    private ImageButton                           leftBtn;
    private MXThemeTitleBarButton                 cancelBtn;
    private MXThemeTitleBarButton                 rightBtn;
    private ImageButton                           searchBtn;
    private TextView                              titleName;
    private GridView                              allAppsGridView;
    private ProgressBar                           loading;
    /**
     * Passed to the grid adapter at creation; requestAllApps clears and refills this same instance
     * rather than reassigning the field.
     */
    private List<GroupApp>                        allAppList = new ArrayList<GroupApp>();
    private AllAppAdapter<GroupApp>               allAppAdapter;
    private AllAppExpandableListAdapter           expandableListAdapter;
    /**
     * Overwritten in onCreate by getColumn before any adapter or data load uses it; it also sets
     * the page size of the added-app panel, which holds two rows of columnNum cells.
     */
    private int                                   columnNum  = 3;
    private AllAppsHandler                        allAppsHandler;
    private boolean                               editing    = false;

    /**
     * Shared by the grid and list click paths, so a second launch from either view within 1000 ms
     * of the last one is ignored.
     */
    private long                                  lastTimeClick;

    private LinearLayout                          addedAppPanelLayout;
    private LinearLayout                          addedAppPanelDot;
    private WrapContentHeightViewPager            addedAppPanelFlipper;

    /**
     * Committed added set: replaced by the server result in requestAllApps, overwritten from
     * editAddedApps in editComplete, and copied back into the working list on cancel.
     */
    private List<AppInfo>                         originalAddedApps          = new ArrayList<AppInfo>();
    /**
     * Baseline for the current edit session: reset on load and after a successful save; a delete
     * removes the app from it at once, and editComplete treats any app missing from it as newly
     * added.
     */
    private List<AppInfo>                         unChangeAddedApps          = new ArrayList<AppInfo>();
    private AllAppInfo                            allAppInfo                 = new AllAppInfo();
    /**
     * Working copy edited by AllAppsHandler; additions are inserted at index 0, so the newest app
     * shows first in the panel.
     */
    private List<AppInfo>                         editAddedApps              = new ArrayList<AppInfo>();
    /**
     * Oids of the working set as strings; the same list instance is given to both adapters through
     * setAddedOid.
     */
    private List<String>                          editAddedAppOids           = new ArrayList<String>();
    /**
     * Page currently shown in the added-app panel; it is updated on page selection and reused
     * after a delete, so the panel stays on the page being edited.
     */
    private int                                   pageCount                  = 0;
    private ExpandableListView                    expandableListView;
    /**
     * Null or empty means no category filter is applied.
     */
    private String                                showCategoryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // handleIntent runs first so showCategoryId is set before requestAllApps filters anything,
        // and columnNum is fixed before the adapters and the grouping in requestAllApps depend on
        // it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_all_app_layout);
        handleIntent();
        allAppsGridView = (GridView) findViewById(R.id.mx_all_apps);
        columnNum = getColumn(this);
        allAppsGridView.setNumColumns(columnNum);

        leftBtn = (ImageButton) findViewById(R.id.title_left_button);
        cancelBtn = (MXThemeTitleBarButton) findViewById(R.id.btn_mx_system_title_cancel);
        titleName = (TextView) findViewById(R.id.title_name);
        titleName.setText(R.string.mx_to_be_add_apps);
        rightBtn = (MXThemeTitleBarButton) findViewById(R.id.title_right_cancel_button);
        rightBtn.setVisibility(View.VISIBLE);
        loading = (ProgressBar) findViewById(R.id.mx_loading);
        searchBtn = (ImageButton) findViewById(R.id.mx_search_btn);
        addedAppPanelDot = (LinearLayout) findViewById(R.id.app_panel_dot);
        addedAppPanelFlipper = (WrapContentHeightViewPager) findViewById(R.id.app_panel_flipper);
        addedAppPanelLayout = (LinearLayout) findViewById(R.id.mx_added_app_panel);
        allAppsHandler = new AllAppsHandler();

        allAppAdapter = new AllAppAdapter<GroupApp>(AllAppsActivity.this, allAppList);
        allAppAdapter.setEditHandler(allAppsHandler);
        allAppsGridView.setAdapter(allAppAdapter);
        allAppsGridView.setOnItemClickListener(this);

        expandableListView = (ExpandableListView) findViewById(R.id.mx_all_app_expandableListview);
        // Returning true consumes the group tap, so groups cannot be collapsed; every group is
        // expanded after the data loads.
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The same gates as onItemClick: no launch while editing, on a placeholder slot,
                // for an app that is still installing, or within one second of the previous
                // launch. Every path returns false.
                AppInfo app = (AppInfo) expandableListAdapter.getChild(groupPosition, childPosition);
                if (editing) return false;
                if (app.isPlaceHolder()) return false;
                if (AppcenterLaunchHelper.getInstance().getInstallingApps().contains(app.getApp_id())) return false;

                long tempTime = System.currentTimeMillis();
                if (tempTime - lastTimeClick < 1000) return false;
                lastTimeClick = tempTime;
                // Without a registered listener the built-in launch always proceeds; a registered
                // listener that returns false stops it.
                AppCenterManager.OnAppClickListener appListener = MXUIEngine.getInstance().getAppCenterManager()
                        .getAppListener();
                boolean intercept = false;
                if (appListener != null) {
                    intercept = appListener.onClick(AllAppsActivity.this, app.getApp_id());
                } else {
                    intercept = true;
                }
                if (intercept) {
                    try {
                        // Unlike the grid path there is no type check here, so every child goes
                        // straight to launch; a failure is logged and shown as a short toast.
                        appInstallOrUpdate(app, v, true, true);
                    } catch (Exception e) {
                        MXLog.e("mx_app_warning", e);
                        WBSysUtils.toast(AllAppsActivity.this,
                                getResources().getString(R.string.mx_app_store_app_launch_fail), Toast.LENGTH_SHORT);
                    }
                }
                return false;
            }
        });
        // Starts with empty group and child lists; the real data arrives through changeData once
        // the server responds.
        expandableListAdapter = new AllAppExpandableListAdapter<GroupApp>(AllAppsActivity.this,
                new ArrayList<AppInfo>(), new ArrayList<List<AppInfo>>());
        expandableListView.setAdapter(expandableListAdapter);
        expandableListAdapter.setEditHandler(allAppsHandler);

        // The display mode is read once here and read again later through isListMode, which must
        // keep returning the same answer for the visible view to match the one being updated.
        if (isListMode()) {
            allAppsGridView.setVisibility(View.GONE);
            expandableListView.setVisibility(View.VISIBLE);
        } else {
            allAppsGridView.setVisibility(View.VISIBLE);
            expandableListView.setVisibility(View.GONE);
        }

        // The 50 dp right margin is converted to pixels; at density 2.0 it becomes 100 px.
        if (ResourceUtil.getConfBoolean(this, "mx_all_app_search_show", false)) {
            searchBtn.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) searchBtn.getLayoutParams();
            layoutParams.rightMargin = dipToPx(AllAppsActivity.this, 50);
            searchBtn.setLayoutParams(layoutParams);
        } else {
            searchBtn.setVisibility(View.GONE);
        }

        initHeader();
        requestAllApps();
        searchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AllAppsActivity.this, AppSearchActivity.class);
                startActivity(intent);
            }
        });
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // While editing, the button saves, and editComplete leaves edit mode only after the server
        // succeeds. Otherwise it enters edit mode, and grid mode also returns the added-app panel
        // to its first page.
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editing) {
                    editComplete();
                } else {
                    editing = !editing;
                    initHeader();
                    showEditUI();
                    if (isListMode()) {
                        expandableListAdapter.setEditing(editing);
                        expandableListAdapter.notifyDataSetChanged();
                    } else {
                        addedAppPanelFlipper.setCurrentItem(0);
                        allAppAdapter.setEditing(editing);
                        allAppAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        // Discards the session's edits by refilling the working oids from allAppInfo and the
        // working apps from originalAddedApps, then rebuilds the panel from page 0 in grid mode.
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                editing = false;
                initHeader();
                hideEditUI();
                editAddedAppOids.clear();
                editAddedAppOids.addAll(allAppInfo.getAddAppOids());
                editAddedApps.clear();
                editAddedApps.addAll(originalAddedApps);
                if (isListMode()) {
                    expandableListAdapter.setEditing(editing);
                    expandableListAdapter.notifyDataSetChanged();
                } else {
                    prepareAddedAppPanel(filterCategoryAppByOid(originalAddedApps), true);
                    allAppAdapter.setEditing(editing);
                    allAppAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void handleIntent() {
        showCategoryId = getIntent().getStringExtra("assign_category_id");
    }

    /**
     * Returns the input list itself when there is no filter; otherwise keeps groups whose category
     * oid, turned into a string, equals showCategoryId (for example "12" keeps a group with oid
     * 12).
     */
    private List<GroupApp> filterCategoryByOid(List<GroupApp> dataList) {
        if (TextUtils.isEmpty(showCategoryId)) return dataList;
        List<GroupApp> filterList = new ArrayList<>();
        for (GroupApp item : dataList) {
            if (TextUtils.equals(showCategoryId, String.valueOf(item.getCategoryOid()))) {
                filterList.add(item);
            }
        }
        return filterList;
    }

    /**
     * The id held in the "others" resource string selects apps with a null or empty category list;
     * any other id keeps apps whose category list contains it. With no filter the same list is
     * returned.
     */
    private List<AppInfo> filterCategoryAppByOid(List<AppInfo> appList) {
        if (TextUtils.isEmpty(showCategoryId)) return appList;
        List<AppInfo> resultList = new ArrayList<AppInfo>();
        for (AppInfo item : appList) {
            List<String> categories = item.getCategories();
            if (TextUtils.equals(showCategoryId, getString(R.string.mx_app_category_others_app_oid))) {
                if (categories == null || categories.isEmpty()) {
                    resultList.add(item);
                }
            } else if (categories != null && !categories.isEmpty() && categories.contains(showCategoryId)) {
                resultList.add(item);
            }

        }
        return resultList;
    }

    /**
     * Must be called after every change to editing. View mode shows the back button, hides cancel,
     * labels the right button "edit" and shows search per config; edit mode shows cancel, hides
     * back and search, and labels it "complete".
     */
    private void initHeader() {
        if (!editing) {
            leftBtn.setVisibility(View.VISIBLE);
            cancelBtn.setVisibility(View.GONE);
            rightBtn.setText(R.string.mx_common_edit);
            if (ResourceUtil.getConfBoolean(this, "mx_all_app_search_show", false)) {
                searchBtn.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) searchBtn.getLayoutParams();
                layoutParams.rightMargin = dipToPx(AllAppsActivity.this, 50);
                searchBtn.setLayoutParams(layoutParams);
            } else {
                searchBtn.setVisibility(View.GONE);
            }
        } else {
            leftBtn.setVisibility(View.GONE);
            cancelBtn.setVisibility(View.VISIBLE);
            rightBtn.setText(R.string.complete);
            searchBtn.setVisibility(View.GONE);
        }
    }

    /**
     * The spinner stays visible until one of the callbacks hides it.
     */
    private void requestAllApps() {
        loading.setVisibility(View.VISIBLE);
        AppCenterController.getInstance().loadAllAppsFromServer(new WBViewCallBack(AllAppsActivity.this) {
            @Override
            public void success(Object returnValue) {
                super.success(returnValue);
                // A null result leaves every list as it was and only hides the spinner.
                if (returnValue == null) {
                    loading.setVisibility(View.GONE);
                    return;
                }

                allAppInfo = (AllAppInfo) returnValue;
                List<GroupApp> groupApps = null;
                // A flat grouping is used only when category display is off and the show-all flag
                // is on; otherwise apps are grouped by category. Both calls take columnNum.
                if (!ResourceUtil.getConfBoolean(mContext, "mx_appcenter_category_show", true)
                        && ResourceUtil.getConfBoolean(mContext, "mx_appcenter_no_category_show_all", false)) {
                    groupApps = HandleAppCenterData.getInstance().handleAppsForNoCategoryShowAll(AllAppsActivity.this,
                            allAppInfo, columnNum);
                } else {
                    groupApps = HandleAppCenterData.getInstance().handleGroupApps(AllAppsActivity.this, allAppInfo,
                            columnNum);
                }
                // The committed set, the working copy and the baseline all start from the same
                // server result.
                originalAddedApps = HandleAppCenterData.getInstance().getAddedApps(getContext(),
                        (AllAppInfo) returnValue);
                editAddedApps.clear();
                editAddedApps.addAll(originalAddedApps);
                editAddedAppOids.clear();
                editAddedAppOids.addAll(allAppInfo.getAddAppOids());
                unChangeAddedApps.clear();
                unChangeAddedApps.addAll(originalAddedApps);
                // When there are no groups, the lists above are already seeded but neither view is
                // refreshed.
                if (groupApps.isEmpty()) return;
                allAppList.clear();
                allAppList.addAll(filterCategoryByOid(groupApps));
                // List mode builds its groups and children from allAppInfo directly, not from
                // allAppList, so showCategoryId does not filter this view.
                if (isListMode()) {
                    expandableListAdapter.setAddedOid(editAddedAppOids);
                    List<GroupApp> gApps = HandleAppCenterData.getInstance().getGroupApps(AllAppsActivity.this,
                            allAppInfo);
                    List<List<AppInfo>> childApps = HandleAppCenterData.getInstance().getChildListApps(
                            AllAppsActivity.this, allAppInfo);

                    // Group and child lists are pruned in pairs so their indexes stay aligned;
                    // child sizes [2, 0, 3] leave the first and third groups at indexes 0 and 1.
                    if (childApps != null) {
                        for (int i = 0; i < childApps.size(); i++) {
                            if (childApps.get(i) == null || childApps.get(i).isEmpty()) {
                                gApps.remove(i);
                                childApps.remove(i);
                                // the next entry has shifted into this index
                                i--;
                            }
                        }
                    }
                    // When the only remaining group is the "others" category, its non-empty child
                    // lists are concatenated into one child list for that single group.
                    if (gApps != null && gApps.size() == 1
                            && (Integer.valueOf(getString(R.string.mx_app_category_others_app_oid)).equals(gApps.get(0).getOid()))) {
                        List<List<AppInfo>> nAppsInfoList = new ArrayList<>();
                        if (childApps == null || childApps.isEmpty()) {
                            expandableListAdapter.changeData(gApps, nAppsInfoList);
                        } else {
                            List<AppInfo> nAppInfo = new ArrayList<>();
                            for (int index = 0; index < childApps.size(); index++) {
                                if (childApps.get(index) == null || childApps.get(index).isEmpty()) continue;
                                nAppInfo.addAll(childApps.get(index));
                            }
                            nAppsInfoList.add(nAppInfo);
                            expandableListAdapter.changeData(gApps, nAppsInfoList);
                        }
                    } else {
                        expandableListAdapter.changeData(gApps, childApps);
                    }
                    // Expands every group so that, together with the consumed group clicks, all
                    // categories stay open.
                    if (gApps != null) {
                        for (int i = 0; i < gApps.size(); i++) {
                            expandableListView.expandGroup(i);
                        }
                    }

                } else {
                    allAppAdapter.setAddedOid(editAddedAppOids);
                    allAppAdapter.notifyDataSetChanged();
                    // true resets the panel to page 0.
                    prepareAddedAppPanel(filterCategoryAppByOid(originalAddedApps), true);
                }
                loading.setVisibility(View.GONE);
            }

            @Override
            public void failure(MXError error) {
                super.failure(error);
                loading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Splits appList into pages of columnNum * 2 apps, pads each page through addPlaceHolder,
     * builds a NoScrollGridView per page and adds indicator dots when there is more than one page.
     * isForeover true jumps to page 0; false keeps the page in pageCount.
     */
    private void prepareAddedAppPanel(List<AppInfo> appList, boolean isForeover) {

        List<List<AppInfo>> appAddedList = new ArrayList<List<AppInfo>>();
        List<AppInfo> page = null;
        int count = 0;
        for (int i = 0; i < appList.size(); i++) {
            if (count == 0) {
                page = new ArrayList<AppInfo>();
            }
            if (count < (columnNum * 2) && page != null) {
                page.add(appList.get(i));
                count++;
            }
            // A page is closed when it is full or at the last element. With columnNum 3 and 7
            // apps, indexes 0 to 5 fill one page of 6, and index 6 starts a page of 1 that is
            // closed as the last element.
            if (count == (columnNum * 2) || (i == (appList.size() - 1) && !page.isEmpty())) {
                appAddedList.add(page);
                count = 0;
            }
        }
        List<List<AppInfo>> appsList = new ArrayList<List<AppInfo>>();
        // An empty list still gives one page of columnNum * 2 placeholders, so the panel keeps its
        // grid area.
        if (appAddedList.isEmpty()) {
            List<AppInfo> list = new ArrayList<AppInfo>();
            for (int i = 0; i < (columnNum * 2); i++) {
                AppInfo appInfo = new AppInfo();
                appInfo.setPlaceHolder(true);
                list.add(appInfo);
            }
            appsList.add(list);
        } else {
            for (List<AppInfo> appInfos : appAddedList) {
                List<AppInfo> infos = HandleAppCenterData.getInstance().addPlaceHolder(appInfos, this, columnNum * 2);
                appsList.add(infos);
            }
        }

        List<View> appPanelList = new ArrayList<View>();

        for (int i = 0; i < appsList.size(); i++) {
            NoScrollGridView gridView = new NoScrollGridView(this);
            AddedAppPanelAdapter addedAppPanelAdapter = new AddedAppPanelAdapter(this, appsList.get(i));
            addedAppPanelAdapter.setEditHandler(allAppsHandler);
            gridView.setAdapter(addedAppPanelAdapter);

            gridView.setNumColumns(columnNum);
            gridView.setBackgroundColor(Color.TRANSPARENT);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridView.setCacheColorHint(0);
            gridView.setSelector(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            gridView.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT));
            gridView.setGravity(Gravity.CENTER);

            appPanelList.add(gridView);
        }
        final List<ImageView> appPointViews = new ArrayList<ImageView>();
        addedAppPanelDot.removeAllViews();
        // With a single page no dots are made, appPointViews stays empty, and the page listener's
        // loop has nothing to update.
        if (appPanelList.size() > 1) {
            for (int i = 0; i < appPanelList.size(); i++) {
                ImageView imageView = new ImageView(this);
                imageView.setBackgroundResource(R.drawable.mx_added_app_panel_dot_normal);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // These sizes are raw pixels, not dp.
                params.leftMargin = 10;
                params.rightMargin = 10;
                params.width = 14;
                params.height = 14;
                addedAppPanelDot.addView(imageView, params);
                MXCacheManager.getInstance().getCurrentUser();
                // Color.parseColor throws IllegalArgumentException when the stored theme colour
                // string cannot be parsed.
                String mainColor = MXThemeSkinPreferenceUtil.getCurrentThemeColor(this);

                // The selected, theme-tinted dot is the first one after a reset, otherwise the one
                // at pageCount.
                if (isForeover) {
                    pageCount = 0;
                    if (i == 0) {
                        imageView.setBackgroundResource(R.drawable.mx_added_app_panel_dot_select);
                        ((GradientDrawable)imageView.getBackground()).setColor(Color.parseColor(mainColor));
                    }
                } else {
                    if (i == pageCount) {
                        imageView.setBackgroundResource(R.drawable.mx_added_app_panel_dot_select);
                        ((GradientDrawable)imageView.getBackground()).setColor(Color.parseColor(mainColor));
                    }
                }
                appPointViews.add(imageView);
            }
        }

        ConversationSmileyViewPagerAdapter adapter = new ConversationSmileyViewPagerAdapter(appPanelList);
        addedAppPanelFlipper.setAdapter(adapter);
        if (isForeover) {
            pageCount = 0;
            addedAppPanelFlipper.setCurrentItem(0);
        } else {
            addedAppPanelFlipper.setCurrentItem(pageCount);
        }
        // Each page selection records the position in pageCount and swaps the dot drawables to
        // match.
        addedAppPanelFlipper.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                pageCount = position;
                for (int i = 0; i < appPointViews.size(); i++) {
                    if (position == i) {
                        appPointViews.get(i).setBackgroundResource(R.drawable.mx_added_app_panel_dot_select);
                    } else {
                        appPointViews.get(i).setBackgroundResource(R.drawable.mx_added_app_panel_dot_normal);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }


    /**
     * Clamps the number of grid items that fit across the screen to the range given by the two
     * resource strings, and Integer.parseInt throws if either is not numeric. With min 4 and max
     * 5: 1080 / 240 = 4 gives 4, 1440 / 240 = 6 gives 5, and 3 gives 4.
     */
    public int getColumn(Context context) {
        int minGridColum = 4, maxGridColum = 4;
        int appWidth = WindowUtils.getScreenWidth(context);
        int gridWidth = (int) context.getResources().getDimension(R.dimen.mx_default_grid_item_width);
        minGridColum = Integer.parseInt(context.getString(R.string.app_center_gridview_minColum));
        maxGridColum = Integer.parseInt(context.getString(R.string.app_center_gridview_maxColum));
        int tempColumn = appWidth / gridWidth;
        if (tempColumn <= minGridColum) {
            maxGridColum = minGridColum;
        } else if (tempColumn < maxGridColum) {
            maxGridColum = tempColumn;
        }
        return maxGridColum;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int index, long arg3) {
        // The index goes straight into allAppList, which is the list the grid adapter was built
        // with.
        AppInfo app = allAppList.get(index);
        if (editing) return;
        if (app.isPlaceHolder()) return;
        if (AppcenterLaunchHelper.getInstance().getInstallingApps().contains(app.getApp_id())) return;

        long tempTime = System.currentTimeMillis();
        if (tempTime - lastTimeClick < 1000) return;
        lastTimeClick = tempTime;
        AppCenterManager.OnAppClickListener appListener = MXUIEngine.getInstance().getAppCenterManager()
                .getAppListener();
        boolean intercept = false;
        if (appListener != null) {
            intercept = appListener.onClick(AllAppsActivity.this, app.getApp_id());
        } else {
            intercept = true;
        }
        if (intercept) {
            // Type 0 entries are categories: they open the category screen with the entry and the
            // is_all_apps_page flag, while any other type is launched.
            if (app.getType() == 0) {
                Intent intent = new Intent(AllAppsActivity.this, AppCenterCategoryActivity.class);
                intent.putExtra("INTER_CATEGORY_PAGE", app);
                intent.putExtra("is_all_apps_page", true);
                startActivity(intent);
            } else {
                try {
                    appInstallOrUpdate(app, view, true, true);
                } catch (Exception e) {
                    MXLog.e("mx_app_warning", e);
                    WBSysUtils.toast(AllAppsActivity.this,
                            getResources().getString(R.string.mx_app_store_app_launch_fail), Toast.LENGTH_SHORT);
                }
            }
        }

    }

    /**
     * Does nothing if there is no cell view or the app is already in the helper's loading set, and
     * returns early when the progress text contains "%". Otherwise it shows the spinner and passes
     * the cell's flag views, the spinner and the grid adapter to the shared launch helper; these
     * setters must come before launch because the helper is a singleton.
     */
    private void appInstallOrUpdate(AppInfo app, View view, boolean isShowNewFalg, boolean needInstall) {

        if (view == null) return;

        if (!AppcenterLaunchHelper.getInstance().loadingAppContain(app.getApp_id())) {
            String progressText = app.getProgressText();
            if (TextUtils.isEmpty(progressText) || !progressText.contains("%")) {
                loading.setVisibility(View.VISIBLE);
            } else {
                return;
            }
            ImageView newFlag = (ImageView) view.findViewById(R.id.app_new_flag);
            ImageView needInstallFlag = (ImageView) view.findViewById(R.id.app_need_install_flag);
            AppcenterLaunchHelper.getInstance().setAppNeedInstallMarkView(needInstallFlag);
            AppcenterLaunchHelper.getInstance().setAppNewMarkView(newFlag);
            AppcenterLaunchHelper.getInstance().setLoadingView(loading);
            AppcenterLaunchHelper.getInstance().setAdapter(allAppAdapter);
            AppcenterLaunchHelper.getInstance().launch(AllAppsActivity.this, app, isShowNewFalg, needInstall);
        }
    }

    /**
     * Commits the working set to originalAddedApps and allAppInfo before the request is sent. The
     * id string lists each app id followed by its category ids, each ending with a comma: app "a"
     * with categories ["5"] plus app "b" gives "a,5,b,".
     */
    private void editComplete() {
        loading.setVisibility(View.VISIBLE);
        originalAddedApps.clear();
        originalAddedApps.addAll(editAddedApps);
        List<String> oids = new ArrayList<String>();
        oids.addAll(editAddedAppOids);
        allAppInfo.setAddAppOids(oids);
        StringBuilder appOids = new StringBuilder();
        final List<AppInfo> updateAppInfos = new ArrayList<AppInfo>();
        for (AppInfo appInfo : originalAddedApps) {
            appOids.append(appInfo.getApp_id());
            appOids.append(",");
            updateAppInfos.add(appInfo);

            if (appInfo.getCategories() != null && !appInfo.getCategories().isEmpty()) {
                for (String cate : appInfo.getCategories()) {
                    appOids.append(cate);
                    appOids.append(",");
                    // The category entry comes from allAppInfo's category list matched by oid and
                    // may be null; the success callback skips null entries.
                    updateAppInfos.add(queryAppInfoByOId(allAppInfo.getAllCategoryList(), cate));
                }
            }
        }
        final AppCenterService appCenterService = new AppCenterService();
        final MXCacheManager cache = MXCacheManager.getInstance();
        final UserAccount currentUser = cache.getCurrentUser();
        // With no current identity the method returns here, without the request and without the
        // broadcast below.
        if (currentUser == null || currentUser.getCurrentIdentity() == null) return;
        final int currentUserId = currentUser.getCurrentIdentity().getId();
        appCenterService.AddApp(appOids.toString(), currentUserId, true, new WBViewCallBack(AllAppsActivity.this) {
            @Override
            public void success(Object returnValue) {
                super.success(returnValue);

                List<AppInfo> appList = AppCenterController.getInstance().loadAppList(mContext, currentUserId);
                List<AppInfo> appInfos = new ArrayList<AppInfo>();
                // For each submitted entry, the first stored app with the same non-empty app id is
                // removed from appList, so appList ends up holding only stored apps that are
                // absent from the new set; those are deleted from the database further down.
                for (int index = 0; index < updateAppInfos.size(); index++) {
                    AppInfo addApp = updateAppInfos.get(index);
                    if (addApp == null) continue;
                    String oid = addApp.getApp_id();
                    if (appList != null && !appList.isEmpty()) {
                        for (int j = 0; j < appList.size(); j++) {
                            AppInfo removeApp = appList.get(j);
                            String _oid = removeApp.getApp_id();
                            if (!(_oid == null || "".equals(_oid))) {// oid不为空
                                if (_oid.equals(oid)) {// 删除数据库中已存在的本地应用
                                    appList.remove(removeApp);
                                    break;
                                }
                            }
                        }
                    }
                    appInfos.add(addApp);
                }
                // Category app order is rewritten only when categories are shown and the server
                // order is not forced.
                if (ResourceUtil.getConfBoolean(mContext, "mx_appcenter_category_show", false)
                        && !ResourceUtil.getConfBoolean(mContext, "mx_appcenter_display_order_by_server_forever",
                                false)) {
                    List<AppInfo> newApps = new ArrayList<AppInfo>();

                    // Collects entries missing from the baseline; the reverse loop leaves newApps
                    // in the opposite order to appInfos.
                    for (int i = appInfos.size() - 1; i >= 0; i--) {
                        AppInfo addApp = appInfos.get(i);
                        if (addApp != null) {
                            AppInfo unchangeApp = queryAppInfoByAppId(
                                    unChangeAddedApps, addApp.getApp_id());
                            if (unchangeApp == null) {
                                newApps.add(addApp);
                            }
                        }
                    }
                    // For each category entry, reads its stored app order, drops apps not in the
                    // baseline, appends new apps that list this category, then saves the order.
                    for (AppInfo appInfo : appInfos) {
                        if (appInfo.getType() == 0) {
                            List<String> apps = DBStoreHelper.getInstance(context).queryCateAppByOid(currentUserId,
                                    String.valueOf(appInfo.getOid())).getApps();
                            if (apps != null && !apps.isEmpty()) {
                                List<String> deleteApps = new ArrayList<String>();
                                for (String string : apps) {
                                    AppInfo appInfoTemp = queryAppInfoByOId(unChangeAddedApps, string);
                                    if (appInfoTemp == null) {
                                        deleteApps.add(String.valueOf(string));
                                    }
                                }
                                apps.removeAll(deleteApps);
                                for (AppInfo newApp : newApps) {
                                    List<String> categories = newApp.getCategories();
                                    if (categories != null && !categories.isEmpty()
                                            && categories.contains(String.valueOf(appInfo.getOid()))) {
                                        apps.add(String.valueOf(newApp.getOid()));
                                    }
                                }
                                appInfo.setApps(apps);
                                DBStoreHelper.getInstance(mContext).updateCategoryAppsOrder(appInfo.getApp_id(), apps,
                                        currentUserId);
                            }
                        }
                    }
                }
                if (!appInfos.isEmpty()) {
                    AppCenterController.getInstance().addAppsCommonUse(mContext, appInfos, unChangeAddedApps);
                }
                // The database removal runs only when there was a stored list and at least one
                // entry was submitted.
                if (!(appList == null) && !appInfos.isEmpty()) {
                    DBStoreHelper.getInstance(mContext).removeAppList(appList);
                }
                // The submitted set becomes the baseline for the next edit session.
                unChangeAddedApps.clear();
                unChangeAddedApps.addAll(appInfos);
                loading.setVisibility(View.GONE);
                // Both adapters are updated because only one of the two views is visible, and
                // either may be the one in use.
                editing = !editing;
                initHeader();
                hideEditUI();
                allAppAdapter.setEditing(editing);
                allAppAdapter.notifyDataSetChanged();
                WBSysUtils.toast(AllAppsActivity.this, R.string.mx_all_app_edit_complete, Toast.LENGTH_SHORT);

                expandableListAdapter.setEditing(editing);
                expandableListAdapter.notifyDataSetChanged();
            }

            @Override
            public void failure(MXError error) {
                super.failure(error);
                loading.setVisibility(View.GONE);

            }
        });

        // The broadcast is sent as soon as the request starts, before the server replies and
        // whatever the outcome.
        Intent intent = new Intent();
        intent.setAction("com.welbefen.action.APPCENTER_COMMON_APPS_FINISH_EDITING");
        sendBroadcast(intent);
    }

    /**
     * The added-app panel appears only in grid mode; list mode marks added apps inside its own
     * adapter.
     */
    private void showEditUI() {
        titleName.setText(R.string.mx_all_app_edit);
        if (isListMode()) {
            addedAppPanelLayout.setVisibility(View.GONE);
        } else {

            addedAppPanelLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideEditUI() {
        titleName.setText(R.string.mx_to_be_add_apps);
        addedAppPanelLayout.setVisibility(View.GONE);
    }

    /**
     * Created in onCreate with the no-argument constructor, so messages are handled on the main
     * thread's Looper.
     */
    class AllAppsHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ALL_APPS_ADD:
                    AppInfo addedApp = (AppInfo) msg.obj;
                    // Marks the app as common use, puts it first in the working set and rebuilds
                    // the panel from page 0.
                    addedApp.setCommonUse("Y");
                    editAddedApps.add(0, addedApp);
                    prepareAddedAppPanel(filterCategoryAppByOid(editAddedApps), true);
                    editAddedAppOids.add(String.valueOf(addedApp.getOid()));
                    allAppAdapter.notifyDataSetChanged();
                    break;
                case ALLED_APPS_DELETE:
                    AppInfo removedApp = (AppInfo) msg.obj;
                    // Marks the app as not in common use, removes it from the working set and the
                    // baseline by app id, and rebuilds the panel on the current page.
                    removedApp.setCommonUse("N");
                    AppInfo appinfo = queryAppInfoByAppId(editAddedApps, removedApp.getApp_id());
                    editAddedApps.remove(appinfo);
                    appinfo = queryAppInfoByAppId(unChangeAddedApps, removedApp.getApp_id());
                    if (appinfo != null) {
                        unChangeAddedApps.remove(appinfo);
                    }
                    prepareAddedAppPanel(filterCategoryAppByOid(editAddedApps), false);
                    // List.remove(Object) removes only the first equal oid string.
                    editAddedAppOids.remove(String.valueOf(removedApp.getOid()));

                    allAppAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    /**
     * Returns the first app with an equal app id, or null if none matches; TextUtils.equals treats
     * two nulls as equal.
     */
    private AppInfo queryAppInfoByAppId(List<AppInfo> appList, String appId) {
        AppInfo app = null;
        for (AppInfo appInfo : appList) {
            if (TextUtils.equals(appId, appInfo.getApp_id())) {
                app = appInfo;
                break;
            }
        }
        return app;
    }

    /**
     * Matches against String.valueOf(getOid()), so oid 7 matches the string "7"; returns null when
     * nothing matches.
     */
    private AppInfo queryAppInfoByOId(List<AppInfo> appList, String oid) {
        AppInfo app = null;
        for (AppInfo appInfo : appList) {
            if (TextUtils.equals(oid, String.valueOf(appInfo.getOid()))) {
                app = appInfo;
                break;
            }
        }
        return app;
    }

    /**
     * Rounds to the nearest pixel: 50 dp at density 2.625 gives 131.25 + 0.5, which is cast to
     * 131.
     */
    private static int dipToPx(Context context, float dip) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }

    /**
     * Asks the engine on every call rather than caching the answer.
     */
    private boolean isListMode() {
        return MXUIEngine.getInstance().getAppCenterManager().isListMode(this);
    }
}
