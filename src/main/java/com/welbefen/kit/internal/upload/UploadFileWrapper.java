/*
 * Keeps one file's chunked upload state: a byte window from startIndex to endIndex, the bytes of
 * that window, a status code and a percentage. The constructor loads the first window. seek moves
 * the window just past endIndex and reloads it, and setStartIndex reloads at any offset, so data
 * follows each index change made through those methods. A session id hashes the path, the name and
 * a context id that is created lazily from the clock, and equals compares wrappers by that id.
 */
package com.welbefen.kit.internal.upload;

import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class UploadFileWrapper {

	/**
	 * Status codes held in upluadStatus; only COMPLETE changes anything here, inside updateStatus.
	 */
	public static int UPLOAD_STATUS_NOT_START = 0;
	public static int UPLOAD_STATUS_UPLOADING = 1;
	public static int UPLOAD_STATUS_CANCEL = 8;
	public static int UPLOAD_STATUS_FAIL = 9;
	public static int UPLOAD_STATUS_COMPLETE = 10;
	/**
	 * Maximum bytes per segment (20480). It is a mutable static, so changing it affects the next
	 * window read by every instance.
	 */
	public static int segmentLength = 20 * 1024;
	private UploadFile uploadFile;
	String uploadedFileId;
	private String mimeType;
	private long startIndex;
	private long endIndex;
	private long fileLength;
	private int upluadStatus = UPLOAD_STATUS_NOT_START;
	private int progress = 0;
	private String contextID = null;
	private byte[] data;
	private boolean needUpload = true;
	private boolean sync_transform = false;
	private FilePO downloadFile;
	private String fileId;
	private String panDownloadUrl;
	private String panFileSize;

	/**
	 * The first segment is read here at once, and fileLength is taken only now and never
	 * refreshed.
	 */
	public UploadFileWrapper(UploadFile file) {
		this.uploadFile = file;
		this.mimeType = generateMimeType(file.getFile());
		this.fileLength = file.getFile().length();
		ready();
	}

	public void ready() {
		this.data = getUploadDate();
	}

	private int generateSessionId(UploadFile file) {

		File theFile = file.getFile();
		String realPath = theFile.getAbsolutePath();
		// The context id is fixed on first use, so repeated calls give the same id until reset or
		// setContextID replaces it.
		if (this.contextID == null) {
			this.contextID = System.currentTimeMillis() + "";
		}
		return (realPath + theFile.getName() + this.contextID).hashCode();
	}

	public UploadFile getUploadFile() {
		return this.uploadFile;
	}

	public int getSessionId() {
		int session = this.generateSessionId(this.uploadFile);

		return session;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getMimeType() {
		return this.mimeType;
	}

	public long getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(long startIndex) {
		this.startIndex = startIndex;
		this.data = this.getUploadDate();
	}

	public long getEndIndex() {
		return this.endIndex;
	}

	public long getFileLength() {
		return this.fileLength;
	}

	public boolean isComplete() {
		return this.startIndex >= this.fileLength;
	}

	/**
	 * Window length is min(segmentLength, bytes remaining), so a 50000-byte file gives windows
	 * 0-20479, 20480-40959 and 40960-49999. An empty file yields an empty array with endIndex -1.
	 * A start past the end makes the array size negative, which is caught, and null is returned.
	 */
	private byte[] getUploadDate() {

		long remain = this.fileLength - this.startIndex;
		int segment = segmentLength < remain ? segmentLength : (int) remain;
		byte[] data = null;
		RandomAccessFile in = null;
		try {
			data = new byte[segment];
			in = new RandomAccessFile(this.uploadFile
					.getFile(), "r");
			in.seek(this.startIndex);
			int readSize = 0;
			while (readSize < segment) {
				int curSize = in.read(data, 0, segment);
				if (curSize == -1) {
					break;
				} else {
					readSize += curSize;
				}

			}
			// endIndex moves only when the read finishes without an exception, so a failed read
			// keeps the previous window end.
			this.endIndex = this.startIndex + segment - 1;
			return data;
		} catch (FileNotFoundException e) {
			MXLog.e("mx_app_warning", e);
		} catch (IOException e) {
			MXLog.e("mx_app_warning", e);
		} catch (NegativeArraySizeException e1) {
			MXLog.e("mx_app_warning", e1);
		} catch(Exception e){
			MXLog.e("mx_app_warning", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					MXLog.e("mx_app_warning", e);
				}
			}
		}
		return data;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * Progress uses the end of the newly loaded window. After the second window of a 50000-byte
	 * file, 40959*100/50000 gives 81. The product is computed as a long, so large files don't
	 * overflow before the division.
	 */
	public void seek() {

		this.startIndex = this.endIndex + 1;
		this.data = this.getUploadDate();
		this.progress = (int) (this.endIndex * 100 / this.fileLength);
	}

	public int getProgress() {
		return this.progress;
	}

	public void updateProgress(int percent) {
		this.progress = percent;
	}

	/**
	 * Marking the upload complete forces startIndex to fileLength, so isComplete reports true
	 * however far the reads got.
	 */
	public void updateStatus(int status) {
		this.upluadStatus = status;
		if (this.upluadStatus == UPLOAD_STATUS_COMPLETE) {
			this.progress = 100;
			this.startIndex = this.fileLength;

		}
	}

	public int getUpluadStatus() {

		return this.upluadStatus;
	}

	@Override
	public boolean equals(Object o) {
		UploadFileWrapper u = (UploadFileWrapper) o;
		return u.getSessionId() == this.getSessionId();
	}

	public void setContextID(String id) {
		this.contextID = id;
	}

	public String getUploadedFileId() {
		return uploadedFileId;
	}

	public void setUploadedFileId(String uploadedFileId) {
		this.uploadedFileId = uploadedFileId;
	}

	/**
	 * True when the loaded window ends at the last byte, such as endIndex 49999 in a 50000-byte
	 * file.
	 */
	public boolean isLastSegment() {
		return this.endIndex + 1 >= this.fileLength;
	}

	/**
	 * Clearing contextID and then calling getSessionId creates a new timestamp-based id, so the
	 * wrapper usually stops equaling wrappers that kept the old id. data is not reloaded here;
	 * setStartIndex or ready must run to refresh it.
	 */
	public void reset() {
		this.startIndex = 0;
		this.upluadStatus = UPLOAD_STATUS_NOT_START;
		this.contextID = null;
		this.getSessionId();
	}

	private String generateMimeType(File file) {
		return "application/octet-stream";
	}

	public FilePO getDownloadFile() {
		return downloadFile;
	}

	public void setDownloadFile(FilePO downloadFile) {
		this.downloadFile = downloadFile;
	}

	public void setEndIndex(long endIndex) {
		this.endIndex = endIndex;
	}

	public boolean isNeedUpload() {
		return needUpload;
	}

	public void setNeedUpload(boolean needUpload) {
		this.needUpload = needUpload;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getPanDownloadUrl() {
		return panDownloadUrl;
	}

	public void setPanDownloadUrl(String panDownloadUrl) {
		this.panDownloadUrl = panDownloadUrl;
	}

	public String getPanFileSize() {
		return panFileSize;
	}

	public void setPanFileSize(String panFileSize) {
		this.panFileSize = panFileSize;
	}

	public boolean isSync_transform() {
		return sync_transform;
	}

	public void setSync_transform(boolean sync_transform) {
		this.sync_transform = sync_transform;
	}

}
