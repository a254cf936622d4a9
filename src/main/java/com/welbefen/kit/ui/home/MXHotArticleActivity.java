/*
 * Shows a paged list of hot articles in an XListView with pull-to-refresh and load-more. onCreate
 * builds the views and loads page 1. Pull-down asks for page 1 again, and load-more asks for the
 * page after currentPageNumber. getNewsData fetches through NewsHttpUtils, stops both list
 * animations and lets a per-request callback update currentPageNumber. It then either replaces
 * articleLists via parserResult and setListView, or appends to it via parseLoadMoreResult. The
 * loadingMore flag allows only one load-more request in flight at a time.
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
import com.welbefen.kit.internal.common.view.XListView;
import com.welbefen.kit.internal.common.view.cal.IXListViewListener;
import com.welbefen.kit.ui.home.adapter.HotArticlesAdapter;
import com.welbefen.kit.ui.news.Uitls.PreferenceUtils.NewsHttpUtils;
import com.welbefen.kit.ui.news.common.NewsArticles;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.List;

public class MXHotArticleActivity extends BaseActivity implements IXListViewListener {
	/**
	 * Backs the adapter: it is replaced on a first load or refresh and appended to on load-more.
	 */
	private List<NewsArticles> articleLists = new ArrayList<>();
	/**
	 * Scratch buffer for one load-more page; it is cleared before each parse and then appended to
	 * articleLists.
	 */
	private List<NewsArticles> articlesArrayList = new ArrayList<>();
	private LinearLayout news_waiting;
	private TextView news_waitting_tips;
	private XListView listView;
	private HotArticlesAdapter adapter;
	/**
	 * True when a load-more may start; set to false when one is sent and back to true once its
	 * response is parsed or it fails.
	 */
	private boolean loadingMore = true;
	/**
	 * Last page fetched successfully; pages are 1-based and this starts at 1.
	 */
	private int currentPageNumber = 1;
	/**
	 * Page size; invilidateView also uses it as the threshold for deciding whether more pages
	 * exist.
	 */
	private int limit = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_hot_article);
		initView();
		// initView must run first, because the load callbacks touch listView and news_waiting.
		initData();
	}

	private void initData() {
		refreshData(false, false);
	}

	private void initView() {
		TextView title_name = (TextView) findViewById(R.id.title_name);
		title_name.setText(getResources().getText(R.string.mx_home_hot_article_title));
		findViewById(R.id.title_left_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (XListView) findViewById(R.id.home_list);
		listView.setHasMore(true);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		listView.setFooterDividersEnabled(false);
		listView.setHeaderDividersEnabled(false);
		listView.setRefreshTime(WBSysUtils.getNowTime(getString(R.string.mx_refresh_format_m_d)));

		news_waiting = (LinearLayout) findViewById(R.id.home_news_waiting);
		news_waitting_tips = (TextView) findViewById(R.id.home_news_waitting_tips);
	}

	@Override
	public void onRefresh() {
		refreshData(false, true);
	}

	@Override
	public void onLoadMore() {
		refreshData(true, false);
	}

	/**
	 * 获取热门文章列表
	 */
	private void refreshData(final boolean isLoadMore, final boolean isPulldown) {
		// Load-more asks for currentPageNumber + 1 only while loadingMore is true, so a second
		// gesture during a pending request is ignored. For example, after page 1 the first
		// load-more asks for page 2 and, on success, sets currentPageNumber to 2.
		if (isLoadMore) {
			if (loadingMore) {
				loadingMore = false;
				getNewsData(currentPageNumber + 1, limit, isLoadMore, isPulldown, new MXRequestCallBack(MXHotArticleActivity.this) {
					@Override
					public void onSuccess(String result) {
						currentPageNumber = currentPageNumber + 1;
					}

					@Override
					public void onFailure(MXError error) {

					}
				});
			}
		} else {
			// The initial load and pull-down always ask for page 1, set currentPageNumber back to
			// 1 on success, and do not check loadingMore.
			getNewsData(1, limit, isLoadMore, isPulldown, new MXRequestCallBack(MXHotArticleActivity.this) {
				@Override
				public void onSuccess(String result) {
					currentPageNumber = 1;
				}

				@Override
				public void onFailure(MXError error) {

				}
			});
		}
	}

	/**
	 * The limit parameter shadows the field of the same name. The outer callback handles the UI,
	 * while mxRequestCallBack only tracks the page number.
	 */
	private void getNewsData(int page, int limit, final boolean isLoadMore, final boolean isPulldown, final MXRequestCallBack mxRequestCallBack) {
		NewsHttpUtils.getInstance(MXHotArticleActivity.this).getHotArticles(page, limit, new MXRequestCallBack(this) {
			@Override
			public void onSuccess(String result) {
				if (isPulldown) {
					MXLog.e("===kkkkooo==", "cate=   " + result);
				}
				listView.stopRefresh();
				listView.stopLoadMore();
				// The page callback runs before the empty check, so currentPageNumber changes even
				// when the body is empty.
				if (mxRequestCallBack != null) {
					mxRequestCallBack.onSuccess(null);
				}
				// An empty body stops here and leaves the list and the adapter as they were.
				if (TextUtils.isEmpty(result)) {
					return;
				}
				if (isLoadMore) {
					parseLoadMoreResult(result);
				} else {
					parserResult(result);
					setListView(isPulldown);
				}
			}

			@Override
			public void onFailure(MXError error) {
				WBSysUtils.toast(context, "" + error.getMessage(), Toast.LENGTH_SHORT);
				// Re-enables load-more so the user can retry after an error.
				loadingMore = true;
				listView.stopRefresh();
				listView.stopLoadMore();
				news_waiting.setVisibility(View.GONE);
				// With no articles yet this shows the no-data tip; otherwise it recomputes whether
				// load-more is available from the current list size.
				invilidateView(articleLists);
				if (mxRequestCallBack != null) {
					mxRequestCallBack.onFailure(null);
				}
			}
		});
	}

	private void setListView(boolean isPulldown) {
		invilidateView(articleLists);
		// A pull-down with an existing adapter only notifies it. The first load, or any load with
		// no adapter yet, creates a new HotArticlesAdapter over articleLists and attaches it.
		if (isPulldown && adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new HotArticlesAdapter(this, articleLists);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}

	private void parseLoadMoreResult(String result) {
		if (articlesArrayList.size() != 0) {
			articlesArrayList.clear();
		}
		loadingMore = true;
		JSONObject jsonObject = JSON.parseObject(result);
		JSONArray array = jsonObject.getJSONArray("data");
		// An empty page marks the end of the list and turns off further load-more, but
		// articleLists is left untouched.
		if (array == null || array.isEmpty()) {
			listView.setHasMore(false);
			listView.setPullLoadEnable(false);
		} else {
			for (int i = 0; i < array.size(); i++) {
				NewsArticles news = new NewsArticles();
				JSONObject contentJson = array.getJSONObject(i);
				news.setContent(contentJson.getString("content"));
				news.setCreated(contentJson.getLong("created"));
				news.setId(contentJson.getIntValue("id"));
				news.setPicUrl(contentJson.getString("pic_url"));
				news.setReading(contentJson.getIntValue("reading"));
				news.setTitle(contentJson.getString("title"));
				news.setUrl(contentJson.getString("url"));
				news.setArticle_type(contentJson.getString("article_type"));
				// author is set only when non-empty, so an empty string keeps the NewsArticles
				// default.
				if (!TextUtils.isEmpty(contentJson.getString("author"))) {
					news.setAuthor(contentJson.getString("author"));
				}
				if (contentJson.containsKey("displayTop")) {
					news.setDisplayTop(contentJson.getBoolean("displayTop"));
				}
				articlesArrayList.add(news);
			}
			articleLists.addAll(articlesArrayList);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void parserResult(String result) {
		news_waiting.setVisibility(View.GONE);
		// A JSONException ends parsing quietly; entries added before it stay in articleLists,
		// which may already have been cleared.
		try {
			JSONObject jsonObject = JSON.parseObject(result);
			JSONArray array = jsonObject.getJSONArray("data");
			// An empty first page returns before the clear, so a refresh that yields nothing keeps
			// the previous articles, and setListView then runs invilidateView on that old list.
			if (array == null || array.size() == 0) {
				listView.setHasMore(false);
				listView.setPullLoadEnable(false);
				return;
			}
			if (articleLists.size() != 0) {
				articleLists.clear();
			}
			for (int i = 0; i < array.size(); i++) {
				NewsArticles news = new NewsArticles();
				JSONObject contentJson = array.getJSONObject(i);
				news.setContent(contentJson.getString("content"));
				news.setCreated(contentJson.getLong("created"));
				news.setId(contentJson.getIntValue("id"));
				news.setPicUrl(contentJson.getString("pic_url"));
				news.setReading(contentJson.getIntValue("reading"));
				news.setTitle(contentJson.getString("title"));
				news.setUrl(contentJson.getString("url"));
				news.setArticle_type(contentJson.getString("article_type"));
				// pic_urls becomes an empty list, never null, when the key is missing or its array
				// is empty.
				JSONArray picJsonArray = contentJson.getJSONArray("pic_urls");
				List<String> strings = new ArrayList<>();
				if (picJsonArray != null && !picJsonArray.isEmpty()) {
					for (int j = 0; j < picJsonArray.size(); j++) {
						strings.add(picJsonArray.getString(j));
					}
				}
				news.setPic_urls(strings);
				if (!TextUtils.isEmpty(contentJson.getString("author"))) {
					news.setAuthor(contentJson.getString("author"));
				}
				if (contentJson.containsKey("displayTop")) {
					news.setDisplayTop(contentJson.getBoolean("displayTop"));
				}
				articleLists.add(news);
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Worked cases with limit 20: 0 items shows the no-data tip and turns load-more off; 12 items
	 * hides the tip and turns load-more off, since a short list means no further page; 20 or more
	 * hides the tip and turns load-more on.
	 */
	private void invilidateView(List<NewsArticles> data) {
		if (data.size() == 0) {
			news_waiting.setVisibility(View.VISIBLE);
			listView.setPullLoadEnable(false);
			listView.setHasMore(false);
			news_waitting_tips.setText(getResources().getString(R.string.mx_no_data));
		} else if (data.size() < limit) {
			news_waiting.setVisibility(View.GONE);
			listView.setPullLoadEnable(false);
			listView.setHasMore(false);
		} else {
			news_waiting.setVisibility(View.GONE);
			listView.setPullLoadEnable(true);
			listView.setHasMore(true);
		}
	}
}
