/*
 * Composes a new safety deposit box entry or edits an existing one in a rich text editor that
 * mixes text, images, videos and files. initData loads the intent's items into the editor. In
 * update mode, a scan-line animation and a timer-driven handler wipe a ClipDrawable cover away to
 * reveal the editor. Saving splits the editor items into three kinds: text becomes messages keyed
 * by editor index, items with a local path are uploaded on a background pool and resolved to box
 * file ids, and existing items are rebuilt from the intent list. Once merged into
 * sendConversationMessageLists in editor order, the messages are encrypted and submitted as a
 * create or an update. Back navigation compares the editor with a snapshot taken at load time to
 * decide whether to ask before discarding.
 */
package com.welbefen.kit.internal.common;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ClipDrawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore.Images;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXConstants;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.core.concurrent.ThreadPoolManager;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.assist.FileViewTool;
import com.welbefen.kit.internal.common.bean.CollectionObject;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.ImageUrl;
import com.welbefen.kit.internal.common.bean.SafeBoxEditInfo;
import com.welbefen.kit.internal.common.bean.SafeDepositBoxInfo;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.FileType;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.view.pop.CollectionsFileClickPopMenu;
import com.welbefen.kit.internal.common.view.richtext.RichTextEditor;
import com.welbefen.kit.internal.core.downloader.DownloadTask;
import com.welbefen.kit.internal.core.downloader.DownloadTaskListener;
import com.welbefen.kit.internal.core.downloader.DownloaderManager;
import com.welbefen.kit.internal.core.service.SafetyDepositBoxService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.filepicker.FilePickerActivity;
import com.welbefen.kit.internal.filepicker.FilePickerParcelObject;
import com.welbefen.kit.internal.im.ConversationMessageRecordPreviewActivity;
import com.welbefen.kit.internal.im.assist.ConversationMessageHelper;
import com.welbefen.kit.internal.upload.HttpFileUploader;
import com.welbefen.kit.internal.upload.UploadFileWrapper;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.widget.MXButton;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * mHandler below is an anonymous, non-static Handler that holds a reference to this activity; the
 * lint warning about that is suppressed here.
 */
