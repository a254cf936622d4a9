/*
 * Shows a paged list of articles for one topic category, whose id and title arrive as intent
 * extras. initView wires the list and requests page 1. Pull-down (onRefresh) and scrolling to the
 * end (onLoadMore) both go through refreshData, which calls getTopicActivityData with a page
 * number. The network callback stops the list's indicators. It then either replaces articleLists
 * through parserResult and setListView, or appends to it through parseLoadMoreResult. articleLists
 * is the same list object the HotArticlesAdapter holds, so changing it and calling
 * notifyDataSetChanged redraws the rows, and the loadingMore flag allows at most one load-more
 * request at a time.
 */
package com.welbefen.kit.ui.home;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.MXRequestCallBack;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.MXBannerViewPaper;
import com.welbefen.kit.internal.common.view.XListView;
import com.welbefen.kit.internal.common.view.cal.IXListViewListener;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.home.adapter.HotArticlesAdapter;
import com.welbefen.kit.ui.news.Uitls.PreferenceUtils.NewsHttpUtils;
import com.welbefen.kit.ui.news.common.NewsArticles;
import com.welbefen.kit.ui.news.common.NewsCarouSal;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 专题-资讯详情页
 */

public class TopicActivityDetailActivity extends BaseActivity implements IXListViewListener {
	/**
	 * Intent extra keys a caller uses to pass the category id (an int) and the page title (a
	 * String).
	 */
	public static final String TOPOC_ACTIVITY_CATEGORYID = "topoc_activity_categoryid";
	public static final String TOPOC_ACTIVITY_TITLE = "topoc_activity_title";
	/**
	 * Guard for load-more. It is cleared when a request starts and set again on failure or after a
	 * non-empty page is appended, so onLoadMore calls in between are dropped.
	 */
	private boolean loadingMore = true;
	/**
	 * Page size sent with each request; invilidateView also compares the row count with it to
	 * decide whether another page can exist.
	 */
	private int limit = 20;
	private int categoryId = -1;
	/**
	 * Last page loaded. A refresh resets it to 1 and each successful load-more raises it by one.
	 */
	private int currentPageNumber = 1;
	private XListView listView;
	private HotArticlesAdapter adapter;
	/**
	 * Scratch list that holds one load-more page before it is appended to articleLists.
	 */
	private List<NewsArticles> articlesArrayList = new ArrayList<>();
	/**
	 * Rows shown by the adapter; the adapter keeps a reference to this same list.
	 */
	private List<NewsArticles> articleLists = new ArrayList<>();
	private List<NewsCarouSal> carouSalLists = new ArrayList<>();
	private LinearLayout news_waiting;
	private TextView news_waitting_tips;
	private MXBannerViewPaper mxBannerViewPaper;
	/**
	 * Only when this is true does setListView add a banner header.
	 */
	private boolean isNeedBanner = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.child_fragment);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Banner auto-scroll runs only while the activity is in the foreground; onPause turns it
		// off again.
		if (mxBannerViewPaper != null) {
			mxBannerViewPaper.setWheel(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mxBannerViewPaper != null) {
			mxBannerViewPaper.setWheel(false);
		}
	}

	private void initView() {
		this.findViewById(R.id.topic_title).setVisibility(View.VISIBLE);
		this.findViewById(R.id.title_left_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Falls back to -1 when the extra is absent, and that value is still sent with the
		// request.
		categoryId = this.getIntent().getIntExtra(TOPOC_ACTIVITY_CATEGORYID, -1);
		String title = this.getIntent().getStringExtra(TOPOC_ACTIVITY_TITLE);
		TextView topicTextTitle = (TextView) findViewById(R.id.title_name);
		if (!TextUtils.isEmpty(title)) {
			topicTextTitle.setText(title);
		}
		listView = (XListView) findViewById(R.id.home_list);
		news_waiting = (LinearLayout) findViewById(R.id.news_waiting);
		news_waitting_tips = (TextView) findViewById(R.id.news_waitting_tips);
		// Load-more and pull-refresh start enabled; invilidateView later narrows them based on how
		// many rows arrived.
		listView.setHasMore(true);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		listView.setFooterDividersEnabled(false);
		listView.setHeaderDividersEnabled(false);
		listView.setRefreshTime(WBSysUtils.getNowTime(getString(R.string.mx_refresh_format_m_d)));
		// The waiting panel stays visible until the first response is parsed or fails.
		news_waiting.setVisibility(View.VISIBLE);
		refreshData(categoryId, false, false);
	}

	/**
	 * isLoadMore chooses between fetching the next page and reloading page 1. isPulldown marks a
	 * user pull, which lets setListView reuse the existing adapter.
	 */
	private void refreshData(int category, boolean isLoadMore, boolean isPulldown) {
		if (isLoadMore) {
			if (loadingMore) {
				loadingMore = false;
				// The page is computed here, but currentPageNumber only advances in success, so
				// after a failure the next load-more asks for the same page. Example: with page 1
				// loaded, this requests page 2.
				final int pageNumber = currentPageNumber + 1;
				getTopicActivityData(category, limit, pageNumber, isLoadMore, isPulldown, new WBViewCallBack(this) {
					@Override
					public void success(Object model) {
						currentPageNumber = currentPageNumber + 1;
					}

					@Override
					public void failure(MXError error) {
					}
				});
			}
		} else {
			WBViewCallBack viewCallBack = new WBViewCallBack(this) {
				@Override
				public void success(Object model) {
					super.success(model);
					currentPageNumber = 1;
				}

				@Override
				public void failure(MXError error) {
					super.failure(error);
				}
			};
			// a refresh always reloads the first page
			getTopicActivityData(category, limit, 1, isLoadMore, isPulldown, viewCallBack);
		}
	}

	/**
	 * Requests one page and routes the response. The offset argument receives a page number, not
	 * an item index. On success viewCallBack.success runs before any parsing, so the page counter
	 * moves even when the body is empty or not parsable.
	 */
	private void getTopicActivityData(final int categoryId, final int limit, final int offset, final boolean isLoadMore, final boolean isPulldown,
									  final WBViewCallBack viewCallBack) {
		NewsHttpUtils.getInstance(this).getTopicActivityData(categoryId, limit, offset, new MXRequestCallBack(this) {
			@Override
			public void onSuccess(String result) {
				if (isPulldown) {
					MXLog.e("===kkkkooo==", "cate=   " + result);
				}
				listView.stopRefresh();
				listView.stopLoadMore();
				if (viewCallBack != null) {
					viewCallBack.success(null);
				}
				// An empty body leaves the rows and the waiting panel as they were.
				if (TextUtils.isEmpty(result)) {
					return;
				}
				if (isLoadMore) {
					parseLoadMoreResult(result);
				} else {
					parserResult(result, isPulldown);
					setListView(isPulldown);
				}
			}

			@Override
			public void onFailure(MXError error) {
				// Reopens the load-more guard, then has invilidateView derive the empty panel and
				// paging state from the rows already held.
				WBSysUtils.toast(context, "" + error.getMessage(), Toast.LENGTH_SHORT);
				loadingMore = true;
				listView.stopRefresh();
				listView.stopLoadMore();
				news_waiting.setVisibility(View.GONE);
				invilidateView(articleLists, carouSalLists);
				if (viewCallBack != null) {
					viewCallBack.failure(error);
				}
			}
		});
	}

	/**
	 * Replaces articleLists with the items of the data array. A missing or empty array returns
	 * early and keeps the previous rows; a JSONException is swallowed, and the lists stay as they
	 * were at that point.
	 */
	private void parserResult(String result, boolean isPulldown) {
		news_waiting.setVisibility(View.GONE);
		try {
			JSONObject json = JSON.parseObject(result);
			JSONArray jsonArray = json.getJSONArray("data");
			if (jsonArray == null) {
				return;
			}
			if (jsonArray.size() == 0) {
				return;
			}
			// Clearing happens only after a non-empty array is confirmed, so a refresh that
			// returns nothing does not blank the list.
			if (articleLists.size() != 0) {
				articleLists.clear();
			}
			if (carouSalLists.size() != 0) {
				carouSalLists.clear();
			}
			for (int i = 0; i < jsonArray.size(); i++) {
				NewsArticles articles = new NewsArticles();
				JSONObject arrMap = jsonArray.getJSONObject(i);
				String content = arrMap.getString("content");
				Long created = arrMap.getLong("created");
				int id = arrMap.getIntValue("id");
				String picUrl = arrMap.getString("pic_url");
				int reading = arrMap.getIntValue("reading");
				String title = arrMap.getString("title");
				String url = arrMap.getString("url");
				String article_type = arrMap.getString("article_type");
				articles.setContent(content);
				articles.setCreated(created);
				articles.setId(id);
				articles.setPicUrl(picUrl);
				articles.setReading(reading);
				articles.setTitle(title);
				articles.setUrl(url);
				articles.setArticle_type(article_type);
				// Author is set only when it is non-empty, and displayTop only when the key is
				// present; otherwise the bean keeps its own values.
				if (!TextUtils.isEmpty(arrMap.getString("author"))) {
					articles.setAuthor(arrMap.getString("author"));
				}
				if (arrMap.containsKey("displayTop")) {
					articles.setDisplayTop(arrMap.getBoolean("displayTop"));
				}
				articleLists.add(articles);
			}
		} catch (JSONException e) {

		}

	}

	/**
	 * Appends the next page to articleLists. An absent or empty array turns off load-more on the
	 * list and returns without setting loadingMore back to true.
	 */
	private void parseLoadMoreResult(String result) {
		try {
			JSONObject json = JSON.parseObject(result);
			JSONArray jsonArray = json.getJSONArray("data");
			if (jsonArray == null || jsonArray.size() == 0) {
				listView.setHasMore(false);
				listView.setPullLoadEnable(false);
				return;
			}
			if (articlesArrayList.size() != 0) {
				articlesArrayList.clear();
			}
			for (int i = 0; i < jsonArray.size(); i++) {
				NewsArticles articles = new NewsArticles();
				JSONObject arrMap = jsonArray.getJSONObject(i);
				String content = arrMap.getString("content");
				Long created = arrMap.getLong("created");
				int id = arrMap.getIntValue("id");
				String picUrl = arrMap.getString("pic_url");
				int reading = arrMap.getIntValue("reading");
				String title = arrMap.getString("title");
				String url = arrMap.getString("url");
				String article_type = arrMap.getString("article_type");
				articles.setContent(content);
				articles.setCreated(created);
				articles.setId(id);
				articles.setPicUrl(picUrl);
				articles.setReading(reading);
				articles.setTitle(title);
				articles.setUrl(url);
				articles.setArticle_type(article_type);
				if (!TextUtils.isEmpty(arrMap.getString("author"))) {
					articles.setAuthor(arrMap.getString("author"));
				}
				if (arrMap.containsKey("displayTop")) {
					articles.setDisplayTop(arrMap.getBoolean("displayTop"));
				}
				articlesArrayList.add(articles);
			}
			// 将更多赋值给articleLists
			articleLists.addAll(articlesArrayList);
			if (articlesArrayList.size() == 0) {
				listView.setHasMore(false);
				listView.setPullLoadEnable(false);
			}
			// Attaches an adapter if no earlier refresh created one.
			if (adapter == null) {
				adapter = new HotArticlesAdapter(TopicActivityDetailActivity.this, articleLists);
				listView.setAdapter(adapter);
			}
			// The adapter holds the same list object, so notifying it is enough to show the
			// appended rows.
			adapter.notifyDataSetChanged();
			loadingMore = true;
		} catch (JSONException e) {

		}
	}

	/**
	 * Rebuilds the header and the adapter after a first-page load. The old banner header is
	 * removed first so that repeated refreshes do not stack headers.
	 */
	private void setListView(boolean isPulldown) {
		if (listView != null && mxBannerViewPaper != null) {
			listView.removeHeaderView(mxBannerViewPaper);
		}
		if (carouSalLists != null && carouSalLists.size() > 0) {
			if (isNeedBanner) {
				mxBannerViewPaper = new MXBannerViewPaper(TopicActivityDetailActivity.this, carouSalLists, true);
				listView.addHeaderView(mxBannerViewPaper);
			}
		}
		invilidateView(articleLists, carouSalLists);
		// A pull-down with an adapter already set only notifies it, since articleLists was
		// refilled in place. The first load, or a pull before any adapter exists, creates and sets
		// a new adapter.
		if (isPulldown && adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new HotArticlesAdapter(TopicActivityDetailActivity.this, articleLists);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 控制listView是否显示如果当前numbers<limit则不显示下一页
	 */
	private void invilidateView(List<NewsArticles> articleLists, List<NewsCarouSal> carouSalLists) {
		// Example with limit 20: 0 rows shows the no-data tip and disables paging, 12 rows hides
		// the panel and disables paging, and 20 or more enables it. The second block then shows
		// the panel only when both the articles and the banner items are empty.
		if (articleLists.size() == 0) {
			news_waiting.setVisibility(View.VISIBLE);
			listView.setPullLoadEnable(false);
			listView.setHasMore(false);
			news_waitting_tips.setText(getResources().getString(R.string.mx_no_data));
		} else if (articleLists.size() != 0 && articleLists.size() < limit) {
			news_waiting.setVisibility(View.GONE);
			listView.setPullLoadEnable(false);
			listView.setHasMore(false);
		} else {
			news_waiting.setVisibility(View.GONE);
			listView.setPullLoadEnable(true);
			listView.setHasMore(true);
		}
		if (carouSalLists.size() == 0 && articleLists.size() == 0) {
			news_waiting.setVisibility(View.VISIBLE);
			news_waitting_tips.setText(getResources().getString(R.string.mx_no_data));
		} else {
			news_waiting.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRefresh() {
		// A pull-down reloads page 1 with isPulldown set.
		refreshData(categoryId, false, true);
	}

	@Override
	public void onLoadMore() {
		// Scrolling to the end asks for the next page.
		refreshData(categoryId, true, false);
	}

}
