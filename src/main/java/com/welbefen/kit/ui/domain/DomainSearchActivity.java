/*
 * Runs a live domain search: every text change sends the trimmed query through DomainService and
 * shows results, an empty view or the default tips. conditionList holds only the latest non-empty
 * query, and a non-null reply whose query is no longer in it is dropped, so late replies for older
 * keystrokes do not replace newer results. Results are flagged joinable by comparing their ids
 * with the domains of the logged-in user from MXAPI. Item clicks either confirm and join, updating
 * the cached identity, or save the domain as current and finish with RESULT_OK so the screens that
 * opened this one close too.
 */
package com.welbefen.kit.ui.domain;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.api.bean.MXDomain;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.Domain;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserIdentity;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.RootActivity;
import com.welbefen.kit.ui.domain.adapter.DomianSearchAdapter;
import com.welbefen.kit.ui.domain.service.DomainService;
import com.welbefen.kit.ui.widget.MXDialog;

import java.util.ArrayList;
import java.util.List;

public class DomainSearchActivity extends RootActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private DomainService mDomainService;

	//搜索结果
	private List<Domain> mDomainLists = new ArrayList<Domain>();

	private ImageView mIvClearInput;

	private EditText mEtSearch;

	private DomianSearchAdapter mDomianSearchAdapter;

	private ListView mLvDomain;

	private LinearLayout mLlNoData;

	/**
	 * Holds at most one entry: the current trimmed query, or nothing while the input is empty; the
	 * search callback uses it to spot stale replies.
	 */
	private List<String> conditionList = new ArrayList<String>();

	private LinearLayout mLlDefaultTip;

	private ProgressBar firstloading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_domain_search);

		mDomainService = new DomainService();

		initView();

	}

	private void initView() {

		TextView title_name = (TextView) this.findViewById(R.id.title_name);
		title_name.setText(R.string.mx_domain_find);

		mIvClearInput = (ImageView) findViewById(R.id.iv_domain_search_clear);
		TextView search_cancel = (TextView) findViewById(R.id.cancel_btn);
		ImageButton title_left_button = (ImageButton) findViewById(R.id.title_left_button);

		mLlNoData = (LinearLayout) findViewById(R.id.nodata);
		mLlDefaultTip = (LinearLayout) findViewById(R.id.default_tips);
		firstloading = (ProgressBar) findViewById(R.id.firstloading);

		mIvClearInput.setOnClickListener(this);
		search_cancel.setOnClickListener(this);
		title_left_button.setOnClickListener(this);

		mLvDomain = (ListView) findViewById(R.id.lv_activity_domain_search);

		mDomianSearchAdapter = new DomianSearchAdapter(DomainSearchActivity.this, mDomainLists);
		mLvDomain.setAdapter(mDomianSearchAdapter);
		mLvDomain.setOnItemClickListener(this);

		mEtSearch = (EditText) findViewById(R.id.et_domain_search_input);
		mEtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Trimming means "  ab " searches for "ab", and input made only of whitespace
				// counts as empty.
				String condition = s.toString().trim();

				if (TextUtils.isEmpty(condition)) {

					// Emptying conditionList makes any reply still in flight fail the staleness
					// check and be dropped.
					conditionList.clear();

					mDomainLists.clear();

					mLvDomain.setVisibility(View.GONE);

					mIvClearInput.setVisibility(View.GONE);
					mLlDefaultTip.setVisibility(View.VISIBLE);
					mLlNoData.setVisibility(View.GONE);

				} else {

					conditionList.clear();
					conditionList.add(condition);

					mIvClearInput.setVisibility(View.VISIBLE);

					// Sends one request per keystroke: typing "abc" sends "a", "ab" and "abc", but
					// only "abc" is left in conditionList to accept its reply.
					refreshDomainLists(condition);

					mLlDefaultTip.setVisibility(View.GONE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
		});

		// Requests the keyboard 200 ms later on the main looper; SHOW_FORCED keeps it open until
		// it is hidden explicitly, which onPause does.
		Handler showInputHandler = new Handler(getMainLooper());
		showInputHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mEtSearch, InputMethodManager.SHOW_FORCED);
			}
		}, 200);

	}

	/**
	 * 搜索
	 * 
	 * @param condition
	 */
	private void refreshDomainLists(final String condition) {

		// Overlapping requests share this one spinner, so whichever reply arrives first hides it.
		firstloading.setVisibility(View.VISIBLE);

		mDomainService.searchDomain(DomainSearchActivity.this, condition, new WBViewCallBack(DomainSearchActivity.this) {
			@Override
			public void success(Object o) {
				super.success(o);//此处已经拿到service中parse好的数据
				firstloading.setVisibility(View.GONE);
				// A null reply shows the no-data view without the staleness check.
				if (null != o) {
					List<Domain> mJsonDomains = (List<Domain>) o;
					// This reply belongs to an earlier keystroke, so it is ignored; the spinner
					// was already hidden above.
					if (!conditionList.contains(condition)) {
						return;
					}
					// Empty results only switch the views; mDomainLists keeps its previous items
					// behind the hidden list.
					if (!mJsonDomains.isEmpty()) {

						mDomainLists.clear();
						mDomainLists.addAll(mJsonDomains);
						mLvDomain.setVisibility(View.VISIBLE);
						mLlNoData.setVisibility(View.GONE);

						loadData();

					} else {
						mLvDomain.setVisibility(View.GONE);
						mLlNoData.setVisibility(View.VISIBLE);
					}

				} else {
					mLvDomain.setVisibility(View.GONE);
					mLlNoData.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void failure(MXError error) {
				super.failure(error);
				firstloading.setVisibility(View.GONE);
				// Failure hides the list but does not show the no-data view, and mDomainLists is
				// left unchanged.
				mLvDomain.setVisibility(View.GONE);
			}
		});
	}

	private void loadData() {
		// Flags must be set before the adapter rebinds so that each row shows its join or exit
		// state.
		setDomainState(mDomainLists);
		mDomianSearchAdapter.setmDomainInfo(mDomainLists);
		mDomianSearchAdapter.notifyDataSetChanged();
	}

	//设置某些域的状态
	private void setDomainState(List<Domain> mJsonDomains) {

		// Reads the user through MXAPI, while addDomain updates the user held by MXCacheManager.
		MXCurrentUser currentUser = MXAPI.getInstance(this).currentUser();

		// When no user is logged in, the flags stay as the service delivered them.
		if (currentUser == null) {//如果未登录,直接返回
			return;
		}

		List<MXDomain> joindedDomains = currentUser.getDomains();//得到已经加入的域

		for (int i = 0; i < mJsonDomains.size(); i++) {
			int id = mJsonDomains.get(i).getId();
			// Every result defaults to joinable and the inner loop clears the flag on an id match;
			// for result ids 3 and 7 with joined ids [7], 3 stays joinable and 7 does not.
			mJsonDomains.get(i).setDomainCanJoined(true);

			for (int j = 0; j < joindedDomains.size(); j++) {

				int joinedID = joindedDomains.get(j).getId();

				// A result is joinable unless its id is one of the joined domains.
				if (joinedID == id) {//标记已加入的域的状态
					mJsonDomains.get(i).setDomainCanJoined(false);//可以直接切换
				}

			}

		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_left_button || v.getId() == R.id.cancel_btn) {
			DomainSearchActivity.this.finish();
		} else if (v.getId() == R.id.iv_domain_search_clear) {
			// Setting empty text fires onTextChanged with an empty query, which resets the lists
			// and views.
			mEtSearch.setText("");
			mLlNoData.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
		// Joinable results go through a confirm dialog before joining; any other result is
		// switched to immediately.
		if (mDomainLists.get(position).isDomainCanJoined()) {
			MXDialog.Builder builder = new MXDialog.Builder(this);
			builder.setMessage(getString(R.string.mx_domain_switch_to_not_joined_message));
			builder.setNegativeButton(getString(R.string.mx_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton(getString(R.string.mx_domain_join), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					joinDomain(view, position);
				}
			});
			builder.create();
			builder.setCancelable(false);
			builder.show();

		} else {
			MXKit.getInstance().saveCurrentDomainId(DomainSearchActivity.this, mDomainLists.get(position).getId());
			WBSysUtils.toast(DomainSearchActivity.this, getResources().getString(R.string.mx_domain_switch_to_selected), Toast.LENGTH_SHORT);
			// DomainRecommendActivity forwards this RESULT_OK and DomainActivity then finishes, so
			// all three screens close.
			setResult(RESULT_OK);
			DomainSearchActivity.this.finish();
		}
	}

	private void joinDomain(final View view, final int position) {
		DomainService joinDomain = new DomainService();
		// Captured now because a later search can refill mDomainLists before the join reply
		// arrives.
		final Domain domain = mDomainLists.get(position);
		joinDomain.joineDomain(DomainSearchActivity.this, Integer.toString(domain.getId()), new WBViewCallBack(DomainSearchActivity.this) {

			@Override
			public void success(Object o) {
				super.success(o);
				addDomain(domain);

				// The row view is changed only if the same object still sits at that position,
				// since a newer search may have rebound that row to another domain.
				if (position < mDomainLists.size() && mDomainLists.get(position) == domain) {
					DomianSearchAdapter.ViewHolder mHolder = (DomianSearchAdapter.ViewHolder) view.getTag();
					mHolder.tvDomainJoinOrQuit.setText(mContext.getResources().getString(R.string.mx_domain_exit));
					mHolder.tvDomainJoinOrQuit.setSelected(false);
				}

				// The flag is set on the captured object, so it holds even when that domain is no
				// longer at this position.
				domain.setDomainCanJoined(false);
				mDomianSearchAdapter.notifyDataSetChanged();

				WBSysUtils.toast(mContext, mContext.getResources().getString(R.string.mx_domain_search_joined), Toast.LENGTH_SHORT);
			}

			@Override
			public void failure(MXError error) {
				super.failure(error);
			}
		});

	}

	/**
	 * Returns silently with no cached user or identity; otherwise adds the domain to the current
	 * identity and re-caches the account.
	 */
	private void addDomain(Domain domain) {
		UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();

		if (userAccount == null) {
			return;
		}

		UserIdentity userIdentity = userAccount.getCurrentIdentity();

		if (userIdentity == null) {
			return;
		}

		userIdentity.addDomain(domain);

		userAccount.setCurrentIdentity(userIdentity);

		MXCacheManager.getInstance().cacheUser(userAccount);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the keyboard that initView forced open whenever the screen is left.
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEtSearch.getWindowToken(), 0);
	}
}
