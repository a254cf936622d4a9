/*
 * Plays a chat video full screen, and fetches it first when no local copy exists. onCreate
 * resolves the file from intent extras, either as a name in the conversation video temp directory
 * or as an explicit path. It then plays the file at once, or hands a download job to
 * DownloaderManager while a thumbnail and a spinning indicator are shown. When the download
 * completes and message and conversation IDs were passed, the message's local path is stored and
 * the message is marked read; playback then starts. Lifecycle callbacks pause and resume playback
 * at the remembered position, and a long press offers saving to the camera folder or opening the
 * cloud drive.
 */
package com.welbefen.kit.internal.im;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.cache.ConversationMessageCache;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.internal.core.downloader.DownloaderListener;
import com.welbefen.kit.internal.core.downloader.DownloaderManager;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.im.util.ConversationCacheUtil;
import com.welbefen.kit.internal.im.util.ScreenOrientationUtil;
import com.welbefen.kit.internal.im.view.CustomVideoView;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;
import com.welbefen.kit.ui.chat.internal.ChatController;
import com.welbefen.kit.ui.chat.internal.MessageReadMarker;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.ui.widget.MXVariableTextView;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConversationMessageRecordPreviewActivity extends BaseActivity
		implements View.OnTouchListener {

	private CustomVideoView surface_camera  = null;
	private ImageButton mBtnCancel;
	private MXVariableTextView tv_mx_video_recoder_preview_title;
	private ImageView replayButton;
	private LinearLayout download_mask = null;
	private ImageView downloading = null;
	private String fileName = null; 
	private File previewFile = null;	
	private String downloadURL = null;
	/**
	 * -999 is the "extra absent" sentinel for this field and conversationID; completed() updates
	 * local message state only when both differ from it.
	 */
	private int messageID =-999;
	private int conversationID = -999;
	private int mFileId;
	/**
	 * When this is false, or a download or cancelable mode is active, handleBackEvent cancels an
	 * unfinished download instead of just finishing.
	 */
	private boolean isPreview = true;
	private boolean isNeedDownload = false;
	private boolean isFinishDownload = false;
	private boolean isAlreadySaved = false;
	private boolean isNeedUpdateLocal = true;
	private boolean cancelable = false;
	private int attachmentIndex = -1;
	private DownloaderManager dlManager;
	/**
	 * Only sendVideo changes this, setting it to RESULT_OK.
	 */
	private int resultCode = 0;
	/**
	 * Gates the album save: cleared by checkStoreFile for already-saved or cancelable videos, and
	 * by a failed download.
	 */
	private boolean isSaveEnable = true;
	/**
	 * Read from the "video_length" extra and truncated to long as the size handed to the
	 * downloader.
	 */
	private double videoSize;
	private ConversationMessage message;
	private ScreenOrientationUtil instance;
    /**
     * Playback position stored in onPause and restored in onResume; it stays 0 until the first
     * pause, and the completion listener also seeks back to it.
     */
    private int mCurrentPlay = 0;
	private String thumbnail_url;
	private String title;
	private boolean isSecretConversation;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Init view stuff
		setContentView(R.layout.mx_video_recorder_preview);		
		// Every extra has a default, so a missing key never throws; the file ID defaults to 0 and
		// is only used by the cloud-drive option.
		mFileId = getIntent().getIntExtra("fileId", 0);
		fileName = getIntent().getStringExtra("fileName");
		isPreview = getIntent().getBooleanExtra("is_preview", true);
		isAlreadySaved = getIntent().getBooleanExtra("is_already_saved", false);
		isNeedUpdateLocal = getIntent().getBooleanExtra("is_need_update", true);
		cancelable = getIntent().getBooleanExtra("INTENT_KEY_CANCELABLE", false);
		attachmentIndex = getIntent().getIntExtra("INTENT_KEY_FILE_INDEX", -1);
		String orignalFilePath = getIntent().getStringExtra("previewFilePath");
		videoSize =getIntent().getDoubleExtra("video_length", 0);
		thumbnail_url =getIntent().getStringExtra("thumbnail_url");
		title = getIntent().getStringExtra("preview_title");
		isSecretConversation = getIntent().getBooleanExtra("is_secret_conversation",false);
		// A file name takes precedence over an explicit path; the name resolves inside the same
		// directory that initDownload hands to the downloader, with the same file name.
		if(fileName != null && !"".equals(fileName)){
			previewFile = new File(ConversationCacheUtil.getConversationVideoTemp() + File.separator + fileName);
		}else if(orignalFilePath!=null&&!"".equals(orignalFilePath)){
			previewFile = new File(orignalFilePath);
		}else{
			// With neither a name nor a path there is nothing to show, and the return keeps
			// initView from running against a null file.
			finish();
			return;
		}	
		// previewFile is always set here, so the existence check alone decides whether a download
		// is needed.
		if(previewFile != null && previewFile.exists()){
			isNeedDownload = false;
		}else{
			isNeedDownload = true;
		}	
		dlManager = DownloaderManager.getInstance(this);
		// initView assigns surface_camera and may start the download, so it must run before the
		// touch listener is set and before playback.
		initView();
		instance = ScreenOrientationUtil.getInstance();
		surface_camera.setOnTouchListener(this);
		// When a download is needed, playback is started later by the downloader's completed()
		// callback instead.
		if(!isNeedDownload){
			initPlay(previewFile);
		}
	}
	
	private void initView() {
		surface_camera = (CustomVideoView) findViewById(R.id.surface_camera);
		download_mask = (LinearLayout) findViewById(R.id.download_mask);
		downloading = (ImageView) findViewById(R.id.downloading);	
		mBtnCancel = (ImageButton) findViewById(R.id.btn_mx_video_recoder_preview_cancel);	
		tv_mx_video_recoder_preview_title = (MXVariableTextView) findViewById(R.id.tv_mx_video_recoder_preview_title);
		if(!TextUtils.isEmpty(title)){
			tv_mx_video_recoder_preview_title.setText(title);
		}
		replayButton = (ImageView)findViewById(R.id.mx_record_preview_replay);
		replayButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				replayButton.setVisibility(View.GONE);
				surface_camera.start();
			}	
		});
		surface_camera.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {	
			@Override
			public void onCompletion(MediaPlayer mp) {
				// After playback ends, the replay button is shown and the video seeks to the last
				// paused position (0 if never paused); handleBackEvent(false) cancels an
				// unfinished download without closing the screen.
				replayButton.setVisibility(View.VISIBLE);
				surface_camera.seekTo(mCurrentPlay);
				handleBackEvent(false);
			}
		});	
		mBtnCancel.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Runs before initDownload, so a later download error can still turn saving off.
		checkStoreFile();
		if(isNeedDownload){
			// Download extras are read only when a download is needed; otherwise downloadURL stays
			// null, which handleBackEvent treats as nothing to cancel.
			downloadURL = getIntent().getStringExtra("video_donwload_url");
			messageID =getIntent().getIntExtra("message_id", -999);
			conversationID = getIntent().getIntExtra("conversation_id", -999);
			initDownload();
		}	
	}
	
	private void initDownload() {
		download_mask.setVisibility(View.VISIBLE);
		if(!TextUtils.isEmpty(thumbnail_url)){
			String url=null;
			if(!thumbnail_url.startsWith("file://")&&thumbnail_url.startsWith("/")){
				url=MXKit.getInstance().getKitConfiguration()
						.getServerHost()+ thumbnail_url;
			}else{
				url=thumbnail_url;
			}
			ImageLoader.getInstance().
            loadImageAsync(this, url, BitmapDrawable.class).
            subscribe(new Consumer<BitmapDrawable>() {
				@Override
				public void accept(BitmapDrawable drawable) throws Exception {
					int bmpWidth = drawable.getBitmap().getWidth();
					int bmpHeight = drawable.getBitmap().getHeight();	
					DisplayMetrics dm = getResources().getDisplayMetrics();						
					int h_pixels = dm.heightPixels;
					int w_pixels = dm.widthPixels;
					// Scales the thumbnail to full screen width while keeping its aspect ratio: on
					// a 1080-pixel-wide screen, a 480x640 bitmap gives 1080*640/480 = 1440 pixels
					// high. Multiplying before dividing keeps integer precision.
					int desHeight = w_pixels * bmpHeight / bmpWidth;
					FrameLayout.LayoutParams para = new FrameLayout.LayoutParams(w_pixels, desHeight);
					para.gravity = Gravity.CENTER;
					para.setMargins(0, WindowUtils.dip2px(
							ConversationMessageRecordPreviewActivity.this, 25), 0, 0);
					download_mask.setLayoutParams(para);
					download_mask.setBackgroundDrawable(drawable);
				}
            }, new Consumer<Throwable>() {
				@Override
				public void accept(Throwable e) throws Exception {
				}
            });
		}		

		Animation rotateAnim = AnimationUtils.loadAnimation(this,
				R.anim.mx_loading);
		downloading.startAnimation(rotateAnim);
		FilePO source = new FilePO();
		source.setDownload_url(downloadURL);
		source.setName(fileName);
		source.setSize((long)videoSize);
		// The callbacks drive the mask, spinner and save flag; only completed() starts playback.
		source.setListener(new DownloaderListener() {
			@Override
			public void start() {
				WBSysUtils.toast(ConversationMessageRecordPreviewActivity.this,
									ConversationMessageRecordPreviewActivity.this
											.getString(R.string.mx_toast_video_loading),
									Toast.LENGTH_SHORT);
			}

			@Override
			public void progress(long receive, long total) {

			}

			@Override
			public void error(String message) {
				// On failure the spinner stops, the mask hides and album saving is disabled, so a
				// partial file is never copied.
				downloading.clearAnimation();
				download_mask.setVisibility(View.GONE);
				isSaveEnable = false;
				WBSysUtils.toast(
						ConversationMessageRecordPreviewActivity.this,
						getResources().getString(
								R.string.mx_toast_load_data_fail),
						Toast.LENGTH_SHORT);
			}

			@Override
			public void completed() {
				isFinishDownload = true;
				// The returned thumbnail bitmap is discarded.
				ThumbnailUtils.createVideoThumbnail(previewFile.getAbsolutePath(),
						MediaStore.Images.Thumbnails.MINI_KIND);
				// Local message state is updated only when asked to and when both IDs arrived; an
				// uncached message is rebuilt from its ID so the path can still be written.
				if(isNeedUpdateLocal && messageID != -999 && conversationID != -999){
					 message = ConversationMessageCache.getInstance().getConversationMessageByID(conversationID, messageID);
					if(message != null){
						message.setPreview_url(previewFile.getAbsolutePath());
					}else{
						message = new ConversationMessage();
						message.setMessage_id(messageID);
						message.setPreview_url(previewFile.getAbsolutePath());
					}
					UserAccount currentUser = MXCacheManager
							.getInstance().getCurrentUser();
					// Without a current user or identity, the method returns before the spinner is
					// cleared and before playback starts.
					if(currentUser == null){
						return;
					}
					if(currentUser.getCurrentIdentity() == null){
						return;
					}				
					Conversation conversation = ChatController
							.getInstance().getConversationByID(ConversationMessageRecordPreviewActivity.this,
									conversationID,currentUser.getCurrentIdentity().getId());
					// In a secret chat, when local deletion of secret messages is not enabled, the
					// message goes through destroySyncAfterMarkRead keyed by its file ID;
					// otherwise it is marked read normally. The last flag is true when the
					// conversation has a positive ocu ID.
					if(conversation.isSecretChat() && MXUIEngine.getInstance().getChatManager().isNotDelSecretMsgByLocal()){
						MessageReadMarker.getInstance().destroySyncAfterMarkRead(ConversationMessageRecordPreviewActivity.this, message,
								String.valueOf(message.getFile_id()),
								conversation.isMultiUser(),
								message.isSecretChat(),conversation.getOcu_id()>0);
					}else{
						MessageReadMarker.getInstance().markRead(ConversationMessageRecordPreviewActivity.this, message,
								conversation.isMultiUser(),
								message.isSecretChat(),conversation.getOcu_id()>0);
					}
					// Persists the new preview_url so later views find the local file.
					DBStoreHelper.getInstance(ConversationMessageRecordPreviewActivity.this)
						.updateAttachMessageLocation(message);
				}
				downloading.clearAnimation();
				// The mask hides 500 ms later on the main looper, while playback starts right away
				// underneath it.
				Handler handler=new Handler(getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						download_mask.setVisibility(View.GONE);
					}
				}, 500);
				initPlay(previewFile);
			}
		});
		// The download goes through a confirmation step; cancelling it closes the screen, while
		// the positive branch needs no action here.
		dlManager.startDownloadConfirm(source,
				ConversationCacheUtil.getConversationVideoTemp() + File.separator,
				false, new DownloaderManager.DialogListener() {

					@Override
					public void cancel() {
						finish();
					}

					@Override
					public void positive() {

					}
				});
	}
	
	private void initPlay(File video) {
        // Reads width, height and rotation metadata so the view can size itself for the
        // orientation the video is actually shown in.
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(video.getAbsolutePath());

        String surface_cameraWidth = mediaMetadataRetriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String surface_cameraHeight = mediaMetadataRetriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String surface_cameraRotation = mediaMetadataRetriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

        if (!TextUtils.isEmpty(surface_cameraWidth)
                && !TextUtils.isEmpty(surface_cameraHeight)) {
            // For 90 or 270 degree rotation the dimensions are swapped: a 1920x1080 stream rotated
            // 90 is sized as 1080 wide by 1920 high. If width or height metadata is missing, no
            // size is set.
            if (!TextUtils.isEmpty(surface_cameraRotation)
                    && ("90".equals(surface_cameraRotation) || "270".equals(surface_cameraRotation))) {
                surface_camera.setRealRotation(true);
                surface_camera.setmVideoHeight(Integer.parseInt(surface_cameraWidth));
                surface_camera.setmVideoWidth(Integer.parseInt(surface_cameraHeight));
            } else {
                surface_camera.setRealRotation(false);
                surface_camera.setmVideoHeight(Integer.parseInt(surface_cameraHeight));
                surface_camera.setmVideoWidth(Integer.parseInt(surface_cameraWidth));
            }
        }
		surface_camera.setVideoPath(video.getAbsolutePath());
		surface_camera.setMediaController(new MediaController(this));
		surface_camera.start();
		surface_camera.setVideoPath(video.getAbsolutePath());
		surface_camera.setMediaController(new MediaController(this));
		surface_camera.start();
	}
		
	private void checkStoreFile() {
		// Saving is pointless for a video that is already saved and is disabled in cancelable
		// mode.
		if(isAlreadySaved || cancelable){
			isSaveEnable = false;
		}else{
			isSaveEnable = true;
		}
	}	

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back is always consumed here, so the download-cancel logic in handleBackEvent runs
		// before closing.
		case KeyEvent.KEYCODE_BACK:
			handleBackEvent(true);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	private void handleBackEvent(boolean needFinish) {
		// A plain preview of an existing file just finishes; otherwise an unfinished download is
		// cancelled by its URL, and the screen closes only when needFinish is true.
		if(!isPreview || isNeedDownload || cancelable){
			if(downloadURL != null && !"".equals(downloadURL) && !isFinishDownload){
				dlManager.cancelTask(downloadURL);	
				WBSysUtils.toast(getApplicationContext(), getString(R.string.mx_toast_download_canceled), Toast.LENGTH_SHORT);
			}
			if(needFinish){
				finish();
			}
		}else{
			finish();
		}
	}
	
	private void sendVideo() {
		// Returns RESULT_OK with no data intent and closes.
		resultCode = Activity.RESULT_OK;
		setResult(resultCode, null);
		finish();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		if (wm != null) {
			wm.getDefaultDisplay().getSize(size);

		}
		// Usable height is the display height minus the status bar and a 48dp bar, subtracted only
		// when the status-bar dimension resource exists. For a 1080-pixel-high landscape display
		// with a 63-pixel status bar at density 3: 1080 - 63 - 144 = 873.
		int usefulHeight = size.y;
		int statusBarHeight = 0;
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = getResources().getDimensionPixelSize(resourceId);
			usefulHeight = usefulHeight - statusBarHeight;
			usefulHeight = usefulHeight - WindowUtils.dip2px(this, 48);
		}

		// In landscape an unrotated video is fitted to the usable height at its aspect ratio:
		// 1280x720 gives 1280*873/720 = 1552 wide. Portrait restores MATCH_PARENT in both
		// directions.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (!surface_camera.getIsRoration()) {
				int videoWidth = surface_camera.getmVideoWidth()
						* usefulHeight / surface_camera.getmVideoHeight();
				LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
						videoWidth, usefulHeight);
				surface_camera.setLayoutParams(linearParams);
			}
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			surface_camera.setLayoutParams(linearParams);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// ScreenOrientationUtil is started here and stopped in onStop, matching the visible
		// lifetime.
		instance.start(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
			// Restarts playback and seeks to the position saved in onPause; on the first resume
			// that is 0.
			surface_camera.start();
			surface_camera.seekTo(mCurrentPlay);
	}

	@Override
	protected void onPause() {
		super.onPause();
			// Pausing first keeps the saved position from moving before it is read.
			surface_camera.pause();
			mCurrentPlay = surface_camera.getCurrentPosition();
	}

	@Override
	protected void onStop() {
		super.onStop();
		instance.stop();
	}

	/**
	 * Created lazily on the first touch and reused for every later event.
	 */
	private GestureDetector mGesture;
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (mGesture == null) {
			mGesture = new GestureDetector(this,
					new GestureDetector.SimpleOnGestureListener() {

						@Override
						public boolean onDown(MotionEvent e) {
							// Returning true from onDown makes the detector keep tracking the
							// gesture, which long-press detection needs.
							return true;
						}

						@Override
						public boolean onScroll(MotionEvent e1, MotionEvent e2,
												float distanceX, float distanceY) {
							return super.onScroll(e1, e2, distanceX, distanceY);
						}

						public void onLongPress(MotionEvent e) {
							super.onLongPress(e);
							//秘密会话不需要保存文件
							if (message != null && message.isSecretChat()) {
									return;
							}
							// The intent flag also covers the case where no message object was
							// loaded.
							if(isSecretConversation){
								return;
							}
							showSaveDialog();
						}
					});
			// Single and double taps are consumed with no action.
			mGesture.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
				public boolean onSingleTapConfirmed(MotionEvent e) {
					return true;
				}

				public boolean onDoubleTapEvent(MotionEvent e) {
					return false;
				}

				public boolean onDoubleTap(MotionEvent e) {
					return true;
				}
			});
		}
		return mGesture.onTouchEvent(event);
	}

	private void showSaveDialog(){
		List<String > data=new ArrayList<>();
		// Album save is always at index 0; the cloud-drive entry exists only at index 1, and the
		// click handler depends on that order.
		if (WBSysUtils.isDisplaySaveToCloudDiskOption(this)) {
			data.add(getResources()
					.getString(R.string.mx_album_save));
			data.add(getResources()
					.getString(R.string.mx_storage_save));
		}else{
			data.add(getResources()
					.getString(R.string.mx_album_save));
		}
		CharSequence[] types = data.toArray(new String[data.size()]);
		MXDialog.Builder builder  = new MXDialog.Builder(this);
		builder.setItems(types, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Copies only when saving is enabled and the file exists and is not empty, naming
				// the copy Video_ plus the current time to the second, with an .mp4 extension, in
				// the camera root.
				if (which == 0) {
					if (isSaveEnable
							&& previewFile.exists()
							&& previewFile.length() > 0) {
						String fileNameFormat = "Video_"
								+ new SimpleDateFormat(
								"yyyyMMdd_HHmmss")
								.format(new Date())
								+ ".mp4";
						File picPath = new File(
								MXKit.getInstance()
										.getKitConfiguration()
										.getCameraroot(),
								fileNameFormat);
						WBSysUtils.copyFile(
								previewFile, picPath);
						WBSysUtils
								.toast(ConversationMessageRecordPreviewActivity.this,
										getString(R.string.mx_toast_file_saved_to)
												+ picPath.getAbsolutePath(),
										Toast.LENGTH_SHORT);
					}
				}else{
					// Any other index opens the cloud drive for mFileId, which is 0 when the extra
					// was absent.
					UrlAppLaunchHelper
							.getInstance()
							.launchCloudDriveApp(ConversationMessageRecordPreviewActivity.this,mFileId);
				}
				// The dialog is dismissed whichever option was chosen, including when the album
				// copy was skipped.
				dialog.dismiss();
			}
		}).show();
	}
}
