/*
 * Records microphone audio into an AMR file whose name is a caller's path prefix plus the current
 * millisecond time, and reports progress to a dialog handler. startRecording creates the recorder,
 * a one-second ticker on a RecorderHandler and, when a dialog handler was given, a thread that
 * polls the amplitude every 200 ms. Both the ticker and the thread post codes to that dialog
 * handler. The recorder field is shared with the polling thread under this object's monitor. The
 * expected order is startRecording, then stopRecording, then finishRecord to keep the file or
 * cancelRecord to delete it.
 */
package com.welbefen.kit.internal.im.assist;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;

public class ConversationMessageVoiceHelper {
	private MediaRecorder recorder = null;
	private String currentRecordingFile = null;
	private Context context;
	private int recordedSecond = 0;
	/**
	 * Gates the ticker: RecorderHandler drops ticks once stopRecording has set this to false.
	 */
	private boolean isRecording = true;
	private Handler handler = null;
	private ObtainDecibelThread thread;
	private long startTime;
	private OnFinishedRecordListener finishedListener;
	private Handler volumeDialogHandler;
	/**
	 * Milliseconds; finishRecord deletes any recording shorter than this.
	 */
	private static final int MIN_INTERVAL_TIME = 2000;
	private static final int RECORD_MAX_DURATION = 60;// 最长录音时长，单位：秒

	public ConversationMessageVoiceHelper() {

	}

	/**
	 * voiceRecorderDialog receives the volume levels 0 to 6, code 98 with the remaining seconds as
	 * text, and code 99 when the limit is reached. If it is null, neither the ticker nor the
	 * polling thread is started.
	 */
	public ConversationMessageVoiceHelper(Context context, OnFinishedRecordListener finishedListener, Handler voiceRecorderDialog) {
		this.context = context;
		this.finishedListener = finishedListener;
		this.volumeDialogHandler = voiceRecorderDialog;
	}

	public void startRecording(String filePath) {
		isRecording = true;
		recordedSecond = 0;
		handler = new RecorderHandler();
		// filePath is a plain prefix with no separator added, so "/rec/" and time 12345 give
		// "/rec/12345.amr".
		currentRecordingFile = filePath + System.currentTimeMillis() + ".amr";
		clearTempFile(currentRecordingFile);

		// Setup calls run in the order MediaRecorder requires: source, format, encoder, limits,
		// output, prepare, start. If any of them throws, startTime is pushed out of reach so
		// finishRecord reports failure.
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setMaxDuration(RECORD_MAX_DURATION * 1000);
			new File(currentRecordingFile).createNewFile();
			recorder.setOutputFile(currentRecordingFile);
			recorder.prepare();
			recorder.start();
			startTime = System.currentTimeMillis();
		} catch (Exception e) {
			MXLog.e("mx_app_warning", e);
			startTime = Long.MAX_VALUE;
		}
		if (volumeDialogHandler != null) {
			thread = new ObtainDecibelThread();
			thread.start();
			// Sends the first tick at once: it counts as second 1, and each later tick is posted
			// 1000 ms after the one before.
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * The polling thread is told to exit first. The recorder is then stopped and released inside
	 * the same lock the thread holds while reading the amplitude, so it never reads from a
	 * released recorder.
	 */
	public void stopRecording() {
		if (thread != null) {
			thread.exit();
			thread = null;
		}
		synchronized (this) {
			if (recorder != null) {
				try {
					// stop() can throw, for example when recording never started. The exception is
					// caught so that release() and the null assignment still run.
					recorder.stop();
				} catch (Exception ex) {
					MXLog.e("mx_app_warning", ex);
				}

				recorder.release();
				recorder = null;
			}
		}
		isRecording = false;
		recordedSecond = 0;
		// Removing the pending tick and dropping the handler stops the ticker.
		if (handler != null) {
			handler.removeMessages(0);
		}
		handler = null;
	}

	public void cancelRecord(Boolean needToast) {
		if (needToast) {
			WBSysUtils.toast(context, context.getString(R.string.mx_toast_record_cancel), Toast.LENGTH_SHORT);
		}
		clearTempFile(currentRecordingFile);
	}

	/**
	 * Elapsed time is measured from the recorder start to this call: a start at 10,000 and a call
	 * at 11,500 gives 1,500, which is under 2,000, so the file is deleted and false is returned.
	 * After a failed start, startTime is Long.MAX_VALUE, which makes the difference negative.
	 */
	public boolean finishRecord() {
		long intervalTime = System.currentTimeMillis() - startTime;
		if (intervalTime < MIN_INTERVAL_TIME) {
			clearTempFile(currentRecordingFile);
			return false;
		} else {
			if (finishedListener != null)
				finishedListener.onFinishedRecord(currentRecordingFile);
			return true;
		}
	}

	private void clearTempFile(String fileName) {
		File tempFile = new File(fileName);
		tempFile.delete();
	}

	private void refreshPageData() {
		// With the 60-second limit, second 50 leaves 10 and posts 98 with "10", second 60 posts
		// 99, and at under 50 seconds or past 60 nothing is sent.
		int nRemainedSec = RECORD_MAX_DURATION - recordedSecond;
		if (nRemainedSec >= 0) {
			if (nRemainedSec == 0) {
				volumeDialogHandler.sendEmptyMessage(99);
			} else if (nRemainedSec <= 10) {
				Message msg = volumeDialogHandler.obtainMessage(98, String.valueOf(nRemainedSec));
				volumeDialogHandler.sendMessage(msg);
			}
		}
	}

	private class RecorderHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != 0 || isRecording == false) {
				return;
			}

			recordedSecond++;
			refreshPageData();
			// stopRecording nulls handler, so no further tick is queued after a stop.
			if (handler != null) {
				handler.sendEmptyMessageDelayed(0, 1000);
			}
		}
	}

	private class ObtainDecibelThread extends Thread {

		/**
		 * Volatile, so that exit() called from the recording thread is seen by this loop.
		 */
		private volatile boolean running = true;

		public void exit() {
			running = false;
		}

		@Override
		public void run() {
			while (running) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					MXLog.e("mx_app_warning", e);
				}
				int volume;
				synchronized (ConversationMessageVoiceHelper.this) {
					// running is checked again under the lock in case exit() was called during the
					// sleep.
					if (recorder == null || !running) {
						break;
					}
					volume = recorder.getMaxAmplitude();
				}
				// A zero amplitude is skipped because the logarithm of 0 is negative infinity.
				if (volume != 0) {
					// This is 10·log10(volume). For example, 1000 gives 30, which falls in the
					// below-32 band and sends level 2, while 10000 gives 40 and sends level 6.
					int dBL = (int) (10 * Math.log(volume) / Math.log(10));
					if (dBL < 28) {
						volumeDialogHandler.sendEmptyMessage(0);
					} else if (dBL < 30) {
						volumeDialogHandler.sendEmptyMessage(1);
					} else if (dBL < 32) {
						volumeDialogHandler.sendEmptyMessage(2);
					} else if (dBL < 34) {
						volumeDialogHandler.sendEmptyMessage(3);
					} else if (dBL < 36) {
						volumeDialogHandler.sendEmptyMessage(4);
					} else if (dBL < 40) {
						volumeDialogHandler.sendEmptyMessage(5);
					} else {
						volumeDialogHandler.sendEmptyMessage(6);
					}

				}

			}
		}

	}

	public interface OnFinishedRecordListener {
		public void onFinishedRecord(String audioPath);
	}

	public String getCurrentFilePath() {
		return currentRecordingFile;
	}
}
