/*
 * Shows external networks in a tabbed list, where each tab position selects a NetworkListType by
 * its ordinal. load either rebuilds the list from the per-type cache in nets or fetches that type
 * through WBNetworkService. A fetched result is cached only if its tab is still selected when the
 * response arrives. Each display builds a fresh NetAdapter over the current type's cached list.
 */
package com.welbefen.kit.internal.common;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.adapter.NetAdapter;
import com.welbefen.kit.internal.common.bean.ExternalNetworkPO;
import com.welbefen.kit.internal.common.util.NetworkListType;
import com.welbefen.kit.internal.common.view.TabSwitcher;
import com.welbefen.kit.internal.core.service.WBNetworkService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;

import java.util.ArrayList;
import java.util.HashMap;

public class NetListActivity extends BaseActivity {
	private ImageButton leftButton;
	private TextView titeName;
	private TabSwitcher switcher;
	private ListView list;
	private NetAdapter adapter;
	private ProgressBar firstloading;
	private NetworkListType currentType = NetworkListType.NETWORK_OURS;
	WBNetworkService service;
	/**
	 * Per-type cache filled by successful fetches; an empty cached list counts as missing, so that
	 * type is fetched again the next time it is selected.
	 */
	HashMap<NetworkListType, ArrayList<ExternalNetworkPO>> nets = new HashMap<NetworkListType, ArrayList<ExternalNetworkPO>>();
	TabSwitcher.OnItemClickLisener onItemClickLisener = new TabSwitcher.OnItemClickLisener() {

		@Override
		public void onItemClickLisener(View item, int position) {
			// The tab position is used as an enum ordinal, so tabs must follow the declaration
			// order of NetworkListType: position 0 gives the first constant.
			NetworkListType type = NetworkListType.values()[position];
			currentType = type;
			load();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_netlist);
		service = new WBNetworkService();
		leftButton = (ImageButton) findViewById(R.id.title_left_button);
		titeName = (TextView) findViewById(R.id.title_name);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titeName.setText(R.string.mx_net_list);
		switcher = (TabSwitcher) findViewById(R.id.net_list_switcher);
		switcher.setOnItemClickLisener(onItemClickLisener);
		list = (ListView) findViewById(R.id.list);
		firstloading = (ProgressBar) findViewById(R.id.firstloading);
		load();
	}

	public void load() {
		firstloading.setVisibility(View.VISIBLE);
		ArrayList<ExternalNetworkPO> netList = nets.get(currentType);
		if (netList != null && netList.size() > 0) {
			initAdapter();
			firstloading.setVisibility(View.GONE);
		} else {
			// Captured so that a response can be checked against the tab that is selected when it
			// arrives.
			final NetworkListType requestType = currentType;
			if (service == null) {
				return;
			}
			service.getNetworks(requestType, new WBViewCallBack(this) {
				@Override
				public void success(Object response) {
					firstloading.setVisibility(View.GONE);
					// If the user switches from tab 0 to tab 1 before tab 0's response arrives,
					// that response is dropped without being cached, though the spinner is still
					// hidden.
					if (requestType != currentType) {
						return;
					}
					ArrayList<ExternalNetworkPO> networks = (ArrayList<ExternalNetworkPO>) response;
					nets.put(currentType, networks);
					initAdapter();
				}

				public void failure(MXError error) {
					firstloading.setVisibility(View.GONE);
					// Rebuilds the adapter from whatever nets holds for the current type, which is
					// null if that type has never loaded.
					initAdapter();
					super.failure(error);
				}
			});

		}

	}

	public void initAdapter() {
		adapter = new NetAdapter(this, nets.get(currentType));
		list.setAdapter(adapter);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		switcher.setLineWidth();
		switcher.doAnimation();
		switcher.invalidate();
	}
}
