/*
 * Shows news categories as swipeable tabs. onCreate wires the views through initView, which shows
 * a waiting panel and requests the category list through NewsHttpUtils. A successful response is
 * parsed by parserResult into categoryLists and cached with WBSysUtils.saveObj. addCategoryData
 * then builds one ChildFragment per category and binds the pager and tab strip. Domain switches
 * from MXKit and network switches from NewsManager both re-run the category request, and onDestroy
 * removes the domain listener again.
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
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.ui.MXStatusBarUtils;
import com.welbefen.kit.ui.RootAppcompatActivity;
import com.welbefen.kit.ui.news.Uitls.PreferenceUtils.NewsHttpUtils;
import com.welbefen.kit.ui.news.adapter.NewsCategoryAdapter;
import com.welbefen.kit.ui.news.common.NewsCategories;
import com.welbefen.kit.ui.news.common.NewsData;
import com.welbefen.kit.ui.news.common.NewsManager;
import com.welbefen.kit.ui.news.fragment.ChildFragment;
import com.welbefen.kit.ui.news.view.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses change behaviour only through the public hooks getNewsRequestUrl, getTitleName,
 * getHeaderView, getgroupParams, isBannerShow, isExaminationNews and isPlugin; the private request
 * and parsing flow is the same for all of them.
 */
public class MXNewsActivity extends RootAppcompatActivity {

	private PagerSlidingTabStrip pst;

	private ViewPager childViewPager;

	/**
	 * Shared by parsing, the failure handler and fragment building; parserResult clears and
	 * refills this same list in place rather than assigning a new one.
	 */
	private List<NewsCategories> categoryLists = new ArrayList<NewsCategories>();

	/**
	 * Rebuilt from scratch by addCategoryData, with one entry per category in the same order as
	 * categoryLists.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();

	/**
	 * Waiting panel, shown while categories load and whenever there is no network or no category
	 * data.
	 */
	private LinearLayout news_waiting;

	private TextView news_waiting_tips;

	private NewsCategoryAdapter adapter;

	public static final String NEWS_CATEGORY = "category";

	private RelativeLayout headerContainer;

	private LinearLayout pstContainer;

	private TextView title;

	private View back_btn;

	private MXCurrentUser currentUser;

	private String groupId;

	/**
	 * Set to true by the NewsManager network switch listener and passed into each ChildFragment
	 * built afterwards; nothing here sets it back to false.
	 */
	private boolean isNetWorkSwitch = false;

	public static final String NEWS_DATA_KEY = "news_data_key";

	private NewsData newsData;

	private NewsManager newsManager;

    private TextView mTvDomainName;
	/**
	 * Stays null until the first domain switch; it ends the cache key, and before any switch
	 * string concatenation turns null into the text "null".
	 */
	private String switchDomainID = null;
	private MXKit.DomainSwitchListener domainSwitchListener;

