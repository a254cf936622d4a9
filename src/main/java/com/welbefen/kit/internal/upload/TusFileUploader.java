/*
 * Implements the two server calls BaseTusFileUploader makes around a file transfer: one before the
 * bytes are sent and one after. Each hook returns false without sending anything once stopFlag is
 * set. Otherwise it builds a POST RequestParams, runs it through MXHttpClientAsync, converts any
 * response into a FilePO list and passes that list, or null, to mCallBack. The pre call sends the
 * file name and size. The post call sends the fingerprint and file pointer of the wrapper's
 * download file.
 */
package com.welbefen.kit.internal.upload;

import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.core.BaseCallBack;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.internal.core.http.MXHttpCallBack;
import com.welbefen.kit.internal.core.http.MXHttpClientAsync;
import com.welbefen.kit.internal.core.service.WBViewCallBack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TusFileUploader extends BaseTusFileUploader {

	@Override
	protected boolean onPreTusUploadFile(UploadFileWrapper fileInfo, BaseCallBack callback) {
		boolean returnValue = true;
		// stopFlag is checked before any request is built, so a stopped uploader makes no network
		// call.
		if (stopFlag) {
			returnValue = false;
			return returnValue;
		}
		RequestParams params = new RequestParams();
		params.setHeaders(null);
		params.setRequestType(MXMethod.POST);
		params.setWbinterface(MXInterface.UPLOAD_FILE_PRE_UPLOAD);
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		// If the wrapper has no explicit name, the name of the underlying file is used.
		String fileName = fileInfo.getUploadFile().getFileName();
		if (fileName == null) {
			fileName = fileInfo.getUploadFile().getFile().getName();
		}
		list.add(new BasicNameValuePair("file_name", fileName));
		list.add(new BasicNameValuePair("file_size", String.valueOf(fileInfo.getFileLength())));
		params.setParams(list);

		MXHttpCallBack httpCallBack = new MXHttpCallBack() {

			@Override
			public void success(Object object) {
				// The response object is converted into a FilePO list, which becomes the argument
				// of mCallBack.success. A null response is passed on as null.
				if (object != null) {
					ArrayList<String> ids = new ArrayList<String>();
					FilePO filePo = new FilePO();
					ArrayList<FilePO> filePOs = (ArrayList<FilePO>) filePo
							.collectionConvert(object, FilePO.class);
					Iterator<FilePO> iter = filePOs.iterator();
					while (iter.hasNext()) {
						FilePO attachment = iter.next();
						ids.add(String.format("uploaded_file:%d", attachment.getId()));
					}
					mCallBack.success(filePOs);
				} else {
					mCallBack.success(null);
				}
			}

			@Override
			public void failure(MXError error) {
				mCallBack.failure(error);
			}
		};

		// The caller's callback is attached as the view callback for this request.
		httpCallBack.setViewCallBack(callback);
		MXHttpClientAsync httpClient = new MXHttpClientAsync(httpCallBack);
		httpClient.execute(params);

		// true only means the request was started. The server's answer reaches mCallBack later
		// through httpCallBack.
		return true;
	}

	@Override
	protected boolean onPostTusUploadFile(UploadFileWrapper fileInfo,
			WBViewCallBack callback) {
		boolean returnValue = true;
		if (stopFlag) {
			returnValue = false;
			return returnValue;
		}

		RequestParams params = new RequestParams();
		params.setHeaders(null);
		params.setRequestType(MXMethod.POST);
		params.setWbinterface(MXInterface.UPLOAD_FILE_UPLOADED);
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		// uid and fingerprint both carry the download file's fingerprint.
		list.add(new BasicNameValuePair("uid", fileInfo.getDownloadFile().getFingerprint()));
		list.add(new BasicNameValuePair("fingerprint", fileInfo.getDownloadFile().getFingerprint()));
		list.add(new BasicNameValuePair("file_pointer", fileInfo.getDownloadFile().getFile_pointer()));
		// sync_transform is sent only when true, and then as "true".
		if (fileInfo.isSync_transform())
			list.add(new BasicNameValuePair("sync_transform", String.valueOf(fileInfo
					.isSync_transform())));
		params.setParams(list);

		MXHttpCallBack httpCallBack = new MXHttpCallBack() {

			@Override
			public void success(Object object) {
				if (object != null) {
					ArrayList<String> ids = new ArrayList<String>();
					FilePO filePo = new FilePO();
					ArrayList<FilePO> filePOs = (ArrayList<FilePO>) filePo
							.collectionConvert(object, FilePO.class);
					Iterator<FilePO> iter = filePOs.iterator();
					while (iter.hasNext()) {
						FilePO attachment = iter.next();
						ids.add(String.format("uploaded_file:%d", attachment.getId()));
					}
					mCallBack.success(filePOs);
				} else {
					mCallBack.success(null);
				}
			}

			@Override
			public void failure(MXError error) {
				mCallBack.failure(error);
			}
		};

		httpCallBack.setViewCallBack(callback);
		MXHttpClientAsync httpClient = new MXHttpClientAsync(httpCallBack);
		httpClient.execute(params);
		return returnValue;
	}
}
