/*
 * Records a short video clip from the back camera into a temporary MP4, then lets the user save a
 * copy to the camera folder, open a preview, record again or send the clip back to the caller as
 * the activity result. A SurfaceHolder callback opens the camera and, on first creation, builds
 * and prepares the MediaRecorder. Later takes rebuild both in startRecord whenever isNeedReinit is
 * set. While recording, VideoRecorderHandler ticks once a second to advance recordedSecond and
 * redraw the timer. Either the control button or the recorder's max-duration event leads into
 * handleRecordStop, which fills the review UI. The flags recording, isNeedReinit,
 * isNeedInitDecoder and recordedFileLength are shared across lifecycle callbacks, click listeners
 * and the handler.
 */
package com.welbefen.kit.internal.im;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.im.util.ConversationCacheUtil;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

public class ConversationMessageCameraActivity extends BaseActivity implements MediaRecorder.OnInfoListener {

  private static final int MIN_INTERVAL_TIME = 2;

  /**
   * Length of the countdown window in seconds; recordSecondsRemain uses it to work out the second
   * at which the remaining-time label appears.
   */
  private static final int RECORD_TIME_COUNT_DOWN = 15;

  /**
   * Recording cap in seconds used when the caller passes no limit (limitTime 0); it is also passed
   * to setMaxDuration in milliseconds.
   */
  private static final int RECORD_TIME_MAX_DEFAULT = 30;

  /**
   * Intent extra that carries the caller's cap in seconds; getIntentData reads it.
   */
  private static final String INTENT_KEY_LIMITED_TIME = "limitedTime";

  private ImageButton videorecord_cancel = null;
  private Button videorecord_save_btn = null;
  private ImageButton videorecord_control_btn = null;
  private Button videorecord_send = null;
  private ImageView video_recorder_recording_icon = null;
  private TextView video_recorder_recorded_time = null;
  private TextView videorecord_start_hint = null;
  private TextView videorecord_time_limit_tv = null;
  private ImageButton video_play_btn = null;
  private LinearLayout video_recorder_size_container = null;
  private TextView video_recorder_length = null;
  private TextView video_recorder_size = null;

  private SurfaceView surface_camera = null;

  private ImageView video_recorder_play_view = null;

  /**
   * Created by initRecorder, then released and nulled by stopRecord, so it is null between a stop
   * and the next rebuild.
   */
  private MediaRecorder recorder = null;
  private SurfaceHolder holder = null;
  /**
   * True from recorder.start() until stopRecord; it gates the timer ticks and decides whether the
   * control button stops or starts a take.
   */
  private boolean recording = false;

  /**
   * 前台handler
   */
  private Handler handler = new VideoRecorderHandler();

  /**
   * Thumbnail of the last take; it is recycled before being replaced in handleRecordStop and after
   * being written out by storeBitmap.
   */
  private Bitmap thumbailBitmap = null;

  /**
   * 已录制秒数
   */
  private int recordedSecond = 0;
  /**
   * Flips on each refreshPageData call so the recording icon blinks once per tick; it is reset to
   * true after a stop.
   */
  private boolean isRecordingLight = true;
  /**
   * 录像预览请求码
   */
  private static final int REQUEST_CODE_VIDEO_PREVIEW_AFTER_RECORD = 10001;

  /**
   * Held from surface creation or startRecord until releaseCamera, and left unlocked so the
   * MediaRecorder can use it.
   */
  private Camera camera = null;
  /**
   * 当前录制的视频文件
   */
  private File currentRecordingFile = null;
  /**
   * 已录制的视频时长
   */
  private String recordedFileLength = null;

  /**
   * 是否需要初始化录像MediaRecorder
   */
  private boolean isNeedReinit = false;

  /**
   * 回调resultCode
   */
  private int resultCode = 0;

  /**
   * Filled only by sendVideo before it is passed to setResult.
   */
  private Intent resultIntent = new Intent();

  private SurfaceCameraCallBack surfaceCameraCallBack;

  /**
   * True until the first onPause, so onStart can tell a return to the screen from the initial
   * start.
   */
  private boolean isFirstOpen;

