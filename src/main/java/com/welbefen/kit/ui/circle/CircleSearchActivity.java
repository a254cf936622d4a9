/*
 * Runs a text search over circle messages and shows the matches in a paged list. The keyboard's
 * search action posts the entered text to searchHandler after 500 ms. The handler stores it in
 * condition, clears the adapter and calls loadMessage(true). Reaching the end of the list calls
 * onLoadMore, which requests the next page. The fields page, searchSeq and condition are shared by
 * these paths and the query callbacks. onLoad sets the list's load-more footer and the no-data
 * view from the adapter's row count, and tapping a row or its content text opens the message's
 * thread through a native operation.
 */
package com.welbefen.kit.ui.circle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.api.internal.NativeOperationInvoker;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.circle.CircleSearchResult;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.XListView;
import com.welbefen.kit.internal.common.view.cal.IXListViewListener;
import com.welbefen.kit.internal.core.service.WBMessageService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.ConversationActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class CircleSearchActivity extends BaseActivity implements IXListViewListener {

	/**
	 * Rows per requested page, and also the threshold that onLoad and loadMessage use to decide
	 * whether more pages may exist.
	 */
	private static int pageSize = 10;

	private CircleSearchResultAdapter circleSearchResultAdapter;

	private ImageButton leftBtn = null;

	private TextView title = null;

	private TextView cancel_btn = null;

	private EditText search_input = null;

	private Handler searchHandler = null;

	/**
	 * Search text of the latest search, sent with every page request, including load-more
	 * requests.
	 */
	private String condition;

	private long searchTimestamp = 0;

	private LinearLayout nodata;

	private LinearLayout default_tips;

	private ProgressBar firstloading = null;

	private WBMessageService messageService;

	private XListView search_result_list;

	private ImageView searchInputDelete;

	/**
	 * Next page to request, starting at 1; a new search resets it and each non-empty page raises
	 * it by one.
	 */
	private int page = 1;

	/**
	 * Bumped for each request; a callback whose captured number no longer matches comes from an
	 * older request and is ignored.
	 */
	private int searchSeq = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_activity_circle_search);
		// The window starts with the keyboard hidden; the delayed post further down raises it for
		// the search field 200 ms later.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		messageService = new WBMessageService();
		leftBtn = (ImageButton) findViewById(R.id.title_left_button);
		leftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		nodata = (LinearLayout) findViewById(R.id.nodata);
		firstloading = (ProgressBar) findViewById(R.id.firstloading);
		search_input = (EditText) findViewById(R.id.search_input);
		default_tips = (LinearLayout) findViewById(R.id.default_tips);
		searchInputDelete = (ImageView) findViewById(R.id.mx_search_input_delete);
		searchInputDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				search_input.setText("");
			}
		});
		search_input.setHint(R.string.mx_circle_search_hint);
		search_input.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent arg2) {

				// Only the keyboard's search action starts a query; returning false for other
				// actions leaves them to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

					// Blank or whitespace-only text sends nothing, though the keyboard has already
					// been hidden above.
					if (v.getText().toString().trim().length() != 0) {
						default_tips.setVisibility(View.GONE);
						// Pending messages are not removed, so two searches within 500 ms both
						// reach searchHandler; searchSeq then lets only the later request's reply
						// update the list.
						Message msg = searchHandler.obtainMessage(0, v.getText().toString());
						searchHandler.sendMessageDelayed(msg, 500);
					}
					return true;
				} else {
					return false;
				}
			}
		});
		search_input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Emptying the field resets the screen to the default tips state without sending a
				// request.
				if (s.toString().trim().length() == 0) {
					circleSearchResultAdapter.clear();
					search_result_list.setPullLoadEnable(false);
					nodata.setVisibility(View.GONE);
					default_tips.setVisibility(View.VISIBLE);
					searchInputDelete.setVisibility(View.GONE);
				} else {
					searchInputDelete.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		searchHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// condition is set before loadMessage reads it, so a later load-more repeats this
				// same search text.
				condition = (String) msg.obj;
				if (condition != null && condition.trim().length() > 0) {
					circleSearchResultAdapter.clear();
					firstloading.setVisibility(View.VISIBLE);
					loadMessage(true);
				}

			}

		};
		Handler handler = new Handler(getMainLooper());
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

				imm.showSoftInput(search_input, InputMethodManager.SHOW_FORCED);

			}
		}, 200);
		search_result_list = (XListView) findViewById(R.id.search_result_list);
		circleSearchResultAdapter = new CircleSearchResultAdapter(this);
		search_result_list.setAdapter(circleSearchResultAdapter);
		search_result_list.setPullRefreshEnable(false);
		search_result_list.setXListViewListener(this);
		// With the adapter still empty, onLoad(false) disables load-more and shows nodata, so the
		// next lines hide nodata again until a search has run.
		search_result_list.stopRefresh();
		search_result_list.stopLoadMore();
		search_result_list.setPullLoadEnable(false);
		onLoad(false);
		nodata.setVisibility(View.GONE);
		AdapterView.OnItemClickListener mContentClicklListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// A row tap counts the list's header row; a tap on the content text passes no list.
				CircleSearchResult item = (CircleSearchResult) circleSearchResultAdapter.getItem(adapterView == null ? position : position - search_result_list.getHeaderViewsCount());
				// Opens the result's thread by building a native showThread URI with the thread id
				// as its query.
				NativeOperation nativeOperation = new NativeOperation();
				nativeOperation.construct("native://showThread?" + item.getMessage_thread_id());
				NativeOperationInvoker.getInstance().handleNativeInvoke(CircleSearchActivity.this, nativeOperation, null);
			}
		};
		circleSearchResultAdapter.setContentClicklListener(mContentClicklListener);
		search_result_list.setOnItemClickListener(mContentClicklListener);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, and the method reports every key, back included, as not
		// handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			CircleSearchActivity.this.finish();
		}
		return false;
	}

	/**
	 * Opens a conversation screen for the Conversation in msg.obj after
	 * WBSysUtils.handleUnreadMessage prepares the intent; a what of 1 first marks the conversation
	 * as a search result.
	 */
	class SearchResultHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			int type = msg.what;
			Conversation conversation = (Conversation) msg.obj;
			Intent i = new Intent(CircleSearchActivity.this, ConversationActivity.class);
			WBSysUtils.handleUnreadMessage(CircleSearchActivity.this, conversation, i);
			if (type == 1) {
				// 查找更多聊天内容
				conversation.setSearchResult(true);
			}
			i.putExtra("conversation_object", conversation);

			startActivity(i);
		}
	}

	/**
	 * Pull-to-refresh is turned off in onCreate, so there is no refresh work here.
	 */
	@Override
	public void onRefresh() {
	}

	/**
	 * Called by the list at its end; loads the next page for the current condition.
	 */
	@Override
	public void onLoadMore() {
		loadMessage(false);
	}

	/**
	 * isRefresh true starts a new search from page 1 and false fetches the next page; in both
	 * cases onLoad first stops the list's spinners.
	 */
	private void loadMessage(final boolean isRefresh) {
		long messageLoadStartTime = System.currentTimeMillis();
		onLoad(isRefresh);
		// Fewer rows than one page means the first page came back short, so load-more stops here.
		// For example, 7 rows after page 1 return early, while 10 rows go on to request page 2.
		if (!isRefresh && circleSearchResultAdapter.getCount() < pageSize) {
			return;
		}
		if (isRefresh) {
			page = 1;
		}
		// The pre-increment gives this request the newest number; both callbacks compare it with
		// searchSeq to discard replies to superseded requests.
		final int requestSeq = ++searchSeq;
		messageService.queryMessageList(condition, page, CircleSearchActivity.pageSize, new WBViewCallBack(this) {

			@SuppressWarnings("unchecked")
			@Override
			public void success(Object data) {
				if (requestSeq != searchSeq) {
					return;
				}

				final long messageLoadEndTime = System.currentTimeMillis();
				HashMap<String, String> attributes = new HashMap<String, String>();
				// Reports the time from the start of loadMessage to this reply as a duration event
				// with no attributes.
				MXKit.getInstance().callBackCountDurationEvent(context, "mx_circles_search", attributes, SystemDateUtils.msecDiffer(messageLoadEndTime, messageLoadStartTime));
				default_tips.setVisibility(View.GONE);
				firstloading.setVisibility(View.GONE);
				ArrayList<CircleSearchResult> resultList = (ArrayList<CircleSearchResult>) data;
				// page is at least 1 here, so the results are appended; a new search arrives with
				// the list already emptied by searchHandler.
				if (page > 0) {
					circleSearchResultAdapter.append(resultList);
				} else {
					circleSearchResultAdapter.update(resultList);
				}
				// A non-empty page advances page for the next load-more and lets onLoad recompute
				// the footer from the new row count; an empty page ends load-more.
				if (resultList != null && !resultList.isEmpty()) {
					page += 1;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							onLoad(false);
						}
					});
				} else {
					search_result_list.stopRefresh();
					search_result_list.stopLoadMore();
					search_result_list.setPullLoadEnable(false);
				}
				// The no-data view follows the total row count, so an empty later page keeps the
				// earlier results visible.
				if (circleSearchResultAdapter.getCount() <= 0) {
					nodata.setVisibility(View.VISIBLE);
				} else {
					nodata.setVisibility(View.GONE);
				}
			}

			@Override
			public void failure(MXError error) {
				// Stale failures are dropped the same way as stale successes.
				if (requestSeq != searchSeq) {
					return;
				}
				default_tips.setVisibility(View.GONE);
				firstloading.setVisibility(View.GONE);
				search_result_list.stopLoadMore();
				search_result_list.stopRefresh();
				search_result_list.stopLoadMore();
				search_result_list.setPullLoadEnable(false);
				nodata.setVisibility(View.VISIBLE);
			}

		});
	}

	/**
	 * Sets the footer from the row count: 7 rows give hasMore false and 20 give hasMore true, both
	 * with load-more enabled, while 0 rows disable it. onlyNodata true, which loadMessage passes
	 * for a new search, keeps nodata hidden when the list is empty.
	 */
	private void onLoad(boolean onlyNodata) {

		search_result_list.stopRefresh();
		search_result_list.stopLoadMore();
		if (circleSearchResultAdapter.getCount() > 0) {
			if (circleSearchResultAdapter.getCount() < pageSize) {
				search_result_list.setHasMore(false);
			} else {
				search_result_list.setHasMore(true);
			}
			search_result_list.setPullLoadEnable(true);
			nodata.setVisibility(View.GONE);
		} else {
			search_result_list.setPullLoadEnable(false);
			if (!onlyNodata) {
				nodata.setVisibility(View.VISIBLE);
			}
		}
	}

}
