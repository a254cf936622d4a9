/*
 * Runs a keyword news search and shows the articles in a list that supports pull-down refresh and
 * pull-up paging. The keyboard search action, onRefresh and onLoadMore all go through refreshData,
 * which picks an offset and calls getNewsData. When the request finishes, the spinners stop, the
 * inner callback updates pageNumber, and parseResult fills articleLists. For anything other than
 * load-more, setListView then rebuilds the header, the adapter and the empty-state tip. Clearing
 * the input text returns the screen to its idle tip and empties the list.
 */
package com.welbefen.kit.ui.news.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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
import com.welbefen.kit.internal.common.toast.CustomToast;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.XListView;
import com.welbefen.kit.internal.common.view.cal.IXListViewListener;
import com.welbefen.kit.ui.news.Uitls.PreferenceUtils.NewsHttpUtils;
import com.welbefen.kit.ui.news.adapter.NewsArticlesAdapter;
import com.welbefen.kit.ui.news.common.NewsArticles;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.ArrayList;
import java.util.List;

public class NewsSearchActivity extends BaseActivity implements IXListViewListener{
	private Context context;
	private EditText search_input;
	private TextView news_search_cancel;
	private LinearLayout news_waiting;
	private TextView news_waitting_tips;

	private NewsArticlesAdapter adapter;
	
	private XListView listView;
	/**
	 * Page index used to build the load-more offset; it is reset to 0 by a new search, by a
	 * pull-down, or by clearing the input.
	 */
	private int pageNumber = 0;
	private List<NewsArticles> articleLists = null;

	private View resultHeaderView ;

