/*
 * A list of backlog tasks with pull-to-refresh. It fetches tasks in pages of 20 from
 * BackLogService, or shows a list it is given, and opens a detail screen when a row is tapped.
 * setup stores the filters (category, person, date, completed) and then either requests page 1 or
 * copies in the given tasks. onRefresh reloads page 1 and onLoadMore appends the page after the
 * last one loaded; both read the same filter fields. The tasks list backs the adapter, so each
 * change to it is followed by refreshView and notifyDataSetChanged, and load-more stays enabled
 * only while full pages of 20 arrive.
 */
package com.welbefen.kit.internal.backlog.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.backlog.BackLogActivity;
import com.welbefen.kit.internal.backlog.adapter.MXBackLogAdapter;
import com.welbefen.kit.internal.backlog.bean.BackLogBean;
import com.welbefen.kit.internal.backlog.bean.BackLogTask;
import com.welbefen.kit.internal.backlog.service.BackLogService;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.view.XListView;
import com.welbefen.kit.internal.common.view.cal.IXListViewListener;
import com.welbefen.kit.internal.core.service.WBViewCallBack;

import java.util.ArrayList;
import java.util.List;

public class BackLogListView extends RelativeLayout implements
		IXListViewListener {

	private Context mContext;

	private XListView listView;

	private ImageView nodataView;

	private ProgressBar loadingView;

	private MXBackLogAdapter adapter;

	/**
	 * This is the list object given to the adapter in init; it is cleared and refilled in place
	 * and never replaced, so the adapter keeps seeing its contents.
	 */
	private List<BackLogTask> tasks = new ArrayList<BackLogTask>();

	private long categoryId;

	private int personId;

	private int currentUserId;

	private String date;

	private boolean completed = false;

	/**
	 * Last page loaded. A refresh resets it to 1 and each load-more that returns data raises it by
	 * one, so after two such load-mores the next request asks for page 4.
	 */
	private int page = 1;

	/**
	 * Passed to the detail screen on a tap; it stays -1 until setTodo_assistant is called.
	 */
	private int todo_assistant = -1;

	public BackLogListView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public BackLogListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	void init() {
		View v = View.inflate(mContext, R.layout.mx_backlog_list_layout, null);

		listView = (XListView) v.findViewById(R.id.mx_backlog_list_view);
		nodataView = (ImageView) v.findViewById(R.id.nodata);
		loadingView = (ProgressBar) v.findViewById(R.id.firstloading);

		addView(v, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		adapter = new MXBackLogAdapter(mContext, tasks);
		listView.setAdapter(adapter);

		listView.setXListViewListener(this);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long id) {
				// The adapter row id, not the click position, is used as the index into tasks, and
				// mContext must be an Activity or the cast throws.
				BackLogTask task = tasks.get((int) id);
				BackLogActivity.start((Activity) mContext, null, BackLogActivity.MODEL_DETAIL,
						personId, todo_assistant, task);
			}
		});

		// If there is no current user or identity, currentUserId stays 0; it is compared with
		// personId later to decide whether a person filter is sent.
		UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();
		if (userAccount != null && userAccount.getCurrentIdentity() != null) {
			currentUserId = userAccount.getCurrentIdentity().getId();
		}

	}

	/**
	 * Shows the list or the empty-state image depending on tasks, so it must run after every
	 * change to tasks.
	 */
	void refreshView() {
		if (tasks.isEmpty()) {
			listView.setVisibility(View.GONE);
			nodataView.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			nodataView.setVisibility(View.GONE);
		}
	}

	public void setup(long _categoryId, int _personId, String _date) {
		setup(_categoryId, _personId, _date, false);
	}

	public void setup(long _categoryId, int _personId, String _date,
			boolean _completed) {
		this.categoryId = _categoryId;
		this.personId = _personId;
		this.date = _date;
		this.completed = _completed;
		requestBackLogList(true);
	}

	public void setup(List<BackLogTask> _tasks, long _categoryId,
			int _personId, String _date) {
		setup(_tasks, _categoryId, _personId, _date, false);
	}

	/**
	 * Shows a given list with no network call. With 19 tasks load-more is disabled, and with 20 it
	 * is enabled. page is not reset here.
	 */
	public void setup(List<BackLogTask> _tasks, long _categoryId,
			int _personId, String _date, boolean _completed) {
		this.categoryId = _categoryId;
		this.personId = _personId;
		this.date = _date;
		this.completed = _completed;
		tasks.clear();
		tasks.addAll(_tasks);
		if (tasks.size() < 20) {
			listView.setPullLoadEnable(false);
		} else {
			listView.setPullLoadEnable(true);
		}
		refreshView();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Loads page 1 with the stored filters and replaces tasks when it succeeds. showLoading only
	 * decides whether the spinner appears; both callbacks hide it.
	 */
	void requestBackLogList(boolean showLoading) {

		if (showLoading) {
			loadingView.setVisibility(View.VISIBLE);
		}
		BackLogService service = new BackLogService();

		String cId = null;
		// A categoryId of 0 or less sends no category filter.
		if (categoryId > 0) {
			cId = String.valueOf(categoryId);
		}

		String pId = null;
		// A person filter is sent only for someone other than the current identity. For example,
		// personId 0 with no signed-in user (currentUserId 0) sends none.
		if (personId != currentUserId) {
			pId = String.valueOf(personId);
		}

		service.queryBackLogList(cId, completed, date, pId, 1, 20,
				new WBViewCallBack(mContext) {

					@Override
					public void success(Object o) {
						super.success(o);
						// A null result empties the list, hides the spinner and stops the
						// refresh state.
						if (o == null) {
							tasks.clear();
							refreshView();
							listView.stopRefresh();
							loadingView.setVisibility(View.GONE);
							return;
						}
						BackLogBean bean = (BackLogBean) o;
						tasks.clear();
						tasks.addAll(bean.getTasks());

						refreshView();

						adapter.notifyDataSetChanged();

						// After a replace the total is the size of page 1, so fewer than 20 means
						// there is nothing more to load.
						if (tasks.size() < 20) {
							listView.setPullLoadEnable(false);
						} else {
							listView.setPullLoadEnable(true);
						}
						listView.stopRefresh();

					    loadingView.setVisibility(View.GONE);

						// Reset so the next load-more asks for page 2.
						page = 1;
					}

					@Override
					public void failure(MXError error) {
						super.failure(error);

						listView.stopRefresh();
						loadingView.setVisibility(View.GONE);
					}
				});
	}

	public void setTodo_assistant(int todo_assistant) {
		this.todo_assistant = todo_assistant;
	}

	@Override
	public void onRefresh() {
		requestBackLogList(false);
	}

	/**
	 * Appends the next page of 20; the completed filter is sent with the same value used for the
	 * first page.
	 */
	@Override
	public void onLoadMore() {
		BackLogService service = new BackLogService();

		String cId = null;
		if (categoryId > 0) {
			cId = String.valueOf(categoryId);
		}

		String pId = null;
		if (personId != currentUserId) {
			pId = String.valueOf(personId);
		}

		service.queryBackLogList(cId, completed, date, pId, page + 1, 20,
				new WBViewCallBack(mContext) {

					@Override
					public void success(Object o) {
						super.success(o);
						// The footer is stopped before the null check so it also ends on an empty
						// result. A null result leaves page unchanged, so the same page is
						// requested again next time.
						listView.stopLoadMore();

						if (o == null) {
							return;
						}

						page++;

						BackLogBean bean = (BackLogBean) o;
						tasks.addAll(bean.getTasks());

						refreshView();

						adapter.notifyDataSetChanged();

						// Here the size of this page decides, not the total: a last page of 7
						// tasks turns off further loading.
						if (bean.getTasks().size() < 20) {
							listView.setPullLoadEnable(false);
						} else {
							listView.setPullLoadEnable(true);
						}

					}

					@Override
					public void failure(MXError error) {
						super.failure(error);
						listView.stopLoadMore();
					}
				});

	}

}
