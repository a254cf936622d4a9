/*
 * Starts file downloads as DownloadTask instances and keeps a list of running tasks so the same
 * URL is not fetched twice. getInstance returns one shared instance and swaps in the latest
 * Context and its FileDBService on every call. Status checks look first at the file database or
 * the disk, then at taskQueue by download URL. The listener built in startDownload adds a task to
 * taskQueue when it starts and removes it on finish, error or cancel, forwards progress to the
 * FilePO's own listener, and records finished files in the database when asked to.
 * startDownloadConfirm adds a network check and a size prompt before calling startDownload.
 */
package com.welbefen.kit.internal.core.downloader;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.core.concurrent.ThreadPoolManager;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.util.FileStatus;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.service.FileDBService;
import com.welbefen.kit.utils.ResourceUtil;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class DownloaderManager {

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static DownloaderManager manager;
	private FileDBService fileService;
	/**
	 * Running tasks, matched by download URL; filled in preDownload and emptied by the finish,
	 * error and cancel callbacks.
	 */
	private List<DownloadTask> taskQueue = new ArrayList<DownloadTask>();
	private Context mContext;

	private DownloaderManager() {
	}

	private DownloaderManager(Context context) {
		this.mContext = context;
		fileService = FileDBService.getInstance(mContext);
	}

	/**
	 * Each call after the first replaces the stored Context and FileDBService, so toasts, dialogs
	 * and database access use the Context passed in most recently, for every holder of the
	 * instance.
	 */
	public static DownloaderManager getInstance(Context context) {
		if (manager == null) {
			manager = new DownloaderManager(context);
		} else {
			manager.reInit(context);
		}
		return manager;
	}

	private void reInit(Context context) {
		this.mContext = context;
		fileService = FileDBService.getInstance(mContext);
	}

	/**
	 * Matches on download URL and shows the already-queued toast on the first match, so every
	 * status check on a queued file also raises that toast.
	 */
	private boolean isInQueue(FilePO filePO) {
		for (DownloadTask task : taskQueue) {
			if (TextUtils.equals(filePO.getDownload_url(), task.getFilePO().getDownload_url())) {
				WBSysUtils.toast(mContext, mContext.getString(R.string.mx_toast_file_have_been_added_to_download_queue), Toast.LENGTH_SHORT);
				return true;
			}
		}
		return false;
	}

	// A queued task only counts as in the queue when showToast is set.
	private boolean isInQueue(String url, boolean showToast) {
		for (DownloadTask task : taskQueue) {
			if (TextUtils.equals(task.getFilePO().getDownload_url(), url) && showToast) {
				WBSysUtils.toast(mContext, mContext.getString(R.string.mx_toast_file_have_been_added_to_download_queue), Toast.LENGTH_SHORT);
				return true;
			}
		}
		return false;
	}

	/**
	 * The database record is checked before the queue, so a file already saved counts as
	 * DOWNLOADED even while a task with its URL is still running.
	 */
	public FileStatus getFileStauts(FilePO filePO) {
		if (fileService.isExistTheFile(filePO)) {
			return FileStatus.DOWNLOADED;
		} else if (isInQueue(filePO)) {
			return FileStatus.DOWNLOADING;
		} else {
			return FileStatus.UNDOWNLOAD;
		}
	}

	/**
	 * filePath is a full file path here, and the disk is checked instead of the database.
	 */
	private FileStatus getFileStauts(String filePath, String url, boolean showToast) {
		if (checkFileExist(filePath)) {
			return FileStatus.DOWNLOADED;
		} else if (isInQueue(url, showToast)) {
			return FileStatus.DOWNLOADING;
		} else {
			return FileStatus.UNDOWNLOAD;
		}
	}

	private boolean checkFileExist(String filePath) {
		File file = new File(filePath);
		if (file.exists()) {
			return true;
		}
		return false;
	}

	public void startDownload(final FilePO filePO, String filePath) {
		startDownload(filePO, filePath, false, true);
	}

	/**
	 * needToast defaults to true, so progress toasts are shown.
	 */
	public void startDownload(final FilePO filePO, String filePath, boolean isForce, boolean needSaveDB) {
		startDownload(filePO, filePath, isForce, needSaveDB, true);
	}

	public void startDownload(final FilePO filePO, String filePath, boolean isForce, final boolean needSaveDB, final boolean needToast) {
		FileStatus statu = getFileStauts(filePO);
		// Without isForce, a file that is already saved or already queued is ignored; the only
		// feedback is the toast raised by isInQueue.
		if (!isForce && (statu.equals(FileStatus.DOWNLOADED) || statu.equals((FileStatus.DOWNLOADING)))) {
			return;
		}
		DownloadTaskListener taskListener = new DownloadTaskListener() {

			@Override
			public void updateProcess(DownloadTask task) {
				DownloaderListener listener = filePO.getListener();
				if (listener != null) {
					listener.progress(task.getDownloadSize(), task.getTotalSize());
				}

			}

			@Override
			public void preDownload(DownloadTask task) {
				DownloaderListener listener = filePO.getListener();
				if (needToast) {
					WBSysUtils.toast(mContext, mContext.getString(R.string.mx_toast_file_will_be_download), Toast.LENGTH_SHORT);
				}
				// Adding the task here, and removing it in the other callbacks, is what lets later
				// status checks report it as DOWNLOADING.
				addTask(task);
				if (listener != null) {
					listener.start();
				}

			}

			@Override
			public void finishDownload(DownloadTask task) {
				DownloaderListener listener = filePO.getListener();
				if (listener != null) {
					listener.completed();
				}

				// Only tasks flagged with needSaveDB are recorded, stamped with the current time,
				// so that later getFileStauts calls report DOWNLOADED.
				if (task.isNeedSaveDB()) {
					FileDBService fileService = FileDBService.getInstance(mContext);
					List<FilePO> downloadFiles = new ArrayList<FilePO>();
					filePO.setThumbnail_url(filePO.getThumbnail_url());
					filePO.setDownload_at(System.currentTimeMillis());
					downloadFiles.add(filePO);
					fileService.saveDownloadedFile(downloadFiles);
				}
				removeTask(task);

			}

			@Override
			public void errorDownload(DownloadTask task, final MXError error) {
				DownloaderListener listener = filePO.getListener();
				if (error != null) {
					if (needToast) {
						WBSysUtils.toast(mContext, error.getMessage(), Toast.LENGTH_SHORT);
					}
				} else {
					if (needToast) {
						WBSysUtils.toast(mContext, task.getFilePO().getName() + mContext.getString(R.string.mx_toast_download_fail), Toast.LENGTH_SHORT);
					}
				}
				removeTask(task);

				if (listener != null) {
					listener.error("");
				}
			}

			@Override
			public void cancelDownload(DownloadTask task) {
				removeTask(task);
				if (needToast) {
					WBSysUtils.toast(mContext, mContext.getString(R.string.mx_toast_download_canceled), Toast.LENGTH_SHORT);
				}
			}

		};
		try {
			DownloadTask task = new DownloadTask(mContext, filePO, filePath, taskListener);
			task.setNeedSaveDB(needSaveDB);
			// execute the task
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// From Honeycomb on, the task runs on the global scheduled thread pool; older
				// releases use plain execute().
				task.executeOnExecutor(ThreadPoolManager.getGlobalScheduledThreadPool());
			} else {
				task.execute();
			}
		} catch (MalformedURLException e) {
			// A malformed URL is only logged: no listener callback fires and nothing is queued.
			MXLog.e("mx_app_warning", e);
		}

	}

	public void startDownloadConfirm(final FilePO filePO, String filePath) {
		startDownloadConfirm(filePO, filePath, true, null);
	}

	/**
	 * Tells callers whether the user accepted or dismissed the size prompt; neither method is
	 * called when no prompt is shown.
	 */
	public interface DialogListener {
		void positive();

		void cancel();
	}

	/**
	 * Off Wi-Fi, a file larger than the mx_down_file_size_limit setting needs confirmation first;
	 * with no network at all only a toast is shown.
	 */
	public void startDownloadConfirm(final FilePO filePO, final String filePath, final boolean needSaveDB, final DialogListener dialogPositiveListener) {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi counts as connected only when its NetworkInfo is available and in the CONNECTED
		// state.
		NetworkInfo activeNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isWifiConnected = false;
		if (WBSysUtils.isNetworkConnected(mContext)) {
			if (activeNetInfo != null && activeNetInfo.isAvailable() && activeNetInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
				isWifiConnected = true;
			}
			// The limit stays 0 when the setting is empty, so off Wi-Fi any file with a positive
			// size prompts. Example: with a limit of 1048576 on mobile data, a 2000000-byte file
			// shows the dialog and a 500000-byte file starts at once.
			int limitSize = 0;
			String downLoadFileSizeLimit = ResourceUtil.getConfString(mContext, "mx_down_file_size_limit");
			if (!TextUtils.isEmpty(downLoadFileSizeLimit)) {
				limitSize = Integer.parseInt(downLoadFileSizeLimit);
			}
			if (!isWifiConnected && filePO.getSize() > limitSize) {
				Resources res = mContext.getResources();
				String title = res.getString(R.string.mx_system_tip);
				String message = res.getString(R.string.mx_file_to_server_no_wifi_confirm);
				WBSysUtils.showSystemDialog(mContext, title, message, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Accepting starts the download without force, passes needSaveDB on, and
						// only then notifies the listener.
						startDownload(filePO, filePath, false, needSaveDB);
						if (dialogPositiveListener != null) dialogPositiveListener.positive();
					}
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (dialogPositiveListener != null) dialogPositiveListener.cancel();
					}
				}, true);
			} else {
				startDownload(filePO, filePath, false, needSaveDB);
			}
		} else {
			WBSysUtils.toast(mContext, R.string.mx_error_no_network, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Scans the saved records for an exact URL match and returns the first name found; returns
	 * null when no record matches.
	 */
	public String getFileName(String url) {
		List<FilePO> fileList = fileService.getDownloadedFile();
		for (FilePO filePO : fileList) {
			if (filePO != null && filePO.getDownload_url() != null && TextUtils.equals(filePO.getDownload_url(), url)) {
				return filePO.getName();
			}
		}
		return null;
	}

	/**
	 * The caller's listener replaces the one built above, so nothing here adds the task to
	 * taskQueue or saves it to the database, and it always runs through execute() instead of the
	 * thread pool.
	 */
	public void startDownload(String url, String fileName, String filePath, boolean showToast, DownloadTaskListener taskListener) {
		// Path and name are joined directly, so filePath needs its trailing separator, e.g.
		// "/sdcard/dl/" + "a.pdf".
		FileStatus statu = getFileStauts(filePath + fileName, url, showToast);
		if (FileStatus.DOWNLOADED.equals(statu) || FileStatus.DOWNLOADING.equals(statu)) {
			return;
		} else {
			try {
				FilePO filePO = new FilePO();
				filePO.setDownload_url(url);
				filePO.setName(fileName);
				DownloadTask task = new DownloadTask(mContext, filePO, filePath, taskListener);
				// execute the task
				task.execute();
			} catch (MalformedURLException e) {
				MXLog.e("mx_app_warning", e);
			}
		}

	}

	/**
	 * Stops after the first matching task, so no other task with the same URL is cancelled; the
	 * list itself is changed only through removeTask, called by the listener's cancelDownload.
	 */
	public void cancelTask(String url) {
		for (DownloadTask task : taskQueue) {
			if (TextUtils.equals(task.getFilePO().getDownload_url(), url)) {
				task.cancel(true);
				break;
			}
		}
	}

	public void addTask(DownloadTask task) {
		taskQueue.add(task);
	}

	public void removeTask(DownloadTask task) {
		taskQueue.remove(task);
	}
}
