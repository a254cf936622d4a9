/*
 * Acts as the bottom toolbar of a message composer, with camera, video, topic and mention buttons
 * sharing one click listener that launches pickers on the hosting Activity for a result. The host
 * must be an Activity, and it must be a TakePhotoActivity for camera capture. It also has to
 * handle request codes 3, 9 and 14 in its own onActivityResult. The host feeds state back through
 * setSendGroup, setSelectTopics and updateAttachmentsSize, and the last of these disables the
 * photo and video buttons once nine attachments are reached.
 */
package com.welbefen.kit.internal.common.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.circle.CircleAtPersonActivity;
import com.welbefen.kit.internal.circle.MessageTopicChangeActivity;
import com.welbefen.kit.internal.common.GalleryActivity;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.circle.TopicAttachmentPO;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.takephoto.app.TakePhotoActivity;
import com.welbefen.kit.runtimepermission.PermissionListener;
import com.welbefen.kit.runtimepermission.PermissionRequest;
import com.welbefen.kit.ui.contacts.ContactIntentAdapter;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.utils.ThemeUtils;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NewMessageBottomBar extends LinearLayout {
	private View contentView = null;
	private ImageView add_camera;
	private ImageView add_video;
	private ImageView add_topic;
	private ImageView add_at = null;
	private PermissionRequest permissionRequest;

	/**
	 * Passed to the video and gallery pickers, and compared against 9 in updateAttachmentsSize.
	 */
	private int attachmentsSize = 0;
	private Context mContext;
	private GroupPO sendGroup = null;
	/**
	 * getSelectTopics returns this live list and setSelectTopics stores the caller's reference, so
	 * both sides share one list.
	 */
	private List<TopicAttachmentPO> selectTopics = new ArrayList<>();

	public List<TopicAttachmentPO> getSelectTopics() {
		return selectTopics;
	}

	public void setSelectTopics(List<TopicAttachmentPO> selectTopics) {
		this.selectTopics = selectTopics;
	}

	private LinearLayout add_topic_layout;
    private ImageView add_smiley;
	public NewMessageBottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		// The context is cast to Activity for PermissionRequest, so creating this view from a
		// non-Activity context throws ClassCastException.
		contentView = LayoutInflater.from(context).inflate(R.layout.mx_new_message_bottombar, null);
		this.addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		permissionRequest = new PermissionRequest((Activity) context);
		add_camera = (ImageView) contentView.findViewById(R.id.add_camera);
		add_video = (ImageView) contentView.findViewById(R.id.add_video);
		add_topic_layout = (LinearLayout) contentView.findViewById(R.id.add_topic_layout);
		add_topic = (ImageView) contentView.findViewById(R.id.add_topic);
         add_at = (ImageView) contentView.findViewById(R.id.add_at);
        add_smiley = (ImageView) contentView.findViewById(R.id.add_smiley);
		// Only these four buttons get the shared listener; add_smiley is looked up but has no
		// listener set here.
		add_camera.setOnClickListener(onClickListener);
		add_video.setOnClickListener(onClickListener);
		add_topic.setOnClickListener(onClickListener);
		add_at.setOnClickListener(onClickListener);

	}


	public void hideAtButton() {
		if(add_at!=null ) {
			add_at.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the whole topic layout rather than only its icon.
	 */
	public void hideTopicButton() {
		if(add_topic_layout !=null ) {
			add_topic_layout.setVisibility(View.GONE);
		}
	}

	/**
	 * Dispatches on the clicked view id. Each branch starts an Activity for a result, and the
	 * result comes back to the host, not to this view.
	 */
	private OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			int viewID = v.getId();
			if (viewID == R.id.add_camera) {
				new MXDialog.Builder(mContext).setTitle(R.string.mx_dialog_title_send_photo).setItems(new String[] { mContext.getResources().getString(R.string.mx_dialog_content_send_photo_take), mContext.getResources().getString(R.string.mx_dialog_content_send_photo_gallery) }, new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Item 0 takes a photo and needs CAMERA and WRITE_EXTERNAL_STORAGE; the
						// other item opens the gallery and needs storage only. A denial does
						// nothing, and a rationale shows a dialog listing the affected
						// permissions.
						if (which == 0) {
							String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
							permissionRequest.requestPermissions(permissions, new PermissionListener() {
								@Override
								public void onGranted() {
									// 拍照
									selectImageFromCamera();
								}

								@Override
								public void onDenied(List<String> deniedPermissions) {

								}

								@Override
								public void onShouldShowRationale(List<String> rationalePermissions) {
									PermissionRequest.showDialog(mContext, PermissionRequest.deniedPermissionToMsg(rationalePermissions));
								}
							});
						} else {
							String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
							permissionRequest.requestPermissions(permissions, new PermissionListener() {
								@Override
								public void onGranted() {
									// 从相册选取
									selectImageFromAlbum();
								}

								@Override
								public void onDenied(List<String> deniedPermissions) {

								}

								@Override
								public void onShouldShowRationale(List<String> rationalePermissions) {
									PermissionRequest.showDialog(mContext, PermissionRequest.deniedPermissionToMsg(rationalePermissions));
								}
							});
						}

					}
				}).show();
			} else if (viewID == R.id.add_video) {
				WBSysUtils.addVideo(mContext, attachmentsSize);
			} else if (viewID == R.id.add_audio) {
				WBSysUtils.addAudio(mContext);
			} else if (viewID == R.id.add_at) {
				// With no group, the main group or a public group, the general contact picker
				// opens in mode 101. Any other group opens CircleAtPersonActivity scoped to that
				// group. Both use request code 9, so the host handles them the same way.
				if (sendGroup == null || sendGroup.isMain() || sendGroup.isPublic_group()) {
					ContactsParams contactsParams = new ContactsParams.Builder().setMode(101).build(mContext);
					ContactIntentAdapter.getInstance().startContactActivityForResult((Activity) mContext, contactsParams, 9);

				} else {
					Intent intent = new Intent(mContext, CircleAtPersonActivity.class);
					intent.putExtra("group_object", sendGroup);
					((Activity) mContext).startActivityForResult(intent, 9);
				}
			} else if (viewID == R.id.add_topic) {
				Intent intent = new Intent(mContext, MessageTopicChangeActivity.class);
				// The cast to Serializable requires the stored list implementation to be
				// serializable; the default ArrayList is.
				intent.putExtra("topics", (Serializable) getSelectTopics());
				intent.putExtra("current_page_type", 0);
				((Activity) mContext).startActivityForResult(intent, 14);
			}

		}
	};

	/**
	 * Set by ready before each capture and null when external storage is not mounted.
	 */
	public File targetFile;

	private void ready(String extension) {
		// The name is the current time in milliseconds plus the extension, for example
		// <millis>.jpg, placed in the image engine path.
		IMAGE_CAPTURE_NAME = System.currentTimeMillis() + "." + extension;
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		// With no mounted external storage targetFile is cleared, so no capture is started.
		if (!sdCardExist) {
			targetFile = null;
			return;
		}


		String fileDirPath = MXKit.getInstance().getKitConfiguration().getImageEnginePath();
		targetFile = new File(fileDirPath, IMAGE_CAPTURE_NAME);
		try {
			// An IOException is only logged, so targetFile stays non-null and the capture still
			// goes ahead.
			targetFile.createNewFile();
		} catch (IOException e) {
			MXLog.e("mx_app_warning", e);
		}

	}

	private String IMAGE_CAPTURE_NAME;

	private void selectImageFromAlbum() {
		Intent intent = new Intent(mContext, GalleryActivity.class);
		intent.putExtra("INTENT_KEY_CURRENT_ATTACHMENTS_SIZE", attachmentsSize);
		((Activity) mContext).startActivityForResult(intent, 3);
	}

	/**
	 * The capture writes to targetFile's URI, and this requires the context to be a
	 * TakePhotoActivity.
	 */
	private void selectImageFromCamera() {
		ready("jpg");
		if (targetFile == null) {
			return;
		}
		Uri imageUri = Uri.fromFile(targetFile);
		((TakePhotoActivity) mContext).getTakePhoto().onPickFromCapture(imageUri);
	}

	/**
	 * Toggles both enabled state and icon: enabled buttons get a normal/selected state drawable,
	 * disabled ones get a fixed disabled image.
	 */
	private void enableMediaChoose(boolean set) {

		if (add_camera != null) {
			add_camera.setEnabled(set);
			if (set) {
				add_camera.setImageDrawable(ThemeUtils.addStateDrawableForNewMessage(getContext(), R.drawable.mx_icon_sns_photo_normal, R.drawable.mx_icon_sns_photo_selected));
			} else {
				add_camera.setImageResource(R.drawable.mx_icon_sns_photo_disable);
			}
		}

		if (add_video != null) {
			add_video.setEnabled(set);
			if (set) {
				add_video.setImageDrawable(ThemeUtils.addStateDrawableForNewMessage(getContext(), R.drawable.mx_icon_sns_video_normal, R.drawable.mx_icon_sns_video_selected));
			} else {
				add_video.setImageResource(R.drawable.mx_icon_sns_video_disable);
			}
		}
	}

	public void setSendGroup(GroupPO group) {
		this.sendGroup = group;
	}

	public void updateAttachmentsSize(int size) {
		this.attachmentsSize = size;
		// For example, a size of 8 keeps photo and video enabled, while 9 or more disables both.
		if (attachmentsSize >= 9) {
			enableMediaChoose(false);
		} else {
			enableMediaChoose(true);
		}
	}
}
