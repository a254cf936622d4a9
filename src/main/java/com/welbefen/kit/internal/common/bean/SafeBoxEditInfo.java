package com.welbefen.kit.internal.common.bean;

import com.welbefen.kit.internal.common.util.FileType;

/**
 * One piece of a safe deposit box note being edited: its kind (text or image), the text, the
 * picture path and the id of the file it is stored in.
 */
public class SafeBoxEditInfo {

    /**
     * The type says which of inputStr and imagePath the piece carries; the other may stay null.
     */
    private FileType type;
    private String inputStr;
    private String imagePath;
    /**
     * Reads 0 until set.
     */
    private int fileId;

    public FileType getType() {
        return type;
    }

    public void setType(FileType type) {
        this.type = type;
    }

    public String getInputStr() {
        return inputStr;
    }

    public void setInputStr(String inputStr) {
        this.inputStr = inputStr;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public int getFileId() {
        return fileId;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }
}
