/*
 * Carries the results of a file pick (four string lists, a count, two boolean arrays, a download
 * URL and a size) across a Parcel. writeToParcel and the private Parcel constructor must handle
 * the fields in the same order, so any field added or moved has to change in both places.
 */
package com.welbefen.kit.internal.filepicker;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: a Parcelable object, to serialize a object list.
 */
public class FilePickerParcelObject implements Parcelable {
    /**
     * The field initializers give non-null empty lists, which the Parcel constructor fills in
     * place with readStringList; the public constructor replaces them with whatever lists the
     * caller passes, null included.
     */
    public List<String> filePaths = new ArrayList<String>();
    public List<String> fileNames = new ArrayList<String>();
    public List<String> fileOriginalTypes = new ArrayList<String>();
    public List<String> fileDownLoadUrls = new ArrayList<String>();
    public int count = 0;
    public boolean[] image = null;
    public boolean[] video = null;
    public String downloadUrl;
    public long size;

    /**
     * Android needs this static CREATOR to rebuild the object; createFromParcel hands the Parcel
     * to the private constructor.
     */
    public static final Parcelable.Creator<FilePickerParcelObject> CREATOR = new Parcelable.Creator<FilePickerParcelObject>() {
        @Override
        public FilePickerParcelObject createFromParcel(Parcel in) {
            return new FilePickerParcelObject(in);
        }

        @Override
        public FilePickerParcelObject[] newArray(int size) {
            return new FilePickerParcelObject[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes: four string lists, count, image, video,
     * downloadUrl, size.
     */
    private FilePickerParcelObject(Parcel in) {
        in.readStringList(filePaths);
        in.readStringList(fileNames);
        in.readStringList(fileOriginalTypes);
        in.readStringList(fileDownLoadUrls);
        count = in.readInt();
        // createBooleanArray gives null back when a null array was written, so image and video can
        // come back null.
        image = in.createBooleanArray();
        video = in.createBooleanArray();
        downloadUrl = in.readString();
        size = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Stores the caller's lists and arrays as references, without copying them.
     */
    public FilePickerParcelObject(List<String> filePaths, List<String> fileNames, List<String> fileOriginalTypes, List<String> fileDownLoadUrls, boolean[] image, boolean[] video, int count, String downloadUrl, long size) {
        this.filePaths = filePaths;
        this.fileNames = fileNames;
        this.fileOriginalTypes = fileOriginalTypes;
        this.fileDownLoadUrls = fileDownLoadUrls;
        this.image = image;
        this.video = video;
        this.count = count;
        this.downloadUrl = downloadUrl;
        this.size = size;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(filePaths);
        dest.writeStringList(fileNames);
        dest.writeStringList(fileOriginalTypes);
        dest.writeStringList(fileDownLoadUrls);
        dest.writeInt(count);
        dest.writeBooleanArray(image);
        dest.writeBooleanArray(video);
        dest.writeString(downloadUrl);
        dest.writeLong(size);
    }
}
