/*
 * Holds one document-view record: an id, a download URL, a file name, a local file path and a play
 * status string. The fields are exposed through plain getters and setters.
 */
package com.welbefen.kit.internal.docview.bean;

public class DocViewRecordBean {

	private int id;
	private String downloadUrl;
	private String fileName;
	private String localFilePath;
	/**
	 * Starts at INIT. The setter accepts any string, so the constants below are the expected
	 * values, but nothing here limits the field to them.
	 */
	private String playStatus = INIT;

	/**
	 * These are the status values the class defines for playStatus.
	 */
	public static final String INIT = "init";
	public static final String DOWNLOAD_ING = "download_ing";
	public static final String PLAY_READY = "play_ready";
	public static final String PLAY_ING = "play_ing";
	public static final String PLAY_COMPLETE = "play_complete";

	public int getId() {
		return id;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getLocalFilePath() {
		return localFilePath;
	}

	public String getPlayStatus() {
		return playStatus;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void setLocalFilePath(String localFilePath) {
		this.localFilePath = localFilePath;
	}

	public void setPlayStatus(String playStatus) {
		this.playStatus = playStatus;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