  /**
   * Once set, on returning to the screen or from the preview, surfaceCreated only restores the
   * camera preview and leaves building the recorder to startRecord; nothing in this class sets it
   * back to false.
   */
  private boolean isNeedInitDecoder;

  /**
   * 是否已经保存到手机存储
   */
  private boolean isAlreadySaved = false;

  /**
   * Caller's cap in seconds. A non-zero value replaces the default cap, hides the save button
   * after a take and lets getRecordSecondString format minutes.
   */
  private int limitTime;

  private boolean reachMaxRecorderTime = false;

  /**
   * Starts this screen through Cordova so that the result (send_file_path and the related extras
   * on RESULT_OK) goes to the given plugin; a limitTime of 0 keeps the 30-second default.
   */
  public static void cordovaStartVideoActivityForResult(CordovaPlugin plugin, Activity activity, CordovaInterface cordova, int limitTime,
      int requestCode) {
    Intent intent = new Intent(activity, ConversationMessageCameraActivity.class);
    intent.putExtra(INTENT_KEY_LIMITED_TIME, limitTime);
    cordova.startActivityForResult(plugin, intent, requestCode);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mx_video_recorder);
    initView();
    getIntentData();
    // Draws the initial 0:00 timer before any tick; the countdown label stays hidden unless the
    // threshold from recordSecondsRemain is 0 or below.
    refreshPageData();
    isFirstOpen = true;
  }

  @Override
  protected void onStart() {
    super.onStart();
    // On a return to the screen, surfaceDestroyed has already stopped and freed the recorder, so
    // the next take must rebuild it and surfaceCreated must not prepare one.
    if (!isFirstOpen){
      isNeedInitDecoder = true;
      // With no finished take, whatever the current file holds is treated as one, so the UI
      // switches to the review state.
      if (recordedFileLength == null) {
        handleRecordStop();
      }
      isNeedReinit = true;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    isFirstOpen = false;
    // The camera is released on every pause, so surfaceCreated or startRecord must reopen it
    // before it is used again.
    releaseCamera();
  }

  /**
   * Nulling the field makes this idempotent; the extra calls from onPause, surfaceDestroyed and
   * the play button do nothing when the camera is already gone.
   */
  private void releaseCamera () {
    if (camera != null) {
      camera.release();
      camera = null;
    }
  }
  private void initView() {
    videorecord_cancel = (ImageButton) findViewById(R.id.videorecord_cancel);
    videorecord_save_btn = (Button) findViewById(R.id.videorecord_save_btn);
    videorecord_control_btn = (ImageButton) findViewById(R.id.videorecord_control_btn);
    videorecord_send = (Button) findViewById(R.id.videorecord_send);
    video_recorder_recording_icon = (ImageView) findViewById(R.id.video_recorder_recording_icon);
    video_recorder_recorded_time = (TextView) findViewById(R.id.video_recorder_recorded_time);
    videorecord_start_hint = (TextView) findViewById(R.id.videorecord_start_hint);
    videorecord_time_limit_tv = (TextView) findViewById(R.id.videorecord_time_limit_tv);

    video_play_btn = (ImageButton) findViewById(R.id.video_play_btn);
    surface_camera = (SurfaceView) findViewById(R.id.surface_camera);
    video_recorder_play_view = (ImageView) findViewById(R.id.video_recorder_play_view);
    video_recorder_length = (TextView) findViewById(R.id.video_recorder_length);
    video_recorder_size = (TextView) findViewById(R.id.video_recorder_size);
    video_recorder_size_container = (LinearLayout) findViewById(R.id.video_recorder_size_container);

    // 初始化关闭返回按钮事件
    videorecord_cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        handleBackEvent();
      }
    });

    // The same surface serves the camera preview and MediaRecorder.setPreviewDisplay.
    holder = surface_camera.getHolder();
    surfaceCameraCallBack = new SurfaceCameraCallBack();
    // Until a take exists, only the start hint, the timer and the blinking icon are visible.
    video_recorder_play_view.setVisibility(View.GONE);
    video_play_btn.setVisibility(View.GONE);
    video_recorder_size_container.setVisibility(View.GONE);
    videorecord_save_btn.setVisibility(View.GONE);
    videorecord_send.setVisibility(View.GONE);

    videorecord_start_hint.setVisibility(View.VISIBLE);
    video_recorder_recorded_time.setVisibility(View.VISIBLE);
    video_recorder_recording_icon.setVisibility(View.VISIBLE);

    // Registering the callback makes the camera open and the first recorder get prepared once the
    // surface exists; the play button removes it and onActivityResult adds it back.
    holder.addCallback(surfaceCameraCallBack);
    // The push-buffer type is needed for camera preview surfaces on old Android versions; newer
    // versions ignore it.
    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    videorecord_control_btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Stopping releases the recorder through stopRecord, so the next start must rebuild both
        // camera and recorder.
        if (recording) {
          handleRecordStop();
          isNeedReinit = true;
        } else if (recordedFileLength != null && !"".equals(recordedFileLength)) {
          MXDialog.Builder builder = new MXDialog.Builder(ConversationMessageCameraActivity.this);
          builder.setMessage(R.string.mx_ask_delete_record);
          builder.setPositiveButton(R.string.mx_ok, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              recordedSecond = 0;
              if (camera != null) {
                camera.release();
                camera = null;
              }
              startRecord();
              dialog.dismiss();
            }
          });
          builder.setNegativeButton(R.string.mx_cancel, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
          builder.create().show();
        } else {
          startRecord();
        }
      }
    });

    videorecord_save_btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The file is copied rather than moved, so the temp file stays available for preview and
        // sending; the copy is named from the current time to the second, following
        // Video_yyyyMMdd_HHmmss.mp4.
        if (currentRecordingFile.exists() && currentRecordingFile.length() > 0) {
          String saveFileName = "Video_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".mp4";
          File savedFile = new File(MXKit.getInstance().getKitConfiguration().getCameraroot(), saveFileName);
          WBSysUtils.copyFile(currentRecordingFile, savedFile);
          WBSysUtils.toast(ConversationMessageCameraActivity.this,
              getString(R.string.mx_toast_file_saved_to) + savedFile.getAbsolutePath(), Toast.LENGTH_SHORT);
          isAlreadySaved = true;
        }
        // The button is disabled even when nothing was copied, allowing one save per take;
        // handleRecordStop enables it again only when no caller limit is set.
        videorecord_save_btn.setEnabled(false);
      }
    });

    videorecord_send.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sendVideo();
      }
    });
  }

  private void getIntentData() {
    // A missing extra reads as 0, which is the same as no limit.
    limitTime = getIntent().getIntExtra(INTENT_KEY_LIMITED_TIME, 0);
  }

  /**
   * Starts a take. It rebuilds camera and recorder when a previous stop released them, starts the
   * recorder, schedules the first timer tick and switches the control button to its recording
   * image.
   */
  private void startRecord() {
    video_recorder_recording_icon.setVisibility(View.VISIBLE);
    video_recorder_recorded_time.setVisibility(View.VISIBLE);
    video_recorder_size_container.setVisibility(View.GONE);
    if (isNeedReinit) {
      // 是否需要重新录制
      // 停止录制 需要准备MediaRecorder的录制动作
      try {
        // The camera must be reopened, previewing and unlocked before initRecorder hands it to the
        // MediaRecorder.
        releaseCamera();
        camera = Camera.open();
        camera.setDisplayOrientation(90);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        camera.setParameters(parameters);
        camera.setPreviewDisplay(holder);
        camera.startPreview();
        camera.unlock();
      } catch (Exception e) {
        MXLog.e("mx_app_warning", e);
        WBSysUtils.toast(getApplicationContext(),
            getString(R.string.mx_toast_camera_open_fail_please_setting_or_restart_phone), Toast.LENGTH_SHORT);
        finish();
      } catch (Throwable e) {
        MXLog.e("mx_app_warning", e);
        WBSysUtils.toast(getApplicationContext(),
            getString(R.string.mx_toast_camera_open_fail_please_setting_or_restart_phone), Toast.LENGTH_SHORT);
        finish();
      }
      // initRecorder clears isNeedReinit and creates a fresh output file, deleting the previous
      // take's temp file.
      try {
        initRecorder();
        prepareVideoRecorder();
      } catch (Exception e) {
        MXLog.e("mx_app_warning", e);
        WBSysUtils.toast(getApplicationContext(),
            getString(R.string.mx_toast_camera_open_fail_please_setting_or_restart_phone), Toast.LENGTH_SHORT);
        finish();
      }
    }
    recording = true;
    try {
      // A start failure is only logged, and the UI still moves into the recording state.
      recorder.start();
    } catch (Exception e) {
      MXLog.e("mx_app_warning", e);
    }

    videorecord_start_hint.setVisibility(View.GONE);

    // 按钮管理
    videorecord_control_btn.setEnabled(false);
    // The first tick comes after 1.5 s and later ones every 1 s, so the displayed seconds trail
    // the recorder by about half a second.
    if (recordedSecond < getRecordTimeTotal()) {
      handler.sendEmptyMessageDelayed(0, 1500);
    }

    // 隐藏发送
    videorecord_send.setVisibility(View.GONE);

    // 隐藏回放
    video_play_btn.setVisibility(View.GONE);

    videorecord_save_btn.setVisibility(View.GONE);

    // The button was disabled just above, so this branch runs every time; the button ends up
    // enabled and showing the recording image.
    if (!videorecord_control_btn.isEnabled()) {
      videorecord_control_btn.setEnabled(true);
      videorecord_control_btn.setImageResource(R.drawable.mx_btn_video_recording);
    }
  }

  /**
   * Returns the cap in seconds: limitTime when it is set, otherwise 30.
   */
  private int getRecordTimeTotal() {
    if (limitTime != 0) {
      return limitTime;
    }
    return RECORD_TIME_MAX_DEFAULT;
  }

  /**
   * Returns the second from which the countdown label is shown. With limitTime 60 it is 45; with
   * no limit it is 15, leaving 15 of the 30 seconds. A limitTime under 15 gives a negative value,
   * so the label shows from the start.
   */
  private int recordSecondsRemain() {
    if (limitTime != 0) {
      return limitTime - RECORD_TIME_COUNT_DOWN;
    }
    return RECORD_TIME_COUNT_DOWN;
  }

  /**
   * 刷新页面录制时间数据
   */
  private void refreshPageData() {
    video_recorder_recorded_time.setText(getRecordSecondString());
    if (isRecordingLight) {
      video_recorder_recording_icon.setImageResource(R.drawable.mx_recording_icon_light);
      isRecordingLight = false;
    } else {
      video_recorder_recording_icon.setImageResource(R.drawable.mx_recording_icon_nor);
      isRecordingLight = true;
    }
    // Example with no limit: at recordedSecond 20 the label reports 10 remaining seconds (30 minus
    // 20).
    if (recordedSecond >= recordSecondsRemain()) {
      String timeLimitText = String.format(getString(R.string.mx_videorecord_time_limit), (getRecordTimeTotal() - recordedSecond));
      videorecord_time_limit_tv.setText(timeLimitText);
      videorecord_time_limit_tv.setVisibility(View.VISIBLE);
    } else {
      videorecord_time_limit_tv.setVisibility(View.GONE);
    }

  }

  /**
   * Stops and frees the recorder. It may be called when nothing is recording or the recorder is
   * already null, which is why the play button and surfaceDestroyed call it without checks.
   */
  private void stopRecord() {
    try {
      if (recording) {
        recording = false;
        if (recorder != null) {
          try {
            // MediaRecorder.stop throws a RuntimeException when no valid data was recorded, for
            // example right after start; catching it lets reset and release still run.
            recorder.stop();
          } catch (RuntimeException e) {
            MXLog.e("mx_app_warning", e);
          }
        }
      }

      if (recorder != null) {
        // Reset returns the recorder to its idle state before release; nulling the field forces a
        // new initRecorder before the next start.
        recorder.reset();
        recorder.release();
        recorder = null;
      }

      videorecord_cancel.setEnabled(true);
    } catch (Exception e) {
      MXLog.e("mx_app_warning", e);
    }
  }

  /**
   * 处理Handler
   */
  private class VideoRecorderHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      // Ticks that arrive after a stop are dropped because recording is false, and that ends the
      // chain.
      if (msg.what == 0 && recording) {
        recordedSecond++;
        refreshPageData();
        if (recordedSecond < getRecordTimeTotal()) {
          handler.sendEmptyMessageDelayed(0, 1000);
        }
      }
    }
  }

  /**
   * Ends a take and switches to the review state. It stores the formatted length, resets the
   * counter, shows send, play and (when no caller limit is set) save, and builds the thumbnail and
   * size text from the output file.
   */
  private void handleRecordStop() {
    stopRecord();

    videorecord_control_btn.setImageResource(R.drawable.mx_video_recorder_start_btn);
    isRecordingLight = true;

    // The length has to be captured before recordedSecond is reset; its non-null value tells the
    // control button, onStart and the back handling that a take exists.
    recordedFileLength = getRecordSecondString();
    recordedSecond = 0;
    refreshPageData();
    // 显示发送按钮
    videorecord_send.setVisibility(View.VISIBLE);
    // 显示回放按钮
    video_play_btn.setVisibility(View.VISIBLE);

    // 显示保存按钮
    if(limitTime != 0) {
      // INVISIBLE hides the save button but keeps its layout space when the caller set a limit.
      videorecord_save_btn.setVisibility(View.INVISIBLE);
    }
    else{
      videorecord_save_btn.setVisibility(View.VISIBLE);
      videorecord_save_btn.setEnabled(true);
    }

    // 初始化保存状态
    isAlreadySaved = false;
    // 创建缩略图
    if (thumbailBitmap != null) {
      thumbailBitmap.recycle();
    }
    // Only one thumbnail is kept, so the previous bitmap is recycled first; storeBitmap later
    // compresses this frame when the clip is sent.
    thumbailBitmap = ThumbnailUtils.createVideoThumbnail(currentRecordingFile.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
    video_recorder_play_view.setImageBitmap(thumbailBitmap);
    video_recorder_recorded_time.setVisibility(View.GONE);
    video_recorder_recording_icon.setVisibility(View.GONE);
    video_recorder_size_container.setVisibility(View.VISIBLE);
    video_recorder_length.setText(recordedFileLength);

    video_recorder_size.setText(WBSysUtils.getFileSize(currentRecordingFile.length()));

    video_play_btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With the callback removed, surfaceDestroyed will not run while the preview screen is
        // shown, so the camera and recorder are freed here directly.
        holder.removeCallback(surfaceCameraCallBack);
        releaseCamera();
        stopRecord();
        Intent intent = new Intent(ConversationMessageCameraActivity.this, ConversationMessageRecordPreviewActivity.class);
        intent.putExtra("previewFilePath", currentRecordingFile.getAbsolutePath());
        intent.putExtra("preview_title",
            getResources().getString(R.string.mx_conversation_record_preview_title));
        intent.putExtra("previewFileLength", recordedFileLength);
        intent.putExtra("is_already_saved", isAlreadySaved);
        // If the preview returns RESULT_OK, onActivityResult sends the take.
        startActivityForResult(intent, REQUEST_CODE_VIDEO_PREVIEW_AFTER_RECORD);
      }
    });
  }

  /**
   * 保存bitmap到缓存目录
   */
  private String storeBitmap() {
    // Writes the thumbnail as a JPEG at quality 30 into the thumbnail temp folder, named from the
    // current time in milliseconds, and returns its path, or null if writing fails.
    File f = new File(ConversationCacheUtil.getConversationVideoThumbailTemp(), "thumbail_" + System.currentTimeMillis());
    try {
      f.createNewFile();
      FileOutputStream fos = new FileOutputStream(f);
      thumbailBitmap.compress(Bitmap.CompressFormat.JPEG, 30, fos);
      fos.flush();
      fos.close();
      // The bitmap is recycled once written, so it can be stored only once per take; sendVideo
      // finishes the activity right after.
      thumbailBitmap.recycle();
      return f.getAbsolutePath();
    } catch (Exception e) {
      MXLog.e("mx_app_warning", e);
    }

    return null;
  }

  /**
   * 初始化多媒体录制器
   */
  private void initRecorder() {
    // Clearing the length marks that no finished take exists yet for the new file.
    recordedFileLength = null;
    recorder = new MediaRecorder(); // Create MediaRecorder
    // MediaRecorder needs the sources set before the output format, and the encoders after it; the
    // camera passed here must already be unlocked.
    recorder.setCamera(camera);
    recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
    recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
    recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    recorder.setAudioSamplingRate(16000);
    recorder.setAudioEncodingBitRate(24000);
    // About 1.3 Mbit/s of video plus 24 kbit/s of audio comes to about 4.97 million bytes for a
    // 30-second clip, just under the 5,242,880-byte file cap set below.
    recorder.setVideoEncodingBitRate(1300 * 1000);
    recorder.setVideoFrameRate(30);
    recorder.setVideoSize(640, 480);

    // 删除可能的上次遗留的录像文件
    if (currentRecordingFile != null && currentRecordingFile.exists()) {
      currentRecordingFile.delete();
    }
    currentRecordingFile = new File(ConversationCacheUtil.getConversationVideoTemp(), System.currentTimeMillis() + ".mp4");
    try {
      currentRecordingFile.createNewFile();
    } catch (IOException e) {
      e.printStackTrace();
    }
    recorder.setOutputFile(currentRecordingFile.getAbsolutePath());
    // The recorder's own cap follows the total recording time. Reaching it
    // stops the take through the info listener.
    recorder.setMaxDuration(getRecordTimeTotal() * 1000);
    // 5 * 1024 * 1024 is 5,242,880 bytes; the listener below reacts only to the duration limit.
    recorder.setMaxFileSize(5 * 1024 * 1024);
    recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
      @Override
      public void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
          handleRecordStop();
          isNeedReinit = true;
        }
      }
    });

    // Cleared so that startRecord uses this prepared recorder instead of rebuilding it.
    isNeedReinit = false;
  }

  /**
   * 准备视频录制
   */
  private void prepareVideoRecorder() {
    try {
      // Attaches the shared surface so the preview stays on screen while recording.
      recorder.setPreviewDisplay(holder.getSurface());
    } catch (Exception t) {
      MXLog.e("mx_app_warning", t);
      WBSysUtils.toast(getApplicationContext(),
          getString(R.string.mx_toast_camera_open_fail_please_setting_or_restart_phone), Toast.LENGTH_SHORT);
      finish();
    }
    try {
      // The orientation hint of 90 writes rotation metadata that matches the portrait display
      // orientation set on the camera; prepare must come after all the setters in initRecorder.
      recorder.setOrientationHint(90);
      recorder.prepare();
    } catch (IllegalStateException e) {
      MXLog.e("mx_app_warning", e);
      finish();
    } catch (IOException e) {
      MXLog.e("mx_app_warning", e);
      finish();
    }
  }

  /**
   * 处理用户回退事件，主要防止用户因为误操作而丢失视频录像
   */
  private void handleBackEvent() {
    if (recording) {
      showDeleteRecoderDialog();
    } else {
      if (recordedFileLength == null) {// 表示从未录过东西
        // Here the file can only be unfinished or empty, so it is deleted without asking.
        if (currentRecordingFile != null && currentRecordingFile.exists()) {
          currentRecordingFile.delete();
        }
        finish();
      } else {
        showDeleteRecoderDialog();
      }
    }

  }

  /**
   * Asks before discarding. Confirming deletes the temp file and finishes without setting a
   * result, so the caller gets RESULT_CANCELED; cancelling leaves any recording running.
   */
  private void showDeleteRecoderDialog() {
    MXDialog.Builder builder = new MXDialog.Builder(ConversationMessageCameraActivity.this);
    builder.setMessage(R.string.mx_ask_delete_record);
    builder.setPositiveButton(R.string.mx_ok, new android.content.DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        if (currentRecordingFile != null && currentRecordingFile.exists()) {
          currentRecordingFile.delete();
        }
        finish();
        dialog.dismiss();
      }
    });
    builder.setNegativeButton(R.string.mx_cancel, new android.content.DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    builder.create().show();
  }

  /**
   *
   * <pre>
   * 拦截返回键，防止误操作丢失录像
   * </pre>
   *
   * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Returning true consumes the key, so the default back handling does not finish the activity.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      handleBackEvent();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * With a caller limit, recordedSecond is formatted as m:ss: 75 gives 1:15 and 5 gives 0:05.
   * Without a limit the seconds are placed after "0:", so 7 gives 0:07 and 42 gives 0:42.
   */
  private String getRecordSecondString() {
    if(limitTime != 0){
      if (recordedSecond < 10) {
        return "0:0" + recordedSecond;
      } else if (recordedSecond < 60) {
        return "0:" + recordedSecond;
      } else {
        return (recordedSecond / 60) + ":" + (recordedSecond % 60 < 10 ? "0" : "") + (recordedSecond % 60);
      }
    }
    return recordedSecond < 10 ? "0:0" + recordedSecond : "0:" + recordedSecond;
  }

  /**
   * 发送视频消息
   */
  private void sendVideo() {
    // Needs a finished take, because handleRecordStop must have built thumbailBitmap for
    // storeBitmap to write out and recycle; if writing failed, a null thumbnail path is passed
    // through.
    resultIntent.putExtra("send_file_path", currentRecordingFile.getAbsolutePath());
    resultIntent.putExtra("thumbail_path", storeBitmap());
    resultIntent.putExtra("send_file_name", currentRecordingFile.getName());
    resultCode = RESULT_OK;
    setResult(resultCode, resultIntent);
    finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A preview that returns RESULT_OK sends the take directly; otherwise the user is back on the
    // review screen.
    if (requestCode == REQUEST_CODE_VIDEO_PREVIEW_AFTER_RECORD && resultCode == RESULT_OK) {
      sendVideo();
    }
    // The callback was removed when the preview opened. Adding it back lets the recreated surface
    // restore the camera preview, while isNeedInitDecoder keeps surfaceCreated from preparing a
    // recorder and leaves that to startRecord.
    isNeedInitDecoder = true;
    holder.addCallback(surfaceCameraCallBack);
  }

  @Override
  public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
    // Runs the same stop sequence as the listener installed in initRecorder, and also records in
    // reachMaxRecorderTime that the cap was hit.
    if(what == 800){
      reachMaxRecorderTime = true;
      handleRecordStop();
      isNeedReinit = true;
    }
  }

  /**
   * Ties the camera's lifetime to the preview surface: it opens the camera when the surface is
   * created, and stops recording and releases the camera when the surface is destroyed.
   */
  class SurfaceCameraCallBack implements SurfaceHolder.Callback {
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

      try {
        // Releasing first lets Camera.open succeed even if this activity still holds a camera.
        releaseCamera();
        camera = Camera.open();
        camera.setDisplayOrientation(90);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        camera.setParameters(parameters);
        camera.setPreviewDisplay(holder);
        camera.startPreview();
        // Unlocking hands control of the camera to the media process so the MediaRecorder can use
        // it.
        camera.unlock();
      } catch (Exception e) {
        MXLog.e("mx_app_warning", e);
        WBSysUtils.toast(getApplicationContext(),
            getString(R.string.mx_toast_camera_open_fail_please_setting_or_restart_phone), Toast.LENGTH_SHORT);
        finish();
        return;
      } catch (Throwable e) {
        MXLog.e("mx_app_warning", e);
        WBSysUtils.toast(getApplicationContext(),
            getString(R.string.mx_toast_camera_open_fail_please_setting_or_restart_phone), Toast.LENGTH_SHORT);
        finish();
        return;
      }

      // After the first pause, or after returning from the preview screen, only the preview is
      // restored here; the recorder is built when the next take starts.
      if (isNeedInitDecoder) {
        return;
      }
      try {
        initRecorder();
        prepareVideoRecorder();
      } catch (Exception e) {
        MXLog.e("mx_app_warning", e);
        WBSysUtils.toast(getApplicationContext(),
            getString(R.string.mx_toast_camera_open_fail_please_setting_or_restart_phone), Toast.LENGTH_SHORT);
        finish();
        return;
      }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

      // Any active take is stopped before the camera is released, since the recorder depends on
      // both the surface and the camera.
      stopRecord();
      releaseCamera();
    }
  }

}
