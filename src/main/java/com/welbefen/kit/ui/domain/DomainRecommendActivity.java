/*
 * Lists recommended domains, letting the user switch to one they have already joined or join a new
 * one. onCreate fetches recommendations through DomainService; the success callback refills the
 * list shared with the adapter, and loadData toggles between the list and the empty view. Tapping
 * a joinable domain asks for confirmation and then calls joinDomain, which on success adds the
 * domain to the cached user's current identity and marks the row as joined. Tapping any other
 * domain saves it as current and finishes with RESULT_OK. The search button opens
 * DomainSearchActivity, whose RESULT_OK is passed up the same way.
 */
package com.welbefen.kit.ui.domain;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.Domain;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserIdentity;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.RootActivity;
import com.welbefen.kit.ui.domain.adapter.DomianRecommendAdapter;
import com.welbefen.kit.ui.domain.service.DomainService;
import com.welbefen.kit.ui.widget.MXDialog;

import java.util.ArrayList;
import java.util.List;

public class DomainRecommendActivity extends RootActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private DomainService mDomainService;

	/**
	 * The same instance is given to the adapter in initView, so callbacks clear and refill it in
	 * place instead of reassigning it.
	 */
	private List<Domain> mDomainLists = new ArrayList<Domain>();
	private LinearLayout mLlNodata;
	private ListView mLvDomain;
	private DomianRecommendAdapter mDomianRecommendAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_domain_recommend);

		mDomainService = new DomainService();

		initView();

		getRecommandDomains();

	}

	private void initView() {

		TextView title_name = (TextView) this.findViewById(R.id.title_name);
		title_name.setText(R.string.mx_domain_find);

		LinearLayout search_btn = (LinearLayout) findViewById(R.id.search_btn);
		search_btn.setOnClickListener(this);

		ImageButton title_left_button = (ImageButton) findViewById(R.id.title_left_button);
		title_left_button.setOnClickListener(this);

		mLlNodata = (LinearLayout) findViewById(R.id.nodata);

		mLvDomain = (ListView) findViewById(R.id.lv_activity_domain_search);
		mDomianRecommendAdapter = new DomianRecommendAdapter(DomainRecommendActivity.this, mDomainLists);
		mLvDomain.setAdapter(mDomianRecommendAdapter);
		mLvDomain.setOnItemClickListener(this);

	}

	private void loadData() {
		// A null or empty list shows the nodata view and hides the list; a single element is
		// enough to show the list.
		if (mDomainLists != null && mDomainLists.size() > 0) {
			mLvDomain.setVisibility(View.VISIBLE);
			mLlNodata.setVisibility(View.GONE);
		} else {
			mLvDomain.setVisibility(View.GONE);
			mLlNodata.setVisibility(View.VISIBLE);
		}
		mDomianRecommendAdapter.setmDomainLists(mDomainLists);
		mDomianRecommendAdapter.notifyDataSetChanged();

	}

	@Override
	public void onClick(View v) {
		// Handles both click listeners registered in initView, told apart by view id; other ids
		// are ignored.
		if (v.getId() == R.id.title_left_button) {
			DomainRecommendActivity.this.finish();
		} else if (v.getId() == R.id.search_btn) {
			Intent mIntent = new Intent(DomainRecommendActivity.this, DomainSearchActivity.class);
			startActivityForResult(mIntent, 1);
		}
	}

	private void getRecommandDomains() {

		mDomainService.recommendDomain(DomainRecommendActivity.this, new WBViewCallBack(DomainRecommendActivity.this) {

			@Override
			public void success(Object o) {
				super.success(o);
				List<Domain> lists = (List<Domain>) o;
				// Clearing and then refilling keeps the adapter's reference valid; reassigning the
				// field would leave the adapter holding the old list.
				mDomainLists.clear();
				mDomainLists.addAll(lists);
				loadData();
			}

			@Override
			public void failure(MXError error) {
				// Failure runs only the base handling; the list keeps its earlier content and
				// loadData is not called.
				super.failure(error);

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes RESULT_OK up so that DomainActivity also finishes once the search screen has
		// switched the domain.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
		// Joinable domains go through a confirm dialog before joining; any other domain is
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
			MXKit.getInstance().saveCurrentDomainId(DomainRecommendActivity.this, mDomainLists.get(position).getId());
			WBSysUtils.toast(DomainRecommendActivity.this, getResources().getString(R.string.mx_domain_switch_to_selected), Toast.LENGTH_SHORT);
			// RESULT_OK makes DomainActivity finish as well, so both screens close after the
			// switch.
			setResult(RESULT_OK);
			DomainRecommendActivity.this.finish();
		}
	}

	private void joinDomain(final View view, final int position) {
		DomainService joinDomain = new DomainService();
		// The id is sent as a decimal string, for example 42 becomes "42".
		joinDomain.joineDomain(DomainRecommendActivity.this, Integer.toString(mDomainLists.get(position).getId()), new WBViewCallBack(DomainRecommendActivity.this) {

			@Override
			public void success(Object o) {
				super.success(o);
				// Records the joined domain in the cached identity before updating the row.
				addDomain(position);

				// view is the row tapped when the dialog opened; its tag is the adapter's
				// ViewHolder, so the label switches to the exit text at once, before the rebind.
				DomianRecommendAdapter.ViewHolder mHolder = (DomianRecommendAdapter.ViewHolder) view.getTag();

				mHolder.tvDomainJoinOrQuit.setText(mContext.getResources().getString(R.string.mx_domain_exit));
				mHolder.tvDomainJoinOrQuit.setSelected(false);

				// After this flag flips, tapping the row again switches to the domain instead of
				// offering to join it.
				mDomainLists.get(position).setDomainCanJoined(false);
				mDomianRecommendAdapter.notifyDataSetChanged();

				WBSysUtils.toast(mContext, mContext.getResources().getString(R.string.mx_domain_search_joined), Toast.LENGTH_SHORT);

			}

			@Override
			public void failure(MXError error) {
				super.failure(error);
				WBSysUtils.toast(mContext, error.getMessage(), Toast.LENGTH_SHORT);
			}
		});

	}

	private void addDomain(int position) {

		// With no cached user or identity this returns silently; the join already succeeded and
		// the row is still updated.
		UserAccount userAccount = MXCacheManager.getInstance().getCurrentUser();

		if (userAccount == null) {
			return;
		}

		UserIdentity userIdentity = userAccount.getCurrentIdentity();

		if (userIdentity == null) {
			return;
		}

		userIdentity.addDomain(mDomainLists.get(position));

		userAccount.setCurrentIdentity(userIdentity);

		// Writes the updated account back through the cache manager.
		MXCacheManager.getInstance().cacheUser(userAccount);

	}

}
