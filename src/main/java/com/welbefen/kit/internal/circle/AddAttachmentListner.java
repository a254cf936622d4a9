/*
 * Callbacks that each take a path, one for each kind: audio, camera, video, at and attach.
 */
package com.welbefen.kit.internal.circle;

public interface AddAttachmentListner {
	void setAudioPath(String path);

	void setCameraPath(String path);

	void setVideoPath(String path);

	void setAtPath(String path);

	void setAttachPath(String path);
}
