/*
 * Browses server files with their download status and uploads a local file into the list.
 * Title-popup entries switch the query between followed files, uploaded files and a joined group.
 * onRefresh loads page 1 and onLoadMore appends later pages; each file first gets its status from
 * DownloaderManager, and onLoad then resets the loading views. The upload button opens
 * SelectUploadFileTypeDialog, whose chosen source returns through onActivityResult: request code 2
 * uploads the dialog's prepared target file, and codes 3 to 7 resolve a path from the picked
 * content URI. A successful upload reloads page 1; the MessageChangeListener methods do nothing.
 */
package com.welbefen.kit.internal.common;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.circle.adapter.MessageChangeListener;
import com.welbefen.kit.internal.common.adapter.FileComplexAdapter;
import com.welbefen.kit.internal.common.bean.DecorateFilePO;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.PopCenterEntity;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.WBNormalMessageAttachmentPO;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.FileQueryType;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.SelectUploadFileTypeDialog;
import com.welbefen.kit.internal.common.view.XListView;
import com.welbefen.kit.internal.common.view.cal.IXListViewListener;
import com.welbefen.kit.internal.common.view.pop.PopCenter;
import com.welbefen.kit.internal.common.view.pop.VioletPopupLayoutGravity;
import com.welbefen.kit.internal.core.downloader.DownloaderManager;
import com.welbefen.kit.internal.core.service.WBFileService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.widget.skin.MXThemeTitleBarButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OnlineFileActivity extends BaseActivity implements MessageChangeListener, IXListViewListener {
	private XListView xlist;
	private FileComplexAdapter adapter;
	private ProgressBar firstloading;
	private ImageView nodata;
	private PopCenter popCenter;
	private FileQueryType type = FileQueryType.FILE_FOLLOW_BY_ME;
	private WBFileService service = new WBFileService();
	private ImageButton title_left_button;
	private MXThemeTitleBarButton title_right_button;
	private TextView title_name;
	private LinearLayout middle_title;
	/**
	 * Shown by FileComplexAdapter; refresh clears and refills it in place, and load-more appends
	 * to it.
	 */
	private ArrayList<DecorateFilePO> files = new ArrayList<DecorateFilePO>();
	/**
	 * Page number: onRefresh resets it to 1, and it is raised by one before each load-more
	 * request.
	 */
	private int currentSize = 1;
	private int groupId = -1;
	/**
	 * Kept so onActivityResult can read the camera target file; it is null until the upload button
	 * has been pressed.
	 */
	private SelectUploadFileTypeDialog dialog;
	/**
	 * Only group entries set this; onRefresh uses its name as the title while the query type is
	 * FILE_GROUP.
	 */
	private GroupPO group;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mx_online_file);
		middle_title = (LinearLayout) findViewById(R.id.middle_title);
		title_name = (TextView) findViewById(R.id.title_name);
		title_name.setText(R.string.mx_onlinefile);
		title_left_button = (ImageButton) findViewById(R.id.title_left_button);
		title_left_button.setVisibility(View.VISIBLE);
		title_right_button = (MXThemeTitleBarButton) findViewById(R.id.title_right_button);
		title_right_button.setVisibility(View.VISIBLE);
		title_right_button.setText(R.string.mx_upload);
		title_left_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		title_right_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each press builds a new dialog, so onActivityResult reads the target file of the
				// most recent one.
				dialog = new SelectUploadFileTypeDialog(OnlineFileActivity.this, R.style.mx_common_dialog);
				dialog.show();
			}
		});

		firstloading = (ProgressBar) findViewById(R.id.firstloading);
		nodata = (ImageView) findViewById(R.id.nodata);
		xlist = (XListView) findViewById(R.id.xlist);
		xlist.setPullLoadEnable(false);
		adapter = new FileComplexAdapter(this, files);
		xlist.setAdapter(adapter);
		xlist.setXListViewListener(this);
		xlist.setPullLoadEnable(false);
		title_name.setText(type.getDesc(this));
		// The first request is sent before the popup is built; its callbacks do not touch
		// popCenter.
		onRefresh();

		popCenter = new PopCenter(
				LayoutInflater.from(this).inflate(R.layout.mx_pop_center, null),
				WBSysUtils.getDimen(this, R.dimen.mx_center_pop_width),
				WBSysUtils.getDimen(this, R.dimen.mx_center_pop_height), true);
		popCenter.setContext(this);
		middle_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!popCenter.isShowing()) {
					popCenter.show(v, VioletPopupLayoutGravity.CENTER);
				}
			}
		});
		initFilePop();
	}

	public void initFilePop() {
		ArrayList<PopCenterEntity> fixed = WBSysUtils.initFileOption(this);
		ArrayList<PopCenterEntity> groups = new ArrayList<PopCenterEntity>();
		List<String> group_ids = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getJoined_groups();
		HashMap<String, GroupPO> joindGroups = MXCacheManager.getInstance().cachedGroups();
		for (String id : group_ids) {
			PopCenterEntity entity = new PopCenterEntity();
			final GroupPO group = joindGroups.get(id);
			entity.setName(group.getName());
			entity.setClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					groupId = group.getId();
					type = FileQueryType.FILE_GROUP;
					// Stored together with groupId so the refreshed list can be titled with the
					// group's name.
					OnlineFileActivity.this.group = group;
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
					// The fixed type is recovered by comparing the entry's text with each type's
					// localized description; text that matches neither keeps the current type and
					// still reloads.
					if (name.equals(FileQueryType.FILE_FOLLOW_BY_ME.getDesc(OnlineFileActivity.this))) {
						type = FileQueryType.FILE_FOLLOW_BY_ME;
					} else if (name.equals(FileQueryType.FILE_UPLOAD_BY_ME.getDesc(OnlineFileActivity.this))) {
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
		if (files.size() > 0) {
			xlist.setPullLoadEnable(true);
			nodata.setVisibility(View.GONE);
		} else {
			xlist.setPullLoadEnable(false);
			nodata.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void messageShare(final MessagePO po) {
	}

	@Override
	public void messageRemoved(MessagePO po) {
	}

	@Override
	public void messageReplyRemoved(MessagePO po, MessagePO childRoot) {
	}

	@Override
	public void messageDataChange(Object value) {
	}

	@Override
	public void onScrollTo(MessagePO po) {
	}

	@Override
	public void onMessageAttachClick(WBNormalMessageAttachmentPO po, int position, int id) {
	}

	@Override
	public void messageMoreOption(MessagePO po) {
	}

	@Override
	public void onRefresh() {
		currentSize = 1;
		service.getFileList(type, groupId, -1, -1, currentSize, new WBViewCallBack(this) {
			@Override
			public void success(Object response) {
				super.success(response);
				ArrayList<DecorateFilePO> filePos = (ArrayList<DecorateFilePO>) response;
				// Each file is stamped with its local download status before it reaches the list,
				// so its row can show that status.
				for (FilePO po : filePos) {
					po.setStatus(DownloaderManager.getInstance(mContext).getFileStauts(po));
				}
				// Only a group entry's handler sets the type to FILE_GROUP, and that handler also
				// sets group, so group is set whenever its name is read here.
				if (type != FileQueryType.FILE_GROUP) {
					title_name.setText(type.getDesc(OnlineFileActivity.this));
				} else {
					title_name.setText(group.getName());
				}
				files.clear();
				files.addAll(filePos);
				adapter.notifyDataSetChanged();
				onLoad();
			}

			@Override
			public void failure(MXError error) {
				super.failure(error);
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
				ArrayList<DecorateFilePO> filePos = (ArrayList<DecorateFilePO>) response;
				if (filePos != null && !filePos.isEmpty()) {
					for (FilePO po : filePos) {
						po.setStatus(DownloaderManager.getInstance(mContext).getFileStauts(po));
					}
					int start = files.size();
					// Inserting at the current size appends the new page after the existing rows.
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

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Stays null when no source yields a path, and then nothing is uploaded.
		String file = null;
		// 2: camera capture; 3-7: files picked from other apps
		if (requestCode == 2) {
			// A camera left without a photo leaves the prepared file empty: nothing to upload.
			if (resultCode != RESULT_OK) {
				return;
			}
			// Without a dialog there is no prepared target file to read.
			if (dialog == null) {
				return;
			}
			file = dialog.targetFile.getAbsolutePath();
		} else {

			// For the picker codes, only the returned intent and its URI are checked, not the
			// result code.
			if (data == null) {
				return;
			}
			// Codes outside 3 to 7 match no case and leave file null.
			switch (requestCode) {
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				Uri uri = data.getData();
				if (uri != null) {
					// The path is read from the data column of the first row the content resolver
					// returns for the picked URI.
					Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);
					if (cursor != null) {
						// getColumnIndex returns -1 when the provider has no data column, so the
						// path is taken only when the column exists, the cursor has a first row
						// and that row's value is non-null.
						int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);

						if (column >= 0 && cursor.moveToFirst() && cursor.getString(column) != null) {
							file = cursor.getString(column);
						}
						// Closed whether or not a path was found.
						cursor.close();
					}
				}
				break;
			}
		}

		if (file != null) {
			// Uploads the resolved path; the callback is given a title string and an uploading
			// message string.
			service.uploadSingleAttachment(file, new WBViewCallBack(this, true, getString(
					R.string.mx_warning_dialog_title), getString(R.string.mx_toast_uploading)) {

				@Override
				public void success(Object response) {
					// A successful upload shows the spinner and reloads page 1, so the list
					// reflects the server's current files.
					firstloading.setVisibility(View.VISIBLE);
					onRefresh();
				}

				@Override
				public void failure(MXError error) {
					// On failure only a short toast is shown; super.failure is not called here.
					WBSysUtils.toast(OnlineFileActivity.this,
							OnlineFileActivity.this.getString(R.string.mx_toast_upload_fail),
							Toast.LENGTH_SHORT);
				}

			});
		}
	}
}
