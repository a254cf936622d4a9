/*
 * Serializable record of one message's resend state: its uid, a resend flag and an int progress
 * value, all set without checks.
 */
package com.welbefen.kit.mail.k9.mail;

import java.io.Serializable;

public class MailResendInfo implements Serializable {

	private String uid;
	
	private boolean isResend;
	
	/**
	 * Defaults to 0; nothing here limits its range.
	 */
	private int progress;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public boolean isResend() {
		return isResend;
	}

	public void setResend(boolean isResend) {
		this.isResend = isResend;
	}
	
	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}
}
