/*
 * Builds an action sheet for an uploaded file with save-to-cloud, remote preview and download
 * rows. Unlike the other file sheets, the download row does no work itself: it forwards the click
 * to the listener supplied through setOnDownloadClickListener and then closes. Preview opens the
 * file's OWA page without requesting a permission.
 */
package com.welbefen.kit.internal.common.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.runtimepermission.PermissionRequest;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;

public class FileUploadBottomDialog extends ContentVerticalBaseBottomDialog {

	private View.OnClickListener onDownloadClickListener;
	private FilePO mFile;
	private PermissionRequest mPermissionRequest;
	private  Context mContext;

	public void setOnDownloadClickListener(
			View.OnClickListener onDownloadClickListener) {
		this.onDownloadClickListener = onDownloadClickListener;
	}

	private int isShowSaveToCloud;
	private int tag;
	public FileUploadBottomDialog(@NonNull Context context, FilePO file, int showSaveToCloud, int tag) {
		super(context);
		this.mContext = context;
		this.mFile = file;
		// Requires an Activity context, because a PermissionRequest is built from it.
		mPermissionRequest = new PermissionRequest((Activity) context);
		isShowSaveToCloud = showSaveToCloud;
		this.tag = tag;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView downloadTextView = makeTextView();
		downloadTextView.setText(R.string.mx_ask_file_download);
		// Here save-to-cloud, added when showSaveToCloud is 5, comes before the tag-selected rows.
		if(isShowSaveToCloud == 5){
			addStorageTextView();
		}
		// tag 1 gives preview and download, 2 preview only, 3 download only, 4 download labelled
		// look. Other values add neither row.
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
				// With no listener set, the click only closes the sheet.
				if (onDownloadClickListener != null) {
					onDownloadClickListener.onClick(v);
				}
				dismiss();
			}

		});
	}



	private void addPreviewTextView() {
		addTextView(R.string.mx_ask_file_remote_view, 0,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String href = mFile.getOwa_url();
						// Relative OWA paths get the server host prefixed. Empty values and values
						// starting with http or https are loaded unchanged.
						if (!TextUtils.isEmpty(href) && !href.startsWith("http")) {
							String hostUrl = MXKit.getInstance().getKitConfiguration().getServerHost();
							href = hostUrl + href;
						}
						MXWebActivity.loadUrl(mContext, href);
						dismiss();
					}
				});
	}

	private void addStorageTextView() {
		addTextView(R.string.mx_storage_save,0,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The FilePO's id serves as the cloud drive file id.
				UrlAppLaunchHelper.getInstance().launchCloudDriveApp(mContext,mFile.getId());
				dismiss();
			}
		});
	}

}
