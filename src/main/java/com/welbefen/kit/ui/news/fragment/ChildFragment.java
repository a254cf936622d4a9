/*
 * Shows one news category as a pull-to-refresh list with an optional banner header. When created,
 * it may first show articles read from a local cache keyed by login name and category id, then
 * asks NewsHttpUtils for the first page. A pull-down refresh replaces the shared lists
 * articleLists and carouSalLists, and a pull-up load appends the next page to articleLists. Each
 * successful parse writes the lists back to the cache. The page counter lives in the
 * NewsCategories object at position, so it is shared with whoever else holds categoryLists.
 */
package com.welbefen.kit.ui.news.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.callback.MXRequestCallBack;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.MXBannerViewPaper;
import com.welbefen.kit.internal.common.view.XListView;
import com.welbefen.kit.internal.common.view.cal.IXListViewListener;
import com.welbefen.kit.ui.news.Uitls.PreferenceUtils.NewsHttpUtils;
import com.welbefen.kit.ui.news.activity.MXTabNewsActivity;
import com.welbefen.kit.ui.news.adapter.NewsArticlesAdapter;
import com.welbefen.kit.ui.news.common.NewsArticles;
import com.welbefen.kit.ui.news.common.NewsCarouSal;
import com.welbefen.kit.ui.news.common.NewsCategories;
import com.welbefen.kit.ui.news.common.NewsData;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The lint check is suppressed because all state arrives through the argument constructor rather
 * than a Bundle. A fragment built with the no-arg constructor keeps categoryLists null, so
 * refreshData returns at once.
 */
@SuppressLint("ValidFragment")
public class ChildFragment extends Fragment implements IXListViewListener {

	/**
	 * Holds only the page returned by the latest load-more; its items are then appended to
	 * articleLists, the list the adapter shows.
	 */
	private List<NewsArticles> articlesArrayList = new ArrayList<>();
	private List<NewsArticles> articleLists = new ArrayList<>();
	private List<NewsCarouSal> carouSalLists = new ArrayList<>();
	/**
	 * Gate for load-more: set false when a page request starts, and set true again after a parsed
	 * page or on failure, so that overlapping pull-ups send no second request.
	 */
	private boolean loadingMore = true;
	private boolean isNetWorkSwitch = false;
	/**
	 * Page size sent with every request; invilidateView also compares the article count against it
	 * to decide whether more pages may exist.
	 */
	private int limit = 20;
	private Context context;
	private XListView listView;
	private int position;
	private NewsArticlesAdapter adapter;
	private MXBannerViewPaper mxBannerViewPaper;
	private List<NewsCategories> categoryLists;
	private LinearLayout news_waiting;
	private TextView news_waitting_tips;
	private NewsData newsData;
	private MXCurrentUser currentUser;
	private String groupId;
	private String requestUrl;
	private boolean isExaminationNews;
	private boolean isNeedBanner;
	private String sourceID;

	public ChildFragment(){

	}