@SuppressLint("HandlerLeak")
public class SafetyDepositBoxEditActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Filled by onSingleComplete, one wrapper per uploaded file, and cleared at the start of each
	 * save; on completion it is handed to replaceRealFileId.
	 */
	private List<UploadFileWrapper> uploadFileWrapperList = new ArrayList<UploadFileWrapper>();
	/**
	 * The ordered message list that send and update encrypt; each save rebuilds it from existing
	 * items, uploaded files and text.
	 */
	private List<ConversationMessage> sendConversationMessageLists = new ArrayList<ConversationMessage>();
	/**
	 * Maps an editor index to the text message at that index; each save recreates it as a
	 * LinkedHashMap, so iteration follows insertion order, which is ascending index.
	 */
	private HashMap<Integer, ConversationMessage> addTextConversationMessageList;
	/**
	 * Snapshot of the editor taken right after loading; back navigation in update mode compares
	 * against it.
	 */
	private List<SafeBoxEditInfo> safeBoxEditInfoListBeforeEdit = new ArrayList<SafeBoxEditInfo>();
	private ProgressBar loadingProgressBar = null;
	/**
	 * Items passed in the intent; null for a brand new entry, and searched by file id when
	 * existing items are re-sent.
	 */
	private List<CollectionObject> collectionObjectList;
	private RichTextEditor richTextEditor;
	/**
	 * ClipDrawable of the cover image; initView sets it to level 10000, and each handler tick
	 * lowers it by 80.
	 */
	private ClipDrawable imageDrawable;
	/**
	 * True when editing an existing entry; it selects update over send, turns on the decrypt
	 * animation and changes how download URLs are built.
	 */
	private boolean editUpdate;
	/**
	 * Entry id passed to update; -1 when the intent does not carry one.
	 */
	private int waterId;
	private ImageView ivCover;
	/**
	 * Percentage shown in the decrypt text; it starts at 1 and is capped at 100.
	 */
	private int count = 1;
	private TextView tvLoading;
	private ImageView mQrLineView;
	private CountDownTimer countDownTimer;
	private ImageView ivOriginal;
	/**
	 * Existing items kept in this save, in editor order.
	 */
	private List<CollectionObject> collectNewLists;
	/**
	 * For each queued upload, its index among the non-text items, used to place its message once
	 * the upload returns.
	 */
	private List<Integer> uploadPositions;
	/**
	 * Created in a field initializer while the activity is built, so it is bound to the main
	 * looper and may touch views.
	 */
	final Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 99:
				count++;
				// Each message 99 lowers the clip by 80. From 10000, 125 ticks reach 0 and show
				// the editor, while count reaches 100 after 99 ticks and stays there.
				int level = imageDrawable.getLevel() - 80;
				if (level <= 0) {
					level = 0;
					richTextEditor.setVisibility(View.VISIBLE);
				}
				if (count >= 100) {
					count = 100;
				}
				tvLoading.setText(String.format(getString(R.string.mx_safebox_edit_decrypt), count));
				imageDrawable.setLevel(level);
				break;
			}
		};
	};
	
	/**
	 * Request codes that tell the three picker results apart in onActivityResult.
	 */
	private static final int REQUEST_CODE_VIDEO = 1024;
	private static final int REQUEST_CODE_IMAGE = 1026;
	private static final int REQUEST_CODE_FILE = 1025;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_activity_safe_deposit_box_edit);

		// initView must run first because initData uses the editor, cover and loading views it
		// binds.
		initView();
		initData();

	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.title_left_button) {
			// A new entry asks before closing whenever the editor holds anything. An edited entry
			// asks only when the content differs from the load-time snapshot.
			if (!editUpdate) {
				List<SafeBoxEditInfo> safeBoxEditInfoList = richTextEditor
						.buildEditData();
				if (safeBoxEditInfoList != null && safeBoxEditInfoList.size() > 0) {
					showNotSaveEditConfirmDialog();
				} else {
					finish();
				}

			} else {
				List<SafeBoxEditInfo> safeBoxEditInfoList = richTextEditor
						.buildEditData();
				if (equalList(safeBoxEditInfoListBeforeEdit, safeBoxEditInfoList)) {
					finish();
				} else {
					showNotSaveEditConfirmDialog();
				}
			}

		} else if (v.getId() == R.id.iv_safe_box_edit_image) {
			chooseImage();
		} else if (v.getId() == R.id.iv_safe_box_edit_video) {
			chooseVideo();
		} else if (v.getId() == R.id.iv_safe_box_edit_file) {
			chooseFile();
		} else if (v.getId() == R.id.finish_edit_btn) {
			saveSafeBoxData();
		}
	}

	/**
	 * Lists match when they have the same size and the same file id at each index. Text is
	 * compared only where the source text is non-empty, so a source item with empty text matches
	 * any target text.
	 */
	public boolean equalList(List<SafeBoxEditInfo> sourceList,
			List<SafeBoxEditInfo> targetList) {

		if (sourceList.size() != targetList.size()) {
			return false;
		}

		for (int i = 0; i < sourceList.size(); i++) {
			if (sourceList.get(i).getFileId() != targetList.get(i).getFileId()) {
				return false;
			}
			String canEditString =sourceList.get(i).getInputStr();
			if(!TextUtils.isEmpty(canEditString)){
				if (!canEditString.equals(targetList.get(i).getInputStr())) {
					return false;
				}
			}

			
		}

		return true;
	}

	private void initData() {
		Intent intent = getIntent();
		// Unchecked cast of the serialized item list; a missing extra leaves it null, which means
		// a new entry.
		collectionObjectList = (List<CollectionObject>) intent
				.getSerializableExtra("safe_box_edit_data");
		waterId = intent.getIntExtra("safe_box_edit_id", -1);
		editUpdate = intent.getBooleanExtra("safe_box_edit_update", false);

		richTextEditor.setInsertText(editUpdate);
		// A new entry skips the decrypt cover entirely and returns before the snapshot and click
		// listener are set up.
		if (collectionObjectList == null) {
			richTextEditor.setVisibility(View.VISIBLE);
			tvLoading.setVisibility(View.GONE);
			ivCover.setVisibility(View.GONE);
			ivOriginal.setVisibility(View.GONE);
			mQrLineView.setVisibility(View.GONE);
			return;
		} else {
			for (int i = 0; i < collectionObjectList.size(); i++) {
				CollectionObject collect = collectionObjectList.get(i);
				// An absolute http or https thumbnail is used as is. A relative one gets the
				// server host prefixed and "/1280x1280" appended; for example, "/t/a" becomes host
				// + "/t/a/1280x1280". Without a thumbnail, the item's url is used, or null.
				if ("image".equals(collect.getMessage_type())) {
					if (collect.getThumbnail_url() != null
							&& !"".equals(collect.getThumbnail_url())) {

						String imageurl;
						if (collect.getThumbnail_url().startsWith("http://")
								|| collect.getThumbnail_url().startsWith(
										"https://")) {
							imageurl = collect.getThumbnail_url();
						} else {
							imageurl = MXKit.getInstance().getKitConfiguration()
									.getServerHost()
									+ collect.getThumbnail_url() + "/1280x1280";
						}
						insertBitmap(collect, imageurl, editUpdate);
					} else {
						if (collect.getUrl() != null) {
							insertBitmap(collect, collect.getUrl(), editUpdate);
						} else {
							insertBitmap(collect, null, editUpdate);
						}
					}

				} else if ("video".equals(collect.getMessage_type())) {
					if (collect.getThumbnail_url() != null
							&& !"".equals(collect.getThumbnail_url())) {

						String videourl;
						if (collect.getThumbnail_url().startsWith("http://")
								|| collect.getThumbnail_url().startsWith(
										"https://")) {
							videourl = collect.getThumbnail_url();
						} else {
							videourl = MXKit.getInstance().getKitConfiguration()
									.getServerHost()
									+ collect.getThumbnail_url() + "/1280x1280";
						}
						insertVideoBitmap(collect, videourl, editUpdate);
					} else {
						if (collect.getUrl() != null) {
							insertVideoBitmap(collect, collect.getUrl(),
									editUpdate);
						} else {
							insertVideoBitmap(collect, null, editUpdate);
						}
					}
				} else if ("text_message".equals(collect.getMessage_type())) {
					insertTextBitmap(collect);
				} else if ("file".equals(collect.getMessage_type())) {
					insertFileBitmap(collect, null, editUpdate);
				}
			}
		}

		// Taken after every insert, so the dirty check compares against exactly the loaded
		// content.
		safeBoxEditInfoListBeforeEdit = richTextEditor.buildEditData();
		// Only an edited entry plays the decrypt reveal; the timer it starts drives mHandler.
		if (editUpdate) {
			loadAnim();
		}

		initRichTextClickListener();

	}
	
	/**
	 * The editor reports clicks with a FileType, where UNKNOWN stands for a generic file.
	 */
	private void initRichTextClickListener(){
		richTextEditor.setOnRichTextClickListener(new RichTextEditor.OnRichTextClickListener() {
			@Override
			public void onRichClick(CollectionObject collect, FileType type) {
				if (type.equals(FileType.UNKNOWN)) {
					// 文件
					showFile(collect);

				} else if (type.equals(FileType.VIDEO)) {
					// 视频
					showVideo(collect);
				} else if (type.equals(FileType.IMAGE)) {
					// 图片
					showImageDetail(collect);
				} 
				
			}
		});

	}
	
	
	/**
	 * OK discards the edits and closes the activity; Cancel only dismisses the dialog.
	 */
	private void showNotSaveEditConfirmDialog() {
		MXDialog.Builder builder = new MXDialog.Builder(this);
		builder.setMessage(R.string.mx_whether_to_abandon_modification);
		builder.setPositiveButton(R.string.mx_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
		builder.setNegativeButton(R.string.mx_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	
	
	/**
	 * Downloads the image through DownloaderManager and, once it finishes, opens
	 * ImageDetailsActivity with that single image. The URL is the server host plus the item's
	 * download_url, or else the strongbox endpoint with the file id.
	 */
	private void showImageDetail(CollectionObject co) {
		String server_url = MXKit.getInstance().getKitConfiguration().getServerHost();
		String imageUrl = MXKit.getInstance().getKitConfiguration().getImageEnginePath();
		String download_url;
		if (!TextUtils.isEmpty(co.getDownload_url())) {
			download_url = server_url + co.getDownload_url();
		} else {
			download_url = server_url + "/api/v2/strongbox/downloadfile?boxfileid=" + Integer.valueOf(co.getFile_id());
		}
		DownloaderManager instance = DownloaderManager.getInstance(this);
		instance.startDownload(download_url, co.getFile_name(), imageUrl, false, new DownloadTaskListener() {
			@Override
			public void finishDownload(DownloadTask downloadTask) {
				String thumbnailUrl;
				String normalUrl;
				// Without a thumbnail, the downloaded local file serves as both thumbnail and
				// normal image. Otherwise the thumbnail and its 1280x1280 variant are used.
				if (TextUtils.isEmpty(co.getThumbnail_url())) {
					thumbnailUrl = "file://" + downloadTask.getFilePO().getLocal_file_path();
					normalUrl = thumbnailUrl;
				} else {
					thumbnailUrl = co.getThumbnail_url();
					normalUrl = co.getThumbnail_url() + "/1280x1280";
				}
				Intent intent = new Intent(SafetyDepositBoxEditActivity.this, ImageDetailsActivity.class);
				ArrayList<ImageUrl> imageUrls = new ArrayList<ImageUrl>();
				ImageUrl imageUrl = new ImageUrl();
				String orignalUrl = downloadTask.getFilePO().getDownload_url();
				imageUrl.setThumbnailUrl(thumbnailUrl);
				if (normalUrl != null && !"".equals(normalUrl)) {
					imageUrl.setNormalUrl(normalUrl);
					// The original URL falls back to the normal URL when the finished download
					// reports none.
					if (orignalUrl != null && !"".equals(orignalUrl)) {
						imageUrl.setOrignalUrl(orignalUrl);
					} else {
						imageUrl.setOrignalUrl(normalUrl);
					}

				} else {
					imageUrl.setNormalUrl(thumbnailUrl);
					imageUrl.setOrignalUrl(thumbnailUrl);
				}
				imageUrls.add(imageUrl);
				intent.putExtra("image_position", 0);
				intent.putExtra("image_urls", imageUrls);
				intent.putExtra("activity_start_anim", MXConstants.MXActivityStartAnim.ACTIVITY_START_ALPHA);
				startActivity(intent);
			}

			@Override
			public void preDownload(DownloadTask downloadTask) {
			}

			@Override
			public void updateProcess(DownloadTask downloadTask) {
			}

			@Override
			public void errorDownload(DownloadTask downloadTask, MXError error) {
				WBSysUtils.toast(SafetyDepositBoxEditActivity.this, error.getMessage(), Toast.LENGTH_SHORT);
			}

			@Override
			public void cancelDownload(DownloadTask downloadTask) {
			}
		});
	}
	
	/**
	 * Builds the download URL the same way as showImageDetail and opens the preview activity,
	 * which receives that URL to play the video.
	 */
	private void showVideo(CollectionObject co) {
		String server_url = MXKit.getInstance().getKitConfiguration().getServerHost();
		String download_url;
		if (!TextUtils.isEmpty(co.getDownload_url())) {
			download_url = server_url + co.getDownload_url();
		} else {
			download_url = server_url + "/api/v2/strongbox/downloadfile?boxfileid=" + Integer.valueOf(co.getFile_id());
		}

		Intent intent = new Intent(this, ConversationMessageRecordPreviewActivity.class);
		String fileName = co.getFile_name();
		String suffixName = fileName.substring(fileName.lastIndexOf("."), fileName.length());
		intent.putExtra("fileName", co.getFile_id() + suffixName);
		// The later putExtra on the same key replaces the earlier one, so the preview receives the
		// file id plus ".mp4".
		intent.putExtra("fileName", co.getFile_id() + ".mp4");
		intent.putExtra("is_preview", false);
		intent.putExtra("message_id", co.getMessage_id());
		intent.putExtra("video_donwload_url", download_url);
		intent.putExtra("video_length", (double) co.getFile_size());
		startActivity(intent);
	}
	
	/**
	 * The scan line slides upward by 2.4 times its own height over 2000 ms at a constant speed.
	 * When the animation starts, a 10 ms timer posts message 99 until the cover level reaches 0.
	 */
	private void loadAnim() {
		TranslateAnimation translateAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, -2.4f);
		translateAnimation.setDuration(2000);
		translateAnimation.setInterpolator(new LinearInterpolator());
		mQrLineView.setAnimation(translateAnimation);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				countDownTimer = new CountDownTimer(Integer.MAX_VALUE,
						10) {
					@Override
					public void onTick(long millisUntilFinished) {
						// Reaching level 0 only hides the text and original image; the timer
						// itself keeps ticking until onDestroy cancels it.
						if (imageDrawable.getLevel() <= 0) {
							onFinish();
						} else {
							mHandler.sendEmptyMessage(99);
						}
					}

					@Override
					public void onFinish() {
						tvLoading.setVisibility(View.GONE);
						ivOriginal.setVisibility(View.GONE);
					}
				};
				countDownTimer.start();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The line is cleared and hidden after one pass.
				mQrLineView.clearAnimation();
				mQrLineView.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Resolves a URL for the file in order: the item's own download_url, a local copy under the
	 * download root named by file name, or the strongbox endpoint. The result is written back into
	 * the item.
	 */
	private void showFile(CollectionObject co) {
		String server_url = MXKit.getInstance().getKitConfiguration()
				.getServerHost();
		String download_url = null;
		if (!TextUtils.isEmpty(co.getDownload_url())) {
			download_url = co.getDownload_url();
		} else {
			String localFilePath = MXKit.getInstance().getKitConfiguration()
					.getDownloadFileRoot() + co.getFile_name();
			File file = new File(localFilePath);
			if (file.exists()) {
				download_url = "file://" + file.getAbsolutePath();
			} else {
				download_url = server_url
						+ "/api/v2/strongbox/downloadfile?boxfileid="
						+ Integer.valueOf(co.getFile_id());
			}
		}
		co.setDownload_url(download_url);
		boolean downloadEnabled = MXUIEngine.getInstance().getChatManager()
				.isFileDownloadEnabled();
		// With downloads enabled and an OWA URL, a popup menu is shown; this needs a current user.
		// With only an OWA URL, the web preview opens at the server host plus that URL.
		if (downloadEnabled &&  !TextUtils.isEmpty(co.getOwa_url())) {

			UserAccount user = MXCacheManager.getInstance().getCurrentUser();
			if (user == null) {
				return;
			}
			CollectionsFileClickPopMenu collectionsFileClickPopMenu = new CollectionsFileClickPopMenu(
					this, co, user.getCurrentIdentity().getId(), 6,
					getSupportOperateType(co));
			if (!collectionsFileClickPopMenu.isShowing()) {
				collectionsFileClickPopMenu.showAtLocation(richTextEditor,
						Gravity.BOTTOM, 0,
						WBSysUtils.getSoftButtonsBarSizePort(this));
			}
		} else if (!TextUtils.isEmpty(co.getOwa_url())) {

			MXWebActivity.loadUrl(SafetyDepositBoxEditActivity.this, MXKit
					.getInstance().getKitConfiguration().getServerHost()
					+ co.getOwa_url());
		} else if (downloadEnabled ){
			FileViewTool fileViewTool = new FileViewTool(this);
			if (!co.getDownload_url().startsWith("file://")) {
				FilePO filePO = new FilePO();
				filePO.setName(co.getFile_name());
				// created_at must be a numeric millisecond string here, since Long.parseLong
				// throws on anything else.
				filePO.setCreated_at(SystemDateUtils.dateLongToiso8601(Long
						.parseLong(co.getCreated_at())));
				filePO.setDownload_url(co.getDownload_url());
				filePO.setThumbnail_url(co.getThumbnail_url());
				filePO.setSize(co.getFile_size());
				filePO.setContent_type(co.getContent_type());
				filePO.setCreator_id(co.getSender_id());
				WBSysUtils.downloadFile(SafetyDepositBoxEditActivity.this,
						filePO, true);
			} else {
				// The scheme is removed to give FileViewTool a plain filesystem path.
				download_url = download_url.replaceFirst("file://", "");
				fileViewTool.show(download_url, co.getContent_type(), this);
			}
		}
		else{
			WBSysUtils.toast(SafetyDepositBoxEditActivity.this,
					R.string.mx_error_file_download_forbidden,
					Toast.LENGTH_SHORT);
		}
	}

	
	/**
	 * Reached only from the branch where the OWA URL is non-empty, which falls to the final else
	 * and yields 1.
	 */
	private int getSupportOperateType(CollectionObject co) {
		int supportType = 1;

		if (co.getOwa_url().equals("")) {
			supportType = 1;
		} else if (co.getOwa_url() == null) {
			supportType = 3;
		} else {
			supportType = 1;
		}
		return supportType;
	}

	private void initView() {
		ImageButton leftButton = findViewById(R.id.title_left_button);
		ImageView ivImage = findViewById(R.id.iv_safe_box_edit_image);
		ImageView ivVideo = findViewById(R.id.iv_safe_box_edit_video);
		ImageView ivFile = findViewById(R.id.iv_safe_box_edit_file);
		MXButton finishButton = findViewById(R.id.finish_edit_btn);
		loadingProgressBar = findViewById(R.id.firstloading);
		richTextEditor = findViewById(R.id.richeditor);
		tvLoading = findViewById(R.id.tv_percent);
		ivCover = findViewById(R.id.iv_cover);
		mQrLineView=(ImageView) findViewById(R.id.scan_line);
		ivOriginal = findViewById(R.id.iv_original);
		finishButton.setText(R.string.mx_save);
		finishButton.setVisibility(View.VISIBLE);
		finishButton.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		ivVideo.setOnClickListener(this);
		ivImage.setOnClickListener(this);
		ivFile.setOnClickListener(this);
		// The cover must be a ClipDrawable. Level 10000, the ClipDrawable maximum, shows it in
		// full until the reveal lowers it.
		imageDrawable = (ClipDrawable) ivCover.getDrawable();
		imageDrawable.setLevel(10000);
	}

	private void chooseImage() {
		GalleryActivity.startGalleryActivityForResult(this, REQUEST_CODE_IMAGE);
	}

	private void chooseVideo() {
		VideoActivity.startVideoActivityForResult(this, REQUEST_CODE_VIDEO);
	}

	private void chooseFile() {
		// Each picker returns through onActivityResult with its own request code.
		FilePickerActivity.startFilePickActivityForResult(this, true,
				REQUEST_CODE_FILE);
	}

	/**
	 * The progress bar stays visible until send or update reports back, or the upload fails.
	 */
	private void saveSafeBoxData() {
		loadingProgressBar.setVisibility(View.VISIBLE);
		List<SafeBoxEditInfo> sendList = new ArrayList<SafeBoxEditInfo>();
		// A fresh map per save, so text collected by an earlier attempt does not leak in.
		addTextConversationMessageList = new LinkedHashMap<Integer, ConversationMessage>();
		// A save tried again after a failure starts over from what the editor holds now.
		sendConversationMessageLists.clear();
		uploadFileWrapperList.clear();

		List<SafeBoxEditInfo> safeBoxEditInfoList = richTextEditor
				.buildEditData();

		// With an empty editor, the emptied message list is submitted directly.
		if (safeBoxEditInfoList != null && safeBoxEditInfoList.size() == 0) {
			if (editUpdate) {
				update();
			} else {
				send();
			}

			return;
		}
		
		// Splits the items by kind. For example, [text A, new image, text B, existing file] gives
		// the map {0: A, 2: B} and sendList [image, file].
		for (int i = 0; i < safeBoxEditInfoList.size(); i++) {
			if (safeBoxEditInfoList.get(i).getType() != null
					&& safeBoxEditInfoList.get(i).getType().equals(FileType.TEXT)) {
				createTextData(i, safeBoxEditInfoList.get(i).getInputStr());
			} else {
				sendList.add(safeBoxEditInfoList.get(i));
			}
		}

		// When only text is present, there is nothing to upload: the text is ordered and submitted
		// at once.
		if(sendList.size()>0){
			sendMultiData(sendList);
		}else{
			resetConversationListOrder();
			if (editUpdate) {
				update();
			} else {
				send();
			}
		}
		

	}

	private void createTextData(int position, String inputStr) {
		// Empty text shows a toast and drops that item, but the save goes on.
		if (inputStr.length() == 0) {
			WBSysUtils
					.toast(this, getResources().getString(
							R.string.mx_toast_message_content_needed),
							Toast.LENGTH_SHORT);
			return;
		}

		ConversationMessage conversationMessage = new ConversationMessage();

		conversationMessage.setMessage_type("text_message");

		if (StringUtils.isValidUrl(inputStr)) {
			conversationMessage.setBody_text(inputStr);
		} else {
			conversationMessage.setBody_text(inputStr);
		}

		conversationMessage.setCreated_at(String.valueOf(System
				.currentTimeMillis()));
		// Without a current user, the text item is dropped silently.
		UserAccount user = MXCacheManager.getInstance().getCurrentUser();
		if (user == null) {
			return;
		}
		conversationMessage.setSender_id(user.getCurrentIdentity().getId());
		addTextConversationMessageList.put(position, conversationMessage);

	}

	/**
	 * Requires a user with a current identity, then runs the upload on the global thread pool.
	 * onComplete continues the save with the collected wrappers.
	 */
	private void startUpload(final List<UploadFileWrapper> files) {
		UserAccount user = MXCacheManager.getInstance().getCurrentUser();
		if (user == null || user.getCurrentIdentity() == null) {
			return;
		}
		ThreadPoolManager.getGlobalThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				SafetyDepositBoxService boxService = new SafetyDepositBoxService();
				boxService.uploadSafeBoxFiles(SafetyDepositBoxEditActivity.this,
						files, new HttpFileUploader.UploadCallback() {
							@Override
							public void onSingleComplete(
									UploadFileWrapper uploadFileWrapper,
									String conversation_code) {
								// Wrappers are appended in the order the uploader reports them,
								// and the response lookup later pairs them by index.
								uploadFileWrapperList.add(uploadFileWrapper);
							}

							@Override
							public void onReupload(UploadFileWrapper wrapper) {

							}

							@Override
							public void onProgress(UploadFileWrapper wrapper) {

							}

							@Override
							public void onComplete(UploadFileWrapper wrapper) {
								replaceRealFileId(uploadFileWrapperList);
							}

							@Override
							public void onFail(UploadFileWrapper wrapper,
									MXError error) {
								// The uploader stops at a failed file, so the save ends here.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// runOnUiThread is needed because this callback may arrive
										// off the main thread.
										loadingProgressBar.setVisibility(View.GONE);
										WBSysUtils.toast(SafetyDepositBoxEditActivity.this,
												getString(R.string.mx_toast_upload_fail), Toast.LENGTH_SHORT);
									}
								});
							}
						});
			}
		});
	}

	/**
	 * Joins the uploaded file ids with commas, for example ids 12 and 15 give "12,15", and asks
	 * the service for the matching box entries. On success, the messages are built from them.
	 */
	private void replaceRealFileId(final List<UploadFileWrapper> fileInfoLists) {
		StringBuilder stringBuilder = new StringBuilder();
		for (final UploadFileWrapper file : fileInfoLists) {
			String fileId2 = String.valueOf(file.getDownloadFile().getFile_id());
			if (TextUtils.isEmpty(fileId2))
				continue;
			// A comma goes only between ids, never before the first.
			if (stringBuilder.length() > 0) {
				stringBuilder.append(",");
				stringBuilder.append(fileId2);
			} else {
				stringBuilder.append(fileId2);
			}
		}
		String fileId = stringBuilder.toString();
		SafetyDepositBoxService boxService = new SafetyDepositBoxService();
		boxService.getStrongBoxFileId(fileId, new WBViewCallBack(
				SafetyDepositBoxEditActivity.this) {
			@Override
			public void success(Object data) {
				super.success(data);
				List<SafeDepositBoxInfo> response = (List<SafeDepositBoxInfo>) data;
				createSafetyDepositBoxData(fileInfoLists, response);
			}

			@Override
			public void failure(MXError error) {
				// The progress bar is hidden before the default failure handling runs.
				loadingProgressBar.setVisibility(View.GONE);
				super.failure(error);
			}
		});
	}

	/**
	 * The response entry at index i is taken to describe the upload at index i, so both lists must
	 * stay in the same order. The uploader sends the files one at a time in the editor's order, so
	 * each message goes in at its item's position among the existing ones already listed.
	 */
	private void createSafetyDepositBoxData(final List<UploadFileWrapper> fileInfoLists, List<SafeDepositBoxInfo> response) {
		for (int i = 0; i < fileInfoLists.size(); i++) {
			ConversationMessage conversationMessage = new ConversationMessage();
			// The box file id and name come from the server response; the size comes from the
			// upload result.
			conversationMessage.setFile_id(response.get(i).getBoxfileid());
			conversationMessage.setName(response.get(i).getFilename());
			conversationMessage.setSize((int) fileInfoLists.get(i).getDownloadFile().getSize());
			if (FileType.IMAGE.equals(fileInfoLists.get(i).getUploadFile().getFileType())) {
				conversationMessage.setMessage_type("image");
				conversationMessage.setDownload_url(getSafeBoxdownloadUrl(response.get(i).getBoxfileid(),
						fileInfoLists.get(i).getDownloadFile().getDownload_url()));
			} else if (FileType.VIDEO.equals(fileInfoLists.get(i).getUploadFile().getFileType())) {
				conversationMessage.setMessage_type("video");
				conversationMessage.setDownload_url(getSafeBoxdownloadUrl(response.get(i).getBoxfileid(),
						fileInfoLists.get(i).getDownloadFile().getDownload_url()));
			} else if (FileType.UNKNOWN.equals(fileInfoLists.get(i).getUploadFile().getFileType())) {
				conversationMessage.setMessage_type("file");
				String localPath = fileInfoLists.get(i).getUploadFile().getFile().getAbsolutePath();
				File file = new File(localPath);
				if (file.exists()) {
					conversationMessage.setDownload_url("file://" + localPath);
				} else {
					conversationMessage.setDownload_url(getSafeBoxdownloadUrl(response.get(i).getBoxfileid(),
							fileInfoLists.get(i).getDownloadFile().getDownload_url()));
				}
			}
			conversationMessage.setOwa_url("");
			conversationMessage.setCreated_at(String.valueOf(System.currentTimeMillis()));
			UserAccount user = MXCacheManager.getInstance().getCurrentUser();
			// Without a current user, the loop stops and nothing is submitted.
			if (user == null) {
				return;
			}
			conversationMessage.setSender_id(user.getCurrentIdentity().getId());
			conversationMessage.setUrl(fileInfoLists.get(i).getUploadFile().getFile().getAbsolutePath());
			// Example: non-text order [new image, existing file, new video] gives uploadPositions
			// [0, 2] and a list already holding [file]. The image goes in at 0, giving [image,
			// file], then the video at 2, giving [image, file, video].
			sendConversationMessageLists.add(uploadPositions.get(i), conversationMessage);
		}
		// Text is merged back in by editor index before submitting.
		resetConversationListOrder();
		if (editUpdate) {
			update();
		} else {
			send();
		}
	}
	
	/**
	 * A new entry gets the relative strongbox endpoint, for example boxfileid 42 gives
	 * "/api/v2/strongbox/downloadfile?boxfileid=42". An edited entry keeps the uploader's download
	 * URL.
	 */
	private String getSafeBoxdownloadUrl(int file_id,String download_url) {
		String getSafeBoxdownloadUrl;
		if (!editUpdate) {
			getSafeBoxdownloadUrl = "/api/v2/strongbox/downloadfile?boxfileid="
					+ file_id;
		} else {
			getSafeBoxdownloadUrl = download_url;
		}
		return getSafeBoxdownloadUrl;
	}

	/**
	 * Items with a local path are queued for upload, each with its position among the non-text
	 * items. Items without one are existing box entries: they are looked up by file id in the
	 * intent list and re-sent with their stored URLs and thumbnails.
	 */
	private void sendMultiData(List<SafeBoxEditInfo> sendList) {
		List<UploadFileWrapper> files = new ArrayList<UploadFileWrapper>();
		collectNewLists=new ArrayList<CollectionObject>();
		uploadPositions = new ArrayList<Integer>();
		for (SafeBoxEditInfo safeBoxEditInfo:sendList) {
			if(!safeBoxEditInfo.getType().equals(FileType.TEXT)){
				String imagePath=safeBoxEditInfo.getImagePath();
				if(!TextUtils.isEmpty(imagePath)){
					File file=new File(imagePath);
					UploadFile uploadFile = new UploadFile(file.getName(), file);
					uploadFile.setFileType(safeBoxEditInfo.getType());
					UploadFileWrapper uploadFileWrapper = new UploadFileWrapper(
							uploadFile);
					// The position counts the non-text items seen so far, both queued uploads and
					// matched existing items.
					uploadPositions.add(files.size() + collectNewLists.size());
					files.add(uploadFileWrapper);
					
				}else{
					// Linear search by file id; every intent item with a matching id is added.
					for (int j = 0; j < collectionObjectList.size(); j++) {
						if(collectionObjectList.get(j).getFile_id()==safeBoxEditInfo.getFileId()){
							collectNewLists.add(collectionObjectList.get(j));
						}
					}
				
					
				}

			}
			
		}
		// Existing items go into the list right away, before any upload returns, so uploaded
		// messages are inserted around them later.
		if(collectNewLists!=null&&collectNewLists.size()>0){
			for (CollectionObject collect:collectNewLists) {
				ConversationMessage conversationMessage = new ConversationMessage();
				conversationMessage.setFile_id(collect.getFile_id());
				conversationMessage.setName(collect.getFile_name());
				conversationMessage.setSize(collect.getFile_size());
				conversationMessage.setMessage_type(collect.getMessage_type());
				conversationMessage.setDownload_url(collect.getDownload_url());
				conversationMessage.setOwa_url(collect.getOwa_url());
				if(!TextUtils.isEmpty(collect.getThumbnail_url())){
					// The preview URL is the thumbnail's 1280x1280 variant.
					conversationMessage.setOpen_preview_url(collect.getThumbnail_url() + "/1280x1280");
				}
				conversationMessage.setCreated_at(String.valueOf(System.currentTimeMillis()));
				UserAccount user = MXCacheManager.getInstance().getCurrentUser();
				// Without a current user, the save ends here without submitting.
				if (user == null) {
					return;
				}
				conversationMessage.setSender_id(user.getCurrentIdentity().getId());
				sendConversationMessageLists.add(conversationMessage);
			}
		}
		// 编辑模式下没有需要上传的文件时直接提交
		if (files.size() == 0 && editUpdate) {
			resetConversationListOrder();
			update();
		} else {
			// Otherwise the upload runs, and submission continues from replaceRealFileId.
			startUpload(files);
		}
	}
	
	/**
	 * Pads the list with one placeholder (id -1) per text, so every add at a text's editor index
	 * stays in bounds. Example: [image, file] with {0: A, 2: B} becomes [A, image, B, file] once
	 * the placeholders are removed.
	 */
	private void resetConversationListOrder() {
		if (addTextConversationMessageList.size() > 0) {
			for (int i = 0; i < addTextConversationMessageList.size(); i++) {
				ConversationMessage conversationMessage = new ConversationMessage();
				conversationMessage.setId(-1);
				sendConversationMessageLists.add(conversationMessage);
			}
		}
		// Any exception is logged and swallowed, leaving the list in whatever order it had
		// reached.
		try {
			Iterator<Map.Entry<Integer, ConversationMessage>> it = addTextConversationMessageList
					.entrySet().iterator();
			while (it.hasNext()) { // 保证了文字消息的顺序准确性
				Map.Entry<Integer, ConversationMessage> entry = it.next();
				int index = entry.getKey();
				ConversationMessage conversationMessage = entry.getValue();
				if (sendConversationMessageLists != null
						&& sendConversationMessageLists.size() > 0) {
					sendConversationMessageLists.add(index,
							conversationMessage);
				} else {
					if (sendConversationMessageLists == null) {
						sendConversationMessageLists = new ArrayList<ConversationMessage>();
					}
					sendConversationMessageLists
							.add(conversationMessage);
				}
			}
			Iterator<ConversationMessage> iterator = sendConversationMessageLists
					.iterator();
			while (iterator.hasNext()) {
				ConversationMessage conversationMessage = iterator.next();
				// Every message with id -1 is removed, so real messages must not carry that id.
				if (conversationMessage.getId() == -1) {
					iterator.remove();
				}
			}
		} catch (Exception e) {
			MXLog.log("mxdebug",
					"[SafetyDepositBoxEditActivity] reset conversationList order found a exception");
		}
	}

	/**
	 * Encrypts the ordered messages into one payload and creates a new box entry. On success, the
	 * activity closes with RESULT_OK.
	 */
	private void send() {
		String message = ConversationMessageHelper.getInstance()
				.constructEncryptedConversationMessage(this, sendConversationMessageLists);
		SafetyDepositBoxService boxService = new SafetyDepositBoxService();
		boxService.createStrongBoxData(message, new WBViewCallBack(this) {

			@Override
			public void success(Object data) {
				super.success(data);
				loadingProgressBar.setVisibility(View.GONE);
				editFinish();
			}

			@Override
			public void failure(MXError error) {
				loadingProgressBar.setVisibility(View.GONE);
				super.failure(error);
			}
		});
	}

	/**
	 * Same as send, except the payload replaces the entry identified by waterId.
	 */
	private void update() {
		String message = ConversationMessageHelper.getInstance()
				.constructEncryptedConversationMessage(this, sendConversationMessageLists);
		SafetyDepositBoxService boxService = new SafetyDepositBoxService();
		boxService.updateStrongBoxData(message, waterId,
				new WBViewCallBack(this) {
					@Override
					public void success(Object data) {
						super.success(data);
						loadingProgressBar.setVisibility(View.GONE);
						editFinish();
					}

					@Override
					public void failure(MXError error) {
						loadingProgressBar.setVisibility(View.GONE);
						super.failure(error);
					}
				});
	}

	private void editFinish() {
		// The saved toast appears only when at least one message was submitted.
		if (sendConversationMessageLists != null
				&& sendConversationMessageLists.size() > 0) {
			WBSysUtils.toast(SafetyDepositBoxEditActivity.this,
					getString(R.string.mx_safety_deposit_box_save),
					Toast.LENGTH_LONG);
		}
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed pickers are ignored.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == REQUEST_CODE_IMAGE) {
			String[] mBucketList = data.getStringArrayExtra("all_path");
			// 是否是原图
			final boolean IS_ORIGN_IMAGE_ENABLE = data.getBooleanExtra(
					"IS_ORIGN_IMAGE_ENABLE", false);
			// The "all_path" array must be present whenever the picker returns OK.
			for (String path : mBucketList) {
				if (!IS_ORIGN_IMAGE_ENABLE) {
					// Unless the original image was requested, the path is replaced by the path of
					// a smaller copy prepared by WBSysUtils.
					path = WBSysUtils.prepareSmallBitmap(path, 0 , 0);
				}
				if (null != path) {
					String localFileName = new File(path).getName();
					// An oversized image gets a toast showing the upload limit and is skipped.
					if (WBSysUtils.checkAttachementSize(
							SafetyDepositBoxEditActivity.this, path) != 0) {
						int max_file_size = WBSysUtils.uploadFileMaxSize();
						String tooBigAttachMentMsg = String
								.format(getResources().getString(
										R.string.mx_attachement_oversize),
										max_file_size);
						WBSysUtils.toast(SafetyDepositBoxEditActivity.this,
								tooBigAttachMentMsg, Toast.LENGTH_SHORT, true);
						continue;
					}
				}
				insertBitmap(null, path, editUpdate);
			}
		} else if (requestCode == REQUEST_CODE_VIDEO) {
			String[] mBucketList = data.getStringArrayExtra("all_path");
			for (String path : mBucketList) {
				// Entries whose video path cannot be resolved are skipped.
				String videoFileName = FileUtils.getVideoFilePath(this, path);
				if (!TextUtils.isEmpty(videoFileName)) {
					insertVideoBitmap(null, videoFileName, editUpdate);
				}
			}

		} else if (requestCode == REQUEST_CODE_FILE) {
			FilePickerParcelObject mFilePickerParcelObject = data
					.getParcelableExtra(FilePickerParcelObject.class
							.getCanonicalName());
			handlePickerFiles(mFilePickerParcelObject);
		}

	}
	
	/**
	 * image, video and filePaths are parallel, indexed by the same i. Images and videos are
	 * inserted into the editor as files.
	 */
	private void handlePickerFiles(FilePickerParcelObject mFilePickerParcelObject) {
		if (mFilePickerParcelObject != null && mFilePickerParcelObject.count > 0) {
			boolean[] IMAGES = mFilePickerParcelObject.image;
			boolean[] videos = mFilePickerParcelObject.video;
			List<String> files = mFilePickerParcelObject.filePaths;
			for (int i = 0; i < files.size(); i++) {
				if (IMAGES[i]) {
					String selectImagePath = files.get(i);
					if (selectImagePath != null) {
						if (WBSysUtils.checkAttachementSize(SafetyDepositBoxEditActivity.this, selectImagePath) != 0) {
							int max_file_size = WBSysUtils.uploadFileMaxSize();
							String tooBigAttachMentMsg = String.format(
									getResources().getString(R.string.mx_attachement_oversize), max_file_size);
							WBSysUtils.toast(SafetyDepositBoxEditActivity.this, tooBigAttachMentMsg, Toast.LENGTH_SHORT,
									true);
						} else {
							insertFileBitmap(null, selectImagePath, editUpdate);
						}
					}
				} else if (videos[i]) {
					String videoPath = files.get(i);
					Bitmap bitmap = null;
					if (videoPath != null && !"".equals(videoPath)) {
						if (WBSysUtils.checkAttachementSize(SafetyDepositBoxEditActivity.this, videoPath) != 0) {
							int max_file_size = WBSysUtils.uploadFileMaxSize();
							String tooBigAttachMentMsg = String.format(
									getResources().getString(R.string.mx_attachement_oversize), max_file_size);
							WBSysUtils.toast(SafetyDepositBoxEditActivity.this, tooBigAttachMentMsg, Toast.LENGTH_SHORT,
									true);
							continue;
						} else {
							// The thumbnail serves only as a readability check;
							// createVideoThumbnail returns null when the video cannot be decoded.
							bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, Images.Thumbnails.MINI_KIND);
						}
					}

					if (bitmap == null) {
						WBSysUtils.toast(SafetyDepositBoxEditActivity.this,
								SafetyDepositBoxEditActivity.this
										.getString(R.string.mx_toast_video_read_fail_can_not_send),
								Toast.LENGTH_SHORT);
					} else {
						insertFileBitmap(null, videoPath, editUpdate);
					}
				} else {
					String selectFilePath = files.get(i);
					// Other files are rejected only when the size check returns a positive value.
					if (WBSysUtils.checkAttachementSize(SafetyDepositBoxEditActivity.this, selectFilePath) > 0) {
						int max_file_size = WBSysUtils.uploadFileMaxSize();
						String tooBigAttachMentMsg = String.format(
								getResources().getString(R.string.mx_attachement_oversize), max_file_size);
						WBSysUtils.toast(SafetyDepositBoxEditActivity.this, tooBigAttachMentMsg, Toast.LENGTH_SHORT,
								true);
					} else {
						CollectionObject co = new CollectionObject();
						co.setDownload_url(selectFilePath);
						insertFileBitmap(null, selectFilePath, editUpdate);
					}
				}
			}
		}
	}
	
	private void insertTextBitmap(CollectionObject collect) {
		richTextEditor.insertText(collect);
	}

	/**
	 * Callers pass a null item with a local path for picked content, and the intent's item for
	 * loaded content.
	 */
	private void insertBitmap(CollectionObject co, String imagePath, boolean editUpdate) {
		richTextEditor.insertImage(co, imagePath, editUpdate);
	}

	private void insertVideoBitmap(CollectionObject co, String videoFilePath, boolean editUpdate) {
		richTextEditor.insertVideo(co, videoFilePath,editUpdate);
	}
	
	private void insertFileBitmap(CollectionObject co, String filePath, boolean editUpdate) {
		richTextEditor.insertFile(co, filePath,editUpdate);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Mirrors the title back button, and the key is always consumed so the activity never
		// closes without this check.
		case KeyEvent.KEYCODE_BACK:
			if (!editUpdate) {
				List<SafeBoxEditInfo> safeBoxEditInfoList = richTextEditor
						.buildEditData();
				if (safeBoxEditInfoList != null && safeBoxEditInfoList.size() > 0) {
					showNotSaveEditConfirmDialog();
				} else {
					finish();
				}

			} else {
				List<SafeBoxEditInfo> safeBoxEditInfoList = richTextEditor
						.buildEditData();
				if (equalList(safeBoxEditInfoListBeforeEdit, safeBoxEditInfoList)) {
					finish();
				} else {
					showNotSaveEditConfirmDialog();
				}
			}
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the reveal timer, which would otherwise keep posting to mHandler after the
		// activity is gone.
		if(countDownTimer!=null){
			countDownTimer.cancel();
		}
	}


}
