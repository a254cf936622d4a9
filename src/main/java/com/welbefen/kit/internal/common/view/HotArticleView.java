/*
 * A FrameLayout that inflates a RecyclerView and requests hot articles (page 1, 20 items) as soon
 * as it is constructed. On success, it rebuilds articleLists from the response's "data" array,
 * keeping at most the first three entries, and then calls adapter.setNotification. The adapter
 * holds the same articleLists instance, so updates work by mutating that list in place. A failure
 * goes only to the base callback, which leaves the list as it was.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.internal.common.view.adapter.DividerItemDecoration;
import com.welbefen.kit.internal.common.view.adapter.HotArticleAdapter;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.news.Uitls.PreferenceUtils.NewsHttpUtils;
import com.welbefen.kit.ui.news.common.NewsArticles;

import java.util.ArrayList;
import java.util.List;

public class HotArticleView extends FrameLayout {
    private Context mContext;

    private List<NewsArticles> articleLists = new ArrayList<>();
    private HotArticleAdapter adapter;

    public HotArticleView(@NonNull Context context) {
        super(context);
        mContext = context;
        initView();
    }

    public HotArticleView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    public HotArticleView(@NonNull Context context,
                          @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    private void initView() {
        // 10 dp is converted to pixels and used as the divider spacing between rows.
        int pad = WindowUtils.dip2px(mContext, 10);
        View view = View.inflate(mContext, R.layout.home_hot_article, null);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.home_hot_article_rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(mContext,
                layoutManager.getOrientation(), pad));
        adapter = new HotArticleAdapter(mContext, articleLists);
        recyclerView.setAdapter(adapter);
        initData();
        addView(view, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void initData() {
        NewsHttpUtils httpUtils = new NewsHttpUtils();
        // Up to 20 items are requested, but the loop below keeps only three.
        httpUtils.getHotArticles(1, 20, new WBViewCallBack(mContext) {
            @Override
            public void success(Object o) {
                super.success(o);
                try {
                    // Earlier contents are cleared before parsing, so a second success replaces
                    // the list instead of appending to it.
                    if (articleLists.size()!=0){
                        articleLists.clear();
                    }
                    JSONObject object = (JSONObject) o;
                    JSONArray array = object.getJSONArray("data");
                    // A missing or empty array still notifies the adapter, so the list is shown
                    // empty.
                    if (array == null || array.isEmpty()) {
                        setListView();
                        return;
                    }

                    // The bound is min(size, 3): 20 items give 3, and 2 items give 2.
                    for (int i = 0; i < (array.size() > 3 ? 3 : array.size()); i++) {
                        NewsArticles article = new NewsArticles();
                        JSONObject articleObj = array.getJSONObject(i);

                        article.setContent(articleObj.getString("content"));
                        article.setCreated(articleObj.getLong("created"));
                        article.setId(articleObj.getIntValue("id"));
                        article.setPicUrl(articleObj.getString("pic_url"));
                        article.setReading(articleObj.getIntValue("reading"));
                        article.setTitle(articleObj.getString("title"));
                        article.setUrl(articleObj.getString("url"));
                        article.setArticle_type(articleObj.getString("article_type"));
                        // A missing "pic_urls" array yields an empty list rather than null.
                        JSONArray picUrlsJson = articleObj.getJSONArray("pic_urls");
                        List<String> picUrls = new ArrayList<>();
                        if (picUrlsJson != null && !picUrlsJson.isEmpty()) {
                            for (int j = 0; j < picUrlsJson.size(); j++) {
                                picUrls.add(picUrlsJson.getString(j));
                            }
                        }
                        article.setPic_urls(picUrls);

                        // Author and displayTop are set only when present, so the article's
                        // defaults stay otherwise.
                        if (!TextUtils.isEmpty(articleObj.getString("author"))) {
                            article.setAuthor(articleObj.getString("author"));
                        }
                        if (articleObj.containsKey("displayTop")) {
                            article.setDisplayTop(articleObj.getBoolean("displayTop"));
                        }
                        articleLists.add(article);
                    }

                    setListView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(MXError error) {
                super.failure(error);
            }
        });
    }

    private void setListView() {
        adapter.setNotification();
    }
}