	/**
	 * Page size sent with every request, and the threshold invilidateView uses to decide whether
	 * more pages may exist.
	 */
	private int limit = 20;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mx_activity_news_search);

		context = this;
		// The keyboard starts hidden and the layout is not resized for it; the delayed task in
		// initView brings the keyboard up explicitly afterwards.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		if(articleLists==null){
			articleLists = new ArrayList<NewsArticles>();
		}

		initView();
	}

	private void initView(){
		listView = (XListView)findViewById(R.id.home_list);
		listView.setHasMore(true);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		listView.setRefreshTime(WBSysUtils.getNowTime(getString(R.string.mx_refresh_format_m_d)));

		search_input = (EditText) findViewById(R.id.news_search_inputEt);
		news_search_cancel = (TextView) findViewById(R.id.news_search_cancel);
		news_waiting = (LinearLayout) findViewById(R.id.news_waiting);
		news_waitting_tips = (TextView) findViewById(R.id.news_waitting_tips);
		news_waitting_tips.setText(getString(R.string.mx_news_search_commen_hint));

		news_search_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NewsSearchActivity.this.finish();
				
			}
		});
		
		search_input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH){
					final String result = search_input.getText().toString().trim();
					
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					
					if(!TextUtils.isEmpty(result)){
						// A new search starts from page 0. Because both flags are false, it
						// requests offset 0 and afterwards setListView installs a fresh adapter.
						pageNumber = 0;
						refreshData(result,false,false);
					}else{
						CustomToast.makeText(NewsSearchActivity.this, getString(R.string.mx_news_search_keyword_empty),0L).show();
					}
					
					return true;
				}

				return false;
			}
		});

		search_input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				
				// Only an empty or whitespace-only input resets the screen: it shows the idle tip,
				// turns paging off, drops the result header and empties the list, then notifies
				// the adapter so old rows disappear.
				if(TextUtils.isEmpty(search_input.getText().toString().trim())){
					news_waitting_tips.setText(getResources().getString(R.string.mx_news_search_commen_hint));
					pageNumber = 0;
					news_waiting.setVisibility(View.VISIBLE);
					if(listView!=null){
						listView.setHasMore(false);
						listView.setPullLoadEnable(false);
						if(resultHeaderView!=null){
							listView.removeHeaderView(resultHeaderView);
						}
					}
					
					if(articleLists!=null){
						articleLists.clear();
					}
					
					if(adapter!=null){
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
		
		// After 200 ms the keyboard is forced up on the search field, overriding the hidden state
		// requested in onCreate.
		new Handler(getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				InputMethodManager imm =
						(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(search_input, InputMethodManager.SHOW_FORCED);
			}
		}, 200);
		
	}
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        if (keyCode == KeyEvent.KEYCODE_BACK) {  
            finish();
        }  
        // Returns false even after finishing on Back; other keys are not consumed here.
        return false;  
    }

	public String getNewsRequestUrl() {
		return NewsHttpUtils.requstUrl;
	}

	public String getGroupParams() {
		return "";
	}

	@Override
	public void onRefresh() {
		String result = search_input.getText().toString().trim();
		if(!TextUtils.isEmpty(result)){
			refreshData(result,false,true);
		}
	}
	
	@Override
	public void onLoadMore() {
		String result = search_input.getText().toString().trim();
		if(!TextUtils.isEmpty(result)){
			refreshData(result,true,false);
		}
	}
	
	private void refreshData(final String input,final boolean isLoadMore,final boolean isPulldown){
		
		// A pull-down always restarts paging, so pageNumber is set to 0 before the request is
		// sent.
		if(isPulldown){
			pageNumber = 0;
		}
		
		int offset = 0;
		
		// Load-more asks for the page after the current one. After a search pageNumber is 0, so
		// the first load-more sends offset 1; on success pageNumber becomes 1, and the next
		// load-more sends offset 2.
		if(isLoadMore){
			offset = pageNumber+1;
		}
		
		getNewsData(null,null, input, limit,offset,isLoadMore,isPulldown,new MXRequestCallBack(context){
			@Override
			public void onSuccess(String ret) {
				// This runs before parseResult and also when the response body is empty, so
				// pageNumber advances on any successful load-more.
				if(isLoadMore){
					pageNumber++;
				}else{
					pageNumber = 0;
				}
				
			}
			@Override
			public void onFailure(MXError error) {
			}
		});
	}
	
	private void getNewsData(String authorClientId,String subscribe_type,final String input,
							 final int limit,final int offset,final boolean isLoadMore,final boolean isPulldown,
							 final MXRequestCallBack mxRequestCallBack){

		NewsHttpUtils.getInstance(context).geteNewsRsult(null,getNewsRequestUrl()
				, subscribe_type, input,null, limit,
				offset,new MXRequestCallBack(this){
					
					@Override
					public void onSuccess(String result) {
						if(isPulldown){
							MXLog.e("===dsdsds==", "input="+input+"  result="+result);
						}
						
						// Both stop calls are made because one callback serves refresh and
						// load-more alike, and only one of them is in progress.
						listView.stopRefresh();
						listView.stopLoadMore();
						
						if(mxRequestCallBack!=null){
							mxRequestCallBack.onSuccess(null);
						}

						// An empty body stops here, so the list, header and tip keep their
						// previous state.
						if(TextUtils.isEmpty(result)){
							return;
						}

						parseResult(result,isLoadMore,isPulldown);

						// Load-more results are already shown by parseResult's notify; only new
						// searches and pull-downs rebuild the list view.
						if(!isLoadMore){
							setListView(isPulldown);
						}
					}

					@Override
					public void onFailure(MXError error) {
						
						Toast.makeText(context, error.getMessage()+"", Toast.LENGTH_SHORT).show();

						listView.stopRefresh();
						listView.stopLoadMore();
						
						news_waiting.setVisibility(View.GONE);
						
						// On failure the current list size decides the state: with no rows the
						// empty tip returns and paging is disabled; with rows the list stays as it
						// was.
						invilidateView(articleLists);

						if(mxRequestCallBack!=null){
							mxRequestCallBack.onFailure(null);
						}
					}
				});
	}
	
	/**
	 * 显示列表空白页
	 * @param lists
	 */
	private void invilidateView(List<NewsArticles> lists){

		// Sets the empty/paging state from the total list size against limit (20). With 0 rows the
		// tip is shown and paging is off. With 12 rows the list is smaller than one page, so
		// paging is off. With 20 or more rows paging is turned on.
		if(lists.size()==0){
			news_waiting.setVisibility(View.VISIBLE);
			listView.setPullLoadEnable(false);
			listView.setHasMore(false);
			// The empty tip tells the two cases apart: with no input it shows the idle hint, and
			// after a real search it shows the search-result text.
			if(TextUtils.isEmpty(search_input.getText().toString().trim())){
				news_waitting_tips.setText(getResources().getString(R.string.mx_news_search_commen_hint));
			}else{
				news_waitting_tips.setText(getResources().getString(R.string.mx_news_search_result));
			}
		}else if(lists.size()!=0 && lists.size()<limit) {
			news_waiting.setVisibility(View.GONE);
			listView.setPullLoadEnable(false);
			listView.setHasMore(false);
		}else{
			news_waiting.setVisibility(View.GONE);
			listView.setPullLoadEnable(true);
			listView.setHasMore(true);
		}
	}
	
	private void parseResult(String ret,boolean isLoadMore,boolean isPulldown){
		
		if(!isLoadMore){
			news_waiting.setVisibility(View.GONE);
		}
		
		// A new search or a pull-down refresh replaces the list; a load-more adds its parsed
		// articles to what is already there.
		if(!isLoadMore){
			if(articleLists == null){
				articleLists = new ArrayList<NewsArticles>();
			}else{
				articleLists.clear();
			}
		}

		try {
			JSONObject responseJson = JSON.parseObject(ret);
			JSONObject dataJson = responseJson.getJSONObject("data");
			// A missing or empty data object leaves the list as it is at this point, which is
			// already cleared for a non-load-more request. For load-more it also ends paging.
			if (dataJson == null
					|| dataJson.isEmpty()) {
				if(isLoadMore){
					listView.setHasMore(false);
					listView.setPullLoadEnable(false);
				}
				return;
			}

			JSONArray jaArticles = dataJson.getJSONArray("articles");
			List<NewsArticles> tempList = null;

			if (jaArticles != null
					&& !jaArticles.isEmpty()) {
				tempList = new ArrayList<NewsArticles>();
						
				// Copies each article's fields into a bean. A missing pic_urls gives an empty list
				// rather than null, author is set only when non-empty, and displayTop is set only
				// when the key exists.
				for (int i = 0; i < jaArticles.size(); i++) {
					NewsArticles bean = new NewsArticles();
					JSONObject obj = jaArticles.getJSONObject(i);
					bean.setContent(obj.getString("content"));
					bean.setCreated(obj.getLong("created"));
					bean.setId(obj.getIntValue("id"));
					bean.setPicUrl(obj.getString("pic_url"));
					bean.setReading(obj.getIntValue("reading"));
					bean.setTitle(obj.getString("title"));
					bean.setUrl(obj.getString("url"));
					bean.setArticle_type(obj.getString("article_type"));

					JSONArray jaPic_urls = obj.getJSONArray("pic_urls");
					List<String> tempPIC_urls = new ArrayList<String>();

					if (jaPic_urls != null
							&& !jaPic_urls.isEmpty()) {
						for (int k = 0; k < jaPic_urls.size(); k++) {
							tempPIC_urls.add(jaPic_urls.getString(k));
						}
					}
					bean.setPic_urls(tempPIC_urls);

					if(!TextUtils.isEmpty(obj.getString("author"))){
						bean.setAuthor(obj.getString("author"));
					}

					if(obj.containsKey("displayTop")){
						bean.setDisplayTop(obj.getBoolean("displayTop"));
					}
					
					
					tempList.add(bean);
				}
				articleLists.addAll(tempList);
			}else{
				// An empty articles array on a new search or pull-down switches the tip to the
				// search-result text, and the cleared list stays empty.
				if(!isLoadMore){
					String title = getResources().getString(R.string.mx_news_search_result);
					news_waitting_tips.setText(title);
				}
			}


			// Load-more bypasses setListView, so the adapter is notified here directly, and a page
			// with no articles ends further paging.
			if(isLoadMore){
				adapter.notifyDataSetChanged();

				if(tempList == null || tempList.isEmpty()){
					listView.setHasMore(false);
					listView.setPullLoadEnable(false);
				}
			}
		} catch (JSONException e) {
		}
	}
	
	private void setListView(boolean isPulldown){

		// The old header is removed first so headers do not pile up across repeated searches; a
		// new one is added only when there are results.
		if(listView!=null && resultHeaderView!=null){
			listView.removeHeaderView(resultHeaderView);
		}

		if(articleLists!=null && !articleLists.isEmpty()){
			resultHeaderView = View.inflate(this,R.layout.mx_news_search_result_header,null);
			listView.addHeaderView(resultHeaderView);
		}

		invilidateView(articleLists);
		
		// A pull-down with an existing adapter just refreshes it. Every other call, including the
		// first search, creates a new adapter over articleLists and sets it on the list.
		if(isPulldown && adapter!=null) {
			adapter.notifyDataSetChanged();
		}else{
			adapter = new NewsArticlesAdapter(context,articleLists);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}

	}

}
