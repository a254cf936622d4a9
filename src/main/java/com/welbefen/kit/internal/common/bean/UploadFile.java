package com.welbefen.kit.internal.common.bean;

import com.welbefen.kit.internal.common.util.FileType;

import java.io.File;

/**
 * A local file to upload, with the name to give it, its kind and, for pictures, the addresses of
 * the picture and its thumbnail for the preview. A form id, when set, names the multipart part.
 */
public class UploadFile {

    /**
     * No setter, so the file is fixed by the constructor.
     */
    private File file;
    private String fileName;
    /**
     * Null until set.
     */
    private FileType fileType;
    private String formId;
    /**
     * resUrl, imageUris and imageThumbnailUris are null until set.
     */
    private String resUrl;
    private String imageUris;
    private String imageThumbnailUris;
    /**
     * Reads false until set; isOriginal_image maps to the bean property original_image.
     */
    private boolean original_image;

    /**
     * fileName stays null with this constructor until setFileName is called.
     */
    public UploadFile(File file) {
        this.file = file;
    }

    public UploadFile(String fileName, File file) {
        this.fileName = fileName;
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public FileType getFileType() {
        return fileType;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    public String getFormId() {
        return formId;
    }

    public String getResUrl() {
        return resUrl;
    }

    public void setResUrl(String resUrl) {
        this.resUrl = resUrl;
    }

    public String getImageUris() {
        return imageUris;
    }

    public void setImageUris(String imageUris) {
        this.imageUris = imageUris;
    }

    public String getImageThumbnailUris() {
        return imageThumbnailUris;
    }

    public void setImageThumbnailUris(String imageThumbnailUris) {
        this.imageThumbnailUris = imageThumbnailUris;
    }

    public boolean isOriginal_image() {
        return original_image;
    }

    public void setOriginal_image(boolean original_image) {
        this.original_image = original_image;
    }
}
