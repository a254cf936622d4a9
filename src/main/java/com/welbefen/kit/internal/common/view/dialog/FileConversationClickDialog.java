/*
 * Builds the tap action sheet for a file message in a conversation, with remote preview,
 * download-or-open and save-to-cloud rows chosen by the tag and showSaveToCloud constructor
 * values. Opening, downloading or previewing the file marks the message read through
 * MessageReadMarker. The mark uses the multi-user and OCU flags from the two setters, which must
 * be called before the user acts. Download and preview both wait on runtime permissions, while the
 * sheet closes as soon as the request is issued.
 */
package com.welbefen.kit.internal.common.view.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.assist.FileDownloadHelper;
import com.welbefen.kit.internal.common.assist.FileViewTool;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.service.FileDBService;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.runtimepermission.PermissionListener;
import com.welbefen.kit.runtimepermission.PermissionRequest;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;
import com.welbefen.kit.ui.chat.internal.MessageReadMarker;

import java.io.File;
import java.util.List;

public class FileConversationClickDialog extends ContentVerticalBaseBottomDialog {

	private PermissionRequest mPermissionRequest;
	private ConversationMessage mCm;
	/**
	 * Read only when the message is marked read. It defaults to false.
	 */
	private boolean isMultiUser = false;
	private boolean isOCUConversation;
	private Context mContext;

	private int isShowSaveToCloud;
	private int tag;

	public FileConversationClickDialog(Context context,
			ConversationMessage message, int index, int showSaveToCloud,
			int tag) {
		super(context);
		this.mContext = context;
		// Requires an Activity context, because the permission request is built on it.
		mPermissionRequest = new PermissionRequest((Activity) context);
		mCm = message;
		isShowSaveToCloud = showSaveToCloud;
		this.tag = tag;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView downloadTextView = makeTextView();
		downloadTextView.setText(R.string.mx_ask_file_download);
		if ((FileDBService.getInstance(getContext())
				.isExistTheFile(mCm.getDownload_url()) && isExistLocalFile(mCm
				.getName()))
				|| mCm.getDownload_url().startsWith("file://")) {
			downloadTextView.setText(R.string.mx_chat_file_look);
		}
		// tag 1 adds preview then download, 2 preview only, 3 download only, 4 download labelled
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
		// Save-to-cloud is added only when showSaveToCloud is 5, after the tag-selected rows.
		if(isShowSaveToCloud == 5){
			addStorageTextView();
		}

		downloadTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPermissionRequest.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionListener() {
					@Override
					public void onGranted() {
						FileViewTool fileViewTool = new FileViewTool(getContext());
						// A local file is opened directly and marked read at once. A remote file
						// is marked read only when its download completes, and not when the helper
						// reports a duplicate.
						if (mCm.getDownload_url().startsWith("file://")) {
							fileViewTool.show(mCm.getDownload_url().replaceFirst("file://", ""), mCm, getContext());
							MessageReadMarker.getInstance().markRead(getContext(), mCm, isMultiUser, mCm.isSecretChat(), isOCUConversation);
							dismiss();
						} else {

							WBSysUtils.downloadConversationFile(mContext, mCm, true, new FileDownloadHelper.FileDownloadListener() {
								@Override
								public void onComplete(File file) {
									MessageReadMarker.getInstance().markRead(mContext, mCm, isMultiUser, mCm.isSecretChat(), isOCUConversation);
								}

								@Override
								public void onDuplicate(FilePO filePO, File file) {

								}
							});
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
				// This runs right after the permission request is issued, before any result
				// arrives.
				dismiss();
			}

		});
	}



	private boolean isExistLocalFile(String filename) {
		// The path is the download root plus the file name with no separator inserted.
		String path = MXKit.getInstance().getKitConfiguration()
				.getDownloadFileRoot()
				+ filename;
		File f = new File(path);
		return f.exists();
	}

	private void addPreviewTextView() {
		addTextView(R.string.mx_ask_file_remote_view, 0,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Preview is gated on the phone-state permission. Once it is granted, a
						// relative OWA path gets the server host prefixed, e.g. "/owa/7" becomes
						// host + "/owa/7", and the message is marked read after the web page is
						// launched.
						mPermissionRequest.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, new PermissionListener() {
							@Override
							public void onGranted() {
								String href = mCm.getOwa_url();
								if (!TextUtils.isEmpty(mCm.getOwa_url()) && !mCm.getOwa_url().startsWith("http")) {
									String hostUrl = MXKit.getInstance().getKitConfiguration().getServerHost();
									href = hostUrl + mCm.getOwa_url();
								}
								MXWebActivity.loadUrl(getContext(), href);
								MessageReadMarker.getInstance().markRead(mContext, mCm, isMultiUser, mCm.isSecretChat(), isOCUConversation);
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

	private void addStorageTextView() {
		addTextView(R.string.mx_storage_save,0,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UrlAppLaunchHelper.getInstance().launchCloudDriveApp(getContext(),mCm.getFile_id());
				dismiss();
			}
		});
	}

	/**
	 * Must be set before an action is taken, because it is passed to every read mark.
	 */
	public void setMultiUser(boolean isMultiUser) {
		this.isMultiUser = isMultiUser;

	}

	/**
	 * Passed to every read mark, so it must also be set before the user acts.
	 */
	public void setOCUConversation(boolean OCUConversation) {
		isOCUConversation = OCUConversation;
	}
}