	/**
	 * position must be a valid index into categoryLists, because every request and cache key reads
	 * categoryLists.get(position).
	 */
	public ChildFragment(Context context, List<NewsCategories> categoryLists, int position, boolean isNetWorkSwitch, String groupId, String requestUrl, boolean isExaminationNews,boolean isNeedBanner, String sourceID) {
		this.context = context;
		this.position = position;
		this.categoryLists = categoryLists;
		this.isNetWorkSwitch = isNetWorkSwitch;
		this.groupId = groupId;
		this.requestUrl = requestUrl;
		this.isExaminationNews = isExaminationNews;
		this.isNeedBanner = isNeedBanner;
		this.sourceID = sourceID;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.child_fragment, null);
		listView = (XListView) view.findViewById(R.id.home_list);
		news_waiting = (LinearLayout) view.findViewById(R.id.news_waiting);
		news_waitting_tips = (TextView) view.findViewById(R.id.news_waitting_tips);
		initView();
		return view;
	}

	/**
	 * Sets up the list, then loads data. With isNetWorkSwitch it goes straight to the network;
	 * otherwise it first tries the cache.
	 */
	private void initView() {
		listView.setHasMore(true);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		listView.setFooterDividersEnabled(false);
		listView.setHeaderDividersEnabled(false);
		listView.setRefreshTime(WBSysUtils.getNowTime(getString(R.string.mx_refresh_format_m_d)));
		news_waiting.setVisibility(View.VISIBLE);
		currentUser = MXAPI.getInstance(context).currentUser();
		if (isNetWorkSwitch) {
			refreshData(position, false, false);
		}else{
			// Reads with the same key that parserResult and parseLoadMoreResult write, so a cached
			// snapshot is found only for the same user and category.
			newsData = categoryLists == null ? null : (NewsData) WBSysUtils.readObj("news_data_key" + (currentUser != null ? currentUser.getLoginName() : "") + categoryLists.get(position).getId());
			if(newsData != null){
				articleLists = newsData.getArticles();
				carouSalLists = newsData.getCarouselFigures();
				// Cached articles are shown at once; the placeholder is hidden only when there is
				// at least one article.
				if(articleLists != null && articleLists.size() != 0){
					news_waiting.setVisibility(View.GONE);
					setListView(false);
				}
				// Fresh lists are assigned after the adapter was built over the cached ones. The
				// network parse then fills the new lists without touching what is on screen, and
				// setListView(false) swaps in a new adapter.
				articleLists = new ArrayList<>();
				carouSalLists = new ArrayList<>();
				refreshData(position, false, false);
			}else{
				articleLists = new ArrayList<>();
				carouSalLists = new ArrayList<>();
				refreshData(position, false, false);
			}
		}
	}

	/**
	 * Decides the placeholder and load-more state. Example with limit 20: 0 articles shows the "no
	 * data" tip and turns load-more off; 7 articles hides the tip and turns load-more off; 20
	 * articles keeps load-more on.
	 */
	private void invilidateView(List<NewsArticles> articles, List<NewsCarouSal> carouselList){
		if ( articles.size() == 0 ) {
			news_waiting.setVisibility(View.VISIBLE);
			listView.setPullLoadEnable(false);
			listView.setHasMore(false);
			// getResources() needs the fragment attached to an activity, which a late network
			// callback cannot count on.
			if(isAdded()){
				news_waitting_tips.setText(getResources().getString(R.string.mx_no_data));
			}
		} else if ( articles.size() != 0 && articles.size() < limit ) {
			news_waiting.setVisibility(View.GONE);
			listView.setPullLoadEnable(false);
			listView.setHasMore(false);
		} else {
			news_waiting.setVisibility(View.GONE);
			listView.setPullLoadEnable(true);
			listView.setHasMore(true);
		}
		// A second pass overrides the first: a banner alone is enough to hide the placeholder, and
		// the "no data" tip shows only when both lists are empty.
		if(carouselList.size()==0 && articles.size() == 0){
			news_waiting.setVisibility(View.VISIBLE);
			if(isAdded()){
				news_waitting_tips.setText(getResources().getString(R.string.mx_no_data));
			}
		}else{
			news_waiting.setVisibility(View.GONE);
		}
		// Any articles still held in the cached snapshot also keep the placeholder hidden.
		if(newsData != null && newsData.getArticles() != null && newsData.getArticles().size() != 0 ){
			news_waiting.setVisibility(View.GONE);
		}
	}

	/**
	 * Chooses the page and updates the category's stored page number through the callback. Example
	 * outside MXTabNewsActivity: a refresh asks for page 1 and stores 1; the next pull-up asks for
	 * 2 and, on success, stores 2.
	 */
	private void refreshData(final int position, final boolean isLoadMore, final boolean isRefresh){
		if(categoryLists == null || categoryLists.size() == 0){
			return;
		}
		if (isLoadMore) {
			if(loadingMore){
				loadingMore = false;
				// 此处需要对页数累加
				int page = categoryLists.get(position).getPageNumber() + 1;
				getNewsData(null, String.valueOf(categoryLists.get(position).getId()), limit, page, isLoadMore, isRefresh, new MXRequestCallBack(context) {
					@Override
					public void onSuccess(String result) {
						// Runs before the result is parsed, and also when the result is empty,
						// because getNewsData calls this callback first.
						int i = categoryLists.get(position).getPageNumber() + 1;
						categoryLists.get(position).setPageNumber(i);
					}

					@Override
					public void onFailure(MXError e) {

					}
				});
			}
		} else {
			getNewsData(null, String.valueOf(categoryLists.get(position).getId()), limit, getPage(), isLoadMore, isRefresh, new MXRequestCallBack(context) {
				@Override
				public void onSuccess(String result) {
					categoryLists.get(position).setPageNumber(getPage());
				}

				@Override
				public void onFailure(MXError e) {

				}
			});
		}
	}

	/**
	 * The first page index depends on the hosting activity: 0 inside MXTabNewsActivity, 1 anywhere
	 * else.
	 */
	private int getPage(){
		if(context instanceof MXTabNewsActivity){
			return 0;
		}else {
			return 1;
		}
	}

	/**
	 * Wraps the caller's callback. On success it stops both list animations and tells the caller,
	 * then parses a non-empty result as either an appended page or a replacement. isPulldown
	 * carries refreshData's isRefresh flag.
	 */
	private void getNewsData(String key, final String cate, int limit, final int page, final boolean isLoadMore, final boolean isPulldown,  final MXRequestCallBack mxRequestCallBack){
		NewsHttpUtils.getInstance(context).geteNewsRsult(sourceID, requestUrl, cate, null, groupId, limit, page, new MXRequestCallBack(context) {
			@Override
			public void onSuccess(String result) {
				if(isPulldown){
					MXLog.e("===kkkkooo==", "cate=" + cate + "   " + result);
				}
				listView.stopRefresh();
				listView.stopLoadMore();
				if(mxRequestCallBack != null){
					mxRequestCallBack.onSuccess(null);
				}
				if(TextUtils.isEmpty(result))
					return;
				if ( isLoadMore ) {
					parseLoadMoreResult(result);
				} else {
					parserResult(result, isPulldown);
					setListView(isPulldown);
				}
			}
			@Override
			public void onFailure(MXError e) {
				// On failure it reopens the load-more gate, hides the spinner and re-evaluates the
				// current lists, so whatever was already shown stays visible.
				WBSysUtils.toast(context, "" + e.getMessage(), Toast.LENGTH_SHORT);
				loadingMore = true;
				listView.stopRefresh();
				listView.stopLoadMore();
				news_waiting.setVisibility(View.GONE);
				invilidateView(articleLists, carouSalLists);
				// Passes null to the caller; the callbacks built in refreshData do nothing on
				// failure, so the stored page number stays unchanged.
				if(mxRequestCallBack != null){
					mxRequestCallBack.onFailure(null);
				}
			}
		});
	}

	/**
	 *
	 * 解析网络请求返回的数据
	 * @param json
	 * @param isPulldown
	 * @return void
	 */
	private void parserResult(String json,boolean isPulldown){
		// Missing or empty "data" leaves both lists and the cache untouched. The caller still
		// rebuilds the list from the lists it already has.
		news_waiting.setVisibility(View.GONE);
		JSONObject jsonObject;
		try {
			jsonObject = JSON.parseObject(json).getJSONObject("data");
			if(jsonObject == null || jsonObject.size() ==0){
				return;
			}
			// The lists are cleared in place. On a pull-down refresh the existing adapter holds
			// articleLists itself, so notifyDataSetChanged in setListView then shows the new
			// items.
			if ( articleLists.size() != 0 ) {
				articleLists.clear();
			}
			if ( carouSalLists.size() != 0 ) {
				carouSalLists.clear();
			}
			JSONArray jsonArray = jsonObject.getJSONArray("articles");

			if ( jsonArray != null && !jsonArray.isEmpty() ) {
				for ( int i = 0; i < jsonArray.size(); i++ ) {
					NewsArticles articles = new NewsArticles();
					JSONObject jsonObject1 = jsonArray.getJSONObject(i);
					articles.setContent(jsonObject1.getString("content"));
					articles.setCreated(jsonObject1.getLong("created"));
					articles.setId(jsonObject1.getIntValue("id"));
					articles.setPicUrl(jsonObject1.getString("pic_url"));
					articles.setReading(jsonObject1.getIntValue("reading"));
					articles.setTitle(jsonObject1.getString("title"));
					articles.setUrl(jsonObject1.getString("url"));
					articles.setArticle_type(jsonObject1.getString("article_type"));
					JSONArray jsonArray1 = jsonObject1.getJSONArray("pic_urls");
					List<String> list = new ArrayList<>();
					if(jsonArray1 != null && !jsonArray1.isEmpty()){
						for(int m = 0;m < jsonArray1.size(); m ++){
							list.add(jsonArray1.getString(m));
						}
					}
					articles.setPic_urls(list);
					// author and displayTop are set only when present, so an article without them
					// keeps the bean's defaults.
					if ( !TextUtils.isEmpty(jsonObject1.getString("author")) ) {
						articles.setAuthor(jsonObject1.getString("author"));
					}
					if(jsonObject1.containsKey("displayTop")){
						articles.setDisplayTop(jsonObject1.getBoolean("displayTop"));
					}
					articleLists.add(articles);
				}
			}
			// Carousel entries become the banner pages that setListView adds as a list header.
			JSONArray jsonArray1 = jsonObject.getJSONArray("carousel_figures");
			if(jsonArray1 != null && jsonArray1.size() != 0) {
				for(int j = 0;j < jsonArray1.size();j ++){
					NewsCarouSal sal = new NewsCarouSal();
					JSONObject jsonObject1 = jsonArray1.getJSONObject(j);
					sal.setUrl(jsonObject1.getString("url"));
					sal.setTitle(jsonObject1.getString("title"));
					sal.setPicUrl(jsonObject1.getString("pic_url"));
					carouSalLists.add(sal);
				}
			}
			NewsData data = new NewsData();
			data.setCategories(categoryLists);
			data.setCarouselFigures(carouSalLists);
			data.setArticles(articleLists);
			// The cache key is the login name plus the category id, so each user and category has
			// its own entry. For user "amy" in category 2 the key is "news_data_keyamy2". With no
			// current user it is "news_data_key2".
			WBSysUtils.saveObj("news_data_key" + (currentUser != null ? currentUser.getLoginName() : "") + categoryLists.get(position).getId(), data);
		} catch (JSONException e) {
		}

	}


	/**
	 *解析由上拉刷新 网络请求  返回的数据
	 * @param json
	 * @return void
	 */
	private void parseLoadMoreResult(String json){
		JSONObject jsonObject;
		try {
			// Parses an appended page. A missing or empty "data" object ends paging by turning
			// load-more off.
			jsonObject = JSON.parseObject(json).getJSONObject("data");
			if ( jsonObject == null || jsonObject.size() == 0 ) {
				listView.setHasMore(false);
				listView.setPullLoadEnable(false);
				return;
			}
			// The buffer is reused across pages, so it is cleared first; only this page's items
			// are then appended to articleLists.
			if ( articlesArrayList.size() != 0 ) {
				articlesArrayList.clear();
			}
			JSONArray jsonArray = jsonObject.getJSONArray("articles");
			if ( jsonArray != null && !jsonArray.isEmpty() ) {
				for ( int i = 0; i < jsonArray.size(); i++ ) {
					NewsArticles articles = new NewsArticles();
					JSONObject jsonObject1 = jsonArray.getJSONObject(i);

					articles.setContent(jsonObject1.getString("content"));
					articles.setCreated(jsonObject1.getLong("created"));
					articles.setId(jsonObject1.getIntValue("id"));
					articles.setPicUrl(jsonObject1.getString("pic_url"));
					JSONArray jsonArray1 = jsonObject1.getJSONArray("pic_urls");
					List<String> list = new ArrayList<>();
					if(jsonArray1 != null && !jsonArray1.isEmpty()){
						for(int m = 0;m < jsonArray1.size(); m ++){
							list.add(jsonArray1.getString(m));
						}
					}
					articles.setPic_urls(list);
					articles.setReading(jsonObject1.getIntValue("reading"));
					articles.setTitle(jsonObject1.getString("title"));
					articles.setUrl(jsonObject1.getString("url"));
					articles.setArticle_type(jsonObject1.getString("article_type"));
					if ( !TextUtils.isEmpty(jsonObject1.getString("author")) ) {
						articles.setAuthor(jsonObject1.getString("author"));
					}
					if(jsonObject1.containsKey("displayTop")){
						articles.setDisplayTop(jsonObject1.getBoolean("displayTop"));
					}
					articlesArrayList.add(articles);
				}
				articleLists.addAll(articlesArrayList);
			}
			// Only a page with zero articles turns off paging here; a short page still leaves
			// load-more on.
			if ( articlesArrayList.size() == 0 ) {
				listView.setHasMore(false);
				listView.setPullLoadEnable(false);
			}
			// adapter must already exist, which holds once a first page has gone through
			// setListView. It was built over articleLists, so the appended items appear on notify.
			adapter.notifyDataSetChanged();
			loadingMore = true;
			NewsData data = new NewsData();
			data.setArticles(articleLists);
			data.setCarouselFigures(carouSalLists);
			data.setCategories(categoryLists);
			// The cached snapshot now holds every page loaded so far, not just the first.
			WBSysUtils.saveObj("news_data_key" + (currentUser != null ? currentUser.getLoginName() : "") + categoryLists.get(position).getId(), data);
		} catch (JSONException e) {
		}
	}

	/**
	 * Rebuilds the header and adapter. The old banner header is removed first, so repeated calls
	 * never stack banners. A new one is added only when there are carousel items and isNeedBanner
	 * is true.
	 */
	private void setListView(boolean isPulldown) {
		if ( context == null ) {
			return;
		}
		if(listView != null && mxBannerViewPaper!= null){
			listView.removeHeaderView(mxBannerViewPaper);
		}
		if ( carouSalLists != null && carouSalLists.size() > 0 && context != null && isNeedBanner ) {
			mxBannerViewPaper = new MXBannerViewPaper(context, carouSalLists, true);
			listView.addHeaderView(mxBannerViewPaper);
		}
		invilidateView(articleLists, carouSalLists);
		// A pull-down with an existing adapter only notifies it. Any other call builds a new
		// adapter over the current articleLists reference.
		if ( isPulldown && adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new NewsArticlesAdapter(context, articleLists);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onRefresh() {
		// Refresh resets paging to the first page and replaces the list contents.
		refreshData(position, false, true);
	}

	@Override
	public void onLoadMore() {

		refreshData(position, true, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The banner's wheel is turned on while the fragment is resumed and off again in onPause.
		if(mxBannerViewPaper != null){
			mxBannerViewPaper.setWheel(true);
		}

	}
	@Override
	public void onPause() {
		super.onPause();
		if(mxBannerViewPaper != null){
			mxBannerViewPaper.setWheel(false);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// Passes true so an existing adapter is kept and only the banner header and placeholder
		// state are rebuilt.
		setListView(true);
	}
}
