/*
 * Runs two diagnostics and reports their text results to one static listener. Tunnel diagnosis
 * loads a class by name through reflection and calls its no-argument diagnosis method; any failure
 * is only logged. Tus diagnosis copies the first asset found under the core www asset folder to
 * external storage at the same relative path, uploads that copy with HttpFileUploader in diagnosis
 * mode, and sends a success or failure message to the listener. The listener must be assigned
 * before either run, or their messages are dropped.
 */
package com.welbefen.kit.plugin.android.dignostic;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.internal.upload.HttpFileUploader;
import com.welbefen.kit.internal.upload.UploadFileWrapper;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class DiagnosisManager {
	/**
	 * Shared by Log and both tus callbacks; each reads it when it fires, so a null value at that
	 * moment means the message is lost.
	 */
	public static IDiagnosisMsgPass iDiagnosisMsgPass;
	public static void startTunnelDiagnosis() {
		try {
			// The class needs a public no-argument constructor and a public no-argument method
			// named diagnosis; a missing class or method is caught below and only logged.
			Class clzz = Class.forName("com.welbefen.vpn.DiagnosisUtils");
			Method meth = clzz.getMethod("diagnosis");
			meth.invoke(clzz.newInstance());
		} catch (Exception e) {
			MXLog.e("mx_app_warning",e);
		}
	}
	/**
	 * Forwards msg to the listener as a tunnel message and does nothing when none is set.
	 */
	public static void Log(String msg){
		if(iDiagnosisMsgPass != null){
			iDiagnosisMsgPass.tunnelMsg(msg);
		}
	}
	public static void startTusDiagnosis(final Context context){
		AssetManager am = context.getAssets();
		try {
			String[] array = am.list("appstore/plugin/core/www");
			// A missing or empty folder ends the run here, and the listener gets no message.
			if(array == null || array.length == 0){
				return;
			}
			// Only the first entry returned by list is used.
			String localfileName = "appstore/plugin/core/www/" + array[0];
			String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			// The copy lands at rootPath + "/" + asset path, for example "/storage/emulated/0" and
			// "appstore/plugin/core/www/a.zip" give
			// "/storage/emulated/0/appstore/plugin/core/www/a.zip", which is the path rebuilt
			// below for the upload.
			copyFile(context,localfileName,rootPath);
			StringBuffer sb = new StringBuffer();
			sb.append(rootPath).append(File.separator).append(localfileName);
			File f = new File(sb.toString());
			UploadFile uploadFile = new UploadFile(f.getName(),f);
			List<UploadFileWrapper> uploadFiles = new ArrayList<UploadFileWrapper>();
			uploadFiles.add(new UploadFileWrapper(uploadFile));
			RequestParams params = new RequestParams();
			params.setWbinterface(MXInterface.UPLOAD_FILE_TUS);
			HttpFileUploader uploader = new HttpFileUploader();
			// The diagnosis flag is set on the uploader before upload is called.
			uploader.setDiagnosis(true);
			uploader.upload(context,
					uploadFiles,
					params,
					true,new HttpFileUploader.UploadCallback(){
						@Override
						public void onReupload(UploadFileWrapper result) {

						}

						@Override
						public void onSingleComplete(UploadFileWrapper result, String jsonResponse) {

						}

						@Override
						public void onComplete(UploadFileWrapper result) {
							if(iDiagnosisMsgPass != null){
								iDiagnosisMsgPass.tusMsg("tus 上传文件成功");
							}
						}

						@Override
						public void onFail(UploadFileWrapper extendedFile,MXError errorCode) {
							if(iDiagnosisMsgPass != null){
								// The failure message is the fixed prefix followed by the error's
								// own message.
								iDiagnosisMsgPass.tusMsg("tus 上传失败 " + "  \n\r" + errorCode.getMessage());
							}
						}

						@Override
						public void onProgress(UploadFileWrapper result) {

						}
					});
		} catch (Exception e) {

		}
	}

	/**
	 * Copies asset fileName to savePath + "/" + fileName and replaces any existing file. If the
	 * old file can't be deleted or the new one can't be created, it logs and returns without
	 * copying, and the finally block still closes the streams.
	 */
	private static void copyFile(Context context,String fileName, String savePath){
		AssetManager am = context.getAssets();
		InputStream input = null;
		FileOutputStream output = null;
		try {
			String dstFileName = savePath + "/" + fileName;
			input = am.open(fileName);
			File dstFile = new File(dstFileName);
			if(dstFile.getParentFile() != null){
				// Creates the asset's directory chain under savePath so that createNewFile can
				// succeed.
				dstFile.getParentFile().mkdirs();
			}
			if(dstFile.exists()){
				if(!dstFile.delete()){
					MXLog.e("copyAssets","[copyFile]Can't delete existing file");
					return;
				}
			}
			if (!dstFile.createNewFile()){
				MXLog.e("copyAssets","Can't create file: " + dstFile.getName());
				return;
			} else {
				MXLog.i("copyAssets","Create file: " + dstFileName);
			}
			output = new FileOutputStream(dstFile);
			byte[] buffer = new byte[1024];
			int num;
			// Copies in 1024-byte chunks until read returns -1, writing only the num bytes filled
			// each time.
			while ((num = input.read(buffer)) != -1){
				output.write(buffer, 0, num);
			}
			output.flush();
		} catch(Exception ex){
			MXLog.e("copyAssets",ex.getMessage());
		} finally {
			// Each stream is closed in its own try, so a failed input close still lets output be
			// closed.
			if(input != null){
				try {
					input.close();
				} catch (IOException e) {
					MXLog.e("copyAssets",e.getMessage());
				}
			}
			if(output != null){
				try {
					output.close();
				} catch (IOException e) {
					MXLog.e("copyAssets",e.getMessage());
				}
			}
		}
	}
}
