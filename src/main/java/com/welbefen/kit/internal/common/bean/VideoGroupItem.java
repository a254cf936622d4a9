/*
 * Holds one video folder for the picker: a numeric ID, a string groupID, a name, a count, a
 * thumbnail path and latestDateAdded. The thumbnail path has a setter but no getter here.
 */
package com.welbefen.kit.internal.common.bean;

/**
 * A folder of videos on the device, as the video picker lists it.
 */
public class VideoGroupItem {

    private int ID;
    private String groupID;
    private String name;
    /**
     * Supplied by the caller and neither computed nor checked here, so it stays 0 until set.
     */
    private int groupPictureCount;
    private String groupThumbnailPath;
    private int latestDateAdded;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getGroupPictureCount() {
        return groupPictureCount;
    }

    public void setGroupPictureCount(int groupPictureCount) {
        this.groupPictureCount = groupPictureCount;
    }

    public void setGroupThumbnailPath(String groupThumbnailPath) {
        this.groupThumbnailPath = groupThumbnailPath;
    }

    public int getLatestDateAdded() {
        return latestDateAdded;
    }

    public void setLatestDateAdded(int latestDateAdded) {
        this.latestDateAdded = latestDateAdded;
    }
}
