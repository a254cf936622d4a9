/*
 * Runs a live search over tasks. Each text change with a non-blank trimmed value makes that value
 * the only entry in conditions and sends a query for page 1 with 20 results. A reply replaces the
 * contents of resultList, which the adapter displays, and tapping a row opens BackLogActivity in
 * detail mode for that task. Several queries can be in flight at once, so each reply checks its
 * own term against conditions, and only the latest term updates the screen. Blank input hides both
 * the result list and the nodata image.
 */
package com.welbefen.kit.internal.backlog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.backlog.adapter.MXBackLogAdapter;
import com.welbefen.kit.internal.backlog.bean.BackLogBean;
import com.welbefen.kit.internal.backlog.bean.BackLogTask;
import com.welbefen.kit.internal.backlog.service.BackLogService;
import com.welbefen.kit.internal.core.service.SearchCallBack;

import java.util.ArrayList;
import java.util.List;

public class BackLogSearchActivity extends BaseActivity {
	private ImageButton leftBtn;
	private EditText inputView;
	private ListView reslutListView;
	/**
	 * Nothing in the shown code changes page, so every search asks for the first page.
	 */
	private int page = 1;
	private ImageView nodata;
	/**
	 * Holds at most one entry, the newest non-blank term; search replies look here to tell whether
	 * they are stale.
	 */
	private List<String> conditions = new ArrayList<String>();
	/**
	 * The adapter is built on this same list, so results written into it appear after
	 * notifyDataSetChanged and row positions index it directly.
	 */
	private List<BackLogTask> resultList = new ArrayList<BackLogTask>();
	private MXBackLogAdapter adapter;
	public static void start(Context context) {
		Intent intent = new Intent(context, BackLogSearchActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_backlog_search_layout);

		leftBtn = (ImageButton) findViewById(R.id.title_left_button);
		inputView = (EditText) findViewById(R.id.search_input);
		reslutListView=(ListView)findViewById(R.id.mx_backlog_search_result_list);
		nodata=(ImageView)findViewById(R.id.nodata);
		adapter = new MXBackLogAdapter(this, resultList);
		reslutListView.setAdapter(adapter);

		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		inputView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				String value = s.toString().trim();
				if (!TextUtils.isEmpty(value)) {
					// Clearing first keeps only the newest term. If "a" is typed and then "ab",
					// the list becomes ["ab"], so a late reply for "a" fails the contains check
					// and is dropped.
					conditions.clear();
					conditions.add(value);
					search(value);
				} else {
					nodata.setVisibility(View.GONE);
					reslutListView.setVisibility(View.GONE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		reslutListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BackLogTask task=resultList.get(position);
				BackLogActivity.start(BackLogSearchActivity.this,null,BackLogActivity.MODEL_DETAIL,task);
			}
		});
	}

	 void search(final String value) {
		BackLogService service = new BackLogService();
		// The term is handed to the callback, and the success handler compares getCondition()
		// against conditions before touching any views.
		service.queryBackLogList(null, false, null, null, page, 20, value, new SearchCallBack(this, value) {
			@Override
			public void success(Object result) {
				super.success(result);
				// ignore responses for a search term that is no longer current
				if (!conditions.contains(getCondition())) {
					return;
				}

				BackLogBean backLogBean = (BackLogBean) result;
				// A null bean, a null task list or an empty one all show the nodata image instead.
				// resultList keeps the older results, but the list view is hidden.
				if (backLogBean != null && backLogBean.getTasks() != null && !backLogBean.getTasks().isEmpty()) {
					resultList.clear();
					resultList.addAll(backLogBean.getTasks());
					nodata.setVisibility(View.GONE);
					reslutListView.setVisibility(View.VISIBLE);
					adapter.notifyDataSetChanged();
				}else{
					nodata.setVisibility(View.VISIBLE);
					reslutListView.setVisibility(View.GONE);
				}
			}

			@Override
			public void failure(MXError error) {
				super.failure(error);
			}
		});

	}
}
