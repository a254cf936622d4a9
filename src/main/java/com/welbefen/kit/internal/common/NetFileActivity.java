/*
 * Lets the user pick files from a server file list and hands them back to the caller: the OK
 * button returns the selected files in the "selectedFiles" extra with RESULT_OK. onCreate wires
 * the title bar, the list and a title popup, then loads page 1 through onRefresh. Popup entries
 * switch the query between followed files, uploaded files and a joined group, then reload.
 * onRefresh replaces the files list and onLoadMore appends the next page; both finish in onLoad,
 * which resets the loading views. The files and selectedFiles lists are handed to FileAdapter at
 * construction and are only changed in place, never reassigned.
 */
package com.welbefen.kit.internal.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.adapter.FileAdapter;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.PopCenterEntity;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.FileQueryType;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.XListView;
import com.welbefen.kit.internal.common.view.cal.IXListViewListener;
import com.welbefen.kit.internal.common.view.pop.PopCenter;
import com.welbefen.kit.internal.core.service.WBFileService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.widget.skin.MXThemeTitleBarButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NetFileActivity extends BaseActivity implements IXListViewListener {
	private XListView xlist;
	private FileAdapter adapter;
	private ProgressBar firstloading;
	private ImageView nodata;
	private PopCenter popCenter;
	/**
	 * Query sent with every request; it starts as followed-by-me and only the popup entries change
	 * it.
	 */
	private FileQueryType type = FileQueryType.FILE_FOLLOW_BY_ME;
	private TextView titeName;
	private ImageButton leftButton;
	private MXThemeTitleBarButton rightButton;
	private ArrayList<FilePO> files = new ArrayList<FilePO>();
	private ArrayList<FilePO> selectedFiles = new ArrayList<FilePO>();

	private WBFileService service = new WBFileService();

	/**
	 * Page number for getFileList: onRefresh resets it to 1 and onLoadMore adds 1 before asking,
	 * so a refresh followed by two pulls requests pages 1, 2 and 3.
	 */
	private int currentSize = 1;

	/**
	 * Stays -1 until a group entry is picked and is sent with every request; picking a fixed entry
	 * afterwards leaves the last group id in place.
	 */
	private int groupId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_net_file);
		leftButton = (ImageButton) findViewById(R.id.title_left_button);
		rightButton = (MXThemeTitleBarButton) findViewById(R.id.title_right_button);
		titeName = (TextView) findViewById(R.id.title_name);
		leftButton.setVisibility(View.VISIBLE);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setText(R.string.mx_ok);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// An ArrayList goes through the Serializable overload of putExtra.
				data.putExtra("selectedFiles", selectedFiles);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		titeName.setText(type.getDesc(this));

		firstloading = (ProgressBar) findViewById(R.id.firstloading);
		nodata = (ImageView) findViewById(R.id.nodata);
		xlist = (XListView) findViewById(R.id.xlist);
		// Pull-to-load stays off until onLoad sees at least one file.
		xlist.setPullLoadEnable(false);
		adapter = new FileAdapter(this, files, selectedFiles);
		xlist.setAdapter(adapter);
		xlist.setXListViewListener(this);
		xlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// List positions count XListView header rows, so the header count is subtracted;
				// with one header, position 1 maps to files index 0.
				FilePO file = files.get(position - xlist.getHeaderViewsCount());
				if (selectedFiles.contains(file)) {
					selectedFiles.remove(file);
					// Each tap toggles the selection, and the check mark is shown or hidden
					// directly on the tapped row view rather than through the adapter.
					final View isCheckView = view.findViewById(R.id.file_ischeck);
					isCheckView.setVisibility(View.GONE);
				} else {
					selectedFiles.add(file);
					final View isCheckView = view.findViewById(R.id.file_ischeck);
					isCheckView.setVisibility(View.VISIBLE);
				}
			}

		});

		popCenter = new PopCenter(LayoutInflater.from(this).inflate(R.layout.mx_pop_center, null), 300, 450, true);
		popCenter.setContext(this);
		titeName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!popCenter.isShowing()) {
					popCenter.showAsDropDown(v, 0, 0);
				}
			}
		});
		// Must follow the popup's construction, since initFilePop adds its entries to popCenter.
		initFilePop();
		// The first load uses the default query and groupId -1.
		onRefresh();
	}

	public void initFilePop() {
		ArrayList<PopCenterEntity> fixed = WBSysUtils.initFileOption(this);
		ArrayList<PopCenterEntity> groups = new ArrayList<PopCenterEntity>();
		List<String> group_ids = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getJoined_groups();
		HashMap<String, GroupPO> joindGroups = MXCacheManager.getInstance().cachedGroups();
		for (String id : group_ids) {
			PopCenterEntity entity = new PopCenterEntity();
			// Each joined group id is looked up in the cached groups, and getName is called on the
			// result, so every joined id has to be present in that cache.
			final GroupPO group = joindGroups.get(id);
			entity.setName(group.getName());
			entity.setClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					groupId = group.getId();
					type = FileQueryType.FILE_GROUP;
					popCenter.dismiss();
					firstloading.setVisibility(View.VISIBLE);
					onRefresh();
				}
			});
			groups.add(entity);
		}

		for (PopCenterEntity ft : fixed) {
			final String name = ft.getName();
			ft.setClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Fixed entries carry no type of their own, so the type is recovered by
					// comparing the entry's text with the localized description of each fixed
					// type; text that matches neither leaves the type unchanged but still reloads.
					if (name.equals(FileQueryType.FILE_FOLLOW_BY_ME.getDesc(NetFileActivity.this))) {
						type = FileQueryType.FILE_FOLLOW_BY_ME;
					} else if (name.equals(FileQueryType.FILE_UPLOAD_BY_ME.getDesc(NetFileActivity.this))) {
						type = FileQueryType.FILE_UPLOAD_BY_ME;
					}
					popCenter.dismiss();
					firstloading.setVisibility(View.VISIBLE);
					onRefresh();
				}
			});
		}

		popCenter.addFix(fixed);
		popCenter.addGroup(groups);
	}

	private void onLoad() {
		firstloading.setVisibility(View.GONE);
		xlist.stopRefresh();
		xlist.stopLoadMore();
		xlist.setRefreshTime(WBSysUtils.getNowTime(getString(R.string.mx_refresh_format_m_d)));
		// A non-empty list turns pull-to-load on and hides the empty image; an empty list does the
		// opposite.
		if (files.size() > 0) {
			xlist.setPullLoadEnable(true);
			nodata.setVisibility(View.GONE);
		} else {
			xlist.setPullLoadEnable(false);
			nodata.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onRefresh() {
		currentSize = 1;
		service.getFileList(type, groupId, -1, -1, currentSize, new WBViewCallBack(this) {
			@Override
			public void success(Object response) {
				super.success(response);
				ArrayList<FilePO> filePos = (ArrayList<FilePO>) response;
				// Cleared and refilled in place, so the list object the adapter was given is still
				// the one being shown.
				files.clear();
				files.addAll(filePos);
				adapter.notifyDataSetChanged();
				onLoad();
			}

			@Override
			public void failure(MXError error) {
				super.failure(error);
				// Only the pull indicator is stopped; the spinner and the empty image keep
				// whatever state they had.
				xlist.stopRefresh();
			}

		});

	}

	@Override
	public void onLoadMore() {
		currentSize += 1;
		service.getFileList(type, groupId, -1, -1, currentSize, new WBViewCallBack(this) {
			@Override
			public void success(Object response) {
				ArrayList<FilePO> filePos = (ArrayList<FilePO>) response;
				if (filePos != null && !filePos.isEmpty()) {
					int start = files.size();
					files.addAll(start, filePos);
					adapter.notifyDataSetChanged();
					onLoad();
				} else {
					firstloading.setVisibility(View.GONE);
					xlist.stopRefresh();
					xlist.stopLoadMore();
					xlist.setPullLoadEnable(false);
				}
			}

			@Override
			public void failure(MXError error) {
				super.failure(error);
				xlist.stopLoadMore();
			}

		});

	}
}
