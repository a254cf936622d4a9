/*
 * Packs the whole log folder set up by LogConfigurator into one zip and posts it as a single-file
 * upload. uploadLog first prunes old empty log files. It then writes appinfo.txt, with device, app
 * and login details, into the log folder so that it ends up in the archive, replaces any earlier
 * zip, and calls upload. Failures in these steps are only logged, and the upload is still
 * attempted. upload chooses between a given URL and the kit's built-in report interface.
 */
package com.welbefen.kit.utils.logutils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.FileType;
import com.welbefen.kit.internal.common.util.FileUtils;
import com.welbefen.kit.internal.common.util.SystemDateUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.internal.upload.HttpFileUploader;
import com.welbefen.kit.internal.upload.UploadFileWrapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LogUploader {

	private static LogUploader instance;

	private String defaultUrl = "https://www.report-host.example/api/v1/mobile/report";

	/**
	 * Lazily creates one shared instance; the class holds no per-upload state.
	 */
	public static LogUploader getInstance() {
		if (instance == null) {
			instance = new LogUploader();
		}

		return instance;
	}

	public void uploadLog(Context context, String url, String zipLogPath, String fileName, HttpFileUploader.UploadCallback callback) {
		String logPath = LogConfigurator.getLogPath();
		// Zero-length files from earlier days are removed first so they are left out of the archive.
		removeEmptyFile(logPath);
		try {
			// Anything thrown from here up to the zip step is caught below, and the upload then
			// goes ahead with whatever file, if any, is at zipLogPath.
			String loginName = MXCacheManager.getInstance().getCurrentUser().getLogin_name();
			PackageInfo packageInfo = WBSysUtils.getCurrentPackageInfo(context);
			LogUploader.getInstance().addAppInfo(context, packageInfo, loginName);

			File zipFile = new File(zipLogPath);

			if (zipFile.exists()) {
				zipFile.delete();
			}
			FileUtils.zip(logPath, zipLogPath);
		} catch (Exception e) {
			MXLog.e(MXLog.APP_WARN, e);
		}
		upload(context,url, zipLogPath, fileName, callback);
	}

	/**
	 * 上传日志压缩包
	 * @param zipLogPath 日志压缩包路径
	 * @param callback 回调
	 */
	public void upload(Context context,String url, String zipLogPath, String fileName, HttpFileUploader.UploadCallback callback) {

		RequestParams requestParams = new RequestParams();
		requestParams.setRequestType(MXMethod.POST);
		UploadFile uploadFile = new UploadFile(new File(zipLogPath));
		uploadFile.setFileName(fileName);
		uploadFile.setFileType(FileType.UNKNOWN);
		UploadFileWrapper uploadFileWrapper = new UploadFileWrapper(uploadFile);
		List<UploadFileWrapper> list = new ArrayList<UploadFileWrapper>();
		list.add(uploadFileWrapper);

		// An empty url or the literal text "null" falls back to the MOBILE_LOG_REPORT interface;
		// any other value is used as the full address.
		if (TextUtils.isEmpty(url) || TextUtils.equals("null",url)) {
			requestParams.setWbinterface(MXInterface.MOBILE_LOG_REPORT);
		} else {
			requestParams.setHttpUrl(url);
		}

		HttpFileUploader uploader = new HttpFileUploader();
		// TUS is switched off for this uploader, so the archive is not sent through its TUS path.
		uploader.setDisableTus(true);
		uploader.upload(context, list, requestParams, callback);
	}

	public void addAppInfo(Context context, PackageInfo packageInfo, String loginName) throws IOException, PackageManager.NameNotFoundException {
		// The file is recreated on each call, so it holds one block of details for this upload. It
		// sits at the root of the log folder and is zipped along with the logs.
		final String path = LogConfigurator.getLogPath() + File.separator + "appinfo.txt";
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
		file.createNewFile();
		BufferedWriter bw;
		try {
			bw = new BufferedWriter(new FileWriter(file, true));
			bw.append("UPLOAD DATE: " + SystemDateUtils.getNowDateString());
			bw.newLine();
			bw.append("MOBILE BRAND: " + Build.BRAND);
			bw.newLine();
			bw.append("PRODUCT MODEL: " + Build.MODEL);
			bw.newLine();
			bw.append("SDK VERSION: " + Build.VERSION.SDK_INT);
			bw.newLine();
			bw.append("OS VERSION: " + Build.VERSION.RELEASE);
			bw.newLine();
			bw.append("APP PACKAGE NAME: " + packageInfo.packageName);
			bw.newLine();
			bw.append("APP  NAME: " + packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
			bw.newLine();
			bw.append("APP  VERSION NAME: " + packageInfo.versionName);
			bw.newLine();
			bw.append("APP  VERSION CODE: " + packageInfo.versionCode);
			bw.newLine();
			bw.append("LOGIN NAME: " + loginName);
			bw.flush();
			bw.close();
		} catch (IOException e) {
			MXLog.e(MXLog.APP_WARN, e);
		}
	}

	/**
	 * Local midnight of the current day in milliseconds, recomputed on each call and used as the
	 * pruning cutoff.
	 */
	private static long startOfToday() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * Walks the folder tree recursively and deletes zero-length files last modified before today's
	 * midnight. Today's empty files are kept, so the current day's rolling file stays in place,
	 * and folders are never removed.
	 */
	private void removeEmptyFile(String rulePath) {
		try {
			File file = new File(rulePath);
			if (!file.exists()) {
				return;
			}
			if (!file.isDirectory()) {
				return;
			}

			String[] fileList = file.list();
			String temp = null;
			for (int i = 0; i < fileList.length; i++) {
				temp = fileList[i];
				File tempFile = new File(file.getPath(), temp);
				if (tempFile.isDirectory()) {
					removeEmptyFile(tempFile.getAbsolutePath());
				} else {
					if (tempFile.exists() && tempFile.isFile()) {
						if (tempFile.length() == 0 && tempFile.lastModified() < startOfToday()) {

							tempFile.delete();
						}
					}
				}
			}
		} catch (Exception e) {
			MXLog.e(MXLog.APP_WARN, e);
		}
	}
}