	// news source id
	private static final String SOURCEID = "News";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_tab_news);
		MXStatusBarUtils.setupImmersionStatusBar(this,true);
		// newsManager and currentUser are read before initView because initView builds the header
		// from newsManager and may build the cache key from currentUser.
		newsManager = MXUIEngine.getInstance().getNewsManager();
		currentUser = MXAPI.getInstance(this).currentUser();
		initView();

        // The domain label comes from NewsManager and may be null; updateDomainName checks for
        // that before writing to it.
        mTvDomainName = newsManager.getDomainNameView();
        // detect network domain switch; onDestroy removes the listener again
        domainSwitchListener = new MXKit.DomainSwitchListener() {
            @Override
            public void switchDomain(int domainId) {
				// The id is recorded before the request, so the cache key written later by
				// parserResult uses the new domain.
				switchDomainID = String.valueOf(domainId);
                updateDomainName(domainId);
				// Reloads categories for the new domain; the domain id and the true flag reach
				// parserResult through the request callback.
				getNewsCate(String.valueOf(domainId), null, -1, 0, true);
            }
        };
        MXKit.getInstance().addDomainSwitchListener(domainSwitchListener);

		// A network switch reloads categories with no area, and every fragment built after it is
		// created with the switch flag set.
		newsManager.setNetworkSwitchListener(new NewsManager.NetworkSwitchListener() {
			@Override
			public void switchNetwork(int domainID) {
				isNetWorkSwitch = true;
				getNewsCate(null, null, -1, 0, false);
			}
		});

        // Shows the current domain name once at start-up; later changes arrive through the domain
        // switch listener.
        updateDomainName(MXKit.getInstance().getCurrentDomainId(this));

	}

	/**
	 * Binds the views, places the header and shows the waiting panel, then always starts a
	 * category request; the pager is shown early only if newsData already holds categories.
	 */
	private void initView() {
		pst = (PagerSlidingTabStrip) findViewById(R.id.pst);
		pstContainer = (LinearLayout) findViewById(R.id.pst_container);
		childViewPager = (ViewPager) findViewById(R.id.child_vp);
		headerContainer = (RelativeLayout) findViewById(R.id.view_header);
		news_waiting = (LinearLayout) findViewById(R.id.news_waiting);
		news_waiting_tips = (TextView) findViewById(R.id.news_waiting_tips);
		title = (TextView) findViewById(R.id.title);
		back_btn = findViewById(R.id.back_btn);
		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// In plugin mode only the title text is set; otherwise the layout header is replaced by
		// the view that getHeaderView supplies.
		if (isPlugin()) {
			title.setText(getTitleName());
		} else {
			View headerView = getHeaderView();
			if (headerView != null) {
				headerContainer.removeAllViews();
				ViewGroup.LayoutParams rl = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				// The header view comes from NewsManager and may still be attached elsewhere; a
				// view that has a parent cannot be added again, so addView would throw
				// IllegalStateException unless it is detached first.
				if (headerView.getParent() != null) {
					ViewGroup parent = (ViewGroup) headerView.getParent();
					parent.removeView(headerView);
				}

				headerContainer.addView(headerView, rl);
			}
		}

		news_waiting.setVisibility(View.VISIBLE);

		if (isNetWorkSwitch) {
			// Saving null under the cache key clears the categories cached for this user and
			// domain.
			WBSysUtils.saveObj(NEWS_DATA_KEY + NEWS_CATEGORY + (currentUser == null ? "" : currentUser.getLoginName()) + switchDomainID, null);
		}

		if (newsData != null) {
			categoryLists = newsData.getCategories();
			if (categoryLists != null && categoryLists.size() != 0) {
				childViewPager.setVisibility(View.VISIBLE);
				news_waiting.setVisibility(View.GONE);
				// A single category gets no tab strip; two or more categories show it.
				if (categoryLists.size() == 1) {
					pstContainer.setVisibility(View.GONE);
				} else {
					pstContainer.setVisibility(View.VISIBLE);
				}
				addCategoryData();
			}
		}

		// Requested even when categories were already shown from newsData, so the tabs are
		// refreshed from the server.
		getNewsCate(null, null, -1, 0, false);

	}

    /**
     * An empty or missing name leaves the label unchanged, so a failed lookup never blanks a name
     * already shown.
     */
    private void updateDomainName(int domainId) {
        // update domain name which current user login
        String domainName = MXKit.getInstance().getCurrentDomainNameById(this, domainId);
        if (TextUtils.isEmpty(domainName)) {
            return;
        }
        if (mTvDomainName != null) {
            mTvDomainName.setVisibility(View.VISIBLE);
            mTvDomainName.setText(domainName);
        }

    }

	/**
	 * Default endpoint; MXTabNewsActivity replaces it with the news_api intent extra.
	 */
	public String getNewsRequestUrl() {
		return NewsHttpUtils.requstUrl;
	}

	public String getTitleName() {
		return getString(R.string.mx_news_platform);
	}

	/**
	 * Examination news uses its own header view from NewsManager, chosen only by
	 * isExaminationNews.
	 */
	public View getHeaderView() {
		return isExaminationNews() ? newsManager.getExaminationHeaderView() : newsManager.getHeaderView();
	}

	/**
	 * An empty string means no group: getNewsCate then leaves groupId as it was.
	 */
	public String getgroupParams() {
		return "";
	}

	/**
	 * get categories
	 *
	 * @param area
	 *            domain id
	 */
	private void getNewsCate(final String area, String categoryId, int page, int id, final boolean isSwich) {
		// Without a connection no request is made; the pager and tab strip are hidden even if tabs
		// were showing, the panel shows the no-data text and a toast reports the missing network.
		if (!WBSysUtils.isNetworkConnected(MXNewsActivity.this)) {
			childViewPager.setVisibility(View.GONE);
			pstContainer.setVisibility(View.GONE);
			news_waiting.setVisibility(View.VISIBLE);
			news_waiting_tips.setText(getResources().getString(R.string.mx_no_data));
			WBSysUtils.toast(MXNewsActivity.this, R.string.mx_error_no_network, Toast.LENGTH_SHORT);
			return;
		}
		// groupId keeps the last non-empty group value; an empty value from the hook does not
		// clear it.
		if (!TextUtils.isEmpty(getgroupParams())) {
			groupId = getgroupParams();
		}
		// Every caller in this class passes a null categoryId, so this request always returns the
		// category list.
		NewsHttpUtils.getInstance(MXNewsActivity.this).geteNewsRsult(SOURCEID, getNewsRequestUrl(),
				categoryId, null, groupId, page, id,
				new MXRequestCallBack(MXNewsActivity.this) {
					@Override
					public void onSuccess(String result) {
						// An empty body leaves the current tabs and panel untouched.
						if (TextUtils.isEmpty(result))
							return;
						parserResult(result, isSwich, area);
						// Tabs are rebuilt only when categoryLists holds at least one entry after
						// parsing.
						if (categoryLists == null || categoryLists.size() == 0)
							return;
						addCategoryData();
					}

					@Override
					public void onFailure(MXError error) {

						// The choice between empty state and tabs and the tab strip check both use
						// categoryLists.
						if (categoryLists == null || categoryLists.size() == 0) {
							childViewPager.setVisibility(View.GONE);
							pstContainer.setVisibility(View.GONE);
							news_waiting.setVisibility(View.VISIBLE);
							news_waiting_tips.setText(getResources().getString(R.string.mx_no_data));
						} else {
							// load categories and news
							childViewPager.setVisibility(View.VISIBLE);
							if (categoryLists.size() == 1) {
								pstContainer.setVisibility(View.GONE);
							} else {
								pstContainer.setVisibility(View.VISIBLE);
							}
							news_waiting.setVisibility(View.GONE);
						}
						// The base callback's failure handling runs only after the views have been
						// set.
						super.onFailure(error);
					}
				});
	}

	/**
	 * categories json data parser
	 * 
	 * @param reslut
	 */
	private void parserResult(String reslut, boolean isSwitch, String area) {
	    com.alibaba.fastjson.JSONObject reslutObj;
	    com.alibaba.fastjson.JSONObject dataObj;
	    com.alibaba.fastjson.JSONArray categoriesArray;
		com.alibaba.fastjson.JSONObject object;
		NewsCategories categories;

		try {
			reslutObj = JSON.parseObject(reslut);
			dataObj = reslutObj.getJSONObject("data");

			if (dataObj == null || dataObj.size() == 0) {
				return;
			}

			if(categoryLists.size() != 0){
				categoryLists.clear();
			}

			categoriesArray = dataObj.getJSONArray("categories");
			if (categoriesArray != null && !categoriesArray.isEmpty()) {
				for (int i = 0; i < categoriesArray.size(); i++) {
					categories = new NewsCategories();
					object = categoriesArray.getJSONObject(i);

					categories.setTitle(object.getString("title"));
					// getIntValue and getBooleanValue turn missing keys into 0 and false instead
					// of failing.
					categories.setId(object.getIntValue("id"));
					categories.setIs_current(object.getBooleanValue("is_current"));
					// category_type is set only when the key is present; otherwise the
					// NewsCategories default stays.
					if (object.containsKey("category_type"))
						categories.setCategory_type(object.getIntValue("category_type"));
					categoryLists.add(categories);
				}
				// load categories and news
				childViewPager.setVisibility(View.VISIBLE);
				news_waiting.setVisibility(View.GONE);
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
			NewsData nd = new NewsData();
			nd.setCategories(categoryLists);
			// The key joins the two fixed prefixes, the login name (empty when there is no user)
			// and the last switched domain id; for login "u1" and domain 5 it is
			// news_data_keycategoryu15.
			WBSysUtils.saveObj(NEWS_DATA_KEY + NEWS_CATEGORY + (currentUser == null ? "" : currentUser.getLoginName()) + switchDomainID, nd);
		} catch (JSONException e) {
		}
	}

	/**
	 * load categories data
	 */
	private void addCategoryData() {
		if (fragments.size() != 0) {
			fragments.clear();
		}

		for (int i = 0; i < categoryLists.size(); i++) {
			ChildFragment childFragment = new ChildFragment(MXNewsActivity.this, categoryLists, i, isNetWorkSwitch, groupId,
					getNewsRequestUrl(), isExaminationNews(), isBannerShow(), SOURCEID);
			fragments.add(childFragment);
		}

		adapter = new NewsCategoryAdapter(getSupportFragmentManager(), MXNewsActivity.this, categoryLists, fragments);

		childViewPager.setAdapter(adapter);
		news_waiting.setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
		pst.setViewPager(childViewPager);
	}

	/**
	 * Defers to the NewsManager back listener; when none is registered it returns false, so the
	 * key event is reported as not handled.
	 */
	protected boolean handleBack() {
		NewsManager.HomeScreenBackListener backListener = newsManager.getBackListener();
		if (backListener != null) {
			return backListener.onBack(this);
		} else {
			return false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In plugin mode the back key gets the default handling; otherwise the result of
		// handleBack is returned and the superclass's back handling is skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isPlugin()) {
				return super.onKeyDown(keyCode, event);
			}
			return handleBack();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Removing the listener here stops later domain switches from calling into a destroyed
		// activity.
		MXKit.getInstance().removeDomainSwitchListener(domainSwitchListener);
		super.onDestroy();
	}

	@Override
	@RequiresApi(api = Build.VERSION_CODES.M)
	protected void onStart() {
		super.onStart();
		// The permission is requested only through a parent activity; when getParent() is null no
		// request is made.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            if (getParent() != null)
			    this.getParent().requestPermissions(new String[] { Manifest.permission.READ_PHONE_STATE }, 2002);
		}
	}

	/**
	 * Default hooks: MXTabNewsActivity reads the banner, plugin, title, group and URL values from
	 * intent extras instead, and MXNewsExaminationActivity turns on examination news.
	 */
	public boolean isBannerShow() {
		return true;
	}

	public boolean isExaminationNews() {
		return false;
	}

	public boolean isPlugin() {
		return false;
	}
}
