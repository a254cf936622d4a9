/*
 * Shows discovery news as a tab strip over a ViewPager, with one ChildFragment per category
 * fetched from the server. onCreate builds the views and, through initView, starts the first
 * category fetch. getNewsCate sends that fetch through NewsHttpUtils; parserResult refills the
 * shared categoryLists and caches it under a key built from the user and domain; addCategoryData
 * then rebuilds the fragments and adapter from that list. Domain and network switch listeners
 * start new fetches. The public hooks near the end return defaults that a subclass can override to
 * change the request and the layout.
 */
package com.welbefen.kit.ui.news.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.MXRequestCallBack;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.ui.MXStatusBarUtils;
import com.welbefen.kit.ui.home.DiscoverManager;
import com.welbefen.kit.ui.news.Uitls.PreferenceUtils.NewsHttpUtils;
import com.welbefen.kit.ui.news.adapter.NewsCategoryAdapter;
import com.welbefen.kit.ui.news.common.NewsCategories;
import com.welbefen.kit.ui.news.common.NewsData;
import com.welbefen.kit.ui.news.fragment.ChildFragment;
import com.welbefen.kit.ui.news.view.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class MXDiscoveryActivity extends BaseActivity {
    private PagerSlidingTabStrip pst;
    private ViewPager childViewPager;
    private RelativeLayout headerContainer;
    private TextView news_waiting_tips;
    private LinearLayout news_waiting;
    private DiscoverManager discoverManager;
    /**
     * The single list instance handed to the adapter and to every ChildFragment; parserResult
     * clears and refills it in place rather than replacing it.
     */
    private List<NewsCategories> categoryLists = new ArrayList<>();
    private NewsData newsData;
    public static final String NEWS_DATA_KEY = "news_data_key";
    public static final String NEWS_CATEGORY = "category";
    private MXCurrentUser currentUser;
    private List<Fragment> fragments = new ArrayList<>();
    private NewsCategoryAdapter adapter;
    private boolean isNetWorkSwitch = false;
    private TextView title;
    private View back_btn;
    /**
     * Stays null until the first domain switch, so string concatenation writes "null" into cache
     * keys. Example: login name "u1" gives "news_data_keycategoryu1null" before any switch and
     * "news_data_keycategoryu17" after switching to domain 7.
     */
    private String switchDomainID = null;
    private String groupId;
    /**
     * Sent as qid on every category request and passed to each ChildFragment.
     */
    private static final String SOURCEID = "Discover";
    private LinearLayout pstContainer;
    private TextView mTvDomainName;
    private MXKit.DomainSwitchListener domainSwitchListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.mx_tab_news);
        MXStatusBarUtils.setupImmersionStatusBar(this, true);
        discoverManager = MXUIEngine.getInstance().getDiscoverManager();
        currentUser = MXAPI.getInstance(this).currentUser();
        initView();
        // The domain name view is fetched only after initView; updateDomainName tolerates it being
        // null.
        mTvDomainName = discoverManager.getDomainNameView();

        // When the domain switches, the domain is stored so later cache keys include it, and the
        // categories are reloaded with isSwich = true. onDestroy removes the listener again.
        domainSwitchListener = new MXKit.DomainSwitchListener() {
            @Override
            public void switchDomain(int domainId) {
                switchDomainID = String.valueOf(domainId);
                updateDomainName(domainId);
                getNewsCate(String.valueOf(domainId), null, -1, 0, true);
            }
        };
        MXKit.getInstance().addDomainSwitchListener(domainSwitchListener);

        // A network switch sets isNetWorkSwitch, which addCategoryData passes to the fragments it
        // builds afterwards, and refetches categories without marking a domain switch.
        discoverManager.setNetworkSwitchListener(new DiscoverManager.NetworkSwitchListener() {
            @Override
            public void switchNetwork(int networkId) {
                isNetWorkSwitch = true;
                getNewsCate(null, null, -1, 0, false);
            }
        });

        // Shows the current domain name once at start; later changes arrive through
        // domainSwitchListener.
        updateDomainName(MXKit.getInstance().getCurrentDomainId(this));
    }

    private void initView() {
        pst = (PagerSlidingTabStrip) findViewById(R.id.pst);
        pstContainer = (LinearLayout) findViewById(R.id.pst_container);
        childViewPager = (ViewPager) findViewById(R.id.child_vp);

        headerContainer = (RelativeLayout) findViewById(R.id.view_header);
        news_waiting = (LinearLayout) findViewById(R.id.news_waiting);
        news_waiting_tips = (TextView) findViewById(R.id.news_waiting_tips);
        this.title = (TextView) this.findViewById(R.id.title);
        this.back_btn = this.findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Plugin mode keeps the layout's own title bar; otherwise the DiscoverManager header
        // replaces the header container's contents.
        if (isPlugin()) {
            this.title.setText(getTitleName());
        } else {
            View headerView = getHeaderView();
            if (null != headerView) {
                headerContainer.removeAllViews();
                // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-1, -2);
                // A View can have only one parent, and addView throws IllegalStateException for a
                // child that is still attached, so the shared header is detached first.
                if (headerView.getParent() != null) {
                    ((ViewGroup) headerView.getParent()).removeView(headerView);
                }
                headerContainer.addView(headerView, layoutParams);
            }
        }
        // The waiting panel stays visible until categories arrive or a failure replaces its text.
        news_waiting.setVisibility(View.VISIBLE);

        // Saving null under the user and domain key discards the cached categories.
        if (isNetWorkSwitch) {
            WBSysUtils.saveObj(NEWS_DATA_KEY + NEWS_CATEGORY + (currentUser != null ? currentUser.getLoginName() : "")+switchDomainID, null);
        }
        // When NewsData with categories is present, the pager is shown before the network reply; a
        // single category hides the tab strip.
        if (newsData != null) {
            categoryLists = newsData.getCategories();
            if (categoryLists != null && categoryLists.size() != 0) {
                childViewPager.setVisibility(View.VISIBLE);
                news_waiting.setVisibility(View.GONE);

                if (categoryLists.size() == 1) {
                    pstContainer.setVisibility(View.GONE);
                } else {
                    pstContainer.setVisibility(View.VISIBLE);
                }
                addCategoryData();
            }
        }
        // Always refetches categories. A limit of -1 means no limit parameter is sent, and page 0
        // is sent as page=0.
        getNewsCate(null, null, -1, 0, false);
    }

    /**
     * Leaves the label unchanged when the domain has no name or the label view is not yet known.
     */
    private void updateDomainName(int domainId) {
        String name = MXKit.getInstance().getCurrentDomainNameById(this, domainId);
        if (TextUtils.isEmpty(name)) {
            return;
        }
        if (mTvDomainName != null) {
            mTvDomainName.setVisibility(View.VISIBLE);
            mTvDomainName.setText(name);
        }
    }

    /**
     * When offline, the pager and tabs are hidden, the no-data text and a toast are shown, and no
     * request is sent. Otherwise groupId is refreshed from getgroupParams when that is non-empty,
     * and the request goes to getNewsRequestUrl with qid "Discover". Example: getNewsCate(null,
     * null, -1, 0, false) sends qid=Discover and page=0, with no limit and no q.
     */
    private void getNewsCate(final String area, String cate, int limit, int page, final boolean isSwich) {
        if (!WBSysUtils.isNetworkConnected(MXDiscoveryActivity.this)) {
            childViewPager.setVisibility(View.GONE);
            pstContainer.setVisibility(View.GONE);
            news_waiting.setVisibility(View.VISIBLE);
            news_waiting_tips.setText(getResources().getString(R.string.mx_no_data));
            WBSysUtils.toast(MXDiscoveryActivity.this, R.string.mx_error_no_network, Toast.LENGTH_SHORT);
            return;
        }
        if (!TextUtils.isEmpty(getgroupParams())){
            groupId= getgroupParams();
        }
        // The groupId set just above is read later by addCategoryData when it builds the
        // fragments.
        NewsHttpUtils.getInstance(MXDiscoveryActivity.this).geteDiscoverRsult(SOURCEID,getNewsRequestUrl(), cate, null, limit, page, new MXRequestCallBack(MXDiscoveryActivity.this) {
            @Override
            public void onSuccess(String response) {
                // An empty body leaves the current pager and waiting panel as they are.
                if (TextUtils.isEmpty(response)) {
                    return;
                }
                parserResult(response, isSwich, area);
                // Fragments are rebuilt only when parsing left categories; an empty result keeps
                // the no-data view that parserResult set.
                if (categoryLists != null && categoryLists.size() != 0) {
                    addCategoryData();
                }
            }

            @Override
            public void onFailure(MXError error) {
                // The pager stays shown when categories are loaded. Otherwise the pager is hidden
                // and the no-data text is shown.
                if (categoryLists != null && categoryLists.size() != 0) {
                    childViewPager.setVisibility(View.VISIBLE);
                    if (categoryLists.size() == 1) {
                        pstContainer.setVisibility(View.GONE);
                    } else {
                        pstContainer.setVisibility(View.VISIBLE);
                    }
                    news_waiting.setVisibility(View.GONE);

                } else {
                    childViewPager.setVisibility(View.GONE);
                    pstContainer.setVisibility(View.GONE);
                    news_waiting.setVisibility(View.VISIBLE);
                    news_waiting_tips.setText(getResources().getString(R.string.mx_no_data));
                }
                // The base MXRequestCallBack failure handling runs after the views have been
                // updated.
                super.onFailure(error);
            }
        });
    }

    /**
     * Reads data.categories from the response. A missing or empty data object returns before the
     * list is touched, so the previous categories remain. Otherwise the list is cleared and
     * refilled, and a missing or empty categories array shows the no-data view. The result, even
     * an empty list, is saved under the user and domain key. A JSONException is swallowed, which
     * can leave the list cleared or only partly filled.
     */
    private void parserResult(String response, boolean isSwich, String area) {
        try {

            JSONObject data = JSON.parseObject(response);
            JSONObject object = data.getJSONObject("data");
            if (object == null || object.size() == 0) {
                return;
            }
            if (categoryLists.size() != 0) {
                categoryLists.clear();
            }
            JSONArray categories = object.getJSONArray("categories");
            if (categories != null && !categories.isEmpty()) {
                for (int i = 0; i < categories.size(); i++) {
                    NewsCategories categoryList = new NewsCategories();
                    JSONObject categorie = categories.getJSONObject(i);
                    categoryList.setTitle(categorie.getString("title"));
                    // fastjson's getIntValue and getBooleanValue return 0 and false for missing
                    // keys instead of throwing.
                    categoryList.setId(categorie.getIntValue("id"));
                    categoryList.setIs_current(categorie.getBooleanValue("is_current"));
                    // category_type is set only when the key exists, so entries without it keep
                    // the NewsCategories default.
                    if (categorie.containsKey("category_type"))
                        categoryList.setCategory_type(categorie.getIntValue("category_type"));
                    categoryLists.add(categoryList);
                }

                childViewPager.setVisibility(View.VISIBLE);
                news_waiting.setVisibility(View.GONE);

                // With one category there is nothing to switch between, so the tab strip is
                // hidden.
                if (categoryLists.size() == 1) {
                    pstContainer.setVisibility(View.GONE);
                } else {
                    pstContainer.setVisibility(View.VISIBLE);
                }
            } else {
                childViewPager.setVisibility(View.GONE);
                pstContainer.setVisibility(View.GONE);
                news_waiting.setVisibility(View.VISIBLE);
                news_waiting_tips.setText(getResources().getString(R.string.mx_no_data));
            }

            NewsData mNewsData = new NewsData();
            mNewsData.setCategories(categoryLists);
            WBSysUtils.saveObj(NEWS_DATA_KEY + NEWS_CATEGORY + (currentUser != null ? currentUser.getLoginName() : "") + switchDomainID, mNewsData);
        } catch (JSONException e) {
        }

    }

    /**
     * Discards the earlier fragments and builds a new adapter on each call, so the pager follows
     * the current categoryLists. Each ChildFragment receives the whole list plus its index i,
     * along with the network-switch flag, groupId, request path, examination flag, banner flag and
     * source id. pst.setViewPager runs last so the strip binds to the new adapter.
     */
    private void addCategoryData() {
        if (fragments.size() != 0) {
            fragments.clear();
        }
        for (int i = 0; i < categoryLists.size(); i++) {
            ChildFragment childFragment = new ChildFragment(MXDiscoveryActivity.this, categoryLists, i, isNetWorkSwitch,groupId,getNewsRequestUrl(),isExaminationNews(),isBannerShow(),SOURCEID);
            fragments.add(childFragment);
        }
        adapter = new NewsCategoryAdapter(getSupportFragmentManager(), MXDiscoveryActivity.this, categoryLists, fragments);
        childViewPager.setAdapter(adapter);
        news_waiting.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        pst.setViewPager(childViewPager);
    }

    /**
     * Handle back event
     *
     * @return true if back event handled false will back to desktop
     */
    protected boolean handleBack() {
        // Returns false when DiscoverManager has no back listener.
        DiscoverManager.HomeScreenBackListener backListener = discoverManager.getBackListener();
        boolean result = false;
        if (null != backListener) {
            result = backListener.onBack(this);
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed to handleBack only outside plugin mode; other keys, and back in plugin
        // mode, get the default Activity handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && isPlugin() == false) {
            return handleBack();
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Pairs with addDomainSwitchListener in onCreate, so switches no longer reach this
        // destroyed activity.
        MXKit.getInstance().removeDomainSwitchListener(domainSwitchListener);
        super.onDestroy();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onStart() {
        super.onStart();
        // The permission is requested only through the parent activity, which exists when this
        // activity is embedded in another; with no parent, nothing is requested. 2002 is the
        // request code the parent's result callback receives.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            if (getParent()!=null)
                getParent().requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 2002);
        }
    }

    /**
     * The default request path, used both for category requests and by each ChildFragment; a
     * subclass can return another path.
     */
    public String getNewsRequestUrl() {
        return NewsHttpUtils.requstUrl;
    }

    public boolean isExaminationNews() {
        return false;
    }

    public View getHeaderView() {
        // Picks the examination header when isExaminationNews returns true.
        if (isExaminationNews()) {
            return discoverManager.getExaminationHeaderView();
        } else {
            return discoverManager.getHeaderView();
        }
    }

    public String getTitleName() {
        return getString(R.string.mx_news_platform);
    }

    public boolean isPlugin() {
        return false;
    }

    /**
     * Empty by default, so getNewsCate leaves groupId unchanged, which stays null unless a
     * subclass supplies a value.
     */
    public String getgroupParams(){
        return "";
    }

    public boolean isBannerShow() {
        return true;
    }

}
