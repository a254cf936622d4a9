package com.welbefen.kit.internal.pan.object;

/**
 * A file a web page asks to save to the cloud drive: its name, kind, local path and the key that
 * ties the upload to the request.
 */
public class SavePanFileInfo implements java.io.Serializable {

    /**
     * Serializable with no serialVersionUID, so the stream id comes from the class shape, and
     * adding or renaming fields stops older serialized copies from reading.
     */
    private String fileName;
    private String fileType;
    private String filePath;
    private String uniqueness;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getUniqueness() {
        return uniqueness;
    }

    public void setUniqueness(String uniqueness) {
        this.uniqueness = uniqueness;
    }
}
