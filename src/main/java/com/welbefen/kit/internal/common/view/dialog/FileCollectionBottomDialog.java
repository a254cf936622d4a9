package com.welbefen.kit.internal.common.view.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.assist.FileViewTool;
import com.welbefen.kit.internal.common.bean.CollectionObject;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.service.FileDBService;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.runtimepermission.PermissionListener;
import com.welbefen.kit.runtimepermission.PermissionRequest;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;

import java.io.File;
import java.util.List;

public class FileCollectionBottomDialog extends ContentVerticalBaseBottomDialog {

	private CollectionObject mCollectionObject;
	private PermissionRequest mPermissionRequest;
	private int isShowSaveToCloud;
	private int tag;

	public FileCollectionBottomDialog(@NonNull Context context,
			CollectionObject collectionObject, int index, int showSaveToCloud,
			int tag) {
		super(context);
		// The context must be an Activity, because the permission request is built on it.
		mPermissionRequest = new PermissionRequest((Activity) context);
		mCollectionObject = collectionObject;
		isShowSaveToCloud = showSaveToCloud;
		this.tag = tag;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final CollectionObject co = mCollectionObject;
		TextView downloadTextView = makeTextView();
		downloadTextView.setText(R.string.mx_ask_file_download);
		if ((FileDBService.getInstance(getContext())
				.isExistTheFile(co.getDownload_url()) && isExistLocalFile(co
				.getFile_name()))
				|| co.getDownload_url().startsWith("file://")) {
			downloadTextView.setText(R.string.mx_chat_file_look);
		}
		// tag picks the rows: 1 adds preview then download, 2 preview only, 3 download only, 4
		// download relabelled as look. Any other value adds neither row.
		if(tag == 1){
			// 远程预览
			addPreviewTextView();
			addView(downloadTextView);
		}else if(tag == 2){
			// 远程预览
			addPreviewTextView();
		}else if(tag == 3){
			addView(downloadTextView);
		}else if(tag == 4){
			addView(downloadTextView);
			downloadTextView.setText(R.string.mx_chat_file_look);
		}

		downloadTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Storage write permission is requested before opening or downloading. If it is
				// denied, nothing happens.
				mPermissionRequest.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionListener() {
					@Override
					public void onGranted() {
						FileViewTool fileViewTool = new FileViewTool(getContext());
						if (co.getDownload_url().startsWith("file://")) {
							fileViewTool.show(co.getDownload_url()
									.replaceFirst("file://", ""), co
									.getContent_type(), getContext());
						} else {
							FilePO file = new FilePO();
							file.setName(co.getFile_name());
							// created_at is held as a numeric string. It is parsed to long and
							// converted to ISO 8601 for the FilePO.
							file.setCreated_at(
									SystemDateUtils.dateLongToiso8601(
											Long.parseLong(co.getCreated_at())));
							file.setDownload_url(co.getDownload_url());
							file.setThumbnail_url(co.getThumbnail_url());
							file.setSize(co.getFile_size());
							file.setContent_type(co.getContent_type());
							file.setCreator_id(co.getSender_id());
							WBSysUtils.downloadFile(getContext(), file, true);
						}
					}

					@Override
					public void onShouldShowRationale(List<String> permissionList) {
						PermissionRequest.showDialog(getContext(), PermissionRequest.deniedPermissionToMsg(permissionList));
					}

					@Override
					public void onDenied(List<String> permissionList) {

					}
				});
				// This runs right after the request is issued, not after the permission result, so
				// the callbacks run with the sheet already closed.
				dismiss();
			}

		});
		// Save-to-cloud is offered only when showSaveToCloud is exactly 5, and it is added after
		// the tag-selected rows.
		if(isShowSaveToCloud == 5){
			addStorageTextView();
		}
	}
	private void addStorageTextView() {
		addTextView(R.string.mx_storage_save,0,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UrlAppLaunchHelper.getInstance().launchCloudDriveApp(getContext(),mCollectionObject.getFile_id());
				dismiss();
			}
		});
	}


	private void addPreviewTextView() {
		addTextView(R.string.mx_ask_file_remote_view, 0,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Remote preview is gated on the phone-state permission, not on storage.
						mPermissionRequest.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, new PermissionListener() {
							@Override
							public void onGranted() {
								String href = mCollectionObject.getOwa_url();
								// Relative OWA paths are prefixed with the configured server host,
								// e.g. "/owa/1" becomes host + "/owa/1". Values starting with http
								// or https, and empty values, pass through unchanged.
								if (!TextUtils.isEmpty(mCollectionObject.getOwa_url()) && !mCollectionObject.getOwa_url().startsWith("http")) {
									String hostUrl = MXKit.getInstance().getKitConfiguration().getServerHost();
									href = hostUrl + mCollectionObject.getOwa_url();
								}
								MXWebActivity.loadUrl(getContext(), href);
							}

							@Override
							public void onShouldShowRationale(List<String> permissionList) {
								PermissionRequest.showDialog(getContext(), PermissionRequest.deniedPermissionToMsg(permissionList));
							}

							@Override
							public void onDenied(List<String> permissionList) {

							}
						});
						dismiss();
					}
				});
	}

	private boolean isExistLocalFile(String filename) {
		// The download root and file name are joined with no separator inserted, e.g. root "/dl/"
		// plus "a.pdf" gives "/dl/a.pdf".
		String path = MXKit.getInstance().getKitConfiguration()
				.getDownloadFileRoot()
				+ filename;
		File f = new File(path);
		return f.exists();
	}

}
