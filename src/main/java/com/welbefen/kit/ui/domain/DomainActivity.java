/*
 * Shows the domains the current user has joined and lets them switch the current domain. onCreate
 * builds the list view and adapter, then both onCreate and onResume fetch joined domains through
 * DomainService, and each successful reply is pushed into the adapter. Tapping a row saves that
 * domain's id through MXKit and closes the screen. The search icon opens DomainRecommendActivity,
 * and a RESULT_OK coming back from it closes this screen as well, because that screen has already
 * switched the domain.
 */
package com.welbefen.kit.ui.domain;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.Domain;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.RootActivity;
import com.welbefen.kit.ui.domain.adapter.DomianAdapter;
import com.welbefen.kit.ui.domain.service.DomainService;

import java.util.ArrayList;
import java.util.List;

public class DomainActivity extends RootActivity implements AdapterView.OnItemClickListener {

	/**
	 * Backs item clicks by position; each successful fetch replaces the whole reference, so
	 * loadData must hand the new list to the adapter to keep rows and positions aligned.
	 */
	private List<Domain> mDomainLists = new ArrayList<Domain>();

	private DomainService mDomainService;

	private DomianAdapter mDomianAdapter;

	/**
	 * Starts the screen from any Activity with no extras.
	 */
	public static void startDomainActivity(Activity activity) {
		Intent startActivity = new Intent(activity, DomainActivity.class);
		activity.startActivity(startActivity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_domain);

		mDomainService = new DomainService();

		initView();

		getJoinedDomains();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Refetches every time the screen comes to the front, so joins made in the recommend or
		// search screens show up here; on first launch it runs right after the onCreate fetch.
		getJoinedDomains();
	}

	private void initView() {

		TextView title_name = (TextView) this.findViewById(R.id.title_name);
		title_name.setText(R.string.mx_domain);

		ImageButton title_left_button = (ImageButton) findViewById(R.id.title_left_button);
		title_left_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DomainActivity.this.finish();
			}
		});

		ImageView search_btn = (ImageView) findViewById(R.id.iv_domain_find);
		search_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(DomainActivity.this, DomainRecommendActivity.class);
				// The request code is not checked when the result returns; onActivityResult reacts
				// to RESULT_OK alone.
				startActivityForResult(mIntent, 1);
			}
		});

		ListView mListView = (ListView) findViewById(R.id.lv_activity_domain);
		mListView.setOnItemClickListener(this);
		mDomianAdapter = new DomianAdapter(DomainActivity.this, mDomainLists);
		mListView.setAdapter(mDomianAdapter);

	}

	private void getJoinedDomains() {
		mDomainService.getJoinedDomains(new WBViewCallBack(DomainActivity.this) {

			@Override
			public void success(Object o) {
				super.success(o);
				// The cast relies on the service delivering a List of Domain, and the field takes
				// that reference rather than copying it.
				mDomainLists = (List<Domain>) o;
				loadData();
			}

			@Override
			public void failure(MXError error) {
				super.failure(error);

				// On failure the previously shown list stays in place.
				WBSysUtils.toast(mContext, error.getMessage(), Toast.LENGTH_SHORT);
			}
		});
	}

	private void loadData() {
		mDomianAdapter.setmDomainLists(mDomainLists);
		mDomianAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK means the recommend or search screen already saved a new current domain, so
		// this list closes too.
		if (resultCode == RESULT_OK) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

		// position indexes mDomainLists, which loadData gave to the adapter as the same reference,
		// so the tapped row and the saved id match.
		MXKit.getInstance().saveCurrentDomainId(DomainActivity.this, mDomainLists.get(position).getId());
		WBSysUtils.toast(DomainActivity.this, getResources().getString(R.string.mx_domain_switch_to_selected), Toast.LENGTH_SHORT);
		DomainActivity.this.finish();

	}

}
